package cn.beldano.umlx.data.backstage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.beldano.um3.service.UMService;

import java.util.HashMap;

/**
 * Data pushed in the background (edited staff and departments...) is broadcast with the action
 * and permission {@link #getFilterString()} and the kind in the extra "dtype". UMService
 * registers this receiver; it hands each event to the screen registered for its kind and then to
 * UMService's back listeners.
 */
public class DataBus extends BroadcastReceiver {

	public enum Type {
		AddressGetStaff, AddressGetGroup, AddressGetEnterpriseList, ReceiveEditStaff, ReceiveEditDepartment
	}

	private HashMap<Type, DataBusListener> listeners = new HashMap<Type, DataBusListener>(4);

	public static String getName(Class<?> cls) {
		return cls.getName();
	}

	public static String getFilterString() {
		return "cn.beldano.umlx.DataBus";
	}

	public void register(Type type, DataBusListener listener) {
		listeners.put(type, listener);
	}

	public void unregister(Type type) {
		listeners.remove(type);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Type type = (Type) intent.getSerializableExtra("dtype");
		if (type == null) {
			return;
		}
		DataBusListener l = listeners.get(type);
		if (l != null) {
			l.onDataReceiver(intent);
		}
		if (UMService.umService != null) {
			UMService.umService.notifyBackListener(type, intent);
		}
	}
}
