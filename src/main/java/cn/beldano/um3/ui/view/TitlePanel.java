package cn.beldano.um3.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * Wraps the shared title bar views, looked up either in an activity's content or in a given view.
 */
public class TitlePanel {

	private Activity act;
	public TextView left,title,right, unreadNum, unreadNumright;
	public ImageView rightImg1;
	public ImageView rightImg;
	public RelativeLayout main;
	public ImageView pcImg,phoneImg;
	private boolean isErr =false;
	
	public ImageView left_back,switch_org;
	
	public TextView little_title;
	
	/**
	 * With a null activity nothing is looked up: every view field stays null and isErr stays
	 * false.
	 */
	public TitlePanel(Activity act){
		this.act = act;
		if(act!=null)
		init();
	}
	
	/**
	 * Binds the same ids from a view, but attaches no back handler and never sets isErr.
	 */
	public TitlePanel(View v){
		this.left_back = (ImageView)v.findViewById(R.id.title_back);
		this.left = (TextView)v.findViewById(R.id.titlebar_left_button);
		this.right = (TextView)v.findViewById(R.id.titlebar_right_button);
		this.title = (TextView)v.findViewById(R.id.titlebar_title);
		this.little_title = (TextView)v.findViewById(R.id.little_title);
		this.main = (RelativeLayout)v.findViewById(R.id.title_panel);
		this.unreadNum = (TextView)v.findViewById(R.id.unreadNum);
		this.unreadNumright = (TextView)v.findViewById(R.id.unreadNumright);
		// The layout must contain unreadNumright, or this throws; the right badge always starts
		// hidden.
		this.unreadNumright.setVisibility(View.GONE);
		this.rightImg1 = (ImageView)v.findViewById(R.id.titlebar_right_img1);
		this.rightImg = (ImageView)v.findViewById(R.id.titlebar_right_img);
		this.phoneImg = (ImageView)v.findViewById(R.id.phoneImg);
		this.pcImg = (ImageView)v.findViewById(R.id.pcImg);
		this.switch_org = (ImageView)v.findViewById(R.id.switch_org);
	}

	public void setPaddingRight(int pix){
		this.main.setPadding(0, 0, pix, 0);
	}
	private void init(){
		this.left_back = (ImageView)act.findViewById(R.id.title_back);
		this.left = (TextView)act.findViewById(R.id.titlebar_left_button);
		this.right = (TextView)act.findViewById(R.id.titlebar_right_button);
		this.title = (TextView)act.findViewById(R.id.titlebar_title);
		this.little_title = (TextView)act.findViewById(R.id.little_title);
		this.main = (RelativeLayout)act.findViewById(R.id.title_panel);
		this.unreadNum = (TextView)act.findViewById(R.id.unreadNum);
		this.unreadNumright = (TextView)act.findViewById(R.id.unreadNumright);
		this.unreadNumright.setVisibility(View.GONE);
		this.rightImg1 = (ImageView)act.findViewById(R.id.titlebar_right_img1);
		this.rightImg = (ImageView)act.findViewById(R.id.titlebar_right_img);
		this.phoneImg = (ImageView)act.findViewById(R.id.phoneImg);
		this.pcImg = (ImageView)act.findViewById(R.id.pcImg);
		this.switch_org = (ImageView)act.findViewById(R.id.switch_org);
		// Hides the soft keyboard first, then runs the activity's back handling and finishes it.
		this.left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏软键盘  
  				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				
				act.onBackPressed();
				act.finish();
			}
		});
		// When left, right or title is missing, isErr turns the guarded setters into no-ops. hide,
		// show, the little-title, unread and right-image methods are not guarded.
		if(this.left==null||this.right==null||this.title==null){
			isErr = true;
		}
	}
	
	public void hide(){
		this.main.setVisibility(View.GONE);
	}
	
	public void show(){
		this.main.setVisibility(View.VISIBLE);
	}
	
	/**
	 * hideLeft, showLink and showOffline all do the same thing: they hide the left button and the
	 * back arrow.
	 */
	public void hideLeft(){
		doLeft(false);
	}
	
	public void showLink(){
		doLeft(false);
	}
	
	public void showOffline(){
		doLeft(false);
	}
	
	public void setTtile(String x){
		if(isErr){return;}
		this.title.setText(x);
	}
	public void setTitleTextSize(int x){
		if(isErr){return;}
		this.title.setTextSize(x);
	}
	public void setTtile(Spanned x){
		if(isErr){return;}
		this.title.setText(x);
	}
	
	/**
	 * A custom left background replaces the back arrow, which is hidden.
	 */
	public void setLeft(int  resid){
		if(isErr){return;}
		this.left.setBackgroundResource(resid);
		this.left_back.setVisibility(View.GONE);
	}
	public void doLeft(boolean f){
		if(isErr){return;}
		int i = View.VISIBLE;
		if(!f){
			i = View.GONE;
		}
		this.left.setVisibility(i);
		this.left_back.setVisibility(i);
	}
	public void doSwitchOrg(boolean f){
		if(isErr){return;}
		int i = View.VISIBLE;
		if(!f){
			i = View.GONE;
		}
		this.switch_org.setVisibility(i);
	}
	
	public void setLittleTitleIsShow(boolean isShow){
		int i = View.VISIBLE;
		if(!isShow){
			i = View.GONE;
		}
		this.little_title.setVisibility(i);
	}
	/**
	 * Moves the main title to the bottom of its area. Visibility of the little title is set
	 * separately.
	 */
	public void setLittleTitleText(String littleTitleText){
		this.title.setGravity(Gravity.BOTTOM);
		this.little_title.setText(littleTitleText);
	}
	
	public void setRight(int  resid){
		if(isErr){return;}
		// The text becomes two spaces, so the background image is what shows.
		this.right.setText("  ");
		this.right.setBackgroundResource(resid);
		doRight(true);
	}
	public void setRightTitle(String title){
		if(isErr){return;}
		this.right.setText(title);
		doRight(true);
	}
	public void doRight(boolean f){
		if(isErr){return;}
		int i = View.VISIBLE;
		if(!f){
			i = View.GONE;
		}
		this.right.setVisibility(i);
	}
	/**
	 * Counts above 99 show as "99+", e.g. 150 becomes "99+". Zero or a negative count hides the
	 * badge.
	 */
	public void setUnreadNum(int unreadInt) {
	    if(unreadInt>0){
	    	String unread = unreadInt > 99 ? "99+" : unreadInt + "";
	    	this.unreadNum.setText(unread);
	    	this.unreadNum.setVisibility(View.VISIBLE);
	    }else{
	    	this.unreadNum.setVisibility(View.GONE);
	    }
    }
	
	/**
	 * Showing a right image hides the right text button. If the image view is missing, the call
	 * does nothing.
	 */
	public void setRightImg1(int  resourceId) {
		if (this.rightImg1 != null) {
			this.rightImg1.setImageResource(resourceId);
			this.rightImg1.setVisibility(View.VISIBLE);
			this.right.setVisibility(View.GONE);
		}
	}
	
	public void setRightImg(int  resourceId) {
		if (this.rightImg != null) {
			this.rightImg.setImageResource(resourceId);
			this.rightImg.setVisibility(View.VISIBLE);
			this.right.setVisibility(View.GONE);
		}
	}
	
	
}
