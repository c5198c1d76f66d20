package cn.beldano.um3.ui.tax;

import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;

/**
 * The answer of the token URL that the tax login returned: its text is the token that the tax
 * pages are opened with (tpl.Start.addToken). Runs on the request thread, so it ends the screen
 * through Tax_Login's handler.
 */
public class TaxHttpCallback implements HTTPUtils.HTTPListener {
	private Tax_Login activity;

	public TaxHttpCallback(Tax_Login activity) {
		this.activity = activity;
	}

	@Override
	public void onHttpListener(int flag, WebPage page) {
		if (page != null && StringToolKit.notBlank(page.getHtml())) {
			MyApp.myApp.token = page.getHtml().trim();
		}
		activity.handler.sendEmptyMessage(3);
	}
}
