package cn.beldano.um3.ui.message;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Closes WebMapActivity's "locating" dialog once the map page has loaded. */
public class MapWebChromeClient extends WebChromeClient {
	private WebMapActivity activity;

	public MapWebChromeClient(WebMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress == 100) {
			activity.progressDialog.dismiss();
		}
	}
}
