/*
 * Shows a business card recognised from an image file, lets the user edit the parsed fields, and
 * passes them on to NewEditStaffActivity. onCreate reads the image path, mode and gNo from the
 * intent. It then starts ScanCardTask, which sends the image to HWCloudManager.cardLanguage in the
 * background, and arms a timeout message on hd. When a result arrives, onPostExecute cancels the
 * timeout, fills the form through distinguish and swaps the progress panel for the form; if the
 * timeout fires first, the screen closes. The image file is deleted when the activity is
 * destroyed.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.hanvon.HWCloudManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CardScanEdit extends Activity implements View.OnClickListener {
    Button btnsure;
    String result;
    EditText etname, etposition, etmobile,
            etphone, etcompany, etwangzhi, etemail;
    Button btndelete;
    public TitlePanel tp;
    private FrameLayout mProgress, mnormal;
    TextView tv_process;
    boolean isGet = true;
    /**
     * path names the card image to recognise and delete; gNo is only forwarded to
     * NewEditStaffActivity.
     */
    String path, gNo;
    /**
     * Defaults to true and is forwarded unchanged to NewEditStaffActivity.
     */
    boolean mode;
    private HWCloudManager hwCloudManagerBcard;
    /**
     * Both cases run on the thread that created hd. What 1 is the timeout, which hides the
     * progress panel and finishes; what 2 reveals the form.
     */
    Handler hd = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    tv_process.setText("识别超时正在退出...");
                    mProgress.setVisibility(View.GONE);
                    finish();
                    break;
                case 2:
                    mProgress.setVisibility(View.GONE);
                    mnormal.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    public MyApp app = MyApp.myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_cardscanedit);
        mode = getIntent().getBooleanExtra("mode", true);
        gNo = getIntent().getStringExtra("gNo");
        path = getIntent().getStringExtra("CrimeCameraFragment.filename");
        initview();
        hwCloudManagerBcard = new HWCloudManager(this, "YOUR_HANVON_API_KEY");

        startTask();
        // After 10000 ms with no result, message 1 closes the screen. The task's result removes
        // this message.
        hd.sendEmptyMessageDelayed(1, 10000);
        initlistener();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs whether recognition succeeded or timed out, so the image does not outlive the
        // screen.
        File file3 = new File(path);
        file3.delete();
    }

    private void startthread() {

        ThreadPool.runMethod(new Thread() {
            @Override
            public void run() {
                result = hwCloudManagerBcard.cardLanguage("chns", path);
                while (isGet) {
                    Logger.i("cardscan", result + "resultde zhi");
                    if (result != null && result.length() > 0) {
                        hd.removeMessages(1);
                        hd.sendEmptyMessage(2);
                        break;
                    }

                }
            }
        });
    }

    /**
     * AsyncTask runs the recognition call off the UI thread and hands its JSON string to
     * onPostExecute on the UI thread.
     */
    private class ScanCardTask extends AsyncTask<Void, Void, String> {
        /**
         * 后台任务结束后调用
         */
        @Override
        protected void onPostExecute(String result) {
            // Removing the timeout first keeps message 1 from finishing the activity after a
            // result has arrived.
            hd.removeMessages(1);
            distinguish(result);
            hd.sendEmptyMessage(2);
            // The task has already completed at this point, so cancel(false) has nothing to
            // interrupt.
            stopTask(this);
        }

        /**
         * 更新进度
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(Void... params) {
            // Also stored in the result field, which startthread reads.
            result = hwCloudManagerBcard.cardLanguage("chns", path);
            return result;
        }
    }

    private void startTask() {
        new ScanCardTask().execute();
    }

    private void stopTask(ScanCardTask task) {
        Logger.i("scanner____stopTask", "stopTask");
        task.cancel(false);
    }

    private void distinguish(String result) {
        Logger.i("cardscan", "" + result);
        // A null or empty response leaves the form blank, and onPostExecute still reveals it.
        if (result != null && result.length() != 0) {
            JSONObject json = null;
            try {
                // A response that is not JSON is logged, and the method returns with no toast.
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json == null) {
                return;
            }

            try {
                // A missing code key throws JSONException, caught below, and leaves the form
                // blank. Any nonzero code shows the failure toast.
                if (Integer.parseInt(json.getString("code")) != 0) {
                    UIToolKit.showToastShort(getApplicationContext(), "识别失败！");
                } else {
                    // optString gives "" for a missing key, so a key the card lacks, such as
                    // "degree", leaves only its own field blank.
                    json.optString("result");
                    // optString returns an array value as its JSON text. Stripping brackets and
                    // double quotes turns ["A","B"] into A,B, so multi-valued fields show as
                    // comma-separated text.
                    etname.setText(json.optString("name").replace("[", "")
                            .replace("]", "").replace("\"", ""));
                    etposition.setText(json.optString("title").replace("[", "")
                            .replace("]", "").replace("\"", ""));

                    etphone.setText(json.optString("tel").replace("[", "")
                            .replace("]", "").replace("\"", ""));
                    etmobile.setText(json.optString("mobile").replace("[", "")
                            .replace("]", "").replace("\"", ""));

                    json.optString("degree");
                    json.optString("dept").replace("[", "").replace("]", "")
                            .replace("\"", "");
                    etcompany.setText(json.optString("comp").replace("[", "")
                            .replace("]", "").replace("\"", ""));

                    json.optString("addr");
                    json.optString("post");
                    json.optString("mbox");
                    json.optString("htel");
                    json.optString("fax");
                    etemail.setText(json.optString("email").replace("[", "")
                            .replace("]", "").replace("\"", ""));
                    etwangzhi.setText(json.optString("web").replace("[", "")
                            .replace("]", "").replace("\"", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initlistener() {
        btndelete.setOnClickListener(this);
        btnsure.setOnClickListener(this);
        // onClick recognises the title bar's button by R.id.titlebar_right_button.
        tp.right.setOnClickListener(this);

    }

    private void initview() {
        mProgress = (FrameLayout) findViewById(R.id.cardscanedit_process);
        mnormal = (FrameLayout) findViewById(R.id.cardscanedit_normal);
        tv_process = (TextView) findViewById(R.id.processtext);
        tp = new TitlePanel(this);
        tp.setTtile("扫描结果");
        tp.setRightTitle("保存");
        etname = (EditText) findViewById(R.id.et_name);
        etposition = (EditText) findViewById(R.id.et_position);
        etmobile = (EditText) findViewById(R.id.et_moblie);

        etphone = (EditText) findViewById(R.id.et_phone);
        etcompany = (EditText) findViewById(R.id.et_company);

        etwangzhi = (EditText) findViewById(R.id.et_wangzhi);

        etemail = (EditText) findViewById(R.id.et_email);

        btndelete = (Button) findViewById(R.id.btn_delete);

        btnsure = (Button) findViewById(R.id.btn_sure);
        // The form stays hidden until message 2 arrives.
        mProgress.setVisibility(View.VISIBLE);
        mnormal.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_delete) {
            // Opens the camera screen again without finishing this one.
            Intent intent = new Intent(CardScanEdit.this, PersonCardCameraActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_sure) {
            // Only name, mobile, company, phone and position are passed on. Email and website are
            // shown in the form but not sent.
            Intent intent1 = new Intent(CardScanEdit.this, NewEditStaffActivity.class);
            intent1.putExtra("mode", mode);
            intent1.putExtra("gNo", gNo);
            // getText() + "" turns the Editable into a String, which is empty when the field is
            // blank.
            intent1.putExtra("name", etname.getText() + "");
            intent1.putExtra("mobile", etmobile.getText() + "");
            intent1.putExtra("company", etcompany.getText() + "");
            intent1.putExtra("telphone", etphone.getText() + "");
            intent1.putExtra("position", etposition.getText() + "");
            startActivity(intent1);
        } else if (id == R.id.titlebar_right_button) {
            // Carries the same extras as the btn_sure branch.
            Intent intent2 = new Intent(CardScanEdit.this, NewEditStaffActivity.class);
            intent2.putExtra("mode", mode);
            intent2.putExtra("gNo", gNo);
            intent2.putExtra("name", etname.getText() + "");
            intent2.putExtra("mobile", etmobile.getText() + "");
            intent2.putExtra("company", etcompany.getText() + "");
            intent2.putExtra("telphone", etphone.getText() + "");
            intent2.putExtra("position", etposition.getText() + "");
            startActivity(intent2);
        }

    }
}
