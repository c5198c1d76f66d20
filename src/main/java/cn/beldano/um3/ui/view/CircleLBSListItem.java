package cn.beldano.um3.ui.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * One row of the people lists (nearby, shake, circle members): avatar, name, sex, a data cell
 * (distance, umid or UM button), phone and company lines, owner/admin marks and an invite button.
 */
public class CircleLBSListItem {

	public IconPanel icon;
	public TextView name;
	public ImageView sex;
	public TextView data;
	public TextView phone;
	public TextView cell;
	public TextView invate;
	private ImageView own;
	private ImageView umTag;

	public CircleLBSListItem(View v) {
		icon = new IconPanel(v);
		name = (TextView) v.findViewById(R.id.name);
		sex = (ImageView) v.findViewById(R.id.sex);
		data = (TextView) v.findViewById(R.id.data);
		phone = (TextView) v.findViewById(R.id.phone);
		cell = (TextView) v.findViewById(R.id.cell);
		invate = (TextView) v.findViewById(R.id.invate);
		own = (ImageView) v.findViewById(R.id.circle_own);
		umTag = (ImageView) v.findViewById(R.id.um_tag);
	}

	public void setIcon(String text, int position) {
		icon.setIcon(text);
	}

	public void setIcon(Bitmap bm) {
		icon.setIcon(bm);
	}

	public void setName(String text) {
		name.setText(text);
	}

	public void setData(String text) {
		data.setText(text);
	}

	public void setPhone(String text) {
		phone.setText(text);
	}

	public void setCell(String text) {
		cell.setText(text);
	}

	/** true shows the male mark, false the female one. */
	public void setSex(boolean male) {
		sex.setVisibility(View.VISIBLE);
		sex.setImageResource(male ? R.drawable.sex_male : R.drawable.sex_female);
	}

	/** Marks a circle the user owns. */
	public void setCircleOwn(boolean isOwn) {
		own.setVisibility(isOwn ? View.VISIBLE : View.GONE);
	}

	/** Marks a circle administrator. */
	public void Admin(boolean isAdmin) {
		own.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
	}

	public void setInvate(boolean visible) {
		invate.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void doData(boolean visible) {
		data.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Marks a UM user. */
	public void setUMTag(boolean isUM) {
		umTag.setVisibility(isUM ? View.VISIBLE : View.GONE);
	}
}
