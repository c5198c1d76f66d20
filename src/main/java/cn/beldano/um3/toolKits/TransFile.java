/*
 * Moves files to and from an FTP server through ftp4j, naming each remote file by the MD5 checksum
 * of its content. upload hashes the local file and skips the transfer when the server already
 * holds a file of that name with the same length; otherwise it streams the file. download skips
 * the transfer when the local file already has the expected checksum. Progress and results go to
 * an optional EventHandler, either through MyTransListener during real transfers or by direct
 * calls when a transfer is skipped. Caught FTP errors become stack-trace text that a thread-pool
 * task reports with time, app version and device details.
 */
package cn.beldano.um3.toolKits;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

public class TransFile {
	
	public static final int ftp_address = 1;
	public static final String FTPAddress ="203.0.113.10";
	/**
	 * When this holds a value that StringToolKit.isIpAddress accepts, upload uses it instead of
	 * the rotating server list; a port of 0 means the caller's default port is used.
	 */
	public static String ftpAddress = null;
	public static int    ftpPort    = 0;
	public static final String password ="YOUR_FTP_PASSWORD"; 
	public static final String username 	 ="ftptest";
	
	/**
	 * Null when built through the checksum-only constructors, so every callback site checks it
	 * first.
	 */
	private EventHandler	_eh;
	private String _filepath;
	private String _fileMD5;
	private String packid;
	

	public String getPackid() {
		return packid;
	}
	public void setPackid(String packid) {
		this.packid = packid;
	}
	public String getFilePath(){
		return _filepath;
	}
	
	public String getFileMD5Checksum(){
		return _fileMD5;
	}
	public TransFile(EventHandler eh){
		_eh = eh;
	}
	
	public TransFile(String fileMd5){
		_fileMD5 =fileMd5;
	}
	public TransFile(String fileMd5,String p,String packid){
		_fileMD5 =fileMd5;
		_filepath=p;
		this.packid=packid;
	}
	
	public interface EventHandler{
		void onStart(TransFile obj);
		void onFailed(TransFile obj, Exception e);
		void onAborted(TransFile obj, String errorInfo);
		void onSuccess(TransFile obj);
		void onTransData(long transfered, long total, TransFile obj);
	}
	/**
	 * Adapts ftp4j transfer events to EventHandler calls; _transed accumulates bytes and
	 * _total_size is fixed at construction.
	 */
	private class MyTransListener implements FTPDataTransferListener{
		private long _transed;
		private long _total_size;
		
		public MyTransListener(long fileTotalSize){
			_total_size = fileTotalSize;
		}

		@Override
		public void aborted() {
			if(_eh!=null){
				_eh.onAborted(TransFile.this, "");
			}
		}

		@Override
		public void completed() {
			if(_eh!=null){
				_eh.onSuccess(TransFile.this);
			}
		}

		@Override
		public void failed() {
			if(_eh!=null){
				_eh.onFailed(TransFile.this, new Exception("MyTransListener is failed"));
			}
		}

		@Override
		public void started() {
			// Resetting here makes a restarted transfer count again from zero instead of adding to
			// the earlier run.
			_transed = 0;
			if(_eh!=null){
				_eh.onStart(TransFile.this);
			}
		}

		@Override
		public void transferred(int arg0) {
			// ftp4j reports bytes per chunk, so they are summed: chunks of 4096 and 1000 on a
			// 5096-byte file give onTransData(4096, 5096) and then onTransData(5096, 5096).
			_transed += arg0;
			if(_eh!=null){
				_eh.onTransData(_transed, _total_size, TransFile.this);
			}
		}
		
	}
	
	@SuppressWarnings("static-access")
	public String upload(String filepath, String user, String password,String serverip,int serverport_default)
			throws Exception {
		File file = new File(filepath);
		if (!file.exists()) {
			throw new FileNotFoundException(filepath);
		}
		_filepath = filepath;
		// Using the content checksum as the remote name means identical files map to one remote
		// file.
		_fileMD5 = MD5Checksum.getMD5Checksum(filepath);
		
		FTPClient ftp = new FTPClient();

		//ftpAddress 不是地址就用默认地址 leafServerAdd；ftpPort 为0 就用默认端口
		String upload_serverip= (StringToolKit.isIpAddress(ftpAddress))?ftpAddress:
			MyApp.myApp.leafServerAdd[MyApp.myApp.serverAddressCount%3];
		
		Logger.O("ftp upload leafServerAdd serverip:"+upload_serverip);
		int upload_serverport= (ftpPort != 0 )?ftpPort: serverport_default; 	
		
		// The connect call sits outside the try, so a connection failure goes straight to the
		// caller without reaching the finally block.
		ftp.connect(upload_serverip,upload_serverport);
		try {
		ftp.login(user, password);
		
		try {
			// fileSize throws when the remote file is absent; that is caught below, reported, and
			// the upload then goes ahead. A matching length alone counts as already uploaded.
			long filesize = ftp.fileSize(_fileMD5);
			if (filesize == file.length()) {
				if(_eh!=null){
					_eh.onStart(this);
					_eh.onTransData(filesize,filesize, this);
					_eh.onSuccess(this);
				}
				ftp.disconnect(true);
				return _fileMD5;
			}
		} catch (Exception e) {
			Logger.e("transfile upload>>>>>>>>>>>>>>>>>>>>>>>>");
			String einfor=getExceptionInfor(e);
			sendFtpErrorToLiuserver(einfor);
			e.printStackTrace();
		}

		FTPDataTransferListener listener = new MyTransListener(file.length());
		FileInputStream in = new FileInputStream(file);
		try {
			// Both offsets are zero, so the whole stream is sent from its start under the checksum
			// name.
			ftp.upload(_fileMD5, in, 0, 0, listener);
		} finally {
			// The stream is closed even when the upload throws.
			in.close();
		}
		
		ftp.disconnect(true);
		return _fileMD5;
		} finally {
			// Covers exits by exception from login or upload; the isConnected check skips a second
			// disconnect after the normal paths.
			if (ftp.isConnected()) {
				ftp.disconnect(true);
			}
		}
	}
	@SuppressWarnings("static-access")
	public void download(String filepath, String local_filepath, String user,
			String password,String serverip,int serverport_default) throws Exception {
		Logger.O("ftp download serverip:"+serverip);
		
		File file = new File(local_filepath);
		if (!file.exists()) {
			file.createNewFile();
		}
		_filepath = local_filepath;
		// The remote path argument doubles as the expected checksum of the content.
		_fileMD5 = filepath;
		// After the file creation above, the file exists, so this reduces to the checksum test,
		// and a match reports an instant success with the local length as both progress values.
		if (file.exists() && _fileMD5.equals(MD5Checksum.getMD5Checksum(_filepath))) {
			if(_eh!=null){
				_eh.onStart(this);
				_eh.onTransData(file.length(),file.length(), this);
				_eh.onSuccess(this);
			}
		} else {


			FTPClient ftp = null;
			try {
				ftp = new FTPClient();
				// The server is taken from the same rotating list as upload, with
				// serverport_default as the port.
				String serverip_1604=MyApp.myApp.leafServerAdd[MyApp.myApp.serverAddressCount%3];
				Logger.O("ftp download leafServerAdd serverip:"+serverip_1604);
				ftp.connect(serverip_1604, serverport_default);
				ftp.login(user, password);
				// The remote size becomes the listener's total, so progress is measured against
				// the server's copy.
				long filesize = ftp.fileSize(_fileMD5);
				FTPDataTransferListener listener = new MyTransListener(filesize);
				ftp.download(_fileMD5, file, listener);

				
			} catch (Exception e) {
				if (_eh != null) {
					_eh.onFailed(this, e);
				}
				 
				Logger.e("transfile download>>>>>>>>>>>>>>>>>>>>>>>>");
			    String einfor=getExceptionInfor(e);
			    sendFtpErrorToLiuserver(einfor);
			}finally{
                if(ftp!=null&&ftp.isConnected()){
                	ftp.disconnect(true);
                }
			}
		}
	}

	  /**
     * 收集错误传送到服务
     */
    private void sendFtpErrorToLiuserver(String errorinfor_str) {
    	Logger.v("sendFtpErrorToLiuserver errorinfor_str:"+errorinfor_str);

        if (errorinfor_str==null)
            return;
        // The text is handed over through the errorinfo field, which the pooled task reads when it
        // runs rather than when it is queued.
        errorinfo = errorinfor_str;

        //发送到服务器
        ThreadPool.runMethod(run);
    }

    private Runnable run=new Runnable() {
        @Override
        public void run() {

            /**
             * 错误信息记录
             */
                String timeStr = "";
                // The timestamp uses the yy-MM-dd HH:mm:ss pattern followed by a newline.
                timeStr += m_timeFormat.format(System.currentTimeMillis())+ "\n";
                String versionStr = "\n" + MobileToolKit.getVersion(MyApp.myApp);
                String mobileStr = "\n" + MobileToolKit.getMobileInfo();
                
                CrashHandler.uploadHttpToLiu(timeStr, versionStr,errorinfo,mobileStr);

        }

    };

    private SimpleDateFormat m_timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    private String errorinfo = "";

    /**
     * 获取异常堆栈信息
     */
    private String getExceptionInfor(Exception e) {
    	// A null exception yields an empty string, which sendFtpErrorToLiuserver still sends
    	// because it only skips null.
    	if (e == null) {
			return "";
		}

		StackTraceElement[] stack = e.getStackTrace();
		StringBuilder sb = new StringBuilder();
		// The first line is the exception's class and message, then each stack frame follows on
		// its own "at" line.
		sb.append(e.toString() + "\n");
		for (int i = 0; i < stack.length; i++) {
			sb.append("at " + stack[i] + "\n");
		}
		return sb.toString();
    }

}
