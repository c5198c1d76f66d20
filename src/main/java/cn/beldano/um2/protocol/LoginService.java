/*
 * Starts the SDK login through um3's login protocol (service 8) and reports the outcome to the
 * LoginCallback listeners. login resets the session state to 0. With no network it reports
 * netError at once; otherwise it sets mySelf's key to the account and then sends. onGetLoginResult
 * sets the state to 1 only on result 0.
 */
package cn.beldano.um2.protocol;

import cn.beldano.um2.session.SessionConfig;
import cn.beldano.um3.broadcast.NetStatusBroadcast;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.Protocol_login;

import java.util.HashMap;

/**
 * Service 8: the SDK's login, sent by um3's Protocol_login with the session's account and UmId.
 */
public class LoginService implements Protocol_login.EventHandler {

	public HashMap<String, LoginCallback> listeners = new HashMap<String, LoginCallback>(2);

	private final Protocol_login login = (Protocol_login) Core.getInstance().getProtocol((byte) 8);

	public LoginService() {
		login.ehMap.put("um2", this);
	}

	public void login() {
		SessionConfig cfg = SessionConfig.getInstance();
		// The reset comes first, so heartbeats, which check for a non-zero state, stop until this
		// login succeeds.
		cfg.getSession().setState(0);
		if (!NetStatusBroadcast.getInstance().isNetConnected()) {
			for (LoginCallback l : listeners.values()) {
				l.netError();
			}
			return;
		}
		DataManager.getInstance().mySelf().setKey(cfg.account);
		login.login(true);
	}

	@Override
	public void onGetLoginResult(int loginResult) {
		// Result 0 gives state 1; any other result, for example 3, gives 0.
		SessionConfig.getInstance().getSession().setState(loginResult == 0 ? 1 : 0);
		int umid = DataManager.getInstance().mySelf().UMId();
		for (LoginCallback l : listeners.values()) {
			l.onGetLoginResult(loginResult, umid);
		}
	}

	public void release() {
		login.ehMap.remove("um2");
	}
}
