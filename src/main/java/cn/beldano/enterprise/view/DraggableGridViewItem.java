package cn.beldano.enterprise.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * One tile of DraggableGridView: a coloured square with the app's icon and name, and a delete
 * mark in its corner that shows while the grid is being edited. The item id names the app the
 * tile stands for.
 */
public class DraggableGridViewItem extends FrameLayout {

	private LinearLayout layout;
	private ImageView imageView;
	private TextView textView;
	private ImageView delImageView;
	private String itemId = "";
	private String backgroundColorStr = "#dbd9d9";
	private boolean imageState;
	private boolean bgcolorState;

	public DraggableGridViewItem(Context context) {
		super(context);
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		imageView = new ImageView(context);
		imageView.setVisibility(View.INVISIBLE);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		layout.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		delImageView = new ImageView(context);
		delImageView.setImageResource(R.drawable.del_icon_normal);
		delImageView.setVisibility(View.GONE);
		addView(delImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
		setLayoutBackground(backgroundColorStr);
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	/** The name, smaller the more columns the grid has. */
	public void setTextResource(String name, int columns) {
		textView.setText(name);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, columns > 3 ? 12 : 14);
	}

	public void setImageBitMap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	/** Whether the tile shows its icon. */
	public void setImageState(boolean state) {
		imageState = state;
		imageView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
	}

	/** Whether the tile has the app's own colour: its name is then written in white. */
	public void setBgcolorState(boolean state) {
		bgcolorState = state;
		textView.setTextColor(state ? Color.WHITE : Color.DKGRAY);
	}

	public void setLayoutBackground(String color) {
		backgroundColorStr = color;
		layout.setBackgroundColor(Color.parseColor(color));
	}

	public String getBackgroundColorStr() {
		return backgroundColorStr;
	}

	public ImageView getDelImagView() {
		return delImageView;
	}

	/** The delete mark shows while the grid shakes. */
	public void setDelImageState(boolean isShaking) {
		delImageView.setVisibility(isShaking ? View.VISIBLE : View.GONE);
	}
}
