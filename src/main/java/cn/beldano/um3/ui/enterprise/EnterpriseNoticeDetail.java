/*
 * Shows one enterprise notice passed in the launching Intent: it splits the notice text into a
 * title and a body, lists its attachments, and lets the reader sign it. Sign requests go out
 * through Protocol_ENoticeRequest, and the reply arrives in onENoticeMark, which posts code 0
 * (success) or 1 (failure) to mHandler; a delayed code 2 acts as a 15-second timeout. When the
 * reader is the publisher, recipient rows from the local database are summarised as signed and
 * unsigned lists, and a popup menu sends SMS reminders to a chosen group. The activity registers
 * under getMyName() for sign and file-transfer events in onCreate and removes itself in onDestroy;
 * transfer callbacks go through dlHandler to refresh the attachment list.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.EnclosureUtil;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeMark;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeRequest;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlxe.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EnterpriseNoticeDetail extends BaseActivity implements
		Protocol_ENoticeMark.ENoticeMarkListener, TransFileEventHandler.EventHandler {
	/**
	 * Intent extra key; the caller must put a Serializable ENoticeMsgBean under it, otherwise
	 * onCreate shows a toast and finishes.
	 */
	public static final String NOTICE = "noticemsg";

	private TitlePanel tp;

	private RelativeLayout markLayout;// 签阅状态布局

	private ENoticeMsgBean noticeBean = null;

	private Button tipButton;// 是否签阅按钮

	private TextView title;

	private TextView content;

	private TextView time;

	private TextView publisher;

	private TextView marked;

	private TextView unMarked;

	private ImageView arrow;

	private ProgressDialog progDialog = null;

	private boolean isMarked = false;// 当前用户是否签阅

	private boolean isPublisher = false;// 当前用户是否为发表者

	/**
	 * True only between onResume and onPause; mHandler uses it to drop UI updates while the screen
	 * is paused.
	 */
	private boolean isActive = false;

	/**
	 * Read by setMarkStatus before it flips the value, so a click renders the state the flag held
	 * before that click.
	 */
	private boolean isShowMarkDetail = false;

	/**
	 * Names of signed recipients joined with full-width commas, built by setNoticeStatus.
	 */
	private String markStr = "";

	private String unMarkStr = "";

	/**
	 * Recipient toUmid values of every status row, joined with ASCII commas.
	 */
	private String umidStr = "";

	private PopupMenu popMenu;

	private View rootView = null;

	/**
	 * Headers are accepted with either a full-width or an ASCII colon, hence the two variants of
	 * each.
	 */
	private final String TITLE_HEADER = "标题：";

	private final String TITLE_HEADER2 = "标题:";

	private final String CONTENT_HEADER = "内容：";

	private final String CONTENT_HEADER2 = "内容:";

	/**
	 * Counts from the last setNoticeStatus run; rows with a blank name still count here even
	 * though they are left out of markStr and unMarkStr.
	 */
	private int markSize;

	private int unMarkSize;

	/**
	 * Publisher-only listener: tapping the arrow or either name line toggles expanded lists, and
	 * the button opens the SMS reminder menu anchored on rootView.
	 */
	private View.OnClickListener statusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.arrow || id == R.id.marked || id == R.id.unMarked) {
				setMarkStatus(true);
			} else if (id == R.id.tipButton) {
				showPop(rootView);
			}
		}
	};

	/**
	 * 存储的附件列表
	 */
	private List<LXLogEnclosureBean> mListDataEnclosure;
	/**
	 * 更新适配器
	 */
	public DialyLogEnclosureAdapter mEnclosureAdapter;
	/**
	 * 附件列表
	 */
	public SwipeMenuListView mListEnclosure;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noticeBean = (ENoticeMsgBean) getIntent().getSerializableExtra(NOTICE);
		if (noticeBean != null) {
			// rootView is kept because showPop needs a view to anchor the popup.
			rootView = LayoutInflater.from(context).inflate(
					R.layout.activity_enterprise_notice_detail, null);
			setContentView(rootView);

			// 加载附件显示
			mListDataEnclosure = new ArrayList<LXLogEnclosureBean>();
			// The adapter must exist before initView, which attaches it to the attachment list;
			// initEnclosureInfo in turn needs the list view that initView finds.
			mEnclosureAdapter = new DialyLogEnclosureAdapter(this, 0,
					mListDataEnclosure);
			
			initView();
			initEnclosureInfo();// 设置附件点击打开
			// Hands the notice remark to EnclosureUtil together with the list and adapter that the
			// attachment view shows.
			EnclosureUtil.loadEnclosureData(noticeBean.getRemark(),
					mListDataEnclosure, mEnclosureAdapter);
			// Listeners are registered only after the views exist, because the callbacks update
			// those views.
			addProtocol();
		} else {
			// 通知数据异常,退出
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	protected void onDestroy() {
		// Unregisters before teardown so no sign or transfer event reaches a destroyed activity.
		removeProtocol();
		super.onDestroy();
	}

	/**
	 * 加载控件
	 */
	private void initView() {
		// A notice whose unMark flag is false counts as already signed by this user.
		isMarked = !noticeBean.getUnMark();
		isPublisher = noticeBean.isSendMsg();

		tp = new TitlePanel(EnterpriseNoticeDetail.this);
		tp.doLeft(true);
		tp.doRight(false);
		// The "通知" suffix binds only to the company short name; without a company the fixed
		// generic title is used.
		tp.setTtile(app.company == null ? "组织通知" : app.company.getShortname()
				+ "通知");

		markLayout = (RelativeLayout) findViewById(R.id.markLayout);
		tipButton = (Button) findViewById(R.id.tipButton);
		tipButton.setText(isMarked ? "已签阅" : "签阅");
		// This signing listener serves ordinary readers; for the publisher it is replaced further
		// down by statusListener.
		tipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isMarked) {
					// 更改状态,发出签阅请求,显示进度框
					Protocol_ENoticeRequest.MarkNotice(
							noticeBean.getTextId(), noticeBean.getMsgType(), "");
					showDialog();
					// 设置超时
					mHandler.sendEmptyMessageDelayed(2, 15000);
				}
			}
		});

		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		time = (TextView) findViewById(R.id.time);
		publisher = (TextView) findViewById(R.id.publisher);
		marked = (TextView) findViewById(R.id.marked);
		unMarked = (TextView) findViewById(R.id.unMarked);
		arrow = (ImageView) findViewById(R.id.arrow);

		if (isPublisher) {
			markLayout.setVisibility(View.VISIBLE);

			setNoticeStatus();

			initPopMenu();

			marked.setText(markSize + "人已签：" + markStr);
			unMarked.setText(unMarkSize + "人未签：" + unMarkStr);
			arrow.setOnClickListener(statusListener);
			marked.setOnClickListener(statusListener);
			unMarked.setOnClickListener(statusListener);

			tipButton.setText("短信提醒未签阅人");
			tipButton.setOnClickListener(statusListener);
		} else {
			markLayout.setVisibility(View.GONE);
		}

		// The notice time is epoch milliseconds, formatted in the device's default time zone.
		time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(noticeBean.getTime())));

		// 附件
		mListEnclosure = (SwipeMenuListView) findViewById(R.id.enclosure_list_activity_enterprise_notice_detail);
		mListEnclosure.setAdapter(mEnclosureAdapter);
		// Type 50 notices show the company as publisher; every other type looks up the staff name
		// for the notice umid.
		if (noticeBean.getMsgType() == 50)
			publisher.setText("发布人："
					+ (app.company == null ? "" : app.company.getShortname()));
		else
			publisher.setText("发布人："
					+ StaffInforBeanDao.queryNameByUmid(noticeBean.getUmid()));

		// Text up to the first newline is the title and text between the first and last newline is
		// the body; anything after the last newline is dropped. Example: "标题：Hi\n内容：Body\nEnd"
		// gives title "Hi" and body "Body". With one newline, "abc\ndef" gives an empty title and
		// body "abc"; with none, the whole text is the body.
		String split = "\n";
		String titleStr = "";
		String contentStr = "";
		String totalStr = noticeBean.getContent();
		if (totalStr.contains(split)) {
			int first = totalStr.indexOf(split);
			int last = totalStr.lastIndexOf(split);
			if (first != last) {
				// 分割出内容和详细内容
				titleStr = totalStr.substring(0, first);
				contentStr = totalStr.substring(first + 1, last);

				// 去除开头格式
				String tempHead = null;
				if (titleStr.startsWith(TITLE_HEADER))
					tempHead = TITLE_HEADER;
				else if (titleStr.startsWith(TITLE_HEADER2))
					tempHead = TITLE_HEADER2;
				if (StringToolKit.notBlank(tempHead)) {
					// startsWith already matched, so this index is 0 and the header is cut from
					// the front.
					int i = titleStr.indexOf(tempHead);
					i += tempHead.length();
					titleStr = titleStr.substring(i);
				}
				tempHead = null;
				if (contentStr.startsWith(CONTENT_HEADER))
					tempHead = CONTENT_HEADER;
				else if (contentStr.startsWith(CONTENT_HEADER2))
					tempHead = CONTENT_HEADER2;
				if (StringToolKit.notBlank(tempHead)) {
					int i = contentStr.indexOf(tempHead);
					i += tempHead.length();
					contentStr = contentStr.substring(i);
				}
			} else {
				titleStr = "";
				contentStr = totalStr.substring(0, last);
			}
		} else {
			titleStr = "";
			contentStr = noticeBean.getContent();
		}
		// A blank title leaves the title view as the layout set it.
		if (StringToolKit.notBlank(titleStr))
			title.setText(titleStr);
		content.setText(contentStr);
	}

	/**
	 * Collapsed mode shows one line per list with the arrow as an expand hint; expanded mode hides
	 * the arrow and lets the lists wrap. Passing false re-renders the current state without
	 * toggling.
	 */
	private void setMarkStatus(boolean isClick) {
		if (isShowMarkDetail) {
			arrow.setVisibility(View.GONE);
			marked.setSingleLine(false);
			unMarked.setSingleLine(false);
		} else {
			// 先显示部分
			arrow.setVisibility(View.VISIBLE);
			marked.setSingleLine(true);
			unMarked.setSingleLine(true);
		}
		if (isClick)
			isShowMarkDetail = !isShowMarkDetail;
	}

	/**
	 * 设置通知状态(只对于群发者有效)
	 */
	private void setNoticeStatus() {
		// The where clause is built by string concatenation of the notice's numeric textId and
		// orgId.
		List<ENoticeStatusBean> list = MyApp.db.findAllByWhere(
				ENoticeStatusBean.class, "textId=" + noticeBean.getTextId()
						+ " and orgId=" + noticeBean.getOrgId());
		int length = list == null ? 0 : list.size();
		int unMarkSize = 0;
		if (length > 0) {
			StringBuilder markBuff = new StringBuilder("");
			StringBuilder unMarkBuff = new StringBuilder("");
			StringBuilder umidBuff = new StringBuilder("");
			for (ENoticeStatusBean bean : list) {
				String name = StaffInforBeanDao.queryNameByPhone(
						bean.getToPhone(), bean.getOrgId());
				// Status 2 means signed; every other status counts as unsigned. Example: 5 rows
				// with 2 of them at status 2 give markSize 2 and unMarkSize 3.
				if (bean.getStatus() == 2) {
					if (StringToolKit.notBlank(name))
						markBuff.append(name).append("，");
				} else {
					unMarkSize++;
					if (StringToolKit.notBlank(name))
						unMarkBuff.append(name).append("，");
				}
				umidBuff.append(bean.getToUmid()).append(",");
			}
			String tempStr = markBuff.toString();
			String tempStr2 = unMarkBuff.toString();
			String tempStr3 = umidBuff.toString();
			// Each buffer ends with one separator character, which is trimmed here.
			if (tempStr.length() > 0)
				tempStr = tempStr.substring(0, tempStr.length() - 1);
			markStr = tempStr;
			if (tempStr2.length() > 0)
				tempStr2 = tempStr2.substring(0, tempStr2.length() - 1);
			unMarkStr = tempStr2;
			if (tempStr3.length() > 0)
				tempStr3 = tempStr3.substring(0, tempStr3.length() - 1);
			umidStr = tempStr3;
		}
		// Also runs for an empty or null result, resetting both counts to 0 while leaving the
		// strings from any earlier run.
		this.markSize = length - unMarkSize;
		this.unMarkSize = unMarkSize;
	}

	private void addProtocol() {
		// Both registries are keyed by getMyName(), so removeProtocol must use the same key.
		app.eNotice.mark.event.put(getMyName(), this);
		TransFileEventHandler.getInstance().event.put(getMyName(), this);
	}

	private void removeProtocol() {
		app.eNotice.mark.event.remove(getMyName());
		TransFileEventHandler.getInstance().event.remove(getMyName());
	}

	@Override
	public void onENoticeMark(int result, int textId, int orgId) {
		// On success every stored copy of this notice is marked signed before the UI is told
		// through mHandler.
		if (result == 0) {
			// 成功
			List<ENoticeMsgBean> list = MyApp.db.findAllByWhere(
					ENoticeMsgBean.class, "textId=" + textId + " and orgId="
							+ orgId + " and orgId=" + orgId);
			for (ENoticeMsgBean bean : list) {
				bean.setUnMark(false);
				MyApp.db.update(bean);
			}
			mHandler.sendEmptyMessage(0);
		} else {
			// 失败
			mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * The dialog is created once and reused; it is cancelable, so the user can close it while the
	 * timeout is still pending.
	 */
	private void showDialog() {
		if (progDialog == null)
			progDialog = new ProgressDialog(EnterpriseNoticeDetail.this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage("正在签阅...");
		progDialog.show();
	}

	private void dismissDialog() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages other than a sign success arriving while the screen is paused are dropped,
			// including the timeout.
			if (!isActive && msg.what != 0)
				return;
			switch (msg.what) {
			case 0:
				dismissDialog();
				removeMessages(2);
				isMarked = true;
				tipButton.setText("已签阅");
				UIToolKit.showToastShort(context, "签阅成功！");
				// When the publisher is also a recipient, their own status row (toUmid equal to
				// the notice umid) is set to signed and the counts are rebuilt.
				if (isPublisher) {
					List<ENoticeStatusBean> list = MyApp.db.findAllByWhere(
							ENoticeStatusBean.class, "textId="
									+ noticeBean.getTextId() + " and toUmid="
									+ noticeBean.getUmid());
					if (list != null && list.size() > 0) {
						ENoticeStatusBean bean = list.get(0);
						if (bean != null) {
							bean.setStatus(2);
							MyApp.db.update(bean);
						}
					}
					// 更改状态
					setNoticeStatus();
					// 刷新界面
					setMarkStatus(false);
				}
				break;
			case 1:
				dismissDialog();
				removeMessages(2);
				UIToolKit.showToastShort(context, "签阅失败！");
				break;
			case 2:
				dismissDialog();
				removeMessages(2);
				UIToolKit.showToastShort(context, "签阅超时！");
				break;
			}
		}
	};

	/**
	 * 获取对应群发人列表
	 */
	private List<ENoticeStatusBean> getReceiverList(int pos) {
		List<ENoticeStatusBean> list;
		String whereStr = "textId=" + noticeBean.getTextId() + " and orgId="
				+ noticeBean.getOrgId();
		switch (pos) {
		case 0:
			list = MyApp.db.findAllByWhere(ENoticeStatusBean.class, whereStr);
			break;
		case 1:
			list = MyApp.db.findAllByWhere(ENoticeStatusBean.class, whereStr
					+ " and status <> 2");
			break;
		case 2:
			list = MyApp.db.findAllByWhere(ENoticeStatusBean.class, whereStr
					+ " and status = 0");
			break;
		case 3:
			list = MyApp.db.findAllByWhere(ENoticeStatusBean.class, whereStr
					+ " and status = 13");
			break;
		default:
			list = null;
		}
		return list;
	}

	/**
	 * 群发普通短信
	 */
	private int multiSendMessage(List<ENoticeStatusBean> list,
			ENoticeMsgBean notice) {
		int length = list == null ? 0 : list.size();
		if (length > 0) {
			// The message is the company short name or "组织", then " 通知:", a newline, the full
			// notice text and the app name in brackets.
			String normalStr = (app.company == null ? "组织" : app.company
					.getShortname()) + " 通知:\n"
					+ notice.getContent() + " ["
					+ context.getString(R.string.app_name) + "]";
			for (int i = 0; i < length; i++) {
				ENoticeStatusBean bean = list.get(i);
				MobileToolKit.sendSmsDirectly(bean.getToPhone(), normalStr);
				if (bean.getStatus() != 2) {
					bean.setStatus(12);
					MyApp.db.update(bean);
				}
			}
			UIToolKit.showToastShort(context, "已发送短信");
		}
		return length;
	}

	/**
	 * 初始化菜单列表
	 */
	private void initPopMenu() {
		// Built once in initView for the publisher; showPop builds it lazily if it is still null.
		popMenu = new PopupMenu(context, getMenuData(), true);
		popMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				dismissPop();
				// 弹出确认对话框
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("确定要想对方发送一条普通短信？普通短信费用由运营商收取。");
				builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// pos is the menu position captured from the outer item click and selects
						// the recipient group.
						if (noticeBean != null) {
							int length = multiSendMessage(
									getReceiverList(pos), noticeBean);
							if (length == 0)
								UIToolKit.showToastShort(context,
										"没有需要发送的人员");
						} else
							UIToolKit.showToastShort(context,
									"数据错误,未获取到通知内容");
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		popMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPop();
			}
		});
	}

	private void dismissPop() {
		if (popMenu != null)
			popMenu.dismiss();
	}

	private void showPop(View v) {
		if (popMenu == null) {
			initPopMenu();
		}
		if (v != null) {
			popMenu.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 填充菜单数据
	 */
	private List<PopupMenu.MenuBean> getMenuData() {
		// The item order here must match the case numbers in getReceiverList.
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>(4);
		String strings[] = { "全部群发", "未签阅者", "发送离线者", "发送失败者" };
		PopupMenu.MenuBean bean1 = new PopupMenu.MenuBean(strings[0]);
		bean1.setIconshow(false);

		PopupMenu.MenuBean bean2 = new PopupMenu.MenuBean(strings[1]);
		bean2.setIconshow(false);

		PopupMenu.MenuBean bean3 = new PopupMenu.MenuBean(strings[2]);
		bean3.setIconshow(false);

		PopupMenu.MenuBean bean4 = new PopupMenu.MenuBean(strings[3]);
		bean4.setIconshow(false);

		data.add(bean1);
		data.add(bean2);
		data.add(bean3);
		data.add(bean4);

		return data;
	}

	/**
	 * 设置附件点击打开
	 */
	public void initEnclosureInfo() {
		mListEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// 点击附件直接打开
				LXLogEnclosureBean enBean = mListDataEnclosure.get(pos);
				String filepath = enBean.getEnclosurepath();
				if (enBean.getLocalstatus() == 1) {//下载完成
					filepath = FileUtils.getDownFilePath(enBean
							.getEnclosurename());
				} 
				// 打开文件
				File f = new File(filepath);
				String fileName = f.getName();
				try {
					// Images open in the pager as a one-item list starting at index 0; other files
					// go to FileUtils.openFile.
					if (FileUtils.isImageFile(fileName)) {
						Intent intent = new Intent(context,
								ImagePagerActivity.class);
						ArrayList<String> arrayList = new ArrayList<String>();
						arrayList.add(f.getPath());
						intent.putExtra("image_urls", arrayList);

						intent.putExtra("image_index", 0);
						startActivity(intent);
					} else {
						FileUtils.openFile(f, context);
					}

				} catch (ActivityNotFoundException e) {
					UIToolKit.showToastShort(context,
							"找不到应用程序打开此文件,请安装相关应用！");
				} catch (Exception e) {
					UIToolKit.showToastShort(context, "文件不存在, 或没有权限");
				}
			}
		});

	}

	@Override
	public void onStart(TransFile file) {
		dlHandler.sendEmptyMessage(0);
	}

	@Override
	public void onFailed(TransFile file) {
		dlHandler.sendEmptyMessage(2);
	}

	@Override
	public void onAborted(TransFile file, String why) {
		dlHandler.sendEmptyMessage(2);
	}

	@Override
	public void onSuccess(TransFile file) {
		dlHandler.sendEmptyMessage(1);
	}

	@Override
	public void onTransData(long loaded, long total, TransFile file) {
		// Each progress callback posts code 0, so the attachment list redraws on every update.
		dlHandler.sendEmptyMessage(0);
	}

	/**
	 * Every code refreshes the attachment adapter; success and failure also show a toast.
	 */
	private Handler dlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// start && progress
				mEnclosureAdapter.notifyDataSetChanged();
				break;
			case 1:// SUCCESS
				UIToolKit.showToastShort(context, "下载成功");
				mEnclosureAdapter.notifyDataSetChanged();
				break;
			case 2:// FAILED
				UIToolKit.showToastShort(context, "下载失败");
				mEnclosureAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
}
