/*
 * Lists managed template items. onCreate reads the UMTaxBean from the "TAX" extra and wires the
 * title bar action to Start.edit. onResume either requests the JSON list through app.http or opens
 * the URL in the web browser and finishes. The Handler reads the "ummsg" field of the response,
 * parses it into the beans list, and buildData() hands that list to the adapter. Tapping a row
 * passes that row's detail to the three-argument Start.edit, which opens an upload screen for
 * detail edit modes 3 and 4.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.adapter.TaxTplAdapterAdminDetailList;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplAdminDetail;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

/**
 * 模板管理列表
 */
public class TaxTplAdminDetailListActivity extends BaseActivity {
    public static final String Extra = "TAX";
    TitlePanel titlePanel;
    Panel panel;

    UMTaxBean tax = null;
    TaxTplAdapterAdminDetailList adapter = null;
    List<UMTplAdminDetail> beans = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
        if (tax != null) {
            layout(R.layout.tax_activity_tpl_admin_detail_list);
            titlePanel = new TitlePanel(this);
            panel = new Panel(this);

            titlePanel.setTtile("" + tax.getSCaption());
            // Unlike the detail screen, every non-zero editmode here edits through the bean alone,
            // including mode 3.
            if (tax.getEditmode() != TPLConfig.MODEL_HTML) {
                if (tax.getEditmode() == 1) {
                    titlePanel.setRightTitle("设置");
                } else if (tax.getEditmode() == 2) {
                    titlePanel.setRightTitle("发布");
                } else if (tax.getEditmode() == 3) {
                    titlePanel.setRightTitle("编辑");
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
        // Re-requests on every resume, so the list refreshes when the user comes back from an edit
        // screen.
        if (tax.getItype() == TPLConfig.MODEL_JSON) {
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

    HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener() {
        @Override
        public void onHttpListener(int arg, WebPage wp) {
            handler.obtainMessage(arg, wp.getHtml()).sendToTarget();
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        String json = msg.obj.toString();
                        // The list is expected as a JSON array under "ummsg". A missing key or
                        // malformed JSON lands in the catch, which shows a toast and leaves the
                        // adapter unchanged.
                        String msgs = new JSONObject(json).get("ummsg").toString();
                        Gson gson = new Gson();
                        beans = gson.fromJson(msgs, new TypeToken<List<UMTplAdminDetail>>() {
                        }.getType());
                        Logger.w("bs size:" + beans.size());
                        for (UMTplAdminDetail b : beans) {
                            Logger.i("--" + TaxLoader.superToString(b));
                        }
                        buildData();

                    } catch (Exception e) {
                        e.printStackTrace();
                        UIToolKit.showToastShort(context, "解析数据异常");
                    }
                    break;

            }
        }
    };

    /**
     * Creates and attaches the adapter only on the first call, then hands it the current beans
     * each time. A null beans list leaves the adapter as it was.
     */
    public void buildData() {
        if (adapter == null) {
            adapter = new TaxTplAdapterAdminDetailList(context);
            panel.list.setAdapter(adapter);
        }

        if (beans != null) {
            adapter.setData(beans);
            adapter.notifyDataSetChanged();
        }
    }

    public class Panel extends BasePanel {
        TextView tv = loadText(R.id.tv);
        ListView list = loadList(R.id.list);

        public Panel(Activity act) {
            super(act);
            setAction();
        }

        public void setAction() {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    // The row position is used as an index into beans, the list last handed to the
                    // adapter in buildData().
                    UMTplAdminDetail b = beans.get(i);
                    Logger.i("--" + TaxLoader.superToString(b));
                    Start.edit(context, tax, b);
                }
            });
        }


    }

}
