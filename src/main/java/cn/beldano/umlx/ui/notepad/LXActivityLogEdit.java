/*
 * Creates or edits a daily, weekly or monthly log, together with its receivers, location and
 * attachments. commit stores the log and replaces its attachment rows in the local database,
 * refreshes the open log list, and sends the log only while connected, arming a 30-second timeout
 * message. onLXLogEdit accepts a reply only while that timeout is pending and the reply is for
 * this log. It then hands the outcome to hd, which closes the screen on success or shows the
 * server's reason. Receivers live in Panel.phones and are stored joined by ';'. Attachments come
 * back through onActivityResult from the file explorer, image picker and camera.
 */
package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.CrmAddressActivity;
import cn.beldano.enterprise.activity.CrmFileExplorer;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.imgpicker.ImagePickerMain;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogEdit;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 写日志：日报、周报、月报的新建（LXActivityLogEdit_TYPE 1，dailylogtype 0/1/2，可带 content）与编辑（2，data）。
 * The log is stored locally first (localStatus false, a draft) and then sent with 123/0; the reply
 * marks it published and starts the upload of its attachments.
 */
public class LXActivityLogEdit extends BaseActivity implements LXProtocol_LogEdit.LXLogListener {

	/**
	 * Intent extra key, also read by LXActivityLogDetail to tell its own modes apart.
	 */
	public static final String TYPE = "LXActivityLogEdit_TYPE";
	public static final int TYPE_ADD = 1;
	public static final int TYPE_EDIT = 2;
	/**
	 * Indexed by dailylogtype: 0 daily, 1 weekly, 2 monthly. onCreate clamps the type to this
	 * range before using it as the screen title.
	 */
	private static final String[] TITLES = { "日报", "周报", "月报" };

	/**
	 * Request codes that onActivityResult uses to tell the returning screen apart.
	 */
	public static final int REQUEST_GETFILE = 0X01;
	public static final int REQUEST_PICTURE = 0X02;
	public static final int REQUEST_CAMERA = 0X03;
	public static final int REQUEST_LOCATION = 0X04;

	/** The open editor; EnterpriseMultiSelect hands the chosen receivers to act.p. */
	public static LXActivityLogEdit act = null;
	public Panel p;
	public LocationClient mLocationClient;
	TitlePanel tp;
	ProgressDialog progressDialog;

	/**
	 * Null until the first commit of a new log. After that it holds the saved row, so a second
	 * commit (for example a retry after a refusal) updates that row instead of saving a duplicate.
	 */
	private LXLogBean bean;
	private int dailylogtype = 0;
	/**
	 * The adapter's backing list. commit writes every entry back to the database under this log's
	 * id.
	 */
	private List<LXLogEnclosureBean> mListDataEnclosure = new ArrayList<LXLogEnclosureBean>();
	private DialyLogEnclosureAdapter mEnclosureAdapter;
	/**
	 * Created when the camera is launched; onActivityResult reads the picture from this file, not
	 * from the returned intent.
	 */
	private File mFileTempPic;
	/**
	 * These stay 0 for a new log unless a location is picked.
	 */
	private double longitude, latitude, height;
	/**
	 * An empty string means no location; onCreate shows the location line only when this is
	 * non-empty.
	 */
	private String addr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra(TYPE, TYPE_ADD);
		layout(R.layout.lx_activity_log_edit);
		tp = new TitlePanel(this);
		// The adapter must exist before the Panel, because the Panel's constructor attaches it to
		// the attachment list.
		mEnclosureAdapter = new DialyLogEnclosureAdapter(this, 0, mListDataEnclosure);
		p = new Panel(this);
		// Edit mode needs the log in "data"; without it the screen finishes before anything is
		// drawn.
		if (type == TYPE_EDIT) {
			bean = (LXLogBean) getIntent().getSerializableExtra("data");
			if (bean == null) {
				UIToolKit.showToastShort(context, "模式异常！");
				finish();
				return;
			}
			// The stored values are copied into fields so that commit writes them back unchanged
			// unless the user picks something new.
			dailylogtype = bean.getDailylogtype();
			p.et_title.setText(bean.getTitle());
			p.et_content.setText(bean.getContent());
			longitude = bean.getLongitude();
			latitude = bean.getLatitude();
			height = bean.getHeight();
			// A null address becomes "", so the length check below is safe.
			addr = bean.getAddr() == null ? "" : bean.getAddr();
			mListDataEnclosure.addAll(MyApp.db.findAllByWhere(LXLogEnclosureBean.class,
					"dailylogid = " + DatabaseUtils.sqlEscapeString(bean.getDailylogid())));
			p.showUserList(bean.getuList());
		} else {
			// A new log defaults to a daily log when no dailylogtype extra is given.
			dailylogtype = getIntent().getIntExtra("dailylogtype", 0);
			String content = getIntent().getStringExtra("content");
			if (content != null) {
				p.et_content.setText(content);
			}
			// A new log goes to the receivers of the last one sent in this organisation.
			p.showUserList(LXProtocol_LogEdit.getUserList());
		}
		// Any value outside 0..2, e.g. 5 from an edited row or extra, falls back to 0 so that
		// TITLES[dailylogtype] cannot overflow.
		if (dailylogtype < 0 || dailylogtype >= TITLES.length) {
			dailylogtype = 0;
		}
		if (addr.length() > 0) {
			p.mTextLocation.setVisibility(View.VISIBLE);
			p.mTextLocation.setText(addr);
		}
		mEnclosureAdapter.notifyDataSetChanged();
		p.setListViewHeightBasedOnChildren(p.mListEnclosure);
		tp.setTtile(TITLES[dailylogtype]);
		tp.doRight(true);
		tp.setRightTitle("提交");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
		// Shown while a send is pending and dismissed by every hd message.
		progressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在提交数据...");
		act = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume, so the static reference points at the editor now in front.
		act = this;
		app.logBus.edit.editEvent.put(getMyName(), this);
	}

	@Override
	protected void onDestroy() {
		// Registration lasts until onDestroy, so a reply that arrives while another screen is on
		// top is still handled.
		app.logBus.edit.editEvent.remove(getMyName());
		// Cleared only if it still points here, so a newer editor's reference is not wiped.
		if (act == this) {
			act = null;
		}
		super.onDestroy();
	}

	/**
	 * Empty content is refused; a blank title takes the first 12 characters of the content. The
	 * log is saved as a draft, then sent when the connection is up.
	 */
	private void commit() {
		String content = p.et_content.getText().toString();
		if (content.length() == 0) {
			UIToolKit.showToastShort(context, "内容不可为空");
			return;
		}
		String title = p.et_title.getText().toString();
		if (StringToolKit.isBlank(title)) {
			title = content.length() > 12 ? content.substring(0, 12) : content;
		}
		title = StringToolKit.replaceBr(title);
		long now = System.currentTimeMillis();
		boolean isNew = bean == null;
		if (isNew) {
			bean = new LXLogBean();
			// A new log gets its id on the device: an uppercase random UUID in braces. Replies and
			// attachment rows are matched by this id.
			bean.setDailylogid("{" + UUID.randomUUID().toString().toUpperCase() + "}");
			bean.setDailylogtype(dailylogtype);
			bean.setCreateDate(now);
			bean.setIsOwn(0);
			bean.setOrgId(getCurOrgid_Base());
			bean.setUserId(DataManager.getInstance().mySelf().key());
			bean.setUmid(umid);
			bean.setRemark("");
		}
		bean.setTitle(title);
		bean.setContent(content);
		bean.setLastDate(now);
		// false marks the row as an unsent draft; a successful reply sets it to true.
		bean.setLocalStatus(false);
		// The receivers are stored as the panel's phones joined by ';'.
		bean.setuList(p.getUserList());
		bean.setLongitude(longitude);
		bean.setLatitude(latitude);
		bean.setHeight(height);
		bean.setAddr(addr);
		if (isNew) {
			MyApp.db.save(bean);
		} else {
			MyApp.db.update(bean);
		}
		String where = "dailylogid = " + DatabaseUtils.sqlEscapeString(bean.getDailylogid());
		// Old attachment rows for this log are deleted and the current list is saved again, so the
		// stored attachments always match what the screen shows.
		MyApp.db.deleteByWhere(LXLogEnclosureBean.class, where);
		for (LXLogEnclosureBean e : mListDataEnclosure) {
			e.setDailylogid(bean.getDailylogid());
			MyApp.db.save(e);
		}
		// The list screen is refreshed before sending, so the draft appears there even if the send
		// fails.
		refreshLogList();
		// Any connection state other than 2 counts as offline, and the log is left as a draft.
		if (app.connNotificationState != 2) {
			// Unsent logs stay drafts; LXProtocol_LogEdit.sendLocalDataToServer sends them later.
			UIToolKit.showToastShort(context, getString(R.string.no_connected_prompt));
			finish();
			return;
		}
		progressDialog.show();
		// The pending message 2 is both the timeout and the sign that a send is in progress;
		// onLXLogEdit checks it with hasMessages.
		hd.sendEmptyMessageDelayed(2, 30 * 1000);
		app.logBus.edit.EditLog(bean, mListDataEnclosure);
	}

	private void refreshLogList() {
		// This only runs when a log list screen is open; otherwise there is nothing to refresh.
		if (LXActivityLog.act != null) {
			LXActivityLog.act.update(true, bean);
			LXActivityLog.act.buildData();
		}
	}

	@Override
	public void onLXLogEdit(int result, int etype, int orgId, int msgType, int msgId, String dailylogid) {
		// Replies to other logs (drafts resent in the background) are not this screen's.
		if (bean == null || !hd.hasMessages(2) || (result >= 0 && !bean.getDailylogid().equals(dailylogid))) {
			// A negative result skips the id check, so while a send is pending it counts as this
			// screen's failure.
			return;
		}
		// Cancelling the timeout also marks the send as finished, so a later duplicate reply is
		// ignored.
		hd.removeMessages(2);
		// On success the server's msgId is kept and the row is marked published before the
		// attachments are uploaded.
		if (result == 0) {
			bean.setMsgId(msgId);
			bean.setLocalStatus(true);
			MyApp.db.update(bean);
			app.logBus.edit.sendLocalEnclosureDataToServer();
		}
		// The server's code travels in arg1. For example, result 3 posts message 1 with arg1 3,
		// and the "already commented" reason is shown.
		hd.obtainMessage(result == 0 ? 0 : 1, result, 0).sendToTarget();
	}

	/** 0 saved, 1 refused (arg1 the server's code), 2 timeout. */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first for every outcome, including the timeout.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				// The list is refreshed again so it shows the published row, then the editor
				// closes.
				refreshLogList();
				UIToolKit.showToastShort(context, "提交成功");
				finish();
				break;
			case 1:
				String message = "提交失败";
				// Codes other than 2 and 3 get the generic text. The screen stays open, so the
				// user can commit again.
				if (msg.arg1 == 2) {
					message = "提交失败，原因：日志已过编辑期";
				} else if (msg.arg1 == 3) {
					message = "提交失败，原因：日志已被点评";
				}
				UIToolKit.showToastShort(context, message);
				break;
			case 2:
				// The timeout has already fired; the stored row stays a draft with localStatus
				// false.
				hd.removeMessages(2);
				UIToolKit.showToastShort(context, "提交超时，日志已存为草稿");
				break;
			}
		}
	};

	private void addFile(String path) {
		try {
			File file = new File(path);
			// Missing paths and directories are skipped silently.
			if (!file.exists() || !file.isFile()) {
				return;
			}
			LXLogEnclosureBean e = new LXLogEnclosureBean();
			e.setEnclosurepath(path);
			// The checksum is computed before the entry is added, so any exception here, caught
			// below, leaves the file out of the list.
			e.setEnclosuremd5(MD5Checksum.getMD5Checksum(path));
			e.setEnclosurename(file.getName());
			e.setEnclosuresize(file.length());
			// The type is chosen from the file name: 0 for an image, 1 for anything else.
			e.setEnclosuretype(FileUtils.isImageFile(file.getName()) ? 0 : 1);
			e.setLocalstatus(0);
			mListDataEnclosure.add(e);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_GETFILE:
			// The file explorer returns a ready-built attachment bean, so it is added without
			// going through addFile.
			if (resultCode == RESULT_YES && data != null) {
				mListDataEnclosure.add((LXLogEnclosureBean) data.getSerializableExtra("enclosureBean"));
			}
			break;
		case REQUEST_PICTURE:
			// Each picked image path goes through addFile; a cancelled pick or an empty result
			// shows a toast instead.
			if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayExtra("imagelist") != null) {
				for (String url : data.getStringArrayExtra("imagelist")) {
					addFile(url);
				}
			} else {
				UIToolKit.showToastShort(context, "没获取到图片");
			}
			break;
		case REQUEST_CAMERA:
			// The camera writes to mFileTempPic; the picture counts only if that file exists.
			if (mFileTempPic != null && mFileTempPic.exists()) {
				addFile(mFileTempPic.getAbsolutePath());
			} else {
				UIToolKit.showToastShort(context, "拍照失败");
			}
			break;
		case REQUEST_LOCATION:
			if (resultCode == RESULT_YES && data != null) {
				// The extra keys are read exactly as spelled here; a missing coordinate becomes 0.
				latitude = data.getDoubleExtra("Latitude", 0);
				longitude = data.getDoubleExtra("Lontitude", 0);
				addr = data.getStringExtra("addressinfor");
				p.mTextLocation.setVisibility(View.VISIBLE);
				p.mTextLocation.setText(addr);
			}
			break;
		}
		// This runs after every request code, so the list is redrawn and resized for any change
		// above.
		mEnclosureAdapter.notifyDataSetChanged();
		p.setListViewHeightBasedOnChildren(p.mListEnclosure);
	}

	public class Panel extends BasePanel {
		EditText et_title = loadEdit(R.id.title_edit_activity_log_edit);
		EditText et_content = loadEdit(R.id.content_edit_activity_log_edit);
		FlowLayout fl_to = (FlowLayout) load(R.id.to_flayout_activity_log_edit);
		ImageView iv_to = loadImage(R.id.to_img_activity_log_edit);
		RelativeLayout rl_location = loadRelative(R.id.location_rlayout_activity_log_edit);
		RelativeLayout rl_phone = loadRelative(R.id.camera_rlayout_activity_log_edit);
		RelativeLayout rl_album = loadRelative(R.id.album_rlayout_activity_log_edit);
		RelativeLayout rl_file = loadRelative(R.id.file_rlayout_activity_log_edit);
		TextView mTextLocation = loadText(R.id.location_text_activity_log_edit);
		ListView mListEnclosure = loadList(R.id.enclosure_list_activity_log_edit);
		/** Receivers' phones, in the order shown. */
		List<String> phones = new ArrayList<String>();

		public Panel(Activity act) {
			super(act);
			// Field initialisers have already loaded the views, so listeners and the adapter can
			// be attached here.
			mListEnclosure.setAdapter(mEnclosureAdapter);
			iv_to.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection screen is not started for a result; the chosen staff reach
					// setUserList through the static act.
					Intent select = new Intent(context, EnterpriseMultiSelect.class);
					select.putExtra("mode", EnterpriseMultiSelect.MODE_LXLOG_SELECT);
					startActivity(select);
				}
			});
			rl_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shared location client is started, and move is turned on, before the
					// address screen opens.
					mLocationClient = MyApp.myApp.getLocationClient();
					MyApp.myApp.setMove(true);
					if (!mLocationClient.isStarted())
						mLocationClient.start();
					Intent address = new Intent(context, CrmAddressActivity.class);
					address.putExtra("tag", CrmAddressActivity.TYPE_LOG_LOCATION);
					startActivityForResult(address, REQUEST_LOCATION);
				}
			});
			rl_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A fresh temp file is made for each shot, and the camera is told to write its
					// picture there.
					mFileTempPic = new File(FileUtils.getTempFilePath(StringToolKit.getTempPictureName("pic_"), context));
					Intent phone = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					phone.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTempPic));
					startActivityForResult(phone, REQUEST_CAMERA);
				}
			});
			rl_album.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(context, ImagePickerMain.class), REQUEST_PICTURE);
				}
			});
			rl_file.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent file = new Intent(context, CrmFileExplorer.class);
					file.putExtra("tag", 3);
					startActivityForResult(file, REQUEST_GETFILE);
				}
			});
		}

		/** Adds the chosen staff as receivers; one already listed is not added twice. */
		public void setUserList(List<StaffInfoBean> staffInfoList) {
			for (StaffInfoBean s : staffInfoList) {
				add(s.getPhone(), s.getName());
			}
		}

		/** Shows the receivers of a stored list (phones joined by ';'). */
		void showUserList(String uList) {
			if (StringToolKit.isBlank(uList)) {
				return;
			}
			// Both ';' and ':' separate entries, and empty pieces are dropped, e.g. "a;;b:c" gives
			// a, b and c. A phone with no staff entry in the current organisation is shown by its
			// number.
			for (String phone : uList.split("[;:]")) {
				if (phone.length() > 0) {
					StaffInfoBean s = StaffInforBeanDao.queryOneByPhone(phone, getCurOrgid_Base());
					add(phone, s != null ? s.getName() : phone);
				}
			}
		}

		private void add(final String phone, String name) {
			// A null or already listed phone is skipped, so each receiver appears once.
			if (phone == null || phones.contains(phone)) {
				return;
			}
			final View v = LayoutInflater.from(context).inflate(R.layout.lx_log_reviewer_list_item, null);
			IconPanel icon = new IconPanel(v.findViewById(R.id.title_flayout_log_reviewer_list_item));
			icon.setIcon(name + "", 14);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap removes the receiver from both phones and the layout, keeping the two
					// in step.
					phones.remove(phone);
					fl_to.removeView(v);
				}
			});
			phones.add(phone);
			fl_to.addView(v);
		}

		public String getUserList() {
			// The phones are joined in order with ';', e.g. [a, b] gives "a;b"; no receivers gives
			// "".
			StringBuilder sb = new StringBuilder();
			for (String phone : phones) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(phone);
			}
			Logger.w("get UserList:" + sb);
			return sb.toString();
		}
	}
}
