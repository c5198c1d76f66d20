package cn.beldano.umlx.data.backstage;

import android.content.Intent;

/**
 * Receives one kind of DataBus event; the intent's "dtype" extra names the kind.
 */
public interface DataBusListener {
	void onDataReceiver(Intent intent);
}
