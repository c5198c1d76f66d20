/*
 * Lets the user edit one existing CRM record passed in through the intent, then writes the edits
 * to local tables and starts a sync. The record's CrmMessage is the shared state: each picker
 * screen started from onClick returns values in onActivityResult, which copies them into the
 * message, into runtime, warnTimes and enclosures, and into the views. Saving rewrites the message
 * row, then replaces the record's reminders and attachments by deleting every row for its packid
 * before inserting the current lists, each database step under AppGlobals.dbLock. The static
 * instance is set in onCreate and onResume and cleared in onPause.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.CrmEnclosureDao;
import cn.beldano.um3.data.CrmMessageDao;
import cn.beldano.um3.data.CrmWarnDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CrmDataSender;
import cn.beldano.version_enterprise.adapter.CrmEnclosureAdapter;
import cn.beldano.version_enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.db.bean.CrmMessage;
import cn.beldano.version_enterprise.db.bean.CrmReviewMsg;
import cn.beldano.version_enterprise.protocol.crm.sync.CrmSyncRequest;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 编辑客户记录Activity
 */
public class EditCrmRecordActivity extends BaseActivity implements View.OnClickListener {
	private TitleBar titleBar;
	private RelativeLayout titleBottomLayout, enclosureLayout, makePhotoLayout, addressLayout, locateAddressLayout;
	RelativeLayout enclosureReviewLayout;
	private TextView addressText, timeText;
	private ImageView warnIcon;
	private EditText msgEdit;
	SwipeMenuListView enclosureList;
	ListView reviewList;

	public static EditCrmRecordActivity instance;
	private String className;
	/**
	 * Formatted text of the record time; it is sent to the photo screen so that screen can hand it
	 * back unchanged.
	 */
	private String dateText;
	/**
	 * Record time in epoch milliseconds, first read from message; every result branch that changes
	 * it also calls message.setRuntime, so the two stay equal.
	 */
	private long runtime;
	TextView warnText;
	ArrayList<Long> selectedIds, tempIds;
	boolean flagR, flagS, flagT, flagU, flagV, flagW;
	/**
	 * Reminder description from the time screen; when non-empty it is shown in warnText, and on
	 * save a non-empty warnText sets the warn flag.
	 */
	private String warnStr;
	/**
	 * Stays null until a time or photo result sets it; on save, null means the record's reminders
	 * are deleted and none are inserted.
	 */
	ArrayList<Long> warnTimes;
	public View rootView;
	public com.baidu.location.e locationClient;

	/**
	 * Request codes that onActivityResult uses to tell which picker returned; each value is
	 * distinct, so at most one branch matches a given request.
	 */
	private int requestAddress = 1, requestTime = 2, requestFile = 3, requestPhoto = 4;
	// 附件
	ArrayList<CrmEnclosureBean> enclosures;

	// 回访
	ArrayList<CrmReviewMsg> reviews;

	private CrmMember member;
	CrmMessage message;

	// 附件adapter
	CrmEnclosureAdapter enclosureAdapter;
	// 回访adapter
	CrmDataSender reviewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_crm);
		tempIds = new ArrayList<Long>();
		enclosures = new ArrayList<CrmEnclosureBean>();
		className = this.getClass().getSimpleName();
		instance = this;
		// Must run before initViews, because initViews reads message to fill the text, time and
		// address fields.
		loadIntentData();

		initViews();

		// The icon starts hidden; only a time result with a non-empty warnStr shows it.
		setWarnVisible(false);
		bindClickListeners();
		initSwipeMenu();

		// These four Thread fields are built by field initializers, so they already exist when
		// onCreate hands them to TaskRunner after the views and listeners are set up.
		TaskRunner.execute(loadThread);
		TaskRunner.execute(saveThread);
		TaskRunner.execute(uploadThread);
		TaskRunner.execute(refreshThread);

	}

	private void initSwipeMenu() {

		jh creator = new jh(this);

		// set creator
		enclosureList.setMenuCreator(creator);
		// listener item click event
		enclosureList.setOnMenuItemClickListener(new ji(this));

		enclosureList.setOnItemClickListener(new jj(this));
		enclosureList.setOnSwipeListener(new jk(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void loadIntentData() {
		member = (CrmMember) getIntent().getSerializableExtra("CrmMember");
		message = (CrmMessage) getIntent().getSerializableExtra("CrmMessage");

		// Throws if the intent carries no CrmMessage, so callers must always supply one.
		runtime = message.getRuntime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;

		// Run on every resume so that an address set by a result is reflected when the screen
		// comes back.
		if (addressText.getText().toString().equals("")) {
			locateAddressLayout.setVisibility(View.GONE);
		} else {
			locateAddressLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Photo taken: the photo screen returns the whole edit state (list, text, location, time,
		// reminders), which replaces the local copies before the new photo is added.
		if (resultCode == resultOk && requestCode == requestPhoto) {
			CrmEnclosureBean bean = new CrmEnclosureBean();
			String filepath = data.getStringExtra("filepath");
			enclosures = (ArrayList<CrmEnclosureBean>) data.getSerializableExtra("list");
			msgEdit.setText(data.getStringExtra("edittext"));
			message.setLatitude(data.getDoubleExtra("Latitude", 0));
			message.setLongitude(data.getDoubleExtra("Lontitude", 0));
			message.setAddress(data.getStringExtra("addressinfor"));
			addressText.setText(data.getStringExtra("addressinfor"));
			runtime = data.getLongExtra("date", 0);
			message.setRuntime(runtime);
			dateText = data.getStringExtra("dateStr");
			timeText.setText(dateText);
			warnTimes = (ArrayList<Long>) data.getSerializableExtra("warntime");

			File file = new File(filepath);
			bean.setEnclosurename(file.getName());
			bean.setEnclosurepath(file.getPath());
			// Both path and node hold the full file path; the file name alone goes into the name.
			bean.setEnclosurenode(file.getPath());
			// Null when the path is not a regular file or reading fails; the bean is still added.
			bean.setEnclosuremd5(computeFileMd5(file));
			bean.setEnclosuretype(1);
			bean.setUserid(member.getUserid());

			enclosures.add(bean);

			// Sent by each branch that changes enclosures, after the list is final.
			handler.sendEmptyMessage(4);
		}

		// Result code 0 is Activity.RESULT_CANCELED: no photo was taken, but the returned state is
		// still restored so edits made on the photo screen are kept.
		if (resultCode == 0 && requestCode == requestPhoto) {
			enclosures = (ArrayList<CrmEnclosureBean>) data.getSerializableExtra("list");
			msgEdit.setText(data.getStringExtra("edittext"));
			message.setLatitude(data.getDoubleExtra("Latitude", 0));
			message.setLongitude(data.getDoubleExtra("Lontitude", 0));
			message.setAddress(data.getStringExtra("addressinfor"));
			addressText.setText(data.getStringExtra("addressinfor"));
			runtime = data.getLongExtra("date", 0);
			message.setRuntime(runtime);
			dateText = data.getStringExtra("dateStr");
			timeText.setText(dateText);
			warnTimes = (ArrayList<Long>) data.getSerializableExtra("warntime");

			handler.sendEmptyMessage(4);
		}

		// Picked file: type 0 here versus type 1 for photos.
		if (resultCode == resultOk && requestCode == requestFile) {
			CrmEnclosureBean bean = (CrmEnclosureBean) data.getSerializableExtra("enclosureBean");
			bean.setUserid(member.getUserid());
			// Unlike photo beans, file beans get the packid here; the save step passes
			// message.getPackid() to insert either way.
			bean.setPackid(message.getPackid());
			bean.setEnclosuretype(0);
			enclosures.add(bean);

			handler.sendEmptyMessage(4);
		}

		// Time picker result; the reminder text decides whether the icon and warnText show, which
		// in turn sets the warn flag on save.
		if (requestCode == requestTime && resultCode == resultOk) {
			runtime = data.getLongExtra("date", 0);
			message.setRuntime(runtime);
			dateText = data.getStringExtra("dateStr");
			warnTimes = (ArrayList<Long>) data.getSerializableExtra("warntime");
			warnStr = data.getStringExtra("warnStr");
			timeText.setText(dateText);

			// Both null and empty hide the icon and clear the text.
			if (warnStr != null && !"".equals(warnStr)) {
				setWarnVisible(true);
				warnText.setText(warnStr);
			} else {
				setWarnVisible(false);
				warnText.setText("");
			}
		}

		// Address result; the key "Lontitude" must match the one the other screens put in their
		// intents.
		if (requestCode == requestAddress && resultCode == resultOk) {

			message.setLatitude(data.getDoubleExtra("Latitude", 0));
			message.setLongitude(data.getDoubleExtra("Lontitude", 0));
			message.setAddress(data.getStringExtra("addressinfor"));
			addressText.setText(data.getStringExtra("addressinfor"));
		}
	}

	private void setWarnVisible(boolean isVisible) {
		if (isVisible)
			warnIcon.setVisibility(View.VISIBLE);
		else
			warnIcon.setVisibility(View.GONE);

	}

	/**
	 * Streams the file through MD5 in 1024-byte chunks and returns lowercase hex, or null if the
	 * path is not a regular file.
	 */
	private String computeFileMd5(File file) {
		String md5 = null;
		if (file.isFile()) {
			MessageDigest digest = null;
			FileInputStream in = null;
			byte buffer[] = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance("MD5");
				in = new FileInputStream(file);
				// read returns -1 at end of file; only the len bytes actually read are hashed, so
				// a short final chunk is handled.
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure opening or reading the file yields null rather than a partial
				// digest.
				return null;
			}
			// Signum 1 reads the digest as unsigned, so the value is never negative. Leading zero
			// digits are kept: a digest starting with byte 0x0f gives 32 digits starting with "0f".
			BigInteger bigInt = new BigInteger(1, digest.digest());
			md5 = String.format("%032x", bigInt);
		}
		return md5;
	}

	/**
	 * All five views route to onClick, which dispatches on the view id.
	 */
	private void bindClickListeners() {
		titleBottomLayout.setOnClickListener(this);
		titleBar.rightButton.setOnClickListener(this);
		enclosureLayout.setOnClickListener(this);
		makePhotoLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		rootView = findViewById(R.id.rl_all);

		// Relies on instance having been set to this in onCreate before initViews runs.
		titleBar = new TitleBar(instance);
		titleBar.setTitle("编辑记录");
		titleBar.leftButton.setText("查看客户");
		titleBar.showRightButton(true);
		titleBar.setRightButtonText("保存");

		timeText = (TextView) findViewById(R.id.tv_show_time);

		msgEdit = (EditText) findViewById(R.id.et_msg);
		msgEdit.setText(message.getMsg());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(message.getRuntime());
		// dateText is set here so a photo screen opened before any time change still receives the
		// record's time.
		dateText = formatDateTime(calendar);

		timeText.setText(formatDateTime(calendar));
		timeText.setFocusable(true);
		timeText.setFocusableInTouchMode(true);
		timeText.requestFocus();

		// 附件显示
		enclosureList = (SwipeMenuListView) findViewById(R.id.lv_enclosure);

		// 回访显示
		reviewList = (ListView) findViewById(R.id.lv_review);

		addressText = (TextView) findViewById(R.id.tv_address);
		addressText.setFocusable(true);
		addressText.setFocusableInTouchMode(true);
		addressText.requestFocus();
		addressText.setText(message.getAddress());
		locateAddressLayout = (RelativeLayout) findViewById(R.id.rl_locateaddress);
		enclosureLayout = (RelativeLayout) findViewById(R.id.rl_enclosure);
		makePhotoLayout = (RelativeLayout) findViewById(R.id.rl_makephoto);
		addressLayout = (RelativeLayout) findViewById(R.id.rl_address);

		warnText = (TextView) findViewById(R.id.tv_warntime);
		warnIcon = (ImageView) findViewById(R.id.iv_warn);

		titleBottomLayout = (RelativeLayout) findViewById(R.id.rl_title_bottom);
		// 附件回访
		enclosureReviewLayout = (RelativeLayout) findViewById(R.id.rl_enclosure_review);
	}

	/**
	 * Builds "year.month.day  weekday  hour:mm". Calendar.MONTH is zero-based, hence +1; only the
	 * minute is zero-padded, so hour 7 minute 5 prints as "7:05", and month and day are never
	 * padded.
	 */
	private String formatDateTime(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String week = null;
		// Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); every value is covered, so week is
		// never left null.
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case 1:
			week = "周日";
			break;
		case 2:
			week = "周一";
			break;
		case 3:
			week = "周二";
			break;
		case 4:
			week = "周三";
			break;
		case 5:
			week = "周四";
			break;
		case 6:
			week = "周五";
			break;
		case 7:
			week = "周六";
			break;
		}
		// Two spaces separate the date, weekday and time parts.
		return year + "." + month + "." + day + "  " + week + "  " + hour + ":" + (minute < 10 ? "0" + minute : minute);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_title_bottom:// 时间显示区域
			// The time screen gets the current text and millisecond value so it can open on them;
			// tag 2 is also sent by every other picker here.
			Intent intent = new Intent(context, AddCrmRecordToSelectTime.class);
			intent.putExtra("dateStr", timeText.getText().toString());
			intent.putExtra("date", runtime);
			intent.putExtra("tag", 2);
			Bundle bd = new Bundle();
			bd.putSerializable("CrmMessage", message);
			intent.putExtras(bd);
			startActivityForResult(intent, requestTime);
			break;
		case R.id.titlebar_right_button:// 保存
			String address = addressText.getText().toString();

			// An empty message is replaced before saving: with no attachments and no address it
			// stays "[空记录]"; one attachment and an address give "[文件][位置]"; an address alone gives
			// "[位置]".
			if (DateRangeUtils.isEmpty(msgEdit.getText().toString())) {
				msgEdit.setText("[空记录]");
				StringBuilder builder = new StringBuilder();
				if (enclosures != null && enclosures.size() != 0) {
					builder.append("[文件]");
				}
				if (address != null && !"".equals(address)) {
					builder.append("[位置]");
				}
				if ((enclosures != null && enclosures.size() != 0) || (address != null && !address.equals(""))) {
					msgEdit.setText(builder.toString());
				}
			}
			// The warn flag comes from what warnText shows, not from warnTimes.
			int warn = 0;
			if (!warnText.getText().toString().equals("")) {
				warn = 1;
			}
			// Each database step opens its own DAO under the shared lock and closes it before
			// releasing the lock.
			synchronized (AppGlobals.dbLock) {
				CrmMessageDao dao4 = new CrmMessageDao(context);
				dao4.open();
				dao4.updateMessage(userId, message.getPackid(), msgEdit.getText().toString(), 0L, message.getRuntime(), message.getLongitude(), message.getLatitude(),
						addressText.getText().toString(), warn, 1, 1, 0, "");
				dao4.close();
			}

			// 删除触发提醒
			synchronized (AppGlobals.dbLock) {
				// Delete before insert: reminders are replaced wholesale, so reversing these steps
				// would leave duplicate rows.
				CrmWarnDao dao = new CrmWarnDao(context);
				dao.open();
				dao.deleteByPackid(message.getPackid());
				dao.close();
			}
			// 向触发提醒表中添加数据
			if (warnTimes != null) {
				for (int i = 0; i < warnTimes.size(); i++) {
					synchronized (AppGlobals.dbLock) {
						CrmWarnDao dao = new CrmWarnDao(context);
						dao.open();
						dao.insert(orgId, userId, member.getUserid(), message.getPackid(), warnTimes.get(i), "", 1, 0);
						dao.close();
					}
				}
			}

			// 删除该记录原有的附件数据
			synchronized (AppGlobals.dbLock) {
				// Same replace pattern as reminders: all attachment rows for this packid go, then
				// the current list is written back.
				CrmEnclosureDao dao5 = new CrmEnclosureDao(context);
				dao5.open();
				dao5.deleteByPackid(message.getPackid());
				dao5.close();
			}

			// 插入文件附件数据
			if (enclosures != null) {
				for (int i = 0; i < enclosures.size(); i++) {
					synchronized (AppGlobals.dbLock) {
						CrmEnclosureDao dao5 = new CrmEnclosureDao(context);
						dao5.open();

						dao5.insert(orgId, userId, member.getUserid(), message.getPackid(), 0, enclosures.get(i).getEnclosuretype(), enclosures.get(i)
								.getEnclosurename(), 0L, 0, enclosures.get(i).getEnclosurepath(), enclosures.get(i).getEnclosuremd5(), enclosures
								.get(i).getEnclosurenode(), 1, 0, 0);
						dao5.close();
					}

				}
			}

			// Sync is started only after all local writes finish, then the screen closes.
			CrmSyncRequest req = new CrmSyncRequest(context, 1);
			TaskRunner.execute(req);

			ToastUtils.show(context, "编辑记录成功");
			finish();
			break;
		case R.id.rl_enclosure:// 附件
			Intent intent2 = new Intent(context, CrmFileExplorer.class);
			intent2.putExtra("tag", 2);
			startActivityForResult(intent2, requestFile);
			break;
		case R.id.rl_address:
			// The shared location client from MyApp is kept in a field, and MyApp is marked as
			// locating, before the address screen opens.
			locationClient = MyApp.instance.locationClient;
			MyApp.instance.setLocating(true);
			if (!locationClient.b()) {
				// 开启定位
				AppGlobals.log("对话界面发送地图,跳转到地图");
				locationClient.c();
			}
			Intent intent1 = new Intent(context, CrmAddressActivity.class);
			intent1.putExtra("tag", 2);
			startActivityForResult(intent1, requestAddress);
			break;
		case R.id.rl_makephoto:
			Intent intent3 = new Intent(context, CrmMakePhotoActivity.class);
			intent3.putExtra("tag", 2);
			// The full edit state is sent so the photo screen can return it whether the user saves
			// or cancels there.
			intent3.putExtra("list", enclosures);
			intent3.putExtra("edittext", msgEdit.getText().toString());
			intent3.putExtra("Latitude", message.getLatitude());
			intent3.putExtra("Lontitude", message.getLongitude());
			intent3.putExtra("addressinfor", addressText.getText().toString());
			intent3.putExtra("date", runtime);
			intent3.putExtra("dateStr", dateText);
			intent3.putExtra("warntime", warnTimes);
			startActivityForResult(intent3, requestPhoto);
			break;
		}
	}

	/**
	 * Receives message 4 from onActivityResult after attachments change.
	 */
	Handler handler = new jl(this);

	Thread loadThread = new jm(this);
	Thread saveThread = new jn(this);
	Thread uploadThread = new jo(this);
	Thread refreshThread = new jp(this);
}
