package cn.beldano.res;

import cn.beldano.umlxe.R;

/**
 * Attribute sets of the app's own views, as obtainStyledAttributes takes them (declared in
 * res/values/attrs.xml).
 */
public final class Styleable {
	public static final int[] ArcLayout = R.styleable.ArcLayout;
}
