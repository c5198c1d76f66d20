/*
 * Drives a two-page registration flow: page 1 collects an organization type and name, page 2 the
 * creator's name and a password, and the button on page 2 submits the registration through the
 * app's enterprise protocol objects. Replies arrive on listener callbacks registered in onCreate
 * under the Tag key; they post messages to mHd, which acts only while the activity is resumed. On
 * success, message 10 clears the saved registration umid and phone and opens LoginEnterprise with
 * the new organization's details. It is posted by the avatar upload reply, by an upload exception,
 * or by a 5-second fallback. When the intent's "addCompanyName" extra is false the flow starts on
 * page 2 and registers a team with a fixed name and type 8.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.EnterpriseTypeBean;
import cn.beldano.enterprise.db.bean.ImgInfoBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.OrgTypePop;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ERegister;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterpriseType;
import cn.beldano.um3.protocol.enterprise.Protocol_SetGrouperIcon;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RegProcess extends BaseActivity implements View.OnClickListener,Protocol_GetEnterpriseType.GetEnterpriseTypeListener,Protocol_ERegister.RegisterListener,Protocol_SetGrouperIcon.SetGrouperIconListener{
	
	/**
	 * Key under which this activity is put into and removed from each protocol's event map, so
	 * onCreate and onDestroy must use the same value.
	 */
	private final String Tag="RegProcess";
	
	private TitlePanel tp;
	/**
	 * 1 is the organization info page and 2 the name and password page; managerViewState sets it.
	 */
	private int curPageIndex;
	
	private LinearLayout orgInfoLayout;
	private RelativeLayout orgTypeLayout;
	private LinearLayout passwordLayout;
	
	private Button orgTypeBtn;
	private Button passwordBtn;
	private Button statusbtn;
	private EditText company_name;
	private EditText input_pwd;
	private EditText createName;
	private TextView typeInput;
	private TextView arrow;
	private ImageView pwd_mask;
	
	private String phoneNum;
	private int umid;
	/**
	 * Set when a type is picked in the popup and sent as orgtype when registering an organization.
	 */
	private int orgType;
	
	private Dialog progressBar=null;
	
	private boolean isRegisterOrg=true;
	/**
	 * True only between onResume and onPause; mHd drops messages that arrive while it is false,
	 * and showProgress shows nothing.
	 */
	private boolean isActivityAlive=false;
	private final String RegSuccessTip="注册完成，请添加部门、成员";
	
	
	/**
	 * Message codes: 0 delivers the fetched type list, 1 loads the avatar images, 10 is success,
	 * 11 timeout, 12 duplicate name and 13 other failure. Codes 10 to 13 all close the progress
	 * dialog and toast msg.obj.
	 */
	private Handler mHd=new Handler(){
		public void handleMessage(Message msg){
			if(isActivityAlive){
				switch(msg.what){
					case 0:
						refreshOrgTypeList((List<EnterpriseTypeBean>) msg.obj);
						break;
					case 1:
						initImgGrid();
						break;
					case 10:
					case 11:
					case 12:
					case 13:
						dismissProgressbar();
						UIToolKit.showToastShort(context, (String)msg.obj);
						if(msg.what==10){
							// Resets the registration umid and phone held in MConfiguration once
							// the organization exists.
							MConfiguration.getInstance().saveRegisterUmid(0);
							MConfiguration.getInstance().saveRegisterPhone("");
							
							Intent i=new Intent();
							i.putExtra("isNewRegister", true);
							i.putExtra("umid", umid);
							i.putExtra("phone", phoneNum);
							// arg2 carries the new organization id in every path that posts
							// message 10.
							i.putExtra("orgid", msg.arg2);
							i.putExtra("orgName", company_name.getText().toString());
							i.putExtra("password", input_pwd.getText().toString());
							i.setClass(RegProcess.this, LoginEnterprise.class);
							startActivity(i);
							finish();
							// Closes the earlier registration screens through their static act
							// references when these are set.
							if(RegInfo.act!=null)RegInfo.act.finish();
							if(RegOrgInfo.act!=null)RegOrgInfo.act.finish();
						}
						break;

				}
				
			}

		}

	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPageAndViews();
		setViewsListener();
		// 判断注册是否为组织注册,默认为组织注册
		isRegisterOrg = getIntent().getBooleanExtra("addCompanyName", true);
		// The organization flow starts on page 1, the team flow on page 2.
		managerViewState(isRegisterOrg ? 1 : 2);
		// Listeners are registered before the type query is sent so its reply finds this activity.
		app.enterprise.register.event.put(Tag, this);
		app.enterprise.setGrouperIcon.event.put(Tag, this);
		if (isRegisterOrg) {
			app.enterprise.getEnterpriseType.event.put(Tag, this);
			app.enterprise.getEnterpriseType.queryEnterpriseType();
			// Avatar images load 2 seconds after the type query in the organization flow, and at
			// once in the team flow.
			mHd.sendEmptyMessageDelayed(1, 2000);
		} else {
			mHd.sendEmptyMessage(1);
		}
	}


	private void initPageAndViews(){
		layout(R.layout.new_register_process);
		
		tp=new TitlePanel(this);
		tp.setTtile("注册");
		tp.doLeft(true);
		tp.doRight(false);

		orgInfoLayout=(LinearLayout) findViewById(R.id.orgInfoLayout);
		orgTypeLayout=(RelativeLayout) findViewById(R.id.orgTypeLayout);
		passwordLayout=(LinearLayout) findViewById(R.id.passwordLayout);
		typeInput = (TextView) findViewById(R.id.typeInput);
		arrow=(TextView) findViewById(R.id.arrow);
		company_name=(EditText) findViewById(R.id.company_name);
		input_pwd=(EditText) findViewById(R.id.input_pwd);
		createName=(EditText) findViewById(R.id.createName);
		pwd_mask=(ImageView) findViewById(R.id.pwd_mask);
		
		orgTypeBtn=(Button) findViewById(R.id.orgTypeBtn);
		passwordBtn=(Button) findViewById(R.id.passwordBtn);
		statusbtn=(Button) findViewById(R.id.statusbtn);
	}
	
	private void setViewsListener(){
		tp.left.setOnClickListener(this);
		
		orgTypeBtn.setOnClickListener(this);
		passwordBtn.setOnClickListener(this);
		statusbtn.setOnClickListener(this);
		
		typeInput.setOnClickListener(this);
		arrow.setOnClickListener(this);
		
		// Holding the mask icon reveals the password and lifting the finger hides it again;
		// returning true consumes the touch.
		pwd_mask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setPasswordVisibility(input_pwd, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setPasswordVisibility(input_pwd, false);
				}
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityAlive=true;
		// Read on each resume, so values stored by earlier registration screens are picked up
		// whenever this screen returns to the front.
		phoneNum=MConfiguration.getInstance().getRegisterPhone();
		umid=MConfiguration.getInstance().getRegisterUmid();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isActivityAlive=false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.enterprise.register.event.remove(Tag);
		app.enterprise.getEnterpriseType.event.remove(Tag);
		app.enterprise.setGrouperIcon.event.remove(Tag);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			// Back from page 2 of the organization flow returns to page 1; in the team flow, or on
			// page 1, it closes the activity.
			if(curPageIndex>1){
				if(isRegisterOrg){
					curPageIndex--;
					managerViewState(curPageIndex);
				} else {
					finish();
				}
			} else {
				finish();
			}
			break;
		case R.id.orgTypeBtn:
		case R.id.passwordBtn:
		case R.id.statusbtn:
			// The three buttons share one action: validate the current page, then advance, or on
			// page 2 submit.
			if (checkCurrentPage(curPageIndex)) {
				if(curPageIndex==2){
					showProgress("正在注册...");
					sendRegisterOrg();
					Message msg=Message.obtain();
					msg.what=11;
					msg.obj="网络超时！";
					// Timeout message 11 fires after 15 seconds unless onRegisterResponse removes
					// it when a reply arrives.
					mHd.sendMessageDelayed(msg,15000);
				} else {
					managerViewState(++curPageIndex);
				}

			}
			break;
			
		case R.id.arrow:
		case R.id.typeInput:
			// Uses the list from the server reply when present, otherwise falls back to the types
			// stored in the database by onGetTypeResponse, ordered by enterpriseType.
			if (typeData != null && typeData.size() > 0) {
				showPop(typeData, true);
			} else {
				if (typeData != null)
					typeData.clear();
				typeData = MyApp.db.findAllByWhere(EnterpriseTypeBean.class,
						"enterpriseName is not null and enterpriseName <> ''", " enterpriseType asc");
				if (typeData != null && typeData.size() > 0) {
					showPop(typeData, true);
				} else {
					UIToolKit.showToastLong(this, "当前没有组织类型！");
				}
			}
			break;
		}
	}
	
	private void sendRegisterOrg(){
		EnterpriseInfoBean enterprise=new EnterpriseInfoBean();
		String orgName=this.company_name.getText().toString();
		enterprise.setName(isRegisterOrg ? orgName : "我的团队");
		enterprise.setShortname(isRegisterOrg ? orgName : "我的团队");
		enterprise.setCreatePhone(phoneNum);
		enterprise.setControlPwd(input_pwd.getText().toString());
		enterprise.setCreateName(createName.getText().toString());
		// Builds the extra info JSON by hand, quoting the type as a string: orgType 3 gives
		// {"orgtype":"3","email":""}, and team registration always sends 8.
		StringBuilder builder=new StringBuilder();
		builder.append("{\"orgtype\":\"");
		builder.append(isRegisterOrg?orgType:8);
		builder.append("\",\"email\":\"");
		builder.append("");
		builder.append("\"}");
		enterprise.setExtraInfo(builder.toString());
		
		app.enterprise.register.registerEnterprise(umid, enterprise);
	}
	
	private List<ImgInfoBean> imgList;
	private void sendUploadIconReq(final int orgId,final int umid){
		// The icon pick and upload run on a pool thread rather than the main thread.
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				try {
					// Picks one of the preset avatar images at random, e.g. index 0 to 35 after
					// initImgGrid; when imgList is set this replaces any earlier selectedIcon.
					if(imgList!=null && imgList.size()!=0){
						Random r=new Random();
						int n=r.nextInt(imgList.size());
						selectedIcon=((BitmapDrawable)imgList.get(n).getDrawable()).getBitmap();
					}
					// The upload's reply arrives in onSetGrouperIconResponse.
					if(selectedIcon!=null)
						app.enterprise.setGrouperIcon.upload(orgId, umid, selectedIcon);
				} catch (Exception e) {
					e.printStackTrace();
					// On an exception the success message is posted at once, so the user still
					// reaches login without an icon.
					mHd.obtainMessage(10, umid, orgId,RegSuccessTip).sendToTarget();
				}
			}
		});

	}
	
	@Override
	public void onRegisterResponse(int type, int result, int umid, int Orgid, int version) {
		// A reply arrived, so the pending 15-second timeout is cancelled.
		mHd.removeMessages(11);
		if(result==0){
			sendUploadIconReq(Orgid, umid);
			Message msg=Message.obtain();
			msg.what=10;
			msg.arg1=umid;
			msg.arg2=Orgid;
			msg.obj=RegSuccessTip;
			// Fallback: if the icon upload does not answer within 5 seconds the success flow runs
			// anyway.
			mHd.sendMessageDelayed(msg, 5000);
		} else if(result==2){
			mHd.obtainMessage(12, "组织重名，请重试！").sendToTarget();
		}else{
			mHd.obtainMessage(13, "创建组织失败！").sendToTarget();
		}
	}

	@Override
	public void onSetGrouperIconResponse(int umid, int orgid, int getumid, int packid, int result, int version) {
		if(result==0 && selectedIcon!=null){
			// The icon is stored locally under umid and orgid joined by an underscore, e.g. umid
			// 100 and orgid 7 give "100_7".
			MyApp.saveUMIcon2SD(umid+"_"+orgid, selectedIcon);
		}
		if(mHd!=null){
			// Drops the pending 5-second fallback so the success flow runs once, now.
			mHd.removeMessages(10);
			mHd.obtainMessage(10, umid, orgid,RegSuccessTip).sendToTarget();
		}
	}
	

	
	private void initImgGrid(){
        Resources res=getResources();
        String packageName=getPackageName();
        imgList=new ArrayList<ImgInfoBean>(36);
        // Looks up the drawables userpic_0 through userpic_35 by name in this package.
        for(int i=0;i<36;i++){
        	ImgInfoBean img=new ImgInfoBean();
        	img.setDrawable(res.getDrawable(res.getIdentifier("userpic_"+i, "drawable", packageName)));
        	imgList.add(img);
        }
    }
	
	private Bitmap selectedIcon=null;
	/**
	 * Request code passed with both CustomIcon launches.
	 */
	private final int reqIconCode=10;
	private void customIcon() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("请选择头像来源");
		builder.setNeutralButton("从相册选一张", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(context, CustomIcon.class);
				i.putExtra("select", true);
				startActivityForResult(i, reqIconCode);
			}
		});
		builder.setNegativeButton("从相机拍一张", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(context, CustomIcon.class);
				startActivityForResult(i, reqIconCode);
			}
		});
		builder.show();
	}
	
	private boolean checkCurrentPage(int page){
		switch(page){
		case 1:
			// Page 1 needs a non-blank type and a non-blank name.
			boolean orgTypeCheck = !StringToolKit.isBlank(typeInput.getText().toString());
			boolean orgNameCheck = !StringToolKit.isBlank(company_name.getText().toString());
			if (!orgTypeCheck || !orgNameCheck) {
				UIToolKit.showToastLong(this, "请输入组织信息！");
				return false;
			}
			return true;
		case 2:
			if(StringToolKit.isBlank(createName.getText().toString())){
				UIToolKit.showToastLong(this, "请输入姓名！");
				return false;
			}
			String pwdStr=input_pwd.getText().toString();
			// Password length must be 6 to 16 characters.
			if(StringToolKit.isBlank(pwdStr) ||  pwdStr.length()<6 || pwdStr.length()>16){
				UIToolKit.showToastLong(this, "密码长度为6-16位，请重新设置！");
				return false;
			}
			// Rejects passwords made only of digits and passwords with no digit: "abc123" passes,
			// "123456" and "abcdef" fail.
			if(TextUtils.isDigitsOnly(pwdStr) || !pwdStr.matches(".*\\d.*")){
				UIToolKit.showToastLong(this, "密码必须为数字和字母组合，请重新设置密码！");
				return false;
			}
			// Page 2 passes here; any other page number passes unchecked.
			break;
		}
		return true;
	}
	
	private void managerViewState(int index){
		// Stored before the switch so the back button and checkCurrentPage see the new page;
		// indexes other than 1 and 2 change only this field.
		curPageIndex=index;
		switch(index){
			case 1:
				tp.setTtile("创建组织/团队");
				orgInfoLayout.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.GONE);
				statusbtn.setVisibility(View.GONE);
				break;
			case 2:
				tp.setTtile("姓名密码");
				orgInfoLayout.setVisibility(View.GONE);
				passwordLayout.setVisibility(View.VISIBLE);
				statusbtn.setVisibility(View.GONE);
				break;
		}
	}
	
	private List<EnterpriseTypeBean> typeData = null;
	
	@Override
	public void onGetTypeResponse(int type, int result, List<EnterpriseTypeBean> getTypeList) {
		if (result == 0) {
			int listSize = getTypeList == null ? 0 : getTypeList.size();
			if (listSize > 0) {
				// Only the last entry is checked, and it is dropped when its type is 8 or its name
				// is "个人".
				EnterpriseTypeBean t = getTypeList.get(listSize - 1);
				if (t != null) {
					if (t.getEnterpriseType() == 8 || "个人".equals(t.getEnterpriseName())) {
						getTypeList.remove(t);
					}
				}
				// The list reaches the UI through mHd, while the database copy is refreshed on
				// this callback's thread.
				mHd.obtainMessage(0, getTypeList).sendToTarget();
				// Replaces the stored types with the fresh list, using the same filter as the
				// lookup in onClick.
				MyApp.db.deleteByWhere(EnterpriseTypeBean.class, "enterpriseName is not null and enterpriseName <> ''");
				for (EnterpriseTypeBean bean : getTypeList) {
					MyApp.db.save(bean);
				}
			}
		}
	}

	private void refreshOrgTypeList(List<EnterpriseTypeBean> data) {
		typeData = data;
		showPop(typeData, false);
	}
	
	private OrgTypePop typePop;
	
	private void showPop(List<EnterpriseTypeBean> data, boolean clickShow) {
		// The popup is rebuilt on each call with the latest data. It is shown when a click finds
		// it closed, or when a server refresh arrives while it is open. A refresh while closed
		// only rebuilds it, and a click while open closes it.
		boolean popShowing = typePop != null && typePop.isShow;
		if (popShowing) {
			typePop.dismiss();
			typePop = null;
		}
		typePop = new OrgTypePop(RegProcess.this, data, orgTypeLayout.getWidth());
		typePop.setClickListener(popClick);
		if ((popShowing && !clickShow) || (!popShowing && clickShow)) {
			typePop.setMenuWidth(orgTypeLayout.getWidth());
			typePop.showAsDropDown(orgTypeLayout);
		}
	}

	private OrgTypePop.IPopClick popClick = new OrgTypePop.IPopClick() {
		@Override
		public void onWindowClick(EnterpriseTypeBean bean) {
			// Keeps the picked type for sendRegisterOrg and shows its name in the type field.
			orgType = bean.getEnterpriseType();
			typeInput.setText(bean.getEnterpriseName());
		}
	};
	
	private void showProgress(String msg){
		if(isActivityAlive){
			// The dialog is created once and reused for later calls.
			if(progressBar==null){
				progressBar=new Dialog(this, R.style.Dialog_Fullscreen);
				progressBar.setContentView(R.layout.fullscreenprogressbar);
			}
			if(progressBar!=null && !progressBar.isShowing()){
				progressBar.show();
				if(StringToolKit.notBlank(msg)){
					TextView tip=(TextView) progressBar.findViewById(R.id.progressTip);
					if(tip!=null)tip.setText(msg);
				}
			}
		}
		
	}
	
	private void dismissProgressbar(){
		if(progressBar!=null && progressBar.isShowing()){
			progressBar.dismiss();
		}
	}
}
