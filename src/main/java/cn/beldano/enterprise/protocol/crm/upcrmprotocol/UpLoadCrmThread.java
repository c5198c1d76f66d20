/*
 * Pushes locally stored CRM data to the server from a worker thread, and the constructor's TAG
 * picks the branch: 0 handles members with their share users and labels, 1 handles message
 * attachments, warnings and messages, and any other value does nothing. Each database read opens a
 * fresh adapter, queries it and closes it inside MyApp.myApp.crmLock or msgLock. The network
 * requests are sent after that lock is released. Attachment files go through the shared file
 * uploader, whose success callback writes the new md5 and path back into the enclosure table.
 */
package cn.beldano.enterprise.protocol.crm.upcrmprotocol;

import android.content.Context;

import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.CrmShareUser;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmLableUserAdapter;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.data.OrgCrmMsgWarnAdapter;
import cn.beldano.um3.data.OrgCrmShareUserAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;

import java.util.ArrayList;

public class UpLoadCrmThread implements Runnable {

	private Context mContext;
	/**
	 * Both values are read once, when the object is created, so a run uses the identity and login
	 * org in effect at construction, not at run time.
	 */
	public  int umid = DataManager.getInstance().mySelf().UMId();
	public int orgid = MConfiguration.getInstance().getLoginOrgid();
	private int TAG;
	/**
	 * These are public names for the two TAG values that run() switches on, but the switch tests
	 * the literals 0 and 1, so these constants must keep those values.
	 */
	public static int UPLOADCRMMEMBER = 0;
	public static int UPLOADCRMMESSAGE = 1;
	
	/**
	 * Query results are kept in fields rather than locals, and the per-item lists are replaced on
	 * each loop pass, so after run() only the latest result of each query remains.
	 */
	private ArrayList<CrmMember> userDBYeslist;
	private ArrayList<Integer> Yessharelist;
	private ArrayList<String> lnYeslist;
	private ArrayList<String> lnNolistTwo;
	private ArrayList<CrmShareUser> NosharelistTwo;
	private ArrayList<CrmMember> userDBNolist;
	
	private ArrayList<CrmMessage> messageYeslist;
	private ArrayList<Long> Yeswarnlist;
	private ArrayList<CrmEnclosureBean> Yesenclosurelist;
	private ArrayList<Long> NowarnlistTwo;
	private  ArrayList<CrmEnclosureBean> NoenclosurelistTwo;
	private ArrayList<CrmMessage> messageNolist;
	private  ArrayList<CrmEnclosureBean> NoenclosurelistThree;
	
	public UpLoadCrmThread(Context mContext, int TAG) {
		this.mContext = mContext;
		this.TAG = TAG;
		
	}

	@Override
	public void run() {

		switch (TAG) {
		case 0:
			
			synchronized (MyApp.myApp.crmLock) {
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(mContext);
				userDB.open();
				userDBYeslist = userDB.QueryYesUpOk();
				userDB.close();
			}

			// For each member from QueryYesUpOk, the share lookup and the label lookup follow one
			// pattern: run the first query, and only when it returns nothing run the second query,
			// then send a request if that second list is non-empty. Example: a member with no rows
			// from shareDB.QueryYesUpOk and two rows from QueryNoUpOk sends one share request that
			// carries both rows.
			for (int i = 0; i < userDBYeslist.size(); i++) {

				synchronized (MyApp.myApp.crmLock) {
					OrgCrmShareUserAdapter shareDB = new OrgCrmShareUserAdapter(
							mContext);
					shareDB.open();
					Yessharelist = shareDB.QueryYesUpOk(userDBYeslist.get(i)
							.getUserid());
					shareDB.close();
				}

				if(Yessharelist.size()<=0){
					synchronized (MyApp.myApp.crmLock) {
						OrgCrmShareUserAdapter shareDB = new OrgCrmShareUserAdapter(
								mContext);
						shareDB.open();
						NosharelistTwo = shareDB.QueryNoUpOk(userDBYeslist.get(i)
								.getUserid());
						shareDB.close();
					}

					if (NosharelistTwo.size() != 0) {
						// 网络连接请求发送接口
						MyApp.myApp.enterprise.shareCrm.sendShareCrmRequest(umid,
								orgid, userDBYeslist.get(i).getUserid(),
								NosharelistTwo);
					}
				}
				

				synchronized (MyApp.myApp.crmLock) {
					OrgCrmLableUserAdapter lableuserDB = new OrgCrmLableUserAdapter(
							mContext);
					lableuserDB.open();
					lnYeslist = lableuserDB.QueryLableYesUpNoOk(userDBYeslist
							.get(i).getUserid());
					lableuserDB.close();
				}

				

				if(lnYeslist.size()<=0){
					synchronized (MyApp.myApp.crmLock) {
						OrgCrmLableUserAdapter lableuserDB = new OrgCrmLableUserAdapter(
								mContext);
						lableuserDB.open();
						lnNolistTwo = lableuserDB
								.QueryLablenoUpNoOk(userDBYeslist.get(i).getUserid());
						lableuserDB.close();
					}

					if (lnNolistTwo.size() != 0) {
						// 网络连接请求发送接口
						MyApp.myApp.enterprise.manageCrmAndLabel
								.sendManageCrmAndLabelRequest(umid, orgid,
										userDBYeslist.get(i).getUserid(), 0,
										lnNolistTwo);
					}
				}
				

			}

			// This runs after the per-member loop, and each member returned here gets its own
			// request, with the action taken from the member row itself.
			synchronized (MyApp.myApp.crmLock) {
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(mContext);
				userDB.open();
				userDBNolist = userDB.QueryNoUpOk();
				userDB.close();
			}

			for (int i = 0; i < userDBNolist.size(); i++) {
				
				// 网络连接请求发送接口
				MyApp.myApp.enterprise.manageCrmMember
						.sendManageCrmMemberRequest(umid, orgid, userDBNolist
								.get(i).getAction(), userDBNolist.get(i));
			}

			break;
		case 1:

			// Attachment files are handed to the uploader first, one call per row; this class
			// changes those rows only later, in uploadFileListener.onSuccess.
			synchronized (MyApp.myApp.msgLock) {
				OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(
						mContext);
				enclosureDB.open();
				NoenclosurelistThree = enclosureDB.QueryYesUpOkAndNoUpFile();
				enclosureDB.close();
			}

			for (int i = 0; i < NoenclosurelistThree.size(); i++) {
				
				uploadFile(NoenclosurelistThree.get(i).getEnclosurepath(), 
						NoenclosurelistThree.get(i).getEnclosuremd5(), 
						NoenclosurelistThree.get(i).getPackid(), 
						NoenclosurelistThree.get(i).getEnclosurename());
			}

			synchronized (MyApp.myApp.msgLock) {
				OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(mContext);
				msgDB.open();
				messageYeslist = msgDB.QueryYesUpOk();
				msgDB.close();
			}
			// For each message, warnings and enclosures follow the same two-query pattern as the
			// member loop, keyed by the message packid, and each request names the message's
			// crmuserid and packid.
			for (int i = 0; i < messageYeslist.size(); i++) {
				

				synchronized (MyApp.myApp.msgLock) {
					OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(
							mContext);
					warnDB.open();

					Yeswarnlist = warnDB.QueryYesUpOk(messageYeslist.get(i)
							.getPackid());
					warnDB.close();

				}

				if(Yeswarnlist.size()<=0){
					synchronized (MyApp.myApp.msgLock) {
						OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(
								mContext);
						warnDB.open();

						NowarnlistTwo = warnDB.QueryNoUpOk(messageYeslist.get(i)
								.getPackid());
						warnDB.close();

					}

					if (NowarnlistTwo.size() != 0) {
						// 网络连接请求发送接口
						MyApp.myApp.enterprise.manageCrmWarn.sendManageCrmWarnRequest(umid,
								orgid, messageYeslist.get(i).getCrmuserid(),
								messageYeslist.get(i).getPackid(), NowarnlistTwo);
					}
				}
				

				synchronized (MyApp.myApp.msgLock) {
					OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(
							mContext);
					enclosureDB.open();
					Yesenclosurelist = enclosureDB.QueryYesUpOk(messageYeslist
							.get(i).getPackid());
					enclosureDB.close();
				}
				

				if(Yesenclosurelist.size()<=0){
					synchronized (MyApp.myApp.msgLock) {
						OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(
								mContext);
						enclosureDB.open();
						NoenclosurelistTwo = enclosureDB
								.QueryNoUpOk(messageYeslist.get(i).getPackid());
						enclosureDB.close();
					}

					if (NoenclosurelistTwo.size() != 0) {
						// 网络连接请求发送接口
						MyApp.myApp.enterprise.manageCrmMessageEnclosure
								.sendManageCrmMessageEnclosureRequest(umid, orgid,
										messageYeslist.get(i).getCrmuserid(),
										messageYeslist.get(i).getPackid(), 0,
										NoenclosurelistTwo);

					}
				}
				

			}

			// Each message returned here is sent in its own request, after all attachment and
			// per-message work above.
			synchronized (MyApp.myApp.msgLock) {
				OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(mContext);
				msgDB.open();
				messageNolist = msgDB.QueryNoUpOk();
				msgDB.close();
			}
			for (int i = 0; i < messageNolist.size(); i++) {
				

				// 网络连接请求发送接口
				MyApp.myApp.enterprise.manageCrmMessage
						.sendManageCrmMessageRequest(umid, orgid, messageNolist
								.get(i));
			}
			break;

		}

	}



    /**
     * Hands one attachment to MyApp.myApp.gFileUploader with the shared listener; any exception is
     * printed and swallowed, so the loop in run() goes on with the next attachment.
     */
    public void uploadFile(String filepath, String fileMD5 , final String packid , String enclosurename) {


        try {
            MyApp.myApp.gFileUploader.uploadFile(filepath, fileMD5, packid, enclosurename, uploadFileListener);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only onSuccess acts: under msgLock, like the reads in run(), it stores the bean's md5 and
     * path for the enclosure row matched by bean.getMsgId(). Start, progress, failure and
     * connection events are ignored, so those rows stay as they were.
     */
    private IFileUploadCallBack uploadFileListener=new IFileUploadCallBack() {
        @Override
        public void onTrans(FileTransBean bean, int progress) {

        }

        @Override
        public void onSuccess(FileTransBean bean) {
            synchronized(MyApp.myApp.msgLock){
                OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(mContext);
                enclosureDB.open();
                enclosureDB.updateStatusAndPath(bean.getMsgId(), bean.getMd5(), bean.getPath());
                enclosureDB.close();
            }

        }

        @Override
        public void onStart(FileTransBean bean) {

        }

        @Override
        public void onFail(FileTransBean bean) {

        }

        @Override
        public void onConnectError(FileTransBean bean) {

        }

        @Override
        public void onConnect(FileTransBean bean) {

        }
    };

}
