/*
 * Fills a grid of video meeting participants from a list of umids, showing each one's name and
 * avatar. For every cell it looks up the staff record in the current org and the cached icon, then
 * picks one of three avatar modes. Cells are reused through a ViewHolder in the view tag, so each
 * mode sets both image and text.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.SquareCircularCornerImageView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 *功能：视频参会人列表适配器
 */
public class VideoMeetGridViewAdapter extends BaseAdapter{
	
	/**
	 * Umids of the participants, one per grid cell.
	 */
	private List<Integer> umlist;
	private LayoutInflater mInflater;
	private Context mcontext;
	
	public VideoMeetGridViewAdapter(Context context,List<Integer> umlist) {
		this.mcontext = context;
		this.umlist = umlist;
		mInflater = LayoutInflater.from(this.mcontext);
	}

	@Override
	public int getCount() {
		return umlist.size();
	}

	@Override
	public Integer getItem(int position) {
		return umlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int umid = umlist.get(position);
		ViewHolder viewHolder;
		
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.item_video_meet, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_icon = (SquareCircularCornerImageView) convertView.findViewById(R.id.iv_icon);
			// The corner radius is set once at inflation because a recycled cell keeps it.
			viewHolder.iv_icon.setRoundx(10);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			
            convertView.setTag(viewHolder);
        }else{
           viewHolder = (ViewHolder) convertView.getTag();
        }
		
		// This can be null when the umid is not found in the current org. The name is then
		// cleared.
		StaffInfoBean b = StaffInforBeanDao.queryOneByUmid(umid, MyApp.myApp.getOrgid());
		
		Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(umid);
		
		if(b != null){
			viewHolder.tv_name.setText(b.getName());
		}else{
			viewHolder.tv_name.setText("");
		}
		
		// A cached bitmap wins and its text is cleared; without one, a known staff member gets the
		// last word of the name as text over a colored background.
		if(bm_um != null){
			viewHolder.iv_icon.setImageBitmap(bm_um);
			viewHolder.iv_icon.setText("");
		}else if(b != null) {
			String w = StringToolKit.getLastWord(b.getName());
			viewHolder.iv_icon.setText(w);
		
			int length = b.getName().toCharArray().length;
			// an empty name falls back to the first background
			int colorSeed = length > 0 ? b.getName().toCharArray()[length-1] : 0;
			// The last character's code modulo 6 picks the background; for example a name ending
			// in 'i' (code 105) gives 105 % 6 = 3 and so ran04.
			switch (colorSeed%6) {
			case 0:
				viewHolder.iv_icon.setImageResource(R.drawable.ran01);
				break;
			case 1:
				viewHolder.iv_icon.setImageResource(R.drawable.ran02);
				break;
			case 2:
				viewHolder.iv_icon.setImageResource(R.drawable.ran03);
				break;
			case 3:
				viewHolder.iv_icon.setImageResource(R.drawable.ran04);
				break;
			case 4:
				viewHolder.iv_icon.setImageResource(R.drawable.ran05);
				break;
			case 5:
				viewHolder.iv_icon.setImageResource(R.drawable.ran06);
				break;

			default:
				viewHolder.iv_icon.setImageResource(R.drawable.ran01);
				break;
			}
		}else{
			// An unknown umid with no bitmap clears both image and text so nothing from a recycled
			// cell remains.
			viewHolder.iv_icon.setImageDrawable(null);
			viewHolder.iv_icon.setText("");
		}
		
		return convertView;
        
	}
	
	
	
	private class ViewHolder {
		public SquareCircularCornerImageView iv_icon;
		public TextView tv_name;
	}

}
