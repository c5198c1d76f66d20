/*
 * Screen that adds or edits one enterprise staff member, titled as a customer in the CRM case, and
 * can prefill its form from a business-card photo. Intent extras are read first and decide the
 * mode: add or edit, and the scan layout when the entry tag is 10. Saving validates the form,
 * builds a bean in getData, sends it through the editStaff protocol and posts a 15-second timeout
 * on mHandler. onModifyStaffResponse stores the result locally, then either uploads a chosen
 * avatar (message 4) or shares an invitation and finishes (message 7). The three protocol
 * listeners are registered under clsName only between onResume and onPause; the static act and
 * lastStaff fields carry state from request to callback.
 */
package cn.beldano.enterprise.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import cn.beldano.um3.ui.TakePhotoActivity;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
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

public class NewEditStaffActivity extends BaseActivity implements
		Protocol_EditStaff.ModifyStaffListener, GestureDetector.OnGestureListener,
		Protocol_savePersonalInforToServer.EventHandler,
		Protocol_SetGrouperIcon.SetGrouperIconListener {

	/**
	 * Static handle to the resumed instance: set in onCreate and onResume, cleared in onPause and
	 * onDestroy; dialogs are shown only while it is non-null.
	 */
	public static NewEditStaffActivity act;

	/**
	 * Sent as the "FromActivity" extra to TakePhotoActivity when picking an avatar.
	 */
	public static final int EditStaffActivityMode = 4097;

	/**
	 * Request code whose result onActivityResult treats as a chosen avatar bitmap or file path.
	 */
	public static final int EditStaffRequestCode = 4098;

	public static final int LoadAddressBookListData = 4099;

	/**
	 * Request code for the department picker; its result replaces groupInfoBean.
	 */
	private final static int Request_Group_Code = 4100;

	/**
	 * Bean captured when save is pressed; onModifyStaffResponse reads it instead of the form, so
	 * the response updates the bean that was actually sent.
	 */
	public static StaffInfoBean lastStaff;// 上一次执行操作的当前用户

	private EditText et_name, et_post, et_phone, et_mobile, et_email,
			et_address, et_pass, et_sort, et_company;
	private TextView tv_account, tv_part;

	private LinearLayout function;
	private FrameLayout picture;
	private RelativeLayout rl_scancard, rl_address, invitation, rl_pass;
	private Button addmember;
	private IconPanel iconPanel;
	private TitlePanel tp;
	private String phone;

	/**
	 * Stored record found by phone in edit mode; getData copies type, staff number, address and
	 * email from it, and a successful edit replaces it with the saved bean.
	 */
	private StaffInfoBean loadBean;
	
	private FinalDb db = DBWorker.getInstance().initAfinalDB(context);

	/**
	 * Key under which this screen's listeners are added to and removed from the protocol maps.
	 */
	private String clsName = getMyName();

	/**
	 * Comes from the "CRM" extra; when true the save handler's whole body is skipped and the title
	 * reads as a customer.
	 */
	private boolean isFromCrmDepart = false;

	/**
	 * Comes from the "mode" extra and defaults to true (add mode).
	 */
	private boolean isNew = true;

	/**
	 * Optional bean from the "staffinfobean" extra; setData uses only its email.
	 */
	private StaffInfoBean staffInfoBean;

	private GestureDetector mGestureDetector;

	private Bitmap bitmap;
	private HWCloudManager hwCloudManagerBcard;
	/**
	 * Keeps the recognition worker looping; hd clears it on timeout or on a result.
	 */
	private boolean isGet = true;// 是否能获得结果
	// 识别的结果
	private String result;
	/**
	 * Photo file path from the extra; it is passed to recognition and forwarded when rescanning.
	 */
	public String path;// 拍摄图片
	/**
	 * Whether message 7 opens the invitation share chooser; true in add mode, false in edit mode,
	 * toggled by the select image.
	 */
	boolean isSelect = true;
	// 是否修改过头像
	private boolean isEditPhoto = false;
	/**
	 * Entry tag: 10 selects the scan layout, and 1023 in edit mode makes finishThisAct return
	 * loadBean.
	 */
	private int fromActivityTag = -1;

	private String groupNo = null;

	/**
	 * Group from the "group" extra, handed to the group picker opened by the address row.
	 */
	private GroupInfoBean group = null;

	private ProgressDialog mProgressDialog = null;

	/** 编辑对象umid */
	private int currentStaffUmid = 0;

	/**
	 * Groups of the current organisation, loaded once in init; setGroup searches this list.
	 */
	List<GroupInfoBean> blist;
	private String gNo;
	/**
	 * Currently selected department; getData looks its number up again in the database.
	 */
	private GroupInfoBean groupInfoBean;
	private TextView name;
	
	//扫描进程控件
	FrameLayout editstaffprocess,editstaffnormal;
	//扫描进程条
	ProgressBar process;
	//扫描提示文字
	TextView processtext;
	//重新扫描
	ImageView restartscan,restartphoto;
	//名头像的点击
	ImageView select;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getFlag must run before init, which reads isNew, fromActivityTag and path; setAction
		// must follow init because it attaches listeners to views that init finds.
		super.onCreate(savedInstanceState);
		act = this;
		// getStaffNoMax, setData and the invitation text read fields of the static MyApp, so it is
		// created here if absent.
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}

		// 获得传入参数
		Intent intent = getIntent();
		getFlag(intent);
		// 初始化数据
		init();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		name.requestFocus();
		// Paired with removeProtocol in onPause so the registration lasts only while the screen is
		// resumed.
		addProtocol();
	}

	@Override
	protected void onPause() {
		// Clearing act first makes setTimeOutBuildShow and the save handler skip dialogs while
		// paused.
		act = null;
		// 隐藏光标
		View v = getCurrentFocus();
		if (v != null) {
			input(v, false);
		}
		removeProtocol();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		act = null;
		mGestureDetector = null;
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is fed to the gesture detector first, so a fling can hide the keyboard; its
		// return value is ignored and normal dispatch continues.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow()
					.getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * 添加事件
	 */
	private void addProtocol() {
		app.enterprise.editStaff.event.put(clsName, this);// 修改成员返回
		app.savePersonalInforToServer.ehMap.put(clsName, this);// 保存图片
		app.enterprise.setGrouperIcon.event.put(clsName, this);
	}

	/**
	 * 移除事件
	 */
	private void removeProtocol() {
		app.enterprise.editStaff.event.remove(clsName);
		app.savePersonalInforToServer.ehMap.remove(clsName);
		app.enterprise.setGrouperIcon.event.remove(clsName);
	}

	/**
	 * 获得传递数据
	 * 
	 * @param intent
	 */
	private void getFlag(Intent intent) {
		try {
			// Any failure here, such as an intent without extras, leaves staffInfoBean null.
			staffInfoBean = (StaffInfoBean) getIntent().getExtras().get(
					"staffinfobean");
		} catch (Exception e) {
			staffInfoBean = null;
			e.printStackTrace();
		}
		group = (GroupInfoBean) getIntent()
				.getSerializableExtra("group");
		path = intent.getStringExtra("CrimeCameraFragment.filename");
		isFromCrmDepart = intent.getBooleanExtra("CRM", false);
		// 是否添加模式
		isNew = intent.getBooleanExtra("mode", true);
		// Edit mode starts with invitation sharing off.
		if (!isNew) {
			isSelect = false;
		}
		fromActivityTag = intent.getIntExtra("FromActivity", -1);
		groupNo = intent.getStringExtra("gNo");
	}

	/**
	 * 结束当前Activity
	 */
	private void finishThisAct() {
		// Only tag 1023 in edit mode returns a result, with loadBean under "staffinfor"; otherwise
		// the screen finishes without setting one.
		if (fromActivityTag == 1023 && !isNew) {
			Intent data = new Intent();
			data.putExtra("staffinfor", loadBean);
			setResult(Activity.RESULT_OK, data);
		}
		finish();
	}

	/**
	 * 超时弹框
	 */
	private void setTimeOutBuildShow() {
		// Skipped while paused; Retry re-clicks the title save button, which repeats validation
		// and sends the request again.
		if (act != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("提示");
			b.setMessage("操作超时，是否重试？");
			b.setNegativeButton("取消", null);
			b.setNeutralButton("重试", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tp.right.performClick();
				}
			});
			b.show();
		}
	}

	/**
	 * 初始化
	 */
	@SuppressLint("ResourceAsColor")
	private void init() {
		layout(R.layout.activity_enterprise_neweditstaff);
		name = (TextView) findViewById(R.id.name);
		// Query text is built by concatenating the organisation id into the where clause.
		blist = db.findAllByWhere(GroupInfoBean.class,
				"enterpriseId==" + getCurOrgid_Base());
		// The title panel is built from act, which onCreate has just set.
		tp = new TitlePanel(act);
		tp.setRightTitle("保存");
		initView();
		if (isFromCrmDepart || AddressbookVMain.isLoadingCRMStaff) {
			tp.setTtile(isNew ? "添加客户" : "编辑客户");
		} else {
			tp.setTtile(isNew ? "添加成员" : "编辑成员");
		}
		//判断是头像还是扫名片的显示页面
		if(fromActivityTag==10){
			photoToThis();
			setListener();
			hwCloudManagerBcard = new HWCloudManager(this,
			// 用户AppKey，必填
					"YOUR_HANVON_APP_KEY");
			startThread();
			hd.sendEmptyMessageDelayed(1, 10000);
		}else{
			noPhotoToThis();
		}
		
		// 编辑成员时手机号不可修改,并加载已有数据
		if (!isNew) {
			// In edit mode the mobile field is read-only, and the "phone" extra locates the stored
			// record for this organisation.
			et_mobile.setTextColor(getResources().getColor(R.color.gray));
			et_mobile.setFocusable(false);
			function.setVisibility(View.GONE);
			invitation.setVisibility(View.GONE);
			addmember.setText("保存");
			phone = getIntent().getStringExtra("phone");
			if (StringToolKit.notBlank(phone)) {
				loadBean = StaffInforBeanDao.queryOneByPhone(phone,
						getCurOrgid_Base());
				if (loadBean != null) {
					setData(loadBean);
					// A missing record shows a toast and leaves the form empty with
					// currentStaffUmid at 0.
					currentStaffUmid = loadBean.getUmid();
				} else {
					UIToolKit.showToastShort(context, "数据异常");
				}
			} else {
				UIToolKit.showToastShort(context, "数据异常");
			}
		} else {
			et_mobile.setFocusableInTouchMode(true);
			et_mobile.setFocusable(true);
			function.setVisibility(View.VISIBLE);
			invitation.setVisibility(View.VISIBLE);
			addmember.setText("添加");
			// Add mode pre-fills the sort field with one more than the largest numeric remark; for
			// example, remarks "3", "7" and "x" give 8.
			long[] maxno = getStaffNoMax();
			et_sort.setText("");
			et_sort.setText(maxno[1] + "");
			// The "gNo" extra preselects a department only if it matches a group in blist.
			gNo = getIntent().getStringExtra("gNo");
			if (StringToolKit.notBlank(gNo))
				setGroup(gNo);
		}
		// Created last; dispatchTouchEvent relies on it being non-null.
		mGestureDetector = new GestureDetector(this);
	}
	
	private void setListener(){
		restartscan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rescan relaunches this screen with the same photo path and tag 10 and finishes
				// the current one, so the new instance runs recognition again.
				Intent i = new Intent(context,
						NewEditStaffActivity.class);
				i.putExtra("mode", isNew);
				i.putExtra("gNo", gNo);
				i.putExtra("FromActivity", 10);
				i.putExtra("CrimeCameraFragment.filename",
						path);
				finish();
				startActivity(i);
			}
		});
		
		restartphoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retake opens the card camera without the scan tag, so a new photo is taken.
				Intent i = new Intent(context,
						PersonCardCameraActivity.class);
				i.putExtra("mode", isNew);
				i.putExtra("gNo", gNo);
				finish();
				startActivity(i);
			}
		});
	}
	
	//非图像进入的样子
	private void noPhotoToThis(){
		restartscan.setVisibility(View.GONE);
		restartphoto.setVisibility(View.GONE);
		editstaffprocess.setVisibility(View.GONE);
		editstaffnormal.setVisibility(View.VISIBLE);
	}
	
	//图像进入的样子
	private void photoToThis(){
		restartscan.setVisibility(View.VISIBLE);
		restartphoto.setVisibility(View.VISIBLE);
		editstaffprocess.setVisibility(View.VISIBLE);
		editstaffnormal.setVisibility(View.GONE);
	}

	// 为界面控件赋值
	public void setData(final StaffInfoBean bean) {

		et_name.setText(bean.getName());
		setGroup(bean.getGroupNo());
		et_post.setText(bean.getJob());
		et_phone.setText(bean.getTel());
		et_mobile.setText(bean.getPhone());
		// The email from the passed-in bean wins over the stored one when that bean exists.
		if (staffInfoBean != null)
			et_email.setText(staffInfoBean.getEmail());
		else
			et_email.setText(bean.getEmail());
		et_address.setText(bean.getAddress());
		et_sort.setText(bean.getRemark() + "");
		et_company.setText(bean.getScompany());
		// The account is shown as phone@orgid, the same form the mobile text watcher produces.
		tv_account.setText(bean.getPhone() + "@" + MyApp.myApp.getOrgid());
		// 密码不显示了
		et_pass.setVisibility(View.GONE);
		rl_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 启动重置密码
				Intent next = new Intent(context, ModifyPassword.class);
				// Opens ModifyPassword in its admin mode for this staff number.
				next.putExtra("mode", ModifyPassword.TAG_ADMIN_MUSER);
				next.putExtra("id", bean.getStaffNo());
				context.startActivity(next);
			}
		});
		// The avatar is looked up for loadBean, not for the bean parameter.
		setIcon(iconPanel, loadBean);
	}

	private void initView() {
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_scancard = (RelativeLayout) findViewById(R.id.rl_scancard);
		invitation = (RelativeLayout) findViewById(R.id.invitation);
		rl_pass = (RelativeLayout) findViewById(R.id.rl_pass);
		function = (LinearLayout) findViewById(R.id.function);
		picture = (FrameLayout) findViewById(R.id.picture);
		iconPanel = new IconPanel(act);
		et_name = (EditText) findViewById(R.id.et_name);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_company = (EditText) findViewById(R.id.et_company);
		et_post = (EditText) findViewById(R.id.et_post);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_sort = (EditText) findViewById(R.id.et_sort);
		tv_part = (TextView) findViewById(R.id.tv_part);
		tv_account = (TextView) findViewById(R.id.tv_account);
		addmember = (Button) findViewById(R.id.addmember);
		editstaffprocess = (FrameLayout) findViewById(R.id.editstaffprocess);
		editstaffnormal =(FrameLayout) findViewById(R.id.editstaffnormal);
		processtext = (TextView) findViewById(R.id.processtext);
		process = (ProgressBar) findViewById(R.id.process);
		restartscan = (ImageView) findViewById(R.id.restartscan);
		restartphoto = (ImageView) findViewById(R.id.restartphoto);
		select = (ImageView) findViewById(R.id.select);
	}

	public void setGroup(String no) {
		// Linear search where the first group with an equal number wins; no match leaves both the
		// label and groupInfoBean unchanged.
		for (int i = 0; i < blist.size(); i++) {
			if (blist.get(i).getNo().equals(no)) {
				tv_part.setText(blist.get(i).getName());
				groupInfoBean = blist.get(i);
				break;
			}
		}
	}

	/**
	 * @param mBitmap
	 *            要上传的图片
	 */
	private void uploadPhotoAction(Bitmap mBitmap, int umid) {
		// Falls back to decoding the picked icon file when no bitmap parcel was returned.
		if (mBitmap == null) {
			if (iconFile != null && iconFile.exists()) {
				mBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			}
		}
		// With no image at all, the staff save has already succeeded, so this only shows a toast
		// and finishes.
		if (mBitmap == null) {
			UIToolKit.showToastShort(context, "未获取到头像");
			finishThisAct();
		} else {
			// Any earlier dialog is dismissed before being replaced; message 5 fires after 15 s
			// unless a response removes it.
			dimissProgressDialog();
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setTitle("提示");
			mProgressDialog.setMessage("正在上传头像...");
			mProgressDialog.show();
			mHandler.sendEmptyMessageDelayed(5, 15000);
			try {
				// A synchronous failure cancels the timeout and goes through message 7, which
				// still shares the invitation and finishes.
				app.enterprise.setGrouperIcon.uploadIcon(mBitmap, umid);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.removeMessages(5);
				dimissProgressDialog();
				mHandler.obtainMessage(7, "保存头像失败！").sendToTarget();
			}
		}
	}

	/**
	 * 获取页面数据
	 * 
	 * @return
	 */
	public StaffInfoBean getData() {
		// Starts from a fresh bean, copies identity fields from the stored record, then overwrites
		// address and email with the form values.
		StaffInfoBean bean = new StaffInfoBean();

		if (loadBean != null) {
			bean.setType(loadBean.getType());
			bean.setStaffNo(loadBean.getStaffNo());
			bean.setAddress(loadBean.getAddress());
			bean.setEmail(loadBean.getEmail());
		}
		bean.setEnterpriseId(app.getOrgid());

		String name = et_name.getText().toString();
		bean.setName(name);
		// The group number is resolved again from the database by parent node, name and remark
		// within the organisation, taking the first match; no match leaves it unset, while no
		// selection sets it to "".
		if (groupInfoBean != null) {
			List<GroupInfoBean> blist = db.findAllByWhere(GroupInfoBean.class,
					"enterpriseId==" + getCurOrgid_Base() + " and parentNode=='"
							+ sqlLiteral(groupInfoBean.getParentNode()) + "' and name=='"
							+ sqlLiteral(groupInfoBean.getName()) + "' and remark=='"
							+ sqlLiteral(groupInfoBean.getRemark())+"'");
			if(blist.size()>0)
				bean.setGroupNo(blist.get(0).getNo());
		} else {
			bean.setGroupNo("");
		}
		

		String job = et_post.getText().toString();
		bean.setJob(job);

		String tel = et_phone.getText().toString();
		bean.setTel(tel);

		String phone = et_mobile.getText().toString();
		bean.setPhone(phone);

		String email = et_email.getText().toString();
		bean.setEmail(email);
		
		bean.setScompany(et_company.getText().toString());
		
		bean.setAddress(et_address.getText().toString());

		// Umid choice: your own phone gives your own umid; for others, a known user's default,
		// then second, then third UMer is tried and kept only if positive; in edit mode an
		// unchanged phone falls back to the stored umid; an empty phone sets nothing.
		if (phone.length() > 0) {
			if (phone.equals(DataManager.getInstance().mySelf().key())) {
				bean.setUmid(DataManager.getInstance().mySelf().UMId());
			} else {
				User user = app.getUserByTel(phone);
				if (user != null) {
					UMer umer = user.defaultUmer();
					if (umer == null)
						umer = user.umer2();
					if (umer == null)
						umer = user.umer3();
					if (umer != null) {
						int umid = umer.UMId();
						if (umid > 0)
							bean.setUmid(umid);
					}
				}
				if (!isNew && loadBean != null) {
					if (bean.getUmid() == 0
							&& loadBean.getPhone().equals(bean.getPhone())) {
						bean.setUmid(loadBean.getUmid());
					}
				}
			}
		}

		// A non-numeric sort value becomes 0 with a toast and resets the field; for example, "12a"
		// is saved as "0".
		String index_s = et_sort.getText().toString();
		int index;
		try {
			index = Integer.parseInt(index_s);
		} catch (Exception e) {
			index = 0;
			UIToolKit.showToastShort(context, "排序号必须为数字");
			et_sort.setText("0");
		}
		bean.setRemark(index + "");
		String pwd = et_pass.getText().toString();
		// A blank password gets the organisation's generated default in add mode and "" in edit
		// mode.
		if (StringToolKit.isBlank(pwd)) {
			if (isNew) {
				bean.setPwd(UIToolKit.getUserPassWord(app.getOrgid()));
			} else {
				bean.setPwd("");
			}
		} else {
			bean.setPwd(pwd);
		}

		return bean;
	}
	
	private static String sqlLiteral(Object value) {
		// Doubles single quotes so values sit inside '...' literals, so O'Neil becomes O''Neil;
		// null turns into the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns {max numeric staffNo + 1, max numeric remark + 1} over the organisation's staff; for
	 * example, staff numbers "5" and "12" give 13, and both are 1 when there is no company or no
	 * numeric value.
	 */
	public static long[] getStaffNoMax() {

		long maxStaffNo = 0;
		long maxIndexNo = 0;

		if (MyApp.myApp.company != null) {
			List<StaffInfoBean> list = StaffInforBeanDao
					.queryAllByOrgid(MyApp.myApp.getOrgid());
			for (StaffInfoBean sinf : list) {
				String no = sinf.getStaffNo();
				if (StringToolKit.isOnlyNum(no)) {
					long nol = Long.parseLong(no);
					if (nol >= maxStaffNo)
						maxStaffNo = nol;
				}
				no = sinf.getRemark();
				if (StringToolKit.isOnlyNum(no)) {
					long nol = Long.parseLong(no);
					if (nol >= maxIndexNo)
						maxIndexNo = nol;
				}
			}
		}

		long[] arrl = new long[2];
		arrl[0] = maxStaffNo + 1;
		arrl[1] = maxIndexNo + 1;
		return arrl;
	}

	private void setAction() {
		// Opens the group picker with flag 1 and the intent's group but does not wait for a
		// result.
		rl_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent next = new Intent(context,
						EnterpriseGroupSelect.class);
				next.putExtra("fromWhichActivity",
						1);
				next.putExtra(
						"EnterpriseGroupSelect", group);
				startActivity(next);
			}
		});

		/** 扫描名片添加 */
		rl_scancard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(
						context,
						PersonCardCameraActivity.class);
				// Card scanning always opens in add mode, carrying the group number from the
				// intent.
				i.putExtra("mode", true);
				i.putExtra("gNo", groupNo);
				i.putExtra("fromactivityto", 0);
				startActivity(i);
			}
		});
		// 保存
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFromCrmDepart) {
					// Any connection state other than 2 stops the save with a no-network toast.
					if (app.connNotificationState != 2) {
						UIToolKit.showToastShort(context,
								getString(R.string.no_net_contect));
						return;
					}
					// 没有输入姓名
					if (StringToolKit.isBlank(et_name.getText().toString())) {
						UIToolKit.showToastShort(context, "请填写姓名");
						return;
					}
					String phoneStr = et_mobile.getText().toString();
					// 没有输入手机号
					if (StringToolKit.isBlank(phoneStr)) {
						UIToolKit.showToastShort(context, "请填写手机");
						return;
					}
					// 手机号码不符合规则
					if (!StringToolKit.isMoblieNumber(phoneStr)) {
						UIToolKit.showToastShort(context, "手机号码格式不对");
						return;
					}
					// The bean is built only after validation passes, and lastStaff is set before
					// the request so the callback sees this exact bean.
					StaffInfoBean bean = getData();
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(context);
					}
					lastStaff = bean;
					mProgressDialog.setTitle("提示");
					// 当前修改操作的人员
					if (isNew) {
						mProgressDialog.setMessage("正在创建用户...");
						app.enterprise.editStaff.AddStaff(bean);
					} else {
						mProgressDialog.setMessage("正在修改用户...");
						app.enterprise.editStaff.EditStaff(bean);
					}
					// The request is sent even when the dialog is not shown; message 3 after 15 s
					// shows the retry dialog unless a response removes it first.
					if (act != null) {
						mProgressDialog.show();
					}
					mHandler.sendEmptyMessageDelayed(3, 15000);
					input(v, false);
				}
			}
		});
		et_mobile.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Keeps the account preview in step with the mobile text, cleared when it is
				// empty.
				String mobileString = et_mobile.getText().toString();
				if (mobileString.length() != 0) {
					tv_account.setText(mobileString + "@"
							+ getCurOrgid_Base());
				} else {
					tv_account.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		tv_part.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(NewEditStaffActivity.this,
						EnterpriseGroupSelect.class);
				mIntent.putExtra("EnterpriseGroupSelect",
						groupInfoBean);
				startActivityForResult(mIntent, Request_Group_Code);
			}
		});
		/** 修改头像 */
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a umid, an edited member's avatar cannot be uploaded, so editing is
				// refused.
				if (!isNew && currentStaffUmid == 0) {
					isEditPhoto = false;
					UIToolKit.showToastShort(context, "没有umid无法编辑头像");
				} else {
					if (MobileToolKit.isSDCardEnable()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("提示");
						builder.setMessage("请选择头像来源");
						// Both choices open TakePhotoActivity with the same request code; only the
						// album option adds "select".
						builder.setNeutralButton("从相册选一张",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent takePhoto = new Intent(context,
												TakePhotoActivity.class);
										takePhoto.putExtra("select", true);
										takePhoto.putExtra("FromActivity",
												EditStaffActivityMode);
										startActivityForResult(takePhoto,
												EditStaffRequestCode);
									}
								});
						builder.setNegativeButton("从相机拍一张",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent takePhoto = new Intent(context,
												TakePhotoActivity.class);
										takePhoto.putExtra("FromActivity",
												EditStaffActivityMode);
										startActivityForResult(takePhoto,
												EditStaffRequestCode);
									}
								});
						builder.show();
					} else {
						UIToolKit.showToastShort(context,
								"需要SD卡支持但是您的系统没有SD卡");
					}
				}
			}
		});
		
		// 通讯录选中
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flips the invitation flag and swaps the checkbox drawable to match.
				if (isSelect){
					isSelect = false;
					select.setBackgroundResource(R.drawable.btn_check_n);
				} else {
					isSelect = true;
					select.setBackgroundResource(R.drawable.btn_check_s);
				}
			}
		});
	}
	
	/**
	 * Recognition handler on the main thread: 1 is the timeout and 2 fills the form from the
	 * result; both clear isGet and switch to the normal form.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				isGet = false;
				processtext.setText("识别超时！");
				editstaffprocess.setVisibility(View.GONE);
				editstaffnormal.setVisibility(View.VISIBLE);
				break;
			case 2:
				isGet = false;
			    distinguish(result);
			    editstaffprocess.setVisibility(View.GONE);
				editstaffnormal.setVisibility(View.VISIBLE);
				break;

			}
		}
	};

	// 开启一个线程获取识别结果
	private void startThread() {
		// One blocking recognition call, then a loop that posts message 2 and cancels the timeout
		// once the result is non-empty; with an empty result it keeps looping until message 1
		// clears isGet.
		ThreadPool.runMethod(new Thread() {
			@Override
			public void run() {
				result = hwCloudManagerBcard.cardLanguage("chns", path);
				while (isGet) {
					Logger.i("song", result + "resultde zhi");
					if (result != null && result.length() > 0) {
						hd.removeMessages(1);
						hd.sendEmptyMessage(2);
						break;
					}
				}
			}
		});
	}

	// 识别结果返回方法
	private void distinguish(String result) {
		JSONObject json = null;
		Logger.i("song", result + "");
		// A null or empty result is ignored silently; text that is not JSON, or a non-zero "code",
		// shows a failure toast.
		if (result != null && result.length() != 0) {
			try {
				json = new JSONObject(result);
			} catch (JSONException e1) {
				e1.printStackTrace();
				UIToolKit.showToastShort(getApplicationContext(), "识别失败！");
				return;
			}
			try {
				int i = Integer.parseInt(json.getString("code"));
				if (i != 0) {
					UIToolKit.showToastShort(getApplicationContext(), "识别失败！");
				} else {
					json.getString("result");
					// Each field drops brackets and quotes, so ["Li Lei"] becomes Li Lei; several
					// keys are read without use, and a missing key throws, caught below, leaving
					// the fields set so far.
					et_name.setText(json.getString("name").replace("[", "")
							.replace("]", "").replace("\"", ""));
					et_post.setText(json.getString("title").replace("[", "")
							.replace("]", "").replace("\"", ""));
					et_phone.setText(json.getString("tel").replace("[", "")
							.replace("]", "").replace("\"", ""));
					et_mobile.setText(json.getString("mobile").replace("[", "")
							.replace("]", "").replace("\"", ""));
					json.getString("degree");
					json.getString("dept").replace("[", "")
							.replace("]", "").replace("\"", "");
					et_company.setText(json.getString("comp").replace("[", "")
							.replace("]", "").replace("\"", ""));
					et_address.setText(json.getString("addr").replace("[", "")
							.replace("]", "").replace("\"", ""));
					json.getString("post");
					json.getString("mbox");
					json.getString("htel");
					json.getString("fax");
					json.getString("email");
					json.getString("web");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置图片
	 * 
	 * @param icon
	 */
	private void setIcon(IconPanel icon, StaffInfoBean u) {
		if (u != null) {
			// Only a bitmap already held by the icon loader is shown; nothing changes otherwise.
			Bitmap bm_um = app.iconLoader.getIcon(u.getUmid());
			if (bm_um != null) {
				Drawable drawable = new BitmapDrawable(bm_um);
				icon.setIcon(drawable);
			}
		}
	}

	public void setIcon(Bitmap bmp) {
		Drawable drawable = new BitmapDrawable(bmp);
		iconPanel.setIcon(drawable);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 1 save failure toast, 3 save timeout, 4 avatar upload decision, 5 upload
			// timeout, 6 nothing, 7 invitation and finish.
			if (mHandler != null) {
				switch (msg.what) {
				case 1:
					mHandler.removeMessages(3);
					dimissProgressDialog();
					String tips1 = msg.obj.toString();
					if (StringToolKit.notBlank(tips1)) {
						UIToolKit.showToastShort(context, tips1);
					}
					break;
				case 3:
					mHandler.removeMessages(3);
					dimissProgressDialog();
					setTimeOutBuildShow();
					break;
				case 4:
					int umid = (Integer) msg.obj;
					// In edit mode the stored umid replaces the response's; a non-positive umid
					// finishes without uploading.
					if (loadBean != null && !isNew) {
						umid = loadBean.getUmid();
					}
					if (umid > 0) {
						uploadPhotoAction(bitmap, umid);
					} else {
						finishThisAct();
					}
					break;
				case 5:
					dimissProgressDialog();
					UIToolKit.showToastShort(context, "上传头像超时");
					break;
				case 6:
					break;
				case 7:
					String tips7 = msg.obj.toString();
					if (StringToolKit.notBlank(tips7)) {
						UIToolKit.showToastShort(context, tips7);
					}
					// 分享邀请信息给新成员
					if (isSelect) {
						String nameString = et_name.getText().toString();
						String pwd = et_pass.getText().toString();
						// The default password comes from the same generator getData used, so the
						// invitation matches what was sent in add mode.
						if (StringToolKit.isBlank(pwd) && isNew) {
							pwd = UIToolKit.getUserPassWord(app.getOrgid());
						}
						String appName = getResources().getString(
								R.string.app_name);
						String name = StaffInforBeanDao
								.queryOneNameByUmid(DataManager.getInstance()
										.mySelf().UMId(), MyApp.myApp.getOrgid());
						String message = nameString + "您已被【" + name + "】添加到【"
								+ MyApp.myApp.company.getName()
								+ "】，请访问www.download-site.example/app下载安装" + appName
								+ "，输入你的帐号【" + tv_account.getText() + "】,初始密码："
								+ pwd + "登录后请修改，一起微信沟通、协同办公！";
						// Shared as plain text through a chooser, with the new-task flag set on
						// the inner intent.
						Intent mIntent = new Intent(Intent.ACTION_SEND);
						mIntent.setType("text/*");
						mIntent.putExtra(Intent.EXTRA_SUBJECT, "");
						mIntent.putExtra(Intent.EXTRA_TEXT, message);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(
								mIntent, "发送到"));
					}
					// Reached in every message-7 case, with or without the invitation.
					finishThisAct();
					break;
				}
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored even when they are OK.
		if (data != null) {
			switch (requestCode) {
			case EditStaffRequestCode:
				// 头像选择返回
				if (resultCode == Activity.RESULT_OK) {
					// A bitmap parcel and an icon path each mark the avatar as edited; the path is
					// the fallback used by uploadPhotoAction.
					bitmap = data.getParcelableExtra("bitmap");
					if (bitmap != null) {
						isEditPhoto = true;
						setIcon(bitmap);
					}
					String path = data.getStringExtra("iconpath");
					if (StringToolKit.notBlank(path)) {
						iconFile = new File(path);
						isEditPhoto = true;
					}
				}
				break;
			case Request_Group_Code:
				// 返回所选部门
				if (resultCode == Activity.RESULT_OK) {
					groupInfoBean = (GroupInfoBean) data
							.getSerializableExtra("EnterpriseGroupSelect");
					// The picker may return no group, which clears the label.
					tv_part.setText(groupInfoBean != null?groupInfoBean.getName():"");
				}
				break;
			}
		}
	}

	private File iconFile;

	private void dimissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onSetGrouperIconResponse(int umid, int orgid, int getumid,
			int packid, int result, int version) {
		// Cancels the upload timeout set in uploadPhotoAction.
		mHandler.removeMessages(5);
		dimissProgressDialog();
		Message msg = new Message();
		msg.what = 7;
		if (result == 0) {
			msg.obj = "保存成功！";
			isEditPhoto = false;
			// On success the new bitmap is cached under the umid string, then a fresh icon is
			// requested; success and failure both continue through message 7.
			if (bitmap != null && getumid > 0) {
				app.iconLoader.imageCache.put(getumid + "",
						new SoftReference<Bitmap>(bitmap));
				// 获取一个新的图片。
				try {
					app.enterprise.getGrouperIcon.getOrgIcon(getumid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			msg.obj = "保存头像失败！";
		}
		mHandler.sendMessage(msg);
	}

	@Override
	public void onSavePersonalInforToServer(int infotype, int result,
			int version, int umid) {
		mHandler.removeMessages(5);
		dimissProgressDialog();
		Message msg = new Message();
		// Message 6 does nothing in mHandler, so this callback only dismisses the dialog and
		// updates the cache; an infotype other than 1 sends a message with no text.
		msg.what = 6;
		if (infotype == 1) {
			if (result == 0) {
				msg.obj = "保存成功！";
				isEditPhoto = false;
				if (bitmap != null && umid > 0) {
					app.iconLoader.imageCache.put(umid + "",
							new SoftReference<Bitmap>(bitmap));
				}
			} else {
				isEditPhoto = false;
				msg.obj = "保存头像失败！";
			}
		}
		mHandler.sendMessage(msg);
	}

	@Override
	public void onModifyStaffResponse(int type, int result, int orgid,
			int version, int umid) {
		// Cancels the save timeout that message 3 would trigger.
		mHandler.removeMessages(3);
		dimissProgressDialog();
		// 在发送请求时记录下操作的对象 解决了添加修改操作同步问题
		StaffInfoBean bean = lastStaff;
		Message msg = new Message();
		if (result == 0) {
			// Add mode stores the bean with the returned umid; edit mode keeps the old id and
			// type, deletes the old local row, inserts the new one and makes it loadBean.
			if (isNew) {
				msg.obj = "添加成功";
				bean.setUmid(umid);
				UnityContactDAO unitidao = new UnityContactDAO(context);
				unitidao.insertOneStaffInfo(bean);
			} else {
				msg.obj = "修改成功";
				UnityContactDAO unitidao = new UnityContactDAO(context);
				if (loadBean != null) {
					bean.setId(loadBean.getId());
					bean.setType(loadBean.getType());
					unitidao.deleteOne(bean);
				}
				unitidao.insertOneStaffInfo(bean);
				loadBean = bean;
			}
			// 如果新建立umid为0是因为当前umid不存在
			if (umid == 0) {
				msg.what = 4;
				msg.obj = umid;
				mHandler.sendMessage(msg);
			} else if (umid > 0) {
				if (isEditPhoto) {
					msg.obj = umid;
					msg.what = 4;
					mHandler.sendMessage(msg);
				} else {
					msg.what = 7;
					mHandler.sendMessage(msg);
				}
			}
		} else {
			// In add mode result 2 means a duplicate phone and 3 a duplicate staff number, with
			// other codes generic; edit mode always reports a generic failure.
			if (isNew) {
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
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		// dispatchTouchEvent ignores the detector's return values, so these false returns do not
		// affect touch handling.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		if (imm != null) {
			try {
				// Any exception, for example when no view has focus, is caught and the fling is
				// otherwise ignored.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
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
}
