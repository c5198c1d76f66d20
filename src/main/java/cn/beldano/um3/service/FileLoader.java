/*
 * Downloads files and pictures from the server on the thread pool, and merges requests that share
 * a key of destination path plus MD5 so one transfer serves every message that asked for it.
 * downloadPic and downloadFile pass into fileTrans_Download. That method either adds the caller's
 * handler to the running transfer held in tmanager, or builds a FileTrans_Download, registers it
 * and starts it. Uploads build their own TransFile on a pooled thread. The static
 * file_downFileEvent handler records progress and outcome in the app-wide downfileStatus and
 * downfileOk maps, keyed by MD5.
 */
package cn.beldano.um3.service;

import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.protocol.file.FileTrans_Download;
import cn.beldano.enterprise.toolkit.FileTransThreadManager;
import cn.beldano.enterprise.toolkit.FileTransThreadManager.ThreadBean;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.TransFile.EventHandler;

import java.io.File;

public class FileLoader {
	
	private final boolean IsUserNewFileTrans = true;
	/**
	 * Holds one ThreadBean per running download, keyed by path plus MD5. getThread and
	 * fileTrans_Download must build the key the same way, or lookups miss the running transfer.
	 */
	FileTransThreadManager tmanager = new FileTransThreadManager();
	public FileLoader() {
	}

	//下载头像
	public void downloadPic(String msgID,String md5,String filename, EventHandler event) {
		// The picture is saved under the path FileUtils derives from its name, and that path
		// joined with the MD5 forms the key that merges requests.
		String ODPath =  FileUtils.getDownFilePath(filename);
		if(IsUserNewFileTrans){
			fileTrans_Download(ODPath, md5, msgID, event);
		}
		else
			execdown(filename, event);
	}

	//下载文件
	public void downloadFile(String msgID,String filepath, String fileMD5Checksum, EventHandler event) {
		if(IsUserNewFileTrans){
			fileTrans_Download(filepath, fileMD5Checksum, msgID, event);
		}
		else{
			execdownFile(filepath, fileMD5Checksum, event);
		}
	}
	
	/**
	 * Returns the bean for a download started with the same path and checksum, so a caller can
	 * attach to or inspect it. The concatenation must match fileTrans_Download exactly.
	 */
	public FileTransThreadManager.ThreadBean getThread(String insPath, String md5Checksum){
		String key = insPath + md5Checksum;
		return tmanager.getThread(key);
	}
	
	private void fileTrans_Download(String insPath, String md5Checksum, String msgID, TransFile.EventHandler event){
		Logger.i("fileTrans_Download:"+insPath+", md5:"+md5Checksum+", msgID:"+msgID);
		String key = insPath + md5Checksum;
		
		// An existing key means the file is already downloading. The new caller's handler is
		// registered on that bean under its msgID, and no second transfer starts.
		if(tmanager.contains(key)){
			Logger.i("fileTrans_Download:"+key+" is exist.");
			
			ThreadBean item = tmanager.getThread(key);
			item.setEventHandler(msgID, event);
		}
		else{
			Logger.i("fileTrans_Download:"+key+" is NOT exist. creat a new one.");
			
			// The transfer reports to the bean's download handler, and the caller's handler is set
			// on the bean under msgID before the transfer is queued.
			ThreadBean item = tmanager.createBean(key);
			FileTrans_Download ftrs = new FileTrans_Download(new FileTransBean(insPath, md5Checksum, msgID), item.getDownLoadEventHandler());
			item.setThread(ftrs);
			item.setEventHandler(msgID, event);
			// The bean is stored before the transfer is queued, so a request arriving after this
			// point joins it instead of starting another.
			tmanager.put(key, item);
			
			ThreadPool.runMethod(ftrs);
		}
	}

	//上传文件
	public void upload(String file, EventHandler eh) {
		execup(file, eh);
	}
	
	//下载头像
	private void execdown(final String file, final EventHandler eh) {
		ThreadPool.runMethod(new Runnable() {

			@Override
			public void run() {
				String downloadpath = FileUtils.getDownFilePath(file) + ".jpg";
				TransFile tf = new TransFile(eh);
				String myUmid = DataManager.getInstance().mySelf().UMId() + "";
				String myPhone = DataManager.getInstance().mySelf().key() + "";
				String serverIp = MyApp.myApp.serverAddress[MyApp.myApp.serverAddressCount % 3];
				try {
					tf.download(file, downloadpath, myUmid, myPhone, serverIp, 21);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	//下载文件
	private void execdownFile(final String file, final String fileMD5,final EventHandler eh) {
		ThreadPool.runMethod(new Runnable() {

			@Override
			public void run() {
				String downloadpath = file;
				
				TransFile tf = new TransFile(eh);
				String myUmid = DataManager.getInstance().mySelf().UMId() + "";
				String myPhone = DataManager.getInstance().mySelf().key() + "";
				
				String serverIp = MyApp.myApp.serverAddress[MyApp.myApp.serverAddressCount % 3];
				try {
					 tf.download(fileMD5, downloadpath, myUmid, myPhone, serverIp, 21);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	//上传图片
	private void execup(final String file, final EventHandler eh) {
		ThreadPool.runMethod(new Runnable() {

			@Override
			public void run() {
				File localfile = FileUtils.getPicFile(file);
				TransFile tf = new TransFile(eh);
				String myUmid = DataManager.getInstance().mySelf().UMId() + "";
				String myPhone = DataManager.getInstance().mySelf().key() + "";
				// The modulo keeps the index in 0..2, so only the first three server addresses are
				// used. For example, a count of 4 picks index 1.
				String serverIp = MyApp.myApp.serverAddress[MyApp.myApp.serverAddressCount % 3];
				try {
					tf.upload(localfile.getPath(), myUmid, myPhone,serverIp, 21);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * Shared handler that reports into MyApp maps keyed by the file's MD5. downfileOk is 0 while
	 * the transfer is started or running, 1 on success, and -1 on failure or abort. downfileStatus
	 * holds the percent string.
	 */
	public static EventHandler file_downFileEvent = new EventHandler(){

		@Override
		public void onStart(TransFile obj) {
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), "0");
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 0);
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("FileLoader:"+e.toString());
			e.printStackTrace();
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
		}

		@Override
		public void onSuccess(TransFile obj) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 1);
		}

		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			// Both counts are halved together until they fit in an int, keeping their ratio,
			// before they are narrowed and the percent is computed.
			long t = transfered, n = total;
			// Example: 6,000,000,000 of 8,000,000,000 needs two shifts, giving 1,500,000,000 of
			// 2,000,000,000, which keeps the 3:4 ratio.
			while (n > Integer.MAX_VALUE || t > Integer.MAX_VALUE) { t >>= 1; n >>= 1; }
			String percent =FileUtils.getXYPercent((int)t, (int)n);
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), percent);
			// Every progress event sets the outcome back to 0, so readers see the transfer as in
			// progress until a final callback overwrites it.
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 0);
		}
		
	};
}
