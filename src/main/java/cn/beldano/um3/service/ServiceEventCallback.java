package cn.beldano.um3.service;

/**
 * A screen that reloads what it shows when the service reports a change; type names the change.
 */
public interface ServiceEventCallback {
	void onUpdate(int type);
}
