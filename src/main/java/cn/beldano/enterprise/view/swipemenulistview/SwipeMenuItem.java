/*
 * Holds the settings of one menu button, which SwipeMenuView reads once when it builds the button.
 * The button shows an icon only if one was set, and a title only if it is non-empty.
 */
package cn.beldano.enterprise.view.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: a background, a width in pixels, and a title and/or an icon.
 */
public class SwipeMenuItem {

	private final Context context;
	private String title;
	private Drawable icon;
	private Drawable background;
	private int titleColor;
	private int titleSize;
	/**
	 * Used as the button's layout width. Left at its default 0, the button takes no room.
	 */
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Drawable getIcon() {
		return icon;
	}
	/**
	 * Loads the drawable through the context's Resources at the time of the call. An unknown id
	 * throws Resources.NotFoundException.
	 */
	public void setIcon(int resId) {
		this.icon = context.getResources().getDrawable(resId);
	}
	public Drawable getBackground() {
		return background;
	}
	public void setBackground(Drawable background) {
		this.background = background;
	}
	public int getTitleColor() {
		return titleColor;
	}
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
	/** In sp. */
	public int getTitleSize() {
		return titleSize;
	}
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
}
