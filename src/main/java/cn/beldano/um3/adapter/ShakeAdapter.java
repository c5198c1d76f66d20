/*
 * Shows ShakeBean results as rows built through CircleLBSListItem, with name, icon, sex and
 * distance. A row whose data panel was rebuilt to show an area is marked by a tag on data_panel
 * and never reused, so that layout cannot carry over into rows without an area.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.CircleLBSListItem;
import cn.beldano.umlxe.R;

import java.util.List;

public class ShakeAdapter extends BaseAdapter{
	Context context;
	public List<ShakeBean> data;
	public ShakeAdapter(Context c, List<ShakeBean> data) {
		this.context = c;
		this.data = data;
		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null || convertView.getTag(R.id.data_panel) != null){
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_lbs_list_item, null);
		}
		ShakeBean sb = data.get(position);
		ShakeBean.ShakeUser su = sb.getUser();
		// The row is wrapped anew on each bind; no holder is kept.
		CircleLBSListItem clli = new CircleLBSListItem(convertView);
		clli.setInvate(false);
		clli.setCell("");
		// The position-based icon stays unless the loader returns a cached bitmap for the item's
		// umid.
		clli.setIcon(su.getName(),position);
		Bitmap bm = MyApp.myApp.iconLoader.getIcon(sb.getUmid());
		if (bm != null) {
			clli.setIcon(bm);
		}
		clli.setName(su.getName());

		// With an area, the panel's children are replaced by two right-aligned lines stacked
		// vertically: distance from getJuli via TransformMeters, then the area.
		if(StringToolKit.notBlank(su.getArea())){
			LinearLayout linear = (LinearLayout)convertView.findViewById(R.id.data_panel);
			linear.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			linear.removeAllViews();
			convertView.setTag(R.id.data_panel, Boolean.TRUE);
			TextView area = new TextView(context);
			TextView time = new TextView(context);
			area.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			area.setText(su.getArea());
			time.setText(StringToolKit.TransformMeters(sb.getJuli()));
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.addView(time);
			linear.addView(area);
		}else{
			Logger.log("clli.data:"+clli.data);
			if(sb != null&&clli.data!=null){
				clli.setData(StringToolKit.TransformMeters(sb.getJuli()));
			}
			
		}
		// Passes true unless sex is exactly "1", so a null or other value also gives true.
		clli.setSex(!"1".equals(su.getSex()));
		return convertView;
	}
}
