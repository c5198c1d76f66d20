/*
 * Fetches recommended apps through Protocol_Recommend and shows them in a four-column grid.
 * loadRecommends sends the request, shows a full-screen loading dialog and schedules an 8-second
 * timeout message. Each successful reply cancels the timeout, closes the dialog, appends the item
 * to the adapter's backing list and schedules a grid refresh 5 seconds later. The screen registers
 * for replies under its simple class name in onCreate and onResume, and leaves in onPause.
 */
package cn.beldano.um3.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.GridView;

import cn.beldano.um3.adapter.RecommendAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.protocol.Protocol_Recommend;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class UMRecommendGridView extends BaseActivity implements
		Protocol_Recommend.EventHandler {

	GridView gridView;
	RecommendAdapter recommendAdapter;

	ArrayList<Object> recommends = new ArrayList<Object>();

	private TitlePanel titleBar;

	Dialog loadingDialog;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// The timeout message also has what set to 1, so removeMessages(1) in a reply cancels
			// it. The refresh message keeps what at 0 and is never cancelled by that call.
			if (msg.arg1 == 1) {	//超时
				if (!finished)
					UIToolKit.showToastShort(UMRecommendGridView.this,
							getString(R.string.connection_error));
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			} else if (msg.arg1 == 2) {
				recommendAdapter.notifyDataSetChanged();
			}
		}
	};

	boolean finished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before loadRecommends runs, so even a fast reply finds this screen in the
		// map.
		MyApp.myApp.getRecommendApp.ehMap.put(
				UMRecommendGridView.class.getSimpleName(), this);

		setContentView(R.layout.umrecommend_grid);

		titleBar = new TitlePanel(this);

		gridView = (GridView) load(R.id.app_gridlist);
		gridView.setNumColumns(4);
		titleBar.setTtile("精品推荐");

		recommendAdapter = new RecommendAdapter(this, recommends);
		gridView.setAdapter(recommendAdapter);

		loadRecommends();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		MyApp.myApp.getRecommendApp.ehMap.remove(UMRecommendGridView.class
				.getSimpleName());

		super.onPause();
	}

	@Override
	protected void onResume() {

		MyApp.myApp.getRecommendApp.ehMap.put(
				UMRecommendGridView.class.getSimpleName(), this);
		super.onResume();
	}

	@Override
	public void onGetRecommendApp(int statusCode, List<Object> extras, Recommend recommend) {
		// A non-zero status is ignored, so the 8-second timeout still fires and reports a
		// connection error.
		if (statusCode == 0) {

			handler.removeMessages(1);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			if (!finished) {
				// The item is added at once, but the grid only shows it when the delayed refresh
				// message arrives.
				recommends.add(recommend);
				Message msgDelay = handler.obtainMessage();
				msgDelay.arg1 = 2;
				msgDelay.obj = recommend;

				handler.sendMessageDelayed(msgDelay, 5000);
			}
		}
	}

	public void loadRecommends() {

		// 加载进度条
		if (!MobileToolKit.getCurrrentConnectionName(context).equals("")) {
			
			try {
				// A failed request is only printed; the dialog and timeout still follow, so the
				// timeout is what closes the dialog.
				app.getRecommendApp.getRecommendApp(1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			loadingDialog = new Dialog(context, R.style.Dialog_Fullscreen);
			loadingDialog.setContentView(R.layout.fullscreenprogressbar);
			loadingDialog.show();
			
			Message msgOutTime = handler.obtainMessage();
			msgOutTime.arg1 = 1;
			msgOutTime.what = 1;
			handler.sendMessageDelayed(msgOutTime, 8000);
		} else {
			UIToolKit.showToastShort(context,
					getString(R.string.no_network_prompt));
		}

	}

}
