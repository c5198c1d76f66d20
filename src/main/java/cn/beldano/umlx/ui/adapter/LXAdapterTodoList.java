package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LXAdapterTodoList extends BaseAdapter{
	
	private Context context = null;
	public List<LXTodoBean> list0 = null;
	
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd ");
	private int selfUmid = DataManager.getInstance().mySelf().UMId();
	/**
	 * Captured once, so rows redrawn hours later still judge overdue items against the adapter's
	 * creation time.
	 */
	private long curTime  = System.currentTimeMillis();
	/**
	 * 24 × 60 × 60 × 1000 = 86400000 milliseconds.
	 */
	private final long TimeDelay = 86400000;//一天的毫秒数
	private  FinalDb db;
	public LXAdapterTodoList(Context context)
	{
		this.context = context;
	}
	
	public LXAdapterTodoList(Context context,List<LXTodoBean> list)
	{
		this.context = context;
		this.list0 = list;
		// getDataSourceShow queries this handle for project plan names.
		this.db = MyApp.db;
	}
	
	/**
	 * Only swaps the list reference; rows change once the caller invokes notifyDataSetChanged.
	 */
	public void setData(List<LXTodoBean> list)
	{
		list0 = list;
	}
	
	@Override
	public int getCount() {
		return list0.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list yields null; a non-empty list still needs position within range.
		return list0.size()>0?list0.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Panel panel = null;
		if(convertView==null)
		{
			// Inflates only when no recycled row is offered; the Panel stored as tag is reused for
			// later rows.
			convertView = LayoutInflater.from(context).inflate(R.layout.lx_item_todo, null);
			panel = new Panel(convertView);
			convertView.setTag(panel);
		}else
		{
			panel = (Panel)convertView.getTag();
		}
		LXTodoBean bean = (LXTodoBean) getItem(position);
		if(bean == null)
		{
			
		}else
		{
			
			String title= StringToolKit.replaceBr(bean.getSname());
			panel.setTitle(title);
			panel.setContent(bean.getSmsg());
			String from = getDataSourceShow(bean.getDatasource(),bean.getOrgid());
			panel.setFrom(from);
			Date date = new Date(bean.getCreatedate());
			if(date!=null)
				panel.setDate(sdf.format(date));
			String level = "";
			// Importance 1, 2 and 3 map to A, B and C; any other value writes an empty level,
			// clearing text left on a recycled row.
			switch(bean.getImportant())
			{
			case 1:
				level = "A";
				break;
			case 2:
				level = "B";
				break;
			case 3:
				level = "C";
				break;
			}
			panel.setLevel(level);
			// Items the current user created always count as read, which hides the dot; for others
			// edittype 1 means read.
			if(bean.getCreateumid() == selfUmid )
			{
				panel.setUnread(true,title);
			}else
			{
				panel.setUnread(bean.getEdittype()==1?true:false,title);
			}
			// Status 0 shows running or overdue, 1 an empty label, 2 and 3 their own labels; other
			// values leave tv_status as the recycled row had it.
			switch(bean.getStatus())
			{
			case 0://正在执行,超过结束时间一天以上就标记过期
				// Example: enddate two days before curTime gives 172800000 > 86400000, so overdue;
				// exactly one day past is not.
				if(curTime - bean.getEnddate()>TimeDelay)
				{
					panel.setStatus("【过期】");
				}else
				{
					panel.setStatus("【正在执行】");
				}
				break;
			case 1:
				panel.setStatus("");
				break;
			case 2:
				panel.setStatus("【中止】");
				break;
			case 3:
				panel.setStatus("【取消】");
				break;
			}
			// Always false here, so the type label stays hidden on every row.
			panel.setDarf(false);
		}
		
		return convertView;
	}
	
	public class Panel extends BasePanel
	{
		TextView tv_status = loadText(R.id.tv_status);
		TextView tv_title = loadText(R.id.tv_title);
		TextView tv_level = loadText(R.id.tv_level);
		TextView tv_content = loadText(R.id.tv_content);
		TextView tv_from = loadText(R.id.tv_from);
		TextView tv_date = loadText(R.id.tv_date);
		TextView tv_type = loadText(R.id.tv_type);
		ImageView iv_dot = loadImage(R.id.iv_dot);
		
		public Panel(View root) {
			super(root);
			hide(tv_type);
		}
		
		/**
		 * A true argument rewrites the title and hides the dot; false shows the dot and leaves the
		 * title as setTitle wrote it.
		 */
		public void setUnread(boolean isRead,String title)
		{
			if(isRead)
			{
				text(tv_title, title);
				iv_dot.setVisibility(View.GONE);
			}
			else
			{
				iv_dot.setVisibility(View.VISIBLE);
			}
		}
		
		public void setTitle(String title)
		{
			text(tv_title, title);
		}
		
		public void setStatus(String statu)
		{
			// Shown on every call, even when the label is empty.
			show(tv_status);
			text(tv_status, statu);
		}
		
		public void setContent(String content)
		{
			text(tv_content, content);
		}
		
		public void setLevel(String level)
		{
			text(tv_level, level);
		}
		
		public void setFrom(String from)
		{
			text(tv_from, "来源:"+from);
		}
		
		public void setDate(String date)
		{
			text(tv_date, "日期:"+date);
		}
		
		public void setDarf(boolean isDarUser)
		{
			if(isDarUser)
				show(tv_type);
			else
				hide(tv_type);
		}
	}
	
	//数据来源:多个来源的分割符是;,类型和具体值的分割符是:
	//0:计划, 2:成员
	private String getDataSource(String dataSource)
	{
		if(dataSource==null)
			return "";
		String text =dataSource;
		StringBuffer sbf = new StringBuffer();
		
		String[] datasourceArr = text.split(";");
		for(int i=0;i<datasourceArr.length;i++)
		{
			// Entries look like "type:value"; types 0 and 2 append their value plus a space, 1 and
			// 3 add nothing. Example: "0:12;1:x;2:A7" gives "12 A7 ".
			int type = Integer.parseInt(datasourceArr[i].split(":")[0]);
			switch(type)
			{
			case 0:
				sbf.append(datasourceArr[i].split(":")[1]);
				sbf.append(" ");
				break;
			case 1:
				break;
			case 2:
				sbf.append(datasourceArr[i].split(":")[1]);
				sbf.append(" ");
				break;
			case 3:
				break;
			}
		}
		text = sbf.toString();
		return text;
	}
	
	private Long parseId(String value)
	{
		// Returns null for non-numeric text, so the caller keeps the raw value as the shown name.
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Type 0 values are looked up as project ids, type 2 as staff numbers, both within companyId;
	 * when a lookup finds nothing the raw value is shown. Example: "0:15;2:A7" becomes the plan
	 * name, a space, the staff name, and a trailing space.
	 */
	private String getDataSourceShow(String dataSource,int companyId)
	{
		Logger.O("getDataSourceShow sourcelist:" + dataSource);
		if(dataSource==null)
			return "";
		
		try {
	
			String text =dataSource;
			StringBuffer sbf = new StringBuffer();
			String[] datasourceArr = text.split(";");
			for(int i=0;i<datasourceArr.length;i++)
			{
				String[] one = datasourceArr[i].split(":");
				String type_str = one[0];
				// An empty segment, such as the one before a leading ';', is skipped instead of
				// failing the integer parse.
				if(type_str.length()==0){
					continue;
				}
				int type = Integer.parseInt(type_str);
				String nameString = "";
				switch(type)
				{
				case 0:
					if(one.length>=2){
						nameString = one[1]; 
						Long projectId = parseId(one[1]);
						if(projectId!=null){
							// Several matching plans may exist; the first one's name is used.
							List<LXProjectPlanBean> list = db.findAllByWhere(LXProjectPlanBean.class, "projectid="+projectId + " and orgid==" + companyId);
							if(list!=null&&list.size()>0){
								nameString = list.get(0).getSname();
							}
						}
						sbf.append(nameString);
						sbf.append(" ");
					}
					break;
				case 1:
					break;
				case 2:
					if(one.length>=2){
						nameString = one[1];
						StaffInfoBean sib = StaffInforBeanDao.queryOneByStaffNo(one[1], companyId);
						if(sib!=null){
							nameString = sib.getName();
						}
						sbf.append(nameString);
						sbf.append(" ");
					}
					break;
				case 3:
					break;
				}
			}
			text = sbf.toString();
			return text;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
