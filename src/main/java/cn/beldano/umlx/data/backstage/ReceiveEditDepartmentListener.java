/*
 * Keeps one shared listener that reacts to department edits: a callback registered in the public
 * stack map saves the edited group to the local database, then broadcasts it. The broadcast uses
 * the DataBus filter string both as the intent action and as the permission receivers must hold,
 * and it carries the group under EditedGroup.
 */
package cn.beldano.umlx.data.backstage;

import android.content.Intent;
import android.database.DatabaseUtils;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ReceiveEditDepartment.IReceiveEditDepartment;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;

import java.util.HashMap;
import java.util.List;

public class ReceiveEditDepartmentListener {
	
	public static final String EditedGroup = "editGroup";
	
	private static ReceiveEditDepartmentListener listener = null;
	
	/**
	 * The constructor adds one entry, keyed by AddressbookVMain's DataBus name plus
	 * ".DataBoardCast".
	 */
	public HashMap<String, IReceiveEditDepartment> stack = new HashMap<String, IReceiveEditDepartment>(2);
	
	/**
	 * The first call creates the instance and later calls return that same object.
	 */
	public static ReceiveEditDepartmentListener getInstance() {
		if (listener == null)
			listener = new ReceiveEditDepartmentListener();
		return listener;
	}

	private ReceiveEditDepartmentListener() {
		stack.put(DataBus.getName(AddressbookVMain.class) + ".DataBoardCast", receiveEditdepart);
	}
	
	private IReceiveEditDepartment receiveEditdepart = new IReceiveEditDepartment() {
		
		@Override
		public void onReceiveModifyDepartment(GroupInfoBean group) {
			Logger.i("backstage", "onReceiveModifyDepartment GroupInfoBean" + group.toString());
			// Saving first means the database already holds the change when the broadcast goes
			// out.
			saveGroupInfo(group);
			Intent boast = new Intent(DataBus.getFilterString());
			boast.putExtra("dtype", DataBus.Type.ReceiveEditDepartment);
			boast.putExtra(EditedGroup, group);
			UMService.umService.sendBroadcast(boast,DataBus.getFilterString());
		}
	};

	private void saveGroupInfo(GroupInfoBean bean) {
		// No row is written at all while LoginEnterprise.act is set; the broadcast still happens.
		if(LoginEnterprise.act==null){
		Logger.e("ReceiveEditDepartmentListener saveGroupInfo:"+bean.toString());
		// Matches on the escaped group number and the enterprise id, which is added unquoted as a
		// number.
		List<GroupInfoBean> list=MyApp.db.findAllByWhere(GroupInfoBean.class, "no=="+DatabaseUtils.sqlEscapeString(String.valueOf(bean.getNo()))+" and enterpriseId=="+bean.getEnterpriseId());
		// Edit types other than 0, 1 and 2 leave the database unchanged.
		switch(bean.getEditType()){
		case 0://添加
		case 1://修改
			// For an upsert, the incoming bean takes over the stored row's id and member count. If
			// row 12 has 30 members, the update rewrites row 12 and keeps 30 whatever count the
			// bean carried.
			if(list.size()>0){
				bean.setId(list.get(0).getId());
				bean.setMemberCount(list.get(0).getMemberCount());
				MyApp.db.update(bean);
			}else{
				MyApp.db.save(bean);
			}
			break;
		case 2://删除
			if(list.size()>0){
				// Only the first match is deleted; with no match nothing happens.
				GroupInfoBean g=list.get(0);
				MyApp.db.delete(g);
			}
			break;
		}
		}
	}
}
