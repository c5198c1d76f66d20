package cn.beldano.um2.session;

import android.content.Context;

import cn.beldano.um3.data.DataManager;

/**
 * Session of the SDK. The user it names is the um3 DataManager's own UMer, so the um3
 * protocols log in and send with the SDK's account.
 */
public class SessionConfig {

	private static SessionConfig instance;

	public String account = "";
	public int userId;
	public String currentAccount = "";
	public int currentUserId;
	public Context context;

	private final User user = new User();
	private final Session session = new Session();

	public static synchronized SessionConfig getInstance() {
		if (instance == null) {
			instance = new SessionConfig();
		}
		return instance;
	}

	public User getUser() {
		return user;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * The logged-in user: its UmId is DataManager's mySelf UMId.
	 */
	public static class User {
		private String password = "";

		public void setPassword(String password) {
			this.password = password;
		}

		public String getPassword() {
			return password;
		}

		public void setUmId(int umId) {
			DataManager.getInstance().mySelf().setUMId(umId);
		}

		public int getUmId() {
			return DataManager.getInstance().mySelf().UMId();
		}
	}

	/**
	 * 0 before a successful login and after a logout, 1 in between.
	 */
	public static class Session {
		private int state = 0;

		public int getState() {
			return state;
		}

		public synchronized void setState(int state) {
			this.state = state;
		}
	}
}
