/*
 * Uploads files on the thread pool and merges requests by a key of path, MD5, name and type flag
 * held in tmanager, so a repeated request only adds its handler to the running transfer. The
 * shared uploadFileListener records progress and outcome in the MyApp upfileStatus, upfileOk and
 * upfileSet maps. It then runs follow-up work for some types, such as marking daily-log
 * attachments uploaded or updating shared-data messages, and forwards each event to every callback
 * in the public event map. On failure or connection error it can resubmit the upload after a
 * pause, up to a fixed count.
 */
package cn.beldano.um3.service;

import android.util.Log;

import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.protocol.file.FileTrans_Upload;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.FileTransThreadManager;
import cn.beldano.enterprise.toolkit.FileTransThreadManager.ThreadBean;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class FileUploader {

	/**
	 * Upload type flags carried in the FileTransBean. The listener checks them to choose follow-up
	 * work, and fileTrans_Upload puts them in the key.
	 */
	public static final int FILE_NOOPERATION = 0x00;
	public static final int FILE_DAILYLOG_ENCLOSURE_UPLOAD = 0x01;// 文件上传类型：工作日志附件
	public static final int FILE_NOTICE_ENCLOSURE_UPLOAD = 0x02;// 文件上传类型：公告附件
	public static final int FILE_PROJECT_PLAN_ENCLOSURE_UPLOAD = 0x03;// 文件上传类型：项目计划附件
	public static final int FILE_TODO_ENCLOSURE_UPLOAD = 0x04;// 文件上传类型：菜单附件
	public static final int FILE_NOTEPAD_ENCLOSURE_UPLOAD = 0x05;// 文件上传类型：笔记本附件
	public static final int FILE_DATA_SHARE_UPLOAD = 0x06;// 文件上传类型：数据共享文件

	/**
	 * Extra callbacks keyed by caller-chosen names. Every event the listener receives is forwarded
	 * to all of them, in no fixed order.
	 */
	public HashMap<String, IFileUploadCallBack> event = new HashMap<String, IFileUploadCallBack>(2);

	FileTransThreadManager tmanager = new FileTransThreadManager();
	
	public FileUploader() {

	}

	public FileTransThreadManager.ThreadBean getThread(String insPath, String md5Checksum){
		String key = insPath + md5Checksum;
		return tmanager.getThread(key);
	}	
	
	
	private IFileUploadCallBack uploadFileListener = new IFileUploadCallBack() {

		@Override
		public void onTrans(FileTransBean file, int percentage) {
			// upfileOk uses 0 for started or running, 1 for success and -1 for failure. The
			// percentage is kept as a string.
			MyApp.myApp.upfileStatus.put(file.getMd5(), percentage + "");
			MyApp.myApp.upfileOk.put(file.getMd5(), 0);
			if(event !=null){
				for (IFileUploadCallBack e : event.values()) {
					e.onTrans(file, percentage);
				}
			}
		}

		@Override
		public void onSuccess(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), 1);
			// Removal from upfileSet happens on success, failure and connection error, so a file
			// leaves the set whatever the outcome.
			MyApp.myApp.upfileSet.remove(file.getMd5());
			if (file.getFlag() == FILE_DAILYLOG_ENCLOSURE_UPLOAD) {
				// Every stored attachment row with a matching MD5 is marked uploaded, so two log
				// entries sharing one file are both updated.
				List<LXLogEnclosureBean> enclosureList = MyApp.db.findAllByWhere(LXLogEnclosureBean.class,
						"enclosuremd5 = '" + file.getMd5() + "'");
				if (enclosureList.size() > 0) {
					for (int i = 0; i < enclosureList.size(); i++) {
						enclosureList.get(i).setUploadStatus(true);
						MyApp.db.update(enclosureList.get(i));
					}
				}
			} else if (file.getFlag() == FILE_DATA_SHARE_UPLOAD) {
				// 2 is the state written to each message for a finished share. The failure paths
				// pass -1.
				updateShareData(file, 2);
			}
			if(event !=null){
				for (IFileUploadCallBack e : event.values()) {
					e.onSuccess(file);
				}
			}
		}

		@Override
		public void onStart(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), 0);
			MyApp.myApp.upfileStatus.put(file.getMd5(), "0");
			if(event !=null){
				for (IFileUploadCallBack e : event.values()) {
					e.onStart(file);
				}
			}
		}

		@Override
		public void onFail(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			if (file.getFlag() == FILE_DATA_SHARE_UPLOAD) {
				updateShareData(file, -1);
			}
			if(event !=null){
				for (IFileUploadCallBack e : event.values()) {
					e.onFail(file);
				}
			}
			// Runs after the external callbacks, so they see the failure before any retry is
			// queued.
			exeRepeatTrans(file);
		}

		@Override
		public void onConnectError(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			if (file.getFlag() == FILE_DATA_SHARE_UPLOAD) {
				updateShareData(file, -1);
			}
			if(event !=null){
				for (IFileUploadCallBack e : event.values()) {
					e.onConnectError(file);
				}
			}
			exeRepeatTrans(file);
		}

		@Override
		public void onConnect(FileTransBean file) {
			if(event !=null){
				for (IFileUploadCallBack e : event.values()) {
					e.onConnect(file);
				}
			}
		}

		// Retries only beans flagged for repeat, and only while their count is under 6: a bean at
		// 5 gets one more try, one at 6 gets none. The 30-second sleep runs on the thread
		// delivering the failure. The new upload reuses the same bean and reports straight to this
		// listener.
		public void exeRepeatTrans(FileTransBean file) {
			if(file.isRepeat()){
				if(file.getTranCount() < 2 * 3)
				{
					file.setTranCount(file.getTranCount()+1);
					try {
						Thread.sleep(30*1000);
						Log.e("repeat", "文件:"+file.getName()+"md5:"+file.getMd5()+"第"+file.getTranCount()+"次重复上传");
						ThreadPool.runMethod(new FileTrans_Upload(file, uploadFileListener));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public void uploadFile(String filepath, String fileMd5,String msgID,String name, IFileUploadCallBack eh) throws Exception {
		// Single-try upload with no follow-up for its type. The caller's callback is registered on
		// the bean in place of the shared listener.
		fileTrans_Upload(filepath, fileMd5, msgID, name, false, FILE_NOOPERATION, eh);
	}

	public void uploadFile(String filepath, String fileMd5,String msgID, String name, boolean isRepeatTrans, int flag) throws Exception {
		// Registers the shared listener as the handler, which enables retries when isRepeatTrans
		// is set and the follow-up work for the given flag.
		fileTrans_Upload(filepath, fileMd5, msgID, name, isRepeatTrans, flag, uploadFileListener);
	}
	
	public void fileTrans_Upload(String filepath, String fileMd5,String msgID, String name, boolean isRepeatTrans, int flag, IFileUploadCallBack eh) throws Exception{
		Logger.i("fileTrans_Upload:"+filepath+", md5:"+fileMd5+", msgID:"+msgID);
		// Unlike downloads, the key includes name and flag, so the same file uploaded under
		// another name or type starts its own transfer.
		String key = filepath + fileMd5 + name + Integer.toString(flag);		
		
		if(tmanager.contains(key)){
			Logger.i("fileTrans_Upload:"+key+" is exist.");
			
			ThreadBean item = tmanager.getThread(key);
			item.setEventHandler(msgID, eh);
		}
		else{
			Logger.w("fileTrans_Download:"+key+" is NOT exist. creat a new one.");
			
			ThreadBean item = tmanager.createBean(key);
			// The transfer reports to the bean's upload handler. eh is registered on the bean
			// under msgID before the bean is stored and the upload queued, so later requests for
			// the same key join it.
			FileTrans_Upload ftrs = new FileTrans_Upload(new FileTransBean(name, filepath, fileMd5,msgID,isRepeatTrans, flag), item.getUpLoadEventHandler());
			item.setThread(ftrs);
			item.setEventHandler(msgID, eh);
			tmanager.put(key, item);
			
			ThreadPool.runMethod(ftrs);
		}		
	}

	public static void updateShareData(FileTransBean file, int newState) {
		try {
			// Every UUID in msgUuidMap gets newState, with the adapter opened and closed around
			// each update. Any exception stops the remaining updates and sends and is only
			// printed.
			for (UUID uuid : MyApp.myApp.msgUuidMap.values()) {
				MyApp.myApp.dbAdapter.open();
				MyApp.myApp.dbAdapter.updateMsgStateById(newState, uuid.toString());
				MyApp.myApp.dbAdapter.close();
			}

			// On success, each selected staff member is sent a type-3 message carrying the file's
			// MD5 and link data. messageId is incremented per send, and the UUID is looked up by
			// "umid_md5".
			if (newState == 2) {
				ArrayList<String> linkData = FileUtils.getFileExtra(file.getPath());
				for (int i = 0; i < MyApp.myApp.mListSelectedStaff.size(); i++) {
					StaffInfoBean staffBean = MyApp.myApp.mListSelectedStaff.get(i);
					MyApp.myApp.message.sendMessage(staffBean.getUmid(), MyApp.myApp.messageId++, file.getMd5(), (byte) 3, linkData,
							MyApp.myApp.msgUuidMap == null ? null : MyApp.myApp.msgUuidMap.get(staffBean.getUmid() + "_" + file.getMd5()), 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
