package cn.beldano.umlx.backstage.module;

import java.util.List;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlx.protocol.more.Protocol_GetMoreModule;

/**
 * Asks the server for the organisation's "more" modules (Protocol_GetMoreModule, type 0x85) and
 * hands the answer, entry by entry, to the listener (the "more" screen while it is shown).
 */
public class MoreModuleRequest implements Protocol_GetMoreModule.IGetMoreModule {
	private static final String KEY = "MoreModuleRequest";
	private static final MoreModuleRequest instance = new MoreModuleRequest();

	/** The screen that gets the modules; null while none is shown. */
	public static MoreModuleListener listener;

	/** Requests the modules of orgid changed since time (0 for all). */
	public static void send(double time, int orgid) {
		MyApp app = MyApp.myApp;
		app.getMoreModule.ehMap.put(KEY, instance);
		try {
			app.getMoreModule.GetMoreModule(orgid, DataManager.getInstance().mySelf().UMId(), (byte) 0, 0, time, 0,
					"", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGetMoreModule(int state, List<UMTaxBean> list, int allCount, int needShowCount) {
		MoreModuleListener l = listener;
		if (l == null) {
			return;
		}
		if (list == null || list.isEmpty()) {
			l.onGetMoreModule(state, null, null, allCount, 0);
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			l.onGetMoreModule(state, null, list.get(i), list.size(), i + 1);
		}
	}
}
