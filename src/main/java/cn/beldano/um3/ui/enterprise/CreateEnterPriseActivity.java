package cn.beldano.um3.ui.enterprise;

import android.os.Bundle;
import android.widget.Button;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

public class CreateEnterPriseActivity extends BaseActivity{
	
	TitleBar titleBar;
	Button createButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_create_enterprise);
		titleBar = new TitleBar(this);
		createButton = (Button) findView(R.id.btn_create);
		titleBar.setTitle("创建企业通讯录");
		titleBar.setRightVisible(false);
		titleBar.leftButton.setOnClickListener(new CreateClickListener(this));
		createButton.setOnClickListener(new CreateConfirmListener(this));
	}
	
}
