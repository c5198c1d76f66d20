/*
 * Fills the screen with one plain blue view created in code, with no layout resource or other
 * content.
 */
package cn.beldano.umlx.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.beldano.um3.ui.BaseActivity;

public class LXMultiCardMore extends BaseActivity{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View test = new View(context);
		test.setBackgroundColor(Color.BLUE);
		setContentView(test);
	}
	
	
	
}
