/*
 * Holds one Drawable; setDrawable keeps the given object, not a copy.
 */
package cn.beldano.enterprise.db.bean;

import android.graphics.drawable.Drawable;

public class ImgInfoBean {

	private Drawable drawable;

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

}
