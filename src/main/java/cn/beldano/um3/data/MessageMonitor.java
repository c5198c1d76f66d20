/*
 * A timer task that marks sent messages as failed once they go unanswered, and resends personal
 * messages that are still waiting for a reply. Each run takes MyApp.myApp.msgLock and then follows
 * one of two modes. Built with a message, it looks that message up in monitorMap by guid. If the
 * message is still there, it writes the failure to the message detail database, drops it from the
 * map, refreshes the open detail screen and cancels itself. Built with a null message, it works
 * through supervisedMessageList instead, and cancels only when that list is empty. Database writes
 * happen only when msgTag is 0.
 */
package cn.beldano.um3.data;

import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.ui.LXMultiMessageDetail;

import java.util.ArrayList;
import java.util.TimerTask;

//消息发送超过1分钟监控，如果1分钟后仍然未收到消息返回值，则将消息设置为发送失败
public class MessageMonitor extends TimerTask{
	private int msgTag = 0;
	private SupervisedMessage monitorMsg = null;
	public MessageMonitor(int msgTag, SupervisedMessage msg){
		this.msgTag = msgTag;
		this.monitorMsg = msg;
	}
	@Override
	public void run() 
	{
		// Every check and change below runs while holding msgLock, so it is serialized with any
		// other code that synchronizes on the same object.
		synchronized (MyApp.myApp.msgLock) {
			if(monitorMsg != null){
				// The lookup is by guid in monitorMap; if the entry is no longer there, nothing is
				// left to mark and the task just stops.
				SupervisedMessage msg = MyApp.myApp.monitorMap.get(monitorMsg.getGuid());                          //发送的同一条消息          
				if(msg != null){
					setMsgState(msg);
				}else{
					cancelTask();
				}
			}else{
				// The task keeps running on each tick while the list has entries; it cancels only
				// once the list has been emptied.
				if(MyApp.myApp.supervisedMessageList.size() > 0){
					setPersonalMessageResendAction();                 //个人消息重新发送处理
				}else{
					cancelTask();
				}
			}
		}	
	}
	private void updateMessageSendFailed(SupervisedMessage message  ){
		Logger.O("message monitor updateMessageSendFailed>>>number:" + message.number() + " content:" + message.content());
		MessageDetailDBAdapter detailDB=new MessageDetailDBAdapter(MyApp.myApp);
		detailDB.open();
		// The detail row is written only when msgTag is 0 and the message is not a personal card:
		// tag 1 gets save state -1 through updateSaveState, and every other tag gets state 4
		// through updateData.
		if(msgTag == 0 && !message.isPersonalCard()){
			if(message.getMsgTag() == 1){
				detailDB.updateSaveState(-1, message.number(), message.date());
			}else{
				detailDB.updateData(4, message.number(), message.date());
			}
		}
		detailDB.close();
		if(LXMultiMessageDetail.act != null)
		{
			LXMultiMessageDetail.act.listRefresh();
		}
	}
	
	/**
	 * 动态信息发送失败时调用
	 * @param msg
	 */
	private void updateEMsgSendFailed(SupervisedMessage msg  ){
		
		MessageDetailDBAdapter detailDB=new MessageDetailDBAdapter(MyApp.myApp);
		detailDB.open();
		if(msgTag == 0 && !msg.isPersonalCard()){
			if(msg.getMsgTag() == 1){
				detailDB.updateSaveState(-1, msg.number(), msg.date());
			}else{
				detailDB.updateData(4, msg.number(), msg.date());
			}
		}
		detailDB.close();
		if(LXMultiMessageDetail.act != null)
		{
			LXMultiMessageDetail.act.listRefresh();
		}
	}
	/**
	 * The order is: write the failure, refresh the page, remove the guid from monitorMap, then
	 * cancel. Because the guid is removed, a later run with the same message finds no entry and
	 * only cancels.
	 */
	private void setMsgState(SupervisedMessage msg){
		MessageDetailDBAdapter db = new MessageDetailDBAdapter(MyApp.myApp);
		db.open();
		if(msgTag == 0 && !msg.isPersonalCard())
		{
			if(msg.getMsgTag() == 1){
				db.updateSaveState(-1,msg.number(), msg.date());
				refreshPage();
			}else{
				db.updateData(4, msg.number(), msg.date());
				// Tag 1 triggers a full list refresh, while other tags pass state 4 and the guid
				// so that only that entry is refreshed.
				refreshPage(4, msg.getGuid());
			}
		}
		MyApp.myApp.monitorMap.remove(msg.getGuid());
		db.close();
		cancelTask();
	}
	private void refreshPage(int state,String msgid)
	{
		if(LXMultiMessageDetail.act != null)
		{
			LXMultiMessageDetail.act.listRefresh(state,msgid);
		}
	}
	private void refreshPage()
	{
		if(LXMultiMessageDetail.act != null)
		{
			LXMultiMessageDetail.act.listRefresh();
		}
	}
	private void setPersonalMessageResendAction()
	{
		for(int i = 0;i < MyApp.myApp.supervisedMessageList.size();i++){
			SupervisedMessage message = MyApp.myApp.supervisedMessageList.get(i);
			// A message with no reply is resent on every run until it ages out below; if the send
			// throws, the failure is recorded but the message stays in the list.
			if(!message.hasGetSReply() && msgTag == 0)                           //发送失败了
			{
				try{
					if(message.getMsgTag() == 1){
						// Tag 1 messages carry the latitude and longitude as string extras and are
						// sent with type byte 5.
						ArrayList<String> extras=new ArrayList<String>();						
						extras.add(String.valueOf(message.getLatitude()));
						extras.add(String.valueOf(message.getLongtitude()));
						MyApp.myApp.message.sendMessage(message.toUmid(), message.textId(), message.content(), (byte)5, extras, null, message.getIsImportant());
					}else{
						MyApp.myApp.message.sendMessage(message.toUmid(), message.textId(), message.content(),null, 0,message.getIsImportant());
					}
				}catch(Exception e){
					Logger.w("发送消息失败！！");
					e.printStackTrace();
					updateMessageSendFailed(message);
				}
			}
			// This is an age check against the message date in milliseconds; for example, a date
			// of 1000 at time 62001 gives 61001, which is over 60000, so the entry is dropped.
			if(System.currentTimeMillis() - message.date() > 60 * 1000)
			{
				MessageDetailDBAdapter detailDB=new MessageDetailDBAdapter(MyApp.myApp);
				detailDB.open();
				if(msgTag == 0 && !message.isPersonalCard() && !message.hasGetSReply()){
					if(message.getMsgTag() == 1){
						detailDB.updateSaveState(-1, message.number(), message.date());
					}else{
						detailDB.updateData(4, message.number(), message.date());
					}
				}
				detailDB.close();
				// remove(i) shifts the later entries down by one, so the i-- below makes the loop
				// check the entry that now sits at index i.
				MyApp.myApp.supervisedMessageList.remove(i);
				if(LXMultiMessageDetail.act != null)
				{
					LXMultiMessageDetail.act.listRefresh();
				}
				i--;
			}	
		}
	}
	private void cancelTask()
	{
		// TimerTask.cancel stops future runs; the current run still finishes.
		this.cancel();
		Logger.e("MessageMonitor cancel");
	}

}
