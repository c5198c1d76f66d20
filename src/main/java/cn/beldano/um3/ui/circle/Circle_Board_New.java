/*
 * Runs the settings screen for one chat group: member avatars, member count, name, creator,
 * notice, sound switch, clearing local history, and quitting or dismissing the group. onCreate
 * reads the CircleBean from the intent extra "circleBean" and builds the views. onResume registers
 * this activity on the app's shared protocol objects, asks for the group notice and reloads
 * members from the local database; onPause removes the registration. Network callbacks post
 * what-codes to the handler hd, which does the UI and database work on the main thread. Quit and
 * dismiss post a delayed timeout message 6 before the request is sent, and the reply removes it.
 */
package cn.beldano.um3.ui.circle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.ExecutorView;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.notice.Protocal_GetGroupNotice;
import cn.beldano.enterprise.toolkit.CircularImageView;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.view.CrmTagDialog;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.circle.Protocol_CancleCircle;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_QuitCircle;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Circle_Board_New extends BaseActivity implements Protocol_QuitCircle.EventHandler,
		Protocol_GetOneCircleAllMember.EventHandler, Protocol_CancleCircle.EventHandler
		, View.OnClickListener, Protocol_CircleRename.EventHandler, Protocal_GetGroupNotice.OnResponseGroupNoticeListener{

	/**
	 * Static handle set in onCreate and onResume and cleared in onPause and onDestroy, so it is
	 * non-null only while the screen is in the foreground; onCancleCircle posts through it for
	 * type 1.
	 */
	public static Circle_Board_New act;
	/**
	 * Unlike act, this stays set from onCreate until onDestroy, so it can still serve as the
	 * Intent context while the screen is paused.
	 */
	public static Circle_Board_New act1;
	/**
	 * Key under which this activity is stored in every protocol listener map; a second instance of
	 * this class would replace the first one's entry.
	 */
	private String clsName = null;
	private CheckBox cb_voice;// 消息提示开关复选框
	private Button board;
	private CircleDB circledb;
	private CircleMemberDB cmdb;
	private TitlePanel tp;
	private List<CircleMember> list;
	private MyApp app;
	private TextView tv_membercount;
	private String circlename = null;
	private TextView tv_circle_name;
	private RelativeLayout rl_membercount;
	private RelativeLayout rl_circle_name;
	private RelativeLayout rl_circle_manage;
	private RelativeLayout rl_clear;
	private LinearLayout ln_entermember;// 群成员按钮布局
	
	private FlowLayout fl_member;
	private TextView tv_name_sanjiao;
	private TextView tv_name;
	private StaffInfoBean bean;
	private CrmTagDialog dialog;
	/**
	 * Member tiles now in fl_member, without the trailing add tile; add() caps it at 8 and uses
	 * its size as the add tile's index.
	 */
	private List<Editable> data;
	private Context mContext;
	private boolean isFromCircleChat;
	/**
	 * The group shown on this screen; initview and the handlers read it directly, so the intent
	 * must carry it, and handler case 7 replaces it.
	 */
	private CircleBean cb;
	private TextView mTextGroupNotice;//群公告

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_board_new);
		app = MyApp.myApp;
		act = this;
		act1 = this;
		mContext = this;
		clsName = this.getClass().getSimpleName();
		circledb = new CircleDB(Circle_Board_New.this.mContext);
		data = new ArrayList<Circle_Board_New.Editable>();
		Intent intent = getIntent();
		isFromCircleChat = intent.getBooleanExtra("isFromCircleChat", false);

		cb = (CircleBean) getIntent().getSerializableExtra("circleBean");
		// initview must run first because setAction attaches listeners to the views that initview
		// looks up.
		initview();
		setAction();
	}
	private void setAction() {
		rl_membercount.setOnClickListener(this);
		rl_circle_name.setOnClickListener(this);
		rl_circle_manage.setOnClickListener(this);
		rl_clear.setOnClickListener(this);
		board.setOnClickListener(this);
		ln_entermember.setOnClickListener(this);
		
		cb_voice
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							setCircleSoundState(cb.getCircleid(),1);
						} else {
							setCircleSoundState(cb.getCircleid(),0);
						}
						// This re-applies the value the box already has; CompoundButton notifies
						// only on a real change, so the listener is not called again.
						cb_voice.setChecked(isChecked);
					}
				});
	}
	/**
	 * Queries the group row and posts message 8; case 8 does not read msg.obj and reloads the
	 * members for the current cb id instead.
	 */
	public void refreshCurrentPage(int circleID) {
		if(circledb ==null) circledb = new CircleDB(context);
		CircleBean cb = circledb.queryOneCircleByCircleId(circleID);
		Message msg = new Message();
		msg.obj =  cb;
		msg.what =  8;
		hd.sendMessage(msg);
	}
	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("群组设置");
		ln_entermember = (LinearLayout) findViewById(R.id.ln_entermember);
		fl_member = (FlowLayout) findViewById(R.id.fl_member);
		rl_membercount = (RelativeLayout) findViewById(R.id.rl_membercount);
		rl_circle_name = (RelativeLayout) findViewById(R.id.rl_circle_name);
		rl_circle_manage = (RelativeLayout) findViewById(R.id.rl_circle_manage);
		rl_clear = (RelativeLayout) findViewById(R.id.rl_clear);
		tv_membercount = (TextView) findViewById(R.id.tv_membercount);
		// For the creator (type 1) the add tile goes in first, so add() can always find it at
		// index data.size(); with no members it sits at 0, and after the first member it moves to
		// 1.
		if(cb.getUserType()==1){
			Editable ea = new Editable(context);

			ea.setLast();
			fl_member.addView(ea.v);
		}
		tv_name_sanjiao = (TextView) findViewById(R.id.tv_name_sanjiao);
		tv_circle_name = (TextView) findViewById(R.id.tv_circle_name);
		tv_circle_name.setText(cb.getCircleName());
		tv_name = (TextView) findViewById(R.id.tv_name);
		// The creator is looked up by umid and organisation; if no row is found, tv_name keeps its
		// layout text and the manage row does nothing.
		bean = StaffInforBeanDao.queryOneByUmid(cb.getCreateumid(), orgid);
		if(bean!=null){
			tv_name.setText(bean.getName());
		}
		mTextGroupNotice = (TextView) findViewById(R.id.notice_text_circle_board_new);
		// Passes the notice text currently shown to ExecutorView under the key "ExecutorViewTag".
		mTextGroupNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Circle_Board_New.this,
						ExecutorView.class);
				i.putExtra("ExecutorViewTag", ((TextView)view).getText().toString());
				startActivity(i);
			}
		});
		cb_voice = (CheckBox) findViewById(R.id.cb_voice);// 消息提示开关复选框
		// getCircleSoundState returns false only for a stored 1, so the negation checks the box
		// only in that case; a group with no stored value starts unchecked.
		cb_voice.setChecked(!getCircleSoundState(cb.getCircleid()));
		board = (Button) findViewById(R.id.board);
		// Type 0 is an ordinary member, who can only quit; type 1 can dismiss the group and gets
		// the arrow beside the name. Any other type keeps the layout's button text.
		if (cb.getUserType() == 0) {
			tv_name_sanjiao.setVisibility(View.GONE);
			board.setText("退出群组");
		} else if (cb.getUserType() == 1) {
			board.setText("解散群组");
			tv_name_sanjiao.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onQuitCircle(int type, int result, int circleId, int umid,
			int edittype, String phone) {
		// The answer to this screen's quit (type 2 is a push about someone else) cancels the
		// pending timeout message 6; result 0 removes the circle locally like a dismissal.
		if (type == 2 || circleId != cb.getCircleid()) {
			return;
		}
		hd.removeMessages(6);
		hd.sendEmptyMessage(result == 0 ? 3 : 4);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		act = null;
		act1 = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are registered here and removed in onPause, so the protocol objects can reach
		// this activity only while it is in the foreground.
		addProtocol();
		app.groupNotice.sendGroupNoticeRequest(cb.getCircleid(), umid);
		act = this;
		act1 = this;
		cmdb = new CircleMemberDB(act);
		// Database reads and writes on this screen take app.msgLock so they do not run at the same
		// time as other holders of that lock.
		synchronized (app.msgLock) {
			cmdb.open();
			list = cmdb.queryAllByCircleID("" + cb.getCircleid());
			cmdb.close();
		}
		// The count shown is the number of local member rows; case 7 shows the server's usercount
		// instead.
		tv_membercount.setText(list.size() + "人");
		// add() skips umids already in data, so calling this on every resume does not duplicate
		// tiles.
		setMemberList(list);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * What-codes: 0 rename done, 3 quit or dismiss succeeded, 4 failed, 5 not the creator, 6
	 * timeout, 7 new group bean, 8 reload members.
	 */
	public Handler hd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				Logger.i("songCirCle", "CirCle Quit");
				UIToolKit.showToastShort(context, (cb.getUserType() == 0 ? "退出" : "解散")
						+ tv_circle_name.getText().toString() + "群组成功");
				// On success the group's messages, its group row and its member rows are deleted
				// locally, then any open chat screen is closed and this screen finishes.
				CircleMessagesDB cmsgdb1 = new CircleMessagesDB(context);
				cmsgdb1.open();
				cmsgdb1.deleteOneCircleDataByCircleId(cb.getCircleid());
				cmsgdb1.close();
				circledb.open();
				circledb.deleteOneCircle("" + cb.getCircleid());
				circledb.close();
				cmdb.open();
				cmdb.deleteOneCircleData(cb.getCircleid());
				cmdb.close();
				closeChat();
				Circle_Chat.isCircleAdminDelAllChatLog = true;
				Circle_Board_New.this.finish();
				/* 将IS_HAVE_NEW设为true，返回到消息列表时进行刷新 */
				if (MessageActivity_Ver3.act != null) {
					MessageActivity_Ver3.isHaveNew = true;
				}

				break;
			/* 更改群名称成功 */
			case 0: {
				// Drops any further queued rename messages, so a burst of replies updates the
				// database and toasts once.
				removeMessages(0);
				CircleDB cdb = new CircleDB(Circle_Board_New.this.context);
				synchronized (app.msgLock) {
					cdb.open();
					// circlename holds the last name submitted from the dialog, so the name stored
					// here is that one, not one sent by the server.
					cdb.updateCircleNamebyCircleId(cb.getCircleid(),
							circlename);
					cdb.close();
				}
				UIToolKit.showToastShort(context, "群组名称修改完成");
				tv_circle_name.setText(circlename);
			}
				break;

			case 4:
				UIToolKit.showToastShort(context, (cb.getUserType() == 0 ? "退出" : "解散") + "群组失败,请稍后重试");
				// Re-enables the button so the user can try again after a failure.
				board.setEnabled(true);
				break;
			case 5:
				UIToolKit.showToastShort(context, "抱歉此群组不是由你创建,你不能解散");
				break;
			case 6:
				UIToolKit.showToastShort(context, "服务器响应超时,请稍后重试");
				board.setEnabled(true);
				break;

			case 7: {
				cb = (CircleBean) msg.obj;
				tv_membercount.setText(cb.getUsercount() + "人");
			}
				break;
			case 8: {
				cmdb = new CircleMemberDB(act);
				synchronized (app.msgLock) {
					cmdb.open();
					list = cmdb.queryAllByCircleID("" + cb.getCircleid());
					cmdb.close();
				}
				tv_membercount.setText(list.size()  + "人");
				setMemberList(list);
			}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The same clsName key is used in all five maps, so removeProtocol can remove exactly these
	 * entries.
	 */
	private void addProtocol() {
		app.quitcircle.ehMap.put(clsName, this);
		app.getcirclemember.ehMap.put(clsName, this);
		app.canclecircle.ehMap.put(clsName, this);
		app.circlerename.ehMap.put(clsName, this);
		app.groupNotice.mGroupNoticeMap.put(clsName, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		act = null;
	}
	/**
	 * An empty list adds nothing; tiles already shown are kept.
	 */
	public void setMemberList(List<CircleMember> StaffList) {
		if (StaffList.size()>0) {
			for (CircleMember bean : StaffList) {
					add(bean);
			}
		}
	}
	private void removeProtocol() {
		app.quitcircle.ehMap.remove(clsName);
		app.getcirclemember.ehMap.remove(clsName);
		app.canclecircle.ehMap.remove(clsName);
		app.circlerename.ehMap.remove(clsName);
		app.groupNotice.mGroupNoticeMap.remove(clsName);
	}

	@Override
	public void onGetAllCircleMember(int result, List<Object> memberlist,
			int circleId, int version) {
	}

	@Override
	public void onCancleCircle(int type, int result, int circleId,
			int createumid, String txt) {
		// The timeout is cancelled for every reply. For type 0, result 0 posts 3, 1 posts 4 and 2
		// posts 5; any other result posts nothing.
		hd.removeMessages(6);
		if (type == 0) {
			/* 将IS_HAVE_NEW设为true，返回到消息列表时进行刷新 */
			MessageActivity_Ver3.isHaveNew = true;
			switch (result) {
			case 0: {
				Message msg = hd.obtainMessage();
				msg.what = 3;
				msg.sendToTarget();
			}
				break;
			case 1: {
				Message msg4 = hd.obtainMessage();
				msg4.what = 4;
				msg4.sendToTarget();
			}
				break;
			case 2: {
				Message msg5 = hd.obtainMessage();
				msg5.what = 5;
				msg5.sendToTarget();
			}
				break;
			}
		} else if (type == 1) {
			// Type 1 goes through act, which is null while paused, so in that case nothing is
			// posted.
			if (act != null) {
				act.hd.sendEmptyMessage(3);
			}

		}
	}

	/**
	 * Stores one int per group in the private preferences file "circlesound", keyed by the decimal
	 * group id; commit writes it before returning.
	 */
	private void setCircleSoundState(int circleid, int state) {
		SharedPreferences sp;
		sp = getSharedPreferences("circlesound", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(String.valueOf(circleid), state);
		edit.commit();
	}

	/**
	 * Returns false only when the stored value is 1; a missing key reads as 0 and gives true.
	 */
	private boolean getCircleSoundState(int circleid) {
		boolean tag = true;
		SharedPreferences sp;
		sp = getSharedPreferences("circlesound", MODE_PRIVATE);
		int state = sp.getInt(String.valueOf(circleid), 0);
		Logger.log("circleboard_new getCircleSoundState:" + state);
		if (state == 1) {
			tag =  false;
		}
		return tag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_entermember:
			break;
		case R.id.rl_membercount:
			// act1 is used as the context because it stays set even while act is null.
			Intent intent1 = new Intent(act1,
					Circle_AdminMember.class);
			intent1.putExtra("mode", false);
			intent1.putExtra("isnew", false);
			intent1.putExtra("circleId", cb.getCircleid());
			intent1.putExtra("version", cb.getVersion());
			intent1.putExtra("role", cb.getUserType()); // 用户在群组中的角色，0，普通成员，1：管理员
			intent1.putExtra("usercount", cb.getUsercount());
			intent1.putExtra("circletype", cb.getCircletype());// 是逍遥圈还是多人聊天的群组
			intent1.putExtra("circlename", cb.getCircleName());
			intent1.putExtra("grouptype", "群组");
			startActivity(intent1);
			break;
		case R.id.rl_circle_name:
			// Only the creator may rename; for other users a tap on this row does nothing.
			if(cb.getUserType()==1){
				dialog = new CrmTagDialog(context);
				dialog.setTitle("修改群组名称");
				final EditText editText = dialog.getEditText();
				editText.setText(tv_circle_name.getText().toString());
				// The listener set as positive only closes the dialog; the one set as negative
				// checks the input and sends the rename.
				dialog.setOnPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a fully empty string is refused; text made only of spaces is sent.
						if(editText.getText().toString().equals("")){
							UIToolKit.showToastShort(context, "输入不能为空");
						}else{
							circlename = editText.getText().toString();
							// The label changes only after onCircleRenamed reports success and the
							// handler runs case 0.
							app.circlerename.RenameRequestSubmit(cb.getCircleid(), 0, editText.getText().toString());
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
			break;
		case R.id.rl_circle_manage:
			// Without a staff record for the creator there is no card to open.
			if (bean == null) {
				break;
			}
			Intent pcard = new Intent(mContext, Personal_Card.class);
			pcard.putExtra(Personal_Card.TARGET, "enterprise");
			pcard.putExtra("phone", bean.getPhone());
			pcard.putExtra("clickgroupno", bean.getGroupNo());
			pcard.putExtra("staff", bean);
			pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
			MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card, bean.getName(), bean.getPhone(), bean.getUmid(), "enterprise", false);
			break;
		case R.id.rl_clear:
			// Clearing deletes only the local messages of this group; the group and its members
			// stay.
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(R.string.prompt);
			ad.setMessage("你确定要删除“" + tv_circle_name.getText() + "”群组的所有聊天记录吗?");
			ad.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CircleMessagesDB cmsgdb = new CircleMessagesDB(
									context);
							cmsgdb.open();
							cmsgdb.deleteOneCircleDataByCircleId(cb.getCircleid());
							cmsgdb.close();
							Circle_Chat.isCircleAdminDelAllChatLog = true;
						}
					});
			ad.setNegativeButton(R.string.cancel, null);
			ad.show();
			break;
		case R.id.board:
			if (cb.getUserType() == 0) {
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle(R.string.prompt);
				ab.setMessage("你确定要退出\"" + tv_circle_name.getText()
						+ "\"群组?");
				ab.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only connection state 2 lets the request go; in any other state
								// a toast is shown and the button stays enabled.
								if (app.connNotificationState != 2) {
									app.showNoConnectToast(context);
									return;
								}
								// Disabled so a second request cannot be sent before a reply or
								// the timeout enables it again.
								board.setEnabled(false);
								Message msg = hd.obtainMessage();
								msg.arg1 = 6;
								msg.what = 6;
								// If no reply arrives within 10 s (10 * 1000 ms), message 6 shows
								// a timeout toast and enables the button again. onQuitCircle
								// removes this pending message before it handles a reply, so it
								// is posted before the request.
								hd.sendMessageDelayed(msg, 10 * 1000);
								// If sending throws, the error is only printed; the pending
								// message 6 still re-enables the button after 10 s.
								try {
									app.quitcircle.quitCircle(0,
											cb.getCircleid());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				ab.setNegativeButton(R.string.cancel, null);
				ab.show();
			} else {
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle(R.string.prompt);
				ab.setMessage("你确定要解散\"" + tv_circle_name.getText()
						+ "\"群组?");
				ab.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (app.connNotificationState != 2) {
									app.showNoConnectToast(context);
									return;
								}
								board.setEnabled(false);
								Message msg = hd.obtainMessage();
								msg.arg1 = 6;
								msg.what = 6;
								// Same 10 s timeout as the quit path; onCancleCircle removes it
								// when a reply arrives.
								hd.sendMessageDelayed(msg, 10 * 1000);
								try {
									app.canclecircle.cancleCircle(0,
											cb.getCircleid(), "");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				ab.setNegativeButton(R.string.cancel, null);
				ab.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCircleRenamed(int umId, int circleId, int packId, int result) {
		//result0成功
		if(result==0){
			hd.sendEmptyMessage(0);
		}
	}
	/**
	 * Finishes the group chat screen if one is open, so the user does not return to a group that
	 * was just removed.
	 */
	public void closeChat() {
		if (Circle_Chat.chatAct != null) {
			Logger.v("chatAct finish");
			Circle_Chat.chatAct.finish();
		} else {
			Logger.v("chatAct null");
		}
	}
	/* 加入一个图标 */
	public void add(CircleMember bean) {
		// Shows at most 8 member tiles; with 8 already shown or a duplicate umid, nothing changes.
		// Without a cached icon the tile shows the name and a background picked by the last
		// character modulo 6. For example, '三' is 19977, and 19977 % 6 = 3 gives ran04; an empty
		// name uses seed 0 and gets ran01. A char is never negative, so the remainder is always 0
		// to 5.
		boolean isExist = false;
		if (data.size() < 8) {
			for (Editable sea : data) {
				if (sea.umid == bean.getUserumid()) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				Editable ea = new Editable(context);
				ea.umid = bean.getUserumid();
				ea.type = bean.getUsertype();
				ea.content = bean.getContent();
				Bitmap bm = MyApp.myApp.iconLoader.getIcon(ea.umid);
				if(bm!=null){
					ea.member_icon.setImageBitmap(bm);
				}else{
					ea.member_icon.setText(bean.getName());
					String hh = bean.getName();
					int length = hh.toCharArray().length;
					int colorSeed = 0;
					if(length==0){
						colorSeed = 0; 
					}else{
						colorSeed = hh.toCharArray()[hh.toCharArray().length-1];
					}
	
					switch(colorSeed%6){
					case 0:
						ea.member_icon.setImageResource(R.drawable.ran01);
						break;
					case 1:
						ea.member_icon.setImageResource(R.drawable.ran02);
						break;
					case 2:
						ea.member_icon.setImageResource(R.drawable.ran03);
						break;
					case 3:
						ea.member_icon.setImageResource(R.drawable.ran04);
						break;
					case 4:
						ea.member_icon.setImageResource(R.drawable.ran05);
						break;
					case 5:
						ea.member_icon.setImageResource(R.drawable.ran06);
						break;
					default:
						ea.member_icon.setImageResource(R.drawable.ran01);
						break;
						
					}
					
				}
				if(cb.getUserType()!=0){
					// Takes out the add tile at index data.size() so the new member goes before
					// it; the tile is appended again below.
					fl_member.removeViewAt(data.size());
				}
				data.add(ea);
				
				fl_member.addView(ea.v);
				if(cb.getUserType()!=0){
					Editable ea1 = new Editable(context);
					ea1.setLast();
					fl_member.addView(ea1.v);
				}
			}
		}
	}
	/**
	 * Inner class, so each tile reads the outer cb and starts activities through this activity.
	 */
	public class Editable {
		public int umid;
		public int type;
		public boolean canDelete = true;
		public boolean isLast = false;
		Context context;
		 public CircularImageView member_icon;
		public View v;
		private String content;
		/**
		 * Turns this tile into the add-member button: it shows the add icon and can never be
		 * deleted.
		 */
		public void setLast() {
			member_icon.setImageResource(R.drawable.add_circle_member);
			isLast = true;
			canDelete = false;

		}
		public Editable(Context context) {
			this.context = context;
			init();
		}

		private void init() {
			v = LayoutInflater.from(context).inflate(
					R.layout.lx_item_checkmember, null);
			member_icon = (CircularImageView) v.findViewById(R.id.member_icon);

			
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the add tile responds to a tap; it opens member selection for this
					// group with request code 1. onActivityResult only calls super, and the member
					// list is reloaded in onResume on return.
					if (isLast) {
						Intent share = new Intent(context,EnterpriseMultiSelect.class);
						share.putExtra("mode", EnterpriseMultiSelect.MODE_ADDCIRCLEMEMBER);
						share.putExtra("id", cb.getCircleid());
						startActivityForResult(share,1);
						
					}
				}
			});
			
		}

	}

	@Override
	public void onResponseGroupNotice(String strJson, int groupId, int umId) {
		// Notices for other groups are ignored.
		if (cb.getCircleid() == groupId) {
			try {
				// An empty reply leaves the current text; a reply with no "gonggao" key shows the
				// default text.
				if (strJson.length() > 0) {
					JSONObject json = new JSONObject(strJson);
					final String noticeContent = json.optString("gonggao", "暂时没有群公告");
					// The reply comes on the connection's thread; the text is set on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							mTextGroupNotice.setText(noticeContent);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
