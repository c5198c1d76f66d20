/*
 * Adds or edits one staff member, or one CRM customer, for the current organization. Intent extras
 * choose the mode. In edit mode the record is looked up by phone and shown through Panel. When
 * started with FromActivity 10, the activity first runs business-card recognition on a pool thread
 * and fills the form from the JSON result. Confirming a CRM customer writes straight to the local
 * FinalDb; any other confirm sends an add or edit request through app.enterprise.editStaff and
 * shows a progress dialog with a 15 second timeout. Server callbacks, registered only between
 * onResume and onPause, post messages to mHandler, which updates local contacts, may upload a
 * chosen avatar, and then finishes.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.EnterpriseGroupSelect;
import cn.beldano.enterprise.activity.PersonCardCameraActivity;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_savePersonalInforToServer;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.protocol.enterprise.Protocol_SetGrouperIcon;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.TakePhotoActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.hanvon.HWCloudManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the staff-edit, personal-info-save and group-icon responses, but only while its
 * listeners are registered in the protocol maps under clsName.
 */
public class EditStaffActivity extends BaseActivity implements Protocol_EditStaff.ModifyStaffListener,Protocol_savePersonalInforToServer.EventHandler,Protocol_SetGrouperIcon.SetGrouperIconListener{
	
    
	private TitlePanel tp;
	private Panel p;

	private ProgressDialog mProgressDialog = null;
	
	
	/**
	 * Sent to TakePhotoActivity as the FromActivity extra when an avatar is picked.
	 */
	public static final int EditStaffActivityMode=0x1001;
	
	/**
	 * Request code of the avatar pick; its bitmap or file path is read in onActivityResult.
	 */
	public static final int EditStaffRequestCode=0x1002;
	
	public static final int LoadAddressBookListData=0x1003;

	/**
	 * Copied from the loaded record's umid. While editing, a value of 0 makes the avatar tap
	 * refuse to open the picker.
	 */
	private int currentStaffUmid=0;
	
	/**
	 * Value 10 selects the card-scan layout, recognition and back handling. Value 1023 in edit
	 * mode makes finishThisAct return the record as the activity result.
	 */
	private int fromActivityTag = -1;
	
	private boolean isNew = true;
	
	/**
	 * Set from the CRM extra. When true, confirming saves locally and skips the network check and
	 * server request.
	 */
	private boolean isFromCrmDepart = false;
	
	/**
	 * bitmap and iconFile come from the avatar pick. uploadPhotoAction prefers bitmap and decodes
	 * iconFile only when bitmap is null.
	 */
	private Bitmap bitmap;
	private File iconFile;
	
	/**
	 * Record found by phone in edit mode; null in add mode or when the lookup fails. It supplies
	 * id, type, umid, address and email to the saved bean.
	 */
	private StaffInfoBean loadBean;
	
	/**
	 * Static, so it outlives this instance. It holds the bean last submitted: the response
	 * callback writes it to local contacts, and Panel.init uses its group to preselect the group
	 * of the next new entry.
	 */
	public static StaffInfoBean lastStaff;
	
	/**
	 * Group chosen for the entry. Confirm refuses to proceed while it is null, and getData reads
	 * its number unchecked.
	 */
	private GroupInfoBean groupInfoBean;
	
	/**
	 * Runs during field initialization, so it uses the context inherited from BaseActivity before
	 * onCreate.
	 */
	private FinalDb db = DBWorker.getInstance().initAfinalDB(context);
	
	/**
	 * Key under which this activity's listeners are put into and removed from the three protocol
	 * maps.
	 */
	private String clsName = getMyName();
	
	/**
	 * Becomes true once an avatar is chosen. After a successful save with a positive umid, it
	 * decides between uploading the avatar (message 4) and finishing.
	 */
	private boolean isEditPhoto = false;
	
	private String phone;

	/**
	 * Set in onCreate and onResume, cleared in onPause and onDestroy. Code checks it before
	 * showing dialogs or finishing.
	 */
	public static EditStaffActivity act;
	
	private static final int Request_Group_Code=0x1004;
	
	/**
	 * Filled from the gNo extra; add mode reads the same extra again into gNo for preselection.
	 */
	private String groupNo=null;
	
	public String tag="EditStaffActivity";
	/**hanvon**/
	public String path;
	FrameLayout editstaffnormal;
	RelativeLayout newLayout;
	FrameLayout editstaffprocess;
	TextView processtext;
	ProgressBar process;
	ImageView restartscan,restartphoto;
	private HWCloudManager hwCloudManagerBcard;
	String result;
	String gNo;
	/**
	 * Loop flag shared between the recognition worker and hd. Either hd message clears it, which
	 * ends the worker's loop.
	 */
	boolean isGet=true;
	/**
	 * Message 1 is the 10 second timeout queued in onCreate; message 2 is posted by the worker
	 * when a non-empty result exists. Both end the wait and swap the progress frame for the normal
	 * form, but only message 2 parses the result.
	 */
	Handler hd= new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				isGet=false;
				 processtext.setText("识别超时！");
				editstaffprocess.setVisibility(View.GONE);
				 editstaffnormal.setVisibility(View.VISIBLE);
				break;
			case 2:
				isGet=false;
				distinguish(result);
				editstaffprocess.setVisibility(View.GONE);
				 editstaffnormal.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		act=this;
		Intent in = getIntent();
		if(in!=null){
			// Image file of the card to recognize; it is forwarded again when the user rescans.
			path = in.getStringExtra("CrimeCameraFragment.filename");
			isNew =in.getBooleanExtra("mode", true);
			isFromCrmDepart =in.getBooleanExtra("CRM", false);
			fromActivityTag=in.getIntExtra("FromActivity", -1);
			groupNo=in.getStringExtra("gNo");
		}
		// Must run before the scan block and setAction, because both use tp, p and the layouts it
		// binds.
		init();
		// Recognition starts at once and the timeout is queued. Whichever of hd's two messages
		// arrives first ends the waiting state, and the worker removes message 1 before posting 2.
		if(fromActivityTag==10){
			hwCloudManagerBcard=new HWCloudManager(this, "YOUR_HANVON_APP_KEY");
			startThread();
			hd.sendEmptyMessageDelayed(1, 10000);
		}
		setAction();
		// Edit mode looks the record up by the phone extra within the current organization. On
		// failure a toast is shown, the form stays empty and currentStaffUmid stays 0.
		if (isNew==false)
	    {
			phone=getIntent().getStringExtra("phone");
			if(StringToolKit.notBlank(phone))
			{
				loadBean = StaffInforBeanDao.queryOneByPhone(phone,getCurOrgid_Base());
				if(loadBean!=null)
				{

					Logger.v("onCreate editstaff ;"+loadBean.toString());

					p.setData(loadBean);

					currentStaffUmid = loadBean.getUmid();
				}else{
					UIToolKit.showToastShort(context, "数据异常");
				}
				
			}else{
				UIToolKit.showToastShort(context, "数据异常");
			}
	    }else{
	    	// Runs after Panel.init, so a gNo extra overrides the group preselected from
	    	// lastStaff.
	    	gNo=getIntent().getStringExtra("gNo");
	    	if(StringToolKit.notBlank(gNo)){
	    		p.setGroup(gNo);
	    	}
	    }
		
	}
	/**
	 * Calls cardLanguage once with "chns" and the image path, then loops while isGet. When result
	 * is non-empty, it cancels the timeout and posts message 2. If result is null or empty, the
	 * loop keeps checking until the timeout handler clears isGet.
	 */
	private void startThread(){
		ThreadPool.runMethod(new Thread(){
		      	public void run() {
		      		result = hwCloudManagerBcard.cardLanguage("chns", path);
		      		while (isGet) {
		      			Logger.i("song",result+"resultde zhi");
		      			if (result != null && result.length() > 0) {
		      				hd.removeMessages(1);
		      				hd.sendEmptyMessage(2);	break;
		      			}
		      		}
		      	}
		      });
		
	}
	/**
	 * Parses the recognition JSON. Null, empty or invalid text returns without changes, and a
	 * non-zero code only shows a failure toast. Otherwise name, title, tel, mobile and comp are
	 * copied into the form with brackets and quotes stripped, e.g. ["Manager"] becomes Manager. A
	 * missing key throws JSONException, which is logged, and fields after it stay unfilled.
	 */
	private void distinguish(String result){
		JSONObject json = null;
		Logger.i("song",result+"");
		if(result!=null && result.length()!=0){
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			return;
		}
		try {
			
				int code = Integer.parseInt(json.getString("code"));
				if (code != 0) {
					UIToolKit.showToastShort(getApplicationContext(), "识别失败！");
				} else {  
					json.getString("result"); 
					p.input_name.setText(json.getString("name").replace("[", "").replace("]", "").replace("\"", ""));
					p.input_job.setText(json.getString("title").replace("[", "").replace("]", "").replace("\"", ""));
					p.input_tel.setText(json.getString("tel").replace("[", "").replace("]", "").replace("\"", ""));
					p.input_phone.setText(json.getString("mobile").replace("[", "").replace("]", "").replace("\"", ""));
					String degree = json.getString("degree");
					String dept = json.getString("dept").replace("[", "").replace("]", "").replace("\"", "");
					p.input_company.setText(json.getString("comp").replace("[", "").replace("]", "").replace("\"", ""));
					String addr = json.getString("addr");
					String post = json.getString("post");
					String mbox = json.getString("mbox");
					String htel = json.getString("htel");
					String fax = json.getString("fax");
					String email = json.getString("email");
					String web = json.getString("web");
					
					
					
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}

		}
	
	/**hanvon**/
	
	@Override
	protected void onResume() {
		Logger.i("song","onresume");
		super.onResume();
		// Hides the soft keyboard that focus restoration may bring up, then re-registers this
		// instance as the active one and as a listener.
		View v=getCurrentFocus();
		if(v!=null)
		{
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		act=this;
		addProtocol();
	}
	
	@Override
	protected void onPause() {
		Logger.i("song","onpause");
		// Clearing act and the listeners means responses arriving while paused are not delivered
		// here, and dialogs guarded by act are skipped.
		act=null;
		View v=getCurrentFocus();
		if(v!=null)
		{
			input(v, false);
		}
		removeProtocol();
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(imm!=null){
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		act=null;
		Logger.i("song","ondestroy");
		super.onDestroy();
	}
	
	private void init(){
		layout(R.layout.activity_enterprise_staff);
		tp=new TitlePanel(this);
		p= new Panel(this);
		tp.setRightTitle("确定");
		// The customer titles also apply when the address book is loading CRM staff, even without
		// the CRM extra.
		if(isFromCrmDepart ||AddressbookVMain.isLoadingCRMStaff)
		{
			tp.setTtile((isNew?"添加客户":"编辑客户"));
		}else{
			tp.setTtile((isNew?"添加成员":"编辑成员"));
		}
		editstaffprocess=(FrameLayout)findViewById(R.id.editstaffprocess);
		editstaffnormal=(FrameLayout)findViewById(R.id.editstaffnormal);
		processtext=(TextView)findViewById(R.id.processtext);
		process=(ProgressBar)findViewById(R.id.process);
		/*******Hanvon********/
		newLayout =(RelativeLayout)findViewById(R.id.cardeditnew);
		restartscan=(ImageView)findViewById(R.id.restartscan);
		restartphoto=(ImageView)findViewById(R.id.restartphoto);
		// Outside scan mode only the normal form is visible; scan mode starts with the progress
		// frame and the card-edit controls.
		if(fromActivityTag!=10){
			newLayout.setVisibility(View.GONE);
			editstaffprocess.setVisibility(View.GONE);
			editstaffnormal.setVisibility(View.VISIBLE);
		}else{
			newLayout.setVisibility(View.VISIBLE);
			editstaffprocess.setVisibility(View.VISIBLE);
			editstaffnormal.setVisibility(View.GONE);
			// In scan mode the left title button opens MainActivity with currentActivity 1 instead
			// of returning to the previous screen.
			tp.left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();  
					intent.setClass(getApplicationContext(), MainActivity.class);  
					intent.putExtra("currentActivity", 1);            
					startActivity(intent); 
				}
			});
			// Rescan restarts this activity with the same image file and mode, so recognition runs
			// again from scratch.
			restartscan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, EditStaffActivity.class);
					i.putExtra("mode", isNew);	
					i.putExtra("gNo", gNo);
					i.putExtra("FromActivity", 10);
					i.putExtra("CrimeCameraFragment.filename", path);
					finish();
					startActivity(i);
				}
			});
			// Retake returns to the card camera, carrying over only mode and group.
			restartphoto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i= new Intent(context, PersonCardCameraActivity.class);
					i.putExtra("mode", isNew);
				    i.putExtra("gNo", gNo);
					finish();
					startActivity(i);
				}
			});
		}
	}
	
	/**
	 * Confirm handler. Validation order is name, then group, then a non-blank phone, then phone
	 * format, and the first failure shows a toast and stops.
	 */
	private void setAction(){
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//如果是来自于crm客户部的
				if(isFromCrmDepart)
				{
					if (StringToolKit.isBlank(p.input_name.getText().toString())) {
						UIToolKit.showToastShort(context, "请填写姓名");
						return;
					}

					if (!StringToolKit.isBlank(p.input_group.getText().toString()) && groupInfoBean!=null) {
							
						String phoneStr =p.input_phone.getText().toString();
					   if (StringToolKit.isBlank(phoneStr)) {
							UIToolKit.showToastShort(context, "请填写手机");
							return;
						}
					   
						if (!StringToolKit.isMoblieNumber(phoneStr)) {
							UIToolKit.showToastShort(context, "手机号码格式不对");
							return;
						}
					   
						
					} else {
						UIToolKit.showToastShort(context, "请选择部门");
						return;
					}
					
					StaffInfoBean bean =p.getData();
					
					// A new entry, or an edit whose record was not found, is inserted. The member
					// count of the first group with type 213 is then raised by one.
					if(isNew || loadBean==null)
					{
						UIToolKit.showToastShort(context, "添加客户成功");
						bean.setGroupNo(groupInfoBean.getNo());
						db.save(bean);
						List<GroupInfoBean> addResuList=db.findAllByWhere(GroupInfoBean.class, "type=213");
						if(addResuList!=null && addResuList.size()>0)
						{
							GroupInfoBean g = addResuList.get(0);
							g.setMemberCount(g.getMemberCount()+1);
							db.update(g);
							
						}
					}else{
						// Editing a CRM customer updates the row with the loaded record's id; one
						// whose phone lookup found no record is saved as new above.
						bean.setId(loadBean.getId());
						bean.setGroupNo(groupInfoBean.getNo());
						db.update(bean);
						UIToolKit.showToastShort(context, "修改客户成功");
					}
					
					// Kept so the next new entry opens with the same group.
					lastStaff=bean;
					input(v, false);
					finish();
					return ;
				}
				// The server path needs connNotificationState equal to 2; any other state shows
				// the no-network toast before any validation.
				if(app.connNotificationState!=2)
				{
					UIToolKit.showToastShort(context,
							getString(R.string.no_net_contect));
					return;
				}
				if (StringToolKit.isBlank(p.input_name.getText().toString())) {
					UIToolKit.showToastShort(context, "请填写姓名");
					return;
				}

				if (!StringToolKit.isBlank(p.input_group.getText().toString()) && groupInfoBean!=null) {
					String phoneStr =p.input_phone.getText().toString();
					   if (StringToolKit.isBlank(phoneStr)) {
							UIToolKit.showToastShort(context, "请填写手机");
							return;
						}
					   
						if (!StringToolKit.isMoblieNumber(phoneStr)) {
							UIToolKit.showToastShort(context, "手机号码格式不对");
							return;
						}
					
				} else {
					UIToolKit.showToastShort(context, "请选择部门");
					return;
				}
				
				StaffInfoBean bean =p.getData();
				
				// The dialog is created once and reused across retries; uploadPhotoAction later
				// replaces it with a new one.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(context);
				}
				mProgressDialog.setTitle("提示");
				
				if(isNew)
				{
					mProgressDialog.setMessage("正在创建用户...");
					app.enterprise.editStaff.AddStaff(bean);
				}else{
					mProgressDialog.setMessage("正在修改用户...");
					app.enterprise.editStaff.EditStaff(bean);
				}
				lastStaff=bean;
				// The dialog is shown only while this instance is resumed, but the request is sent
				// either way.
				if(act!=null){				
				    mProgressDialog.show();
				}
				// Message 3 opens the timeout dialog after 15 seconds unless a response removes it
				// first; message 1 removes it on every response.
				mHandler.sendEmptyMessageDelayed(3, 15*1000);
				input(v, false);

			}
		});
	}
	
	
	/**
	 * Each put here must be matched by the removal under the same key in removeProtocol, which is
	 * why they pair with onResume and onPause.
	 */
	private void addProtocol() {
		app.enterprise.editStaff.event.put(clsName, this);
		app.savePersonalInforToServer.ehMap.put(clsName, this);
		app.enterprise.setGrouperIcon.event.put(clsName, this);
		
	}

	private void removeProtocol() {
		app.enterprise.editStaff.event.remove(clsName);
		app.savePersonalInforToServer.ehMap.remove(clsName);
		app.enterprise.setGrouperIcon.event.remove(clsName);
		
	}

	/**
	 * Runs on the main thread for the responses. 1 shows a tip and stops the timeout; 2 and 0
	 * finish after a save; 3 is the request timeout; 4 starts the avatar upload; 5 is the upload
	 * timeout; 6 and 7 report upload results and finish.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mHandler == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				mHandler.removeMessages(3);
				dimissProgressDialog();
				// Assumes obj is non-null, which holds for every message 1 posted in this class
				// because each passes a string.
				String tips=msg.obj.toString();
				if(StringToolKit.notBlank(tips))
				{
					UIToolKit.showToastShort(context, tips);
				}
				break;
			case 2:
				Logger.i("song", "finish");
				input(getCurrentFocus(), false);
				dimissProgressDialog();
				// 完成
				finishThisAct();
				break;
			case 3:
				//操作超时
				mHandler.removeMessages(3);
				dimissProgressDialog();
				setTimeOutBuildShow();
				break;
			case 4:
				//上传头像
				int umid=msg.arg1;
				// In edit mode the loaded record's umid takes precedence over the one sent with
				// the response.
				if(loadBean!=null && isNew==false)
				{
					umid=loadBean.getUmid();
				}
				if(umid>0)
				{
					uploadPhotoAction(bitmap,umid);
				}else{
					
					// Without a positive umid the avatar cannot be attached, so the activity
					// finishes without uploading.
					finishThisAct();
				}
				break;
			case 5:
				//上传头像超时
				dimissProgressDialog();
				UIToolKit.showToastShort(context, "上传头像超时");
				break;
			case 6:
				//更新头像信息
				String tips6=msg.obj!=null?msg.obj.toString():"";
				if(StringToolKit.notBlank(tips6))
				{
					UIToolKit.showToastShort(context, tips6);
				}
				finishThisAct();
				break;
			case 7:
				//更新头像信息
				String tips7=msg.obj.toString();
				if(StringToolKit.notBlank(tips7))
				{
					UIToolKit.showToastShort(context, tips7);
				}
				finishThisAct();
				break;
			case 0:
				Logger.i("song", "finish");
				mHandler.removeMessages(3);
				input(getCurrentFocus(), false);
				dimissProgressDialog();
				// 完成
				if(act!=null)
				{
					// Finishes through act, so nothing finishes if the activity has been paused.
					act.finish();
				}
				break;
			}
		};
	};
	
	/**
	 * Holds the form views and converts between them and StaffInfoBean.
	 */
	private class Panel extends BasePanel {
		public EditText input_name;
		public TextView input_group;
		public EditText input_job;
		public EditText input_no;
		public EditText input_tel;
		public EditText input_phone;
		public EditText input_pwd;
		public EditText index_no;
		
		IconPanel icon;
		public ImageView other;
		public RelativeLayout pwdPanel;
		public TextView input_pwd_tips;
		RelativeLayout iconLayout;
		
		public EditText input_company;
		
		/**
		 * Groups of the current organization, queried once when the Panel is built. setGroup
		 * searches only this list.
		 */
		List<GroupInfoBean> blist = db.findAllByWhere(GroupInfoBean.class,"enterpriseId=="+getCurOrgid_Base());
		
		public Panel(Activity act) {
			super(act);
			init();
			setAction();
		}

		/**
		 * Builds a new bean from the form. groupInfoBean must be non-null, which confirm checks
		 * before calling. For umid, the user's own phone gives the own umid. Any other phone looks
		 * up the user and takes the default, then second, then third UMer, keeping a positive
		 * umid. When editing and the umid is still 0 with the phone unchanged, the loaded umid is
		 * kept.
		 */
		public StaffInfoBean getData() {
			
			StaffInfoBean bean = new StaffInfoBean();
			if(loadBean!=null)
			{
				bean.setType(loadBean.getType());
			}
			bean.setEnterpriseId(getCurOrgid_Base());
			String name = input_name.getText().toString();
			bean.setName(name);
			bean.setGroupNo(groupInfoBean.getNo());
			String job = input_job.getText().toString();
			bean.setJob(job);
			String no = input_no.getText().toString();
			bean.setStaffNo(no);
			String tel = input_tel.getText().toString();
			bean.setTel(tel);
			String phone = input_phone.getText().toString();
			bean.setPhone(phone);
			
			if(input_company!=null){
				bean.setScompany(input_company.getText().toString());
			}
			
			// Address and email have no form fields, so an edit carries them over from the loaded
			// record.
			if(loadBean!=null)
			{
				//补充上以前我们本方显示的属性
				bean.setAddress(loadBean.getAddress());
				bean.setEmail(loadBean.getEmail());
			}
			
			if(phone.length()>0)
			{
				if(phone.equals(DataManager.getInstance().mySelf().key()))
				{
					bean.setUmid(DataManager.getInstance().mySelf().UMId());
				}
				else{
					User user = app.getUserByTel(phone);
					if(user!=null){
						UMer umer = user.defaultUmer();
						if(umer==null)
						{
							umer=user.umer2();
						}
						if(umer==null)
						{
							umer=user.umer3();
						}
						if(umer!=null)
						{
							int umid = umer.UMId();
							if(umid>0)
							{
								bean.setUmid(umid);
							}
						}
					}
					if(isNew || loadBean==null)
					{
						
						
					}else{
						if(bean.getUmid()==0)
						{
							if( loadBean!=null && loadBean.getPhone().equals(bean.getPhone()) ){
								bean.setUmid(loadBean.getUmid());
							}
						}
					}
					
				}
			}
			//输入的序号
			String index_s =index_no.getText().toString();
			int index=0;
			try{
				index = Integer.parseInt(index_s);
			}catch(Exception e){
				UIToolKit.showToastShort(context, "排序号必须为数字");
				p.index_no.setText("0");
			}
			bean.setRemark(""+index);
			String pwd = input_pwd.getText().toString();
			// A blank password means the organization default for a new entry and an empty string
			// when editing.
			if(StringToolKit.isBlank(pwd)){
				//初始化企业编辑的时候并没有对密码进行更新操作。
				if(isNew)
				{
					bean.setPwd(UIToolKit.getUserPassWord(app.getOrgid()));
					
				}else{
					bean.setPwd("");
				}
			}else{
				//如果用户对密码进行修改。则需要获取到修改后的密码
				bean.setPwd(pwd);
			}
			return bean;
		}

		/**
		 * Selects the first group with a matching number. If none matches, the previous text and
		 * groupInfoBean stay.
		 */
		public void setGroup(String no){
			// 默认分组
			for (GroupInfoBean g : blist) {
				if (g.getNo().equals(no)) {
					input_group.setText(g.getName());
					groupInfoBean = g;
					break;
				}
			}
			
		}
		public void setData(final StaffInfoBean bean) {
			input_name.setText(bean.getName());
			// "未知" remains when the stored group number is not in blist.
			input_group.setText("未知");
			setGroup(bean.getGroupNo());
			
			input_job.setText(bean.getJob());
			input_no.setText(bean.getStaffNo());
			input_tel.setText(bean.getTel());
			input_phone.setText(bean.getPhone());
			// A blank stored password leaves the field empty. The field is masked and focusing it
			// clears the text so the user types fresh.
			if(StringToolKit.isBlank(bean.getPwd()))
			{
				input_pwd.setText("");
			}else{
				input_pwd.setText(bean.getPwd());
			}
			setPasswordVisibility(input_pwd, false);
			// The staff number is read-only when a record is shown.
			input_no.setFocusable(false);
			input_no.setEnabled(false);
			
			index_no.setText(""+bean.getRemark());
			
			if(input_company!=null){
				input_company.setText(bean.getScompany());
			}
			
			// Focusing the password field clears it so a new password is typed rather than
			// appended.
			input_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
		            if (hasFocus) {
		              input_pwd.setText("");
		            }
		          }
				});
			
			// In edit mode the inline password field is hidden; the password row instead opens
			// ModifyPassword for this staff number.
			if(!isNew){
				hide(input_pwd);
				show(other);
				pwdPanel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent next = new Intent(context,ModifyPassword.class);
						next.putExtra("mode",ModifyPassword.TAG_ADMIN_MUSER);
						next.putExtra("id", bean.getStaffNo());
						context.startActivity(next);
					}
			   });
				setIcon(icon, loadBean);
			}
		}

		private void init() {
		    iconLayout =(RelativeLayout)load(R.id.icon_layout);
		    icon= new IconPanel(iconLayout);
			input_name = (EditText) load(R.id.input_name);
			input_pwd_tips = (TextView)load(R.id.input_pwd_tips);
			if(isFromCrmDepart ||AddressbookVMain.isLoadingCRMStaff)
			{
				input_name.setHint("请输入客户姓名");
				input_pwd_tips.setText("客户初始密码");
			}
			
			input_group= (TextView) load(R.id.input_group);
			input_job = (EditText) load(R.id.input_job);
			input_no = (EditText) load(R.id.input_no);
			input_tel = (EditText) load(R.id.input_tel);
			input_phone = (EditText) load(R.id.input_phone);
			input_pwd = (EditText) load(R.id.input_pwd);
			index_no = (EditText) load(R.id.index_no);
			
			input_company = (EditText) load(R.id.input_company);
			
			other=(ImageView) load(R.id.others);
			pwdPanel=(RelativeLayout)load(R.id.pwd_panel);
			input_pwd.setHint("默认密码:"+UIToolKit.getUserPassWord(app.getOrgid()));
			
			// Rejects Chinese characters in the password. If the text before the change had none
			// and the text after has some, it is reverted, e.g. "abc" plus a Chinese character
			// returns to "abc" with the cursor at the end. The setText call re-enters the watcher,
			// but then temp holds the Chinese text, so the check is skipped.
			input_pwd.addTextChangedListener(new TextWatcher() {
				String temp="";
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					temp = s.toString();
				}
				@Override
				public void afterTextChanged(Editable s) {
					if(!StringToolKit.isContainsChinese(temp)){
						String s1 = s.toString();
						if(StringToolKit.isContainsChinese(s1)){
							s1=temp;
							input_pwd.setText(temp);
							int index = input_pwd.getText().toString().length();
							  if (index >= 0) {
							  	input_pwd.setSelection(index);
							  }
						}
					}
					
				}
			});
			
			// A lastStaff from a different organization is discarded when a company is set;
			// otherwise its group is preselected for the new entry.
			if(lastStaff!=null && isNew)
			{
				if(MyApp.myApp.company!=null && MyApp.myApp.getOrgid()!=lastStaff.getEnterpriseId())
				{
					lastStaff=null;
				}
				
				if(lastStaff!=null)
				{
					setGroup(lastStaff.getGroupNo());
				}
			}
			
			// New entries get a blank staff number and the next sort index. In edit mode the phone
			// is locked because it identifies the record and feeds getData's umid fallback.
			if(isNew){
				long[] maxno = getStaffNoMax();
				input_no.setText("");
				index_no.setText(""+maxno[1]);
			}else{
				input_phone.setEnabled(false);
			}
			
		}
		
		/**
    	 * 事件
    	 */
        public void setAction()
       	{
        	// Opens the group picker with the current group; the choice comes back through
        	// onActivityResult.
        	input_group.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent mIntent=new Intent();
    				mIntent.setClass(EditStaffActivity.this,
							EnterpriseGroupSelect.class);
    				mIntent.putExtra(
							"EnterpriseGroupSelect", groupInfoBean);
    				startActivityForResult(mIntent, Request_Group_Code);
    			}
        	});
        	
        	// Requires SD card storage and offers album or camera; the album choice adds
        	// select=true to the TakePhotoActivity intent.
        	iconLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(isNew==false && currentStaffUmid==0){
						isEditPhoto = false;
						UIToolKit.showToastShort(context, "没有umid无法编辑头像");
					}else{
						if(MobileToolKit.isSDCardEnable()){
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("提示");
							builder.setMessage("请选择头像来源");
							builder.setNeutralButton("从相册选一张", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent takePhoto = new Intent(context,TakePhotoActivity.class);			 
									takePhoto.putExtra("select", true);
									takePhoto.putExtra("FromActivity", EditStaffActivityMode);
									startActivityForResult(takePhoto, EditStaffRequestCode);
								}
							});
							
							builder.setNegativeButton("从相机拍一张", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent takePhoto = new Intent(context,TakePhotoActivity.class);
									takePhoto.putExtra("FromActivity", EditStaffActivityMode);
									startActivityForResult(takePhoto, EditStaffRequestCode);
								}
							});
							builder.show();
						}else{
							UIToolKit.showToastShort(context, "需要SD卡支持但是您的系统没有SD卡");
						}
					}
				}
			});  
       	}
	}
	
    /**
     * Scans the organization's staff and returns the largest numeric staff number plus one and the
     * largest numeric sort index plus one. Example: remarks "3", "7" and "x" give an index of 8.
     * An empty list gives {1, 1}.
     */
    public static long[] getStaffNoMax()
    {
        long maxStaffNo=0;
        long maxIndexNo=0;
    	List<StaffInfoBean>  list = StaffInforBeanDao.queryAllByOrgid(MyApp.myApp.getOrgid());
    	for (StaffInfoBean sinf : list) {
			String no = sinf.getStaffNo();
			if(StringToolKit.isOnlyNum(no))
			{
				long nol = Long.parseLong(no);
				if(nol>=maxStaffNo)
				{
					maxStaffNo=nol;
				}
			}
			no = sinf.getRemark();
			if(StringToolKit.isOnlyNum(no))
			{
				long nol = Long.parseLong(no);
				if(nol>=maxIndexNo)
				{
					maxIndexNo=nol;
				}
			}
		}
    	long[] arrl = new long[2];
    	arrl[0]=maxStaffNo+1;
    	arrl[1]=maxIndexNo+1;
    	return arrl;
    }
    
	
  @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored, so the previous avatar and group stay.
		if(data!=null){
			switch (requestCode) {
			case EditStaffRequestCode:
				if (resultCode == RESULT_OK) {
					bitmap= (Bitmap) data.getParcelableExtra("bitmap");
                    if (bitmap != null) {
                    	isEditPhoto = true;
            			p.icon.setIcon(bitmap);
                    }
                    // Either a bitmap or a path marks the avatar as edited; a path alone is
                    // decoded later in uploadPhotoAction.
                    String path = data.getStringExtra("iconpath");
                    if (StringToolKit.notBlank(path)) {
    					iconFile = new File(path);
    					isEditPhoto = true;
                    }
				}
				break;
				
			case Request_Group_Code:
				if(resultCode==RESULT_OK)
				{
					// A null group clears the text and leaves groupInfoBean null, so confirm then
					// asks for a department.
					groupInfoBean = (GroupInfoBean) data.getSerializableExtra("EnterpriseGroupSelect");
					p.input_group.setText(groupInfoBean!=null ? groupInfoBean.getName():"");
				}
				break;
			default:
				break;
			}
		}
	}
               
	
	   @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		  boolean retVal = false;
				// Back is consumed. In scan mode it opens MainActivity without finishing;
				// otherwise it finishes.
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					if(fromActivityTag==10){
						Intent intent=new Intent();  
						intent.setClass(getApplicationContext(), MainActivity.class);  
						intent.putExtra("currentActivity", 1);            
						startActivity(intent); 
					}else{
					finish();
					}
			        return true;
				}
			else {
				retVal = super.onKeyDown(keyCode, event);
		    }
		   return retVal;
	    }
	   
	   /**
	    * 上传头像
	    * @param mBitmap
	    * @param umid
	    */
	   private void uploadPhotoAction(Bitmap mBitmap ,int umid)
	   {
		   // Falls back to decoding the picked file when no bitmap came back.
		   if(mBitmap==null && iconFile!=null){
				if(iconFile.exists()){
					mBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
				}
		   }
		   
		   if(mBitmap!=null)
		   {
			   dimissProgressDialog();
			   
				// A new dialog replaces the request dialog, and message 5 is armed for 15 seconds;
				// either upload response removes it.
				mProgressDialog=new ProgressDialog(context);
				mProgressDialog.setTitle("提示");
				mProgressDialog.setMessage("正在上传头像...");
				mProgressDialog.show();
				
				mHandler.sendEmptyMessageDelayed(5, 15*1000);
				
			   
			   try {
				   app.enterprise.setGrouperIcon.uploadIcon(mBitmap, umid);
			   } catch (Exception e) {
					e.printStackTrace();
			   }
		   }else{
			   // Without an image the save is still complete, so the activity finishes after the
			   // toast.
			   UIToolKit.showToastShort(context, "未获取到头像");
			   finishThisAct();
		   }
	   }
	   
	   @Override
		public void onModifyStaffResponse(final int type, final int result,
				final int orgid, final int version , final int umid) {
		   
		    // Posted first with an empty tip, so the timeout is removed and the dialog dismissed
		    // before the outcome is handled.
		    mHandler.obtainMessage(1, "").sendToTarget();
		    
		    Logger.i("song", "onModifyStaffResponse result:"+result+",orgId:"+orgid+",version:"+version+" umid:"+umid);
			
			//把最后操作的人的信息，放入到通讯录
			StaffInfoBean bean = lastStaff;
			if(result==0){
				String tips="";
				if(isNew==true)
				{
					tips="添加成功";
					bean.setUmid(umid);
					// A new entry gets the returned umid before its contact row is inserted.
					UnityContactDAO unitidao = new UnityContactDAO(context);
					unitidao.insertOneStaffInfo(bean);
				}else{
					tips="修改成功";
					// The local contact row is replaced by delete then insert, keeping the loaded
					// id and type when a record was loaded.
					if(loadBean!=null){
						bean.setId(loadBean.getId());
						bean.setType(loadBean.getType());
					}
					UnityContactDAO unitidao = new UnityContactDAO(context);
					unitidao.deleteOne(bean);
					unitidao.insertOneStaffInfo(bean);
					loadBean = bean;
				}
				
				
				// A umid of 0 finishes through message 2; a positive umid either uploads the
				// avatar or finishes through message 0; a negative umid posts nothing further.
				if(umid==0)
				{
					mHandler.obtainMessage(1, tips).sendToTarget();
					mHandler.obtainMessage(2).sendToTarget();
				}
				else if(umid>0)
				{
					//上传头像
					if(isEditPhoto)
					{
						mHandler.removeMessages(3);
						Message msg = mHandler.obtainMessage();
						msg.arg1=umid;
						msg.what=4;
						msg.sendToTarget();
					}else{
						mHandler.obtainMessage(1, tips).sendToTarget();
						mHandler.obtainMessage(0).sendToTarget();
					}
				}
			}else {
				if(isNew==true)
				{
					String tips="添加失败";
					
					// Code 2 means the phone is already used and code 3 means the staff number
					// exists; other failures keep the generic text.
					if(result==2){
						tips="已存在相同手机号的人员";
					}else if(result==3){
						tips="成员编号已存在，请修改后重试";
					}
					mHandler.obtainMessage(1, tips).sendToTarget();
				}else{
					mHandler.obtainMessage(1, "修改失败").sendToTarget();
				}
			}
		}
	   
		@Override
		public void onSavePersonalInforToServer(int infotype, int result,
				int version, int umid) {
			// Cancels the upload timeout and always posts message 6, which finishes the activity.
			// When infotype is not 1, obj stays null and message 6 treats it as no tip.
			Logger.i(tag, "type:"+infotype+",result:"+result);
			
			mHandler.removeMessages(5);
			dimissProgressDialog();
			
			Message msg = mHandler.obtainMessage();
			msg.what=6;
			
			if(infotype==1){
				if(result==0){
					
					msg.obj="保存成功！";
					msg.arg1=0;
					
					isEditPhoto=false;
					
					// The uploaded bitmap is cached under the umid's string so icon lookups show
					// it at once.
					if(bitmap!=null && umid>0)
					{
						app.iconLoader.imageCache.put(""+umid, new SoftReference<Bitmap>(bitmap));
					}
					
				}else{
					msg.arg1=1;
					msg.obj="保存头像失败！";
				}
			}
			
			msg.sendToTarget();
		}
		
		
		private void dimissProgressDialog()
		{
			if(mProgressDialog!=null)
			{
				mProgressDialog.dismiss();
			}
		}
		
		/**
		 * Shows the cached icon for the record's umid; nothing changes when the cache has none.
		 */
		private void setIcon(IconPanel icon,StaffInfoBean u) {
			if(u!=null){
				Bitmap bm_um = app.iconLoader.getIcon(u.getUmid());
				if(bm_um!=null){
					icon.setIcon(bm_um);
					return;
				}
			}
		}
		
		private void finishThisAct(){
			// Only an edit opened with FromActivity 1023 returns loadBean as the result before
			// finishing.
			if(fromActivityTag==1023 && isNew==false){
				//返回数据
				Intent data = new Intent();
				data.putExtra("staffinfor", loadBean);
				setResult(Activity.RESULT_OK, data);
			}
			act.finish();
		}
		/**
		 * Retry re-clicks confirm, which repeats validation and sends the request again with a
		 * fresh bean.
		 */
		private void setTimeOutBuildShow(){
			if(act!=null){
				//对话框
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("提示");
				b.setMessage("操作超时，是否重试？");
				b.setNegativeButton("取消", null);
				b.setNeutralButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//触发完成按钮
						tp.right.performClick();
					}
				});
				b.show();
			}
			
		}
		/**
		 * Mirrors onSavePersonalInforToServer but always posts message 7 with a tip. On success
		 * with a bitmap and positive getumid, it caches the bitmap and asks getGrouperIcon to
		 * refetch the icon; an exception there is only logged.
		 */
		@Override
		public void onSetGrouperIconResponse(int umid, int orgid,
				int getumid, int packid, int result, int version) {
			Logger.i(tag, " editstaff onSetGrouperAvatarResponse orgid:"+orgid+",result:"+result+" getumid:"+getumid);
			
			mHandler.removeMessages(5);
			dimissProgressDialog();
			
			Message msg = mHandler.obtainMessage();
			msg.what=7;
			
			if(result==0){
				
				msg.obj="保存成功！";
				msg.arg1=0;
				
				isEditPhoto=false;
				
				if(bitmap!=null && getumid>0)
				{
					app.iconLoader.imageCache.put(""+getumid, new SoftReference<Bitmap>(bitmap));
					
					//获取头像
					try {
						app.enterprise.getGrouperIcon.getOrgIcon(getumid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				msg.arg1=1;
				msg.obj="保存头像失败！";
			}
			msg.sendToTarget();	
			
		}
		
}
