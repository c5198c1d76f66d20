/*
 * Wraps an already inflated request view, finding its child views by id once in the constructor
 * and then filling them through setters. init() hides the status label and both buttons. Only
 * setButton(true), setStatus, setLeftButton and setRightButton make them visible again.
 */
package cn.beldano.um3.ui.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

public class MessageRequestPanel {

	/**
	 * Codes read by setStatus. Swap_UnHave has no case there, so like any unknown code it leaves
	 * the label empty.
	 */
	public static class Status{
		public static final int agree = 0;
		public static final int Ignore = 1;
		public static final int None = 2;
		public static final int Swap_UnHave = 3;
		public static final int Swap_Have = 4;
	}
	
	public TextView icon;
	public Button btn_yes;
	public Button btn_no;
	public TextView name;
	public TextView status;
	public TextView id;
	public TextView city;
	public TextView time;
	ImageView sex;
	
	View v;
	
	public MessageRequestPanel(View v_temp){
		v = v_temp;
		init();
	}
	
	private void init(){
		icon = getText(R.id.icon);
		name = getText(R.id.name);
		id = getText(R.id.umid);
		city = getText(R.id.city);
		status = getText(R.id.status);
		time = getText(R.id.chat_time);
		sex = getImageView(R.id.sex);
		btn_yes = getButton(R.id.btn_yes);
		btn_no = getButton(R.id.btn_no);
		status.setVisibility(View.GONE);
		
		btn_yes.setVisibility(View.GONE);
		btn_no.setVisibility(View.GONE);
	}
	
	public void setButton(boolean f){
		if(f){
			btn_yes.setVisibility(View.VISIBLE);
			btn_no.setVisibility(View.VISIBLE);
		}
		else{
			btn_yes.setVisibility(View.GONE);
			btn_no.setVisibility(View.GONE);
		}
	}
	
	public void setName(String name_temp){
		name.setText(name_temp);
	}
	
	public void setSex(boolean s){
		if (s) {
			sex.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_boy);
		}else{
			sex.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_girl);
		}
	}
	
	public void setId(String umid){
		id.setText("UM:"+umid);
	}
	
	/**
	 * The label is made visible before the switch runs, so an unmatched code still shows a visible
	 * but empty label. None writes a single space rather than nothing.
	 */
	public void setStatus(int status_temp){
		status.setVisibility(View.VISIBLE);
		String tips = "";
		switch(status_temp){
		
		case Status.agree:
			tips = "已交换";
			break;
		case Status.Ignore:
			tips = "已忽略";
			break;
		case Status.Swap_Have:
			tips = "已保存至本地通讯录";
			break;
		case Status.None:
			tips = " ";
			break;
		default:
			break;
		}
		status.setText(tips);
	}
	
	/**
	 * Uses the name's last word from getLastWord as a text avatar on a rounded background. If that
	 * word is empty, it clears the text and falls back to the default photo drawable.
	 */
	public void setIcon(String name_temp){
		String w = StringToolKit.getLastWord(name_temp);
		if("".equals(w)){
			icon.setText("");
			icon.setBackgroundResource(R.drawable.contact_photo);
		}
		else{
			icon.setText(w);
			icon.setTextSize(24);
			icon.setBackgroundResource(R.drawable.corners_bg_icon);
		}
	}
	
	/**
	 * Clears the text first so a letter left by setIcon(String) does not sit on top of the bitmap.
	 */
	public void setIcon(Bitmap bmp){
		icon.setText("");
		Drawable drawable = new BitmapDrawable(bmp);
		icon.setBackgroundDrawable(drawable);
	}
	
	public void setCity(String city_temp){
		city.setText(city_temp);
	}
	
	public void setTime(String time_temp){
		time.setText(time_temp);
	}
	
	/**
	 * Also makes the button visible, undoing the hiding done by init() or setButton(false).
	 * setRightButton does the same for the other button.
	 */
	public void setLeftButton(String lb){
		btn_yes.setVisibility(View.VISIBLE);
		btn_yes.setText(lb);
	}
	
	public void setRightButton(String lr){
		btn_no.setVisibility(View.VISIBLE);
		btn_no.setText(lr);
	}
	
	
	
	/**
	 * Casts whatever findViewById returns. An id missing from the wrapped layout yields null, and
	 * the first setter that touches that field throws NullPointerException.
	 */
	public TextView getText(int id){
		return ((TextView)v.findViewById(id));
	}
	
	public ImageView getImageView(int id)
	{
		return (ImageView)v.findViewById(id);
	}
	
	public Button getButton(int id){
		return (Button)v.findViewById(id);
	}
	
	
}
