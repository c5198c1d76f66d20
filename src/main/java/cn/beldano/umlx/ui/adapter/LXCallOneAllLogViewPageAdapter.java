/*
 * Lists call log entries, one row each with an icon for call direction and kind, the day, time of
 * day, duration and number. Rows reuse a ViewHolder stored in the view tag. While drawing, getView
 * sets isumuser when it renders a type 5 or 7 call, or a type 6 call with positive duration.
 * Nothing here resets the flag, so it reflects rows drawn so far, not the whole list.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * ListView组件的适配器
 */
public class LXCallOneAllLogViewPageAdapter extends BaseAdapter {

	//对应的列表数据，封装在CallLog中
	public List<Object> callLogList;
	//当前的上下文
	private Context myContext;
	/**
	 * A value of 1 turns on masking of long numbers.
	 */
	private int Phonevisible;
	/**
	 * Set as a side effect of getView; read only after rows have been drawn.
	 */
	public boolean isumuser;
	
	private SimpleDateFormat sdf1= new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat sdf2= new SimpleDateFormat("yy-MM-dd");
	
	//构造函数，完成列表数据和当前上下文的注入
	public LXCallOneAllLogViewPageAdapter(List<Object> callLogList,Context myContext,int Phonevisible)
	{
		this.callLogList=callLogList;
		this.myContext=myContext;
		this.Phonevisible=Phonevisible;
	}
	
	// 统计数组的长度 ，这里将有多少列表项
	@Override
	public int getCount() {
		return callLogList.size();
	}
	//获取数据集中与指定索引对应的数据项
	@Override
	public Object getItem(int position) {
		return callLogList.get(position);
	}
	// 获取指定行对应的ID
	@Override
	public long getItemId(int position) {
		return position;
	}
	//为指定行(position) 获得要显示的View
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView=null;
		// Every element must be a CallLog, or this cast throws.
		final CallLog cl=(CallLog) callLogList.get(position);
		
		//convertView为ListView对应的这一行的Layout对象
		if (convertView == null) {
			
			ViewHolder holder;
			LayoutInflater li=(LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = li.inflate(R.layout.callog_one_all_item_viewpage, null);
			// 获得容器中各个组件的引用，并为可变的组件赋值
			holder = new ViewHolder();
			holder.statusImage = (ImageView) itemView.findViewById(R.id.calllog_one_item_imgview_status);
			holder.contactday=(TextView) itemView.findViewById(R.id.calllog_one_item_tv_day);
			holder.contactNum=(TextView) itemView.findViewById(R.id.calllog_one_item_tv_number);
			holder.duration=(TextView) itemView.findViewById(R.id.calllog_one_item_tv_calltime);
			holder.time=(TextView) itemView.findViewById(R.id.calllog_one_item_tv_time);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
		}
		
		// Read from the tag in both branches, so fresh and recycled rows are handled alike.
		ViewHolder holder =(ViewHolder) itemView.getTag();
		//设置状态图标
		int type = cl.type();
		//通话方式  1呼入  2呼出  3未接 4um呼出  5um呼入  6um呼出  7um未接
		switch(type){
		case 2: //呼出
			holder.statusImage.setBackgroundResource(R.drawable.exhalant_image_viewpage);
			break;
		case 1: //呼入
			holder.statusImage.setBackgroundResource(R.drawable.incoming_image_viewpage);
			break;
		case 3: //未接
			holder.statusImage.setBackgroundResource(R.drawable.missed_image_viewpage);
			break;
		case 4: //um呼出
			holder.statusImage.setBackgroundResource(R.drawable.exhalant_image_um_viewpage);
			break;
		case 5: //um呼入
			holder.statusImage.setBackgroundResource(R.drawable.incoming_image_um_viewpage);
			isumuser=true;
			break;
		case 7: //um未接
			holder.statusImage.setBackgroundResource(R.drawable.missed_image_um_viewpage);
			isumuser=true;
			break;
		case 10:
			holder.statusImage.setBackgroundResource(R.drawable.exhalant_image_viewpage);
			break;
		case 6:
			holder.statusImage.setBackgroundResource(R.drawable.exhalant_image_um_viewpage);
			// Type 6 counts only when the call lasted, as a positive duration shows.
			if(0<cl.duration()){
				isumuser=true;
			}
			break;
		}
		
		holder.contactday.setText(StringToolKit.getDayStyle(cl.date()));
		holder.time.setText(sdf1.format(new Date(cl.date())));
		long duration =  cl.duration();
		// Negative durations are clamped to 0 before formatting.
		if(duration<0){
			duration = 0;
		}
		String calltimetotal=StringToolKit.getTimeStringSecond(duration,"ch");
		holder.duration.setText(calltimetotal);
		
		// Example: "13912345678" is shown as "139******78".
		if(Phonevisible==1 && cl.num().length()>=11){
			// Numbers of at least 11 characters keep their first three and last two digits, with
			// six asterisks between; shorter numbers are shown in full.
			holder.contactNum.setText(cl.num().substring(0, 3)+"******"+cl.num().substring(cl.num().length()-2));
		}else{
			holder.contactNum.setText(cl.num());
		}
		
		return itemView;
	}
	
	//定义组件的容器，用来标识组件
	static class ViewHolder{
		ImageView statusImage;
		TextView contactNum;
		TextView contactday;
		TextView time;
		TextView duration;
	}
	
	//只在observer不为空时注销
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
