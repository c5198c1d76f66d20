/*
 * Shows one managed template item. onCreate reads the UMTaxBean from the "TAX" extra and sets up
 * the title bar's edit action. onResume either requests the item's JSON through app.http or hands
 * the URL to the web browser and closes. The HTTP listener forwards the page text to a Handler,
 * which parses it into UMTplAdminDetail, stores it in detail, and fills the title, content, info
 * line and a name list looked up in the local staff table. For edit mode 3, the edit action needs
 * that stored detail, so it only proceeds once a response has been parsed.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplAdminDetail;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.google.gson.Gson;

import java.util.List;

/**
 * 模板管理详情
 */

public class TaxTplAdminDetailActivity extends BaseActivity {
    public static final String Extra = "TAX";
    TitlePanel titlePanel;
    Panel panel;

    UMTaxBean tax = null;
    UMTplAdminDetail detail = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
        if (tax != null) {
            layout(R.layout.tax_activity_tpl_admin_detail);
            titlePanel = new TitlePanel(this);
            panel = new Panel(this);

            titlePanel.setTtile("");
            // Mode 0 gets no label and no listener. Modes 1, 2 and 3 each get a label. Any other
            // non-zero mode still gets the listener but no label.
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
                        // Mode 3 edits the loaded detail through the three-argument edit(); every
                        // other mode uses the bean alone.
                        if (tax.getEditmode() != 3) {
                            Start.edit(context, tax);
                        } else {
                            if (detail != null) {
                                Start.edit(context, tax, detail);
                            } else {
                                UIToolKit.showToastShort(context, "数据异常，请重新加载");
                            }
                        }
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
        // The listener is set and the request sent on every resume, so each return to this screen
        // reloads the item.
        app.http.setListener(this, htmlListener);

        if (tax.getItype() == TPLConfig.MODEL_JSON) {
            // Request id 0 comes back as msg.what 0, the only case the Handler parses.
            app.http.request(this, tax, 0);
        } else {
            // Non-JSON items open in the web browser, and this activity finishes itself.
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
            // Forwards the response text with arg as msg.what.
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
                        Logger.i("admin json:" + json);
                        Gson gson = new Gson();
                        // detail is stored before the fields are read. If a later step throws, for
                        // example on a null insType, the catch only prints and the view stays
                        // partly filled.
                        detail = gson.fromJson(json, UMTplAdminDetail.class);
                        if (detail != null) {
                            titlePanel.setTtile(detail.getTitle());
                            panel.text(panel.title, "" + detail.getTitle());
                            panel.text(panel.content, "" + detail.getContent());
                            panel.setUserList(detail.getUserList());
                            String ins = detail.getInsType();
                            // Industry text longer than 5 characters is cut to its first 4 plus
                            // "...", so "ABCDEF" becomes "ABCD..."; a value of exactly 5
                            // characters is kept.
                            if (ins.length() > 5) {
                                ins = ins.substring(0, 4) + "...";
                            }
                            String info = "类型:" + detail.getTaxType() + "     行业:" + ins + "     时间:" + detail.getDate();

                            panel.tv_info.setText("" + info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };

    public class Panel extends BasePanel {
        TextView title = loadText(R.id.title);
        TextView content = loadText(R.id.content);
        TextView tv_info = loadText(R.id.info);
        TextView tv_userList = loadText(R.id.userList);
        TextView tv_user = loadText(R.id.user);

        public Panel(Activity act) {
            super(act);
        }

        /**
         * Splits the list on ':' and looks each entry up in MyApp.db by phone, version 0 and the
         * current org id. The first match's name is appended with a trailing comma; unmatched
         * entries are skipped. "a:b" matching names X and Y yields "X,Y," and then "X,Y".
         */
        public void setUserList(String userList){
            if (MyApp.myApp.company == null) {
                MyApp.myApp.getAppCompany();
            }

            String list = "";
            if (StringToolKit.notBlank(userList)) {
                String[] lists = userList.split(":");
                if (lists.length > 0) {
                    for (String phone : lists) {
                        // escape quotes so the phone value cannot break out of the SQL literal
                        String safePhone = phone.replace("'", "''");
                        List<StaffInfoBean> blist = MyApp.db.findAllByWhere(StaffInfoBean.class, "phone=='" + safePhone + "' and version=0 and enterpriseId=" + TaxTplAdminDetailActivity.this.getCurOrgid_Base());
                        if (blist != null && blist.size() > 0) {
                            String name = blist.get(0).getName();
                            list = list + name + ",";
                        }
                    }
                    int len = list.length();

                    // len > 1 means at least one non-empty name was found. Only then are the name
                    // list and its label set; otherwise both views keep their layout text.
                    if (len > 1) {
                        list = list.substring(0, len -1);
                        text(tv_userList, list);
                        text(tv_user, "纳税人:");
                    }
                }
            }
        }

    }
}
