/*
 * Looks up an invate_bar layout and its left and right buttons by id, searching the Activity when
 * built from one and the given View otherwise. load makes the same choice for any other id.
 */
package cn.beldano.um3.ui.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.beldano.umlxe.R;

public class InvateBar {

	public LinearLayout bar;
	public Button left, right;
	boolean init_mode = false;
	Activity act;
	View v;

	public InvateBar(Activity act) {
		this.act = act;
		init_mode = true;
		init();
	}

	public InvateBar(View v) {
		this.v = v;
		init_mode = false;
		init();
	}

	private void init() {
		bar = (LinearLayout) load(R.id.invate_bar);
		left = (Button) load(R.id.invate_left);
		right = (Button) load(R.id.invate_right);
	}
	
	public View load(int resId){
		return init_mode?act.findViewById(resId):v.findViewById(resId);
	}

}
