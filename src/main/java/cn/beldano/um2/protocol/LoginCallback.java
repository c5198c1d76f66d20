package cn.beldano.um2.protocol;

/**
 * Login result of {@link LoginService}.
 */
public interface LoginCallback {
	void netError();

	/**
	 * @param stat 0 success
	 * @param value session id (the UmId logged in)
	 */
	void onGetLoginResult(int stat, int value);
}
