package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import cn.beldano.umlxe.R;

/**
 * The banner at the top of the address book: "close" hides it, the other two open the system
 * settings screen, as the same banner does in AddressbookVMain and MessageActivity_Ver3.
 */
public class AddressbookExperTipListener implements View.OnClickListener {
	private AddressbookVPMain activity;

	public AddressbookExperTipListener(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close_exper_tip) {
			activity.experAccountLayout.setVisibility(View.GONE);
		} else {
			activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}
}
