/*
 * Every touch on the list goes to a GestureDetector and, through onTouchEvent, to the SlideView
 * picked at the last ACTION_DOWN, so a row can slide while the list still scrolls. onDown and
 * onScroll also feed that SlideView, so the row gets some events from two paths. On a confirmed
 * single tap, the tapped Message is marked read and the adapter of MessageActivity_Ver3.act is
 * refreshed. The message type then picks what happens: a card, a request screen, a circle chat, a
 * notice screen or a meeting call. The tap handling reads MessageActivity_Ver3.act directly.
 */
package cn.beldano.enterprise.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.message.Message_Request;
import cn.beldano.umlx.ui.LXMultiCard.MultiCardType;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.TabInfoUtil.TabTAG;

/**
 * A list that sends touches through a GestureDetector. It forwards raw events to the SlideView
 * of the Message row under the finger, and a confirmed single tap opens a screen chosen by the
 * message type.
 */
public class MessageListView extends ListView implements OnDoubleTapListener, OnGestureListener{
	/**
	 * Set when a row of the message screen opens a card, so the card knows where it came from.
	 */
	public static boolean isJumpFormMessageAct = false;
	private GestureDetector gestureDetector;
	/**
	 * Row view that gets raw touch events; cleared on every ACTION_DOWN and kept until the next
	 * one.
	 */
	private SlideView focusedItemView;
	CheckChildListener checkChildListener;

	Handler handler = new Handler();
	public int clickCode = 5999;

	public MessageListView(Context context) {
		super(context);
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected Runnable pendingTapTask = new PendingTapTask(this);


	{
		// The instance initializer runs for all three constructors. Because this list also
		// implements OnDoubleTapListener, the detector uses it for double-tap callbacks, and that
		// is what makes onSingleTapConfirmed fire.
		gestureDetector = new GestureDetector(this);
	}
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * The focused row is chosen only on ACTION_DOWN. If the touch is outside the rows or the item
	 * is not a Message, no row is focused.
	 */
	public boolean onDown(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// pointToPosition gives INVALID_POSITION when the point is over no row, such as a
			// touch below the last item.
			final int pos = pointToPosition((int) e.getX(), (int) e.getY());
			focusedItemView = null;
			if (pos != INVALID_POSITION ) {
				if (getItemAtPosition(pos) instanceof Message) {
					focusedItemView = ((Message) getItemAtPosition(pos)).getSlideView();
				}
			}
			break;
		}

		// This runs for any action passed in, not only ACTION_DOWN, so the down event reaches the
		// row chosen just above.
		if (focusedItemView != null) {
			focusedItemView.onRequireTouchEvent(e);
		}

		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (focusedItemView != null) {
			// It forwards the latest move event e2, not the start event e1, so the row follows the
			// finger.
			focusedItemView.onRequireTouchEvent(e2);
		}

		return true;
	}

	public void onShowPress(MotionEvent e) {
	}
	
	public boolean onSingleTapConfirmed(MotionEvent event) {
		// The position is worked out again from the tap's own coordinates; -1 is INVALID_POSITION,
		// so a tap over no row does nothing.
		int pos = pointToPosition((int) event.getX(), (int) event.getY());
		Logger.i("tester____________onSingleTapConfirmed","postion="+pos);
		if(pos==-1)
		{
			return true;
		}
		Message message = null;
		if(getItemAtPosition(pos) instanceof Message)
			message = (Message)getItemAtPosition(pos);
		if (message == null)
			return true;
		Logger.i("tester____________onSingleTapConfirmed","FocusedItemView="+focusedItemView);
		
		// The read mark is set before the adapter refresh so the unread count clears on screen at
		// once.
		message.setUnreadNum(0);//标记为已读
		MessageActivity_Ver3.act.adapter.notifyDataSetChanged();
		Intent intent = new Intent();
		boolean isStartActivity = true;
		
		switch(message.getMsgType())
		{
			case -1:
			case 0:
					String tn = message.number();
					String name = message.name();
					// umid must parse as an int, or NumberFormatException is thrown before any
					// card opens.
					int umid_ = Integer.parseInt(message.umid());
					isJumpFormMessageAct = true;
					
					intent.putExtra("number", tn);							
					intent.putExtra("name", name);
					intent.putExtra("status", message.lastStatus());
					intent.putExtra("umid", umid_);
					intent.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabTAG.message));
					
					// This case returns before the startActivity call at the end, so the card
					// opens only through MultiCardUtils.go.
					MultiCardUtils.go(getContext(),intent,MultiCardType.Msg,name,tn,umid_,"",false);
					
					// After 300 ms the message activity's handler receives what 11 with the umid
					// as obj.
					android.os.Message msg = android.os.Message.obtain();
					msg.what = 11;
					msg.obj = umid_;
					MessageActivity_Ver3.act.myHandler.sendMessageDelayed(msg, 300);	
				
					// This is the only path that returns false; every other path returns true.
					return false;
			case 1:
			case 2:
				intent.setClass(getContext(), Message_Request.class);
				intent.putExtra("type", message.getMsgType());
				break;
			case 3:
			case 4:
				
				// The database is opened and closed around a single lookup, with the circle id
				// again parsed from umid.
				CircleDB circleDao = new CircleDB(getContext());
				circleDao.open();
				CircleBean bean = circleDao.queryOneCircleByCircleId(Integer.parseInt(message.umid()));
				circleDao.close();
				
				if (bean != null)
				{
					intent.setClass(getContext(), Circle_Chat.class);
					intent.putExtra("circleid", bean.getCircleid());
					intent.putExtra("circlename", bean.getCircleName());
					intent.putExtra("circleversion", bean.getVersion());
					intent.putExtra("circletype", bean.getCircletype());
					intent.putExtra("usertype", bean.getUserType());
					// Only circles of type 5 get the extra mode flag, set to false.
					if (bean.getCircletype() == 5) {
						intent.putExtra("mode", false);
					}
				} 
				else if(bean == null)
				{
					
					// If the circle is not found, the conversation, its notices and the row are
					// removed. pos is used directly as the index into tempData.
					if(MessageActivity_Ver3.act.cmsgdb != null)
					{
						//删除对话
						MessageActivity_Ver3.act.cmsgdb.open();
						MessageActivity_Ver3.act.cmsgdb.deleteOneCircleDataByCircleId(Integer.parseInt(message.umid()));
						MessageActivity_Ver3.act.cmsgdb.close();
						
						//删除公告信息
						MessageActivity_Ver3.act.msgDBAdapter.open();
						// Notices are deleted by the message number and its type, which is 3 or 4
						// here.
						MessageActivity_Ver3.act.msgDBAdapter.deleteData(message.number(),message.getMsgType());
						MessageActivity_Ver3.act.msgDBAdapter.close();
						
						//界面操作
						MessageActivity_Ver3.act.tempData.remove(pos);
						MessageActivity_Ver3.act.adapter.notifyDataSetChanged();
					}
					// No screen is opened for a missing circle, even when cmsgdb is null.
					isStartActivity = false;
				}
				
				break;
				
			  case 5: //企业公告
				  intent.setClass(getContext(), EnterpriseNotice.class);
				  break;
			  // Type 6 starts a meeting call through the message activity and opens no screen
			  // itself.
			  case 6:
				  MessageActivity_Ver3.act.jumpToCallMeeting(false,false);
				  isStartActivity = false;
				 break ;
				  
		}

		// Types 1, 2 and 5, found circles of types 3 and 4, and any type not listed reach this
		// point with the flag still true.
		if(isStartActivity)
		getContext().startActivity(intent);

		return true;
	}	

	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
	
	/**
	 * Each event goes to the detector first, then to the focused row, then to ListView's own
	 * handling, so list scrolling keeps working. Down and move events also reach the row through
	 * onDown and onScroll.
	 */
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		this.gestureDetector.onTouchEvent(ev);
		if (focusedItemView != null) {
			focusedItemView.onRequireTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
	
	public void setOnCheckChildListener(CheckChildListener checkChildListener) {
		this.checkChildListener = checkChildListener;
	}
}
