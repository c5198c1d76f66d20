/*
 * Screen for editing the private-cloud server address and port kept in SettingsStore. onCreate
 * builds the views and fills them from the stored settings, and a single onClick handles back,
 * save, restore-defaults and opening a help page. Saving runs validateInput first, then writes and
 * persists the values, resets the app connection, clears the remembered login ids and sends the
 * user to LoginEnterprise.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.settings.SettingsStore;

public class EnterpriseNetSetting extends BaseActivity implements View.OnClickListener {

    private final String defaultUrl = "http://www.private-cloud.example/icloud";
    private TitleBar titleBar;
    private EditText addressInput;
    private EditText portInput;
    private Button saveButton;
    private TextView resetDefault;
    private TextView urlLink;
    private SettingsStore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        bindListeners();
    }

    private void initViews() {

        setContentLayout(R.layout.enterprise_net_setting);

        if (titleBar == null) {
            titleBar = new TitleBar(this);
        }
        titleBar.setTitle("私有云设置");
        titleBar.setRightText("保存");
        addressInput = (EditText) findViewById(R.id.enterprise_net_address);
        portInput = (EditText) findViewById(R.id.enterprise_net_port);
        saveButton = (Button) findViewById(R.id.save_button);
        resetDefault = (TextView) findViewById(R.id.reset_default);
        urlLink = (TextView) findViewById(R.id.url_click_tv);

        if (settings == null) {
            settings = SettingsStore.getInstance();
        }

        // Shows the stored values and puts the cursor at the end of the address so the user can
        // edit it straight away; the int port is shown as text by string concatenation.
        addressInput.setText(settings.getAddress());
        Editable etext = addressInput.getText();
        addressInput.setSelection(etext.length());
        portInput.setText(settings.getPort() + "");
    }

    private void bindListeners() {

        if (titleBar != null) {
            titleBar.leftButton.setOnClickListener(this);
            // The title bar's right button is given the text "保存" in initViews but is hidden here,
            // which leaves the save button in the layout as the visible way to save; onClick still
            // handles both ids.
            titleBar.setRightButtonVisible(false);
        }
        saveButton.setOnClickListener(this);
        urlLink.setOnClickListener(this);
        resetDefault.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.titlebar_left_button:
                finish();
                break;
            case R.id.titlebar_right_button:
            case R.id.save_button:
                if (validateInput()) {
                    if (this.settings == null) {
                        this.settings = SettingsStore.getInstance();
                    }
                    settings.setAddress(addressInput.getText().toString());
                    // parseInt cannot fail here because validateInput has already rejected empty,
                    // non-numeric and out-of-range ports.
                    settings.setPort(Integer
                            .parseInt(portInput.getText().toString()));

                    // Zeroes the stored "LastUmid", "LastOrg" and "LastLoginOrg" values, so no
                    // earlier login target is carried over to the new server.
                    app.saveLong("LastUmid", 0l);
                    app.saveLong("LastOrg", 0l);
                    app.saveLong("LastLoginOrg", 0l);
                    // A failure while persisting or resetting the connection is only printed: the
                    // success toast and the jump to the login screen still happen.
                    try {
                        settings.save();
                        MyApp.instance.connection.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastUtils.show(this, "设置成功");

                    startActivityAndFinish(LoginEnterprise.class);
                }
                break;
            case R.id.reset_default:
                if (this.settings == null) {
                    this.settings = SettingsStore.getInstance();
                }
                // The fields are refreshed only when resetDefault reports success; otherwise what
                // the user typed stays in place.
                if (this.settings.resetDefault(this)) {
                    ToastUtils.show(this, "已恢复默认值");
                    addressInput.setText(this.settings.getAddress());
                    portInput.setText(this.settings.getPort() + "");
                }
                break;
            case R.id.url_click_tv:
                // Builds a UMTaxBean and a Recommend from the defaultUrl field and opens
                // UMWebBowser with both as extras; this screen stays open underneath.
                UMTaxBean bean = new UMTaxBean();
                bean.setSCaption("搭建示例私有云网址");
                bean.setEditmode(0);

                Recommend recommend = new Recommend();
                recommend.a("搭建示例私有云");
                recommend.c(defaultUrl);
                Intent intent = new Intent(ctx, UMWebBowser.class);
                intent.putExtra("Recommend", recommend);
                intent.putExtra("bean", bean);
                ctx.startActivity(intent);
                break;
        }
    }

    private void startActivityAndFinish(Class<?> cls) {
        startActivity(new Intent(this, cls));
        finish();
    }

    /**
     * Checks both fields before returning, so the user sees the address error and the port error
     * together. Each error clears the field and shows the message as a red hint.
     */
    private boolean validateInput() {
        boolean isCorrect = true;
        int errorCount = 0;

        String addressContent = addressInput.getText().toString();
        if (addressContent.length() == 0) {
            showInputError(addressInput, "网址或IP地址为空");
            errorCount++;
        } else if (!DateRangeUtils.isValidAddress(addressContent)) {
            showInputError(addressInput, "网址或IP地址不正确");
            errorCount++;
        }

        String portContent = portInput.getText().toString();
        if (portContent.length() == 0) {
            showInputError(portInput, "端口号为空");
            errorCount++;
        } else {
            int port;
            // A non-numeric port maps to -1 so it fails the range check. For example, "8080"
            // passes, "70000" fails because it is above 65535, and "abc" fails as -1.
            try {
                port = Integer.parseInt(portContent);
            } catch (NumberFormatException e) {
                port = -1;
            }
            if (port < 0 || port > 65535) {
                showInputError(portInput, "端口号不正确");
                errorCount++;
            }
        }

        if (errorCount != 0) {
            isCorrect = false;
        }
        return isCorrect;
    }

    private void showInputError(EditText editText, String hint) {
        editText.setText("");
        editText.setHint(hint);
        editText.setHintTextColor(Color.RED);
    }

}
