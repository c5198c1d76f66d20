/*
 * Shows the signed-in staff member's company name, short name, organization id and phone as
 * read-only fields. A tap on the password row opens a password screen, and the title's right
 * button sends the staff record to the server. The activity registers itself by class name as a
 * staff-edit listener in onResume. The reply comes to onModifyStaffResponse, which queues messages
 * on hd to close the progress dialog and, on success, save the record to both local stores.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.beldano.business.lytax.TaxModifyPassword;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

public class CreateEnterPriseActivity1 extends BaseActivity implements Protocol_EditStaff.ModifyStaffListener{

	Panel p;
	TitlePanel tp;
	FinalDb db = DBWorker.getInstance().initAfinalDB(context);
	/**
	 * Both fields are set while the activity is constructed, before onCreate; myPhone is the key
	 * used to find the current user's staff row.
	 */
	String myPhone = DataManager.getInstance().mySelf().key();
	StaffInfoBean myBean;
	
	/**
	 * Key for this screen in the protocol's listener map; a later put with the same key replaces
	 * the earlier entry.
	 */
	String clsName = getClass().getSimpleName();
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_create_enterprise1);
		tp = new TitlePanel(this);
		p = new Panel(this);
		tp.setTtile("修改密码");
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		// Without the user's own staff row in the current organization there is nothing to show or
		// send, so the screen closes at once.
		myBean = StaffInforBeanDao.queryOneByPhone(myPhone, getCurOrgid_Base());
		if(myBean == null)
		{
			UIToolKit.showToastShort(context, "数据异常！");
			this.finish();
			return;
		}
		
		tp.doRight(true);
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//1、先修改手机号码
				String tel = Text(p.et_tel);
				// A blank phone field leaves the stored phone unchanged.
				if(StringToolKit.notBlank(tel))
				{
					myBean.setTel(tel);
				}
				
				// pd is assigned before the request goes out, because the reply is handled later
				// through hd, which is where the dialog is dismissed.
				pd = new ProgressDialog(context);
				app.enterprise.editStaff.EditStaff(myBean);
				pd.setTitle("提示");
				pd.setMessage("正在修改...");
				pd.show();
				
				input(arg0,false);
			}
		});
		p.setData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		addProtocol(); 
	}

	@Override
	protected void onDestroy() {
		removeProtocol();
		super.onDestroy();
	}

	void addProtocol()
	{
		app.enterprise.editStaff.event.put(clsName, this);
	}
	
	void removeProtocol()
	{
		app.enterprise.editStaff.event.remove(clsName);
	}
	
	
	@Override
	public void onModifyStaffResponse(int type, int result, int orgid,
			int version,int umid) {
		// Result 0 means success; in both branches a toast message is queued first and then one
		// that dismisses the dialog, and what 1 also saves the record.
		if(result == 0)
		{
			hd.obtainMessage(0,"修改成功").sendToTarget();
			hd.obtainMessage(1).sendToTarget();
		}
		else
		{
			hd.obtainMessage(0,"修改失败").sendToTarget();
			hd.obtainMessage(2).sendToTarget();
		}
	}
	
	Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 2:
				if(pd!= null)
				{
					pd.dismiss();
				}
				break;
			case 1:
			{
				if(pd!= null)
				{
					pd.dismiss();
				}
				// The local row is updated first, then the contact store entry is replaced by a
				// delete and a reinsert so that it matches the edited bean.
				db.update(myBean);
				
				UnityContactDAO unitidao = new UnityContactDAO(CreateEnterPriseActivity1.this.context);
	    		unitidao.deleteOne(myBean);
	    		unitidao.insertOneStaffInfo(myBean);
	    		
			}
				break;
			}
		}
	};
	
	class Panel extends BasePanel
	{
		EditText et_fullname,et_shortname,et_companyid,et_tel,et_pwd;
		FrameLayout pwd_panel;
		
		public Panel(Activity act) {
			super(act);
			init();
		}
		
		public void init()
		{
			
			//获取控件
			et_fullname = (EditText)load(R.id.et_fullname);
			et_shortname = (EditText)load(R.id.et_shortname);
			et_companyid = (EditText)load(R.id.et_company_id);
			et_tel = (EditText)load(R.id.et_tel);
			et_pwd = (EditText)load(R.id.et_pwd);
			pwd_panel = (FrameLayout)load(R.id.pwd_panel);
			
			//不可编辑的控件直接写
			et_fullname.setFocusable(false);
			et_shortname.setFocusable(false);
			et_companyid.setFocusable(false);
			et_tel.setFocusable(false);
			et_fullname.setEnabled(false);
			et_shortname.setEnabled(false);
			et_companyid.setEnabled(false);
			et_tel.setEnabled(false);
			
			pwd_panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				// Outside the tax version the general password screen opens; in the tax version
				// the tax screen opens only when the current organization is the tax organization,
				// and otherwise the tap does nothing.
				if(!MyApp.isTaxVersion)
				{
					Intent next = new Intent(context,ModifyPassword.class);
					next.putExtra("mode",ModifyPassword.TAG_USER_PWD);
					next.putExtra("id",myBean.getStaffNo());
					context.startActivity(next);
				}else
				{
					if(getCurOrgid_Base() == app.taxOrgId)
					{
						Intent next = new Intent(context,TaxModifyPassword.class);
						next.putExtra("mode",TaxModifyPassword.TAG_USER_PWD);
						next.putExtra("id",myBean.getStaffNo());
						context.startActivity(next);
					}
				}
				}
			});
			
		}
		/**
		 * Must run after myBean is loaded, because it reads the phone from it.
		 */
		public void setData()
		{
			setText(et_fullname, app.company.getName());
			setText(et_shortname, app.company.getShortname());
			setText(et_companyid, getCurOrgid_Base()+"");
			setText(et_tel, myBean.getTel());
		}
		
	}
	
	
}
