/*
 * Shows a project plan's commit history as a timeline. setData sorts the commits newest first and
 * records the last index. getView fills each row with the executor's name, content, time, progress
 * text and daily-log icon. It picks a connector image by position: a lone dot for a single row,
 * otherwise top, middle and bottom pieces. Panels are kept in row tags and reused.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LXProjectPlanDetailAdapter extends BaseAdapter {
	private Context			context		= null;
	private List<LXProjectPlanCommitDetail>	data		= new ArrayList<LXProjectPlanCommitDetail>();
	/**
	 * Index of the last row, refreshed by setData; an empty list gives -1.
	 */
	private int maxPos = 0;
	private int projectType = 0;
	
	public LXProjectPlanDetailAdapter(Context context,int type){
		this.context = context;
		this.projectType = type;
	}
	
	public void setData(List<LXProjectPlanCommitDetail> data){
		// Sorts the caller's list in place; a null list makes the sort throw.
		Collections.sort(data, new LXProjectPlanComparator());
		this.data = data;
		// Computed after data is assigned, so getCount sees the new list.
		maxPos = getCount() - 1;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int pos) {
		return data == null ? null : data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		
		Panel panel = null;
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.project_plan_detail_item, null);
			panel = new Panel(view);
			view.setTag(panel);
		}else{
			panel = (Panel)view.getTag();
		}
		
		LXProjectPlanCommitDetail bean = data.get(pos);
		
		panel.setContent(bean.getSmsg());
		
		String dateStr = ProjectPlanDataUtils.formatTime(bean.getCommittedate());
		panel.setDate(dateStr);
		
		int percent = bean.getCompletionrate();
		String statusStr = "0%";
		
		// Status 0 and unknown values show the completion rate, e.g. 35 → "35%"; 1, 2 and 3 show
		// their word labels.
		switch(bean.getStatus()){
			case 0://执行中
				statusStr = percent+ "%";
				break;
			case 1://完成
				statusStr = "完成";
				break;
			case 2://中止
				statusStr = "中止";
				break;
			case 3://取消
				statusStr = "取消";
				break;
			default:
				statusStr = percent+ "%";
				break;
		}

		panel.setStatus(statusStr);
		String name = ProjectPlanDataUtils.getNameByUserId(bean.getUserid());
		panel.setTitle(name);
		// Only the value 1 shows the daily-log icon.
		panel.setAdd2Log(bean.getIsdailylog()==1);
		
		// Example: one row gets the dot; three rows get up, mid and down in order.
		if(pos == 0){
			if(maxPos == 0){
				panel.pic.setBackgroundResource(R.drawable.lxproject_dot);
			}else{
				panel.pic.setBackgroundResource(R.drawable.lxproject_up);
			}
		}else if(pos == maxPos){
			panel.pic.setBackgroundResource(R.drawable.lxproject_down);
		}else{
			panel.pic.setBackgroundResource(R.drawable.lxproject_mid);
		}
		return view;
	}

	private class Panel extends BasePanel {

		private TextView		tv_date		= loadText(R.id.tv_date);
		private TextView		tv_status	= loadText(R.id.tv_status);
		private TextView		tv_title	= loadText(R.id.tv_title);
		private TextView		tv_content	= loadText(R.id.tv_content);
		private ImageView		iv_add2log 	= loadImage(R.id.iv_add2log);
		private ImageView		newPic;
		private ImageView pic;

		public Panel(View root) {
			super(root);
			this.pic = loadImage(R.id.pic);
			hide(iv_add2log);
		}

		public void setAdd2Log(boolean state) {
			if (state) {
				show(iv_add2log);
			} else {
				hide(iv_add2log);
			}
		}

		public void setTitle(String title) {
			text(tv_title, "执行人:" + title);
		}

		public void setStatus(String status) {
			text(tv_status, "进度:" + status);
		}

		public void setContent(String content) {
			text(tv_content, content);
		}

		public void setDate(String date) {
			text(tv_date, date);
		}
	}
	
	private class LXProjectPlanComparator implements Comparator<LXProjectPlanCommitDetail>{

		//按提交时间倒序
		@Override
		public int compare(LXProjectPlanCommitDetail a, LXProjectPlanCommitDetail b) {
			// Newest first: times 200 and 100 return -1, so 200 sorts ahead; equal times keep
			// their relative order, since the sort is stable.
			if (a.getCommittedate() == b.getCommittedate()) {
				return 0;
			}
			return a.getCommittedate()<b.getCommittedate()?1:-1;
		}
	}

}
