/*
 * Extends the app grid so that entries without a picture get an icon picked by their local item
 * type rather than the shared default.
 */
package cn.beldano.um3.adapter;

import android.app.Activity;

import java.util.List;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.umlxe.R;

/**
 * MoreApp_UmTax's grid: as TaxGridAdapter, with icons for its built-in entries (localItemType
 * 1..6: notebook, files, system, feedback, download, about).
 */
public class TaxGridAdapter2 extends TaxGridAdapter {
	private static final int[] LOCAL_ICONS = { R.drawable.item_grid_note_book, R.drawable.item_grid_appmore_myfile,
			R.drawable.item_grid_appmore_umset, R.drawable.item_grid_appmore_feedback,
			R.drawable.item_grid_appmore_download_qrcode, R.drawable.item_grid_appmore_about };

	public TaxGridAdapter2(List<UMTaxBean> list, Activity activity) {
		super(list, activity);
	}

	@Override
	protected int localIcon(UMTaxBean tax) {
		int type = tax.getLocalItemType();
		// The type is 1-based, so type 1 picks the first icon and type 6 the sixth; 0, negatives
		// and anything past the table fall back to the parent's icon.
		return type >= 1 && type <= LOCAL_ICONS.length ? LOCAL_ICONS[type - 1] : super.localIcon(tax);
	}
}
