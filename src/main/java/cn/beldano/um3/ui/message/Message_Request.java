/*
 * Shows stored requests for one category, chosen by the "type" intent extra. Types 1 and 7 use
 * circle requests from queryCircleApplyData, and any other value uses card requests from
 * queryDataByState(0). Rows can be opened (type 2 only), deleted one by one on long press, or all
 * deleted from the title's right button; emptying a category also clears its unread entry in
 * MessageDBAdapter. Circle-apply protocol results arrive in onApplyAddedInCircleResult and are
 * posted to myhandle, which stores the new apply state and reloads the list. The activity
 * registers itself as an event handler under the key "Message_Request" in onResume and removes
 * itself in onPause and onDestroy.
 */
package cn.beldano.um3.ui.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.adapter.CircleRequestAdapter;
import cn.beldano.um3.adapter.MessageRequestAdapter;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.circle.Protocol_ApplyAddedInCircle;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/***
 * 请求Activity
 */
public class Message_Request extends Activity implements Protocol_ApplyAddedInCircle.EventHandler ,
		Protocol_PersonalCard_Message.EventHandler,IconLoader.IconListener{

	/**
	 * Points to the resumed instance. It is set in onCreate and onResume and cleared in onPause
	 * and onDestroy, so it is null whenever this activity is paused.
	 */
	public static Message_Request msgRequestAct = null;
	private MessageDBAdapter messageDB;
	Context context = this;
    TitlePanel tp;
    ListView list;
    MessageRequestAdapter mra;//名片消息
    CircleRequestAdapter cra;//圈子消息
    /**
     * Values 1 and 7 select the circle adapter cra, and any other value selects the card adapter
     * mra. Only 2 opens a card on item click.
     */
    public int type;
    MyApp myApp;
    
    /**
     * Row to scroll to after the next reload, or -1 for none, in which case the last row is shown.
     * These are static, so they outlive the instance while a card or dialog is in front.
     */
    public static int selecPos_circleRequest = -1;
    public static int selecPos_cardRequest = -1;
   
    ApplyMessageDetailDB applyMsgDB;
    CircleApply ca=new CircleApply();

	/**
	 * Dispatches on msg.arg1, not msg.what. 0 comes from protocol result type 3, 1 from type 2, 2
	 * from type 8, and 3 from a finished icon load.
	 */
	Handler myhandle=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0: {
				// agreetag is 0 when the adapter recorded an agree and 1 otherwise. It is stored
				// as the new apply state.
				int agreetag = 0;
				if (cra.isAgree == false) {
					agreetag = 1;
				}
				// 处理申请
				Logger.log("Message_Request agreetag：" + agreetag);		
				// Reads the row at cra.currentPos from the list as it stands before refreshList
				// replaces it.
				ca=(CircleApply) cra.requestList.get(cra.currentPos);
				update(context, ca.getApplyumid(), ca.getApplycircleid(), agreetag,ca.getCirclemsgtype());						
				refreshList();
			}
				break;
			case 1:
				refreshList();
				break;
			case 2:{
				int agreetag = 0;
				if (cra.isAgree == false) {
					agreetag = 1;
				}
				ca=(CircleApply) cra.requestList.get(cra.currentPos);
				// Only rows whose circlemsgtype is 2 are updated by message key. Other rows leave
				// the list as it is.
				if(ca != null && ca.getCirclemsgtype() ==2){
					updateRec(context, agreetag, ca.getMsgkeyid());
					refreshList();
				}
			}
				break;
			case 3:
				if (type == 2 && mra != null) {
				}
				if (type == 1 && cra != null) {
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_request);
		
		myApp = MyApp.myApp;
		// Set before onResume runs, so the first onResume sees a non-null value and does not run
		// init a second time.
		msgRequestAct = this;
		applyMsgDB = new ApplyMessageDetailDB(this);
		messageDB = new MessageDBAdapter(this.context);
		// 设置消息读写状态
		type = getIntent().getIntExtra("type", 1);
		// Clears the unread count for this category in the message screen, if that screen exists.
		if (MessageActivity_Ver3.act != null) {
			MessageActivity_Ver3.act.resetRequestMsgCount(type);
		}
		init();
	}
	
	private void init(){
		// initView
		applyMsgDB.open();
		if (this.type == 1 || this.type == 7) {
			List<Object> list2 = applyMsgDB.queryCircleApplyData(this.type);
			cra = new CircleRequestAdapter(this.context, list2);
		} else {
			List<Object> list2 = applyMsgDB.queryDataByState(0);
			mra = new MessageRequestAdapter(this.context, list2);
		}
		applyMsgDB.close();

		tp = new TitlePanel(this);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				if (type == 2) {
					// Saved so the list can scroll back to this row when a reload follows on
					// return.
					selecPos_cardRequest = arg2;

					CircleApply ca = (CircleApply) mra.requestList.get(arg2);
					Intent intent = new Intent(context,Personal_Card.class);
					intent.putExtra(Personal_Card.TARGET,"infoswpae");
					intent.putExtra("data", ca);
					// 人脉MultiCardID
					intent.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.message));
					
					// The card is opened for the applicant's name, number and umid, with the
					// message tab as its path name.
					MultiCardUtils.goCard(context, intent, ca.getName(), ca.getNumber(), ca.getApplyumid());
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				// The position is copied into a final local so the dialog's listener can use it
				// after the long press returns.
				final int pos = arg2;
				AlertDialog.Builder builder = new AlertDialog.Builder(Message_Request.this);
				builder.setTitle(R.string.prompt); // 提示
				builder.setMessage(R.string.delete_message_prompt); // 内容
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						applyMsgDB.open();
						if (type == 1 || type == 7) {
							CircleApply ca = (CircleApply) cra.requestList.get(pos);
							// Rows are deleted by category and message date; card requests use
							// state 0 as their category. When none of that category remain, the
							// unread entry is removed, circles not shown are purged and isHaveNew
							// is raised.
							applyMsgDB.deleteOneData(type, ca.getMsgdate());
                            if (applyMsgDB.isEmptyByState(type)) {
								messageDB.open();
								messageDB.deleteDataNew(type);
								messageDB.close();

								// 将未显示的圈子删除
								CircleDB circledb = new CircleDB(context);
								circledb.open();
								circledb.deleteNotShowCircle();
								circledb.close();

								MessageActivity_Ver3.isHaveNew = true;
							}
							// After deleting row 3, row 2 is selected on reload. Deleting row 0
							// leaves -1, so the reload scrolls to the last row.
							if (pos > 0) {
								selecPos_circleRequest = pos - 1;
								Logger.log("pos:" + pos + " selecPos_circleRequest:" + selecPos_circleRequest);
							}
						} else {
							CircleApply ca = (CircleApply) mra.requestList.get(pos);
							applyMsgDB.deleteOneData(0, ca.getMsgdate());
							if (applyMsgDB.isEmptyByState(0)) {
								messageDB.open();
								messageDB.deleteDataNew(2);
								messageDB.close();
								MessageActivity_Ver3.isHaveNew = true;
							}
							if (pos > 0) {
								selecPos_cardRequest = pos - 1;
								Logger.log("pos:" + pos + " selecPos_cardRequest:" + selecPos_cardRequest);
							}
						}
						applyMsgDB.close();
						refreshList();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
				return true;
			}
		});
		// 点击事件，删除申请
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Message_Request.this);
				builder.setTitle(R.string.prompt); // 提示
				builder.setMessage("确定删除“" + tp.title.getText() + "”全部记录？"); // 内容
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (type == 1 || type == 7) {
							applyMsgDB.open();
							applyMsgDB.deletePartAll(type);
							applyMsgDB.close();
							messageDB.open();
							messageDB.deleteDataNew(type);
							messageDB.close();

							// 将未显示的圈子删除
							CircleDB circledb = new CircleDB(context);
							circledb.open();
							circledb.deleteNotShowCircle();
							circledb.close();

							// The adapter gets a new empty list instead of a database reload,
							// because every row of the category has just been deleted.
							cra.requestList = new ArrayList<Object>();
							cra.notifyDataSetChanged();
							MessageActivity_Ver3.isHaveNew = true;
						} else {
							applyMsgDB.open();
							applyMsgDB.deletePartAll(0);
							applyMsgDB.close();
							messageDB.open();
							messageDB.deleteDataNew(2);
							messageDB.close();
							mra.requestList = new ArrayList<Object>();
							mra.notifyDataSetChanged();
							MessageActivity_Ver3.isHaveNew = true;
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});

		// 相应类型标题和列表显示
		String title = "";
		// Only types 1, 2 and 7 get a title, an adapter and a restored selection.
		switch (this.type) {
		case 1:
			title = "圈子请求消息";
			list.setAdapter(cra);
			setCircleRequestSelectionPos();
			break;
		case 2:
			title = "名片请求消息";
			list.setAdapter(mra);
			setCardRequestSelectionPos();
			break;
		case 7:
			title = "群组请求消息";
			list.setAdapter(cra);
			setCircleRequestSelectionPos();
			break;
		default:
			break;
		}
		tp.setTtile(title);
		tp.right.setBackgroundResource(R.drawable.x_bg_btn_del);
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message_Request.this.finish();
			}
		});
	}

	/**
	 * Protocol type 2 only reloads, type 3 stores the new state through update, and type 8 stores
	 * it through updateRec. Any other type is ignored. Posting to myhandle moves the work onto the
	 * thread that created this activity.
	 */
	@Override
	public void onApplyAddedInCircleResult(int result, int circleid, CircleApply ca, int type, int applyUmid,
			String circename, String recommendname, int circletype, int recommendumid) {
		Log.i("Message_Request", "Message_Request result:" + result + " circleid:" + circleid + " type:" + type);
		
		if (type == 2) {
			Message msg = myhandle.obtainMessage();
			msg.arg1 = 1;
			msg.arg2 = result;
			msg.sendToTarget();
		} else if(type == 3) {
			Message msg = myhandle.obtainMessage();
			msg.arg1 = 0;
			msg.arg2 = result;
			msg.sendToTarget();
			
		} else if(type == 8){
			Message msg = myhandle.obtainMessage();
			msg.arg1 = 2;
			msg.arg2 = result;
			msg.sendToTarget();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		myApp.applyaddesincircle.ehMap.remove("Message_Request");
		myApp.personalCardMessage.ehMap.remove("Message_Request");
		msgRequestAct = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering on every resume, and unregistering on pause, means protocol callbacks reach
		// this screen only while it is in front.
		myApp.applyaddesincircle.ehMap.put("Message_Request", this);
		myApp.personalCardMessage.ehMap.put("Message_Request", this);
		// Null after onPause, so each resume except the one right after onCreate rebuilds the
		// adapters, listeners and title through init.
		if(msgRequestAct==null)
		{
			msgRequestAct =this;
			init();
		}
	}
	
	@Override
	protected void onPause() {	
		myApp.applyaddesincircle.ehMap.remove("Message_Request");
		myApp.personalCardMessage.ehMap.remove("Message_Request");
		msgRequestAct =null;
		super.onPause();
	}
	
	// 新申请状态入库
	void update(Context context,int umid,int circleid,int updatetype,int circlemsgtype)
	{
		// 保存申请状态到详细请求消息数据库	
		ApplyMessageDetailDB amdb1 = new ApplyMessageDetailDB(context);
		amdb1.open();
		// updatetype is the agreetag from myhandle, 0 or 1. It is written together with umid,
		// circleid and circlemsgtype for the current category.
		if (this.type == 1 || this.type == 7) {
			amdb1.updateApplyState(this.type, updatetype, umid, circleid, circlemsgtype);
		} else {
			amdb1.updateApplyState(this.type, updatetype, umid, circleid, circlemsgtype);
		}
		amdb1.close();		
	}

	private void updateRec(Context context,int updatetype,int key)
	{
		ApplyMessageDetailDB amdb1 = new ApplyMessageDetailDB(context);
		amdb1.open();
		// Circle categories pass their own type, and the card category passes 1. The row is given
		// by its message key.
		if (this.type == 1 || this.type == 7) {
			amdb1.updateDataByKeyID(this.type, updatetype,key);
		} else {
			amdb1.updateDataByKeyID(1, updatetype,key);
		}
		amdb1.close();		
	}
	
	@Override
	public void onGetSendPersonalCardMessage(int messagetype, int fromumid,
			int txtid, String caption, PersonalInfor personalInfor, int replay) {
		Logger.log("Message_Request " + " messagetype:" + messagetype + " fromumid:" + fromumid + " txtid:" + txtid
				+ " caption:" + caption + " replay:" + replay);
	}

	/**
	 * Uses the same queries as init, swaps the adapter's list, notifies the view, then restores
	 * the saved or last-row selection.
	 */
	private void refreshList() {
		List<Object> list2;
		if (this.type == 1 || this.type == 7) {
			applyMsgDB.open();
			list2 = applyMsgDB.queryCircleApplyData(this.type);
			applyMsgDB.close();
			cra.requestList = list2;
			cra.notifyDataSetChanged();
			
			setCircleRequestSelectionPos();
		} else {
			applyMsgDB.open();
			list2 = applyMsgDB.queryDataByState(0);
			applyMsgDB.close();
			mra.requestList = list2;
			mra.notifyDataSetChanged();
			
			setCardRequestSelectionPos();
		}
	}

	/**
	 * Lets other code trigger a reload. The reload runs in onPostExecute, on the thread that owns
	 * the views.
	 */
	public void listRefresh() {
		ListRefreshTask listRefreshTask = new ListRefreshTask();
		listRefreshTask.execute();
	}

	private class ListRefreshTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			refreshList();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return null;
		}
	}
	
	@Override
	public void onUMIconSuccess(int umid) {
		// Posts arg1 3 to myhandle when an icon finishes loading.
		Message msg = myhandle.obtainMessage(3);
		msg.arg1 = 3;
		msg.sendToTarget();
	}
	
	/** 重置list的选到的位置 */
	private void setCircleRequestSelectionPos() {
		// The saved position is used once and then reset to -1. Without one, the last row is
		// selected: for example, with 5 rows, setSelection(4).
		if(selecPos_circleRequest != -1) {
			Logger.log("selecPos_circleRequest:" + selecPos_circleRequest);
			list.setSelection(selecPos_circleRequest);
			selecPos_circleRequest = -1;
		} else {
			list.setSelection(cra.getCount() - 1);
		}
	}
	
	/** 重置list的选到的位置 */
	private void setCardRequestSelectionPos() {
		// Same one-shot restore as for circles, applied to the card adapter.
		if(selecPos_cardRequest != -1) {
			Logger.log("selecPos_cardRequest:" + selecPos_cardRequest);
			list.setSelection(selecPos_cardRequest);
			selecPos_cardRequest = -1;
		} else {
			list.setSelection(mra.getCount() - 1);
		}
	}
}
