/*
 * Shows one customer's card, built from the CrmMember passed in the launching intent, and turns
 * taps on it into actions: expanding the details, dialing or texting the customer, searching for
 * the company or the address, and adding quick phone, email or visit follow-up entries. Quick
 * entries, and entries imported from the device call log and SMS store, are written to
 * CrmMessageDao under app.dbLock, and then a CrmSyncRequest is queued. onCreate must set the
 * static instance before initViews, because initViews builds the title bar and avatar from it.
 * Each onResume queues the card's background tasks, and a result from the staff picker becomes
 * share add and remove requests.
 */
package cn.beldano.version_enterprise.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.data.CrmMessageDao;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.AvatarView;
import cn.beldano.um3.ui.view.PopupItem;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CrmLabelAdapter;
import cn.beldano.version_enterprise.adapter.CrmRecordAdapter;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.db.bean.CrmMessage;
import cn.beldano.version_enterprise.db.bean.CrmShareUser;
import cn.beldano.version_enterprise.poisearch.PoiSearchActivity;
import cn.beldano.version_enterprise.protocol.crm.sync.CrmSyncRequest;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class CrmCardActivity extends BaseActivity implements OnClickListener {
	/**
	 * Points at the live card from onCreate and onResume until onPause sets it to null, so it is
	 * null while the card is paused.
	 */
	public static CrmCardActivity instance;
	private ArrayList<CrmShareUser> addUsers;// 需要增加共享的用户
	ArrayList<CrmShareUser> shareUsers;
	ArrayList<String> pendingNames;
	ArrayList<CrmLableNoAndLableName> labels;
	/**
	 * The staff picker's result replaces selectedStaffs; onActivityResult compares it against
	 * originalStaffs.
	 */
	ArrayList<StaffInfoBean> selectedStaffs, originalStaffs;// originalStaffs是原本共享的人员
	ImageView callIcon, messageIcon, searchPartIcon;
	public Handler handler = new CrmCardHandler(this);

	private RelativeLayout addRecordLayout, cardLayout;// 添加新记录布局，卡片布局
	PopupMenu popupMenu;
	private LinearLayout detailLayout;
	private View topView, bottomView;
	View lineView;
	private ImageView expandIcon, telRecordIcon, emailRecordIcon, visitRecordIcon;// 伸缩卡片
	/**
	 * Shared by the expand icon and the whole-card click, so either one toggles the same state.
	 */
	private boolean expanded;
	private String className = null;
	private TitleBar titleBar;
	TextView nameText, companyText, jobText, phoneText, addressText, emailText, telText, remarkText, runtimeText,
			createNameText, shareText, searchText;
	ListView recordList;
	GridView signGrid;
	CrmLabelAdapter labelAdapter;

	CrmRecordAdapter recordAdapter;

	CrmMember crmMember; // 客户信息
	private AvatarView avatarView;// 客户头像
	ArrayList<CrmMessage> messages;
	boolean shareChanged;

	Calendar calendar;
	long timeMillis;
	/**
	 * Gets a new braced, upper-case UUID before every insert, so each stored entry has its own id.
	 */
	String messageId;
	/**
	 * Read once in onCreate; it becomes the start of every call and SMS dedup key built in
	 * syncCallLogs.
	 */
	String deviceId;
	ArrayList<String> selectedNames;
	ArrayList<Integer> selectedIds;

	Thread loadThread = new CrmCardLoadThread(this);
	CrmMember cachedMember;
	/**
	 * Each task object is built once per activity with a reference to it; syncThread,
	 * callLogThread, smsThread and refreshThread are handed to TaskRunner again on every onResume.
	 */
	Thread syncThread = new CrmCardSyncThread(this);
	// 读取通话记录
	Thread callLogThread = new CrmCardCallLogThread(this);

	// 获取短消息记录
	Thread smsThread = new CrmCardSmsThread(this);
	// 读取共享的记录
	Thread shareThread = new CrmCardShareThread(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_customercard);
		className = getClass().getSimpleName();
		labels = new ArrayList<CrmLableNoAndLableName>();
		selectedStaffs = new ArrayList<StaffInfoBean>();
		pendingNames = new ArrayList<String>();
		// Must run before initViews, because TitleBar and AvatarView are built from instance
		// rather than from this.
		instance = this;
		originalStaffs = new ArrayList<StaffInfoBean>();

		// Order matters: bindData fills views that initViews looks up, and bindListeners reads the
		// crmMember that bindData sets.
		initViews();
		bindData();
		bindListeners();

		Context context = this.getBaseContext();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
	}

	/**
	 * Copies the customer's calls and text messages from the device into the local CRM message
	 * table and skips any already stored. Each row gets a key of device id + customer phone + raw
	 * timestamp + type. For example, phone 555, date 1700 and type 2 give deviceId + "55517002".
	 * exists() on that key decides whether to insert. The sync request is queued only when the SMS
	 * query returns rows.
	 */
	final void syncCallLogs() {
		ContentResolver cr = getContentResolver();
		Uri uri = CallLog.Calls.CONTENT_URI;
		String selection = "number=?";
		String[] arg = new String[] { crmMember.getPhone() + "" };
		// The query matches only rows whose number equals the stored phone string exactly, so a
		// number written differently in the log is not picked up.
		Cursor cursor = cr.query(uri, null, selection, arg, null);

		// 遍历每一条电话记录
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				CrmMessage record = new CrmMessage();
				long dateMillis = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
				int type = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
				messageId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";// 消息号
				String gid = deviceId + crmMember.getPhone() + dateMillis + type;
				boolean isexist = false;
				// The lookup and the insert take the lock separately, and each opens and closes
				// its own DAO, so no connection is held across rows.
				synchronized (app.dbLock) {
					CrmMessageDao crmMessageDao = new CrmMessageDao(context);
					crmMessageDao.open();
					isexist = crmMessageDao.exists(gid);
					crmMessageDao.close();
				}
				// 该条记录未保存，手机号、日期、通话类别，认为是同一条记录
				if (isexist == false) {

					// The format-then-parse round trip changes only the stored time; the gid above
					// still uses the raw millis, so deduplication stays per exact timestamp.
					long lDateNow = DateRangeUtils.parseDateTime(DateRangeUtils.formatDateTime(dateMillis));// 减去了秒、毫秒
					synchronized (app.dbLock) {
						CrmMessageDao crmMessageDao = new CrmMessageDao(context);
						crmMessageDao.open();
						crmMessageDao.insert(sessionKey, umid, crmMember.getUserid(), messageId, "[电话]", 0, 0, lDateNow, "",
								0, 0, 0, 0, 0, 0, gid);
						crmMessageDao.close();
					}

				}
			} while (cursor.moveToNext());
		}
		cursor.close();
			// 获取短消息记录
			uri = Uri.parse("content://sms/");
			cr = getContentResolver();
			selection = "address=?";
			arg = new String[] { crmMember.getPhone() + "" };
			// The query matches on the address column, which holds the other party's number for
			// both sent and received messages.
			cursor = cr.query(uri, null, selection, arg, null);
			int count = cursor.getCount();

			if (count > 0) {
				if (cursor.moveToFirst()) {
					// Walks exactly count rows, calling moveToNext at the end of each pass instead
					// of testing its return value.
					for (int i = 0; i < count; i++) {
						int type = 0;
						// A type string containing "1" maps to 1 and anything else maps to 0, so
						// only two categories go into the key: "1" gives 1 and "2" gives 0.
						if (cursor.getString(cursor.getColumnIndexOrThrow("type")).contains("1")) { // 接收到的短信
							type = 1;
						}

						long dateMillis = cursor.getLong(cursor.getColumnIndex("date"));
						messageId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";// 消息号
						String guid = deviceId + crmMember.getPhone() + dateMillis + type;
						boolean isexist = false;
						synchronized (app.dbLock) {
							CrmMessageDao crmMessageDao = new CrmMessageDao(context);
							crmMessageDao.open();
							isexist = crmMessageDao.exists(guid);
							crmMessageDao.close();
						}
						// 手机号码、短信格式、是否接收皆相等，就认为是同一条短信
						if (isexist == false) {
							long lDateNow = DateRangeUtils.parseDateTime(DateRangeUtils.formatDateTime(dateMillis));// 短信的接收时间，减去了秒、毫秒
							synchronized (app.dbLock) {
								CrmMessageDao crmMessageDao = new CrmMessageDao(context);
								crmMessageDao.open();
								crmMessageDao.insert(sessionKey, umid, crmMember.getUserid(), messageId, "[短信]", 0, 0,
										lDateNow, "", 0, 0, 0, 0, 0, 0, guid);
								crmMessageDao.close();
							}
						}
						cursor.moveToNext();

					}
				}
				// 同步
				TaskRunner.execute(new CrmSyncRequest(context, 1));
			}
		cursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		// All four tasks are queued on every resume, so coming back from a child screen starts a
		// fresh sync, call and SMS import, and refresh.
		TaskRunner.execute(syncThread);
		TaskRunner.execute(callLogThread);
		TaskRunner.execute(smsThread);
		TaskRunner.execute(refreshThread);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// labels and pendingNames are emptied on every pause, so they hold only what was gathered
		// since the last resume.
		labels.clear();
		pendingNames.clear();
		instance = null;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 is handled; the "list" extra holds the whole set of staff now chosen,
		// not just the changes.
		if (resultCode == 2) {
			selectedStaffs = (ArrayList<StaffInfoBean>) data.getSerializableExtra("list");

			addUsers = new ArrayList<CrmShareUser>();// 添加集合
			removeUsers = new ArrayList<CrmShareUser>();// 删除集合
			for (int i = 0; i < selectedStaffs.size(); i++) { // 要添加的人员全部封装进来，可能数据库已存在
				CrmShareUser addUser = new CrmShareUser();
				// Edit type 0 marks an addition and 2 marks a removal in the editShareUsers
				// requests below.
				addUser.setEdittype(0);
				addUser.setUmid(selectedStaffs.get(i).getUmid());
				addUsers.add(addUser);
			}
			for (int i = 0; i < originalStaffs.size(); i++) {
				CrmShareUser removeUser = new CrmShareUser();
				removeUser.setEdittype(2);
				removeUser.setUmid(originalStaffs.get(i).getUmid());
				removeUsers.add(removeUser);
			}
			// Cancels out people who are in both lists, leaving only real additions and removals:
			// chosen {A, B} against original {B, C} leaves add {A} and remove {C}. Umids are
			// compared with ==. After a match, i-- and break rerun the outer pass for the element
			// that slid into index i. The size check ends the inner loop once either list is
			// empty.
			for (int i = 0; i < addUsers.size(); i++) {
				for (int j = 0; j < removeUsers.size(); j++) {
					if (addUsers.get(i).getUmid() == removeUsers.get(j).getUmid()) {
						addUsers.remove(i);
						removeUsers.remove(j);
						i--;
						break;
					}
					if (addUsers.size() < 1 || removeUsers.size() < 1) {
						break;
					}
				}

			}
			// Set whenever the picker returns code 2, even when the difference is empty and no
			// request is sent.
			shareChanged = true;
			// 添加共享人员
			if (addUsers.size() > 0) {
				// Additions and removals go out as two separate requests, each sent only when its
				// list is non-empty.
				app.requests.shareRequest.editShareUsers(umid, sessionKey, crmMember.getUserid(), addUsers);
			}
			// 删除共享人员
			if (removeUsers.size() > 0) {
				app.requests.shareRequest.editShareUsers(umid, sessionKey, crmMember.getUserid(), removeUsers);
			}
		}

	}

	private void bindData() {
		// crmMember comes from the "CrmMember" intent extra; the rest of this method,
		// bindListeners and every action dereference it.
		crmMember = (CrmMember) getIntent().getSerializableExtra("CrmMember");

		nameText.setText(crmMember.getUmname() == null ? "" : crmMember.getUmname());
		companyText.setText(crmMember.getCompany() == null ? "" : crmMember.getCompany());
		// The company search icon shows only when there is a company name, and the address search
		// link only when there is an address.
		if (companyText.getText().toString().equals("")) {
			searchPartIcon.setVisibility(View.GONE);
		} else {
			searchPartIcon.setVisibility(View.VISIBLE);
		}
		if (crmMember.getAddress() == null || crmMember.getAddress().equals("")) {
			searchText.setVisibility(View.GONE);
		} else {
			searchText.setVisibility(View.VISIBLE);
		}
		if (crmMember.getJob() == null) {
			jobText.setText("");
		} else {
			// A non-empty job is shown after a full-width bar; an empty or null job shows nothing.
			jobText.setText(crmMember.getJob().equals("") ? "" : "｜" + crmMember.getJob());
		}
		phoneText.setText(crmMember.getPhone() == null ? "" : crmMember.getPhone());
		// The call and SMS shortcuts are hidden when there is no phone, because both build their
		// URI from phoneText.
		if (phoneText.getText().toString().equals("")) {
			callIcon.setVisibility(View.GONE);
			messageIcon.setVisibility(View.GONE);
		} else {
			callIcon.setVisibility(View.VISIBLE);
			messageIcon.setVisibility(View.VISIBLE);
		}
		runtimeText.setText(DateRangeUtils.formatDate(crmMember.getCreatedate()));
		createNameText.setText(StaffDao.getStaffName(crmMember.getCreateumid()));
		// If setting any detail field throws, the exception is printed and the fields after it are
		// left unset.
		try {
			addressText.setText(crmMember.getAddress() == null ? "" : crmMember.getAddress());
			emailText.setText(crmMember.getEmail() == null ? "" : crmMember.getEmail());
			telText.setText(crmMember.getTelephone() == null ? "" : crmMember.getTelephone());
			remarkText.setText(crmMember.getRemark() == null ? "" : crmMember.getRemark());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void bindListeners() {
		avatarView.setName(crmMember.getUmname() == null ? "" : crmMember.getUmname());// 设置客户头像显示
		// 绑定更多菜单点击事件
		popupMenu.setOnItemClickListener(new CrmCardMenuListener(this));
		// 绑定跟进记录列表点击事件
		recordList.setOnItemClickListener(new CrmRecordItemClickListener(this));
		// One listener, this, serves every clickable view; onClick tells them apart by view id.
		expandIcon.setOnClickListener(this);
		addRecordLayout.setOnClickListener(this);
		titleBar.rightButton.setOnClickListener(this);
		cardLayout.setOnClickListener(this);
		callIcon.setOnClickListener(this);
		messageIcon.setOnClickListener(this);
		searchText.setOnClickListener(this);
		searchPartIcon.setOnClickListener(this);// 搜索公司信息
		telRecordIcon.setOnClickListener(this);
		emailRecordIcon.setOnClickListener(this);
		visitRecordIcon.setOnClickListener(this);
	}

	private void requestMember(String id) {
		CrmMember crm = new CrmMember();
		crm.setUserid(id);
		app.requests.memberRequest.sendRequest(umid, sessionKey, 2, crm);
	}

	private void initViews() {
		titleBar = new TitleBar(instance);
		titleBar.setTitle("查看客户");
		titleBar.setRightButtonImage(R.drawable.x_bg_btn_more);
		avatarView = new AvatarView(instance);
		nameText = (TextView) findViewById(R.id.tv_name);
		companyText = (TextView) findViewById(R.id.tv_part);
		jobText = (TextView) findViewById(R.id.tv_pos);
		phoneText = (TextView) findViewById(R.id.tv_num);
		searchText = (TextView) findViewById(R.id.tv_search);
		callIcon = (ImageView) findViewById(R.id.iv_call);
		searchPartIcon = (ImageView) findViewById(R.id.iv_searchpart);// 搜索单位信息
		messageIcon = (ImageView) findViewById(R.id.iv_message);
		recordList = (ListView) findViewById(R.id.lv_record);
		// 绑定更多菜单
		popupMenu = new PopupMenu(context, buildPopupItems());
		detailLayout = (LinearLayout) findViewById(R.id.rl_cardmessagedetail);// 卡片详情
		cardLayout = (RelativeLayout) findViewById(R.id.rl_card);// 整个卡片布局
		expandIcon = (ImageView) findViewById(R.id.iv_cardall);// 展开CRM详细信息的图标按钮
		// The add-record entry and the three quick-record icons are in a separately inflated
		// header, so they are found on topView rather than through the activity's findViewById.
		topView = LayoutInflater.from(context).inflate(R.layout.activity_crmmessage_top, null);
		addRecordLayout = (RelativeLayout) topView.findViewById(R.id.rl_add_newrecord);
		lineView = topView.findViewById(R.id.v_line);
		telRecordIcon = (ImageView) topView.findViewById(R.id.iv_telrecord);
		emailRecordIcon = (ImageView) topView.findViewById(R.id.iv_emailrecord);
		visitRecordIcon = (ImageView) topView.findViewById(R.id.iv_visitrecord);
		// The footer holds the creation date and creator name that bindData fills in.
		bottomView = LayoutInflater.from(context).inflate(R.layout.activity_crmmessage_bottom, null);
		runtimeText = (TextView) bottomView.findViewById(R.id.tv_runtime);
		createNameText = (TextView) bottomView.findViewById(R.id.tv_createname);
		// Header and footer scroll with the follow-up record list instead of staying fixed.
		recordList.addHeaderView(topView);
		recordList.addFooterView(bottomView);
		addressText = (TextView) findViewById(R.id.tv_address);
		emailText = (TextView) findViewById(R.id.tv_email);
		telText = (TextView) findViewById(R.id.tv_tel);
		remarkText = (TextView) findViewById(R.id.tv_remark);

		shareText = (TextView) findViewById(R.id.tv_share);
		signGrid = (GridView) findViewById(R.id.gv_sign);

	}

	private List<PopupItem> buildPopupItems() {
		// The menu receives the items in the order they are added here: edit, delete, calls and
		// texts, share.
		List<PopupItem> items = new ArrayList<PopupItem>(6);
		PopupItem item1 = new PopupItem(R.drawable.pop_edit, "编辑客户");
		PopupItem item2 = new PopupItem(R.drawable.pop_del, "删除客户");
		PopupItem item3 = new PopupItem(R.drawable.pop_telmsg, "电话短信");
		PopupItem item4 = new PopupItem(R.drawable.pop_share, "共享客户");
		items.add(item1);
		items.add(item2);
		items.add(item3);
		items.add(item4);

		return items;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		Uri uri;
		switch (v.getId()) {
		// Opens the four-item menu anchored on the title bar's right button.
		case R.id.titlebar_right_button: {
			popupMenu.show(v);
		}
			break;
		case R.id.iv_cardall:// 详细信息点击
			expanded = !expanded;
			if (expanded) {
				expandIcon.setImageResource(R.drawable.arrowup);
				detailLayout.setVisibility(View.VISIBLE);
			} else {
				expandIcon.setImageResource(R.drawable.arrowdown);
				detailLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.iv_message: // 发送短信方式
			// smsto: with ACTION_VIEW opens a compose screen that the user still has to send. The
			// call case uses ACTION_CALL instead, which dials at once and needs the CALL_PHONE
			// permission.
			uri = Uri.parse("smsto:" + phoneText.getText().toString());
			Intent itMessage = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(itMessage);
			break;
		case R.id.iv_call: // 拨打电话，直接联系方式旁电话短信
			Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneText.getText().toString()));
			startActivity(phoneIntent);
			break;
		case R.id.iv_searchpart: // 搜索公司信息

			final UMTaxBean bean = new UMTaxBean();

			bean.setSCaption("单位搜索");
			bean.setEditmode(0);
			Recommend rec = new Recommend();
			rec.setName("单位详情");
			// The company name is URL-encoded and appended as the query of a web search, which
			// opens inside UMWebBowser.
			rec.setUrl("http://www.baidu.com/s?wd=" + Uri.encode(companyText.getText().toString()));

			Intent UMIntent = new Intent(context, UMWebBowser.class);
			UMIntent.putExtra("Recommend", rec);
			UMIntent.putExtra("bean", bean);
			context.startActivity(UMIntent);
			break;
		case R.id.tv_search: // 搜索公司地址
			// Passes the address text to the place search screen as its keywords.
			intent = new Intent(context, PoiSearchActivity.class);
			intent.putExtra("keywords", addressText.getText().toString());
			context.startActivity(intent);
			break;
		case R.id.iv_telrecord: // 新建电话记录
			// The three quick-record cases differ only in their label. Each stores an entry
			// stamped with the current time cut to the minute and with an empty gid, unlike the
			// imported entries. Each then queues a sync.
			messageId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";// 消息号
			calendar = Calendar.getInstance();
			timeMillis = calendar.getTimeInMillis();
			timeMillis = DateRangeUtils.parseDateTime(DateRangeUtils.formatDateTime(timeMillis));
			synchronized (app.dbLock) {
				CrmMessageDao crmMessageDao = new CrmMessageDao(context);
				crmMessageDao.open();
				crmMessageDao.insert(sessionKey, umid, crmMember.getUserid(), messageId, "[电话]", 0, 0, timeMillis, "", 0, 0,
						0, 0, 0, 0, "");
				crmMessageDao.close();
			}
			// The toast appears right after the local insert, before any sync result is known.
			ToastUtils.show(context, "新建记录成功");
			TaskRunner.execute(new CrmSyncRequest(context, 1));
			break;
		case R.id.iv_emailrecord: // 新建邮件
			messageId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";// 消息号
			calendar = Calendar.getInstance();
			timeMillis = calendar.getTimeInMillis();
			timeMillis = DateRangeUtils.parseDateTime(DateRangeUtils.formatDateTime(timeMillis));
			synchronized (app.dbLock) {
				CrmMessageDao crmMessageDao = new CrmMessageDao(context);
				crmMessageDao.open();
				crmMessageDao.insert(sessionKey, umid, crmMember.getUserid(), messageId, "[邮件]", 0, 0, timeMillis, "", 0, 0,
						0, 0, 0, 0, "");
				crmMessageDao.close();
			}
			ToastUtils.show(context, "新建记录成功");
			TaskRunner.execute(new CrmSyncRequest(context, 1));
			break;
		case R.id.iv_visitrecord: // 新建拜访

			messageId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";// 消息号
			calendar = Calendar.getInstance();
			timeMillis = calendar.getTimeInMillis();
			timeMillis = DateRangeUtils.parseDateTime(DateRangeUtils.formatDateTime(timeMillis));
			synchronized (app.dbLock) {
				CrmMessageDao crmMessageDao = new CrmMessageDao(context);
				crmMessageDao.open();
				crmMessageDao.insert(sessionKey, umid, crmMember.getUserid(), messageId, "[拜访]", 0, 0, timeMillis, "", 0, 0,
						0, 0, 0, 0, "");
				crmMessageDao.close();
			}
			ToastUtils.show(context, "新建记录成功");
			TaskRunner.execute(new CrmSyncRequest(context, 1));
			break;
		case R.id.rl_add_newrecord:// 点击增加跟进记录
			// Opens the full add-record screen with the current customer in the bundle.
			intent = new Intent(context, AddCrmRecordActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("CrmMember", crmMember);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rl_card: // 卡片点击
			// Same toggle as the expand icon, so tapping anywhere on the card also expands or
			// collapses the details.
			expanded = !expanded;
			if (expanded) {
				expandIcon.setImageResource(R.drawable.arrowup);
				detailLayout.setVisibility(View.VISIBLE);
			} else {
				expandIcon.setImageResource(R.drawable.arrowdown);
				detailLayout.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Built at field initialization like the other task objects and queued on every onResume.
	 */
	Thread refreshThread = new CrmCardRefreshThread(this);
	/**
	 * Assigned together with addUsers in onActivityResult and null until the first picker result.
	 */
	private ArrayList<CrmShareUser> removeUsers;
}
