/*
 * Shows one CRM record received through the intent (a CrmMember and a CrmMessage) with its time,
 * text and address, and lets the user send a like or read review, open the location, or leave a
 * message. onResume registers the activity in two protocol listener maps under its class simple
 * name and hands three background tasks to TaskRunner; onPause removes that registration and
 * clears the static instance. A sent review posts a 10-second delayed handler message (6 for like,
 * 7 for read) that serves as both a pending marker and a timeout. onReviewResult cancels both
 * messages and, on success, stores the review under the shared database lock. onOperationResult
 * deletes every local row for a record's pubid when a delete operation succeeds.
 */
package cn.beldano.version_enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.CrmEnclosureDao;
import cn.beldano.um3.data.CrmMessageDao;
import cn.beldano.um3.data.CrmWarnDao;
import cn.beldano.um3.data.ReviewDao;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupItem;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CrmDataSender;
import cn.beldano.version_enterprise.adapter.CrmEnclosureAdapter;
import cn.beldano.version_enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.db.bean.CrmMessage;
import cn.beldano.version_enterprise.db.bean.CrmReviewMsg;
import cn.beldano.version_enterprise.protocol.callback.CrmReviewListener;
import cn.beldano.version_enterprise.protocol.callback.OperationListener;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CheckCrmRecordActivity extends BaseActivity implements View.OnClickListener, OperationListener, CrmReviewListener{

	/**
	 * Set in onCreate and onResume and nulled in onPause, so it is non-null only while the
	 * activity is in the foreground; dialogs are shown only when it is non-null.
	 */
	public static CheckCrmRecordActivity instance = null;
	private TitleBar titleBar;
	private TextView timeText;//时间
	TextView msgText;//内容
	private TextView addressText;//地址
	private ImageView warnIcon;//提示图标
	TextView warnTimeText;//提示
	SwipeMenuListView enclosureList;
	ListView reviewList;
	RelativeLayout enclosureReviewLayout;
	private RelativeLayout addressLayout;
	RelativeLayout okButton;
	RelativeLayout readButton;
	private RelativeLayout viewButton;
	
	ArrayList<CrmEnclosureBean> enclosures;
	ArrayList<CrmReviewMsg> reviewMsgs;
	ArrayList<Long> pendingIds;
	ArrayList<Long> readIds;
	PopupMenu popupMenu;
	boolean isOkPending;
	boolean isReadPending;
	boolean isDirty;
	
	CrmEnclosureAdapter crmSender;
	CrmDataSender crmDataStore;
	CrmMember member;
	CrmMessage message;
	private String reviewTag;
	/**
	 * Key for both protocol listener maps. It is set in onCreate before onResume registers the
	 * activity, so put and remove always use the same key.
	 */
	private String activityTag=null;
	boolean isAttached;
	boolean isLoaded;
	ProgressDialog progressDialog=null;
	boolean isRefreshing;
	/**
	 * The three task objects are created once per activity instance and passed to TaskRunner again
	 * on every resume.
	 */
	Thread refreshThread = new CrmRecordRefreshThread(this);
	Thread reviewThread = new CrmRecordReviewThread(this);
	Thread syncThread = new CrmRecordSyncThread(this);
	public Handler uiHandler = new CheckCrmRecordHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityTag = getClass().getSimpleName();
		// Set before initViews, which passes instance to TitleBar as its activity.
		instance = this;

		setContentView(R.layout.activity_checkcrmrecord);

		readIds = new ArrayList<Long>();
		// Must run before initViews, which reads message fields right away; the intent has to
		// carry a CrmMessage extra.
		loadExtras();//客户信息 消息
		initViews();
		// Runs after initViews because it and the listener setup use the views found there.
		setWarnVisible(false);
		setupListeners();
		bindClickListeners();
	}

	private void setupListeners() {
		new PrefetchTask(this);
		enclosureList.setOnItemClickListener(new EnclosureItemClickListener2(this));
		enclosureList.setOnSwipeListener(new EnclosureSwipeListener2(this));
	}
	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		registerActivity();

		TaskRunner.execute(refreshThread);
		TaskRunner.execute(reviewThread);
		TaskRunner.execute(syncThread);
		// The address row is hidden when the text taken from message.getAddress() in initViews is
		// empty.
		if(addressText.getText().toString().equals("")){
			addressLayout.setVisibility(View.GONE);
		}else{
			addressLayout.setVisibility(View.VISIBLE);
		}
	}
	private void registerActivity() {
		// put with the same tag replaces any earlier entry, so repeated resumes do not add
		// duplicate listeners.
		myApp.protocols.crmOperationProtocol.listeners.put(activityTag, this);
		myApp.protocols.crmReviewProtocol.listeners.put(activityTag, this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
		unregisterActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 from a child screen makes this screen finish too, returning 1 to its own
		// caller.
		if(resultCode == 2){
			setResult(1);
			finish();
		}
	}
	private void unregisterActivity() {
		myApp.protocols.crmOperationProtocol.listeners.remove(activityTag);
		myApp.protocols.crmReviewProtocol.listeners.remove(activityTag);
	}

	private void loadExtras() {
		member = (CrmMember) getIntent().getSerializableExtra("CrmMember");
		message = (CrmMessage) getIntent().getSerializableExtra("CrmMessage");// 消息
	}

	/**
	 * Only the icon changes; warnTimeText keeps its visibility.
	 */
	private void setWarnVisible(boolean show) {
		if (show) {
			warnIcon.setVisibility(View.VISIBLE);
		} else {
			warnIcon.setVisibility(View.GONE);
		}
	}

	private void bindClickListeners() {
		msgText.setOnClickListener(new MessageClickListener(this));
		titleBar.rightButton.setOnClickListener(new TitleRightClickListener2(this));
		popupMenu.setOnItemClickListener(new MenuItemListener(this));
		new ResultLoader(this);
		addressLayout.setOnClickListener(this);
		okButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		readButton.setOnClickListener(this);
	}

	private void initViews() {
		titleBar = new TitleBar(instance);
		titleBar.setTitle("查看记录");
		titleBar.leftButton.setText("查看客户");
		titleBar.setRightButtonImage(R.drawable.x_bg_btn_more);
		popupMenu = new PopupMenu(context, buildPopupItems());
		
		timeText = (TextView) findViewById(R.id.tv_show_time);
		msgText = (TextView) findViewById(R.id.tv_msg);
		msgText.setText(message.getMsg());
		
		Calendar c = Calendar.getInstance();
		// getRuntime is read as epoch milliseconds.
		c.setTimeInMillis(message.getRuntime());
		timeText.setText(formatTime(c));
		enclosureList = (SwipeMenuListView) findViewById(R.id.lv_enclosure);
		reviewList = (ListView) findViewById(R.id.lv_review);

		addressText = (TextView) findViewById(R.id.tv_address);
		addressText.setText(message.getAddress());
		addressLayout = (RelativeLayout) findViewById(R.id.rl_locateaddress);

		warnTimeText = (TextView) findViewById(R.id.tv_warntime);
		warnIcon = (ImageView) findViewById(R.id.iv_warn);

		enclosureReviewLayout = (RelativeLayout) findViewById(R.id.rl_enclosure_review);
		
		okButton = (RelativeLayout) findViewById(R.id.rl_ok);
		viewButton = (RelativeLayout) findViewById(R.id.rl_view);
		readButton = (RelativeLayout) findViewById(R.id.rl_read);
	}

	/**
	 * Calendar months start at 0, so index 2 prints as 3; the minute is zero-padded and the hour
	 * is not, giving 9:05. DAY_OF_WEEK 1 is Sunday, so the switch maps 1 to 7 onto Sunday to
	 * Saturday.
	 */
	private String formatTime(Calendar c) {
		String timeFormat = "";
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int weekIndex = c.get(Calendar.DAY_OF_WEEK);
		String weekDay = null;
		switch (weekIndex) {
		case 1:
			weekDay = "周日";
			break;
		case 2:
			weekDay = "周一";
			break;
		case 3:
			weekDay = "周二";
			break;
		case 4:
			weekDay = "周三";
			break;
		case 5:
			weekDay = "周四";
			break;
		case 6:
			weekDay = "周五";
			break;
		case 7:
			weekDay = "周六";
			break;
		}
		timeFormat = year + "." + month + "." + day + "  " + weekDay + "  "
				+ hour + ":"
				+ (minute < 10 ? "0" + minute : minute);
		return timeFormat;
	}

	private List<PopupItem> buildPopupItems() {
		// The order of adds sets each item's position in the menu: edit first, then delete.
		List<PopupItem> popupItems = new ArrayList<PopupItem>(6);

		PopupItem editItem = new PopupItem(
				R.drawable.pop_edit, "编辑记录");
		PopupItem deleteItem = new PopupItem(
				R.drawable.pop_del, "删除记录");

		popupItems.add(editItem);
		popupItems.add(deleteItem);
		return popupItems;
	}
	
	@Override
	public void onOperationResult(int svrcmd, int errorcode, int trancds,
			String pubid, long uid, int time, int optype) {
		// Only errorcode 0 with optype 2 does anything; other codes and types are ignored.
		switch (errorcode) {
		case 0:
			switch (optype) {
			case 2:
				// Each DAO holds the lock only for its own delete, so other threads can use the
				// database between the four deletes.
				synchronized (myApp.dbLock) {
					CrmMessageDao dao = new CrmMessageDao(context);
					dao.open();
					dao.deleteByPubid(pubid);
					dao.close();
				}
				synchronized (myApp.dbLock) {
					CrmEnclosureDao dao = new CrmEnclosureDao(context);
					dao.open();
					dao.deleteByPubid(pubid);
					dao.close();
				}
				synchronized (myApp.dbLock) {
					CrmWarnDao dao = new CrmWarnDao(context);
					dao.open();
					dao.deleteByPubid(pubid);
					dao.close();
				}
				synchronized (myApp.dbLock) {
					ReviewDao dao = new ReviewDao(context);
					dao.open();
					dao.deleteByPubid(pubid);
					dao.close();
				}
				// The UI thread is told through message 1 only after all four tables are cleared.
				uiHandler.sendEmptyMessage(1);
				break;
			}
			break;
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.rl_locateaddress:
			Intent intent = new Intent();
			// Latitude and longitude both exactly 0 are treated as having no coordinates and open
			// the other viewer; coordinates and address are passed either way.
			if(message.getLatitude() == 0 && message.getLongitude() == 0){
				intent.setClass(context, CrmAddressWatchActivity.class);
			}else{
				intent.setClass(context, CrmAddressWatchTwoActivity.class);
			}
			intent.putExtra("myLatitude", message.getLatitude());
			intent.putExtra("myLongitude", message.getLongitude());
			intent.putExtra("addressinfo", message.getAddress());
			startActivity(intent);
			break;
		case R.id.rl_ok://点好时
			// reviewTag is kept in a field because onReviewResult stores it later; a second tap
			// before the reply or timeout is ignored.
			if (uiHandler.hasMessages(6) || uiHandler.hasMessages(7)) {
				break;
			}
			reviewTag = "[赞]";
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在保存...");
			// The request below is sent even when the dialog is not shown.
			if(instance!=null){
				progressDialog.show();
			}
			 
			myApp.protocols.crmReviewProtocol.sendReview(userId, orgId, member.getUserid(), message.getPackid(), reviewTag, 0);
			// If no reply cancels message 6 within 10000 ms, the handler receives it as the like
			// timeout.
			uiHandler.sendEmptyMessageDelayed(6, 10000);
			break;
		case R.id.rl_view://留言按钮
			Intent intent1 = new Intent(context, CrmReviewActivity.class);
			Bundle extras1 = new Bundle();
			extras1.putSerializable("CrmMember", member);
			extras1.putSerializable("CrmMessage", message);
			intent1.putExtras(extras1);
			startActivity(intent1);
			break;
		case R.id.rl_read://阅读按钮
			if (uiHandler.hasMessages(6) || uiHandler.hasMessages(7)) {
				break;
			}
			reviewTag = "[阅过]";
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在保存...");
			if(instance!=null){
				progressDialog.show();
			}
			 
			myApp.protocols.crmReviewProtocol.sendReview(userId, orgId, member.getUserid(), message.getPackid(), reviewTag, 0);
			// Same flow as the like button, but it uses timeout message 7.
			uiHandler.sendEmptyMessageDelayed(7, 10000);
			break;
		}	
	}

	@Override
	public void onReviewResult(int status, int errorCode, int cmd,
			CrmReviewMsg msg) {
		// Both timeouts are cleared on any reply, whatever its errorCode, because one reply
		// answers whichever button is pending.
		uiHandler.removeMessages(6);
		uiHandler.removeMessages(7);
		switch (errorCode) {
		case 0:
			synchronized (myApp.dbLock) {
				// Only errorCode 0 stores the review and sends message 8. The stored tag is
				// whatever reviewTag held when the request was sent.
				ReviewDao dao = new ReviewDao(instance);
				dao.open();
				// status is passed in two argument positions.
				dao.insert(cmd, status, member.getUserid(), message.getPackid(), msg.getReviewpackid(), status, reviewTag, msg.getCreatetime(), msg.getEdittime(), 0);
				dao.close();	
			}
			uiHandler.sendEmptyMessage(8);
			break;
		}	
	}
	
	/**
	 * The cancel button has no listener, so it only dismisses the dialog; the neutral button runs
	 * RetryListener.
	 */
	protected void showAcceptRetryDialog() {
		if(instance!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("操作超时，是否重试？");
			builder.setNegativeButton("取消", null);
			builder.setNeutralButton("重试", new RetryListener(this));
			builder.show();
		}
	}
	
	/**
	 * Same dialog as the like retry, but retrying goes through RetryReadListener.
	 */
	protected void showReadRetryDialog() {
		if(instance!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("操作超时，是否重试？");
			builder.setNegativeButton("取消", null);
			builder.setNeutralButton("重试", new RetryReadListener(this));
			builder.show();
		}
	}
}
