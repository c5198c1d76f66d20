/*
 * Shows the organization's notice list through EnterpriseNoticeAdapter and lets the user copy,
 * forward, add or delete a notice from a long-press popup. onCreate sends a fetch request and
 * builds the Panel views. onResume registers this activity as a status-response listener,
 * refreshes the adapter and wires the title's publish button; onDestroy unregisters the listener.
 * Status responses update matching local ENoticeStatusBean rows and then post a refresh to
 * mHandler. A GestureDetector fed from dispatchTouchEvent records the long-press x position used
 * to place the popup.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.beldano.enterprise.activity.AddMessageToSomeWhere;
import cn.beldano.enterprise.view.horizontalpopupwindow.ActionItem;
import cn.beldano.enterprise.view.horizontalpopupwindow.QuickAction;
import cn.beldano.um3.adapter.EnterpriseNoticeAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeStatusReponse;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.CreateMessageActivity_New2;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseNotice extends BaseActivity implements Protocol_ENoticeStatusReponse.ENoticeStatusReponseListener,GestureDetector.OnGestureListener{
	
	/**
	 * Static handle to the instance in front: set in onCreate and onResume, and cleared to null in
	 * onPause and onDestroy, so readers get null while this screen is paused.
	 */
	public static EnterpriseNotice act;
	
	/**
	 * Request code for the user picker started by the forward action; onActivityResult only acts
	 * on this code.
	 */
	public static final int Request_Transmit_User = 0x0102;
	//发送消息状态
	public static final int MSG_SMS = 0x0c;
    public static final int MSG_SUCCESS = 0x0b;
    public static final int MSG_FAIL = 0x0d;
    public static final int MSG_SENDING=0x0a;
	
	//弹出窗口的Item ID 号
 	public static final int COPY_ITEM_CODE = 0x0103;
 	public static final int TRANSMIT_ITEM_CODE = 0x0104;
 	public static final int ADD_ITEM_CODE = 0x0105;
 	public static final int DELETE_ITEM_CODE = 0x0106;
 	
	public EnterpriseNoticeAdapter adapter;
	
	public static final String AddMsgToSomeWhere = "EnterpriseNoticeMsgToAdd";
	
	public static final int NOTICE_DEFAULT_TYPE = 50;
	private Panel p;
	private boolean isShow;
	/**
	 * what 0 refreshes the adapter, 1 toasts msg.obj (which must be non-null), and 2 toggles the
	 * no-data tip and scrolls the list back to the top.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.update();
				break;
			case 1:
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 2:  //显示没有数据提示
				/**如果无数据，则显示无数据的提示*/
				if(adapter.getCount()==0){
					imageTip.setVisibility(View.VISIBLE);
				}else{
					imageTip.setVisibility(View.GONE);
				}
				if(p!=null){
					if(p.list!=null){
						p.list.setSelection(0);
					}
				}
			default:
				break;
			}
		};
	};
	private ImageView imageTip;
	/**
	 * Value 0 matches handler case 0, so sending it from onENoticeStatusReponse triggers an
	 * adapter refresh.
	 */
	public static final int OFFLIME = 0;
	public static final int SUCCESS_RECEIVE = 1;
	private TitlePanel tp;
    public static final int MARK = 2;
    private ClipboardManager clipboard;  //剪切板（复制）管理器
    /**
     * X position of the last long press seen by the gesture detector; used as the horizontal
     * anchor for the popup.
     */
    private int longPressX;
    private GestureDetector mGestureDetector;
    /**
     * Notice chosen by the last long press; kept because the forward targets only arrive later, in
     * onActivityResult.
     */
    private ENoticeMsgBean currentENoticeMsg = null;
    private String userList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		// The fetch request is sent first; the organization check below calls finish(), which does
		// not return, so the rest of onCreate still runs.
		MyApp.myApp.eNotice.getMsg.sendENoticeGetRequest(umid, orgid);
		if(!app.isEnterprise){
			UIToolKit.showToastShort(context, "请先登录组织");
			finish();
		}
		// Must be read before init(), because the Panel constructor reads isShow to show or hide
		// the input bar.
		isShow = getIntent().getBooleanExtra("bar", false);
		layout(R.layout.activity_enterprise_notice);
		clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
		mGestureDetector = new GestureDetector(this);
		init();
		if(isShow){
			userList = getIntent().getStringExtra("UserList");
		}
		setAction();
	}

	/**
	 * The adapter's pending request-status map is cleared whenever the screen leaves the
	 * foreground.
	 */
	protected void onPause() {
		super.onPause();
		if(adapter!=null){
			adapter.clearReqStatusMap();
		}
		act = null;
	}
	
    @Override 
    protected void onResume() {
    	super.onResume();
    	act = this;
    	// The listener map is keyed by getMyName(), so registering again on each resume replaces
    	// the entry rather than adding a duplicate.
    	addProtocol();
    	
    	if(UMService.umService!=null){
    		if(UMService.umService.isENotice){
    			UMService.umService.dissmissENotification();
    		}
    	}
    	// Refreshing on every resume picks up changes made while other screens were in front.
    	adapter.update();
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	tp.setRightTitle("发布");
    	// The click listener is replaced on each resume and opens the notice-sending screen.
    	tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent next = new Intent();
				next.setClass(context, EnterpriseNotice_Send.class);
				startActivity(next);
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	removeProtocol();
    	act = null;
    	super.onDestroy();
    }
    
    
	private void init() {
		tp = new TitlePanel(this);
		p = new Panel(this);
		tp.setTtile((app.company==null?"组织通知":(app.company.getShortname()+"通知")));
		imageTip = (ImageView) findViewById(R.id.notice_nodata_tip);
		hide(p.expressionGV);
		adapter = new EnterpriseNoticeAdapter(context);
		p.list.setAdapter(adapter);
		p.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {
				// Only shows the popup when the list has data, and returns true to consume the
				// long press so no item click follows.
				if(adapter.data!=null&&adapter.data.size()>0){
					ENoticeMsgBean bean = (ENoticeMsgBean) adapter.getItem(pos);
					currentENoticeMsg = bean;
					initAndShowPopupWindow(context,v,bean);
				}
				return true;
			}
		});
		p.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// A tap opens the detail screen, passing the whole bean as the "noticemsg" extra.
				if(adapter!=null&&adapter.data!=null){
					ENoticeMsgBean e  = (ENoticeMsgBean) adapter.getItem(pos);
					Intent in = new Intent(context, EnterpriseNoticeDetail.class);
					in.putExtra("noticemsg", e);
					startActivity(in);
				}
			}
		});
	}

	public void setAction() {
		p.notice_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Request_Transmit_User:
			if(resultCode==RESULT_OK){
				// The picker returns an ArrayList<User> under "data". Each user gets a separate
				// send of currentENoticeMsg, and nothing is sent when the list is empty or no
				// notice was long-pressed.
				ArrayList<User> userList = (ArrayList<User>) data.getSerializableExtra("data");
				int userSize = userList==null?0:userList.size();
				if(userList!=null&&userSize>0&&currentENoticeMsg!=null){
					if(userSize==1){
						transmitMessageToUser(userList.get(0), currentENoticeMsg);
					}else{
						for(User user:userList){
							transmitMessageToUser(user, currentENoticeMsg);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void addProtocol(){
		// Registers this activity as the status-response listener under its own name;
		// removeProtocol deletes the same key.
		app.eNotice.statusReponse.event.put(getMyName(), this);
	}
	
	private void removeProtocol(){
		app.eNotice.statusReponse.event.remove(getMyName());
	}
	
	/**
	 * Description:初始化并 显示弹出窗口
	 * @param mContext
	 * @param mView
	 * @param noticeMsgBean
	 */
	private void initAndShowPopupWindow(Context mContext,View mView,final ENoticeMsgBean noticeMsgBean) {
		// The IDs given to these items are the values the click listener below switches on.
		ActionItem copyItem = new ActionItem(COPY_ITEM_CODE,"复制",null);
		ActionItem transmitItem = new ActionItem(TRANSMIT_ITEM_CODE,"转发",null);
		ActionItem addItem = new ActionItem(ADD_ITEM_CODE,"添加",null);
		ActionItem deleteItem = new ActionItem(DELETE_ITEM_CODE,"删除",null);
		QuickAction mQuickAction = new QuickAction(mContext);
		mQuickAction.addActionItem(copyItem);
		mQuickAction.addActionItem(transmitItem);
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(deleteItem);
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction quickAction, int pos,
					int actionId) {
				switch (actionId) {
				case COPY_ITEM_CODE:
					// Copy puts only the notice text on the clipboard.
					clipboard.setText(noticeMsgBean.getContent());
					break;
				case TRANSMIT_ITEM_CODE:
					Intent transMsg_select = new Intent(context,EnterpriseMultiSelect.class);
					transMsg_select.putExtra("mode", EnterpriseMultiSelect.MODE_TRANSMIT_MESSAGE);
					// The chosen users come back through onActivityResult with
					// Request_Transmit_User.
					startActivityForResult(transMsg_select, Request_Transmit_User);
					
					break;
				case ADD_ITEM_CODE:
					Intent addIntent = new Intent(context,AddMessageToSomeWhere.class);
					addIntent.putExtra(AddMsgToSomeWhere, noticeMsgBean);
					startActivity(addIntent);
					break;
				case DELETE_ITEM_CODE:
					// Removes every stored row whose umid and time both equal this notice's
					// values, then refreshes the list.
					MyApp.db.deleteByWhere(ENoticeMsgBean.class, " umid="+noticeMsgBean.getUmid()+" and time="+noticeMsgBean.getTime());
					adapter.update();
					break;
				default:
					break;
				}
			}
		});
		// The popup is anchored to the pressed row and offset horizontally by longPressX.
		mQuickAction.show(mView,longPressX);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Only records the position; the list's own long-click listener shows the popup.
		longPressX = (int) e.getX();
		return;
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
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before normal dispatch, so long-press positions are
		// recorded even though the list handles the touches; its return value is ignored.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	private void transmitMessageToUser(User user, ENoticeMsgBean message) {
		// The message goes to the user's default UMer. If sending throws, the same key, content
		// and id are recorded as a failed send.
		UMer umer = user.defaultUmer();
		try {
			CreateMessageActivity_New2.sendMessageToMyApp(umer.UMId(), message.getContent(), umer.key(), user.name(), 0, 0);
		} catch (Exception e) {
			ProtocolUtil.updateMessageSendFailed(umer.key(), message.getContent(),umer.UMId(), 0);
			e.printStackTrace();
		}
	}

	@Override
	public void onENoticeStatusReponse(List<ENoticeStatusBean> dataList) {
		// Each incoming status is matched to a local row by textId and toPhone. Statuses with no
		// local row are skipped and not inserted.
		if(dataList!=null&&dataList.size()>0){
			for(ENoticeStatusBean e:dataList){
				// quotes in the server-supplied phone are escaped for the SQL literal
				String toPhone = String.valueOf(e.getToPhone()).replace("'", "''");
				List<ENoticeStatusBean> localList = MyApp.db.findAllByWhere(ENoticeStatusBean.class, "textId="+e.getTextId()+" and toPhone='"+toPhone+"'");
				if(localList!=null&&localList.size()>0){
					ENoticeStatusBean localBean = localList.get(0);
					// Copying the local id makes update() overwrite that row, and this happens
					// only when the status actually differs.
					if(localBean.getStatus()!=e.getStatus()){
						e.setId(localBean.getId());
						MyApp.db.update(e);
					}
				}
			}
			// One refresh is sent after the whole batch, even when no row changed.
			mHandler.sendEmptyMessage(OFFLIME);
		}
	}
	
	/**
	 * Looks up the input bar, list and button views from the activity's layout. Its constructor
	 * reads the outer isShow, so it must be created after that flag is set.
	 */
	class Panel extends BasePanel{
		GridView expressionGV;

		Button notice_send;

		ListView list;

		LinearLayout bar;
		ImageButton more;
		EditText text;
		public boolean isExpandMore = false;
		public Panel(Activity act) {
			super(act);
			init();
			if (isShow) {
				show(bar);
			} else {
				hide(bar);
			}
		}
		
		private void init() {
			expressionGV = (GridView) load(R.id.notice_expression);
			notice_send = (Button) load(R.id.notice_send);
			list = (ListView) load(R.id.loglist);
			bar = (LinearLayout) load(R.id.notice_bar);
			more = (ImageButton) load(R.id.notice_more);
			text = (EditText) load(R.id.notice_inputtext);
		}
		
	}

}
