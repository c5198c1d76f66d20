/*
 * Builds the rows of a workspace list whose items are each a List<Object>. Index 0 holds a
 * WorkPanelCategory, index 1 the category label and index 2 a Long timestamp used for grouping.
 * Index 3 holds the record bean, and for execute and record entries index 4 holds its parent plan,
 * task or customer. getView either returns an empty-state layout or fills a recycled row through a
 * ViewHolder, choosing the icon, label, title and HH:mm time by category. It then compares each
 * item's day with the previous item to open a date header, and its week key with the next item to
 * close a week footer, so items sharing a day or week must sit next to each other.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.enums.WorkPanelCategory;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工作空间列表适配器
 */
public class WorkSpaceAdapter extends ArrayAdapter<List<Object>> 
{
	
	/**
	 * 构造方法
	 */
	public WorkSpaceAdapter(Context context, int textViewResourceId, List<List<Object>> objects)
	{
		// The text view resource id is only handed to ArrayAdapter; getView is overridden and
		// inflates its own layouts, so that id never shapes a row.
		super(context, textViewResourceId, objects);
	}
	
	/**
	 * 获得模板的数量
	 */
	@Override
	public int getViewTypeCount() {
		// Two row layouts exist, the empty-state placeholder and the normal workspace row, and
		// both are produced in getView below.
		return 2;
	}
	
	/**
	 * 创建item view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		// 01.如果列表为空，则加载无数据界面
		if(this.getCount() == 1){
  			// The caller signals no data by giving the adapter exactly one item that is an empty
  			// list; the placeholder is inflated fresh each time and carries no tag.
  			List<Object> objData = this.getItem(0);
  			if(objData.size() == 0){
  				convertView = LayoutInflater.from(this.getContext())
  						.inflate( R.layout.workspace_listview_item_empty, null);
  				return convertView;
  			}
  		}
		
		// 02.创建ViewHolder
		List<Object> objData = this.getItem(position);
		ViewHolder viewHolder = null;
		// A recycled view may be the tagless placeholder, so a missing tag forces inflating a real
		// row instead of reading a null holder.
		if(convertView == null || convertView.getTag() == null){
			convertView = LayoutInflater.from(this.getContext()).inflate(
							R.layout.workspace_listview_item, null);
			viewHolder = new ViewHolder();
			
			viewHolder.mDateLLayout = (LinearLayout)convertView.findViewById(
					R.id.date_llayout_workspace_listview_item);
			viewHolder.mDateText = (TextView)convertView.findViewById(
					R.id.date_text_workspace_listview_item);
			viewHolder.mImageView = (ImageView)convertView.findViewById(
					R.id.img_workspace_listview_item);
			viewHolder.mCategoryText = (TextView)convertView.findViewById(
					R.id.category_text_workspace_listview_item);
			viewHolder.mTitleText = (TextView)convertView.findViewById(
					R.id.title_text_workspace_listview_item);
			viewHolder.mTimeText = (TextView)convertView.findViewById(
					R.id.time_text_workspace_listview_item);
			viewHolder.mDividerText = (TextView)convertView.findViewById(
					R.id.divider_text_workspace_listview_item);
			viewHolder.mWeekLLayout = (LinearLayout)convertView.findViewById(
					R.id.week_llayout_workspace_listview_item);
			viewHolder.mWeekText = (TextView)convertView.findViewById(
					R.id.week_text_workspace_listview_item);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// 03.设置隐藏
		viewHolder.mDateLLayout.setVisibility(View.GONE);
		viewHolder.mWeekLLayout.setVisibility(View.GONE);
		
		// 04.根据类型加载显示
		String strTime = "";
		// Index 0 must be a WorkPanelCategory, index 1 a String label and index 3 the bean type
		// its case expects, otherwise the casts throw ClassCastException.
		switch((WorkPanelCategory)objData.get(0)){
			case PLAN_NEW:
			case PLAN_TODO:
			case PLAN_COMPLETION:
				LXProjectPlanBean planBean = (LXProjectPlanBean)objData.get(3);
				@SuppressWarnings({ "unused", "deprecation" })
				long lCreateDateMillis = 
					StringToolKit.get24HourMillis(new Date(planBean.getCreatedate()), true);
				// The time is shown as HH:mm from the plan's creation date; a creation date of
				// zero or less leaves the time blank, see timeToHHmm.
				strTime = this.timeToHHmm(planBean.getCreatedate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_plan);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				viewHolder.mTitleText.setText(planBean.getSname());
				break;
			case PLAN_EXECUTE:
				LXProjectPlanCommitDetail planCommitDetail = 
					(LXProjectPlanCommitDetail)objData.get(3);
				strTime = this.timeToHHmm(planCommitDetail.getCommittedate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_plan);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				// Execute entries carry the parent plan at index 4, so the title is the bracketed
				// plan name, the commit message, a colon and the rate; plan name Q1, message done
				// and rate 50 give [Q1] done:50%.
				viewHolder.mTitleText.setText(
						"[" + ((LXProjectPlanBean)objData.get(4)).getSname() + "] " 
						+ planCommitDetail.getSmsg()
						+ ":" + planCommitDetail.getCompletionrate() + "%");
				break;
			case TODO_NEW:
			case TODO_TODO:
			case TODO_COMPLETION:
				LXTodoBean todoBean = (LXTodoBean)objData.get(3);
				@SuppressWarnings("unused")
				long lCreateDateMillis1 = 
					StringToolKit.get24HourMillis(new Date(todoBean.getCreatedate()), true);
				strTime = this.timeToHHmm(todoBean.getCreatedate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_todo);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				viewHolder.mTitleText.setText(todoBean.getSname());
				break;
			case TODO_EXECUTE:
				LXToDoCommitDetailBean todoCommitDetailBean = 
					(LXToDoCommitDetailBean)objData.get(3);
				@SuppressWarnings("unused")
				long lCreateDateMillis2 = StringToolKit.get24HourMillis(
						new Date(todoCommitDetailBean.getCommittedate()), true);
				strTime = this.timeToHHmm(todoCommitDetailBean.getCommittedate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_todo);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				// Same title layout as plan execution, with the parent LXTodoBean at index 4
				// supplying the bracketed name.
				viewHolder.mTitleText.setText(
						"[" + ((LXTodoBean)objData.get(4)).getSname() + "] "
						+ todoCommitDetailBean.getMsg()
						+ ":" + todoCommitDetailBean.getCompletionrate() + "%");
				break;
			case WORKLOG_NEW:
				LXLogBean logBean = (LXLogBean)objData.get(3);
				long lCreateDateMillis3 = 
					StringToolKit.get24HourMillis(new Date(logBean.getCreateDate()), true);
				strTime = this.timeToHHmm(logBean.getCreateDate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_log);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				viewHolder.mTitleText.setText(logBean.getTitle());
				break;
			case CLOUDNOTE_NEW:
				NotePadBean padBean = (NotePadBean)objData.get(3);
				@SuppressWarnings("unused")
				long lCreateDateMillis4 = 
					StringToolKit.get24HourMillis(new Date(padBean.getCreateDate()), true);
				strTime = this.timeToHHmm(padBean.getCreateDate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_note);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				viewHolder.mTitleText.setText(padBean.getTitle());

				break;
			case NETAGENDA_TODO:
			case NETAGENDA_COMPLETION:
				AgendaBean agendaBean = (AgendaBean)objData.get(3);
				long lCreateDateMillis5 = 
					StringToolKit.get24HourMillis(new Date(agendaBean.getCreatedate()), true);
				strTime = this.timeToHHmm(agendaBean.getCreatedate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				viewHolder.mTitleText.setText(agendaBean.getSmsg());
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_agenda);

				break;
			case CUSTOMER_NEW:
				CrmMember crmMember = (CrmMember)objData.get(3);
				long lCreateDateMillis6 = 
					StringToolKit.get24HourMillis(new Date(crmMember.getCreatedate()), true);
				strTime = this.timeToHHmm(crmMember.getCreatedate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				viewHolder.mTitleText.setText(crmMember.getUmname());
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_customer);
			
				break;
			case RECORD_NEW:
				CrmMessage crmMessage = (CrmMessage)objData.get(3);
				long lCreateDateMillis7 = 
					StringToolKit.get24HourMillis(new Date(crmMessage.getCreatedate()), true);
				strTime = this.timeToHHmm(crmMessage.getCreatedate());
				viewHolder.mTimeText.setText(strTime);
				viewHolder.mCategoryText.setText((String)objData.get(1));
				// Index 4 holds the CrmMember the message belongs to; its name is put in brackets
				// before the message text.
				String strContent = 
						"[" + ((CrmMember)objData.get(4)).getUmname() + "] "
						+ crmMessage.getMsg();
				viewHolder.mTitleText.setText(strContent);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setImageResource(R.drawable.calendar_customer);
			
				break;
				
			case SIGNWORK:
				SignWorkRecordBean signWorkRecordBean = (SignWorkRecordBean)objData.get(3);
				long lCreateDateMillis8 = 
					StringToolKit.get24HourMillis(new Date(signWorkRecordBean.getDate()), true);
				strTime = this.timeToHHmm(signWorkRecordBean.getDate());
				viewHolder.mTimeText.setText(strTime);
				String strCategory = "";
				// Types pair up as sign-in and sign-out of one kind (0/1, 2/3, 4/5 and 6/7), while
				// 8 stands alone. Type 3 gives the second label plus the sign-out suffix. Any type
				// outside 0 to 8 keeps an empty label and still gets the sign-out suffix below.
				switch(signWorkRecordBean.getType()){
					case 0: case 1:
						strCategory = "工作考勤";
						break;
					case 2: case 3:
						strCategory = "森林防火";
						break;
					case 4: case 5:
						strCategory = "值班";
						break;
					case 6: case 7: 
						strCategory = "午餐";
						break;
					case 8:
						strCategory = "我的足迹";
						break;
				}
				// 偶数类型为签到，奇数类型为签退，类型8（足迹）不加后缀
				if(signWorkRecordBean.getType() == 0 || signWorkRecordBean.getType() == 2
						|| signWorkRecordBean.getType() == 4 || signWorkRecordBean.getType() == 6){
					strCategory += "-签到 ";
				} else if(signWorkRecordBean.getType()!=8){
					strCategory += "-签退 ";
				}
				viewHolder.mCategoryText.setText(strCategory);
				// String concatenation turns a null address or remark into the text null inside
				// its brackets.
				String strSignContent = "[位置："
						+ signWorkRecordBean.getAddress() + "] [备注："
						+ signWorkRecordBean.getRemark() + "] ";
				viewHolder.mTitleText.setText(strSignContent);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				// Type 8 uses the trace icon; every other type, in range or not, uses the
				// sign-work icon.
				if(signWorkRecordBean.getType()==8)
					viewHolder.mImageView.setImageResource(R.drawable.workspace_trace);
				else
					viewHolder.mImageView.setImageResource(R.drawable.workspace_signwork);
			
				break;
		}
		
		// 05.判断首项或日期变化，加载“日期”
		long lCreateDateMillis = StringToolKit.get24HourMillis(
						new Date((Long)objData.get(2)), true);
		// The grouping value from index 2, not the bean's own date, drives both headers; E prints
		// the weekday name in the default locale.
		SimpleDateFormat formatDate = new SimpleDateFormat("MM月dd日 E");
		// W is the week within the month, so weeks are told apart by year, month and that number.
		SimpleDateFormat formatWeek = new SimpleDateFormat("第 W 周");
		SimpleDateFormat formatWeekKey = new SimpleDateFormat("yyyy-MM W");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lCreateDateMillis);
		String strWeek = formatWeek.format(calendar.getTime());
		String strWeekKey = formatWeekKey.format(calendar.getTime());
		boolean isDisplayDate = false;
		boolean isDisplayWeek = false;
		// The first row always opens a date header. Later rows open one only when the
		// StringToolKit.get24HourMillis value for their index 2 differs from the previous item's,
		// so consecutive items with the same value share one header.
		if(position == 0){
			isDisplayDate = true;
		}else{
			List<Object> beforeObjData = this.getItem(position - 1);
			Date beforeCreateDate = new Date((Long)beforeObjData.get(2));
			long lBeforeCreateDateMillis = 
					StringToolKit.get24HourMillis(beforeCreateDate, true);
			if(lCreateDateMillis != lBeforeCreateDateMillis){
				isDisplayDate = true;
			}
		}
		if(isDisplayDate){
			viewHolder.mDateLLayout.setVisibility(View.VISIBLE);
			viewHolder.mDateText.setText(formatDate.format(calendar.getTime()));
		}
		
		// 06.判断周次
		if(position < this.getCount() - 1){
			List<Object> afterObjData = this.getItem(position + 1);
			Date afterCreateDate = new Date((Long)afterObjData.get(2));
			String strAfterWeek = formatWeekKey.format(afterCreateDate);
			if(!strWeekKey.equals(strAfterWeek)){
				isDisplayWeek = true;
			}
		}else{
			isDisplayWeek = true;
		}
		if(isDisplayWeek){
			viewHolder.mWeekLLayout.setVisibility(View.VISIBLE);
			viewHolder.mWeekText.setText(strWeek);
		}
		
		// 99.return
		return convertView;
	}
	
	/**
	 * 获得 HH:mm 形式的时间
	 */
	private String timeToHHmm(long longTime){
		// Only positive timestamps are formatted, as 24-hour time in the default time zone. Zero,
		// a negative value or any exception gives an empty string, so a row with no date shows a
		// blank time.
		String strResult = "";
		try{
			if(longTime > 0){
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				strResult = format.format(new Date(longTime));
			}
		}catch(Exception e){}	
		return strResult;
	}
	
	/**
	 * 视图持有者
	 */
	private class ViewHolder
	{
		/**
		 * Views are looked up once when a row is inflated and kept in the row's tag, so a recycled
		 * row reuses them without repeated findViewById calls.
		 */
		LinearLayout mDateLLayout;
		TextView mDateText;
		ImageView mImageView;
		TextView mCategoryText;
		TextView mTitleText;
		TextView mTimeText;	
		TextView mDividerText;
		LinearLayout mWeekLLayout;
		TextView mWeekText;
	}
}
