/*
 * Shows a filterable list of UMTplBean entries for the UMTaxBean passed under "TAX". A header row
 * holds a search box and a delete button, plus two text views that open a status popup and a date
 * popup. Each filter change, each search action and each onResume calls request. request copies
 * tax into requestTax and appends the query built by getParam from the search text, statusType,
 * dateType, start and last. The response HTML reaches the handler through the HTTP listener. The
 * handler parses "ummsg" into beans with Gson and refreshes the adapter through buildData. Row
 * clicks subtract one from the position to skip the header row.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.adapter.TaxTplAdapterListDetail;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplBean;
import cn.beldano.business.lytax.view.PlusTplDatePopup;
import cn.beldano.business.lytax.view.PlusTplStatusPopup;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class TaxTplListDetailActivity extends BaseActivity {

	public static final String Extra = "TAX";

	TitlePanel titlePanel;
	Panel panel;

	/**
	 * Latest parsed list; a row's position minus one indexes into it because of the header view.
	 */
	List<UMTplBean> beans = null;
	TaxTplAdapterListDetail adapter = null;

	UMTaxBean tax = null;
	/**
	 * Fresh copy made per request, so the filter parameters are added to the copy's URL and never
	 * build up on tax itself.
	 */
	UMTaxBean requestTax = null;

	// 查看状态
	PlusTplStatusPopup.Type statusType = PlusTplStatusPopup.Type.all;
	// 查看日期
	PlusTplDatePopup.Type dateType = PlusTplDatePopup.Type.all;

	/**
	 * Start and end dates from the last date popup change; they are sent only while dateType is
	 * not all.
	 */
	String start = "";
	String last = "";

	HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener() {
		@Override
		public void onHttpListener(int what, WebPage page) {
			Logger.i("HTTPListener get page");
			handler.obtainMessage(what, page.getHtml()).sendToTarget();
		}
	};
	/**
	 * Bound to the main looper because the activity is constructed on the main thread, so adapter
	 * updates here are allowed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Logger.i("Handler set TextView String.");
				try {
					String json = msg.obj.toString();
					JSONObject jo = new JSONObject(json);
					// "ummsg" holds the list as a JSON string that Gson decodes into
					// List<UMTplBean> via the TypeToken.
					String textMsg = jo.get("ummsg").toString();

					Gson gson = new Gson();
					beans = gson.fromJson(textMsg, new TypeToken<List<UMTplBean>>() {
					}.getType());

					Logger.w("bs size:" + beans.size());
					for (UMTplBean b : beans)
						Logger.i("--" + TaxLoader.superToString(b));
					buildData();
				} catch (Exception e) {
					// On a parse failure beans keeps the previous list and only a toast is shown.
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
			layout(R.layout.tax_activity_tpl_list_detail);
			Logger.w(TaxLoader.superToString(tax));
			titlePanel = new TitlePanel(this);
			panel = new Panel(this);
			// Attaches an empty adapter right after Panel has added its header view, so the header
			// appears before any data arrives.
			buildData();

			titlePanel.setTtile(tax.getSCaption());

			// Editmode 0 leaves the right button inert; 1 and any other value get different labels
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
		app.http.setListener(this, htmlListener);
		// Every resume re-requests with the current search text and filters.
		request();
	}

	/**
	 * Rebuilds the request from tax each time. Example: tax URL "u", search text "a b", statusType
	 * read and dateType all give "u&key=a+b&status=1".
	 */
	public void request() {
		requestTax = new UMTaxBean();
		requestTax.coypIn(tax);
		requestTax.setSUrl(requestTax.getSUrl() + getParam());
		// Itype 1 fetches in-app; other values open the filtered URL in Start.webBowser and
		// finish.
		if (tax.getItype() == 1) {
			app.http.request(this, requestTax, 0);
		} else {
			Start.webBowser(context, requestTax.getSCaption(), requestTax.getSUrl());
			finish();
		}
	}

	/**
	 * Returns "" when no filter is set; each active filter adds one or two "&name=value" pairs.
	 */
	public String getParam() {
		String param = "";
		String key = panel.search.getText().toString();
		// Only non-blank search text is sent, URL-encoded as UTF-8; if encoding throws, the raw
		// text is used.
		if (StringToolKit.notBlank(key)) {
			String utfKey;
			try {
				utfKey = URLEncoder.encode(key, "UTF-8");
			} catch (Exception e) {
				utfKey = key;
				e.printStackTrace();
			}
			param += "&key=" + utfKey;
		}

		// Type.all adds no status; read adds status=1, and every other type adds status=0.
		if (statusType == PlusTplStatusPopup.Type.all) {
		} else {
			if (statusType == PlusTplStatusPopup.Type.read){
				param += "&status=1";
			} else {
				param += "&status=0";
			}
		}

		if (dateType == PlusTplDatePopup.Type.all) {
		} else {
			// The dates are appended exactly as the date popup supplied them, without
			// URL-encoding.
			param += "&startDate=" + start + "&endDate=" + last;
		}
		return param;
	}

	@Override
	protected void onDestroy() {
		app.http.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Builds the list and its header row and wires the filter popups, whose listeners update the
	 * activity's filter fields and re-request.
	 */
	public class Panel extends BasePanel {
		ListView list;

		PlusTplStatusPopup.StatusListener statusListener;

		PlusTplDatePopup.DateListener dateListener;

		RelativeLayout netTips;
		EditText search;
		Button del;
		TextView status;
		TextView date;

		public Panel(Activity act) {
			super(act);

			statusListener = new PlusTplStatusPopup.StatusListener() {
				@Override
				public void onStatusChange(PlusTplStatusPopup.Type status) {
					statusType = status;
					Logger.i("type:" + status);
					request();
				}
			};
			
			dateListener = new PlusTplDatePopup.DateListener() {
				
				@Override
				public void onDateChange(PlusTplDatePopup.Type dateType, String startDate, String lastDate) {
					// The parameter dateType hides the field of the same name, so the fields are
					// set through the outer instance.
					TaxTplListDetailActivity.this.dateType = dateType;
					TaxTplListDetailActivity.this.start = startDate;
					TaxTplListDetailActivity.this.last = lastDate;
					Logger.i("dateType:" + dateType + ",startDate:" + startDate + ",lastDate:" + lastDate);
					request();
				}
			};

			list = loadList(R.id.list);

			// The header is inflated separately, so its views are looked up in headerView and not
			// in the activity layout.
			View headerView = LayoutInflater.from(context).inflate(R.layout.tax_plus_list_detail_header, null);

			netTips = (RelativeLayout) load(headerView, R.id.net_tips);

			search = (EditText) load(headerView, R.id.searchBox_addressBook);
			del = (Button) load(headerView, R.id.btn_del);
			status = (TextView) load(headerView, R.id.btn_left);
			date = (TextView) load(headerView, R.id.btn_right);

			// Added here, before buildData sets the adapter in onCreate.
			list.addHeaderView(headerView);

			setAction();
		}

		public void setAction() {
			status.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlusTplStatusPopup popup = new PlusTplStatusPopup(context);
					// The popup is seeded with the current filter so that it opens showing the
					// active choice.
					popup.setStatus(statusType);
					popup.setListener(statusListener);
					popup.show(v);
				}
			});

			date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlusTplDatePopup popup = new PlusTplDatePopup(context);
					popup.setListener(dateListener);
					popup.setStatus(dateType);
					popup.setDate(start, last);
					popup.show(v);
				}
			});

			search.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The delete button is visible only while the search box holds text.
					int len = s.toString().length();
					if (len > 0) {
						show(panel.del);
					} else {
						hide(panel.del);
					}
				}
			});

			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// hide keyboard
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						request();
						return true;
					}
					return false;
				}
			});

			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires afterTextChanged, which hides the button again; no
					// new request is sent until the next search.
					search.setText("");
				}
			});

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// position 0 is the header view
					if (arg2 < 1) {
						return;
					}
					UMTplBean bean = beans.get(arg2 - 1);
					Start.next(context, bean.toTaxBean());
				}
			});

			// Starts hidden, because the search box is empty when the panel is built.
			hide(del);
		}

	}

	/**
	 * The adapter is created with an empty list before any list has arrived.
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
