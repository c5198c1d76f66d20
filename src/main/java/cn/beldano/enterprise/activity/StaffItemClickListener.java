/*
 * Opens Personal_Card for a tapped member. It passes the member bean, its phone and its group
 * number as extras, with the card's target set to "enterprise".
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.ui.Personal_Card;

/**
 * A member in EnterpriseAddressbook_Ver1's list opens the member's card.
 */
public class StaffItemClickListener implements AdapterView.OnItemClickListener {
	private EnterpriseAddressbook_Ver1 activity;

	public StaffItemClickListener(EnterpriseAddressbook_Ver1 activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// The instanceof test also rejects null, so rows that hold no member do nothing.
		if (!(item instanceof StaffInfoBean))
			return;
		StaffInfoBean staff = (StaffInfoBean) item;
		Intent card = new Intent(activity, Personal_Card.class);
		card.putExtra(Personal_Card.TARGET, "enterprise");
		card.putExtra("phone", staff.getPhone());
		card.putExtra("clickgroupno", staff.getGroupNo());
		card.putExtra("staff", staff);
		activity.startActivity(card);
	}
}
