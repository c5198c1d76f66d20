/*
 * Lets the user add or edit a CRM customer on an Android form, with optional prefill from a
 * business-card photo. getFlag reads the intent extras, and init builds the views from them. When
 * the screen was opened with a photo, a pool thread runs card recognition and hands its result to
 * the main thread through hd. The add button validates the fields, builds a CrmPersonBean with
 * getData and shows a progress dialog, and the handler field receives outcome codes and a
 * 15-second timeout. The static act field points at the live instance; it is cleared on pause and
 * destroy, and the handler drops messages while it is null.
 */
package cn.beldano.enterprise.activity;

import android.annotation.SuppressLint;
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
import android.view.GestureDetector;
import android.view.KeyEvent;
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

import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.TakePhotoActivity;
import cn.beldano.um3.ui.enterprise.Enterprise_AddFromContact;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.hanvon.HWCloudManager;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gesture listener only so that a fling hides the soft keyboard; all other
 * callbacks do nothing.
 */
public class NewCrmActivity extends BaseActivity implements
		GestureDetector.OnGestureListener {

	/**
	 * Passed to TakePhotoActivity as the "FromActivity" extra when picking an avatar.
	 */
	public static final int EditStaffActivityMode = 0x1001;
	/**
	 * Request code for the avatar picker, matched in onActivityResult.
	 */
	public static final int EditStaffRequestCode = 0x1002;
	public static final int LoadAddressBookListData = 0x1003;
	private static final int Request_Group_Code = 4100;
	/**
	 * Current instance, set in onCreate and onResume and nulled in onPause and onDestroy; the
	 * handler and the dialog code check it before touching the UI.
	 */
	public static NewCrmActivity act;
	/**
	 * Group found by setGroup in the local database; getData reads its deptNo, and a null group
	 * gives an empty deptNo.
	 */
	private CrmGroupBean groupBean = null;

	private TitlePanel tp;
	FrameLayout editstaffnormal;
	FrameLayout editstaffprocess;
	ImageView restartscan;
	ImageView restartphoto;
	ProgressBar process;
	TextView processtext;
	/**
	 * Written by the recognition worker thread and read on the main thread when hd gets message 2.
	 */
	private String result;

	private TextView name;
	private IconPanel iconPanel;
	private EditText et_name;
	private EditText et_mobile;
	private EditText et_company;
	private EditText et_post;
	private EditText et_pass;
	private EditText et_phone;
	private EditText et_email;
	private EditText et_address;
	private EditText et_sort;
	private LinearLayout function;
	private Button addmember;
	private RelativeLayout rl_address;
	private RelativeLayout rl_scancard;
	private FrameLayout picture;

	private String clsName = getMyName();

	private boolean isFromCrmDepart = false;
	private boolean isNew = true;// 判定是是否为新建用户

	/**
	 * Loop flag for the recognition worker; hd clears it on timeout (1) or on a result (2) so the
	 * worker's loop ends.
	 */
	boolean isGet = true;
	ImageView select;
	boolean isSelect = true;
	/**
	 * Set true when the avatar picker returns an image, and false when the customer has no user id
	 * to attach one to.
	 */
	private boolean isEditPhoto = false;

	/**
	 * Value 10 means the screen was opened with a card photo to recognise; 1023 combined with edit
	 * mode makes finishThisAct return the bean as the result; -1 when the extra is absent.
	 */
	private int fromActivityTag = -1;
	private String groupNo = null;// 添加员工时部门代码
	private GroupInfoBean group = null;// 修改员工时所在组
	public static StaffInfoBean lastStaff;
	/**
	 * Customer passed in under CRM_PERSON; on submit it is replaced by getData's output, so later
	 * handler steps see the submitted values.
	 */
	private CrmPersonBean loadBean = null;
	/**
	 * Set only in edit mode; the avatar click parses it to block editing when it is 0.
	 */
	private String currentPersonId;
	/**
	 * Avatar returned by the picker; handler case 4 passes it to uploadPhotoAction.
	 */
	private Bitmap bitmap;

	public static final String CRM_PERSON = "crmPeson";
	private boolean isFromPersonal_Card = false;
	/**
	 * When this extra is true, a successful save opens the personal card page before closing.
	 */
	public static final String FROM_PERSONAL_CARD = "fromPersonalCard";
	private ProgressDialog mProgressDialog = null;
	private GestureDetector mGestureDetector;
	/**
	 * Avatar file path from the picker, decoded by uploadPhotoAction when no bitmap was returned.
	 */
	private File iconFile;
	List<GroupInfoBean> blist;
	/**
	 * 名片照片路径
	 */
	public String path;
	private HWCloudManager hwCloudManagerBcard;
	private String gNo;

	/**
	 * Main-thread side of card recognition: message 1 is the 10-second timeout posted by init, and
	 * message 2 means the worker has a non-empty result.
	 */
	private Handler hd = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Clearing isGet ends the worker's loop, and the form is shown unfilled.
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
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getFlag must run before init, because init reads isNew, fromActivityTag, loadBean and
		// gNo; setAction runs last because it needs the views found by initView.
		super.onCreate(savedInstanceState);
		act = this;
		// Creates the app object if none exists, so the later reads of MyApp.myApp.company have an
		// object to read.
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		Intent intent = getIntent();
		getFlag(intent);
		init();
		setAction();

	}

	@SuppressLint("ResourceAsColor")
	private void init() {
		// The layout must be set before initView calls findViewById.
		layout(R.layout.crm_new_edit);
		tp = new TitlePanel(act);
		initView();
		tp.setTtile(isNew ? "添加客户" : "编辑客户");

		// Photo path: shows the progress panel, wires the retry icons, creates the recognition
		// client before the thread that uses it, then schedules timeout message 1 after 10 s.
		if (fromActivityTag == 10) {
			photoToThis();
			setListener();
			hwCloudManagerBcard = new HWCloudManager(this, "YOUR_HANVON_API_KEY");
			startCardRecThread();
			hd.sendEmptyMessageDelayed(1, 10000);
		} else {
			noPhotoToThis();
		}

		// For a new entry, a passed bean from an org other than the current company's is dropped;
		// the org check runs only when a company is loaded.
		if (loadBean != null && isNew) {
			if (MyApp.myApp.company != null
					&& MyApp.myApp.getOrgid() != loadBean.getOrgId()) {

				loadBean = null;
			}
			if (loadBean != null)
				setGroup(loadBean.getDeptNo());
		}


		if (!isNew) {// 修改CRM用户信息
			et_mobile.setTextColor(getResources().getColor(R.color.gray));
			et_mobile.setFocusable(false);
			function.setVisibility(View.GONE);
			addmember.setText("保存");
			if (loadBean != null) {
				setData(loadBean);
				// An empty gNo maps to "CRM". A null gNo reaches setGroup, where String.valueOf
				// turns it into the text "null".
				setGroup(gNo != null && gNo.equals("") ? "CRM" : gNo);
				currentPersonId = loadBean.getUserId();
			}
		} else {// 填写新建用户信息

			et_mobile.setFocusableInTouchMode(true);
			et_mobile.setFocusable(true);
			function.setVisibility(View.VISIBLE);
			addmember.setText("添加");
			// Element [1] is the next sort order. When no bean was passed in, getData later takes
			// the next staff number as the new customer's user id.
			long maxno[] = getStaffNoMax();

			et_sort.setText("");
			et_sort.setText(maxno[1] + "");

			gNo = getIntent().getStringExtra("gNo");
			if (StringToolKit.notBlank(gNo)) {
				setGroup(gNo);
			}
		}
		// 手势识别
		mGestureDetector = new GestureDetector(this);
	}

	/**
	 * Takes the first local group whose deptNo matches, doubling single quotes so the value stays
	 * one SQL literal (O'B becomes O''B); with no match, groupBean keeps its previous value.
	 */
	private void setGroup(String deptNo) {
		List<CrmGroupBean> list = MyApp.db.findAllByWhere(CrmGroupBean.class,
				"deptNo='" + String.valueOf(deptNo).replace("'", "''") + "'");
		if (list != null && list.size() > 0) {
			CrmGroupBean g = list.get(0);
			this.groupBean = g;
			Logger.i("song", "deptno:" + g.getDeptNo());
		}

	}

	/**
	 * Copies the bean into the form. The password is masked and cleared on focus, so the user
	 * types a fresh one. In edit mode the password field is hidden, a click on it opens
	 * ModifyPassword in admin mode for this user id, and the stored avatar is loaded.
	 */
	private void setData(final CrmPersonBean bean) {
		et_name.setText(bean.getName());
		et_post.setText(bean.getJob());
		et_phone.setText(bean.getTel());
		et_mobile.setText(bean.getPhone());
		et_address.setText(bean.getAddress());
		et_email.setText(bean.getEmail());
		// A blank stored password is shown as an empty field rather than its raw value.
		if (StringToolKit.isBlank(bean.getPassWord())) {
			et_pass.setText("");
		} else {
			et_pass.setText(bean.getPassWord());
		}
		setPasswordVisibility(et_pass, false);

		if (et_company != null) {
			et_company.setText(bean.getCompany());
		}

		et_pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					et_pass.setText("");
				}
			}
		});
		if (!isNew) {
			hide(et_pass);
			et_pass.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent next = new Intent(context, ModifyPassword.class);
					next.putExtra("mode", ModifyPassword.TAG_ADMIN_MUSER);
					next.putExtra("id", bean.getUserId());
					next.putExtra("isCrmPerson", true);
					context.startActivity(next);
				}
			});
			setIcon(iconPanel, loadBean);// 设置头像
		}
	}

	/**
	 * Normal entry: hides the retry icons and the progress panel and shows the form at once.
	 */
	private void noPhotoToThis() {
		restartscan.setVisibility(View.GONE);
		restartphoto.setVisibility(View.GONE);
		editstaffprocess.setVisibility(View.GONE);
		editstaffnormal.setVisibility(View.VISIBLE);
	}

	/**
	 * Retry icons on the photo path. restartscan reopens this screen with the same photo and tag
	 * 10, which reruns recognition; restartphoto goes back to the card camera. Both close this
	 * screen first.
	 */
	private void setListener() {
		restartscan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, NewCrmActivity.class);
				i.putExtra("mode", isNew);
				i.putExtra("gNo", gNo);
				i.putExtra("FromActivity", 10);
				i.putExtra("CrimeCameraFragment.filename", path);
				finish();
				startActivity(i);
			}
		});
		restartphoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, PersonCardCameraActivity.class);
				i.putExtra("mode", isNew);
				i.putExtra("fromactivityto", 1);
				i.putExtra("gNo", gNo);
				finish();
				startActivity(i);
			}
		});
	}

	/**
	 * Recognition in progress: the form stays hidden until hd shows it.
	 */
	private void photoToThis() {
		restartscan.setVisibility(View.VISIBLE);
		restartphoto.setVisibility(View.VISIBLE);
		editstaffprocess.setVisibility(View.VISIBLE);
		editstaffnormal.setVisibility(View.GONE);
	}

	/**
	 * IconPanel is built from act, so act must already be set, which onCreate does before init.
	 */
	private void initView() {
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_scancard = (RelativeLayout) findViewById(R.id.rl_scancard);

		name = (TextView) findViewById(R.id.name);

		function = (LinearLayout) findViewById(R.id.function);
		picture = (FrameLayout) findViewById(R.id.picture);
		iconPanel = new IconPanel(act);
		et_name = (EditText) findViewById(R.id.et_name);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_company = (EditText) findViewById(R.id.et_company);
		et_post = (EditText) findViewById(R.id.et_post);
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		et_sort = (EditText) findViewById(R.id.et_sort);
		addmember = (Button) findViewById(R.id.addmember);
		editstaffprocess = (FrameLayout) findViewById(R.id.editstaffprocess);
		editstaffnormal = (FrameLayout) findViewById(R.id.editstaffnormal);
		processtext = (TextView) findViewById(R.id.processtext);
		process = (ProgressBar) findViewById(R.id.process);
		restartscan = (ImageView) findViewById(R.id.restartscan);
		restartphoto = (ImageView) findViewById(R.id.restartphoto);

	}

	/**
	 * "mode" defaults to true, meaning a new customer; edit mode also clears isSelect.
	 */
	private void getFlag(Intent intent) {
		path = intent.getStringExtra("CrimeCameraFragment.filename");
		isNew = intent.getBooleanExtra("mode", true);
		if (!isNew) {
			isSelect = false;
		}
		fromActivityTag = intent.getIntExtra("FromActivity", -1);
		loadBean = (CrmPersonBean) intent
				.getSerializableExtra(NewCrmActivity.CRM_PERSON);
		gNo = intent.getStringExtra("gNo");
		isFromPersonal_Card = intent.getBooleanExtra(FROM_PERSONAL_CARD, false);
	}

	/**
	 * Calls the recognition service on a pool thread and stores its reply in result. The thread
	 * then loops while isGet is set; once result is non-empty it cancels the timeout and posts
	 * message 2. If the reply is empty, only hd's timeout clears isGet and ends the loop.
	 */
	private void startCardRecThread() {
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				result = hwCloudManagerBcard.cardLanguage("chns", path);
				while (isGet) {
					if (result != null && result.length() > 0) {
						hd.removeMessages(1);
						hd.sendEmptyMessage(2);
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Prefills the form from the recognition JSON. A non-zero "code" only shows a toast. Brackets
	 * and quotes are stripped, so ["abc","def"] becomes abc,def. A missing key throws
	 * JSONException after earlier fields are already set, and the failure toast shows.
	 */
	private void distinguish(String result) {
		Logger.i("song", "" + result);
		try {
			JSONObject jObj = new JSONObject(result);
			int resultCode = Integer.parseInt(jObj.getString("code"));
			if (resultCode != 0) {
				UIToolKit.showToastShort(context, "识别失败！");
			} else {
				et_name.setText(jObj.getString("name").replace("[", "")
						.replace("]", "").replace("\"", ""));
				et_post.setText(jObj.getString("title").replace("[", "")
						.replace("]", "").replace("\"", ""));
				et_phone.setText(jObj.getString("tel").replace("[", "")
						.replace("]", "").replace("\"", ""));
				et_mobile.setText(jObj.getString("mobile").replace("[", "")
						.replace("]", "").replace("\"", ""));
				et_company.setText(jObj.getString("comp").replace("[", "")
						.replace("]", "").replace("\"", ""));

			}
		} catch (JSONException e) {
			e.printStackTrace();
			UIToolKit.showToastShort(context, "识别失败！");
		}
	}

	/**
	 * Moving focus to the name label keeps any EditText from grabbing focus, and the keyboard is
	 * then hidden; act is restored because onPause cleared it.
	 */
	@Override
	protected void onResume() {
		name.requestFocus();
		act = this;
		View v = getCurrentFocus();
		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		addProtocol();
		super.onResume();

	}

	@Override
	protected void onPause() {
		// While paused, act is null, so handler messages arriving in the background are ignored.
		act = null;
		View v = getCurrentFocus();
		if (v != null) {
			input(v, false);
		}
		removeProtocol();
		super.onPause();

	}

	public void onBackPressed() {
		super.onBackPressed();
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}

	};

	@Override
	protected void onDestroy() {
		// After this, dispatchTouchEvent no longer has a gesture detector to call.
		act = null;
		mGestureDetector = null;
		super.onDestroy();

	}

	/**
	 * Every touch goes to the gesture detector first, so a fling can hide the keyboard, then
	 * dispatch continues normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void setAction() {
		// Opens import-from-contacts targeting the CRM group.
		rl_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent();
				mIntent.setClass(context, Enterprise_AddFromContact.class);
				mIntent.putExtra("gNo", "CRM");
				mIntent.putExtra("isCrmGroup", true);
				startActivity(mIntent);
			}
		});
		// Opens the card camera in new-customer mode, keeping the current group number.
		rl_scancard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(context, PersonCardCameraActivity.class);
				i.putExtra("mode", true);
				i.putExtra("gNo", gNo);
				i.putExtra("fromactivityto", 1);
				startActivity(i);
			}
		});
		picture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// An edited customer whose user id is "0" cannot get an avatar; for example,
				// currentPersonId "0" gives the toast and no picker.
				if (!isNew && Long.parseLong(currentPersonId) == 0) {
					isEditPhoto = false;
					UIToolKit.showToastShort(NewCrmActivity.this.context,
							"没有umid无法编辑头像");
				} else {
					// Both choices open TakePhotoActivity with EditStaffRequestCode; only the
					// album choice adds "select" = true.
					if (MobileToolKit.isSDCardEnable()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								NewCrmActivity.this.context);
						builder.setTitle("提示");
						builder.setMessage("请选择头像来源");
						builder.setNeutralButton("从相册选一张",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent takePhoto = new Intent(
												NewCrmActivity.this.context,
												TakePhotoActivity.class);
										takePhoto.putExtra("select", true);
										takePhoto
												.putExtra(
														"FromActivity",
														EditStaffActivityMode);
										startActivityForResult(takePhoto,
												EditStaffRequestCode);

									}
								});
						builder.setNegativeButton("从相机拍一张",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent takePhoto = new Intent(
												NewCrmActivity.this.context,
												TakePhotoActivity.class);
										takePhoto
												.putExtra(
														"FromActivity",
														EditStaffActivityMode);
										startActivityForResult(takePhoto,
												EditStaffRequestCode);

									}
								});
						builder.show();

					} else {
						UIToolKit
								.showToastShort(NewCrmActivity.this.context,
										"需要SD卡支持但是您的系统没有SD卡");
					}

				}

			}

		});
		// Checks run in order: network state 2, a non-blank name, then a non-blank mobile in valid
		// format, and each failure stops with a toast. The form then becomes loadBean and is sent
		// with editType 0 (create) or 1 (modify). The dialog shows only while act is set, and
		// message 3 fires after 15 s unless a result message removes it first.
		addmember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.connNotificationState != 2) {
					UIToolKit.showToastShort(context,
							getString(R.string.no_net_contect));
					return;
				}
				if (StringToolKit.isBlank(et_name.getText().toString())) {
					UIToolKit.showToastShort(context, "请填写姓名");
					return;
				}
				String phoneStr = et_mobile.getText().toString();
				if (StringToolKit.isBlank(phoneStr)) {
					UIToolKit.showToastShort(context, "请填写手机");
					return;
				} else {
					if (!StringToolKit.isMoblieNumber(phoneStr)) {
						UIToolKit.showToastShort(context, "手机号码格式不对");
						return;

					}
				}
				loadBean = getData();

				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(context);
				}
				mProgressDialog.setTitle("提示");
				if (isNew) {
					mProgressDialog.setMessage("正在创建客户...");
					operateCrmPerson(loadBean, 0);
				} else {
					mProgressDialog.setMessage("正在修改客户...");
					operateCrmPerson(loadBean, 1);

				}
				if (act != null) {
					mProgressDialog.show();
				}
				handler.sendEmptyMessageDelayed(3, 15000);
				// Hides the keyboard for the clicked view.
				input(v, false);
			}
		});
	}

	/**
	 * A "CRM" department is stored as an empty deptNo, and an empty post defaults to "客户". An
	 * existing bean keeps its user id and org id, while a new one takes the next staff number and
	 * the current org. A blank password gets the org default for a new customer and stays empty for an
	 * edit.
	 */
	public CrmPersonBean getData() {
		CrmPersonBean bean = new CrmPersonBean();

		bean.setName(et_name.getText().toString());
		bean.setPhone(et_mobile.getText().toString());
		// For example, a group with deptNo "CRM" is stored as "", and no group also gives "".
		String dno = (this.groupBean == null ? "" : this.groupBean.getDeptNo());
		dno = (dno.equals("CRM") ? "" : dno);
		bean.setDeptNo(dno);
		bean.setCompany(et_company.getText().toString());
		String post = et_post.getText().toString();
		if (post.length() > 0) {
			bean.setJob(post);
		} else {
			bean.setJob("客户");
		}
		bean.setAddress(et_address.getText().toString());
		bean.setEmail(et_email.getText().toString());
		bean.setTel(et_phone.getText().toString());
		if (loadBean != null) {
			bean.setUserId(loadBean.getUserId());
			bean.setOrgId(loadBean.getOrgId());
		} else {
			// A new customer's id is the next staff number; local ids "5" and "12" give "13".
			bean.setUserId(String.valueOf(getStaffNoMax()[0]));
			bean.setOrgId(getCurOrgid_Base());
		}

		String pwd = et_pass.getText().toString();
		if (StringToolKit.isBlank(pwd)) {
			if (isNew) {
				// Needs app.company to be loaded, since its org id selects the default password.
				bean.setPassWord(UIToolKit.getUserPassWord(app.company
						.getOrgId()));
			} else {
				bean.setPassWord("");
			}

		} else {
			bean.setPassWord(pwd);
		}
		return bean;

	}

	/**
	 * 拼接CRM人员操作数据
	 * 
	 * @param b
	 */
	private void operateCrmPerson(CrmPersonBean b, int editType) {
		StringBuilder builder = new StringBuilder();
		builder.append("{").append("\"count\":1,").append("\"data\":[");
		builder.append("{").append("\"edittype\":").append(editType).append(",")
				.append("\"deptno\":\"").append(b.getDeptNo()).append("\",")
				.append("\"name\":\"").append(b.getName()).append("\",")
				.append("\"userid\":\"").append(b.getUserId()).append("\",")
				.append("\"phone\":\"").append(b.getPhone()).append("\",")
				.append("\"tel\":\"").append(b.getTel()).append("\",")
				.append("\"job\":\"").append(b.getJob()).append("\",")
				.append("\"usertype\":").append(b.getUsreType()).append(",")
				.append("\"order\":").append(b.getPersonOrder()).append(",")
				.append("\"address\":\"").append(b.getAddress()).append("\",")
				.append("\"email\":\"").append(b.getEmail()).append("\",")
				.append("\"company\":\"").append(b.getCompany()).append("\"")
				.append("}]}");
	}

	/**
	 * Outcome codes for the save flow: 0 success, 1 failure with a message, 2 plain close, 3 save
	 * timeout, 4 upload the avatar for a new umid, 5 upload timeout, 6 and 7 show a message then
	 * close, 8 offer a retry.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Messages are dropped when the screen is not in front.
			if (handler == null || act == null)
				return;
			switch (msg.what) {
			case 0:
				// 操作成功
				removeMessages(3);
				input(getCurrentFocus(), false);
				dimissProgressDialog();
				if (isFromPersonal_Card) {
					// Uses loadBean, which holds the values just submitted.
					jumpToPersonalCard(loadBean);
				}

				if (act != null)
					act.finish();
				break;

			case 1:
				// 操作失败
				removeMessages(3);
				dimissProgressDialog();
				// Expects msg.obj to carry the failure text; a blank text closes the dialog
				// without a toast.
				String tips = msg.obj.toString();
				if (StringToolKit.notBlank(tips)) {
					UIToolKit.showToastShort(context, tips);
				}
				break;

			case 2:
				input(getCurrentFocus(), false);
				dimissProgressDialog();
				finishThisAct();
				break;

			case 3:
				// Timeout: the dialog closes and the user is asked whether to retry.
				removeMessages(3);
				dimissProgressDialog();
				setTimeOutBuildShow();
				break;
			case 4:
				// A new customer's umid arrives in arg1; an edit uses the stored user id instead.
				// Only a positive id triggers the upload; otherwise the screen closes.
				long umid = msg.arg1;
				if (loadBean != null && !isNew) {
					umid = Long.parseLong(loadBean.getUserId());
				}
				if (umid > 0) {
					uploadPhotoAction(bitmap, umid);
				} else {
					finishThisAct();
				}
				break;
			case 5:
				// 上传头像超时了
				dimissProgressDialog();
				UIToolKit.showToastShort(context, "上传头像超时");
				break;
			case 6:
				// 上传头像结果
				String tips6 = msg.obj.toString();
				if (StringToolKit.notBlank(tips6)) {
					UIToolKit.showToastShort(context, tips6);
				}
				finishThisAct();
				break;
			case 7:
				String tips7 = msg.obj.toString();
				if (StringToolKit.notBlank(tips7)) {
					UIToolKit.showToastShort(context, tips7);
				}
				finishThisAct();

				break;
			case 8:
				// 重试
				dimissProgressDialog();
				// Retry replays a click on the title panel's right button.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage((isNew ? "添加" : "编辑") + "客户失败，是否重试？");
				builder.setNegativeButton("取消", null);
				builder.setNeutralButton("重试",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								tp.right.performClick();

							}
						});
				builder.show();
				break;

			}
		};
	};

	private void addProtocol() {
	}

	private void removeProtocol() {
	}

	/**
	 * 返回新员工的userid/排序号
	 * 
	 * @return
	 */
	private static long[] getStaffNoMax() {
		long maxStaffNo = 0;
		long maxIndexNo = 0;
		if (MyApp.myApp.company != null) {
			List<CrmPersonBean> list = MyApp.db.findAll(CrmPersonBean.class);
			for (CrmPersonBean sinf : list) {
				String no = sinf.getUserId();
				if (StringToolKit.isOnlyNum(no)) {
					long nol = Long.parseLong(no);
					// Non-numeric ids are skipped by the isOnlyNum check, so they never affect the
					// maximum.
					if (nol >= maxStaffNo) {
						maxStaffNo = nol;
					}
				}
				no = (sinf.getPersonOrder()) + "";
				if (StringToolKit.isOnlyNum(no)) {
					long nol = Long.parseLong(no);
					if (nol >= maxIndexNo) {
						maxIndexNo = nol;
					}
				}
			}
		}
		return new long[] { ++maxStaffNo, ++maxIndexNo };
	}

	/**
	 * Only picker results with data are handled. Either a bitmap extra or an icon path marks the
	 * avatar as edited, and both can arrive together.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (requestCode) {
			case EditStaffRequestCode:
				if (resultCode == RESULT_OK) {
					bitmap = (Bitmap) data.getParcelableExtra("bitmap");
					if (bitmap != null) {
						isEditPhoto = true;
						setIcon(bitmap);
					}
					// This local path shadows the card-photo field of the same name, which stays
					// unchanged.
					String path = data.getStringExtra("iconpath");
					if (StringToolKit.notBlank(path)) {
						iconFile = new File(path);
						isEditPhoto = true;
					}
				}
				break;
			}
		}
	}

	public void setIcon(Bitmap bmp) {
		Drawable drawable = new BitmapDrawable(bmp);
		iconPanel.setIcon(drawable);
	}

	/**
	 * On the photo path, back opens MainActivity with currentActivity 1 instead of just finishing;
	 * back is always consumed by returning true.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			if (fromActivityTag == 10) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MainActivity.class);
				intent.putExtra("currentActivity", 1);
				startActivity(intent);
			} else
				finish();
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	/**
	 * 账户头像上传
	 * 
	 * @param mBitmap
	 */
	private void uploadPhotoAction(Bitmap mBitmap, long umid) {
		if (mBitmap == null) {
			if (iconFile != null && iconFile.exists()) {
				mBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			}
		}
		if (mBitmap == null) {
			UIToolKit.showToastShort(context, "未获取到头像");
			finishThisAct();
			return;
		}
		dimissProgressDialog();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle("提示");
		mProgressDialog.setMessage("正在上传头像...");
		mProgressDialog.show();
		handler.sendEmptyMessageDelayed(5, 15000);
	}

	/**
	 * Safe to call repeatedly; only a showing dialog is dismissed.
	 */
	private void dimissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Takes the avatar from the app's icon cache by the customer's umid; a cache miss leaves the
	 * panel unchanged.
	 */
	private void setIcon(IconPanel icon, CrmPersonBean u) {
		if (u == null)
			return;
		Bitmap bm_um = app.iconLoader.getIcon(u.getUmid());
		if (bm_um != null) {
			Drawable drawable = new BitmapDrawable(bm_um);
			icon.setIcon(drawable);
		}

	}

	/**
	 * An edit opened with tag 1023 returns the saved bean under "staffinfor" before closing.
	 */
	private void finishThisAct() {
		if (fromActivityTag == 1023 && !isNew) {
			Intent data = new Intent();
			data.putExtra("staffinfor", loadBean);
			setResult(RESULT_OK, data);
		}
		act.finish();
	}

	/**
	 * 操作超时
	 */
	private void setTimeOutBuildShow() {
		// Shows the retry prompt only while the screen is in front.
		if (act != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("提示");
			b.setMessage("操作超时，是否重试？");
			b.setNegativeButton("取消", null);
			b.setNeutralButton("重试",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tp.right.performClick();

						}
					});
			b.show();
		}

	}

	/**
	 * 跳转到个人名片页面
	 * 
	 * @param p
	 */
	private void jumpToPersonalCard(CrmPersonBean p) {
		// Copies the CRM fields into a StaffInfoBean and opens it as an enterprise card via
		// MultiCardUtils, with the address-book tab named as the path.
		if (p != null) {
			StaffInfoBean s = new StaffInfoBean();

			s.setName(p.getName());
			s.setTel(p.getTel());
			s.setPhone(p.getPhone());
			s.setGroupNo(p.getDeptNo());
			s.setEnterpriseId(p.getOrgId());
			s.setScompany(p.getCompany());
			s.setEmail(p.getEmail());
			s.setAddress(p.getAddress());

			Intent pcard = new Intent(context, Personal_Card.class);
			pcard.putExtra(Personal_Card.TARGET, "enterprise");
			pcard.putExtra("phone", s.getPhone());
			pcard.putExtra("clickgroupno", s.getGroupNo());
			pcard.putExtra("staff", s);

			pcard.putExtra("LXMultiCardPathName",
					TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));

			MultiCardUtils.go(context, pcard, LXMultiCard.MultiCardType.Card, s.getName(),
					s.getPhone(), s.getUmid(), "enterprise", true);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A null current focus throws inside the try and is only logged; returning false leaves the
	 * fling unconsumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (imm != null) {
			try {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
