/*
 * Builds an in-memory list of CallLog entries from a Cursor in the constructor, keeps only types 1
 * to 7, sorts them newest first and shows each as a calllogitem1 row. getView sets the call icon,
 * red names for types 3 and 7, the call count, name, number and a date label that depends on how
 * recent the call is. The detail button builds an Intent from the entry and stores the tapped
 * position in Calllog_E.act.calllog_selectpos. It works out a number from the umid when needed,
 * then passes the Intent to MultiCardUtils.go. The cursor is read only once, in the constructor,
 * so later cursor changes are not reflected in the list.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.Calllog_E;
import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.ui.CallOnePeopleAllLogActivity;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CallLog_E_Adapter extends BaseAdapter {

    /**
     * Filled once in the constructor. It is public, so other code can read or change the entries
     * directly.
     */
    public ArrayList<CallLog> callLogList;
    private LayoutInflater inflater = null;
    private Context myContext;

    /**
     * This yy-MM-dd format is used only in getView. It serves both for the same-day test and for
     * dates in other years.
     */
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yy-MM-dd");

    public CallLog_E_Adapter(Context context, Cursor cursor) {

        this.myContext = context;

        if (inflater == null) {
            inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 系统服务
        }

        this.callLogList = new ArrayList<CallLog>(16);

        // Reading starts at moveToFirst and advances once per loop with moveToNext, for exactly
        // getCount rows.
        if (cursor != null) {
            final int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; ++i) {
                    final CallLog callLog = new CallLog();
                    // callFlow is an optional column and is read only when the cursor has it. The
                    // other columns are looked up by name on every row.
                    if (cursor.getColumnIndex("callFlow") != -1) {
                        callLog.setCallFlow(cursor.getLong(cursor.getColumnIndex("callFlow")));
                    }
                    callLog.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    callLog.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                    callLog.setName(cursor.getString(cursor.getColumnIndex("name")));
                    callLog.setNum(cursor.getString(cursor.getColumnIndex("number")));
                    int log_type = cursor.getInt(cursor.getColumnIndex("type"));
                    callLog.setType(log_type);

                    // Only types 1 through 7 are added to the list. Rows of any other type are
                    // read and then dropped.
                    if (log_type > 0 && log_type < 8) {
                        // Types 5 to 7 also read the call count and umid from fixed column
                        // positions 6 and 7. If those reads throw, the entry is still added, just
                        // without those two values set.
                        if (log_type > 4) {
                            try {
                                int callcount = cursor.getInt(6);
                                int umid = cursor.getInt(7);
                                callLog.setCallcount(callcount);
                                callLog.setUmid(umid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        this.callLogList.add(callLog);
                    }
                    cursor.moveToNext();
                }
                // Sorted newest first by CallLogComparator before any row is drawn.
                Collections.sort(this.callLogList, new CallLogComparator());
            }
            // 2.3游标不要
        }
        // The adapter closes the cursor itself only on SDK 9 and below. On newer versions, whoever
        // supplied the cursor is left to close it.
        if (cursor != null && Build.VERSION.SDK_INT <= 9) {
            cursor.close();
        }
    }

    @Override
    public int getCount() {
        return this.callLogList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return this.callLogList.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are skipped instead of being passed on to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
    /**
     * Caches the row's child views in the view tag so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        ImageView statusImage;
        TextView contactName;
        TextView contactNum;
        Button btn_detail;
        TextView date;
        TextView belongto;
        TextView callcount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 图标    昵称   号码 或者 时间
        final CallLog callLog = callLogList.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 系统服务
            }
            convertView = inflater.inflate(R.layout.calllogitem1,  null);
            viewHolder = new ViewHolder();
            viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.statusImage_callLog);
            viewHolder.contactName = (TextView) convertView.findViewById(R.id.contactName_callLog);
            viewHolder.contactNum = (TextView) convertView.findViewById(R.id.contactNum_callLog);
            viewHolder.btn_detail = (Button) convertView.findViewById(R.id.callogitem_detial_btn);
            viewHolder.date = (TextView) convertView.findViewById(R.id.date_callLog);
            viewHolder.belongto = (TextView) convertView.findViewById(R.id.number_Bolongto);
            viewHolder.callcount = (TextView) convertView.findViewById(R.id.um_call_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Colours are reset on every bind because a recycled row may still have the red name of a
        // missed call.
        viewHolder.contactName.setTextColor(Color.BLACK);
        viewHolder.contactNum.setTextColor(Color.GRAY);
        viewHolder.date.setTextColor(Color.GRAY);

        int type = callLog.type();
        // Types 1 to 4 hide the count, while 5 to 7 show it in brackets, e.g. a count of 3 shows
        // "(3)". Types 3 and 7 also turn the name red.
        switch (type) {
            case 1:// 呼入
                viewHolder.statusImage.setBackgroundResource(R.drawable.incoming_image_viewpage);
                viewHolder.callcount.setVisibility(View.GONE);
                break;
            case 2:// 呼出
                viewHolder.statusImage.setBackgroundResource(R.drawable.exhalant_image_viewpage);
                viewHolder.callcount.setVisibility(View.GONE);
                break;
            case 3:// 未接
                viewHolder.statusImage.setBackgroundResource(R.drawable.missed_image_viewpage);
                viewHolder.contactName.setTextColor(myContext.getResources().getColor(R.color.red));
                viewHolder.callcount.setVisibility(View.GONE);
                break;
            case 4:
                viewHolder.statusImage.setBackgroundResource(R.drawable.exhalant_image_viewpage);
                viewHolder.callcount.setVisibility(View.GONE);
                break;
            case 5://呼入语音
                viewHolder.statusImage.setBackgroundResource(R.drawable.incoming_image_um_viewpage);
                viewHolder.callcount.setVisibility(View.VISIBLE);
                viewHolder.callcount.setText("(" + callLog.getCallcount() + ")");

                break;
            case 6://呼出语音
                viewHolder.statusImage.setBackgroundResource(R.drawable.exhalant_image_um_viewpage);
                viewHolder.callcount.setVisibility(View.VISIBLE);
                viewHolder.callcount.setText("(" + callLog.getCallcount() + ")");
                break;
            case 7://未接语音
                viewHolder.statusImage.setBackgroundResource(R.drawable.missed_image_um_viewpage);
                viewHolder.contactName.setTextColor(myContext.getResources().getColor(R.color.red));
                viewHolder.callcount.setVisibility(View.VISIBLE);
                viewHolder.callcount.setText("(" + callLog.getCallcount() + ")");
                break;
            case 10://名片
                viewHolder.statusImage.setBackgroundResource(R.drawable.add_image);
                break;
        }

        // A null or empty name shows the unknown-contact string.
        if (callLog.name() == null || callLog.name().equals("")) {
            viewHolder.contactName.setText(R.string.unknown_contact);
        } else {
            viewHolder.contactName.setText(callLog.name());
        }

        // A number of "-1" shows the unknown string. The number must not be null here, because
        // equals is called on it.
        if (callLog.num().equals("-1")) {
            viewHolder.contactNum.setText(myContext.getString(R.string.unknown));
        }else {
            viewHolder.contactNum.setText(callLog.num());
        }

        // In the current year, a call on today's yy-MM-dd date shows HH:mm and any other day shows
        // MM-dd. Calls from other years show yy-MM-dd. A date of zero or less shows an empty
        // label.
        if (callLog.date() > 0) {
            Date dateDate = new Date(callLog.date());
            Date nowDate = new Date();
            // 今天显示时间，今年显示月日，否则显示年月日
            if (dateDate.getYear() == nowDate.getYear()) {
                final String date = sdf3.format(dateDate);
                final String today = sdf3.format(nowDate);

                if (date.compareTo(today) == 0) {
                    // 同一天
                    SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
                    String date2 = sdf4.format(dateDate);
                    viewHolder.date.setText(date2);
                } else {
                    SimpleDateFormat sdf5 = new SimpleDateFormat("MM-dd");
                    String mMd = sdf5.format(dateDate);
                    viewHolder.date.setText(mMd);
                }
            } else {
                viewHolder.date.setText(sdf3.format(dateDate));
            }
        } else {
            viewHolder.date.setText("");
        }

        // A new listener is set on every bind and replaces the old one. A recycled button
        // therefore acts on this row's position and entry.
        viewHolder.btn_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(myContext, CallOnePeopleAllLogActivity.class);

                intent.putExtra("linkmanIndex", position);
                intent.putExtra("name", callLog.name());

                intent.putExtra("number", callLog.num());
                // isumer is true for types 5 and 7, and for type 6 only when the duration is above
                // zero.
                boolean isumer = false;
                switch (callLog.type()) {
                    case 5:
                        isumer = true;
                        break;
                    case 6:
                        if (callLog.duration() > 0)
                            isumer = true;
                        break;
                    case 7:
                        isumer = true;
                        break;
                    default:
                        break;
                }
                intent.putExtra("isumer", isumer);

                // Records the tapped position in a static field of the call-log activity. That
                // activity instance must already exist.
                Calllog_E.act.calllog_selectpos = position;

                int umid = callLog.getUmid();

                // An empty number with a positive umid is replaced by that user's default key, if
                // the user is found. If the number is still null or empty, the umid text is used,
                // e.g. umid 1234 gives "1234" and umid 0 gives "0".
                String number = callLog.num();
                if(umid > 0 && number.length() == 0 ){
                    User user = MyApp.myApp.getUserByUmid(umid);
                    if(user != null){
                        number = user.defaultUmer().key();
                    }
                }
                if(number == null || number.length() == 0){
                    number = "" + umid;
                }

                // The second "number" extra overwrites the first, so the Intent carries the
                // resolved number.
                intent.putExtra("LXMultiCardPathName", "通话");
                intent.putExtra("umid", umid);
                intent.putExtra("number", number);
                intent.putExtra("name", callLog.name());

                MultiCardUtils.go(myContext, intent, LXMultiCard.MultiCardType.Call, callLog.name(), number, umid, "calldetail", false);

            }
        });
        return convertView;

    }

    private class CallLogComparator implements Comparator<CallLog> {

        @Override
        public int compare(CallLog object1, CallLog object2) {

            // Returns 1 when object2 is later, which puts later dates first. Equal dates return 0
            // and keep their cursor order, because Collections.sort is stable.
            return object2.date() > object1.date() ? 1 : (object2.date() < object1.date() ? -1 : 0);
        }
    }

}
