/*
 * Shows the current user's business card for editing and saves it to the server. onCreate loads
 * the stored staff record for the user's umid and org id into seven text fields and the avatar.
 * onResume registers this activity under clsName in three protocol listener maps and requests the
 * organisation icon; onPause removes those registrations, so callbacks only reach the activity
 * while it is in front. Saving copies the fields into a staff object, shows a progress dialog and
 * sends an edit request. Protocol callbacks are passed to mHandler as numbered messages, so
 * widgets and toasts are updated on the handler's thread.
 */
package cn.beldano.um3.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

public class PersonalInfor_Edit_New3_Enter extends BaseActivity implements
		Protocol_getPersonalInforFromServer.EventHandler, Protocol_EditStaff.ModifyStaffListener,
		Protocol_GetGrouperIcon.GetGrouperIconListener{

	private TitlePanel tp = null;
	private Panel p = null;
	private GestureDetectorCompat mGestureDetector = null;
	/**
	 * Loaded from StaffInforBeanDao in setValue, then replaced by
	 * ProjectPlanDataUtils.getMyStaff() on save; the replacement is the object written to the
	 * databases and returned in the result intent.
	 */
	private StaffInfoBean staff_myself = null;

	private ProgressDialog pd = null;
	/**
	 * Name captured when a save starts; it is copied into MyApp.myApp.myName only on success
	 * (message 0) and then cleared.
	 */
	private String savename = "";

	/**
	 * Key under which addProtocol registers and removeProtocol unregisters this activity, so both
	 * must use the same value.
	 */
	private String clsName = getMyName();
	private ImageView codeImage = null;
	/**
	 * QR code image from the launching intent's "codeBitmap" extra; it may be null, and it is only
	 * used by the popup.
	 */
	private Bitmap codeBitmap = null;
	private Bitmap iconBitmap = null;
	
	
	private View rootView = null;

	/**
	 * Message codes: 0 save succeeded, 1 save failed, 2 network timeout toast, 3 personal icon
	 * received, 4 progress timeout, 5 organisation icon received (org id in arg1).
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// On success the saved name becomes the app-wide name, and the edited staff object
				// goes back to the caller as "editcard_ok" before the screen closes.
				MyApp.myApp.myName = savename;
				savename = "";

				Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();

				Intent bundle = new Intent();
				bundle.putExtra("editcard_ok", staff_myself);
				setResult(RESULT_OK, bundle);

				finish();
				break;
			case 1:
				Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT).show();
				break;
			case 2:

				Toast.makeText(context, getString(R.string.net_contect_timeout),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Bitmap bm = (Bitmap) msg.obj;
				if (bm != null) {
					p.icon.setIcon(bm);
					// The personal icon is cached under the bare umid, while case 5 caches under
					// umid plus "_" plus org id, e.g. 1001 and 7 give "1001_7".
					MyApp.saveUMIcon2SD("" + mySelfUmid, bm);
				}
				break;
			case 4:
				// Sent 10 s after initProgress; if no edit response has cancelled it by then, the
				// dialog simply closes with no failure toast.
				dismissProgress();
				break;
			case 5:
				Bitmap bm5 = (Bitmap) msg.obj;
				int orgid = msg.arg1;
				if (bm5 != null) {
					p.icon.setIcon(bm5);
					MyApp.saveUMIcon2SD(mySelfUmid+"_"+orgid,bm5);
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		// Listeners are registered before the request is sent, so the icon response can find this
		// activity.
		addProtocol();
		ThreadPool.runMethod(new Runnable() {
			public void run() {
				try {
					Logger.i("发起获取头像信息请求");
					// Runs on a pool thread, and exceptions are only printed; the result arrives
					// through onGetGrouperIconResponse.
					app.enterprise.getGrouperIcon.getOrgIcon(mySelfUmid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app.getPersonalInfor.ehMap.put(getMyName(),this);
		rootView = LayoutInflater.from(context).inflate(R.layout.personalinfor_edit_new3, null);
		setContentView(rootView);
		codeBitmap = getIntent().getParcelableExtra("codeBitmap");
		// The umid and org id must be set before setValue, which queries the staff row with them;
		// myOrgid stays 0 when MyApp.myApp is null.
		this.mySelfUmid = DataManager.getInstance().mySelf().UMId();
		if (MyApp.myApp != null)
			this.myOrgid = MyApp.myApp.getOrgid();
		init();

		// A failure while filling the fields is caught, so the screen still opens, showing
		// whatever was filled before the exception.
		try {
			setValue();
		} catch (Exception e) {
			e.printStackTrace();
			UIToolKit.showToastLong(context, "数据加载异常");
		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mGestureDetector = new GestureDetectorCompat(context,
				new MyGestureListener());
	}

	/**
	 * Must run after setContentView and before setValue, because setValue uses the panel p built
	 * here.
	 */
	private void init() {

		p = new Panel(rootView);
		tp = new TitlePanel(rootView);

		codeImage = (ImageView) rootView.findViewById(R.id.codeImage);
		
		codeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showCodePop();
			}
		});

		tp.setTtile("编辑名片");
		tp.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tp.setRightTitle("保存");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 2 means the network connection is up
				if (app.connNotificationState != 2) {

					UIToolKit
							.showToastShort(context, getString(R.string.no_net_contect));
					return;
				}

				// Empty fields leave the existing value unchanged; for example, a blank name with
				// job "Engineer" keeps the old name and sets the job. The company is the exception
				// and is always overwritten, even with an empty string. The mobile field value[2]
				// is not read back. An invalid email aborts the save before any request is sent.
				staff_myself = ProjectPlanDataUtils.getMyStaff();
				if (staff_myself == null) {
					UIToolKit.showToastShort(context, "数据异常");
					return;
				}

				String name = p.value[0].getText().toString();
				String job = p.value[1].getText().toString();
				String tel = p.value[3].getText().toString();
				String address = p.value[4].getText().toString();
				String email = p.value[5].getText().toString();
				String scompany = p.value[6].getText().toString();

				if (StringToolKit.notBlank(name))
					staff_myself.setName(name);

				if (StringToolKit.notBlank(job))
					staff_myself.setJob(job);

				if (StringToolKit.notBlank(tel))
					staff_myself.setTel(tel);

				if (StringToolKit.notBlank(address))
					staff_myself.setAddress(address);

				if (StringToolKit.notBlank(email)) {
					if (!StringToolKit.isEmail(email)) {
						UIToolKit.showToastShort(context, "邮箱格式不正确");
						return;
					} else {
						staff_myself.setEmail(email);
					}
				}
				staff_myself.setScompany(scompany);
				// Read after setName, so this holds either the typed name or the previous one.
				savename = staff_myself.getName();

				initProgress();
				app.enterprise.editStaff.EditStaff(staff_myself);
				// Set as soon as the request is sent, before any response.
				MyApp.myApp.isNeedUpdateCode=true;
			}
		});

	}

	

	/**
	 * Returns "" for any string that StringToolKit.isBlank reports as blank, and returns other
	 * strings unchanged.
	 */
	private String CheckValue(String str) {

		return StringToolKit.isBlank(str) ? "" : str;

	}

	private String myName;
	private int mySelfUmid;
	private int myOrgid;

	private void setValue() {
		staff_myself = StaffInforBeanDao.queryOneByUmid(mySelfUmid, myOrgid);
		// When no staff row exists, the name falls back to app.myName and the other staff fields
		// stay untouched.
		myName = (staff_myself == null)?app.myName:staff_myself.getName();
		// The icon is first drawn from the name, then replaced by the cached bitmap when
		// iconLoader has one.
		p.icon.setIcon(myName, 30);
		Bitmap bm = app.iconLoader.getIcon(mySelfUmid);
		if(bm!=null){
			this.iconBitmap = bm;
			p.icon.setIcon(bm);
		}

		// Both dialog choices open TakePhotoActivity; only the album choice adds "select"=true.
		// Nothing is offered when there is no SD card.
		p.iconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MobileToolKit.isSDCardEnable()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context, R.style.Theme_AppCompat_Light_Dialog);
					builder.setTitle("提示");
					builder.setMessage("请选择头像来源");
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent in1 = new Intent(context,
									TakePhotoActivity.class);
							in1.putExtra("select", true);
							startActivity(in1);
						}
					};
					builder.setNeutralButton("从相册选一张", listener);
					builder.setNegativeButton("从相机拍一张",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent in1 = new Intent(context,
											TakePhotoActivity.class);
									startActivity(in1);
								}
							});
					builder.show();
				} else {
					UIToolKit.showToastShort(context, "需要SD卡支持但是您的系统没有SD卡");
				}
			}
		});
		p.value[0].setText(CheckValue(myName));
		// The account key fills the mobile row and is also shown as the mobile entry in the QR
		// popup.
		String phoneString = DataManager.getInstance().mySelf().key(); 
		p.value[2].setText(phoneString);
		if (staff_myself != null) {
			p.value[1].setText(staff_myself.getJob());
			String tel = staff_myself.getTel();
			if (tel != null) {
				p.value[3].setText(tel);
			}
			// Address and email rows are made visible only when they have content.
			if (StringToolKit.notBlank(staff_myself.getAddress())) {
				p.value[4].setVisibility(View.VISIBLE);
				p.setEditValue(p.value[4], staff_myself.getAddress());
			}
			if (StringToolKit.notBlank(staff_myself.getEmail())) {
				p.value[5].setVisibility(View.VISIBLE);
				p.setEditValue(p.value[5], staff_myself.getEmail());
			}
			if(StringToolKit.notBlank(staff_myself.getScompany())){
				p.setEditValue(p.value[6], staff_myself.getScompany());
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unregistering here means an edit response arriving after the screen leaves the
		// foreground no longer reaches onModifyStaffResponse.
		this.removeProtocol();
		dismissProgress();
		 View v = getWindow().getDecorView();  
		    if (v != null) 
		      imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  			
		super.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is fed to the detector before normal dispatch, and the detector's result is
		// ignored, so child views still receive the event.
		if (mGestureDetector != null && ev != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		public MyGestureListener() {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			 View v = getWindow().getDecorView();  
			    if (v != null) 
				      imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
			// Returns false so the scroll is not consumed; it only hides the keyboard.
			return false;
		}
	}

	@Override
	public void onGetPersonalInforFromServer(int umid, int result,
			PersonalInfor mpersonalInfor) {
		// Only logs the result; personal info from the server does not change the form.
		Logger.i("onGetPersonalInforFromServer result:" + result);
	}

	@Override
	public void onGetPersonalIcon(int umid, int result, Bitmap bitmap) {

		Logger.i("onGetPersonalIcon result:" + result);
		// Only a successful result for this user's umid updates the icon, through message 3.
		if (result == 0) {

			if (mySelfUmid == umid) {
				Message msg = mHandler.obtainMessage();
				msg.what = 3;
				msg.obj = bitmap;
				msg.sendToTarget();
			}
		}
	}

	@Override
	public void onModifyStaffResponse(int type, int result, int orgid,
			int version, int umid) {

		Logger.i("epersonalinfor_edit", "onModifyStaffResponse type="
				+ type + ",result:" + result + ",orgId:" + orgid + ",version:"
				+ version);

		// A response has arrived, so the pending 10 s timeout is cancelled and the dialog closed.
		mHandler.removeMessages(4);
		dismissProgress();

		if (result == 0) {

			Logger.d("onModifyStaffResponse success");
			if (this.staff_myself != null) {
				MyApp.db.update(staff_myself);
				// The contact entry is replaced by deleting it and then inserting the updated
				// staff record.
				UnityContactDAO unitidao = new UnityContactDAO(context);
                unitidao.deleteOne(staff_myself);
                unitidao.insertOneStaffInfo(staff_myself);
			}
			mHandler.obtainMessage(0).sendToTarget();

		} else {
			mHandler.sendEmptyMessage(1);
		}
	}

	private void addProtocol() {
		app.enterprise.editStaff.event.put(clsName, this);
		app.getPersonalInfor.ehMap.put(clsName, this);
		app.enterprise.getGrouperIcon.event.put(clsName, this);
	}

	private void removeProtocol() {
		app.getPersonalInfor.ehMap.remove(clsName);
		app.enterprise.editStaff.event.remove(clsName);
		app.enterprise.getGrouperIcon.event.remove(clsName);
	}

	/**
	 * A new dialog is created on each save, and message 4 is scheduled for 10 * 1000 ms = 10 s
	 * later as a timeout.
	 */
	private void initProgress() {
		pd = new ProgressDialog(context);
		pd.setTitle("提示");
		pd.setMessage("正在保存数据...");
		pd.show();
		mHandler.sendEmptyMessageDelayed(4, 10 * 1000);
	}

	private void dismissProgress() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Holds the avatar panel and seven row and EditText pairs. setValue and the save handler use
	 * index 0 name, 1 job, 2 mobile, 3 phone, 4 address, 5 email, 6 company.
	 */
	class Panel extends BasePanel {

		private RelativeLayout[] kv = null;
		private EditText[] value = null;
		private RelativeLayout iconLayout = null;
		private IconPanel icon = null;

		public Panel(View v) {
			super(v);
			init();
		}

		private void init() {

			iconLayout = (RelativeLayout) view(R.id.icon_layout);
			icon = new IconPanel(iconLayout);

			kv = new RelativeLayout[7];
			int[] kvIds = new int[] { R.id.kv1, R.id.kv2, R.id.kv3, R.id.kv4,
					R.id.kv5, R.id.kv6, R.id.kv7 };
			int i = 0;
			for (; i < kv.length; i++) {
				kv[i] = (RelativeLayout) view(kvIds[i]);
			}

			value = new EditText[7];
			int[] keyIds = new int[] { R.id.value1, R.id.value2, R.id.value3,
					R.id.value4, R.id.value5, R.id.value6, R.id.value7 };
			for (i = 0; i < value.length; i++) {
				value[i] = (EditText) view(keyIds[i]);
				// Each field is tagged with its own index.
				value[i].setTag(i);
			}
		}

		/**
		 * A null string is skipped, so the field keeps its current text.
		 */
		private void setEditValue(EditText edit, String str) {
			if (edit != null && str != null) {
				edit.setText(str);
			}
		}
	}

	/**
	 * Only a non-null bitmap for this user's umid is shown; orgid travels in arg1 so message 5 can
	 * build its cache key.
	 */
	@Override
	public void onGetGrouperIconResponse(int umid,int orgid, int getumid, int packid,
			int version, Bitmap bitmap) {
		Logger.i("personalInfor_edit3 onGetGrouperAvatarResponse bitmap null:"+(bitmap==null));
		if(bitmap!=null){
			if(mySelfUmid == getumid){
				Message msg = mHandler.obtainMessage();
				msg.what = 5;
				msg.arg1 = orgid;
				msg.obj = bitmap;
				msg.sendToTarget();
			}	
		}
	}
	

	private PopupWindow codePop = null;
	private ImageView popImage = null;
	private TextView popName = null;
	private TextView popMobile = null;
	private TextView popPhone = null;
	private TextView popPosition = null;
	private TextView popCompany = null;
	private TextView popEmail = null;
	/**
	 * The popup and its views are built once and reused; the text is refreshed on every call. A
	 * tap anywhere on its content dismisses it. Rows with blank values are hidden. If staff_myself
	 * is null, the exception is caught after the name and mobile rows are set, leaving the other
	 * rows as they were.
	 */
	private void showCodePop(){
		if (codePop == null) {
			LayoutInflater inflater = (LayoutInflater) 
					context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.setting_code_pop, null);
			popImage = (ImageView)v.findViewById(R.id.codeImgPop);
			popName = (TextView)v.findViewById(R.id.popName);
			popMobile = (TextView)v.findViewById(R.id.popMobile);
			popPhone = (TextView)v.findViewById(R.id.popPhone);
			popPosition = (TextView)v.findViewById(R.id.popPosition);
			popCompany = (TextView)v.findViewById(R.id.popCompany);
			popEmail = (TextView)v.findViewById(R.id.popEmail);
			codePop = new PopupWindow(context);
			codePop.setContentView(v);
			codePop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			codePop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			codePop.setBackgroundDrawable(new BitmapDrawable());
			codePop.setAnimationStyle(-1);
			codePop.setFocusable(true);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(codePop!=null && codePop.isShowing())
					codePop.dismiss();
				}
			});
		}
		try{
			popName.setText(myName);
			if(!StringToolKit.isBlank(DataManager.getInstance().mySelf().key())){
				popMobile.setText("手机:"+DataManager.getInstance().mySelf().key());
				popMobile.setVisibility(View.VISIBLE);
			}else{
				popMobile.setVisibility(View.GONE);
			}
			if(!StringToolKit.isBlank(staff_myself.getTel())){
				popPhone.setText("电话:"+staff_myself.getTel());
				popPhone.setVisibility(View.VISIBLE);
			}else{
				popPhone.setVisibility(View.GONE);
			}
			if(!StringToolKit.isBlank(staff_myself.getJob())){
				popPosition.setText(staff_myself.getJob());
				popPosition.setVisibility(View.VISIBLE);
			}else{
				popPosition.setVisibility(View.GONE);
			}
			if(!StringToolKit.isBlank(staff_myself.getScompany())){
				popCompany.setText("单位:"+staff_myself.getScompany());
				popCompany.setVisibility(View.VISIBLE);
			}else{
				popCompany.setVisibility(View.GONE);
			}
			if(!StringToolKit.isBlank(staff_myself.getEmail())){
				popEmail.setText("邮箱:"+staff_myself.getEmail());
				popEmail.setVisibility(View.VISIBLE);
			}else{
				popEmail.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(codeBitmap!=null){
			popImage.setImageBitmap(codeBitmap);
		}
		// Shown centred over the screen, and only if it is not already showing.
		if(!codePop.isShowing())
			codePop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}
}
