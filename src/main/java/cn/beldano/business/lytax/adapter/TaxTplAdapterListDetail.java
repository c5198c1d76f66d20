/*
 * List adapter for detail rows. Each row shows the bean's title and date, and bold type marks
 * unread beans. Rows reuse their Panel through the view tag, and setData keeps the caller's list
 * for getCount and getView.
 */
package cn.beldano.business.lytax.adapter;

import android.content.Context;
import android.graphics.Typeface;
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

public class TaxTplAdapterListDetail extends BaseAdapter{
	
	List<UMTplBean> bs=new ArrayList<UMTplBean>();
	Context context;
	
	public TaxTplAdapterListDetail(Context context){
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
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.tax_adapter_tpl_list_detail, null);
			p=new Panel(convertView);
			convertView.setTag(p);
		}else{
			p=(Panel)convertView.getTag();
		}
		UMTplBean bean=bs.get(position);
		p.setTitle(bean.getTitle());
		p.setDate(bean.getDate());
		p.setStatus(bean.getUnread());
		return convertView;
	}

	public class Panel extends BasePanel{
		
		RelativeLayout main=loadRelative(R.id.main);
		TextView title=loadText(R.id.title);
		TextView unread=loadText(R.id.unread);
		ImageView next=loadImage(R.id.next);

		public Panel(View v) {
			super(v);
		}
		public void setTitle(String text) {
			text(title, text);
		}
		public void setDate(String text) {
			// The date is written into the view loaded from R.id.unread.
			text(unread, text);
		}
		public void setStatus(int unread){
			// Both branches set the typeface, so a reused row drops the bold style of the row it
			// showed before. For example, unread 2 gives bold and unread 0 gives normal.
			if(unread>0){
				title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}else{
				title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			}
		}
	}

}
