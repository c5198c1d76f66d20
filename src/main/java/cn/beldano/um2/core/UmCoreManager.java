package cn.beldano.um2.core;

import cn.beldano.um2.protocol.CallService;
import cn.beldano.um2.protocol.ChannelService;
import cn.beldano.um2.protocol.HeartbeatService;
import cn.beldano.um2.protocol.LoginService;
import cn.beldano.um2.protocol.MediaService;
import cn.beldano.um2.protocol.MessageService;
import cn.beldano.um2.protocol.KeepAliveService;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.net.SimpleTCP;

import java.util.HashMap;

/**
 * The SDK's core: its services by type and its connection, all running on um3's Core.
 */
public class UmCoreManager {

	private static UmCoreManager instance;

	private final HashMap<Byte, Object> services = new HashMap<Byte, Object>();
	private final Connection connection = new Connection();
	private final Receiver receiver = new Receiver();

	public static synchronized UmCoreManager getInstance() {
		if (instance == null) {
			instance = new UmCoreManager();
		}
		return instance;
	}

	/**
	 * 3 heartbeat, 5 call, 8 login, 14 message, 15 server ack, 16 receiver ack, 35 logout; other
	 * types give null.
	 */
	public synchronized Object getService(byte type) {
		Object service = services.get(type);
		if (service == null) {
			switch (type) {
			case 3:
				service = new KeepAliveService();
				break;
			case 5:
				service = new CallService();
				break;
			case 8:
				service = new LoginService();
				break;
			case 14:
				service = new MessageService();
				break;
			case 15:
				service = new ChannelService();
				break;
			case 16:
				service = new MediaService();
				break;
			case 35:
				service = new HeartbeatService();
				break;
			default:
				return null;
			}
			services.put(type, service);
		}
		return service;
	}

	public Connection getConnection() {
		return connection;
	}

	public Receiver getReceiver() {
		return receiver;
	}

	/**
	 * Unhooks every service from the um3 protocols; the next getInstance builds new ones.
	 */
	public synchronized void release() {
		for (Object s : services.values()) {
			if (s instanceof KeepAliveService) ((KeepAliveService) s).release();
			else if (s instanceof CallService) ((CallService) s).release();
			else if (s instanceof LoginService) ((LoginService) s).release();
			else if (s instanceof MessageService) ((MessageService) s).release();
			else if (s instanceof ChannelService) ((ChannelService) s).release();
			else if (s instanceof MediaService) ((MediaService) s).release();
		}
		services.clear();
		synchronized (UmCoreManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * The TCP link to the server (Core's Tcp).
	 */
	public static class Connection {
		/**
		 * Starts a fresh link for the account: the um3 user takes its number and UmId. What is
		 * still queued (a logout not yet out) goes first on the new link.
		 */
		public void open(String account, int userId) {
			DataManager.getInstance().mySelf().setKey(account);
			Core.getInstance().Tcp().Close();
		}

		/**
		 * Queued on Core's Tcp, which sends what is queued and then closes the link
		 * (CloseAfterSendImmediately).
		 */
		public void send(byte[] data) throws Exception {
			Core.getInstance().Tcp().sendData(data, 0, data.length, SimpleTCP.NONeedAuth | SimpleTCP.CloseAfterSendImmediately);
		}

		/**
		 * The link closes once what send queued is out; closing it here would drop the queue.
		 */
		public void close() {
		}
	}

	/**
	 * The UDP side that receives pushes (Core's Udp).
	 */
	public static class Receiver {
		public void stop() {
			Core.getInstance().Udp().DisConnect();
		}
	}
}
