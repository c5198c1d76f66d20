package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LXAdapterTodoTreatList extends BaseAdapter{
	FinalDb db;
	Context context = null;
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd ");
	List<LXToDoCommitDetailBean> list;
	
	public LXAdapterTodoTreatList(Context context,List<LXToDoCommitDetailBean> list)
	{
		this.context = context;
		this.list = list;
	}
	
	public void setData()
	{
		
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is read before inflating; list must be non-null and position within its range.
		LXToDoCommitDetailBean detail = list.get(position);
		Panel panel = null;
		if(convertView==null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.lx_item_todo_treat, null);
			panel = new Panel(convertView);
			convertView.setTag(panel);
		}else
		{
			panel = (Panel)convertView.getTag();
		}
		if(detail==null)
		{
			switch(position)
			{
			case 0:
				panel.setAdd2log(true);
				panel.setContent("12asdfasdf3456789456123132456464532afasdfasfasdf1");
				panel.setDate("2013-08-27");
				break;
			case 1:
				panel.setAdd2log(false);
				panel.setContent("12345asdfasdf67894561231324564645321");
				panel.setDate("2013-08-28");
				break;
			case 2:
				panel.setAdd2log(true);
				panel.setContent("123456789456aasdfasdfasdf1231324564asdfasdfasdfasdfasdfas645321");
				panel.setDate("2013-08-29");
				break;
			case 3:
				panel.setAdd2log(false);
				panel.setContent("123sadfasdfasdfasdfa1");
				panel.setDate("2013-08-30");
				break;
			}
		}else
		{
			// committedate is taken as milliseconds and formatted as year-month-day with a
			// trailing space.
			Date date = new Date(detail.getCommittedate());
			if(date!=null)
				panel.setDate(sdf.format(date));
			Logger.O("detail.getIsdailylog():" + detail.getIsdailylog());
			// Any positive isdailylog counts as added, not only 1.
			panel.setAdd2log(detail.getIsdailylog()>0?true:false);
			panel.setContent(detail.getMsg());
			// A rate of 0 shows the no-value label; 40 shows "40%".
			if(detail.getCompletionrate()!=0){
				panel.setStatus(detail.getCompletionrate()+"%");
			}else{
				panel.setStatus("无");
			}
			
		}
		return convertView;
	}
	

	/**
	 * Looks up each row's views once; setAdd2log toggles the log label and icon together.
	 */
	public class Panel extends BasePanel
	{
		TextView tv_date = loadText(R.id.tv_date);
		TextView tv_status = loadText(R.id.tv_status);
		TextView tv_content = loadText(R.id.tv_content);
		TextView tv_add2log = loadText(R.id.tv_add2log);
		ImageView iv_add2log = loadImage(R.id.iv_add2log);
		
		public Panel(View root) {
			super(root);
		}

		public void setDate(String date)
		{
			text(tv_date, date);
		}
		
		public void setStatus(String staus)
		{
			text(tv_status, staus);
		}
		
		public void setContent(String content)
		{
			text(tv_content, content);
		}
		
		/**
		 * false hides both the label and the icon; true sets the label text and shows the label and the icon.
		 */
		public void setAdd2log(boolean hasAdd)
		{
			if(hasAdd)
			{
				text(tv_add2log, "已添加到日志");
				show(tv_add2log);
				show( iv_add2log);
			}
			else
			{
				hide(tv_add2log);
				hide(iv_add2log);
			}
		}
	}

}
