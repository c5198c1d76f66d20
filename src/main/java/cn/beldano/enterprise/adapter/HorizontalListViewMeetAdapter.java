package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.beldano.enterprise.db.bean.MeetMemberBean;
import cn.beldano.enterprise.toolkit.CircularImageView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class HorizontalListViewMeetAdapter extends BaseAdapter {

	private ArrayList<MeetMemberBean> list;
	private LayoutInflater mInflater;
	private Context mContext;

	public HorizontalListViewMeetAdapter(Context context, ArrayList<MeetMemberBean> mlist) {
		this.mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = mlist;

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MeetMemberBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MeetMemberBean bean = getItem(position);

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
			// Empties the text a recycled view may still carry, so only the bitmap shows.
			holder.mImage.setText("");
			holder.mImage.setImageBitmap(bm);
		} else {
			// 没有名字时显示号码的最后两位
			if(bean.getName().equals("")){
				holder.mImage.setTextSize(30);
				holder.mImage.setText(bean.getNumber().substring(bean.getNumber().length()-2,bean.getNumber().length()));
			}else{
				holder.mImage.setText(StringToolKit.getLastWord(bean.getName()));
			}

			String name=bean.getName();
			int length=name.toCharArray().length;
			int colorSeed = 0;
			// With no name the seed is the number's last character parsed as an int, so it must be
			// a decimal digit or parseInt throws. Example: 13800001234 gives 4, and 4 % 6 picks
			// ran05. Otherwise the code of the name's last character is used, as in the staff
			// strip.
			if(length==0){
				colorSeed=Integer.parseInt(bean.getNumber().substring(bean.getNumber().length()-1,bean.getNumber().length()));
			}else{
				colorSeed=name.toCharArray()[length-1];
			}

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
