/*
 * Lists Recommend items with an image, title and detail text, reusing rows through a holder stored
 * in each row's tag. The backing list can be appended to with add or replaced with setList, and
 * both redraw the list. getList hands back the same list object, so outside changes appear only
 * after a notify. Tapping the detail text reports the title to recommendStatistics and opens the
 * item's URL with an ACTION_VIEW intent.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class RecommendAdapter extends BaseAdapter {
	/**
	 * Holds Objects, but each is cast to Recommend in getView, so only Recommend instances may be
	 * added.
	 */
	private ArrayList<Object> list;
	private Context myContext;

	public void add(Object rd) {
		list.add(rd);
		this.notifyDataSetChanged();
	}

	public RecommendAdapter(Context context, ArrayList<Object> list) {
		myContext = context;
		this.list = list;
	}

	public RecommendAdapter(Context context) {
		myContext = context;
		this.list = new ArrayList<Object>();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int paramInt) {
		return list.get(paramInt);
	}

	public long getItemId(int paramInt) {
		return paramInt;
	}

	public View getView(final int position, View view, ViewGroup paramViewGroup) {

		final Recommend rec = (Recommend) list.get(position);
		LayoutInflater li = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		if (view == null) {
			view = li.inflate(R.layout.recommenditem, null);

			holder = new ViewHolder();
			holder.app_img = (ImageView) view
					.findViewById(R.id.recommend_item_imageview);
			holder.app_title = (TextView) view
					.findViewById(R.id.recommend_item_textview_title);
			holder.app_detail = (TextView) view
					.findViewById(R.id.recommend_item_textview_detail);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.app_title.setText(rec.getTitle());

		holder.app_detail.setText(rec.getDetail());

		// The listener is replaced on every bind, so a recycled row opens the URL of the item it
		// now shows.
		holder.app_detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = rec.getUrlStr();
				System.out.println("url=====" + url);
				// A failure while reporting statistics is caught and printed, so the link still
				// opens.
				try{
					MyApp.myApp.recommendStatistics.sendRecommendStatistics(rec.getTitle());
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				myContext.startActivity(it);

			}
		});
		byte[] imgbt=rec.getImgbyte();
		// Decoding happens only for non-empty bytes. A null or empty array clears the image view.
		if (imgbt != null&&imgbt.length>0) {
			Bitmap bm = BitmapFactory.decodeByteArray(rec.getImgbyte(), 0,
					rec.getImgbyte().length);
			holder.app_img.setImageBitmap(bm);
		} else {
			// On a recycled row this keeps the previous item's image from staying visible.
			holder.app_img.setImageBitmap(null);
		}

		return view;
	}

	public ArrayList<Object> getList() {
		return list;
	}

	public void setList(ArrayList<Object> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView app_img;
		TextView app_title;
		TextView app_detail;
	}

}
