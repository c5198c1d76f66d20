/*
 * Composes a new customer record from message text, a record time with optional reminders, a
 * picked location, and file or photo attachments, then writes it to local tables and starts an
 * upload. The time, location, file and photo screens are opened with startActivityForResult.
 * onActivityResult copies their extras back into date, dateStr, warnTimes, latitude, longitude,
 * address and enclosures. The photo screen receives the whole form state and hands it back, so
 * that round trip replaces these fields rather than merging them. Saving inserts one message row
 * keyed by a new GUID, then one row per reminder time and one per attachment under that same GUID.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.data.OrgCrmMsgWarnAdapter;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.adapter.CrmEnclosureAdapter;
import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;

import com.baidu.location.LocationClient;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * 客户模块 新建记录页面
 * 
 */
public class AddCrmRecordActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static handle to the running instance. onCreate and onResume set it, and onPause clears it
	 * to null.
	 */
	public static AddCrmRecordActivity act;

	/**
	 * Attachments to save with the record. Files from the file picker are added with type 0 and
	 * photos with type 1. The photo round trip replaces the whole list with the one it returns.
	 */
	ArrayList<CrmEnclosureBean> enclosures;
	CrmEnclosureAdapter crmAdapter;
	SwipeMenuListView lvEnclosure;

	// 属性定位
	double latitude = 0;
	/**
	 * Coordinates of the picked location. They stay 0 until the location or photo screen returns
	 * them, and they are written as they are into the message row.
	 */
	double longitude = 0;
	public LocationClient mLocationClient;
	private CrmMember member;
	private TitlePanel titleBar;
	private TextView tvShowTime;
	private EditText etMsg;
	private RelativeLayout rlEnclosure;
	private RelativeLayout rlMakePhoto;
	private RelativeLayout rlAddress;
	private RelativeLayout rlLocateAddress;
	private TextView tvAddress;
	/**
	 * Address from the location picker, mirrored into tvAddress. Saving writes the text of
	 * tvAddress rather than this field, and onResume checks that text too.
	 */
	private String address = "";
	private RelativeLayout rlEnclosureReview;
	private RelativeLayout rlTitleBottom;
	// 获取当前时间
	private Calendar calendar = Calendar.getInstance();
	private TextView tvWarnTime;
	private ImageView ivWarn;
	/**
	 * Absolute reminder times in milliseconds from the time screen. While this is null, saving
	 * writes no reminder rows.
	 */
	private ArrayList<Long> warnTimes;
	/**
	 * Record time in milliseconds. It is stored in the message row and passed to the time screen
	 * as the base that reminder offsets are subtracted from.
	 */
	private long date;
	private String dateStr;
	private String warnStr;
	private String className;
	public View rootView;
	double savedLatitude = 0;
	double savedLongitude = 0;
	/**
	 * Request codes that onActivityResult uses to tell which screen returned.
	 */
	private int REQUEST_ADDRESS = 1;
	private int REQUEST_TIME = 2;
	private int REQUEST_ENCLOSURE = 3;
	private int REQUEST_PHOTO = 4;
	/**
	 * Every change to enclosures in onActivityResult is followed by sendEmptyMessage(4) on this
	 * handler.
	 */
	Handler handler = new CrmRecordHandler(this);

	/**
	 * 设置提醒图标是否可见
	 * 
	 * @param visible
	 */
	private void setWarnVisible(boolean visible) {
		if (visible) {
			ivWarn.setVisibility(View.VISIBLE);
		} else {
			ivWarn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_crm);
		enclosures = new ArrayList<CrmEnclosureBean>();
		className = this.getClass().getSimpleName();

		// This must be assigned before initViews, which passes act to TitlePanel.
		act = this;
		// The save path and the file-picker result both dereference member, so the launching
		// intent has to carry a CrmMember extra.
		member = (CrmMember) getIntent().getSerializableExtra("CrmMember");
		// Runs before initViews because initViews puts dateStr into tvShowTime.
		initDefaultTime();
		initViews();
		// The reminder icon stays hidden until the time screen returns non-empty reminder text.
		setWarnVisible(false);
		bindClickListeners();

		initEnclosureList(); // 初始化附件列表
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Takes back the static handle that onPause cleared.
		act = this;
		// The location row is shown only when tvAddress holds an address.
		if (tvAddress.getText().toString().equals("")) {
			rlLocateAddress.setVisibility(View.GONE);
		} else {
			rlLocateAddress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A photo was taken. All form state the photo screen was given is restored first, and then
		// the photo is appended to the list it returned.
		if (resultCode == RESULT_YES && requestCode == REQUEST_PHOTO) {
			CrmEnclosureBean bean = new CrmEnclosureBean();
			String filepath = intent.getStringExtra("filepath");
			enclosures = (ArrayList<CrmEnclosureBean>) intent.getSerializableExtra("list");
			etMsg.setText(intent.getStringExtra("edittext"));
			latitude = intent.getDoubleExtra("Latitude", 0);
			longitude = intent.getDoubleExtra("Lontitude", 0);
			address = intent.getStringExtra("addressinfor");
			tvAddress.setText(address);
			date = intent.getLongExtra("date", 0);
			dateStr = intent.getStringExtra("dateStr");
			tvShowTime.setText(dateStr);
			warnTimes = (ArrayList<Long>) intent.getSerializableExtra("warntime");
			File file = new File(filepath);
			bean.setEnclosurename(file.getName());
			bean.setEnclosurepath(file.getPath());
			// The MD5 is null when the file cannot be read as a regular file.
			bean.setEnclosuremd5(computeMd5(file));
			// Type 1 is used for photos, and type 0 for files from the file picker.
			bean.setEnclosuretype(1);
			bean.setUserid(member.getUserid());
			bean.setEnclosurenode(file.getPath());
			enclosures.add(bean);
			handler.sendEmptyMessage(4);
		}

		// The photo screen was cancelled. The same form state is restored from the returned
		// intent, but no attachment is added.
		if (resultCode == RESULT_CANCELED && requestCode == REQUEST_PHOTO) {
			enclosures = (ArrayList<CrmEnclosureBean>) intent.getSerializableExtra("list");
			etMsg.setText(intent.getStringExtra("edittext"));
			latitude = intent.getDoubleExtra("Latitude", 0);
			longitude = intent.getDoubleExtra("Lontitude", 0);
			address = intent.getStringExtra("addressinfor");
			tvAddress.setText(address);
			date = intent.getLongExtra("date", 0);
			dateStr = intent.getStringExtra("dateStr");
			tvShowTime.setText(dateStr);
			warnTimes = (ArrayList<Long>) intent.getSerializableExtra("warntime");
			handler.sendEmptyMessage(4);
		}

		// A file was picked. The returned bean is tagged with the customer's user id and type 0,
		// then appended.
		if (resultCode == RESULT_YES && requestCode == REQUEST_ENCLOSURE) {
			CrmEnclosureBean bean = (CrmEnclosureBean) intent.getSerializableExtra("enclosureBean");
			bean.setUserid(member.getUserid());
			bean.setEnclosuretype(0);
			enclosures.add(bean);
			handler.sendEmptyMessage(4);
		}

		// The time screen returned. An empty or missing reminder text hides the icon and clears
		// tvWarnTime, and the save step reads tvWarnTime to set bwarn.
		if (requestCode == REQUEST_TIME && resultCode == RESULT_YES) {
			date = intent.getLongExtra("date", 0);
			dateStr = intent.getStringExtra("dateStr");
			warnTimes = (ArrayList<Long>) intent.getSerializableExtra("warntime");
			warnStr = intent.getStringExtra("warnStr");
			tvShowTime.setText(dateStr);
			if (warnStr == null || "".equals(warnStr)) {
				setWarnVisible(false);
				tvWarnTime.setText("");
			} else {
				setWarnVisible(true);
				tvWarnTime.setText(warnStr);
			}
		}
		// The location screen returned. Only the coordinates and the address change.
		if (requestCode == REQUEST_ADDRESS && resultCode == RESULT_YES) {
			latitude = intent.getDoubleExtra("Latitude", 0);
			longitude = intent.getDoubleExtra("Lontitude", 0);
			address = intent.getStringExtra("addressinfor");
			tvAddress.setText(address);
		}
	}

	/**
	 * 计算文件的 MD5值
	 * 
	 * @param file
	 * @return
	 */
	private String computeMd5(File file) {
		// Returns the file's MD5 as 32 lowercase hex digits, leading zeros kept, or null when the
		// path is not a regular file or reading fails.
		MessageDigest digest = null;
		if (file.isFile()) {
			byte buffer[] = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(file);
				// Reads 1024-byte chunks and feeds the digest only the bytes actually read, so a
				// short final chunk is not padded.
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Signum 1 treats the 16 digest bytes as unsigned, so the number is never negative and
			// formats as plain hex.
			BigInteger bigInt = new BigInteger(1, digest.digest());
			return String.format("%032x", bigInt);
		}
		return null;
	}

	/**
	 * 初始化日期
	 */
	private void initDefaultTime() {
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, so adding 1 gives 1 to 12.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String dayStr = null;
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is the order of these cases.
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {

		case 1:
			dayStr = "周日";
			break;
		case 2:
			dayStr = "周一";
			break;
		case 3:
			dayStr = "周二";
			break;
		case 4:
			dayStr = "周三";
			break;
		case 5:
			dayStr = "周四";
			break;
		case 6:
			dayStr = "周五";
			break;
		case 7:
			dayStr = "周六";
			break;
		default:
			break;
		}
		date = calendar.getTimeInMillis();
		// Passes the millisecond time through StringToolKit's Long2Word and then String2long
		// before keeping it.
		date = StringToolKit.String2long(StringToolKit.Long2Word(date));
		// Only the minute is zero-padded. For example, month 3, day 5, hour 9 and minute 7 give
		// "<year>.3.5  <weekday>  9:07".
		dateStr = year + "." + month + "." + day + "  " + dayStr + "  " + hour + ":" + (minute < 10 ? "0" + minute : minute);
	}
	
	/**
	 * 绑定点击事件
	 */
	private void bindClickListeners() {
		rlTitleBottom.setOnClickListener(this);
		titleBar.right.setOnClickListener(this);
		rlEnclosure.setOnClickListener(this);
		rlMakePhoto.setOnClickListener(this);
		rlAddress.setOnClickListener(this);
	}

	private void initViews() {
		rootView = findViewById(R.id.rl_all);
		titleBar = new TitlePanel(act);
		titleBar.setTtile("新建记录");
		titleBar.left.setText("查看客户");
		titleBar.doRight(true);
		titleBar.setRightTitle("保存");
		tvShowTime = (TextView) findViewById(R.id.tv_show_time);
		tvShowTime.setText(dateStr);
		etMsg = (EditText) findViewById(R.id.et_msg);
		rlEnclosure = (RelativeLayout) findViewById(R.id.rl_enclosure);
		rlMakePhoto = (RelativeLayout) findViewById(R.id.rl_makephoto);
		rlAddress = (RelativeLayout) findViewById(R.id.rl_address);
		rlLocateAddress = (RelativeLayout) findViewById(R.id.rl_locateaddress);
		lvEnclosure = (SwipeMenuListView) findViewById(R.id.lv_enclosure);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvWarnTime = (TextView) findViewById(R.id.tv_warntime);
		ivWarn = (ImageView) findViewById(R.id.iv_warn);
		rlTitleBottom = (RelativeLayout) findViewById(R.id.rl_title_bottom);
		rlEnclosureReview = (RelativeLayout) findViewById(R.id.rl_enclosure_review);
		// The attachment review area starts hidden.
		rlEnclosureReview.setVisibility(View.GONE);
	}

	private int dpToPx(int dp) {
		// Converts dp to pixels for the current screen density and drops any fraction when casting
		// to int.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * 设置附件列表的侧滑菜单
	 */
	private void initEnclosureList() {
		// 设置创建菜单
		EnclosureMenuCreator creator = new EnclosureMenuCreator(this);
		// Swipe menus, menu-item taps, row taps and swipes on the attachment list are each handled
		// by a helper that is given this activity.
		lvEnclosure.setMenuCreator(creator);
		// 设置菜单项点击监听
		lvEnclosure.setOnMenuItemClickListener(new EnclosureMenuItemListener(this));
		lvEnclosure.setOnItemClickListener(new EnclosureItemClickListener(this));
		// 设置侧滑监听
		lvEnclosure.setOnSwipeListener(new EnclosureSwipeListener(this));

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// 点击底部的时间点，把时间传递给下一个活动
		case R.id.rl_title_bottom:
			// Tag 1 makes the time screen return its result to this activity. It also receives the
			// shown time text and the millisecond value.
			intent = new Intent(context, AddCrmRecordToSelectTime.class);
			intent.putExtra("tag", 1);
			intent.putExtra("dateStr", tvShowTime.getText().toString());
			intent.putExtra("date", date);
			startActivityForResult(intent, REQUEST_TIME);
			break;
		case R.id.titlebar_right_button:		//保存
			// Blank text gets a placeholder. With nothing attached and no location it becomes
			// [空记录]. Otherwise it is built from [文件] for attachments and [位置] for a location, so
			// one file plus an address gives [文件][位置].
			String add = tvAddress.getText().toString();
			if (StringToolKit.isBlank(etMsg.getText().toString())) {
				etMsg.setText("[空记录]");
				StringBuilder sb = new StringBuilder();
				if (enclosures != null && enclosures.size() != 0) {
					sb.append("[文件]");
				}
				if (add != null && !"".equals(add)) {
					sb.append("[位置]");
				}

				if ((enclosures != null && enclosures.size() != 0) || (add != null && !add.equals(""))) {
					etMsg.setText(sb.toString());
				}

			}
			// A braced, upper-case random UUID links the message row to its reminder and
			// attachment rows.
			String messageGuid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			int bwarn;
			// bwarn is 1 exactly when tvWarnTime has text, and the time-screen result sets that
			// text from its reminder summary.
			if (tvWarnTime.getText().toString().equals("")) {
				bwarn = 0;
			} else {
				bwarn = 1;
			}
			// Each insert holds app.crmLock across the DAO open and the write.
			synchronized (app.crmLock) {
				OrgCrmMsgAdapter message = new OrgCrmMsgAdapter(context);
				message.open();
				message.insertData(orgid, umid, member.getUserid(), messageGuid, etMsg.getText().toString(), 0L, 0L, date, tvAddress.getText().toString(), longitude,
						latitude, bwarn, 0, 0, 0, "");
				message.close();
			}
			// The lock is taken and released once per reminder row and once per attachment row,
			// not held for the whole save.
			if (warnTimes != null) {
				for (int i = 0; i < warnTimes.size(); i++) {
						synchronized (app.crmLock) {
							OrgCrmMsgWarnAdapter warnList = new OrgCrmMsgWarnAdapter(context);
							warnList.open();
							warnList.insertData(orgid, umid, member.getUserid(), messageGuid, warnTimes.get(i),
									"", 0, 0);
							warnList.close();
						}
				}
			}

			if (enclosures != null) {
				for (int i = 0; i < enclosures.size(); i++) {
					synchronized (app.crmLock) {
						OrgCrmMsgEnclosureAdapter list = new OrgCrmMsgEnclosureAdapter(context);
						list.open();
						list.insertData(orgid, umid, member.getUserid(), messageGuid, 0, enclosures.get(i).getEnclosuretype(),
								enclosures.get(i).getEnclosurename(), 0L, 0, enclosures.get(i).getEnclosurepath(), enclosures.get(i).getEnclosuremd5(),
								enclosures.get(i).getEnclosurenode(), 0, 0, 0);
						list.close();
					}
				}
			}
			// The upload is queued only after all rows are written. The screen then closes without
			// waiting for it.
			ThreadPool.runMethod(new UpLoadCrmThread(context, 1));
			UIToolKit.showToastShort(context, "新建记录成功");
			finish();
			break;
		case R.id.rl_address:		//地址
			// Starts the shared location client if it is not already running, then opens the
			// address picker.
			mLocationClient = MyApp.myApp.getLocationClient();
			MyApp.myApp.setMove(true);
			if (!mLocationClient.isStarted()) {
				app.showLocationInvokeToast("对话界面发送地图,跳转到地图");
				mLocationClient.start();
			}
			intent = new Intent(context, CrmAddressActivity.class);
			intent.putExtra("tag", 1);
			startActivityForResult(intent, REQUEST_ADDRESS);
			break;
		case R.id.rl_makephoto:		//拍照
			// The photo screen gets the full form state, including attachments and reminders,
			// because its result overwrites these fields in onActivityResult.
			intent = new Intent(context, CrmMakePhotoActivity.class);
			intent.putExtra("tag", 1);
			intent.putExtra("list", enclosures);
			intent.putExtra("edittext", etMsg.getText().toString());
			intent.putExtra("Latitude", latitude);
			intent.putExtra("Lontitude", longitude);
			intent.putExtra("addressinfor", address);
			intent.putExtra("date", date);
			intent.putExtra("dateStr", dateStr);
			intent.putExtra("warntime", warnTimes);
			startActivityForResult(intent, REQUEST_PHOTO);
			break;
		case R.id.rl_enclosure:		//附件
			// The file picker's result comes back as a single CrmEnclosureBean under the
			// enclosureBean extra.
			intent = new Intent(context, CrmFileExplorer.class);
			intent.putExtra("tag", 1);
			startActivityForResult(intent, REQUEST_ENCLOSURE);
			break;
		default:
			break;

		}
	}
}
