/*
 * Screen for adding or editing an enterprise staff member, or a customer when the "CRM" extra or
 * AddressbookVMain.needRefresh is set. onCreate reads the intent extras first, because initView
 * uses them to choose add or edit mode, fill the form from the local staff table, and, for
 * FromActivity 10, start business-card recognition that prefills fields. buildStaffInfo turns the
 * form into a StaffInfoBean. Replies arrive through the staff and avatar listener interfaces; the
 * activity registers for them under sessionKey in onResume and removes itself in onPause. Each
 * callback cancels its pending timeout and posts a numbered message to uiHandler.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.UploadAvatarListener;
import cn.beldano.um3.protocol.enterprise.AvatarResponseListener;
import cn.beldano.um3.protocol.enterprise.EditStaffListener;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.AvatarView;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.config.ConfigManager;
import cn.beldano.umlx.data.local.StaffRepository;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import com.afinal.FinalDb;
import com.cardocr.CardRecognizer;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewEditStaffActivity extends BaseActivity implements GestureDetector.OnGestureListener, EditStaffListener, AvatarResponseListener, UploadAvatarListener {

	/**
	 * Set in onCreate and onResume and cleared in onPause and onDestroy, so it is non-null only
	 * while the screen is in the foreground; showRetryDialog checks it.
	 */
	public static NewEditStaffActivity instance;

	/**
	 * onEditStaffResponse reads this as the record that was submitted, so it must hold that record
	 * by the time a success reply arrives.
	 */
	public static StaffInfoBean pendingStaffInfo;

	String inputText;

	String groupNo;

	private String phone;

	/**
	 * Bean passed in the "staffinfobean" extra; when present, fillStaffInfo takes the email from
	 * it instead of from the database row.
	 */
	private StaffInfoBean originalStaff;

	private TextView titleView;

	private RelativeLayout addressLayout;

	private RelativeLayout scanCardLayout;

	private LinearLayout functionLayout;

	private RelativeLayout invitationLayout;

	private FrameLayout pictureLayout;

	private AvatarView avatarView;

	EditText nameEdit;

	EditText mobileEdit;

	private EditText companyEdit;

	private EditText postEdit;

	private EditText phoneEdit;

	private EditText emailEdit;

	private EditText addressEdit;

	EditText passEdit;

	private EditText sortEdit;

	private TextView partText;

	TextView accountText;

	private Button submitButton;

	List<GroupInfoBean> groupList;

	TitleBar titleBar;

	private RelativeLayout passLayout;

	/**
	 * From the "CRM" extra; when true, initView uses the customer titles instead of the member
	 * titles.
	 */
	boolean crm = false;

	GroupInfoBean selectedGroup;

	private GestureDetector gestureDetector;

	/**
	 * Field initializer, so it runs before onCreate; it serves the group queries in initView and
	 * buildStaffInfo.
	 */
	private FinalDb database = ConfigManager.getInstance().getDb(context);

	/**
	 * One key is used for all three listener maps, so registerListeners and unregisterListeners
	 * add and remove the same entries.
	 */
	private String sessionKey = getListenerKey();

	/**
	 * From the "mode" extra, default true. False means edit mode: the mobile field is locked, the
	 * invite and function rows are hidden, and no password is generated.
	 */
	boolean addMode = true;

	Bitmap avatarBitmap;

	boolean enabled = true;

	boolean allowEdit = true;

	/**
	 * Set when a new avatar bitmap or file is picked and cleared by the avatar replies.
	 * onEditStaffResponse uses it to choose between posting message 4 (go on to the avatar) and
	 * message 7 (done).
	 */
	boolean avatarChanged = false;

	private File avatarFile;

	/**
	 * -1 unless the caller passes "FromActivity". 10 starts card scanning in initView; 1023
	 * together with edit mode makes finishWithResult return the saved bean.
	 */
	private int fromActivity = -1;

	public String photoPath;

	CardRecognizer ocrClient;

	TextView processText;

	ProgressBar processBar;

	FrameLayout processLayout;

	FrameLayout normalLayout;

	ImageView restartScanView;

	ImageView restartPhotoView;

	ImageView selectView;

	String groupNoExtra = null;
	GroupInfoBean groupFromIntent = null;

	/**
	 * Row loaded by phone number in edit mode; after a successful edit it is replaced with the
	 * bean that was saved.
	 */
	StaffInfoBean originalStaffBean;

	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// parseIntent must run before initView, since initView reads crm, addMode and
		// fromActivity. initListeners must come last because it attaches to views that initView
		// creates.
		super.onCreate(savedInstanceState);
		instance = this;
		// getNextNumbers and fillStaffInfo read MyApp.instance, so one is created here if none
		// exists yet.
		if (MyApp.instance == null) {
			MyApp.instance = new MyApp();
		}
		
		parseIntent(getIntent());
		initView();
		initListeners();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		// Moves focus to the title text so that no edit field holds focus when the screen resumes.
		titleView.requestFocus();
		registerListeners();
	}

	@Override
	protected void onPause() {
		// Clearing instance first makes showRetryDialog a no-op while paused. Removing the
		// listeners stops protocol replies from reaching this activity until onResume registers it
		// again.
		instance = null;
		View view = getCurrentFocus();
		if (view != null) {
			toggleSoftInput(view, false);
		}
		unregisterListeners();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		gestureDetector = null;
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch is fed to the detector so that a fling can hide the keyboard. Its return
		// value is ignored, so normal dispatch to the views always continues.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	// 底层消息监听操作

	private void registerListeners() {
		app.protocols.staffProtocol.listeners.put(sessionKey, this);
		app.staffEvents.listeners.put(sessionKey, this);
		app.protocols.avatarProtocol.listeners.put(sessionKey, this);
	}

	private void unregisterListeners() {
		app.protocols.staffProtocol.listeners.remove(sessionKey);
		app.staffEvents.listeners.remove(sessionKey);
		app.protocols.avatarProtocol.listeners.remove(sessionKey);
	}

	private void parseIntent(Intent intent) {
		try {
			// With no extras this line throws; the catch then leaves originalStaff null, and
			// fillStaffInfo falls back to the database email.
			originalStaff = (StaffInfoBean) getIntent().getExtras().get("staffinfobean");
		} catch (Exception e) {
			originalStaff = null;
			e.printStackTrace();
		}
		
		groupFromIntent = (GroupInfoBean)getIntent().getSerializableExtra("group");

		 photoPath = intent.getStringExtra("CrimeCameraFragment.filename");
		crm = intent.getBooleanExtra("CRM", false);
		addMode = intent.getBooleanExtra("mode", true);
		if (!addMode)
			allowEdit = false;
		fromActivity = intent.getIntExtra("FromActivity", -1);
		groupNoExtra = intent.getStringExtra("gNo");
	}

	final void finishWithResult() {
		// A result is set only when the screen was opened with FromActivity 1023 in edit mode; it
		// carries originalStaffBean, which is updated after a successful save. Otherwise the
		// activity just finishes.
		if (fromActivity == 1023 && !addMode) {
			Intent intent = new Intent();
			intent.putExtra("staffinfor", originalStaffBean);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	Handler uiHandler = new EditStaffHandler(this);

	final void showRetryDialog() {
		// Skips the dialog once onPause has cleared instance, so it is never shown on a screen in
		// the background.
		if (instance == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("操作超时，是否重试？");
		builder.setNegativeButton("取消", null);
		builder.setNeutralButton("重试", new RetryClickListener(this));
		builder.show();
	}

	Handler delayHandler = new CardScanHandler(this);

	@SuppressLint("ResourceAsColor")
	private void initView() {
		setContentLayout(R.layout.activity_enterprise_neweditstaff);

		titleView = (TextView) findViewById(R.id.name);
		// The enterprise id is turned into a string for the where clause below. The group list is
		// loaded once here and is what selectGroup searches.
		String enID = ""+currentEnterpriseId();

		groupList = database.findAllByWhere(GroupInfoBean.class,
				"enterpriseId==" + enID);

		// Uses instance, which onCreate set just before calling initView.
		titleBar = new TitleBar(instance);
		titleBar.setRightText("保存");

		findViews();
		if (crm || AddressbookVMain.needRefresh) {
			titleBar.setTitle(addMode ? "添加客户" : "编辑客户");
		} else {
			titleBar.setTitle(addMode ? "添加成员" : "编辑成员");
		}
		// Card-scan entry: show the progress view and the restart buttons, create the recognizer,
		// start recognition off the UI thread, and post message 1 to delayHandler after 10 s.
		if (fromActivity == 10) {
			showProcessView();
			initScanButtons();
			ocrClient = new CardRecognizer(this, "YOUR_OCR_APP_KEY");
			startRecognize();
			delayHandler.sendEmptyMessageDelayed(1, 10 * 1000);
		} else {
			showNormalView();
		}
		if (addMode) {
			mobileEdit.setFocusableInTouchMode(true);
			mobileEdit.setFocusable(true);
			functionLayout.setVisibility(View.VISIBLE);
			invitationLayout.setVisibility(View.VISIBLE);
			submitButton.setText("添加");
			// Element 1 is the next sort number. For example, if the highest numeric remark among
			// the staff is 7, the field starts at 8.
			long no[] = getNextNumbers();
			sortEdit.setText("");
			sortEdit.setText("" + no[1]);
			// Preselects the group named by the "gNo" extra. An unknown number leaves the group
			// label empty.
			groupNo = getIntent().getStringExtra("gNo");
			if(DateRangeUtils.isNotEmpty(groupNo)){
				selectGroup(groupNo);
			}
		} else {
			// In edit mode the record is looked up by this phone number, so the mobile field is
			// greyed out and cannot take focus.
			mobileEdit.setTextColor(getResources().getColor(R.color.gray));
			mobileEdit.setFocusable(false);
			functionLayout.setVisibility(View.GONE);
			invitationLayout.setVisibility(View.GONE);
			submitButton.setText("保存");
			// Loads the record by the "phone" extra within the current enterprise. A missing phone
			// or a missing row only shows a toast and leaves the form empty.
			phone = getIntent().getStringExtra("phone");
			if(DateRangeUtils.isNotEmpty(phone)){
				originalStaffBean = StaffDao.findByPhone(phone,currentEnterpriseId());
				if(originalStaffBean != null){
					fillStaffInfo(originalStaffBean);
					umid = originalStaffBean.getUmid();

				}else{
					ToastUtils.showToast(context,"数据异常");
				}
			}else{
				ToastUtils.showToast(context,"数据异常");
			}
		}

		gestureDetector = new GestureDetector(this);
	}


	// 重新开始扫描名片
	private void initScanButtons() {
		restartScanView.setOnClickListener(new RestartScanClickListener(this));

		restartPhotoView.setOnClickListener(new RestartPhotoClickListener(this));
	}

	// 正常的处理视图，
	private void showNormalView() {
		restartScanView.setVisibility(View.GONE);
		restartPhotoView.setVisibility(View.GONE);
		processLayout.setVisibility(View.GONE);
		normalLayout.setVisibility(View.VISIBLE);
	}

	// 有进度的处理视图。
	private void showProcessView() {
		restartScanView.setVisibility(View.VISIBLE);
		restartPhotoView.setVisibility(View.VISIBLE);
		processLayout.setVisibility(View.VISIBLE);
		normalLayout.setVisibility(View.GONE);
	}

	/**
	 * Fills the form from a stored record. The account label is built as phone@enterpriseId. The
	 * password field is hidden, and tapping the password row goes to a listener that gets this
	 * bean. The avatar comes only from the in-memory cache.
	 */
	public void fillStaffInfo(final StaffInfoBean bean) {
		nameEdit.setText(bean.getName());

		selectGroup(bean.getGroupNo());

		postEdit.setText(bean.getJob());

		phoneEdit.setText(bean.getTel());
		mobileEdit.setText(bean.getPhone());
		if(originalStaff != null){
			emailEdit.setText(originalStaff.getEmail());
		}else{
			emailEdit.setText(bean.getEmail());
		}
		
		addressEdit.setText(bean.getAddress());
		// The remark is shown as the sort number. It is concatenated, so a null remark would show
		// as the text "null".
		sortEdit.setText(""+bean.getRemark());
		companyEdit.setText(bean.getScompany());
		accountText.setText(bean.getPhone()+"@"+MyApp.instance.getEnterpriseId());
		passEdit.setVisibility(View.GONE);
		passLayout.setOnClickListener(new PasswordClickListener(this, bean));
		loadAvatar(avatarView, originalStaffBean);
	}

	private void findViews() {
		addressLayout = (RelativeLayout) findViewById(R.id.rl_address);
		scanCardLayout = (RelativeLayout) findViewById(R.id.rl_scancard);
		invitationLayout = (RelativeLayout) findViewById(R.id.invitation);
		passLayout = (RelativeLayout) findViewById(R.id.rl_pass);
		functionLayout = (LinearLayout) findViewById(R.id.function);

		pictureLayout = (FrameLayout) findViewById(R.id.picture);
		avatarView = new AvatarView(instance);
		nameEdit = (EditText) findViewById(R.id.et_name);
		mobileEdit = (EditText) findViewById(R.id.et_mobile);
		companyEdit = (EditText) findViewById(R.id.et_company);
		postEdit = (EditText) findViewById(R.id.et_post);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		emailEdit = (EditText) findViewById(R.id.et_email);
		addressEdit = (EditText) findViewById(R.id.et_address);
		passEdit = (EditText) findViewById(R.id.et_pass);
		sortEdit = (EditText) findViewById(R.id.et_sort);
		partText = (TextView) findViewById(R.id.tv_part);
		accountText = (TextView) findViewById(R.id.tv_account);
		submitButton = (Button) findViewById(R.id.addmember);

		processLayout = (FrameLayout) findViewById(R.id.editstaffprocess);
		normalLayout = (FrameLayout) findViewById(R.id.editstaffnormal);

		processText = (TextView) findViewById(R.id.processtext);
		processBar = (ProgressBar) findViewById(R.id.process);
		restartScanView = (ImageView) findViewById(R.id.restartscan);
		restartPhotoView = (ImageView) findViewById(R.id.restartphoto);
		selectView = (ImageView) findViewById(R.id.select);
	}

	/**
	 * Linear search of the groups loaded in initView; the first match wins. If nothing matches,
	 * both the label and selectedGroup keep their previous values.
	 */
	public void selectGroup(String groupNo) {
		for (GroupInfoBean gbb : groupList) {
			if (gbb.getNo().equals(groupNo)) {
				partText.setText(gbb.getName());
				selectedGroup = gbb;
				break;
			}
		}
	}

	/**
	 * Uses the given bitmap, or decodes avatarFile if none was given. With neither, it shows a
	 * toast and finishes the screen without uploading.
	 */
	private void uploadAvatar(Bitmap bitmap, int umid) {
		if (bitmap == null) {
			if (avatarFile != null && avatarFile.exists()) {
				bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
			}
		}
		if (bitmap == null) {
			ToastUtils.showToast(context, "未获取到头像");
			finishWithResult();
			return;
		}

		// Any earlier dialog is dismissed before the field is replaced, so that dialog is not left
		// on screen with no reference.
		dismissUploadDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在上传头像...");
		progressDialog.show();
		// Timeout: message 5 is removed by both avatar callbacks, so it reaches uiHandler only if
		// no reply comes within 15 s. If upload throws, the exception is only printed and the
		// timeout still fires.
		uiHandler.sendEmptyMessageDelayed(5, 15 * 1000);
		try {
			app.protocols.avatarProtocol.upload(bitmap, umid);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	// 转义 SQL 字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside its quoted SQL literal. For example,
		// O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Type, staff number, address and email are carried over from the stored record. The form then
	 * overwrites address and email, so in practice only type and staff number survive from it.
	 */
	public StaffInfoBean buildStaffInfo() {
		StaffInfoBean mInfoBean = new StaffInfoBean();
		if (originalStaffBean != null) {
			mInfoBean.setType(originalStaffBean.getType());
			mInfoBean.setStaffNo(originalStaffBean.getStaffNo());
			mInfoBean.setAddress(originalStaffBean.getAddress());
			mInfoBean.setEmail(originalStaffBean.getEmail());
		}

		int entId = app.getEnterpriseId();

		mInfoBean.setEnterpriseId(entId);

		mInfoBean.setName(nameEdit.getText().toString());

		if (selectedGroup != null) {
			// Looks up the selected group again by enterprise, parent node, name and remark, and
			// uses the number of the first row found. If no row matches, the group number stays
			// unset instead of becoming "".
			List<GroupInfoBean> groups = database
					.findAllByWhere(GroupInfoBean.class,
							"enterpriseId==" + currentEnterpriseId()
									+ " and parentNode=='"
									+ escapeSql(String.valueOf(selectedGroup.getParentNode()))
									+ "' and name=='"
									+ escapeSql(selectedGroup.getName()) + "' and remark=='"
									+ escapeSql(String.valueOf(selectedGroup.getRemark())) + "'");
			if (groups.size() > 0) {
				mInfoBean.setGroupNo(groups.get(0).getNo());
			}
		} else {
			mInfoBean.setGroupNo("");
		}

		mInfoBean.setJob(postEdit.getText().toString());

		mInfoBean.setTel(phoneEdit.getText().toString());
		String mobile = mobileEdit.getText().toString();
		mInfoBean.setPhone(mobile);
		mInfoBean.setEmail(emailEdit.getText().toString());
		mInfoBean.setScompany(companyEdit.getText().toString());
		mInfoBean.setAddress(addressEdit.getText().toString());
		// umid resolution: your own phone gives your own account umid. Any other number takes the
		// first non-null of the user's first, second or third UMer, and only a positive umid is
		// used. In edit mode, if none is found and the phone is unchanged, the stored umid is
		// kept.
		if (mobile.length() > 0) {
			AppContext config = AppContext.getInstance();
			if (mobile.equals(config.getAccount().getPhone())) {
				mInfoBean.setUmid(config.getAccount().getUmid());
			} else {
				User user = app.getUserByPhone(mobile);
				if (user != null) {
					UMer umer = user.getUMer();
					if (umer == null) {
						umer = user.getSecondUMer();
					}
					if (umer == null) {
						umer = user.getThirdUMer();
					}
					if (umer != null) {
						int umid = umer.getUmid();
						if (umid > 0) {
							mInfoBean.setUmid(umid);
						}
					}
				}

				if (!addMode && originalStaffBean != null) {
					if(mInfoBean.getUmid()==0&&originalStaffBean.getPhone().equals(mInfoBean.getPhone())){
						mInfoBean.setUmid(originalStaffBean.getUmid());
					}
				}
			}
		}
		// A sort value that is not an int, for example "a1" or an empty field, shows a toast,
		// resets the field to 0 and sends remark "0".
		String sort = sortEdit.getText().toString();
		int remark;
		try {
			remark = Integer.parseInt(sort);
		} catch (Exception e) {
			ToastUtils.showToast(context, "排序号必须为数字");
			sortEdit.setText("0");
			remark = 0;
		}
		mInfoBean.setRemark("" + remark);
		// A blank password gets a generated one from the enterprise id in add mode, and is sent as
		// "" in edit mode. A typed password is always sent as typed.
		String pwd = passEdit.getText().toString();
		if(DateRangeUtils.isEmpty(pwd)){
			if(addMode){
				pwd = ToastUtils.createPassword(app.getEnterpriseId());
				mInfoBean.setPwd(pwd);
			}else{
				mInfoBean.setPwd("");
			}
		}else{
			mInfoBean.setPwd(pwd);
		}
		return mInfoBean;
	}

	private void initListeners() {
		addressLayout.setOnClickListener(new AddressClickListener(this));
		scanCardLayout.setOnClickListener(new ScanCardClickListener(this));
		titleBar.rightButton.setOnClickListener(new SaveClickListener(this));
		mobileEdit.addTextChangedListener(new MobileTextWatcher(this));
		partText.setOnClickListener(new GroupSelectClickListener(this));
		pictureLayout.setOnClickListener(new PictureClickListener(this));
		selectView.setOnClickListener(new PhotoSelectClickListener(this));
	}

	// 名片识别操作

	private void startRecognize() {
		// Recognition runs on TaskRunner, so the UI thread is not blocked while the card is
		// processed.
		TaskRunner.execute(new CardRecognizeTask(this));
	}

	/**
	 * Empty or unparsable JSON is ignored with no message, and a non-zero "code" shows a failure
	 * toast. Each field has brackets and double quotes stripped, for example ["Manager"] becomes
	 * Manager. getString throws on a missing key, which stops filling at that point and keeps the
	 * fields already set; the keys whose values are thrown away must also be present.
	 */
	final void parseCardResult(String jsonString){
		Logger.log("song", ""+jsonString);
		if ((jsonString != null) && (jsonString.length() != 0)) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			if (jsonObject == null) {
				return;
			}
			try {
				int code = Integer.parseInt(jsonObject.getString("code"));
				if(code != 0){
					ToastUtils.showToast(getApplicationContext(),"识别失败！");
				} else {
					jsonObject.getString("result");
					String name = jsonObject.getString("name");//姓名
					name = name.replace("[", "").replace("]", "");
					name = name.replace("\"", "");
					nameEdit.setText(name);
					String title = jsonObject.getString("title");//职位
					title = title.replace("[", "").replace("]", "");
					title = title.replace("\"", "");
					postEdit.setText(title);
					String org = jsonObject.getString("tel");//公司电话
					org = org.replace("[", "").replace("]", "");
					org = org.replace("\"", "");
					phoneEdit.setText(org);
					String mobile = jsonObject.getString("mobile");//手机
					mobile = mobile.replace("[", "").replace("]", "");
					mobile = mobile.replace("\"", "");
					mobileEdit.setText(mobile);
					jsonObject.getString("degree");
					jsonObject.getString("dept").replace("[", "").replace("]", "").replace("\"", "");
					String comp = jsonObject.getString("comp");//公司
					comp = comp.replace("[", "").replace("]", "");
					comp = comp.replace("\"", "");
					companyEdit.setText(comp);
					String addr = jsonObject.getString("addr");//地址
					addr = addr.replace("[", "").replace("]", "");
					addr = addr.replace("\"", "");
					addressEdit.setText(addr);
					jsonObject.getString("post");
					jsonObject.getString("mbox");
					jsonObject.getString("htel");
					jsonObject.getString("fax");
					jsonObject.getString("email");
					jsonObject.getString("web");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns {next staff number, next sort number}, where each is the highest numeric value plus
	 * one. Non-numeric values are skipped. For example, staff numbers "3", "12" and "x" give 13.
	 * With no enterprise info or no staff, both are 1.
	 */
	public static long[] getNextNumbers() {
		long no[] = { 1, 1 };
		if (MyApp.instance.enterpriseInfo != null) {
			long ss = 0;
			long rr = 0;
			List<StaffInfoBean> list = StaffDao.findAll(MyApp.instance.getEnterpriseId());
			for (StaffInfoBean b : list) {
				String staffNo = b.getStaffNo();
				if (DateRangeUtils.isNumeric(staffNo)) {
					long sid = Long.parseLong(staffNo);
					if (sid >= ss) {
						ss = sid;
					}
				}
				String remark = b.getRemark();
				if (DateRangeUtils.isNumeric(remark)) {
					long rid = Long.parseLong(remark);
					if (rid >= rr) {
						rr = rid;
					}
				}
			}
			no[0] = ss + 1;
			no[1] = rr + 1;
		}
		return no;
	}

	/**
	 * Looks up the cache by the record's umid; on a miss the avatar view is left unchanged.
	 */
	private void loadAvatar(AvatarView namePic, StaffInfoBean originalStaffBean) {
		if (originalStaffBean == null) {
			return;
		}
		Bitmap bitmap;
		bitmap = app.avatarCache.get(originalStaffBean.getUmid());
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			namePic.setAvatar(drawable);
		}
	}

	public void showAvatar(Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		avatarView.setAvatar(drawable);
	}

	// 手势处理
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Of all the gesture callbacks, only a fling does anything: it hides the keyboard. A null
	 * current focus throws and is caught. Returning false leaves the gesture unconsumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (inputMethodManager != null) {
			try {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Results with no data are ignored. Code 4098 returns an avatar as a bitmap, a file path, or
	 * both, and either one marks the avatar as changed. Code 4100 returns a group, and a null
	 * group clears the label.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case 4098:
			if (resultCode != RESULT_OK) {
				return;
			}
			avatarBitmap = data.getParcelableExtra("bitmap");
			if (avatarBitmap != null) {
				avatarChanged = true;
				showAvatar(avatarBitmap);
			}
			String avatarPath = data.getStringExtra("iconpath");
			if (DateRangeUtils.isNotEmpty(avatarPath)) {
				avatarFile = new File(avatarPath);
				avatarChanged = true;
			}
			break;
		case 4100:
			if (resultCode == RESULT_OK) {
				selectedGroup = (GroupInfoBean) data.getSerializableExtra("EnterpriseGroupSelect");
				partText.setText(selectedGroup == null ? "" : selectedGroup.getName());
			}
			break;

		}
	}

	final void dismissUploadDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

/**
 * Set from the stored record when edit mode loads it.
 */
int umid = 0; 
@Override
public void onUploadAvatarResponse(int type, int code, int id, int um, int result, int extra) {
	uiHandler.removeMessages(5);
	dismissUploadDialog();
	Message msg = new Message();
	msg.what = 7;
	if (result == 0) {
		msg.obj = "保存成功！";
		avatarChanged = false;
		if(avatarBitmap != null && id > 0){
			app.avatarCache.cache.put(""+id, new SoftReference<Bitmap>(avatarBitmap));
			try {
				app.protocols.avatarUpdateProtocol.send(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
	} else {
		msg.obj = "保存头像失败！";
	}
	uiHandler.sendMessage(msg);
}

@Override
public void onAvatarResponse(int type, int error, int fd, int avatarId) {
	uiHandler.removeMessages(5);
	dismissUploadDialog();
	Message msg = new Message();
	msg.what = 6;
	if (type == 1) {
		if (error == 0) {
			msg.obj = "保存成功！";
			avatarChanged = false;
			if(avatarBitmap != null && avatarId > 0){
				app.avatarCache.cache.put(""+avatarId, new SoftReference<Bitmap>(avatarBitmap));
			}
		} else {
			avatarChanged = false;
			msg.obj = "保存头像失败！";
		}
	}
	uiHandler.sendMessage(msg);
}

@Override
public void onEditStaffResponse(int type, int result, int flag, int extra, int id) {
	uiHandler.removeMessages(3);
	dismissUploadDialog();
	StaffInfoBean bean = pendingStaffInfo;
	Message msg = new Message();
	if (result == 0) {
		if (addMode) {
			msg.obj = "添加成功";
			bean.setUmid(id);
			StaffRepository dao = new StaffRepository(context);
			dao.save(bean);
		} else {
			msg.obj = "修改成功";
			bean.setId(originalStaffBean.getId());
			bean.setType(originalStaffBean.getType());
			StaffRepository dao = new StaffRepository(context);
			dao.update(bean);
			dao.save(bean);
			originalStaffBean = bean;
		}
		if (id == 0) {
			msg.what = 4;
			msg.obj = id;
			uiHandler.sendMessage(msg);
		} else if (id > 0) {
			if (avatarChanged) {
				msg.obj = id;
				msg.what = 4;
				uiHandler.sendMessage(msg);
			} else {
				msg.what = 7;
				uiHandler.sendMessage(msg);
			}
		} 

	} else {
		if (addMode) {
			msg.what = 1;
			msg.obj = "添加失败";
			if (result == 2) {
				msg.what = 1;
				msg.obj = "已存在相同手机号的人员";
			} else if (result == 3) {
				msg.what = 1;
				msg.obj = "成员编号已存在，请修改后重试";
			}
		} else {
			msg.what = 1;
			msg.obj = "修改失败";
		}
		uiHandler.sendMessage(msg);
	}
}
}
