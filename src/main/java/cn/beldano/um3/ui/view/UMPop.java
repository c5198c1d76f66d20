/*
 * Builds a bottom-anchored dialog that lists the given strings as a menu above a cancel button.
 * Construction picks the layout, binds the list adapter to the title list and wires cancel.
 * Callers add an item listener with setEventListener, then call Show. Both Show and dismiss
 * animate the list, and the dialog itself closes only when the exit animation ends.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

public class UMPop {

	public Dialog dialog;
	
	ListView menu;
	
	Button cancel;
	
	Context context;
	
	List<String> title;
	
	/**
	 * Passing 0 as the layout chooses the default layout.
	 */
	public UMPop(Context c,List<String> title){
		this.context = c;
		this.title = title;
		init(0);
	}
	
	public UMPop(Context c,List<String> title,int layout){
		this.context = c;
		this.title = title;
		init(layout);
	}
	
	/**
	 * Any layout given here must contain views with the ids menu_list and cancel, or the lookups
	 * that follow return null.
	 */
	private void init(int layout){
		if(layout==0)
			dialog = getDialog(R.layout.circle_main_type_pop);
		else
			dialog = getDialog(layout);
		// The adapter reads the same list object, so changes to it appear when the list is next
		// laid out.
		menu = (ListView)dialog.findViewById(R.id.menu_list);
		menu.setAdapter(new menuAdapter());
		menu.setDivider(null);
		cancel = (Button)dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// A touch outside closes the dialog at once, without the exit animation.
		dialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Clicking an item does not close the dialog; the listener must call dismiss itself.
	 */
	public void setEventListener(AdapterView.OnItemClickListener oicl){
		menu.setOnItemClickListener(oicl);
	}
	
	public void Show(){
		dialog.show();
		Animation animation = UIToolKit.getAnimation(context, R.anim.down_in);
		menu.startAnimation(animation);
	}
	
	/**
	 * The dialog stays open until the down_out animation ends, and only then is it dismissed from
	 * onAnimationEnd.
	 */
	public void dismiss(){
		Animation animation = UIToolKit.getAnimation(context, R.anim.down_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}
			@Override
			public void onAnimationRepeat(Animation a) {
			}
			@Override
			public void onAnimationEnd(Animation a) {
				dialog.dismiss();
			}
		});
		menu.startAnimation(animation);
	}
	
	/**
	 * Gravity BOTTOM puts the window at the bottom edge of the screen.
	 */
	public Dialog getDialog(int layout){
		Dialog dialog = new Dialog(context,R.style.dialog);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(layout);
		return dialog;
	}
	
	public class menuAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return title.size();
		}
		@Override
		public Object getItem(int position) {
			return title.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers should use the position, not the id.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its text is replaced.
			if(convertView==null)
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_main_type_pop_item, null);
			TextView t = (TextView)convertView.findViewById(R.id.title);
			t.setText(title.get(position));
			return convertView;
		}
	}
	
}
