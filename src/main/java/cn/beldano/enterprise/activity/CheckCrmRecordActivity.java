/*
 * Shows one CRM record passed in through intent extras, with its attachments, reviews and reminder
 * times read from local database tables on pooled background threads and handed to the UI thread
 * through the Handler hd as numbered messages. The activity registers itself with two protocol
 * objects in onResume and unregisters in onPause. Its popup menu either opens the edit screen or
 * sends a delete request; a successful delete response clears the record's rows from four tables
 * and closes the screen. The like and read buttons send a quick review with a progress dialog and
 * a ten-second timeout message, which the review response cancels.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.CrmEnclosureAdapter;
import cn.beldano.enterprise.adapter.CrmReviewAdapter;
import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.CrmReviewMsg;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMessage;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMessageReview;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.data.OrgCrmMsgReviewAdapter;
import cn.beldano.um3.data.OrgCrmMsgWarnAdapter;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CheckCrmRecordActivity extends BaseActivity implements Protocol_ManageCrmMessage.ManageCrmMessageListener,View.OnClickListener, Protocol_ManageCrmMessageReview.ManageCrmMessageReviewListener{
	
	private PopupMenu popupMenu;
	
	private TextView tv_show_time;
	private TextView tv_msg;
	private TextView tv_address;
	private TextView tv_warntime;
	private ImageView iv_warn;
	private RelativeLayout rl_ok;
	private RelativeLayout rl_view;
	private RelativeLayout rl_read;
	private RelativeLayout rl_locateaddress;
	private SwipeMenuListView lv_enclosure;
	private ListView lv_review;
	
	private TitlePanel tp;
	
	private CrmMember crmMember;
	private CrmMessage crmMessage;
	
	private CrmEnclosureAdapter adapter;
	private CrmReviewAdapter reviewAdapter;
	
	/**
	 * Attachment rows for the record's packid, replaced by thread02 and shown by handler case 2;
	 * item clicks index into this same list, so it must match the adapter's data.
	 */
	private ArrayList<CrmEnclosureBean> list;
	private ArrayList<CrmReviewMsg> reviewlist;
	/**
	 * Reminder times for the record, in the same millisecond units as getRuntime, filled by
	 * thread03 and read by handler case 5.
	 */
	private ArrayList<Long> timelist;
	
	/**
	 * Lead times in milliseconds, each equal to the record runtime minus one reminder time, built
	 * in handler case 5.
	 */
	private ArrayList<Long> selectlist;
	/**
	 * Each flag is set when some lead time equals its preset interval exactly; setWarnTime turns
	 * the set flags into the label text.
	 */
	private boolean isSelectFive ;
	private boolean isSelectTen;
	private boolean isSelectThirty;
	private boolean isSelectOneHour;
	private boolean isSelectOneDay;
	private boolean isSelectThreeDay;
	
	/**
	 * Text of the last quick review sent: the like or the read marker. The review response stores
	 * it in the review table and uses it to choose which timeout dialog to show on failure.
	 */
	private String content;
	public LocationClient mLocationClient;
	private RelativeLayout rl_enclosure_review;
	/**
	 * Key under which this activity registers in both protocol event maps, so a second instance of
	 * the same class would replace the first.
	 */
	private String clsName = null;
	/**
	 * Set to this in onCreate and onResume and cleared in onPause; the click handlers and timeout
	 * dialogs check it before showing anything, and the review response uses it as the database
	 * Context.
	 */
	public static CheckCrmRecordActivity act = null;
	/**
	 * Created on the first like or read click and reused afterwards; handler cases 6, 7 and 8
	 * dismiss it.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * setData must run before initview because initview reads crmMessage, and initview must run
	 * before the listener setup because that setup uses views found there. The reminder icon stays
	 * hidden until handler case 5 shows it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clsName = this.getClass().getSimpleName();
		act = this;
		setContentView(R.layout.activity_checkcrmrecord);
		
		selectlist = new ArrayList<Long>();
		
		setData();
		initview();
		
		setCanlookWarn(false);
		
		setlistToRightDel();
		
		setAction();
	}

	private void setlistToRightDel() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						CheckCrmRecordActivity.this);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
						37)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set item title
				deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(14);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// set a icon
				deleteItem.setIcon(R.drawable.del_icon_normal);
				// add to menu
				menu.addMenuItem(deleteItem);
			}

			// Converts dp to pixels with the screen density; for example, 90 dp at density 2.0
			// gives 180 px.
			private int dp2px(int dp) {
				return (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
								.getDisplayMetrics());
			}
		};

		// Tapping an attachment opens image files in the image pager with a one-element path list
		// starting at index 0, and opens other files through FileUtils; any exception shows a
		// short toast instead.
		lv_enclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CrmEnclosureBean bean = list.get(position);
				String path = bean.getEnclosurepath();
				File file = new File(path);
				String name = file.getName();
				try {
					if (FileUtils.isImageFile(name)) {

						Intent intent = new Intent(CheckCrmRecordActivity.this.context, ImagePagerActivity.class);
						// 图片路径
						ArrayList<String> pathList = new ArrayList<String>();
						pathList.add(file.getPath());
						intent.putExtra("image_urls", pathList);
						intent.putExtra("image_index", 0);
						CheckCrmRecordActivity.this.startActivity(intent);
					} else {
						FileUtils.openFile(file, context);
					}
				} catch (Exception e) {
					UIToolKit.showToastShort(context, "请下载文件");
					e.printStackTrace();
				}
			}

		});

		lv_enclosure.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});
	}

	/**
	 * Runs on every return to the screen, so the record's reviews, attachments and reminders are
	 * reloaded after the edit or review screens close.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
		
		ThreadPool.runMethod(thread01);
		
		ThreadPool.runMethod(thread02);
		
		ThreadPool.runMethod(thread03);
		// The address text was set from the record in initview, so an empty address hides the row
		// that opens the map.
		if (tv_address.getText().toString().equals("")) {
			rl_locateaddress.setVisibility(View.GONE);	
		}else {
			rl_locateaddress.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Registers this activity under clsName in both protocol event maps; removeProtocol undoes
	 * this in onPause, so the registration only lasts while the screen is in the foreground.
	 */
	private void addProtocol() {
		app.enterprise.manageCrmMessage.event.put(clsName, this);
		app.enterprise.manageCrmMessageReview.event.put(clsName, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		removeProtocol();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 2) {
			setResult(1);
			finish();
		}
	}

	private void removeProtocol() {
		app.enterprise.manageCrmMessage.event.remove(clsName);
		app.enterprise.manageCrmMessageReview.event.remove(clsName);
	}

	/**
	 * Both objects arrive as Serializable extras. initview and later handlers use crmMessage
	 * without a null check, so the caller must supply "CrmMessage".
	 */
	private void setData() {
		crmMember = (CrmMember) getIntent().getSerializableExtra("CrmMember");
		crmMessage = (CrmMessage) getIntent().getSerializableExtra("CrmMessage");
	}
	private void setCanlookWarn(boolean iswarn) {
		if (iswarn) {
			iv_warn.setVisibility(View.VISIBLE);
		}else {
			iv_warn.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Tapping the message text opens ExecutorView with that text, and the title bar's right button
	 * opens the popup menu.
	 */
	private void setAction() {
	
		tv_msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(CheckCrmRecordActivity.this, ExecutorView.class);
				i.putExtra("ExecutorViewTag", tv_msg.getText().toString());
				startActivity(i);
			}
		});
		tp.right.setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						popupMenu.showAsDropDown(v);
					}
				});

		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Position 0 opens the edit screen for a result; position 1 asks for
						// confirmation before deleting. The menu is dismissed for any position.
						switch (position) {
						case 0:
							Intent intent = new Intent(context, EditCrmRecordActivity.class);
							Bundle bd = new Bundle();
							bd.putSerializable("CrmMessage", crmMessage);
							bd.putSerializable("CrmMember", crmMember);
							intent.putExtras(bd);
							startActivityForResult(intent, 2);
							break;
						case 1:
							SysDialogToolKit.ShowInfoBuilder(
									context,
									"提示",
									"是否要删除本条记录?",
									"是",
									"",
									"否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 2 = delete
											crmMessage.setEdittype(2);
											// The edit type is set on the shared crmMessage object
											// itself; the outcome arrives in
											// OnManageCrmMessageResponse.
											app.enterprise.manageCrmMessage.sendManageCrmMessageRequest(umid, orgid,crmMessage);
										}
									}, null, null);
						}
						popupMenu.dismiss();
					}
				});
		
		
		AdapterView.OnItemSelectedListener click = new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);   
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS); 
			} 
		};
	
		rl_locateaddress.setOnClickListener(this);
		rl_ok.setOnClickListener(this);
		rl_view.setOnClickListener(this);
		rl_read.setOnClickListener(this);
	}

	private void initview() {

		// act was set to this in onCreate just before, so the title panel gets this activity.
		tp = new TitlePanel(CheckCrmRecordActivity.act);
		tp.setTtile("查看记录");
		tp.left.setText("查看客户");		
		
		tp.setRight(R.drawable.x_bg_btn_more);
		
		popupMenu = new PopupMenu(context, getMenuList());
        
		tv_show_time = (TextView) findViewById(R.id.tv_show_time);
		tv_msg = (TextView) findViewById(R.id.tv_msg);//留言内容
		tv_msg.setText(crmMessage.getMsg());
		Calendar cal = Calendar.getInstance();
		// getRuntime is read as epoch milliseconds, matching the millisecond arithmetic in handler
		// case 5.
		cal.setTimeInMillis(crmMessage.getRuntime());
		tv_show_time.setText(long2Calender(cal));
		lv_enclosure = (SwipeMenuListView) findViewById(R.id.lv_enclosure);
		lv_review = (ListView) findViewById(R.id.lv_review);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address.setText(crmMessage.getAddress());//位置文本
		rl_locateaddress = (RelativeLayout) findViewById(R.id.rl_locateaddress);
		tv_warntime = (TextView) findViewById(R.id.tv_warntime);
		iv_warn = (ImageView) findViewById(R.id.iv_warn);
		rl_enclosure_review = (RelativeLayout) findViewById(R.id.rl_enclosure_review);
		rl_ok = (RelativeLayout) findViewById(R.id.rl_ok);
		rl_view = (RelativeLayout) findViewById(R.id.rl_view);
		rl_read = (RelativeLayout) findViewById(R.id.rl_read);
	}

	/**
	 * Formats as year.month.day, then the weekday, then hour:minute. Calendar months are
	 * zero-based, so one is added; the minute is zero-padded but the hour is not, so hour 9 and
	 * minute 5 give "9:05".
	 */
	private String long2Calender(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		String week = null;
		// Calendar numbers weekdays from 1 for Sunday through 7 for Saturday; with any other value
		// the weekday would print as "null".
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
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
			default:
				break;
		}
		String dateStr = year + "." + month + "." + day + "  " + week + "  "+ hour + ":" + (minute<10?("0"+minute):minute);
		return dateStr;
		
	}
	
	/**
	 * The order matters: the popup listener treats position 0 as edit and position 1 as delete.
	 */
	private List<PopupMenu.MenuBean> getMenuList() {
    	List<PopupMenu.MenuBean> list = new ArrayList<PopupMenu.MenuBean>(6); 
        PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_edit, "编辑记录");
        PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_del, "删除记录");
		list.add(mb1);
		list.add(mb2);
		return list;
    }
	
	/**
	 * Built while the activity is constructed, so it handles messages on the main thread. Worker
	 * threads and protocol callbacks send codes here instead of touching views themselves.
	 */
	public Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				UIToolKit.showToastShort(context, "删除成功");
				finish();
				break;
			case 2:
				adapter = new CrmEnclosureAdapter(CheckCrmRecordActivity.this.context, list,true);
				lv_enclosure.setAdapter(adapter);
				break;
			case 3://评论列表
				if (reviewlist.size() > 0) {
					rl_enclosure_review.setVisibility(View.VISIBLE);
				}else{
					rl_enclosure_review.setVisibility(View.GONE);
				}
				reviewAdapter = new CrmReviewAdapter(context, reviewlist);
				lv_review.setAdapter(reviewAdapter);
				break;
			case 4:
				ThreadPool.runMethod(thread02);
				break;
			case 5://提醒列表 查询提醒
				setCanlookWarn(true);
				// Example: a runtime of 10,000,000 ms and a reminder at 8,200,000 ms give a lead
				// time of 1,800,000 ms, which sets isSelectThirty. Lead times that match none of
				// the six presets are ignored.
				for (int i = 0; i < timelist.size(); i++) {
					selectlist.add(crmMessage.getRuntime() - timelist.get(i));
				}
				for (int i = 0; i < selectlist.size(); i++) {
					if (selectlist.get(i) == 300L * 1000L) {
						isSelectFive = true;
					}else if (selectlist.get(i) == 600L * 1000L) {
						isSelectTen = true;
					}else if (selectlist.get(i) == 1800L * 1000L) {
						isSelectThirty = true;
					}else if (selectlist.get(i) == 3600L * 1000L) {
						isSelectOneHour = true;
					}else if (selectlist.get(i) == 86400L * 1000L) {
						isSelectOneDay = true;
					}else if (selectlist.get(i) == 259200L * 1000L) {
						isSelectThreeDay = true;
					}
				}
				tv_warntime.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
				break;
			case 6:
				// Case 6 can come from the delayed timeout or from a failed response, so any
				// queued copy is dropped to show only one retry dialog per attempt.
				removeMessages(6);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				setTimeOutBuildShowok();
				break;
			case 7:
				removeMessages(7);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				setTimeOutBuildShowread();
				break;
			case 8://点评成功刷新点评列表
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ThreadPool.runMethod(thread01);
				break;
			default:
				break;
			}
		}

		// Joins the labels of the set flags with commas, always in order from shortest to longest,
		// and adds a suffix; for example, five minutes and one hour give "5分钟,1小时前". It returns an
		// empty string when no flag is set.
		private CharSequence setWarnTime(boolean isSelectFive2,
				boolean isSelectTen2, boolean isSelectThirty2,
				boolean isSelectOneHour2, boolean isSelectOneDay2,
				boolean isSelectThreeDay2) {
			StringBuffer builder = new StringBuffer();
			if (isSelectFive2) {
				if (builder.length() == 0) {
					builder.append("5分钟");
				}else {
					builder.append(",5分钟");
				}
			}
			if (isSelectTen2) {
				if (builder.length() == 0) {
					builder.append("10分钟");
				}else {
					builder.append(",10分钟");
				}
			}
			if (isSelectThirty2) {
				if (builder.length() == 0) {
					builder.append("30分钟");
				}else {
					builder.append(",30分钟");
				}
			}
		
			if (isSelectOneHour2) {
				if (builder.length() == 0) {
					builder.append("1小时");
				}else {
					builder.append(",1小时");
				}
			}
			if (isSelectOneDay2) {
				if (builder.length() == 0) {
					builder.append("1天");
				}else {
					builder.append(",1天");
				}
			}
			if (isSelectThreeDay2) {
				if (builder.length() == 0) {
					builder.append("3天");
				}else {
					builder.append(",3天");
				}
			}
			if (builder.toString().equals("")) {
				return "";
			}
			return builder.append("前").toString();
		}
	};
	/**
	 * Reads the record's reviews under crmLock and then posts code 3. reviewlist is written on the
	 * worker thread and read on the main thread only after that message arrives.
	 */
	Thread thread01 = new Thread() {

		public void run() {
			synchronized (MyApp.myApp.crmLock) {
				OrgCrmMsgReviewAdapter msgreview = new OrgCrmMsgReviewAdapter(context);
				msgreview.open();
				reviewlist = msgreview.queryall(crmMessage.getPackid());
				msgreview.close();
			}
			
			hd.sendEmptyMessage(3);
		}
	};
	/**
	 * Same pattern for attachments: it loads them by packid under the lock, then code 2 builds a
	 * new adapter from the loaded list.
	 */
	Thread thread02 = new Thread() {

		public void run() {
			synchronized (app.crmLock) {
				OrgCrmMsgEnclosureAdapter crmenclosure = new OrgCrmMsgEnclosureAdapter(context);
				crmenclosure.open();
				list = crmenclosure.QueryAllFromPackId(crmMessage.getPackid());
				crmenclosure.close();
			}
			hd.sendEmptyMessage(2);
		}
	};
	/**
	 * Posts code 5 only when reminders exist, so records without reminders keep the icon hidden
	 * and the label empty.
	 */
	Thread thread03 = new Thread() {

		public void run() {
			synchronized (MyApp.myApp.crmLock) {
				OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(
						context);
				warnDB.open();
				timelist = warnDB.QueryWarnTime(crmMessage.getPackid());
				warnDB.close();
			}
			if (timelist != null && timelist.size() != 0) {
				hd.sendEmptyMessage(5);
			}

		}
	};

	/**
	 * Only a successful delete response is acted on. The record's rows are removed by packid from
	 * the message, attachment, reminder and review tables, taking the lock once per table, and
	 * then code 1 shows a toast and closes the screen on the main thread.
	 */
	@Override
	public void OnManageCrmMessageResponse(int umid, int result, int orgid,
			String packid, long editdate,int iswarn, int iedittype) {
		
		if (result == 0) {
			switch (iedittype) {
			case 2: // delete
				synchronized (app.crmLock) {
					//清除 CrmMessage 数据库表
					OrgCrmMsgAdapter crmmsg = new OrgCrmMsgAdapter(context);
					crmmsg.open();
					crmmsg.deleteMsgFromPackid(packid);
					crmmsg.close();
				}
				synchronized (app.crmLock) {
					//清除 enclosure 数据库表
					OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(context);
					enclosureDB.open();
					enclosureDB.deleteEnclosureFromPackid(packid);
					enclosureDB.close();
				}
				synchronized (app.crmLock) {
					//清除 Warns 数据库表
					OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(context);
					warnDB.open();
					warnDB.deleteDataFromPackid(packid);
					warnDB.close();
				}
				synchronized (app.crmLock) {
					//清除 Review 数据库表
					OrgCrmMsgReviewAdapter reviewDB = new OrgCrmMsgReviewAdapter(context);
					reviewDB.open();
					reviewDB.deleteDataFromId(packid);
					reviewDB.close();
				}
				hd.sendEmptyMessage(1);
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * Like and read follow the same steps: set content, show the progress dialog only while act is
	 * set, send the review with the member's userid and the record's packid, and schedule a
	 * timeout of 10*1000 ms.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.rl_ok) {//点赞
			content = "[赞]";
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
			}
			mProgressDialog.setTitle("提示");
			mProgressDialog.setMessage("正在保存...");
			if (act != null) {
				mProgressDialog.show();
			}
			app.enterprise.manageCrmMessageReview.sendManageCrmMessageReviewRequest(umid, orgid,crmMember.getUserid(),crmMessage.getPackid(),content,0);
			hd.sendEmptyMessageDelayed(6, 10*1000);
		} else if (i == R.id.rl_view) {//新增点评
			Intent view = new Intent(context, CrmReviewActivity.class);
			Bundle bd = new Bundle();
			bd.putSerializable("CrmMember", crmMember);
			bd.putSerializable("CrmMessage", crmMessage);
			view.putExtras(bd);
			startActivity(view);
		} else if (i == R.id.rl_read) {//阅过
			content = "[阅过]";
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
			}
			mProgressDialog.setTitle("提示");
			mProgressDialog.setMessage("正在保存...");
			if (act != null) {
				mProgressDialog.show();
			}
			app.enterprise.manageCrmMessageReview.sendManageCrmMessageReviewRequest(umid, orgid,crmMember.getUserid(),crmMessage.getPackid(),content,0);
			hd.sendEmptyMessageDelayed(7, 10*1000);
		} else if (i == R.id.rl_locateaddress) {//查看地址
			Intent address = new Intent();
			// When both coordinates are exactly zero, a different map screen is chosen; both
			// screens receive the same three extras.
			if (crmMessage.getLatitude() == 0.0 && crmMessage.getLongitude() == 0.0) {
				address.setClass(context, CrmAddressWatchActivity.class);
			}else{
				address.setClass(context, CrmAddressWatchTwoActivity.class);
			}
			address.putExtra("myLatitude",crmMessage.getLatitude());
			address.putExtra("myLongitude",crmMessage.getLongitude());
			address.putExtra("addressinfo",crmMessage.getAddress());
			startActivity(address);
		}
	}

	/**
	 * Both pending timeouts are cancelled first. On success the review row is stored with the
	 * content sent and the times from the response, and code 8 dismisses the dialog and reloads
	 * the reviews. On failure the matching timeout code is sent at once, so the retry dialog
	 * appears without waiting.
	 */
	@Override
	public void OnManageCrmMessageReviewResponse(int umid, int result,
			int orgid, CrmReviewMsg crmReviewMsg) {
		hd.removeMessages(6);
		hd.removeMessages(7);
		if (result == 0) {
			synchronized (app.crmLock) {
				// 界面刷新view
				// 插入数据库
				OrgCrmMsgReviewAdapter msgreview = new OrgCrmMsgReviewAdapter(CheckCrmRecordActivity.act);
				msgreview.open();
				msgreview.insertData(orgid,umid,crmMember.getUserid(),crmMessage.getPackid(),crmReviewMsg.getReviewpackid(),umid,content,crmReviewMsg.getCreatetime(),crmReviewMsg.getEdittime(),
						0);
				msgreview.close();
			}

			hd.sendEmptyMessage(8);
		} else {
			hd.sendEmptyMessage("[赞]".equals(content) ? 6 : 7);
		}
	
	}
	
	/**
	 * Retry calls performClick on the same button, which repeats the whole send flow, including a
	 * new ten-second timeout.
	 */
	protected void setTimeOutBuildShowok() {
		if (act != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("提示");
			b.setMessage("操作超时，是否重试？");
			b.setNegativeButton("取消", null);
			b.setNeutralButton("重试", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rl_ok.performClick();
				}
			});
			b.show();
		}
	}
	protected void setTimeOutBuildShowread() {
		if (act != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("提示");
			b.setMessage("操作超时，是否重试？");
			b.setNegativeButton("取消", null);
			b.setNeutralButton("重试", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rl_read.performClick();
				}
			});
			b.show();
		}
	}

}
