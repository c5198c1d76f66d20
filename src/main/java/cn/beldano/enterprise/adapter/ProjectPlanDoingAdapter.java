/*
 * Shows LXProjectPlanBean records as rows inflated from item_projectplandoing, caching each row's
 * child views in a ViewHolder stored in the row's tag. getView fills the title, content, a date
 * range and a type badge styled by setSign, and shows the attachment icon only when the bean's
 * extra data yields at least one enclosure.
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

public class ProjectPlanDoingAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater mInflater = null;
	/**
	 * Read directly by getCount, getItem and getView, so it must be non-null before the list asks
	 * for rows.
	 */
	private List<LXProjectPlanBean> data;
	
	public ProjectPlanDoingAdapter(Context context,List<LXProjectPlanBean> data){
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<LXProjectPlanBean> data){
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
		// The id is the position itself, so it names a row slot rather than a particular plan.
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup viewgroup) {
		LXProjectPlanBean bean=data.get(position);
		ViewHolder holder;
		// Only a freshly inflated row needs a new holder; a recycled convertview already carries
		// one in its tag.
		if (convertview == null) {
			holder = new ViewHolder();
			convertview = mInflater.inflate(R.layout.item_projectplandoing, null);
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
		// Start and end go through Date2Word with the same code 10 and are joined by a hyphen.
		holder.tv_date.setText(StringToolKit.Date2Word(new Date(bean.getStartdate()), 10)+"-"
				+StringToolKit.Date2Word(new Date(bean.getEnddate()), 10));

		//处理附件图标的显示
	    List<LXLogEnclosureBean>list = EnclosureUtil.loadEnclosureData(bean.getExtra());
		// Visibility is set on both branches because a recycled row may still carry the previous
		// bean's state; a null or empty list hides the icon.
		if (list!= null&&list.size()>0) {
			holder.iv_enclosure.setVisibility(View.VISIBLE);
		}else{
			holder.iv_enclosure.setVisibility(View.GONE);

		}
		return convertview;
	}
	
	/**
	 * Folds 本周计划 and 下周计划 into 周计划 before display, so both get the week drawable. A null label
	 * clears the text and returns before any background is set. A label outside the six handled
	 * ones keeps the view's current background.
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
