/*
 * Binds a list of project plan commit details to list rows. getView inflates the row layout only
 * when no recycled view is offered and keeps a Panel holder in the view's tag. It then fills the
 * content, the formatted commit date, the completion percentage and the daily-log marker from the
 * bean at that position. setData does not call notifyDataSetChanged, so the caller has to refresh
 * the list after it.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXAdapterProjectPlanTreat extends BaseAdapter{

	Context context = null;
	/**
	 * Starts empty so getCount returns 0 before setData is called; setData keeps the caller's list
	 * object itself, not a copy.
	 */
	List<LXProjectPlanCommitDetail> data = new ArrayList<LXProjectPlanCommitDetail>();

	public LXAdapterProjectPlanTreat(Context context){
		this.context = context;
	}

	public void setData(List<LXProjectPlanCommitDetail> data) {
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Panel panel;
		// Reusing the recycled view and its tagged Panel avoids inflating the layout and looking
		// up views again while scrolling.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.lx_item_project_plan_treat, null);
			panel = new Panel(convertView);
			convertView.setTag(panel);
		}else{
			panel = (Panel)convertView.getTag();
		}
		LXProjectPlanCommitDetail bean = data.get(position);
		panel.setContent(bean.getSmsg());

		//格式化日期
		String dateStr = ProjectPlanDataUtils.formatLongTime(bean.getCommittedate());
		Logger.i("song", "dateSrt:"+dateStr+" bean.getcommittedate:"+bean.getCommittedate());
		panel.setDate(dateStr);

		int per = bean.getCompletionrate();
		// The rate is turned into text so setStatus can treat "0" as no progress; for example, 40
		// shows "40%" and 0 hides the status.
		panel.setStatus(per+"");

		//是否添加到日志
		boolean isad = bean.getIsdailylog()==1?true:false;
		panel.setAdd2log(isad);

		return convertView;
	}

	public class Panel extends BasePanel{

		TextView tv_date = loadText(R.id.tv_date);
		TextView tv_status = loadText(R.id.tv_status);
		TextView tv_content = loadText(R.id.tv_content);
		TextView tv_add2log = loadText(R.id.tv_add2log);
		RelativeLayout rl_add2log = loadRelative(R.id.rl_add2log);

		public Panel(View v) {
			super(v);
			// The marker row starts hidden, so a new row shows nothing until setAdd2log decides.
			hide(rl_add2log);
		}

		public void setDate(String text){
			text(tv_date, text);
		}

		public void setStatus(String text){
			// Blank text and "0" both hide the status view; any other text is shown with a percent
			// sign appended.
			if(StringToolKit.notBlank(text)){
				if(!"0".equals(text)){
					show(tv_status);
					text(tv_status, text+"%");
				}else{
					hide(tv_status);
				}
			}else{
				hide(tv_status);
			}
		}

		public void setContent(String text){
			text(tv_content, text);
		}

		/**
		 * The container and its label are shown or hidden together, and the label text is set only
		 * when shown.
		 */
		public void setAdd2log(boolean flag) {
			if (flag) {
				show(rl_add2log);
				show(tv_add2log);
				text(tv_add2log,"已添加到日志");
			}else{
				hide(tv_add2log);
				hide(rl_add2log);
			}
		}

	}
}
