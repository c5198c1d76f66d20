/*
 * Feeds LXProjectPlanBean items into ListView rows inflated from item_projectplanlook, keeping
 * found child views in a ViewHolder attached to each row as its tag. getView sets title, content
 * and a start–end date string, asks setSign to style the plan-type badge, and shows the attachment
 * icon only for beans whose extra data gives a non-empty enclosure list.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.EnclosureUtil;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.util.Date;
import java.util.List;

public class ProjectPlanLookAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater mInflater = null;
	/**
	 * Must be non-null: getCount, getItem and getView all dereference it without checks.
	 */
	private List<LXProjectPlanBean> data;
	
	public ProjectPlanLookAdapter(Context context,List<LXProjectPlanBean> data){
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * Swaps the list reference; observers are not notified from here.
	 */
	public void setData(List<LXProjectPlanBean> data){
		this.data = data;
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids shift when the list is reordered or replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup viewgroup) {
		LXProjectPlanBean bean=data.get(position);
		ViewHolder holder;
		// A new row gets its holder built and stored via setTag; a recycled row skips straight to
		// the tag lookup.
		if (convertview == null) {
			holder = new ViewHolder();
			convertview = mInflater.inflate(R.layout.item_projectplanlook, null);
			holder.tv_title = (TextView) convertview.findViewById(R.id.tv_title);
			holder.tv_sign = (TextView) convertview.findViewById(R.id.tv_sign);
			holder.tv_date = (TextView) convertview.findViewById(R.id.tv_date);
			holder.tv_content = (TextView) convertview.findViewById(R.id.tv_content);
			holder.iv_enclosure= (ImageView) convertview.findViewById(R.id.iv_enclosure);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}
		holder.tv_title.setText(StringToolKit.replaceBr(bean.getSname()));
		holder.tv_content.setText(bean.getSmsg());
		setSign(holder.tv_sign, ProjectPlanDataUtils.getClassItem(bean.getProjecttype()));
		// Start and end dates are each formatted with Date2Word code 10, then joined with a
		// hyphen.
		holder.tv_date.setText(StringToolKit.Date2Word(new Date(bean.getStartdate()), 10)+"-"
				+StringToolKit.Date2Word(new Date(bean.getEnddate()), 10));

		//处理附件图标的显示
		List<LXLogEnclosureBean> list = EnclosureUtil.loadEnclosureData(bean.getExtra());
		// Null and empty enclosure results both choose GONE, which hides the icon and drops its
		// space from the row.
		if (list!= null&&list.size()>0) {
			holder.iv_enclosure.setVisibility(View.VISIBLE);
		}else{
			holder.iv_enclosure.setVisibility(View.GONE);

		}
		return convertview;
	}
	
	/**
	 * 本周计划 and 下周计划 are normalised to 周计划 first, so they share the week background. For example
	 * 下周计划 is shown as 周计划 with x_shapecolor_week. Null text returns before styling, and a label
	 * outside the six cases keeps whatever background the view had.
	 */
	public void setSign(TextView v, String str) {
		if (str!=null&&(str.equals("本周计划") || str.equals("下周计划"))) {
			str = "周计划";
		}
		v.setText(str);
		if (str == null) {
			return;
		}
		if (str.equals("周计划")) {
			v.setBackgroundResource(R.drawable.x_shapecolor_week);
		} else if (str.equals("月计划")) {
			v.setBackgroundResource(R.drawable.x_shapecolor_month);

		} else if (str.equals("季计划")) {
			v.setBackgroundResource(R.drawable.x_shapecolor_quarter);

		} else if (str.equals("项目")) {
			v.setBackgroundResource(R.drawable.x_shapecolor_project);

		} else if (str.equals("年计划")) {
			v.setBackgroundResource(R.drawable.x_shapecolor_year);

		} else if (str.equals("其他")) {
			v.setBackgroundResource(R.drawable.x_shapecolor_ohter);
		}
	}


	private static class ViewHolder {
		public TextView tv_title;
		public TextView tv_sign;
		public TextView tv_date;
		public TextView tv_content;
		public ImageView iv_enclosure;
	}

}
