/*
 * List adapter for rows with a title, an unread badge and an optional image with text. Images load
 * through the shared AsyncImageLoader. When one finishes, imageCallBack calls notifyDataSetChanged
 * so the rows are rebuilt and can show it.
 */
package cn.beldano.business.lytax.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTplBean;
import cn.beldano.um3.toolKits.AsyncImageLoader;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class TaxTplAdapterImageList extends BaseAdapter{
	
	private List<UMTplBean> bs=new ArrayList<UMTplBean>();
	Context context;
	
	public TaxTplAdapterImageList(Context context){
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
	private AsyncImageLoader imageLoader=null;
	AsyncImageLoader.ImageCallback imageCallBack = new AsyncImageLoader.ImageCallback() {
		public void imageLoaded(Drawable imageDrawable, String imageUrl) {
			notifyDataSetChanged();
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Panel p=null;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.tax_adapter_tpl_image_list, null);
			p=new Panel(convertView);
			convertView.setTag(p);
		}else{
			p=(Panel)convertView.getTag();
		}
		UMTplBean b=bs.get(position);
		String url=b.getImage();
		if(StringToolKit.notBlank(url)){
			// The loader singleton is fetched on the first row that has an image URL.
			if(imageLoader==null){
				imageLoader = AsyncImageLoader.getInstance();
			}
			// loadDrawable's return value is set at once, and the callback triggers a redraw when
			// the image finishes loading.
			p.image.setBackgroundDrawable(imageLoader.loadDrawable(url, imageCallBack));
			p.text(p.content, ""+b.getContent());
		}else{
			// Without a URL, both the image and its text are covered.
			p.cover(p.image);
			p.cover(p.content);
		}
		p.setTitle(b.getTitle());
		p.setUnread(b.getUnread());
		return convertView;
	}
	
	
	public class Panel extends BasePanel{
		
		RelativeLayout main=loadRelative(R.id.main);
		ImageView next=loadImage(R.id.next);
		TextView title=loadText(R.id.title);
		TextView unread=loadText(R.id.unread);
		ImageView image=loadImage(R.id.image);
		TextView content=loadText(R.id.content);

		public Panel(View v) {
			super(v);
		}
		
		public void setTitle(String text) {
			text(title, text);
		}
		public void setUnread(int count){
			// A count of zero or below hides the badge instead of showing a number.
			if(count>0){
				text(unread, ""+count);
			}else{
				hide(unread);
			}
		}
	}

}
