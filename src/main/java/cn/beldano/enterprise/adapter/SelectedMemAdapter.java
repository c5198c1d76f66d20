/*
 * Renders a strip of selected members, where each item is either a staff bean or a group bean, and
 * reuses row views through a holder kept in the view's tag. A staff item shows only the circular
 * image: the icon cached by the app-wide loader when there is one, otherwise the last word of the
 * name drawn over one of six backgrounds. Any other item is treated as a group and shows only its
 * name text.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.CircularImageView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

public class SelectedMemAdapter extends ArrayAdapter<Object> {

	public SelectedMemAdapter(Context context, int resource,
			List<Object> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.horizontal_list_item, null);
			holder.mImage = (CircularImageView) convertView
					.findViewById(R.id.img_list_item);
			holder.mName = (TextView) convertView.findViewById(R.id.name_textV);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both views are hidden first because a recycled row may still show the view of the other
		// item kind.
		holder.mImage.setVisibility(View.GONE);
		holder.mName.setVisibility(View.GONE);
		if (obj instanceof StaffInfoBean) {
			holder.mImage.setVisibility(View.VISIBLE);
			StaffInfoBean bean = (StaffInfoBean) obj;

			Bitmap bm = MyApp.myApp.iconLoader.getIcon(bean.getUmid());
			if (bm != null) {
				// The text is cleared so a recycled image view does not draw an earlier initial
				// over the icon.
				holder.mImage.setText("");
				holder.mImage.setImageBitmap(bm);
			} else {
				holder.mImage.setText(StringToolKit.getLastWord(bean.getName()));
				String name=bean.getName();
				// The background is picked from the last character's code mod 6, so the same name
				// always gets the same color. For example, code 65 gives 65 % 6 = 5, which selects
				// ran06. An empty name gives 0, which selects ran01.
				int length=name.toCharArray().length;
				int colorSeed=length>0?name.toCharArray()[length-1]:0;
				switch (colorSeed%6) {
				case 0:
					holder.mImage.setImageResource(R.drawable.ran01);
					break;
				case 1:
					holder.mImage.setImageResource(R.drawable.ran02);
					break;
				case 2:
					holder.mImage.setImageResource(R.drawable.ran03);
					break;
				case 3:
					holder.mImage.setImageResource(R.drawable.ran04);
					break;
				case 4:
					holder.mImage.setImageResource(R.drawable.ran05);
					break;
				case 5:
					holder.mImage.setImageResource(R.drawable.ran06);
					break;
				default:
					holder.mImage.setImageResource(R.drawable.ran01);
					break;
				}
				

			}

		} else {
			holder.mName.setVisibility(View.VISIBLE);
			// Every item that is not a staff bean is cast here, so the list may hold only these
			// two types or a ClassCastException is thrown.
			GroupInfoBean bean = (GroupInfoBean) obj;
			holder.mName.setText(bean.getName());
		}

		return convertView;
	}

	/**
	 * Holds the row's two views in the view's tag, so a recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		CircularImageView mImage;
		TextView mName;
	}

}
