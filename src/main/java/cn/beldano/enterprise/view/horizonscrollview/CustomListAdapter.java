/*
 * Adapts a list of arbitrary objects into picture-over-name cells. Entries that are
 * CallMeetingPersonBean get their cached head picture and name; any other entry shows the default
 * picture and its string form.
 */
package cn.beldano.enterprise.view.horizonscrollview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CallMeetingPersonBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * The people of a call meeting in the horizontal strip: head picture and name, the speaker's
 * name in green.
 */
public class CustomListAdapter extends BaseAdapter {

	private final Context context;
	private List<Object> list;

	public CustomListAdapter(Context context, List<Object> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Replaces the list reference and notifies observers so the views are rebuilt.
	 */
	public void setData(List<Object> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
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
		// convertView is ignored, so every call builds a fresh cell.
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setPadding(10, 0, 10, 0);
		ImageView icon = new ImageView(context);
		TextView name = new TextView(context);
		name.setGravity(Gravity.CENTER);
		Object o = list.get(position);
		if (o instanceof CallMeetingPersonBean) {
			CallMeetingPersonBean p = (CallMeetingPersonBean) o;
			// Looks up the picture by the person's umid; when the loader returns none, the default
			// contact picture is shown instead.
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(p.getUmid());
			if (bm != null) {
				icon.setImageBitmap(bm);
			} else {
				icon.setImageResource(R.drawable.contact_photo);
			}
			name.setText(p.getPersonName());
			// Only the speaker's name is coloured; the others keep the TextView default.
			if (p.isSpeaker()) {
				name.setTextColor(Color.rgb(0x3d, 0xcc, 0x72));
			}
		} else {
			icon.setImageResource(R.drawable.contact_photo);
			// String.valueOf turns a null entry into the text "null" rather than throwing.
			name.setText(String.valueOf(o));
		}
		// The picture is 96 by 96 pixels, not scaled for density.
		cell.addView(icon, new LinearLayout.LayoutParams(96, 96));
		cell.addView(name);
		return cell;
	}
}
