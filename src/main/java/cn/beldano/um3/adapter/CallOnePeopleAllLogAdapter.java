/*
 * Lists every call-log entry of one contact, one row per CallLog, with a direction icon chosen by
 * call type, the day, the time of day and the call length. getView also sets the public isumuser
 * flag as rows are drawn, so the flag's value depends on which rows have been rendered so far.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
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

public class CallOnePeopleAllLogAdapter extends BaseAdapter
{
	/**
	 * The list is typed as Object, but getView casts each entry to CallLog, so any other type
	 * fails with ClassCastException when its row is drawn.
	 */
	public List<Object> callLogList;

	private Context myContext;

	private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");

	private SimpleDateFormat sdf2 = new SimpleDateFormat("yy-MM-dd");

	/**
	 * Becomes true when a row of type 5 or 7 is drawn, or a row of type 6 with a positive
	 * duration. Nothing in this class sets it back to false.
	 */
	public boolean isumuser;

	public CallOnePeopleAllLogAdapter(List<Object> callLog, Context context)
	{
		this.callLogList = callLog;
		this.myContext = context;
	}

	public int getCount()
	{
		return callLogList.size();
	}

	public Object getItem(int position)
	{
		return callLogList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		CallLog calllog = (CallLog) callLogList.get(position);
		View v;
		ViewHolder holder;

		LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call and convertView is not reused.
		v = vi.inflate(R.layout.callog_one_all_item1, null);
		holder = new ViewHolder();
		holder.statusImage = (ImageView) v.findViewById(R.id.calllog_one_item_imgview_status);
		holder.contactday = (TextView) v.findViewById(R.id.calllog_one_item_tv_day);
		holder.duration = (TextView) v.findViewById(R.id.calllog_one_item_tv_calltime);
		holder.time = (TextView) v.findViewById(R.id.calllog_one_item_tv_time);

		v.setTag(holder);

		int callType = calllog.type();

		// Types 1 and 5 get incoming icons, types 2, 4, 6 and 10 get outgoing icons, and types 3
		// and 7 get missed icons, with the _um variants for 5 to 7. Any other type leaves the
		// layout's default background.
		switch (callType)
		{

		case 1:
			holder.statusImage.setBackgroundResource(R.drawable.incoming_image);
			break;

		case 2: // 拨出

			holder.statusImage.setBackgroundResource(R.drawable.exhalant_image);
			break;

		case 3: // 未接

			holder.statusImage.setBackgroundResource(R.drawable.missed_image);
			break;

		case 4:

			holder.statusImage.setBackgroundResource(R.drawable.exhalant_image);
			break;
        case 5:
            holder.statusImage.setBackgroundResource(R.drawable.incoming_image_um);
            isumuser = true;
            break;
        case 6:
            holder.statusImage.setBackgroundResource(R.drawable.exhalant_image_um);
            if (calllog.duration() > 0)
            {
                isumuser = true;
            }
            break;
        case 7 :
            holder.statusImage.setBackgroundResource(R.drawable.missed_image_um);
            isumuser = true;
            break;
        case 10:
            holder.statusImage.setBackgroundResource(R.drawable.exhalant_image);
            break;
		}
		holder.contactday.setText(StringToolKit.getDayStyle(calllog.date()));

		// date() is passed to Date as epoch milliseconds and shown as 24-hour HH:mm:ss.
		holder.time.setText(sdf1.format(new Date(calllog.date()))); // 时间

		String calltimetotal = StringToolKit.getTimeStringSecond(calllog.duration(), "ch");
		holder.duration.setText(calltimetotal);
		return v;
	}

	static class ViewHolder
	{
		TextView duration; // 通话时长
		ImageView statusImage; // 通话状态图片
		TextView contactday; // 联系日期
		TextView time; // 联系时间
	}

}
