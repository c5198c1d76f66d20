/*
 * Lists the UMTplBean entries returned for the UMTaxBean passed under "TAX". When itype is 1, each
 * resume sends a request through app.http. The listener forwards the response HTML to the handler,
 * which reads the "ummsg" JSON string and turns it into a List<UMTplBean> with Gson. buildData
 * then loads that list into a TaxTplAdapterListDetail. For any other itype, the screen hands the
 * caption and URL to Start.webBowser and finishes.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.adapter.TaxTplAdapterListDetail;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplBean;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

/**
 * Shows the UMTplBean list returned for the UMTaxBean passed under Extra.
 */
public class TaxTplDetailListActivity extends BaseActivity {

	/**
	 * Intent extra key under which callers put the Serializable UMTaxBean.
	 */
	public static final String Extra = "TAX";

	TitlePanel titlePanel;
	Panel panel;

	UMTaxBean tax = null;
	TaxTplAdapterListDetail adapter = null;
	List<UMTplBean> beans = null;

	HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener() {
		@Override
		public void onHttpListener(int what, WebPage page) {
			handler.obtainMessage(what, page.getHtml()).sendToTarget();
		}
	};
	/**
	 * Runs on the main thread, because the handler is created during activity construction, so it
	 * may touch the list adapter.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String json = "";
				try {
					json = msg.obj.toString();
					JSONObject jo = new JSONObject(json);
					// "ummsg" holds the list as a JSON string, which is then parsed a second time
					// by Gson into a List<UMTplBean>, using a TypeToken to keep the generic type.
					String textMsg = jo.get("ummsg").toString();

					Gson gson = new Gson();
					beans = gson.fromJson(textMsg, new TypeToken<List<UMTplBean>>() {
					}.getType());

					Logger.w("bs size:" + beans.size());
					for (UMTplBean b : beans)
						Logger.i("--" + TaxLoader.superToString(b));
					buildData();
				} catch (Exception e) {
					e.printStackTrace();
					UIToolKit.showToastShort(context, "解析数据异常");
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
			layout(R.layout.tax_activity_tpl_admin_detail_list);
			titlePanel = new TitlePanel(this);
			panel = new Panel(this);

			// Appending "" makes a null caption show as the text "null" instead of being passed as
			// null.
			titlePanel.setTtile(tax.getSCaption() + "");

			// Editmode 0 leaves the right button without a label or action; every other value
			// opens Start.edit for this bean.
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
		app.http.setListener(this, htmlListener);
		// Itype 1 loads the list in-app; any other value opens the URL in Start.webBowser and
		// closes this screen.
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

	public class Panel extends BasePanel {
		TextView tv;
		ListView list;

		public Panel(Activity act) {
			super(act);
			tv = loadText(R.id.tv);
			list = loadList(R.id.list);
		}

	}

	/**
	 * Creates and attaches the adapter on the first call only, then loads beans into it. Calls
	 * made while beans is null only attach the adapter.
	 */
	public void buildData() {
		if (adapter == null) {
			adapter = new TaxTplAdapterListDetail(context);
			panel.list.setAdapter(adapter);
		}
		if (beans != null) {
			adapter.setData(beans);
			adapter.notifyDataSetChanged();
		}
	}

}
