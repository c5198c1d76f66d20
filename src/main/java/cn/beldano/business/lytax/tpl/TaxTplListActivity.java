/*
 * Shows a list of UMTplBean entries for the UMTaxBean passed under "TAX" and opens the one tapped.
 * When itype is 1, onResume requests the data through app.http. The listener hands the HTML to the
 * handler, which first writes the raw JSON into panel.tv. It then parses the "ummsg" string into
 * bs with Gson and calls buildData to fill a TaxTplAdapterList. Tapping a row converts bs at that
 * position with toTaxBean and passes it to Start.next. bs is shared by the handler, buildData and
 * the click listener.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.adapter.TaxTplAdapterList;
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

public class TaxTplListActivity extends BaseActivity {

	public static final String Extra = "TAX";

	TitlePanel titlePanel;
	Panel panel;

	String title = "";
	String url = "";
	UMTaxBean tax = null;

	/**
	 * Replaced as a whole on each successful response; row positions in the list index straight
	 * into it.
	 */
	public List<UMTplBean> bs = null;
	TaxTplAdapterList adapter = null;

	HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener() {
		@Override
		public void onHttpListener(int what, WebPage page) {
			Logger.i("HTTPListener get page");
			handler.obtainMessage(what, page.getHtml()).sendToTarget();
		}
	};
	/**
	 * The no-argument Handler is bound to the main looper, since the activity is constructed on
	 * the main thread, so it may update views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 0:
				Logger.i("Handler set TextView String.");
				String json = msg.obj.toString();
				Logger.i("Handler set TextView String.json>>>>>>>>>>>>" + json);
				// The raw response text is shown in tv before parsing, so it stays visible even
				// when parsing later fails.
				panel.text(panel.tv, "" + json);
				try {
					JSONObject jo = new JSONObject(json);
					// "ummsg" carries the list as a nested JSON string, which Gson decodes into
					// List<UMTplBean> through the TypeToken.
					String textMsg = jo.get("ummsg").toString();

					Gson gson = new Gson();
					bs = gson.fromJson(textMsg, new TypeToken<List<UMTplBean>>() {
					}.getType());

					Logger.w("bs size:" + bs.size());
					for (UMTplBean b : bs){
						Logger.i("--" + TaxLoader.superToString(b));
					}
					buildData();
				} catch (Exception e) {
					e.printStackTrace();
					UIToolKit.showToastShort(context, "解析网络数据异常！");
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
		if (tax != null) {
			Logger.w(TaxLoader.superToString(tax));
			layout(R.layout.tax_activity_tpl_list);
			titlePanel = new TitlePanel(this);
			panel = new Panel(this);

			titlePanel.setTtile(tax.getSCaption());

			// Editmode 0 gives no right-button action; 1 and any other value get different labels
			// but both open Start.edit with tax.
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
		// Registered on every resume; onDestroy removes it, so responses only arrive while this
		// activity exists.
		app.http.setListener(this, htmlListener);
		// Itype 1 fetches the list in-app; other values open the URL in Start.webBowser and
		// finish.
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
			setAction();
		}

		/**
		 * The list has no header view, so the click position is used directly as the index into
		 * bs.
		 */
		public void setAction() {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					UMTplBean bean = bs.get(arg2);
					Start.next(context, bean.toTaxBean());
				}
			});
		}
	}

	/**
	 * Attaches the adapter on the first call, then copies bs into it and refreshes. A call with bs
	 * still null only attaches the adapter.
	 */
	public void buildData() {
		if (adapter == null) {
			adapter = new TaxTplAdapterList(context);
			panel.list.setAdapter(adapter);
		}
		if (bs != null) {
			adapter.setData(bs);
			adapter.notifyDataSetChanged();
		}
	}

}
