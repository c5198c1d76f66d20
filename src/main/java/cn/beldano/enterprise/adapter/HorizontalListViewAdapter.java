package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.beldano.enterprise.toolkit.CircularImageView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class HorizontalListViewAdapter extends BaseAdapter {

	private ArrayList<StaffInfoBean> list;
	private LayoutInflater mInflater;
	private Context mContext;

	public HorizontalListViewAdapter(Context context, ArrayList<StaffInfoBean> mlist) {
		this.mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = mlist;
	}

	/**
	 * Only swaps the list reference; the strip redraws once the caller calls notifyDataSetChanged.
	 */
	public void setList(ArrayList<StaffInfoBean> list){
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public StaffInfoBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final StaffInfoBean bean = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.horizontal_list_item, null);
			holder.mImage = (CircularImageView) convertView.findViewById(R.id.img_list_item);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		Bitmap bm = MyApp.myApp.iconLoader.getIcon(bean.getUmid());
		if (bm != null) {
			// Clears any initials a recycled view still shows before the bitmap is set.
			holder.mImage.setText("");
			holder.mImage.setImageBitmap(bm);
		} else {
			holder.mImage.setText(StringToolKit.getLastWord(bean.getName()));
			// 按名字最后一个字符选择背景色
			String name=bean.getName();
			int length=name.toCharArray().length;
			// The final character's code mod 6 picks the drawable, and an empty name gives seed 0
			// and so ran01. Example: a name ending in 'A' (65) gives 65 % 6 = 5, which selects
			// ran06.
			int colorSeed=length>0?name.toCharArray()[length-1]:0;
			switch(colorSeed%6){
				case 0:
					holder.mImage.setImageResource(R.drawable.ran01);
					break;
				case 1:
					holder.mImage.setImageResource(R.drawable.ran02);
					break;
				case 2:
					holder.mImage.setImageResource(R.drawable.ran03);
					break;
				case 3:
					holder.mImage.setImageResource(R.drawable.ran04);
					break;
				case 4:
					holder.mImage.setImageResource(R.drawable.ran05);
					break;
				case 5:
					holder.mImage.setImageResource(R.drawable.ran06);
					break;
				default:
					holder.mImage.setImageResource(R.drawable.ran01);
					break;
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		private CircularImageView mImage;
	}
}
