package cn.beldano.um3.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.umlxe.R;

/**
 * Grid of the apps the server lists (UMTaxBean) on the "more" screens: icon and caption. An entry
 * shows its saved picture (image path, else the received bytes), else localIcon.
 */
public class TaxGridAdapter extends BaseAdapter {
	private List<UMTaxBean> list;
	private Activity activity;

	public TaxGridAdapter(List<UMTaxBean> list, Activity activity) {
		this.list = list;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_grid_moreapp, parent, false);
		}
		UMTaxBean tax = list.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		((TextView) convertView.findViewById(R.id.text)).setText(tax.getSCaption());
		Bitmap bmp = null;
		if (tax.getImage() != null) {
			bmp = BitmapFactory.decodeFile(tax.getImage());
		}
		if (bmp == null && tax.getImgbyte() != null) {
			bmp = BitmapFactory.decodeByteArray(tax.getImgbyte(), 0, tax.getImgbyte().length);
		}
		if (bmp != null) {
			icon.setImageBitmap(bmp);
		} else {
			icon.setImageResource(localIcon(tax));
		}
		return convertView;
	}

	/** The icon of an entry without a picture. */
	protected int localIcon(UMTaxBean tax) {
		return R.drawable.item_grid_appmore_recommend;
	}
}
