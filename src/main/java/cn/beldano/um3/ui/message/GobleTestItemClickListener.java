package cn.beldano.um3.ui.message;

import android.view.View;
import android.widget.AdapterView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.toolKits.Logger;

/**
 * GobleTest's menu: item 0 asks the server for the own card (type 100), item 1 for the lists of
 * UM users one may know (type 32); their answers are logged by GobleTest. The other items name
 * tests that have no screen here and are only logged.
 */
public class GobleTestItemClickListener implements AdapterView.OnItemClickListener {
	private GobleTest activity;

	public GobleTestItemClickListener(GobleTest activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyApp app = (MyApp) activity.getApplication();
		try {
			switch (position) {
			case 0:
				app.getStatangerCarte.StrangerCarteRequestSubmit(DataManager.getInstance().mySelf().UMId(),
						Protocol_GetStrangerCarte.Type.INFO);
				break;
			case 1:
				app.CircleGetAllKindsUMuser.RequestSubmit();
				break;
			default:
				Logger.log("GobleTest: " + parent.getItemAtPosition(position));
				break;
			}
		} catch (Exception e) {
			Logger.log("GobleTest: " + e);
		}
	}
}
