/*
 * Shows one item's title and body, fetched for the UMTaxBean passed under the "TAX" intent extra.
 * onCreate reads the bean and builds the title bar and Panel. Each onResume either requests the
 * item through app.http, when itype is 1, or hands its caption and URL to Start.webBowser and
 * closes. The HTTP listener passes the page HTML to the handler, which parses the "title" and
 * "content" JSON keys into the title bar and the two text views.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import org.json.JSONObject;

public class TaxTplDetailActivity extends BaseActivity {

	public static final String Extra = "TAX";

	TitlePanel titlePanel;
	Panel panel;

	UMTaxBean tax = null;

	/**
	 * Forwards the page HTML to the handler under the same what code, so that the parsing and view
	 * updates run in handleMessage.
	 */
	HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener() {
		@Override
		public void onHttpListener(int what, WebPage page) {
			handler.obtainMessage(what, page.getHtml()).sendToTarget();
		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread, so view calls are allowed here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Only what 0 is handled, which matches the code passed to app.http.request in
			// onResume.
			case 0:
				String content = "";
				String title = "";
				// Bad JSON or a missing key throws and is only printed, so the title bar keeps the
				// empty title set in onCreate.
				try {
					String json = msg.obj.toString();
					JSONObject jo = new JSONObject(json);
					title = jo.get("title").toString();
					content = jo.get("content").toString();

					titlePanel.setTtile(title);
					panel.text(panel.title, "" + title);
					panel.text(panel.content, "" + content);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
		if (tax != null) {
			layout(R.layout.tax_activity_tpl_detail);
			titlePanel = new TitlePanel(this);
			panel = new Panel(this);

			titlePanel.setTtile("");

			// With editmode 0 the right button gets no label and no click action; 1 and every
			// other value get different labels but the same action.
			int mode = tax.getEditmode();
			if (mode == 0) {
			} else {
				if (mode == 1) {
					titlePanel.setRightTitle("设置");
				} else {
					titlePanel.setRightTitle("发布");
				}

				titlePanel.right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Start.edit(context, tax);
					}
				});
			}

		} else {
			UIToolKit.showToastShort(context, "解析数据异常");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered again on every resume and removed only in onDestroy.
		app.http.setListener(this, htmlListener);
		if (tax.getItype() == 1) {
			app.http.request(this, tax, 0);
		} else {
			Start.webBowser(context, tax.getSCaption(), tax.getSUrl());
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		app.http.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Panel looks up its views in the layout, so it must be built after layout() in onCreate.
	 */
	public class Panel extends BasePanel {
		TextView title;
		TextView content;

		public Panel(Activity act) {
			super(act);

			title = loadText(R.id.title);
			content = loadText(R.id.content);
		}

	}

}
