/*
 * Shows a full-width drop-down popup with three choices, all, read and unread, and reports the
 * tapped one through StatusListener. The outer class inflates the layout, sizes the PopupWindow
 * and owns the listener. The inner Panel finds the three rows and gives each a click handler that
 * reports its Type and then dismisses the popup. setStatus only recolors the rows to mark the
 * current choice and does not call the listener.
 */
package cn.beldano.business.lytax.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

public class PlusTplStatusPopup 
{
	Context context;
	View root=null;
	PopupWindow popup;
	
	public enum Type{
		all,read,unread
	}
	
	public interface StatusListener{
		public void onStatusChange(Type type);
	}
	
	StatusListener listener = null;
	
	public PlusTplStatusPopup(Context c)
	{
		context =c;
		init();
	}
	
	
	public void setListener(StatusListener listener) 
	{
		this.listener = listener;
	}


	Panel panel=null;
	
	/**
	 * Sized like the date popup: full screen width and 150 dp tall, converted to pixels. Panel is
	 * created last since its constructor reads root.
	 */
	private void init()
	{
		Logger.i("PlusTplStatusPopup init.");
		
		root = LayoutInflater.from(context).inflate(R.layout.tax_plus_status_popup, null);
		popup = new PopupWindow(context);
		popup.setOutsideTouchable(true);
		popup.setContentView(root);
		
		int w = UIToolKit.GetScreenWidth(context);
		int h = UIToolKit.dip2px(context, 150);
		popup.setWidth(w);
		popup.setHeight(h);
		panel = new Panel(root);
	}
	
	/**
	 * Exactly one row gets the accent color and the other two are greyed, so calling this after
	 * each change keeps a single highlighted row.
	 */
	public void setStatus(Type type)
	{
		switch (type) 
		{
		case all:
			panel.all.setTextColor(Color.parseColor("#ff3492ce"));
			panel.read.setTextColor(Color.parseColor("#4c4c4c"));
			panel.unread.setTextColor(Color.parseColor("#4c4c4c"));
			break;
			
		case read:
			panel.all.setTextColor(Color.parseColor("#4c4c4c"));
			panel.read.setTextColor(Color.parseColor("#ff3492ce"));
			panel.unread.setTextColor(Color.parseColor("#4c4c4c"));
			break;
			
		case unread:
			panel.all.setTextColor(Color.parseColor("#4c4c4c"));
			panel.read.setTextColor(Color.parseColor("#4c4c4c"));
			panel.unread.setTextColor(Color.parseColor("#ff3492ce"));
			break;
		}
	}
	
	
	public void show(View index)
	{
		Logger.i("PlusTplStatusPopup show.");
		popup.showAsDropDown(index);
	}
	
	public void dismiss()
	{
		popup.dismiss();
	}
	
	public class Panel extends BasePanel
	{
		TextView all,read,unread;
		public Panel(View v) {
			super(v);
			init();
			setAction();
		}
		private void init()
		{
			all = loadText(root, R.id.all);
			read = loadText(root, R.id.read);
			unread = loadText(root, R.id.unread);
		}
		
		/**
		 * Each row reports its choice before dismissing, so the listener runs while the popup is
		 * still open; with no listener set, a tap only dismisses.
		 */
		public void setAction()
		{
			all.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(listener!=null)
						listener.onStatusChange(PlusTplStatusPopup.Type.all);
					
					dismiss();
				}
			});
			
			read.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(listener!=null)
						listener.onStatusChange(PlusTplStatusPopup.Type.read);
					
					dismiss();
				}
			});
			
			unread.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(listener!=null)
						listener.onStatusChange(PlusTplStatusPopup.Type.unread);
					
					dismiss();
				}
			});
		}
		
	}
}
