/*
 * Uploads one local file to a file server over a FileSocket: run creates the socket, onConnected
 * sends login, and each reply to onReceivePacket picks the next request by its action code. The
 * sequence is login, then query, then either quit or file info. After file info come data chunks
 * read from the server's startPos until the finish flag drops to 0, then quit. Every request is a
 * little-endian frame: a 2-byte JSON length, the JSON, a 2-byte data length and the data. A
 * 40-second timer, restarted on connect and on each reply, fails a silent upload. uploadFileResult
 * reports, closes the stream, disconnects and nulls the state, so an instance serves one upload.
 */
package cn.beldano.enterprise.protocol.file;

import cn.beldano.enterprise.db.bean.FileInfoBean;
import cn.beldano.enterprise.db.bean.FileServerResBean;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.db.bean.FileUpDownDataBean;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/** 
* 企业文件上传
*/
public class FileTrans_Upload implements ISocketCallBack , Runnable{

	/**
	 * Starts empty so the constructor's concatenation always yields a String from the user id; the
	 * same holds for myOrgid below.
	 */
	private String myUmid = "";
	private String myOrgid = "";
	private FileTransBean fileBean;
	private IFileUploadCallBack fileUploadCallBack;

	/**
	 * getFileInfo and packFileData share these, so the file is opened once and the same stream
	 * serves both size lookups and chunk reads; uploadFileResult closes it.
	 */
	private File f=null;
	private FileInputStream fis=null;
	private FileChannel fc=null;
	private ByteBuffer bb=null;
	
	private byte[] data=null;
	/**
	 * Bytes per data chunk; it is also announced to the server as packageSize in the file-info
	 * request, and it sizes readByte.
	 */
	private static final int PACKAGE_SIZE=31000;//每次上传多少字节
	/**
	 * Byte count of the last chunk read; when the server asks for startPos equal to the total size
	 * no read happens and this keeps its previous value.
	 */
	private int readSize;
	/**
	 * Reused read buffer; a full 31000-byte chunk is sent straight from this array, so each frame
	 * must be built before the next read overwrites it.
	 */
	private byte[] readByte = new byte[PACKAGE_SIZE];
	/**
	 * Created on the first data request and then updated in place for every chunk: pack id,
	 * cumulative bytes, finish flag. Progress and the action-4 branch read it.
	 */
	private FileUpDownDataBean upData;
	/**
	 * The only watchdog that may still fail the upload; handleTimeOut replaces it and timer tasks
	 * compare themselves against it.
	 */
	private Timer mTimer = null;
	private FileSocket fileSocket;


	public FileTrans_Upload(FileTransBean file, IFileUploadCallBack listener){
		this.myUmid = myUmid + DataManager.getInstance().mySelf().UMId();
		this.myOrgid = myOrgid + MyApp.myApp.getOrgid();

		this.fileBean = file;		
		this.fileUploadCallBack = listener;
		
	}

	@Override
	public void run() {
		
		while(fileSocket == null){
			fileSocket = new FileSocket( this);
			//一直获取到连接为止
			handleTimeOut(fileSocket);
		}
	}

	@Override
	public void onConnected(FileSocket ft) {
		handleTimeOut(ft);
		if(ft != null){
			//**1.登录
			byte[] loginByte = uploadLogin();
			if(loginByte != null){
				// Control frames go out with pack id 0; only data frames pass the chunk's own pack
				// id.
				ft.sendData(0,loginByte);
			}else{
				uploadFileResult(false,ft);
			}
			}
		}

		@Override
		public void onConnectError(FileSocket ft, String errorInfo) {
			uploadFileResult(false,ft);
		}

		//0登陆1退出2查询3文件信息4文件数据
		@Override
		public synchronized void onReceivePacket(final FileSocket ft,byte[] data) {
			// Restarting the watchdog first means only a 40-second gap between replies fails the
			// upload. The method is synchronized on the same monitor the timer task uses, so a
			// reply and a timeout never run uploadFileResult concurrently.
			handleTimeOut(ft);
			if(ft != null){
				// A null result, from a non-positive JSON length or a parse error, fails the
				// upload.
				final FileServerResBean res = parseServerResponse(data);
				if(res != null){
					//action->0登陆1退出2查询3文件信息4文件数据
					switch (res.getAction()) {
					case 0://**2
						if(res.isSuccess()){
							byte[] queryByte = uploadQuery();
							if(queryByte != null){
								ft.sendData(0,queryByte);
							}else{
								uploadFileResult(false,ft);
							}
						}else{
							uploadFileResult(false,ft);
						}
						break;
					case 1://**退出
						if(res.isSuccess()){
							uploadFileResult(true,ft);
						}else{
							uploadFileResult(false,ft);
						}
						break;
					case 2://**3
						// A successful query skips file info and data entirely and goes straight
						// to quit, whose successful reply reports success.
						if(res.isSuccess()){//说明重传
							byte[] quitByte = uploadQuit();
							if(quitByte != null){
								ft.sendData(0,quitByte);
							}
						}else{
							byte[] fileInfoByte = uploadFileInfo();
							if(fileInfoByte != null){
								// onStart fires only on this path, just before file info is sent,
								// so a query that skips the transfer never reports a start.
								uploadFileStart();
								ft.sendData(0,fileInfoByte);
							}else{
								uploadFileResult(false,ft);
							}
						}
						break;
					case 3://**4-1
						if(res.isSuccess()){
							// The file-info reply's startPos decides where the first chunk begins,
							// so a nonzero value resumes a partial upload.
							byte[] fileData = uploadFileData(res);
							if(fileData != null){
								uploadFileRealStatus();
								ft.sendData(upData.getPackId(),fileData);
							}else{
								uploadFileResult(false,ft);
							}
						}else{
							uploadFileResult(false,ft);
						}
						break;
					case 4://**4-N 循环上传文件数据
						if(res.isSuccess()){
							if(upData != null){
								// finish is the state of the chunk just sent: 0 means it completed
								// the file, so quit follows; 1 means the next chunk is read from
								// the startPos in this reply.
								if(upData.getFinish() == 0){//**5
									byte[] quitByte = uploadQuit();
									if(quitByte != null){
										ft.sendData(0,quitByte);
									}
								}else{//**4-N
									byte[] fileData = uploadFileData(res);
									if(fileData != null){
										uploadFileRealStatus();
										ft.sendData(upData.getPackId(),fileData);
									}else{
										uploadFileResult(false,ft);
									}
								}
							}else{
								uploadFileResult(false,ft);
							}
						}else{
							uploadFileResult(false,ft);
						}
						break;
					// Unknown actions, including the -1 that parseServerResponse uses when the
					// action key is missing, fail the upload.
					default:
						uploadFileResult(false,ft);
						break;
					}
				}else{
					uploadFileResult(false,ft);
				}
			}
			
		}

		@Override
		public void onReceiveError(FileSocket ft, String errorInfo) {
			uploadFileResult(false,ft);
		}

		@Override
		public void onSendDataError(FileSocket ft, int packId) {
			uploadFileResult(false,ft);
		}

		@Override
		public void onSendDataSuccess(FileSocket ft, int packId) {
		}
	
	
	
	
	
	

	/**
	 * 0 上传文件登录
	 * @return
	 */
	private byte[] uploadLogin() {
		// Frame example: a 120-byte JSON gives a 124-byte array holding the short 120, the JSON
		// bytes and a zero data length. JSON of 32768 bytes or more would not fit the signed short
		// length.
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("action", 0);
				jObj.put("umid", myUmid);
				jObj.put("password", myUmid);
				jObj.put("platform", 51);
				jObj.put("sessionid", fileBean.getMsgId());
				jObj.put("filetrantype", 2);
				jObj.put("orgid", myOrgid);
				jObj.put("loadType", 1);
				// getBytes uses the platform default charset, while replies are decoded as UTF-8;
				// len counts encoded bytes, not characters.
				byte[] jsonByte = jObj.toString().getBytes();
				int len = jsonByte.length;
				buff = ByteBuffer.allocate(len + 4);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.putShort((short) len);
				buff.put(jsonByte);
				buff.putShort((short) 0);
				buff.flip();
			} catch (Exception e) {
				e.printStackTrace();
				return bs;
			}
		}
		// array() returns the whole backing array whatever flip did; capacity is exactly len + 4
		// and fully written, so it is the frame. Null when fileBean is null or building failed.
		if (buff != null)
			bs = buff.array();
		return bs;
	}
	
	/**
	 * 1 退出
	 * @return
	 */
	private byte[] uploadQuit() {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("action", 1);
				// The file's MD5 serves as the server-side name in every request after login, and
				// the message id is sent as cid.
				jObj.put("remoteName",fileBean.getMd5());
				jObj.put("loadType", 1);
				jObj.put("cid", fileBean.getMsgId());
				jObj.put("filetrantype", 2);

				byte[] jsonByte = jObj.toString().getBytes();
				int len = jsonByte.length;
				buff = ByteBuffer.allocate(len + 4);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.putShort((short) len);
				buff.put(jsonByte);
				buff.putShort((short) 0);
				buff.flip();
			} catch (Exception e) {
				e.printStackTrace();
				return bs;
			}
		}
		if (buff != null)
			bs = buff.array();
		return bs;
	}
	
	/**
	 * 2 查询
	 * @return
	 */
	private byte[] uploadQuery() {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("action", 2);
				jObj.put("remoteName",fileBean.getMd5());
				jObj.put("loadType", 1);
				jObj.put("cid", fileBean.getMsgId());
				jObj.put("filetrantype", 2);
				byte[] jsonByte = jObj.toString().getBytes();
				int len = jsonByte.length;
				buff = ByteBuffer.allocate(len + 4);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.putShort((short) len);
				buff.put(jsonByte);
				buff.putShort((short) 0);
				buff.flip();
			} catch (Exception e) {
				e.printStackTrace();
				return bs;
			}
		}
		if (buff != null)
			bs = buff.array();
		return bs;
	}	
	
	/**
	 * 3 文件信息
	 * @return
	 */
	private byte[] uploadFileInfo() {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			// Null when the path does not exist, which makes this frame null and fails the upload.
			FileInfoBean info = getFileInfo(fileBean.getPath());
			if (info != null) {
				try {
					
					JSONObject jObj = new JSONObject();
					jObj.put("action", 3);
					jObj.put("remoteName", fileBean.getMd5());
					jObj.put("totalSize", info.getTotalSize());
					jObj.put("packageSize", PACKAGE_SIZE);
					jObj.put("createtime", info.getCreateTime());
					jObj.put("lastmodifiedtime", info.getLastModifiedTime());
					jObj.put("filename", info.getName());
					
					jObj.put("cid", fileBean.getMsgId());
					jObj.put("filetrantype", 2);
					
					jObj.put("umid", myUmid);
					jObj.put("orgid", myOrgid);
					
					byte[] jsonByte = jObj.toString().getBytes();
					int len = jsonByte.length;
					buff = ByteBuffer.allocate(len + 4);
					buff.order(ByteOrder.LITTLE_ENDIAN);
					buff.putShort((short) len);
					buff.put(jsonByte);
					buff.putShort((short) 0);
					buff.flip();
				} catch (Exception e) {
					e.printStackTrace();
					return bs;
				}
			}
		}
		if (buff != null)
			bs = buff.array();
		return bs;
	}

	/**
	 * 4 文件数据
	 * @param res
	 * @return
	 */
	private byte[] uploadFileData(FileServerResBean res) {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {

			// The reply must carry a numeric startPos string; the empty default that
			// parseServerResponse uses for a missing key makes Long.parseLong throw.
			FileUpDownDataBean up = packFileData(fileBean, Long.parseLong(res
					.getStartPos()));
			if (up != null) {
				try {
					JSONObject jObj = new JSONObject();
					jObj.put("action", 4);
					jObj.put("cid", fileBean.getMsgId());
					jObj.put("packid", up.getPackId());
					jObj.put("packageSize", up.getPackSize());
					jObj.put("startPos", up.getStartPos());
					jObj.put("loadType", 1);
					jObj.put("remoteName", fileBean.getMd5());
					jObj.put("filetrantype", 2);
					jObj.put("umid", myUmid);
					jObj.put("orgid", myOrgid);
					jObj.put("totalSize", up.getTotalSize());
					jObj.put("finish", up.getFinish());
					byte[] jsonByte = jObj.toString().getBytes();
					int jLen = jsonByte.length;
					
					byte[] fileData = up.getData();
					int dLen = 0;
					if (fileData != null) {
						dLen = fileData.length;
					}
					// Example: 200 bytes of JSON plus a 31000-byte chunk gives 2 + 200 + 2 + 31000
					// = 31204 bytes. A frame with no data ends with a zero data length instead.
					buff = ByteBuffer.allocate(jLen + 4 + dLen);
					buff.order(ByteOrder.LITTLE_ENDIAN);
					buff.putShort((short) jLen);
					buff.put(jsonByte);
					if (dLen > 0) {
						buff.putShort((short) dLen);
						buff.put(fileData);
					} else {
						buff.putShort((short) 0);
					}
					buff.flip();
				} catch (Exception e) {
					e.printStackTrace();
					return bs;
				}
			}
		}
		if (buff != null)
			bs = buff.array();
		return bs;
	}

	/**
	 * 上传完成回调
	 * @param isSuccess
	 * @param ft
	 */
	private synchronized void uploadFileResult(boolean isSuccess, FileSocket ft) {
		// The listener is told before cleanup, while fileBean is still set. Because cleanup nulls
		// the callback, a later call, such as a pending timeout, notifies no one.
		if (fileUploadCallBack != null) {
			if (isSuccess) {
				fileUploadCallBack.onSuccess(fileBean);
			} else {
				fileUploadCallBack.onFail(fileBean);
			}
		}
		if(fis != null){
			try {
				fis.close();
				fis=null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Throwable is caught so a failing disconnect cannot stop the field cleanup below.
		if (ft != null) {
			try {
				ft.disConnectServer();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		/**
		 * 表示不管是成功还是失败都会回收
		 */
		try {
			f = null;
			readByte = null;
			myUmid = null;
			myOrgid = null;
			fileBean = null;
			upData = null;
			// Cancelling the watchdog stops its pending 40-second task from firing after the
			// upload has ended.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = null;
			fileSocket = null;
			fileUploadCallBack = null;

			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传进度回调
	 */
	private void uploadFileRealStatus() {
		if (fileUploadCallBack != null) {
			// Example: 62000 of 100000 bytes reports 62. An empty file reports 100 instead of
			// dividing by zero.
			fileUploadCallBack.onTrans(fileBean, upData.getTotalSize() == 0 ? 100 : (int) ((upData
					.getCurTotalSize() * 100) / upData.getTotalSize()));
		}
	}

	/**
	 * 上传开始回调
	 */
	private void uploadFileStart() {
		if (fileUploadCallBack != null) {
			fileUploadCallBack.onStart(fileBean);
		}
	}

	/**
	 * 解析服务器返回的数据
	 * @param msg
	 * @return
	 */
	private FileServerResBean parseServerResponse(byte[] msg) {
		FileServerResBean b = null;

		// Replies use the request layout: short JSON length, JSON decoded as UTF-8, short data
		// length and data. A non-positive JSON length yields null.
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, msg.length);

		buff.order(ByteOrder.LITTLE_ENDIAN);

		int jLen = buff.getShort();
		if (jLen > 0) {

			try {
				b = new FileServerResBean();

				byte[] jBytes = new byte[jLen];
				buff.get(jBytes);

				String jStr = new String(jBytes, "UTF-8");

				if (StringToolKit.notBlank(jStr)) {
					JSONObject j = new JSONObject(jStr);
					if (j != null) {
						b.setAction(isHas(j, "action") ? j.getInt("action")
								: -1);
						b.setMsgId(isHas(j, "cid") ? j.getString("cid") : "");
						// Success needs an explicit error of 0; a reply without the error key
						// counts as failure.
						b.setSuccess(isHas(j, "error") ? (j.getInt("error") == 0) : false);
						// A servertime not in yyyy-MM-dd HH:mm:ss form throws ParseException,
						// which discards the whole reply as null.
						b.setServerTime(isHas(j, "servertime") ? new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").parse(
								j.getString("servertime")).getTime() : 0);
						b.setStartPos(isHas(j, "startPos") ? j
								.getString("startPos") : "");
						b.setTotalSize(isHas(j, "totalSize") ? j
								.getString("totalSize") : "");
						b.setPackid(isHas(j, "packid") ? j.getInt("packid") : 0);
						b.setPackSize(isHas(j, "packageSize") ? j
								.getInt("packageSize") : 0);
						// Stored as true when finish is 0, the same value packFileData uses to
						// mark the last chunk.
						b.setFinish(isHas(j, "finish") ? (j.getInt("finish") == 0): false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;

			}
			
			// The reply must include the 2-byte data length after the JSON; a positive length
			// attaches that many trailing bytes to the result.
			int dLen = buff.getShort();
			if (dLen > 0) {
				byte[] dBytes = new byte[dLen];
				buff.get(dBytes);
				b.setData(dBytes);
			}
		}
		return b;
	}

	/**
	 * 用于文件上传
	 * @param fileTrans
	 * @param startPos
	 * @return
	 */
	private FileUpDownDataBean packFileData(FileTransBean fileTrans, long startPos) {
		FileUpDownDataBean bean = null;
		try {
			if (f == null) {
				f = new File(fileTrans.getPath());
			}
			if (f.isFile()) {
					if(fis == null){
					    fis=new FileInputStream(f);
					}					
				if (upData == null) {//已确保只会被初始化一次
					upData = new FileUpDownDataBean();
					// Taken once, on the first call before any read; reads through the channel
					// move the stream's position and would shrink available().
					upData.setTotalSize(fis.available());
	
					// Seeding with the first startPos counts bytes already on the server. Example:
					// resuming at 62000 with a 31000-byte chunk gives 93000.
					if (upData.getCurTotalSize() == 0) {
						upData.setCurTotalSize(startPos);
					}
				}

				// i is 1 when the server asks to start exactly at the end; nothing is read then.
				// On a first call this leaves readSize 0 and data null.
				int i = (startPos == upData.getTotalSize()) ? 1 : 0;

				if (i == 0) {
					
					fc=fis.getChannel();
					// Setting the channel position seeks to the server's offset. A short read,
					// such as 8000 bytes when 62000 of a 70000-byte file are done, is trimmed by
					// copyOf to its real length.
					fc.position(startPos);
					bb=ByteBuffer.wrap(readByte);
					readSize=fc.read(bb);
					data=bb.array();
					if(readSize!=PACKAGE_SIZE){
						data=Arrays.copyOf(data, readSize);
					}
					
				}
				// Pack ids start at 1 for the first chunk and rise by one per chunk.
				upData.setPackId(upData.getPackId() + 1);
				upData.setStartPos(startPos);
				upData.setPackSize(readSize);
				upData.setCurTotalSize(upData.getCurTotalSize() + readSize);
				upData.setData(data);
				// Example for a 70000-byte file from 0: chunks end at 31000 and 62000 with finish
				// 1, and the third ends at 70000 with finish 0.
				upData.setFinish((i != 1) && (upData.getCurTotalSize() != upData.getTotalSize()) ? 1 : 0);
				bean = upData;
			}
		} catch (Exception e) {
			// Any I/O error returns null, and the caller fails the upload.
			e.printStackTrace();
		}
		return bean;
	}

	private boolean isHas(JSONObject j, String key) {
		boolean idHas = false;
		idHas = j.has(key) ? true : false;
		return idHas;
	}

	/**
	 * 获取文件信息
	 * @param filePath
	 * @return
	 */
	private FileInfoBean getFileInfo(String filePath) {
		FileInfoBean bean = null;
		if(f==null){
			f=new File(filePath);
		}
		if (f.exists()) {
			bean = new FileInfoBean();
			try {
				if(fis == null){
				    fis=new FileInputStream(f);
				}
				String fileTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(f.lastModified()));

				bean.setName(f.getName());
				bean.setTotalSize(fis.available());
				// java.io.File exposes no creation time, so the last-modified time fills both time
				// fields.
				bean.setCreateTime(fileTime);
				bean.setLastModifiedTime(fileTime);
			} catch (Exception e) {
				e.printStackTrace();
				bean = null;
			}
		}
		return bean;
	}

	/**
	 * Each call cancels the previous timer and starts a new Timer for 4 * 10000 ms = 40 seconds.
	 * The task fails the upload only if its timer is still mTimer when it runs; the check holds
	 * the instance lock, so a reply that replaced the timer first cancels that task's effect.
	 */
	private synchronized void handleTimeOut(final FileSocket ft){
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		final Timer timer = new Timer();
		mTimer = timer;
			mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (FileTrans_Upload.this) {
							if (mTimer == timer) {
								uploadFileResult(false,ft);
							}
						}
					}
		    }, 4 * 10000);//不管第多少次 只要40秒内没有收到服务端返回就认为错
	}

}
