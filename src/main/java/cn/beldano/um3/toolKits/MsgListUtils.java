package cn.beldano.um3.toolKits;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;

import java.util.List;

public class MsgListUtils {

	private MainActivity act = MainActivity.act;
	private boolean isCount = true;

	public MsgListUtils(){
		if (act == null)
			act = MainActivity.act;
	}
	/**
	 * Returns null when no MainActivity exists.
	 */
	public List<Message> getAllMsg(){
		return act != null ? act.msgData : null;
	}

	/**
	 * 是否需要计入未读数
	 */
	public MsgListUtils setCount(boolean isCount){
		this.isCount = isCount;
		if(isCount){
			setIsHaveNewMessage(true);
		}
		return this;
	}

	private void setIsHaveNewMessage(boolean isHaveNew) {
		MessageActivity_Ver3.isHaveNew = isHaveNew ;
	}

	//刷新
	public boolean refresh(){
		if(MessageActivity_Ver3.act == null){
			return false;
		}else{
			MessageActivity_Ver3.act.notifyDataSet();
			return true;
		}
	}

	/**更新会话 */
	public synchronized void update(Message msg){
		if(msg != null) {
			boolean isHave = false;
			Message sm = null;
			int msgType = msg.getMsgType();

			// Types below 1 take their name and number from the staff directory. Their umid must
			// be numeric or parseInt throws, and umid "400" is dropped with no update at all.
			if(msg != null && msg.getMsgType() < 1){
				String smsUMId = msg.umid();
				if(smsUMId.equals("400")){
					return;
				}

				StaffInfoBean bean = StaffInforBeanDao.queryOneByUmid(
						Integer.parseInt(msg.umid()), MyApp.myApp.company.getOrgId());
				if (bean != null) {
					msg.setName(bean.getName().length() > 0 ? bean.getName() : "未知联系人");
					msg.setNumber(bean.getPhone().length() > 0 ? bean.getPhone() : "");
				}
			}
			if (act != null) {
				for (int i = 0; i < getAllMsg().size(); i++) {
					sm = getAllMsg().get(i);
					if (sm == null)
						continue;
					int smType = sm.getMsgType();
					// Types 0 and 8 match by umid or number when umid is positive, by number when
					// it is 0, and by number plus name when it is negative.
					switch (smType) {
						case 0:
						case 8:
						{
							if (smType == msgType) {
								if (Integer.parseInt(msg.umid()) > 0) {
									if (sm.number() != null) {
										if (sm.umid().equals(msg.umid())
												|| sm.number().equals(msg.number())) {
											isHave = true;
										}
									} else {
										if (sm.umid().equals(msg.umid())) {
											isHave = true;
										}
									}
								} else if (Integer.parseInt(msg.umid()) == 0) {
									if (sm.number().equals(msg.number())) {
										isHave = true;
									}
								} else {
									if (sm.number().equals(msg.number())
											&& sm.name().equals(msg.name())) {
										isHave = true;
									}
								}
							}

						}
						break;
						case 1:
						case 7: {
							if (smType == msgType) {
								isHave = true;
							}
						}
						break;
						case 2: {
							if (smType == msgType) {
								isHave = true;
							}
						}
						break;
						case 11: {
							if (sm.umid().equals(msg.umid())) {
								if (smType == msgType) {
									isHave = true;
								}
							}
						}
						break;
						case 3:
						case 4: {
							if (sm.umid().equals(msg.umid())) {
								if (smType == msgType) {
									isHave = true;
								}
							}
						}
						break;
						case 5: {
							// 仅企业版合并此类会话
							if (MyApp.myApp.isEnterprise) {
								if (smType == msgType) {
									isHave = true;
								}
							}

						}
						break;
						case 9:
						case 10: {
							if (smType == msgType) {
								isHave = true;
							}
						}
						break;
					}
					if (!isHave) {
						continue;
					}

					// Only a message at least as new as the conversation overwrites its summary.
					// An older one still counts as matched but changes nothing.
					if (msg.lastDate() >= sm.lastDate()) {
						if (isCount) {
							sm.setUnreadNum(sm.unreadNum() + 1);
						}
						sm.setUmid(msg.umid());
						sm.setSendumid(msg.getSendumid());
						sm.setMsgType(msg.getMsgType());
						sm.setLastContent(msg.lastContent());
						sm.setLastDate(msg.lastDate());
					}
					// Stops at the first matching conversation.
					break;
				}

				// Messages carrying the user's own UMId never create a new conversation.
				if (!isHave && !msg.umid().equals(DataManager.getInstance().mySelf().UMId() + "")) {
					if (isCount) {
						msg.setUnreadNum(1);
					}
					if (!act.msgData.contains(msg)) {
						act.MsgListAddItems(msg);

					}
				}
				// The new-message flag is cleared only when the list screen exists and was
				// refreshed.
				if (refresh()) {
					setIsHaveNewMessage(false);
				}
			}
		}

	}
	public String getCircleNameById(int Id)
	{
		if (act != null)
		{
			// Opens a new CircleDB on each call. Without an activity the result is "".
			CircleDB mCircleDB = new CircleDB(act);
			mCircleDB = mCircleDB.open();
			return mCircleDB.queryNameByCircleId(Id);
		}
		return "";
	}
}
