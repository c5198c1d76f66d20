/*
 * Holds the two module ListViews and gives both the same click listener. That listener reads the
 * tapped bean from the list's own adapter and passes it to the detail screen as an Intent extra.
 */
package cn.beldano.business.lytax;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

/**
 * The two lists of ManageModelActivity, shown and hidden modules; tapping a module opens its
 * ManageModelDetailActivity.
 */
public class ModelListHolder extends BasePanel {
	public ListView visibleList;
	public ListView hiddenList;
	Context context;

	public ModelListHolder(Activity act, Context context) {
		super(act);
		this.context = context;
		visibleList = loadList(R.id.list_visible);
		hiddenList = loadList(R.id.list_hidden);
		visibleList.setOnItemClickListener(openDetail);
		hiddenList.setOnItemClickListener(openDetail);
	}

	/**
	 * A field initializer, so it is assigned before the constructor body runs; the two
	 * setOnItemClickListener calls above never get null.
	 */
	AdapterView.OnItemClickListener openDetail = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each list's adapter must hold UMTaxBean items, or this cast fails.
			UMTaxBean bean = (UMTaxBean) parent.getAdapter().getItem(position);
			Intent detail = new Intent(context, ManageModelDetailActivity.class);
			// The detail screen has to read the bean under this same key.
			detail.putExtra("ManageModelDetailActivity", bean);
			context.startActivity(detail);
		}
	};
}
