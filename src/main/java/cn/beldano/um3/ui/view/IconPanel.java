/*
 * Wraps the CircularImageView with id icon, found either in an Activity or in a given View, and
 * sets it to an image, a background or a text avatar. The name-based setIcon shows what
 * StringToolKit.getLastWord returns as text and picks one of six background images from the code
 * of the name's last character. When that word is empty it falls back to the contact_photo image.
 * The image setters clear any text first.
 */
package cn.beldano.um3.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import cn.beldano.enterprise.toolkit.CircularImageView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

public class IconPanel {

	public CircularImageView icon;
	
	private Activity act;
	private View v;
	
	public IconPanel(View v){
		this.v = v;
		icon = (CircularImageView)v.findViewById(R.id.icon);
	}
	
	public IconPanel(Activity act){
		this.act = act;
		icon = (CircularImageView)act.findViewById(R.id.icon);
	}
	
	/**
	 * 图标为背景时,设置为图片背景
	 * @param resid
	 */
	public void setCircleIconBitmap(int resid){
		icon.setBackgroundResource(resid);	
		icon.setText("");
	}
	/**
	 * 圆形图标 设置头像
	 * @param name
	 */
	public void setIcon(String name){
		// Font size is 50 on extra-extra-high density screens and 30 on all others.
		DisplayMetrics dm = new DisplayMetrics();
		dm = MyApp.myApp.getApplicationContext().getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		switch(densityDpi){
		case DisplayMetrics.DENSITY_XXHIGH:{
			setIcon(name,50);	
		}break;
		default:{
			setIcon(name,30);
		}break;
		}
	}
	
	public void setIconBackground(int resid){
		
		icon.setBackgroundResource(resid);
	}
	public void setIconImageResource(int name){
		// Java's % keeps the sign, so a negative argument such as -1 gives -1 % 6 = -1, falls to
		// the default branch and gets ran01.
		switch(name%6){
		case 0:{
			icon.setImageResource(R.drawable.ran01);	
		}break;
		case 1:{
			icon.setImageResource(R.drawable.ran02);
		}break;
		case 2:{
			icon.setImageResource(R.drawable.ran03);	
		}break;
		case 3:{
			icon.setImageResource(R.drawable.ran04);
		}break;
		case 4:{
			icon.setImageResource(R.drawable.ran05);	
		}break;
		case 5:{
			icon.setImageResource(R.drawable.ran06);
		}break;
		default:{
			icon.setImageResource(R.drawable.ran01);
		}
		}
	}
	public void setIcon(String name, int fontSize) {
		
		
		String w = StringToolKit.getLastWord(name);
			if ("".equals(w)) {
				setIcon(R.drawable.contact_photo);
			} else {

				icon.setText(w);
				icon.setTextSize(fontSize);
				// The last char's code picks the background. For example, with name "Li", 'i' is
				// 105 and 105 % 6 = 3, giving ran04, so the same name always gets the same image.
				char[] cc = name.toCharArray();
				int cindex = cc.length;
				int bgRnd = cc[cindex - 1];
				setIconImageResource(bgRnd);
				
			}
	}
	public void setIconText(String text, int textSize) {
		icon.setText(text);
		icon.setTextSize(textSize);
	}

	public void setIcon(Bitmap bmp) {
		icon.setText("");
		icon.setImageBitmap(bmp);
	}

	public void setIcon(int bmp) {
		icon.setText("");
		icon.setImageResource(bmp);
	}

	public void setIcon(Drawable drawable) {
		icon.setText("");
		icon.setImageDrawable(drawable);
	}

}
