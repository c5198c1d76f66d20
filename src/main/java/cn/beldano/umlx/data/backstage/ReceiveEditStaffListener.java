/*
 * Keeps one shared listener for staff edits, registered in the public stack map. Each edit is
 * handled by edittype. Type 4 also records a "has left the organization" notice, plays a sound and
 * updates the message list. Every type other than 2 upserts the staff row and schedules a delayed
 * organization update through mHandler. Type 2 deletes: if the removed member is the current user,
 * it clears that organization's enterprise, staff, contact, circle and circle-message data and
 * exits the enterprise; otherwise it marks the staff row deleted. Every path ends with a broadcast
 * that carries edittype, orgid, userid and isMyself.
 */
package cn.beldano.umlx.data.backstage;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.AppPushActivity;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.enterprise.Protocol_ReceiveEditStaff.ReceiveEditStaff;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;

public class ReceiveEditStaffListener {

	private static ReceiveEditStaffListener listener = null;

	public HashMap<String, ReceiveEditStaff> stack = new HashMap<String, ReceiveEditStaff>(2);

	public static ReceiveEditStaffListener getInstance() {
		if (listener == null)
			listener = new ReceiveEditStaffListener();
		return listener;
	}

	private ReceiveEditStaffListener() {
		stack.put(DataBus.getName(AddressbookVMain.class) + ".DataBoardCast",
				receiveStaffListener);
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds this singleton. For
	 * message 0, it asks the enterprise to update with the current user's key, but only if
	 * MyApp.myApp exists.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (MyApp.myApp != null) {
					MyApp.myApp.enterprise.getOrgUpdate.update(3, "", DataManager.getInstance().mySelf().key(), "");
				}
				break;
			}
		}
	};

	private ReceiveEditStaff receiveStaffListener = new ReceiveEditStaff() {
		@Override
		public void onReceiveModifyStaff(int type, int edittype, int orgid,String userid, StaffInfoBean staffInfoBean) {
			Logger.log("onReceiveModifyStaff type:" + type + " edittype:"	+ edittype + " orgid:" + orgid);
			boolean isMyself = false;
			if (edittype == 4) { // apppush
									// 成员退出组织
				AppPushBean pushBean = new AppPushBean();
				// The leaving member's name is used both in the push text and in the message-list
				// preview.
				String myName = staffInfoBean.getName();
				pushBean.setContent(myName + "已退出组织");
				pushBean.setEditdate(System.currentTimeMillis());
				pushBean.setType(16);
				pushBean.setUmid(DataManager.getInstance().mySelf().UMId());
				pushBean.setOrgid(orgid);
				// The push row is saved before AppPushActivity gets message 1, so the record
				// already exists when that message is handled.
				MyApp.db.save(pushBean);
				MessageActivity_Ver3.isHaveNew = true;

				msgIncomingRing(false,false);
				if (AppPushActivity.act != null) {
					AppPushActivity.act.hd.sendEmptyMessage(1);
				}
				
				// The package name is written out in full because android.os.Message is also
				// imported.
				cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
				msg.setMsgType(9);
				msg.setName("工作提醒");
				msg.setUmid("0");
				msg.setUnreadNum(0);
				msg.setLastContent(myName + "已退出组织");
				// The list entry uses the push row's time, so both show the same timestamp.
				msg.setLastDate(pushBean.getEditdate());
				new MsgListUtils().setCount(true).update(msg);
			}
			
			// This branch covers every type except 2, including type 4 after its notice.
			if (edittype != 2) {
				if (staffInfoBean != null) {
					saveStaffInfo(staffInfoBean);
					IconLoader.updateIconState(staffInfoBean.getUmid(), true);
				}
				// The update is queued even when no staff bean came. Nothing removes earlier
				// messages, so each edit queues its own update.
				mHandler.sendEmptyMessageDelayed(0, 500);
			} else {
				// Delete one
				UnityContactDAO unitydao = new UnityContactDAO(MyApp.myApp);
				boolean isPhone = false;
				// 企业中其中有人是手机用户，当退出企业从联系人内退出
				if (MyApp.myApp.isActivated
						&& userid.equals(DataManager.getInstance()
								.mySelf().key())) {
					isMyself = true;
					isPhone = true;
				}
				StaffInfoBean s = StaffInforBeanDao
						.queryOneByStaffNo(userid, orgid);

				if (s != null) {
					// A staff row whose umid equals the user's own UMId also means self-removal,
					// but isPhone stays false, so the deletes use the staff number.
					if (s.getUmid() == DataManager.getInstance()
							.mySelf().UMId()) {
						isMyself = true;
					}
					// Icons are keyed "umid_orgid", so umid 1001 in org 7 gives "1001_7".
					String iconKey = s.getUmid() + "_" + orgid;
					IconLoader.deleteIcon(iconKey);
					MyApp.myApp.removeIcon(iconKey);
				}
				if (isMyself) {
					MyApp.db.deleteByWhere(EnterpriseSimpleBean.class,
							"orgId==" + orgid);
					// 删除自己在该组织的员工记录与联系人
					if (isPhone) {
						MyApp.db.deleteByWhere(StaffInfoBean.class,
								"enterpriseId=" + orgid + " and phone=="
										+ DatabaseUtils.sqlEscapeString(userid));
						String sql = "number=? and outer_id=? and outer_id1=?";
						String[] args = { userid,
								"2", orgid + "" };
						unitydao.deleteOne(null, sql, args);
					} else {
						MyApp.db.deleteByWhere(StaffInfoBean.class,
								"enterpriseId=" + orgid + " and staffNo=="
										+ DatabaseUtils.sqlEscapeString(userid));
						String sql = "outer_id4=? and outer_id=? and outer_id1=?";
						String[] args = { userid,
								"2", orgid + "" };
						unitydao.deleteOne(null, sql, args);
					}

					
					// 退出组织时同时删除该企业的圈子及圈子消息
					CircleDB circledb = new CircleDB(UMService.umService);
					circledb.open();
					// The circle list is read before deleteCircleByOrgid because the circle ids
					// are still needed afterwards to purge each circle's messages.
					List<CircleBean> eCircleList = circledb.queryAllEnterpriseCircleData(orgid);
					circledb.deleteCircleByOrgid(orgid);
					circledb.close();
					MessageDBAdapter mdb = new MessageDBAdapter(UMService.umService);
					CircleMessagesDB circleMessagedb = new CircleMessagesDB(
							UMService.umService);
					mdb.open();
					circleMessagedb.open();

					// circleId stays 0 when no chat is open, and the greater-than-zero checks keep
					// 0 from matching a circle.
					int circleId = 0;
					boolean isneedFinish = false;
					if(Circle_Chat.chatAct != null){
						circleId = Circle_Chat.chatAct.circleid;
					}
					for (CircleBean cb : eCircleList) {
						if(!isneedFinish && cb.getCircleid() > 0 && cb.getCircleid() == circleId){
							isneedFinish = true;
						}
						mdb.deleteData(cb.getCircleid() + "",
								4);
						circleMessagedb.deleteOneCircleDataByCircleId(cb
								.getCircleid());
					}
					circleMessagedb.close();
					mdb.close();
					// The open chat is closed only after both databases are closed, and only if it
					// showed one of the removed circles.
					if(isneedFinish && circleId > 0){
						Circle_Chat.chatAct.finish();
					}
					MyApp.myApp.setLong("LastOrg", 0);
					MobileToolKit.exitEnterprise(MyApp.myApp,
							"你已被组织管理员移出,自动退出此企业！");
				} else {
					// This repeats the staff-number lookup, then falls back to the phone number. A
					// match is flagged with deleteTag 1 rather than deleted, and only its contact
					// entry is removed.
					StaffInfoBean bean = StaffInforBeanDao.queryOneByStaffNo(userid, orgid);
					if (bean != null) {
						bean.setDeleteTag(1);
						MyApp.db.update(bean, "enterpriseId==" + orgid + " and  staffNo==" + DatabaseUtils.sqlEscapeString(userid));
						unitydao.deleteOne(bean);
					} else {
						bean = StaffInforBeanDao.queryOneByPhone(userid, orgid);
						if (bean != null) {
							bean.setDeleteTag(1);
							MyApp.db.update(bean, "enterpriseId==" + orgid + " and  phone==" + DatabaseUtils.sqlEscapeString(userid));
							unitydao.deleteOne(bean);
						}
					}
					// This runs only when one of the two lookups found a row; the bean gets edit
					// type 2 before updateParentMemberCount receives it.
					if (bean != null) {
						bean.setEditType(2);
						StaffInforBeanDao.updateParentMemberCount(bean);
					}
				}
			}
			// This is also reached after exitEnterprise, so listeners see the self-removal through
			// isMyself.
			Intent boast = new Intent(DataBus.getFilterString());
			boast.putExtra("dtype", DataBus.Type.ReceiveEditStaff);
			boast.putExtra("editType",edittype);
			boast.putExtra("orgid",orgid);
			boast.putExtra("userid",userid);
			boast.putExtra("isMyself",isMyself);
			UMService.umService.sendBroadcast(boast,DataBus.getFilterString());
		}
	};
	
	/**
	 * Playback errors are printed and swallowed, so a failed sound does not stop the rest of the
	 * callback.
	 */
	private  void msgIncomingRing(boolean useSpeaker,boolean loop) {
		try {
			MyApp.myApp.startPlay(R.raw.message, useSpeaker,loop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	
	/**
	 * As with departments, nothing is written while LoginEnterprise.act is set. The existing row
	 * is found by phone or staff number within the bean's enterprise.
	 */
	private void saveStaffInfo(StaffInfoBean bean) {
		if(LoginEnterprise.act==null){
			Logger.e("ReceiveEditStaffListener saveStaffInfo:"+bean.toString());
			StaffInfoBean staff = StaffInforBeanDao.queryOneByPhoneOrStaffNo(bean.getPhone(), bean.getStaffNo(), bean.getEnterpriseId());
			switch(bean.getEditType()){
			case 0://添加
			case 1://修改
				// Only the stored id is copied over, so the incoming bean replaces every other
				// field.
				if(staff!=null){
					bean.setId(staff.getId());
					MyApp.db.update(bean);
				}else{
					MyApp.db.save(bean);
				}
				break;
			// This case follows the bean's own edit type, not the callback's edittype. The row is
			// rewritten through updateStaff instead of deleted, and its cached icon is dropped.
			case 2://删除
				if(staff!=null){
					bean.setId(staff.getId());
					StaffInforBeanDao.updateStaff(MyApp.db, bean);
					
					String key = staff.getUmid() + "_" + staff.getEnterpriseId();
					IconLoader.deleteIcon(key);
					MyApp.myApp.removeIcon(key);
				}
				break;
			}
			
		}
	}
}
