/*
 * Plain list adapter showing each bean's title and unread count. getView reuses a row's Panel
 * through the view tag, and setData swaps in the caller's list without notifying the view.
 */
package cn.beldano.business.lytax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTplBean;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class TaxTplAdapterList extends BaseAdapter{
	
	private List<UMTplBean> bs=new ArrayList<UMTplBean>();
	Context context;
	
	public TaxTplAdapterList(Context context){
		this.context=context;
	}
	
	public void setData(List<UMTplBean> bs){
		this.bs=bs;
	}

	public int getCount() {
		return bs.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Panel p=null;
		// Inflation and view lookup happen once per new row. Recycled rows fetch the Panel stored
		// as their tag.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.tax_adapter_tpl_list, null);
			p=new Panel(convertView);
			convertView.setTag(p);
		}else{
			p=(Panel)convertView.getTag();
		}
		UMTplBean b=bs.get(position);
		p.setTitle(b.getTitle());
		p.setUnread(b.getUnread());
		return convertView;
	}
	
	
	public class Panel extends BasePanel{
		
		/**
		 * These initializers run after super(v), once BasePanel's constructor has handled v.
		 */
		RelativeLayout main=loadRelative(R.id.main);
		ImageView next=loadImage(R.id.next);
		TextView title=loadText(R.id.title);
		TextView unread=loadText(R.id.unread);

		public Panel(View v) {
			super(v);
		}
		
		public void setTitle(String text) {
			text(title, text);
		}
		public void setUnread(int count){
			// A positive count is shown as text, while zero or a negative count hides the badge.
			if(count>0){
				text(unread, ""+count);
			}else{
				hide(unread);
			}
		}
		public void setStyle(String text){
		}
	}

}
