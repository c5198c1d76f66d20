package cn.beldano.umlx.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import cn.beldano.enterprise.db.bean.OnlineStatus;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.message.IconViewActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.UserUtils;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler,
        Protocol_getPersonalInforFromServer.EventHandler,
        Protocol_PersonalCard_Message.EventHandler, Protocol_GetStrangerCarte.EventHandler,
        Protocol_queryPartUserStatus.EventHandler, Protocol_CircleRename.EventHandler,
        EProtocol_PersonalcardRelative.IGetPersonalcardRelative,
        Protocol_GetGrouperIcon.GetGrouperIconListener,
        Protocol_GetStaffOnlineStatus.IStaffOnlineStatus {
	
	private PersonalInfor personalInfo;
	private TitlePanel tp;
	private int umid;
	private ViewPager viewPager = null;
	private String PNumber = "";
	private String myActivityName = null;
	
	/**
	 * Route a call to this contact. The umid parameter shadows the field, so every check below
	 * uses the id passed in.
	 */
	private void pv2CallMethod(String iPhone,int umid,boolean isneedcheckumid) {
		String phone = iPhone;
		// a masked number falls back to the UM id
		if(phone.contains("*"))
		{
			phone = ""+umid;
		}
		
		// When the system dialer is chosen, every UM id and connection check is skipped.
		if(isUseSystemCall){
			jumpToSystemCall(phone,false,"");
		}else {
			if(isneedcheckumid) {
				
				// Use the system dialer only when neither the given id nor a local lookup by
				// number yields a positive UM id.
				if(umid <=0 &&
						getLocalUmidBytel(phone) <= 0) {
					jumpToSystemCall(phone,false,"");
				}else {
					
					// Calling your own UM id only shows a toast and starts no call.
					if(umid == DataManager.getInstance().mySelf().UMId()) {
						UIToolKit.showToastShort(context, R.string.circle_search_phone);
					}else {
						// Only state 2 starts the in-app call. Any other state falls back to the
						// system dialer with a long toast.
						if(app.connNotificationState == 2) {
							app.jumpToCallAct(context, phone, PName, umid, 0, Phonevisible);
						}else {
							jumpToSystemCall(phone,true,"网络连接失败,自动转为普通电话");
						}
						
					}
					
				}
				
			}else {
				if(app.connNotificationState == 2) {
					app.jumpToCallAct(context, phone, PName, umid, 0, Phonevisible);
				}else {
					jumpToSystemCall(phone,true,"网络连接失败,自动转为普通电话");
				}
			}
		}
	}
	
	private void pv2MessageMethod(String iPhone,int umid) {
		String phone = iPhone;
		if(phone.contains("*"))
		{
			phone = ""+umid;
		}
		if(umid <=0 &&
				getLocalUmidBytel(phone) <= 0) {
			MobileToolKit.SendSMSBySystem(context, phone, "");
		}
		else {
			if(app.connNotificationState == 2) {
				if(viewPager!=null){
					// With a usable UM id and state 2, messaging switches this pager to page index
					// 2 instead of opening another screen.
					viewPager.setCurrentItem(2);
				}
			}else {
				MobileToolKit.SendSMSBySystem(context, phone, "");
			}
		}
	}
	
	private void pv2MessageMethod(String iPhone,int umid,boolean ischeckumid) {
		String phone = iPhone;
		if(phone.contains("*"))
		{
			phone = ""+umid;
		}
		if(ischeckumid) {
			
			if(umid <=0 &&
					getLocalUmidBytel(phone) <= 0) {
				MobileToolKit.SendSMSBySystem(context, phone, "");
			}
			else {
				if(app.connNotificationState == 2) {
					if(viewPager!=null){
						viewPager.setCurrentItem(2);
					}
				}else {
					MobileToolKit.SendSMSBySystem(context, phone, "");
				}
			}
		}else {
			// Without the id check this always opens the message screen, whatever the id or
			// connection state.
			app.jumpToMessageAct(context, phone,
					PName, umid,0,"名片");
		}
	}
	
	private void saveContactRefresh(final String number,final String name,final String contactid)
	{
		if(!StringToolKit.isBlank(number))
		{
			UserListTookit.saveContactRefresh(number,name, contactid, context);
		}
	}
	
	private void setUMTag(int umid) {
	}
	
	private void setSign(boolean isshow,String sign) {
		if(isshow) {
		panel.kv6.setVisibility(View.VISIBLE);
		panel.v6.setText(""+sign);
		}else {
			panel.kv6.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * When the multi-card host is present, someone else's card shows the host's name and ignores
	 * text.
	 */
	private void setShowName(String text) {
		if (LXMultiCard.act!=null){
			if (isSelf) {
				panel.name.setText(text);
			}else{
				panel.name.setText(LXMultiCard.name);
			}
		}else{
			panel.name.setText(text);
		}
	}
	private void setMyIcon(String name) {
		if (LXMultiCard.act!=null&&isSelf) {
			name = LXMultiCard.name;
		}
		panel.icon.setIcon(name, 40);
	}
	
	View.OnClickListener exchangeAction = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			exchangeActionMethod();
		}
	};
	
	
	/**
	 * A false flag only calls doRight. The right button keeps any listener it already had.
	 */
	private void setTpRightExchangeAction(boolean isexchange) {
		tp.doRight(isexchange);
		if(isexchange) {
			tp.right.setBackgroundResource(0);
			tp.setRightTitle("交换");
			tp.right.setOnClickListener(exchangeAction);
		}
	}

    @Override
	public void onCircleRenamed(int umId, int nCircleId, int nPackId, int nResult) {
		// Only result 0 stores the name and unregisters. On any other result this handler stays in
		// the rename map.
		if(nResult==0){
			// circleNewName is the bare name. The group suffix is appended when saving.
			saveCircleNameToLocal(nCircleId,circleNewName);
			myapp.circlerename.ehMap.remove("Circle_Name");
		}
	}
	
	private void refreshEnpriseInforshow(StaffInfoBean staff) {
		
		if(staff != null) {
			if (LXMultiCard.act!=null){
				LXMultiCard.act.handler.sendEmptyMessage(1101);
			}
			setIconStaff(panel.icon, staff);
			
			setShowName(staff.getName());
			// PNumber must be set before setDepartmentJob, which reads it first when choosing the
			// lookup number.
			PNumber =  staff.getPhone();

            // setTextData leaves the old text when the value is blank. setTextData2 clears it and
            // hides the row.
            setTextData(panel.company,staff.getScompany());
			
			setTextData(panel.mobile,PNumber);
			setTextData(panel.email,staff.getEmail());
			setTextData2(panel.phoneLayout,panel.phone,staff.getTel());
			setFree3();
			setTextData2(panel.addressLayout,panel.address,staff.getAddress());
			setDepartmentJob(panel.department);
		}
	}
	
	private void setIconStaff(IconPanel icon,StaffInfoBean u) {
		if(u != null) {

			Bitmap bm_um = app.iconLoader.getIcon(u.getUmid());
			
			if(bm_um!=null) {
				icon.setIcon(bm_um);
			}else {
				
				icon.setIcon(u.getName(), 40);
			}
		}
	}
	
	private void setIconUmid(IconPanel icon,int umid,String name) {

		Bitmap bm_um = app.iconLoader.getIcon(umid);
		
		if(bm_um!=null) {
			icon.setIcon(bm_um);
		}else {
			
			icon.setIcon(name, 40);
		}
	}
	
	private void setIconClickListener() {
		if(panel.icon != null && panel.icon.icon != null) {
			panel.icon.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent nextIntent = new Intent(context, IconViewActivity.class);
					// This passes the card's umid field, not the id of whoever supplied the icon.
					nextIntent.putExtra("data", umid);
					startActivity(nextIntent);
				}
			});
		}
	}
	
	private Map<Integer, String> pRelativeMap = new HashMap<Integer, String>();
	


	@Override
    public void onGetPersonalcardRelative(int getumid, int orgid, int umid,
                                          int type, String json) {
		Logger.i("lxmulticardpersonal", "onGetPersonalcardRelative getumid:" + getumid + " type:" + type + " json:" + json);
		if (StringToolKit.notBlank(json)) {
			try {
				JSONObject jObj = new JSONObject(json);
				int result = jObj.getInt("result");
				Logger.i("lxmulticardpersonal", "onGetPersonalcardRelative result:" + result);
				// The map is keyed by type, so a repeated type overwrites the earlier name.
				// Message 9 is posted once, after the whole array. A parse error stops the loop,
				// keeps the entries already added and sends nothing.
				if (result == 0) {
					JSONArray jArray = jObj.getJSONArray("data");
					if (jArray != null) {
						for (int i=0; i<jArray.length(); i++) {
							JSONObject j = (JSONObject)jArray.get(i);
							pRelativeMap.put(j.getInt("type"), j.getString("name"));
						}
						hd.sendEmptyMessage(9);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	private void addProtocol(){
		// Listeners are keyed by myActivityName, so registering again replaces the earlier entry
		// rather than adding one.
		app.SMSReply.ehMap.put(myActivityName, this);
		app.personalCardMessage.ehMap.put(myActivityName, this);
		app.getStatangerCarte.ehMap.put(myActivityName, this);
		app.queryPartUser.ehMap.put(myActivityName, this);
		app.personalcard_relative.event.put(myActivityName, this);
		app.enterprise.getGrouperIcon.event.put(myActivityName, this);
		MyApp.myApp.enterprise.staffOnlineStatus.event.put(myActivityName, this);
	}
	
	private void removeProtocol(){
		app.SMSReply.ehMap.remove(myActivityName);
		app.getPersonalInfor.ehMap.remove(myActivityName);
		app.personalCardMessage.ehMap.remove(myActivityName);
		app.getStatangerCarte.ehMap.remove(myActivityName);
		app.queryPartUser.ehMap.remove(myActivityName);
		app.personalcard_relative.event.remove(myActivityName);
		app.enterprise.getGrouperIcon.event.remove(myActivityName);
		app.enterprise.staffOnlineStatus.event.remove(myActivityName);
	}
	
	private ProgressDialog progressDialog;
	
	private MyApp myapp;
	
	private void initProgress(String title,String msg) {
		// The dialog is built on the multi-card host activity, so that activity must exist when
		// this is called.
		progressDialog = new ProgressDialog(LXMultiCard.act);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		progressDialog.setTitle(title);
		progressDialog.show();
	}
	
	private void dismissProgress() {
		// This is a no-op if the dialog was never created or is already closed.
		if(progressDialog != null &&
				progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void setDepartmentJob(TextView showTextView) {
		if(showTextView != null) {
			// Number priority: PNumber, then the mobile in personalInfo, then its phone. With
			// none, the view is left untouched.
			String phoneNumber = null;
			if(StringToolKit.notBlank(PNumber)) {
				phoneNumber = PNumber;
			}else {
				if(personalInfo != null) {
					String mobile = personalInfo.getMobile();
					if(StringToolKit.notBlank(mobile)) {
						phoneNumber = mobile;
					}else {
						String phone = personalInfo.getPhone();
						if(StringToolKit.notBlank(phone)) {
							phoneNumber = phone;
						}
					}
				}
			}
			try {
				if(StringToolKit.notBlank(phoneNumber)) {
					int orgId = getCurOrgid_Base();
					StaffInfoBean staff = UserUtils.getStaffByPhone(phoneNumber,orgId);
					
					if(staff != null&&!LXMultiCard.isCrmPerson) {
						GroupInfoBean group = UserUtils.getGroup(orgId, staff.getGroupNo());
						String groupString = "";
						if(group != null && StringToolKit.notBlank(group.getName())) {
							groupString = group.getName();
						}
						String job = staff.getJob();
						
						// A missing group name still leaves the separating space before the job.
						showTextView.setText(groupString + " " + job);
					}else if(LXMultiCard.isCrmPerson){
                        if(LXMultiCard.Staff!=null){
                            showTextView.setText("我的客户 "+LXMultiCard.Staff.getJob());
                        }else if(LXMultiCard.info!=null){
                            showTextView.setText("我的客户 "+LXMultiCard.info.getJob());
                        }
                    }
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any lookup failure clears the field instead of keeping stale text.
				showTextView.setText("");
			}
			
		}
	}
	
	private void checkIsDataFilled() {
		if(panel != null) {
			// The staff lookup uses whatever mobile number is currently displayed. Department and
			// job are not refreshed here.
			String mobile = panel.mobile.getText().toString();
			if(StringToolKit.notBlank(mobile)) {
				StaffInfoBean bean = StaffInforBeanDao.queryByPhone(mobile, getCurOrgid_Base());
				if(bean != null) {
					setTextData(panel.company,bean.getScompany());
					setTextData2(panel.phoneLayout,panel.phone,bean.getTel());
					setFree3();
					setTextData(panel.email,bean.getEmail());
					setTextData2(panel.addressLayout,panel.address,bean.getAddress());
				}
			}
		}
		
		
	}

	private void setTextData(TextView mView,String str) {
		if(mView != null && StringToolKit.notBlank(str)) {
			mView.setText(str);
		}
	}
	
	private void setTextData2(View layout,TextView mView,String str) {
		if(mView != null) {
			if ( StringToolKit.notBlank(str) ) {
				mView.setText( str );
				show(layout);
			} else {
				mView.setText( "" );
				hide(layout);
			}
		}
	}
	
	private boolean isSelf = false;
	
	@Override
	public void onGetGrouperIconResponse(int umid, int orgid, int getumid, int packid, int version, Bitmap bitmap) {
		// The listener is shared by every request, so responses for other ids are ignored. A null
		// bitmap is also dropped.
		if(getumid == this.umid) {
			if(bitmap != null) {
				Message msg = hd.obtainMessage();
				msg.what = 11;
				msg.arg1 = orgid;
				msg.obj = bitmap;
				msg.sendToTarget();
			}
		}
	}
	
    private boolean isUseSystemCall;
	
	private void jumpToSystemCall(String num,boolean isShowTip,String tipStr) {
		if(isShowTip) {
			UIToolKit.showToastLong(context, tipStr);
		}
		// ACTION_CALL dials straight away without showing the dialer, so the app needs the
		// CALL_PHONE permission.
		Intent intent=new Intent("android.intent.action.CALL",Uri.parse("tel:"+num));
		startActivity(intent);
	}
	
	String PName = "";
	private int Phonevisible = 0;
	
	public Panel panel;
	
	private String circleNewName="";
	
	private void modifyCircleNameOrNot(int circleId,String oldName,String newName){
		CircleDB circleDB=new CircleDB(context);
		if(circleDB !=null){
			circleDB.open();
			String circleNameInDB=circleDB.queryNameByCircleId(circleId);
			// Rename only when the stored name starts with oldName and is strictly longer than it.
			// For example, with oldName "Li" and stored "Li的群组" (length 5 > 2), the prefix
			// matches.
			if(circleNameInDB!=null&&!"".equals(circleNameInDB)&&circleNameInDB.length()>0&&circleNameInDB.length()>oldName.length()){
				String str=circleNameInDB.substring(0,oldName.length());
				if(str.equals(oldName)){
					// The handler is registered before submitting so that the reply is not missed.
					myapp.circlerename.ehMap.put("Circle_Name", this);
					myapp.circlerename.RenameRequestSubmit(circleId, 0, newName+"的群组");
					circleDB.close();  
				}
			}
		}
	}
	
	
	private void saveCircleNameToLocal(int circleId,String name){
		CircleDB circleDB=new CircleDB(context);
		if(circleDB!=null){
			circleDB.open();
			circleDB.updateCircleNamebyCircleId(circleId,name+"的群组");
			circleDB.close();
		}
		
	}
	
	
	List<StaffInfoBean> staffList;
	
	@Override
	public void OnGetOnlineStatus(int reuestType,
			HashMap<Integer, OnlineStatus> result) {
		switch (reuestType) {
		case 0:
		case 1:
			// Types 0 and 1 update staffList in place, so it must be non-null for them. Staff
			// without an entry keep their previous status.
			for (StaffInfoBean s : staffList) {
				OnlineStatus onlineStatus = result.get(s.getUmid());
				if (onlineStatus != null) {
					s.setOnline(onlineStatus.getStatus());
					s.setPcOnline(onlineStatus.isPcOnline());
					s.setPhoneOnline(onlineStatus.isPhoneOnline());
				}
			}
			break;

		default:
			break;
		}
		// Message 12 is sent for every request type, including unknown ones.
		hd.sendEmptyMessage(12);
	}

}
