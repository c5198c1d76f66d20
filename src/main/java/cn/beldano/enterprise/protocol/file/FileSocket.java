/*
 * Keeps one TCP connection to the file server at the address and port read from MConfiguration,
 * and reports every event to an ISocketCallBack. The constructor connects at once with a 15-second
 * timeout. On success, connectSuccess hands run() to ThreadPool.runMethod. run() feeds received
 * bytes into the same UmFilePackager that frames outgoing data, until isRunning is cleared, the
 * stream ends or a read fails.
 */
package cn.beldano.enterprise.protocol.file;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.toolkit.ThreadPool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileSocket implements Runnable {

	/**
	 * Cleared by disConnectServer before the socket closes, so the read loop stops and the
	 * resulting read exception is not reported.
	 */
	private volatile boolean isRunning;// 读数据线程是否在运行
	private Socket socket = null;
	private UmFilePackager packer = new UmFilePackager();
	private String ip = MConfiguration.getInstance().getFileIpAddress();
	private int port = MConfiguration.getInstance().getFilePort();
	private ISocketCallBack socketCallBack = null;

	public FileSocket(ISocketCallBack callBack) {
		socketCallBack = callBack;
		// Connecting happens here, so onConnected or onConnectError can reach the callback before
		// the constructor returns.
		connectServer();
	}

	private void connectServer() {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), 15000);
			connectSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			socketCallBack.onConnectError(this, e.getMessage());
		}
	}

	public void sendData(int packId, byte[] data) {
		sendData(packId, data, 0, data.length);
	}

	private void sendData(int packId, byte[] data, int start, int length) {
		try {
			byte[] pack = packer.pack(data, start, length);
			OutputStream os = socket.getOutputStream();
			os.write(pack, 0, pack.length);
			os.flush();
			socketCallBack.onSendDataSuccess(this, packId);
		} catch (Exception e) {
			e.printStackTrace();
			socketCallBack.onSendDataError(this, packId);
		}
	}

	@Override
	public void run() {
		InputStream is = null;
		byte[] buffer = new byte[32 * 1024];
		try {
			is = socket.getInputStream();
			while (isRunning && is != null) {
				int len = is.read(buffer);
				if (len > 0) {
					packer.appendData(buffer, 0, len);
					// One read may complete several packets, so unpacking repeats until null;
					// empty packets are skipped.
					while (true) {
						byte out[] = packer.unpack(true);
						if (out == null) {
							break;
						}
						if (out.length > 0) {
							socketCallBack.onReceivePacket(this, out);
						}
					}
					buffer = new byte[32 * 1024];
				} else {
					// 没有读到数据（连接已关闭），结束读取
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (isRunning) {
				socketCallBack.onReceiveError(this, e.getMessage());
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					socketCallBack.onReceiveError(this, e.getMessage());
				}
			}
		}
	}

	private void connectSuccess() {
		// Must be set before run() is handed off; otherwise the loop condition fails at once and
		// nothing is read.
		isRunning = true;
		ThreadPool.runMethod(this);
		socketCallBack.onConnected(this);
	}

	public void disConnectServer() throws Throwable {
		isRunning = false;
		if (isConnected()) {
			socket.close();
		}
		socket = null;
		finalize();
	}

	private boolean isConnected() {
		if (socket != null && socket.isConnected()) {
			return true;
		}
		return false;

	}
}
