/*
 * Start screen for creating an organisation directory, with two actions. The title bar's left
 * button just closes the screen. The create button opens ConfigEnterpriseActivity in create mode
 * and then closes this screen, so going back from the form skips it.
 */
package cn.beldano.um3.ui.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class CreateEnterPriseActivity extends BaseActivity{
	
	TitlePanel titleBar;
	Button createButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_create_enterprise);
		titleBar = new TitlePanel(this);
		createButton = (Button) view(R.id.btn_create);
		titleBar.setTtile("创建企业通讯录");
		// Only the left button is used on this screen; the right one is turned off.
		titleBar.doRight(false);
		titleBar.left.setOnClickListener(new CreateClickListener(this));
		createButton.setOnClickListener(new CreateConfirmListener(this));
	}
	
	/** The title bar's back button closes the screen. */
	static class CreateClickListener implements View.OnClickListener {
		final CreateEnterPriseActivity act;

		CreateClickListener(CreateEnterPriseActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.finish();
		}
	}

	/** "Create" opens the organisation form in create mode. */
	static class CreateConfirmListener implements View.OnClickListener {
		final CreateEnterPriseActivity act;

		CreateConfirmListener(CreateEnterPriseActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			Intent next = new Intent(act, ConfigEnterpriseActivity.class);
			// A "type" of true makes ConfigEnterpriseActivity build a new bean and show the create
			// layout.
			next.putExtra("type", true);
			act.startActivity(next);
			// Finishing here takes this screen off the back stack, so leaving the form does not
			// return to it.
			act.finish();
		}
	}
}
