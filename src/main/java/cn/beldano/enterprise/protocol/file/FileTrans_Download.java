/*
 * Downloads one file from the file server over a FileSocket and resumes from the length of any
 * local copy. The steps are driven by the server's replies: connect, login (action 0), query (2,
 * which fires onStart), size request (5), then data requests (6) whose chunks are written at their
 * offsets. The last step is quit (1). Every socket event restarts a 40-second watchdog. Every
 * failure path, and the quit reply, ends in downloadFileResult, which closes the file,
 * disconnects, notifies the TransFile.EventHandler and clears all state.
 */
package cn.beldano.enterprise.protocol.file;

import cn.beldano.enterprise.db.bean.FileServerResBean;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.db.bean.FileUpDownDataBean;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FileTrans_Download implements ISocketCallBack, Runnable {

	private FileTransBean fileBean = null;// 下载的文件bean
	/**
	 * Sent as both the login umid and password.
	 */
	private String myUmid = DataManager.getInstance().mySelf().UMId() + "";
	private String myOrgid = MyApp.myApp.getOrgid() + "";
	private FileUpDownDataBean downData = null;// 下载的包数据，返回给各个类进行回调

	// 方法内临时变量定义
	private File f = null;
	/**
	 * Opened lazily by writeData in append mode, reused for every chunk, and closed only by
	 * downloadFileResult.
	 */
	private FileOutputStream fos = null;
	private byte[] data = null;
	private FileChannel fc = null;
	private ByteBuffer byteBuffer = null;
	/**
	 * Watchdog replaced by each handleTimeOut call; when it fires, the download fails.
	 */
	private Timer mTimer = null;

	private FileSocket fileSocket;

	/**
	 * Set to null by downloadFileRealStatus once it reports completion, so the later quit reply's
	 * success is not reported a second time.
	 */
	private TransFile.EventHandler fileDownloadCallBack = null;

	public FileTrans_Download(FileTransBean file, TransFile.EventHandler event) {
		fileBean = file;
		fileDownloadCallBack = event;
	}

	public FileTransBean getBean() {
		return fileBean;
	}

	public void setEventHandler(TransFile.EventHandler eh) {
		fileDownloadCallBack = eh;
	}

	@Override
	public void run() {
		// The FileSocket constructor connects synchronously, so login may already be sent before
		// fileSocket is assigned; the loop body runs only once.
		while (true) {
			if (fileSocket == null) {
				fileSocket = new FileSocket(this);
				handleTimeOut(fileSocket);
			} else {
				break;
			}
		}
	}

	@Override
	public void onConnected(FileSocket ft) {
		// Restarting the watchdog on each event means the 40 s limit counts silence between
		// events, not total download time.
		handleTimeOut(ft);
		if (ft != null) {
			byte[] loginByte = downloadLogin();
			if (loginByte != null) {
				ft.sendData(0, loginByte);
			} else {
				downloadFileResult(false, ft);
			}
		}
	}

	@Override
	public void onReceivePacket(FileSocket ft, byte[] data) {
		handleTimeOut(ft);
		if (ft != null) {
			// 获取服务器返回的信息
			FileServerResBean res = parseServerResponse(data);
			if (res != null) {
				// Reply actions echo the request action numbers, and each success sends the next
				// request in the sequence.
				switch (res.getAction()) {
					// login
					case 0:
						if (res.isSuccess()) {
							byte[] queryByte = downloadQuery();
							if (queryByte != null) {
								ft.sendData(0, queryByte);
							} else {
								downloadFileResult(false, ft);
							}
						} else {
							downloadFileResult(false, ft);
						}
						break;
					// Quit
					case 1:
						// Either reply to quit ends the download as a success.
						if (res.isSuccess()) {
							// 下载完成
							downloadFileResult(true, ft);
						} else {
							downloadFileResult(true, ft);
						}
						break;
					// Query
					case 2:
						if (res.isSuccess()) {
							// 获得文件长度,接收文件
							downloadFileStart();
							byte[] fileInfo = downloadFileInfo();
							if (fileInfo != null) {
								ft.sendData(0, fileInfo);
							} else {
								downloadFileResult(false, ft);
							}
						} else {
							downloadFileResult(false, ft);
						}
						break;
					// 获取下载长度
					case 5:
						if (res.isSuccess()) {
							if (downData == null) {
								downData = new FileUpDownDataBean();
							}
							// The local file length is the resume offset; for example, with 300
							// bytes on disk and totalSize 1000, data is requested from 300. A
							// 1200-byte local file exceeds 1000, so it is deleted and the download
							// restarts from 0.
							long fileStartPos = getFileStartPos(fileBean.getPath());
							// A missing or non-numeric totalSize throws here; the exception
							// reaches the catch in FileSocket.run, which reports onReceiveError
							// and so fails the download.
							long totalSize = Long.parseLong(res.getTotalSize());
							if (fileStartPos > totalSize) {// 如果本地文件大于服务器大小 则认为不对
								fileStartPos = 0;
								// 删除文件
								File f = new File(fileBean.getPath());
								if (f != null && f.exists()) {
									try {
										f.delete();// 删除文件
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							downData.setStartPos(fileStartPos);
							downData.setCurTotalSize(fileStartPos);
							downData.setTotalSize(totalSize);
							// Nothing is left to fetch, so quit is sent straight away and its
							// reply reports success.
							if (fileStartPos == totalSize) {// 文件已经下载完成
								byte[] quitByte = downloadQuit();
								if (quitByte != null) {
									ft.sendData(0, quitByte);
								}
							} else { // 判断存储卡是否可写
								// Only the remaining bytes must fit, for example 700 in the
								// 300-of-1000 case.
								if (!FileUtils.isMemorySizeAvailable(totalSize - fileStartPos)) {
									downloadFileAbort("空间不足,下载失败");
									downloadFileResult(false, ft);
									return;
								}
								// 发送文件二进制信息
								byte[] downRequest = downloadFileData(fileStartPos);
								if (downRequest != null) {
									ft.sendData(0, downRequest);
								} else {
									downloadFileResult(false, ft);
								}
							}
						} else {
							downloadFileResult(false, ft);
						}
						break;
					// downloadFile 分包下载文件信息
					case 6:
						if (res.isSuccess()) {
							// 写文件
							if (writeData(res)) {
								downloadFileRealStatus(); // 更新状态
								// The isFinish flag is true when the server sends finish equal to
								// 0; quit is sent only then, and later chunks keep arriving as
								// further action 6 replies.
								if (res.isFinish()) {// 下载一片
									byte[] quitByte = downloadQuit();
									if (quitByte != null) {
										ft.sendData(0, quitByte);
									}
								}
							} else {
								downloadFileResult(false, ft);
							}
						} else {
							downloadFileResult(false, ft);
						}
						break;
					case 8:
						downloadFileResult(false, ft);
						break;
					// 出错，直接断掉连接，返回失败
					default:
						downloadFileResult(false, ft);
						break;
				}
			} else {
				downloadFileResult(false, ft);
			}
		}
	}

	@Override
	public void onReceiveError(FileSocket ft, String errorInfo) {
		downloadFileResult(false, ft);
	}

	@Override
	public void onSendDataError(FileSocket ft, int packId) {
		downloadFileResult(false, ft);
	}

	@Override
	public void onSendDataSuccess(FileSocket ft, int packId) {

	}

	@Override
	public void onConnectError(FileSocket ft, String errorInfo) {
		downloadFileResult(false, ft);
	}

	// ///////////////////////////以下为主处理方法/////////////////////////////

	/**
	 * 文件下载登录认证
	 * 
	 * @return
	 */
	private byte[] downloadLogin() {
		// Every request uses the same frame that parseServerResponse reads: a little-endian short
		// with the JSON length, the JSON bytes, then a short 0 for an empty data part. For
		// example, 50 JSON bytes give a 54-byte frame. The length is cast to short, so the JSON
		// must stay under 32768 bytes.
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
				jObj.put("loadType", 2);
				jObj.put("orgid", myOrgid);
				// LittleEndian 小字节序在前 ，大字节序在后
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
		if (buff != null) {
			// array() returns the whole backing array, so flip does not change the bytes sent.
			bs = buff.array();
		}
		return bs;
	}

	/**
	 * Same frame as downloadLogin, with action 1 and the message id as cid.
	 */
	private byte[] downloadQuit() {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("action", 1);
				jObj.put("loadType", 2);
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
		if (buff != null) {
			bs = buff.array();
		}
		return bs;
	}

	/**
	 * Asks the server for the file named by its MD5, with action 2.
	 */
	private byte[] downloadQuery() {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("action", 2);
				jObj.put("remoteName", fileBean.getMd5());
				jObj.put("loadType", 2);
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
		if (buff != null) {
			bs = buff.array();
		}
		return bs;
	}

	/**
	 * Action 5; its reply carries totalSize, which drives the resume decision.
	 */
	private byte[] downloadFileInfo() {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("action", 5);
				jObj.put("remoteName", fileBean.getMd5());
				jObj.put("filetrantype", 2);
				jObj.put("cid", fileBean.getMsgId());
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
		if (buff != null) {
			bs = buff.array();
		}
		return bs;
	}

	/**
	 * Action 6; the server answers with chunks, each carrying its own startPos.
	 */
	private byte[] downloadFileData(long startPos) {
		byte[] bs = null;
		ByteBuffer buff = null;
		if (fileBean != null) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("action", 6);
				jObj.put("cid", fileBean.getMsgId());
				jObj.put("startPos", startPos);
				jObj.put("loadType", 2);
				jObj.put("remoteName", fileBean.getMd5());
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
		if (buff != null) {
			bs = buff.array();
		}
		return bs;
	}

	/**
	 * Returns the MD5 as 32 lowercase hex digits. %032x keeps leading zeros, so a digest starting
	 * with a zero byte still gives 32 characters. Returns null if the path is not a regular file
	 * or reading fails.
	 */
	public String getFileMD5(File file) {
		String s = null;
		if (!file.isFile()) {
			Logger.w(file.getAbsolutePath() + "is not a FILE");
			return s;
		}
		byte[] buffer = new byte[1024];
		int len;
		MessageDigest digest;
		FileInputStream in = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return s;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		s = String.format("%032x", bigInt);
		return s;
	}

	/**
	 * Runs on the socket read thread or the watchdog's Timer thread. The file stream is closed
	 * before the callback, so the written bytes are in the file when the handler sees the result.
	 */
	private void downloadFileResult(boolean isSuccess, FileSocket ft) {
		if (fos != null) {
			try {
				fos.close();
				fos = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (ft != null) {
			try {
				// disConnectServer clears isRunning first, so a read loop that called in here
				// stops after this callback returns.
				ft.disConnectServer();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (fileDownloadCallBack != null) {
			if (isSuccess) {
				fileDownloadCallBack.onSuccess(new TransFile(fileBean.getMd5(), fileBean.getPath(), fileBean.getMsgId()));
			} else {
				try {
					fileDownloadCallBack.onFailed(new TransFile(fileBean.getMd5(), fileBean.getPath(), fileBean.getMsgId()), new Exception("downloadFileResult is failed"));
				} catch (Exception e) {
					// If building the TransFile or the onFailed call throws, onFailed is sent
					// again with a TransFile built from the handler and the caught exception.
					fileDownloadCallBack.onFailed(new TransFile(fileDownloadCallBack),e);
					e.printStackTrace();
				}
			}
		}
		try {
			f = null;
			data = null;
			myUmid = null;
			myOrgid = null;
			fileBean = null;
			downData = null;
			if (mTimer != null) {
				// Timer.cancel lets a task that is running finish, so this is also correct when
				// the watchdog itself called in.
				mTimer.cancel();
			}
			mTimer = null;
			byteBuffer = null;
			fileSocket = null;
			fileDownloadCallBack = null;
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports bytes received against totalSize. When they are equal, it reports success
	 * immediately and drops the handler.
	 */
	private void downloadFileRealStatus() {
		if (fileDownloadCallBack != null) {
			fileDownloadCallBack.onTransData(downData.getCurTotalSize(),
					downData.getTotalSize(), new TransFile(fileBean.getMd5(), fileBean.getPath(), fileBean.getMsgId()));
			if (downData.getCurTotalSize() == downData.getTotalSize()) {
				fileDownloadCallBack.onSuccess(new TransFile(fileBean.getMd5(), fileBean.getPath(), fileBean.getMsgId()));
				fileDownloadCallBack = null;
			}
		}
	}

	private void downloadFileStart() {
		if (fileDownloadCallBack != null) {
			fileDownloadCallBack.onStart(new TransFile(fileBean.getMd5(), fileBean.getPath(), fileBean.getMsgId()));
		}
	}

	private void downloadFileAbort(String errorInfo) {
		if (fileDownloadCallBack != null) {
			fileDownloadCallBack.onAborted(new TransFile(fileBean.getMd5(), fileBean.getPath(), fileBean.getMsgId()), errorInfo);
		}
	}

	/**
	 * Reads a short JSON length, that many UTF-8 JSON bytes, a short data length, then the data
	 * bytes. Missing keys fall back to defaults: action -1 (handled as a failure), success false,
	 * finish false. A non-positive JSON length, a parse error or a bad servertime gives null,
	 * which the caller treats as a failure.
	 */
	private FileServerResBean parseServerResponse(byte[] msg) {
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, msg.length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		FileServerResBean b = null;
		int jLen = buff.getShort();// 获得json包的长度
		if (jLen > 0) {
			try {
				b = new FileServerResBean();
				byte[] jBytes = new byte[jLen];
				buff.get(jBytes);
				String jStr = new String(jBytes, "UTF-8");
				if (StringToolKit.notBlank(jStr)) {
					JSONObject j = new JSONObject(jStr);
					if (j != null) {
						b.setAction(isHas(j, "action") ? j.getInt("action") : -1);
						b.setMsgId(isHas(j, "cid") ? j.getString("cid") : "");
						b.setSuccess(isHas(j, "error") ? j.getInt("error") == 0 : false);
						b.setServerTime(isHas(j, "servertime") ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(j.getString("servertime")).getTime() : 0);
						b.setStartPos(isHas(j, "startPos") ? j.getString("startPos") : "");
						b.setTotalSize(isHas(j, "totalSize") ? j.getString("totalSize") : "");
						b.setPackid(isHas(j, "packid") ? j.getInt("packid") : 0);
						b.setPackSize(isHas(j, "packageSize") ? j.getInt("packageSize") : 0);
						b.setFinish(isHas(j, "finish") ? j.getInt("finish") == 0 : false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Read outside the try, so a frame shorter than this field throws into
			// FileSocket.run's catch instead of returning null.
			int dLen = buff.getShort(); // 获得二进制信息长度
			if (dLen > 0) {
				byte[] dBytes = new byte[dLen];
				buff.get(dBytes);
				b.setData(dBytes);
			}
		}
		return b;
	}

	private boolean writeData(FileServerResBean res) {
		boolean written = true;
		data = res.getData();
		int dLen = data == null ? 0 : data.length;
		if (dLen > 0) {
			try {
				long writePos = Long.parseLong(res.getStartPos());
				// The chunk must lie inside the file. For example, with totalSize 1000 and a
				// 200-byte chunk, writePos may be 0 to 800.
				if (writePos < 0 || writePos > downData.getTotalSize() - dLen) {
					return false;
				}
				if (f == null) {
					f = new File(fileBean.getPath());
				}
				if (!f.exists()) {
					f.getParentFile().mkdirs(); // a voice's folder (voice/) is made by recording only
					f.createNewFile();
				}
				if (fos == null) {
					fos = new FileOutputStream(f, true);
				}
				fc = fos.getChannel();
				byteBuffer = ByteBuffer.wrap(data);
				// A positional write, so the offset in the reply decides where the bytes land, not
				// the order the chunks arrive in.
				fc.write(byteBuffer, writePos);
				downData.setStartPos(downData.getStartPos() + dLen);
				downData.setCurTotalSize(downData.getCurTotalSize() + dLen);
				downData.setFinish(downData.getCurTotalSize() == downData.getTotalSize() ? 0 : 1);
			} catch (Exception e) {
				e.printStackTrace();
				written = false;
			}
		} else {
			// A success reply with no data is treated as a failed write.
			written = false;
		}

		return written;
	}

	/**
	 * 本地json包含有object对象
	 * 
	 * @param j
	 * @param key
	 * @return
	 */
	private boolean isHas(JSONObject j, String key) {
		return j.has(key);
	}

	/**
	 * 获取本地已有文件的长度，作为下载起始位置
	 * 
	 * @param filePath
	 * @return
	 */
	private long getFileStartPos(String filePath) {
		// Length of the local file, taken from available() on a fresh stream; 0 if the file is
		// absent or cannot be read.
		long size = 0;
		File f = new File(filePath);
		if (f != null && f.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(f);
				size = fileInputStream.available();
				fileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				size = 0;
			}
		}
		return size;
	}

	/**
	 * Cancels the previous watchdog and starts a new Timer. If 40000 ms pass without another call,
	 * downloadFileResult(false) runs on the Timer's thread.
	 */
	private void handleTimeOut(final FileSocket ft) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				downloadFileResult(false, ft);
			}
		}, 40000L);
	}
}
