package cn.beldano.enterprise.db.dao;

import android.content.Context;

import cn.beldano.enterprise.activity.CallMeeting;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.service.FileLoader;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.TransFile;

/**
 * Keeps conference messages in memory only. MyApp.callmeetingContentList holds them in order.
 * callmeeting_sendMsgMap (msgtag 0) and callmeeting_receiveMsgMap (other tags) index them by
 * msgdate.
 */
public class CallMeetingContentDao {


	/**
	 * 添加插入一条短信消息
	 * 
	 * @param msgdate
	 *            消息发送的时间
	 * @param content
	 *            消息内容
	 * @param number
	 *            消息号码UMID
	 * @param umid
	 *            消息发送者的UMID
	 * @param name
	 *            消息发送者的名字
	 * @param msgid
	 *            消息发送的标记序号
	 * @param msgtype
	 *            消息类型
	 * @param msgstate
	 *            消息的状态
	 * @param msgtag
	 *            消息是发送消息还是接收消息的标记
	 * @return 始终为0
	 */
	public int insertData(long msgdate, String content, String number,
			int umid, String name, int circleid,int msgid,  int msgtype, int msgstate,
			int msgtag) {
		CircleMessage cm = new CircleMessage();
		cm.setCircleid(circleid);
		cm.setMsgdate(msgdate);
		cm.setContent(content);
		cm.setUmid(umid);
		cm.setName(name);
		cm.setMsgid(msgid);
		cm.setMsgtype(msgtype);
		cm.setMsgstate(msgstate);
		cm.setMsgtag(msgtag);

		// msgtag 0 counts as sent and any other value as received. number is never stored.
		CallmeetingContentListAdd(cm, msgtag == 0);

		return 0;
	}

	/**
	 * 添加插入一条带文件得短信消息
	 * 
	 * @param msgdate
	 *            消息发送的时间
	 * @param content
	 *            消息内容
	 * @param number
	 *            消息号码UMID
	 * @param umid
	 *            消息发送者的UMID
	 * @param name
	 *            消息发送者的名字
	 * @param msgid
	 *            消息发送的标记序号
	 * @param msgtype
	 *            消息类型
	 * @param msgstate
	 *            消息的状态
	 * @param msgtag
	 *            消息是发送消息还是接收消息的标记
	 * @param extraStr
	 *            对应的扩展数据
	 * @param localpath
	 *            本地路径
	 * @param key0
	 *            key0
	 * @param key1
	 *            key1
	 */
	public void insertData_File(long msgdate, String content, String number,
			 int umid, String name, int circleid,int msgid,  int msgtype, int msgstate,
			int msgtag, String extraStr, String localpath, String key0,
			String key1) {
		CircleMessage cm = new CircleMessage();
		cm.setCircleid(circleid);
		cm.setMsgdate(msgdate);
		cm.setContent(content);
		cm.setUmid(umid);
		cm.setName(name);
		cm.setMsgid(msgid);
		cm.setMsgtype(msgtype);
		cm.setMsgstate(msgstate);
		cm.setMsgtag(msgtag);
		cm.setRemark(extraStr);
		cm.setLocalpath(localpath);
		cm.setKey0(key0);
		cm.setKey1(key1);

		// As above, the message is dropped if its msgdate is already in the map for its direction.
		CallmeetingContentListAdd(cm, msgtag == 0);
	}

	/**
	 * 生成群消息文件类型消息。包括语音、名片等等
	 * 
	 * @param content 消息内容
	 * @param senderName 发起人名字
	 * @param senderCallNumber 发起人的id字符串
	 * @param senderId 发起人id
	 * @param msgDate 消息发送时间
	 * @param fileInfo 文件的附加信息串
	 * @param msgType  消息类型
	 * @param msgid 消息id
	 * @param orgid 消息所属的圈子id
	 * @param msgstate 消息状态，存入key1
	 * @param mContext 当前上下文
	 */
	public void saveCallMeetingFileData(String content, String senderName,
			String senderCallNumber, int senderId, long msgDate,
			String fileInfo, int msgType, int msgid, int orgid, int msgstate,
			Context mContext) {

		// This label is stored as the message content: 1 voice, 2 image, 5 location, 6 card,
		// anything else the generic file label.
		String filetypename = "[文件]";
		String localsavepath = fileInfo;
		// savestate ends as 4 when a voice download was started, as 1 when a card's phone matches
		// a system contact, and as 3 otherwise.
		int savestate = 3;

		if (msgType == 1) {
			filetypename = "[语音]";
		} else if (msgType == 2) {
			filetypename =  "[图片]";
		} else if (msgType == 5) {
			filetypename =  "[位置]";
		} else if (msgType == 6) {
			filetypename = "[名片]";
		}

		Logger.i("umservice", "=========saveFileMessage remark:" + fileInfo);
		if (msgType == 1) {
			// The remark is colon-separated. Field 0 is the voice file name and field 5 the
			// checksum passed to the download, so at least six fields are needed to start it.
			String[] remarkArr = fileInfo.split(":");
			TransFile.EventHandler eh;
			// Download events go to the open CallMeeting screen when one exists, otherwise to the
			// FileLoader handler.
			if(CallMeeting.callmeetingAct !=null)
				eh = CallMeeting.callmeetingAct.file_downFileEvent;
			else
				eh = FileLoader.file_downFileEvent;

			String filename = remarkArr[0];
			localsavepath = FileUtils.getDownFilePath("voice/" + filename);
			// An empty path means no download is started and savestate stays 3.
			if (localsavepath.length() > 0) {
				if (remarkArr.length > 5) { // 该语音有对应的文件附加信息
					String vmd5 = remarkArr[5];
					MyApp.myApp.fileLoader.downloadFile(msgid + "",
							localsavepath, vmd5, eh);
					savestate = 4;
				}
				else{//解析出错
					savestate = 3;
				}
			} else {
				Logger.O("未获取到保存路径，可能sd卡不可用或者不存在");
			}
		} else if (msgType == 6) {
			String[] remarkArr = fileInfo.split(":");
			// Field 1 of a card remark is the phone number looked up among system contacts.
			String phone = remarkArr.length > 1 ? remarkArr[1] : null;
			if (phone != null && phone.length() > 0) {
				Logger.O("personalInfor.getMobile():" + phone);
				String contactId = SysContactToolkit.getContactId(mContext,
						phone);
				if (contactId != null && contactId.length() > 0) {
					savestate = 1; // 已存在联系人表
				}
			}
		}

		// Always stored as received (msgtag 1). The original content goes in key0 and msgstate, as
		// text, in key1.
		insertData_File(msgDate, filetypename, senderCallNumber, senderId,
				senderName, orgid, msgid,
				msgType, savestate, 1, fileInfo, localsavepath, content,
				"" + msgstate);
	}

	/**
	 *  删除单条会议消息记录
	 * @param cm 会议消息对象 
	 */
	public void deleteOneCallMeetingData(CircleMessage cm) {
		CallmeetingContentListRemove(cm);
	}

	/**
	 * 清空内存中所有的会议消息
	 */
	public static void deleteAll() {
		// The list and both maps are cleared together so no index entry outlives its message.
		MyApp.callmeetingContentList.clear();
		MyApp.callmeeting_sendMsgMap.clear();
		MyApp.callmeeting_receiveMsgMap.clear();
	}

	/**
	 * 更改会议消息的状态
	 * @param cm 会议消息
	 * @param msgstate 消息状态码
	 */
	public void updataOneState(CircleMessage cm, int msgstate) {
		UpdateCallmeetingContentList(cm, msgstate);
	}


	/**
	 * 更改会议消息的状态
	 * 
	 * @param msgdate
	 *            消息发送时间
	 * @param msgtag
	 *            消息标签
	 * @param msgstate
	 *            消息状态码
	 */
	public void updataOneState(long msgdate, int msgtag, int msgstate) {

		// Only msgdate and msgtag are set because the update matches on those two fields alone.
		CircleMessage cm = new CircleMessage();
		cm.setMsgdate(msgdate);
		cm.setMsgtag(msgtag);
		UpdateCallmeetingContentList(cm, msgstate);
	}

	/**
	 * 更改会议消息的状态
	 * 
	 * @param msgid
	 *            消息id
	 * @param msgtag
	 *            消息标签
	 * @param msgstate
	 *            消息状态码
	 * @param msgtype
	 *            消息类型
	 */
	public void updateOneStateByMsgid(int msgid, int msgtag, int msgstate,
			int msgtype) {
		UpdateCallmeetingContentByMsgid(msgid, msgtag, msgstate, msgtype);
	}

	/**
	 * 删除某会议消息
	 * @param cm 会议消息
	 */
	private void CallmeetingContentListRemove(CircleMessage cm) {
		// Matches on msgdate and msgtag and removes only the first hit. Only msgtag 0 or 1 also
		// clears a map entry.
		if (cm != null) {
			synchronized (MyApp.callmeetingContentList) {
				for (int i = 0; i < MyApp.callmeetingContentList.size(); i++) {
					CircleMessage c = (CircleMessage) MyApp.callmeetingContentList
							.get(i);
					if (c.getMsgdate() == cm.getMsgdate()
							&& c.getMsgtag() == cm.getMsgtag()) {
						MyApp.callmeetingContentList.remove(i);
						if (cm.getMsgtag() == 0) {
							MyApp.callmeeting_sendMsgMap
									.remove(cm.getMsgdate());
						} else if (cm.getMsgtag() == 1) {
							MyApp.callmeeting_receiveMsgMap.remove(cm
									.getMsgdate());
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 更新会议消息列表
	 *
	 *
	 * @param cm 会议消息
	 * @param msgstate 消息状态码
	 */
	private void UpdateCallmeetingContentList(CircleMessage cm, int msgstate) {
		if (cm != null) {
			synchronized (MyApp.callmeetingContentList) {
				for (int i = 0; i < MyApp.callmeetingContentList.size(); i++) {
					CircleMessage c = (CircleMessage) MyApp.callmeetingContentList
							.get(i);
					if (c.getMsgdate() == cm.getMsgdate()
							&& c.getMsgtag() == cm.getMsgtag()) {
						// The state is changed on the stored message itself, and putting it back
						// keeps the map pointing at that same object.
						c.setMsgstate(msgstate);

						if (cm.getMsgtag() == 0) {
							MyApp.callmeeting_sendMsgMap.put(c.getMsgdate(), c);
						} else if (cm.getMsgtag() == 1) {
							MyApp.callmeeting_receiveMsgMap.put(c.getMsgdate(),
									c);
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * 更新会议消息状态
	 * 
	 * @param msgid
	 *            消息id
	 * @param msgtag
	 *            消息标签
	 * @param msgstate
	 *            消息状态码
	 * @param msgtype
	 *            消息类型
	 */
	private void UpdateCallmeetingContentByMsgid(int msgid, int msgtag,
			int msgstate, int msgtype) {
		synchronized (MyApp.callmeetingContentList) {
			for (int i = 0; i < MyApp.callmeetingContentList.size(); i++) {
				CircleMessage c = (CircleMessage) MyApp.callmeetingContentList
						.get(i);

				// msgid alone does not identify a message here; msgtag and msgtype must also
				// match, and only the first match changes.
				if (c.getMsgid() == msgid && c.getMsgtag() == msgtag
						&& c.getMsgtype() == msgtype) {
					c.setMsgstate(msgstate);

					if (c.getMsgtag() == 0) {
						MyApp.callmeeting_sendMsgMap.put(c.getMsgdate(), c);
					} else if (c.getMsgtag() == 1) {
						MyApp.callmeeting_receiveMsgMap.put(c.getMsgdate(), c);
					}

					break;
				}
			}
		}
	}

	/**
	 * Deduplicates by msgdate within one direction. A second message with the same msgdate and
	 * direction is ignored, so only new messages enter the list.
	 */
	private void CallmeetingContentListAdd(Object obj, boolean issend) {
		if (obj != null) {
			CircleMessage cm = (CircleMessage) obj;

			boolean exist = false;

			if (issend) {
				if (MyApp.callmeeting_sendMsgMap.containsKey(cm.getMsgdate()))
					exist = true;
				else
					MyApp.callmeeting_sendMsgMap.put(cm.getMsgdate(), cm);
			} else {
				if (MyApp.callmeeting_receiveMsgMap.containsKey(cm.getMsgdate()))
					exist = true;
				else
					MyApp.callmeeting_receiveMsgMap.put(cm.getMsgdate(), cm);
			}
			if (!exist)
				MyApp.callmeetingContentList.add(obj);
		}
	}
}
