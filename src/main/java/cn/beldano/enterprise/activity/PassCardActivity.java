/*
 * Shows the current staff member's card (name, company, phone) with a QR code generated from their
 * StaffInfoBean. The record is loaded by umid and orgid, and the code bitmap is cached in MyApp
 * under the umid string. The bitmap is regenerated on a background task when
 * MyApp.isNeedUpdateCode is set or no cached image exists. The title's right image opens the code
 * scanner, and the send-card image opens an SMS composer with the card's text.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.zxing.MipcaActivityCapture;
import cn.beldano.enterprise.toolkit.zxing.ZXingUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class PassCardActivity extends BaseActivity implements View.OnClickListener {
    private TitlePanel tp;
    IconPanel iconPanel;
    private TextView tv_name, tv_company, tv_phone;
    private ImageView iv_code, sendcard;
    StaffInfoBean bean;
    Bitmap bitmap;
	private PassCardActivity act;
    private String clsName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_card);
        clsName = getClass().getSimpleName();
		// act must be set before initview, which passes it to TitlePanel and IconPanel.
		act=this;
        // umid and orgid are not declared in this class. If no record matches, bean is null: no
        // code is generated, the texts keep their layout values, and send-card does nothing.
        bean = StaffInforBeanDao.queryOneByUmid(umid, orgid);
        initview();
        if (bean != null) {
            getCodeImage(bean);
        }
        setAction();
    }

    /**
     * A cached bitmap is shown at once. When an update is flagged, or the cache holds nothing for
     * this umid, CodeIconTask builds a new one.
     */
    private void getCodeImage(StaffInfoBean bean) {
        if (MyApp.myApp.isNeedUpdateCode) {
            new CodeIconTask().execute(bean);
        } else {
            bitmap = MyApp.myApp.getCodeIcon(bean.getUmid() + "");
            if (bitmap == null) {
                new CodeIconTask().execute(bean);
            } else {
                iv_code.setImageBitmap(bitmap);
            }
        }
    }

    private void setAction() {
        tp.rightImg.setOnClickListener(this);
        sendcard.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
		act=this;
    }

    private void initview() {
        tp = new TitlePanel(act);
        tp.setTtile("交换名片");
        tp.setRightImg(R.drawable.scan_img);
        iconPanel = new IconPanel(act);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_company = (TextView) findViewById(R.id.tv_company);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        iv_code = (ImageView) findViewById(R.id.iv_code);
        sendcard = (ImageView) findViewById(R.id.sendcard);
        if (bean == null)
            return;
        if (bean.getName() == null)
            tv_name.setText("");
        else tv_name.setText(bean.getName());
        // The icon is built from the name; a null name gives an empty icon text.
        if (bean.getName() == null)
            iconPanel.setIcon("");
        else iconPanel.setIcon(bean.getName());
        if (bean.getPhone() == null)
            tv_phone.setText("");
        else tv_phone.setText("手机" + bean.getPhone());
        if (bean.getScompany() == null)
            tv_company.setText("");
        else tv_company.setText(bean.getScompany());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_right_img:
                Intent intent = new Intent(context, MipcaActivityCapture.class);
                intent.putExtra("isScanCrmCode", true);
                startActivity(intent);
                break;
            case R.id.sendcard:
                if (bean == null)
                    break;
                // "smsto:" with no recipient lets the user choose one. Each field is added only
                // when non-null, and every line after the name starts with "\n", so a missing name
                // makes the body begin with a newline.
                Uri uri = Uri.parse("smsto:");
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                StringBuilder bd = new StringBuilder();
                if (bean.getName() != null) {
                    bd.append("姓名：" + bean.getName());
                }
                if (bean.getPhone() != null) {
                    bd.append("\n手机：" + bean.getPhone());
                }
                if (bean.getScompany() != null) {
                    bd.append("\n单位：" + bean.getScompany());
                }
                if (bean.getEmail() != null) {
                    bd.append("\n邮箱：" + bean.getEmail());
                }
                bd.append("\n【联信企业版】下载地址http://www.download.example/app");
                sendIntent.putExtra("sms_body", bd.toString());
                startActivity(sendIntent);
                break;
        }
    }

    /**
     * Creates the vCard QR bitmap off the main thread. onPostExecute runs on the UI thread, shows
     * the bitmap, stores it under the staff umid and clears the update flag.
     */
    private class CodeIconTask extends AsyncTask<StaffInfoBean, Void, Bitmap> {
        private StaffInfoBean staff = null;

        @Override
        protected Bitmap doInBackground(StaffInfoBean... params) {
            // The bean is kept so onPostExecute can form the cache key.
            staff = params[0];
            return ZXingUtil.getCodeImageVCARD(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            bitmap = bm;
            iv_code.setImageBitmap(bitmap);
            MyApp.myApp.saveCodeIcon(staff.getUmid() + "", bitmap);
            // 刷新自己的二维码判断
            MyApp.myApp.isNeedUpdateCode = false;
        }
    }
}
