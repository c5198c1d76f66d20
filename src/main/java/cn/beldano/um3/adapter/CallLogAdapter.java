/*
 * Loads call-log rows from a Cursor once, in the constructor, into callLogList. Only types 1 to 7
 * are kept. Types 5 to 7 also get a call count and umid from fixed columns and a display name from
 * UnityContactDAO. The list is then sorted newest first. getView binds each entry through a
 * recycled ViewHolder: an icon and count by type, fallbacks for name and number, and a date whose
 * form depends on how recent the call was. The detail button builds an Intent with name, resolved
 * number, umid and an isumer flag and passes it to MultiCardUtils.go.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.CallOnePeopleAllLogActivity;
import cn.beldano.um3.ui.Calllog_DialActivity;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CallLogAdapter extends BaseAdapter {
    private Context myContext;

    /**
     * Public and the only data source for getCount, getItem and getView; after construction it is
     * ordered newest first.
     */
    public ArrayList<CallLog> callLogList;

    /**
     * Time of day, used when the call happened today.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");

    /**
     * Month and day, used for earlier days in the current year.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");

    /**
     * Two-digit-year date, used for other years and also as the key for the same-calendar-day test
     * in getView.
     */
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yy-MM-dd");

    /**
     * A null or empty cursor leaves callLogList empty.
     */
    public CallLogAdapter(Context context, Cursor cursor) {
        this.myContext = context;
        callLogList = new ArrayList<CallLog>();
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            int count = cursor.getCount();

            Log.v("mylog", "CallLogAdapter  42  cursor.getCount() ->" + count);
            for (int i = 0; i < count; i++) {
                CallLog oneCallLog = new CallLog();
                // callFlow is optional; it is read only when the cursor has that column.
                if(cursor.getColumnIndex("callFlow") != -1){
                    oneCallLog.setCallFlow(cursor.getLong(cursor.getColumnIndex("callFlow")));
                }
                oneCallLog.setDate(cursor.getLong(cursor
                        .getColumnIndex("date")));

                oneCallLog
                        .setDuration(cursor.getLong(cursor
                                .getColumnIndex("duration")));

                oneCallLog.setName(cursor.getString(cursor
                        .getColumnIndex("name")));

                oneCallLog
                        .setNum(cursor.getString(cursor.getColumnIndex("number")));

                int log_type = cursor.getInt(cursor
                        .getColumnIndex("type"));
                oneCallLog.setType(log_type);
                // Rows whose type is outside 1 to 7, such as 0 or 10, are skipped entirely.
                if (log_type > 0 && log_type < 8) {

                    if (log_type > 4) {
                        try {
                            // Columns 6 and 7 are read by position, so the cursor's projection
                            // must put the call count and umid there for types 5 to 7.
                            int callcount = cursor.getInt(6);
                            int umid = cursor.getInt(7);
                            Logger.O("callcount:" + callcount
                                    + " calllog number:" + oneCallLog.num() + " umid:"+umid);
                            oneCallLog.setCallcount(callcount);
                            oneCallLog.setUmid(umid);

                            // 统一查询联系人名称
                            UnityContactDAO unitydao = new UnityContactDAO(
                                    context);
                            String name = unitydao
                                    .queryCalllogDisplayName(oneCallLog);
                            // The name from the DAO replaces the cursor's name only when it is
                            // non-empty. Any exception in this block keeps the values set so far,
                            // and the row is still added.
                            if (name.length() > 0) {
                                oneCallLog.setName(name);
                            }

                        } catch (Exception ex) {
                        }

                    }
                    this.callLogList.add(oneCallLog);
                } 
                cursor.moveToNext();
            }

            // Sorted once here; later changes to callLogList are not re-sorted by this class.
            Collections.sort(this.callLogList, new CallLogComparator()); 
        }

        // The cursor is closed here only on SDK_INT 9 or lower; on newer versions it stays open
        // for the caller to manage.
        if (cursor != null && android.os.Build.VERSION.SDK_INT <= 9)
            cursor.close();
    }

    public int getCount() {

        return callLogList.size();
    }

    public Object getItem(int item) {

        return callLogList.get(item);
    }

    public long getItemId(int id) {
        return id;
    }

    /**
     * Ignores a null observer instead of passing it to BaseAdapter.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {

        if (observer != null)
            super.unregisterDataSetObserver(observer);
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final CallLog callLog = callLogList.get(pos);
        ViewHolder holder;
        // The inflater is looked up on every call; it is needed only when no recycled view is
        // supplied.
        LayoutInflater mInflater = (LayoutInflater) myContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated without a parent, so the layout's root layout parameters are not applied.
            convertView = mInflater.inflate(R.layout.calllogitem1, null);
            holder = new ViewHolder();

            holder.statusImage = (ImageView) convertView
                    .findViewById(R.id.statusImage_callLog);

            holder.contactName = (TextView) convertView
                    .findViewById(R.id.contactName_callLog);

            holder.contactNum = (TextView) convertView
                    .findViewById(R.id.contactNum_callLog);

            holder.btn_detail = (Button) convertView
                    .findViewById(R.id.callogitem_detial_btn);

            holder.date = (TextView) convertView
                    .findViewById(R.id.date_callLog);

            holder.belongto = (TextView) convertView
                    .findViewById(R.id.number_Bolongto);

            holder.callcount = (TextView) convertView
                    .findViewById(R.id.um_call_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Colors are reset on every bind because a recycled row may still carry the red name of a
        // missed call.
        holder.contactName.setTextColor(Color.BLACK);
        holder.contactNum.setTextColor(Color.GRAY);
        holder.date.setTextColor(Color.GRAY);
        switch (callLog.type()) {
            // Types 1 to 4 hide the count; 5 to 7 show it as "(n)", for example "(3)".
            case 1:// 官方接听
                holder.statusImage
                        .setBackgroundResource(R.drawable.incoming_image_viewpage);
                holder.callcount.setVisibility(View.GONE);
                break;
            case 2:// 官方去电
                holder.statusImage
                        .setBackgroundResource(R.drawable.exhalant_image_viewpage);
                holder.callcount.setVisibility(View.GONE);
                break;
            case 3:// 官方未接
                holder.statusImage
                        .setBackgroundResource(R.drawable.missed_image_viewpage);
                holder.contactName.setTextColor(myContext.getResources()
                        .getColor(R.color.red));
                holder.callcount.setVisibility(View.GONE);
                break;
            case 4:
                holder.statusImage
                        .setBackgroundResource(R.drawable.exhalant_image_viewpage);
                holder.callcount.setVisibility(View.GONE);
                break;
            case 5:
                holder.statusImage
                        .setBackgroundResource(R.drawable.incoming_image_um_viewpage);
                holder.callcount.setVisibility(View.VISIBLE);
                holder.callcount.setText("(" + callLog.getCallcount() + ")");
                break;
            case 6:
                holder.statusImage
                        .setBackgroundResource(R.drawable.exhalant_image_um_viewpage);
                holder.callcount.setVisibility(View.VISIBLE);
                holder.callcount.setText("(" + callLog.getCallcount() + ")");
                break;
            case 7:
                holder.statusImage
                        .setBackgroundResource(R.drawable.missed_image_um_viewpage);
                holder.contactName.setTextColor(myContext.getResources()
                        .getColor(R.color.red));
                holder.callcount.setVisibility(View.VISIBLE);
                holder.callcount.setText("(" + callLog.getCallcount() + ")");
                break;
            case 10:
                holder.statusImage
                        .setBackgroundResource(R.drawable.add_image);
                break;
        }
        // A null or empty name shows the unknown-contact string.
        if (callLog.name() != null && !callLog.name().equals("")) {
            holder.contactName.setText(callLog.name());
        } else {
            holder.contactName.setText(R.string.unknown_contact);
        }

        // The number "-1" shows the unknown string in place of the number.
        if (callLog.num().equals("-1")) {
            // unknown contact
            holder.contactNum.setText(myContext.getString(R.string.unknown));
        } else {
            holder.contactNum.setText(callLog.num());
        }
        // A date of 0 or below shows blank. Otherwise, the same calendar day shows "HH:mm", for
        // example "09:05"; another day in the same year shows "MM-dd"; any other year shows
        // "yy-MM-dd".
        if (callLog.date() > 0) {
            Date date = new Date(callLog.date());
            Date today = new Date();
            if (date.getYear() == today.getYear()) {
                // need not show year
                if (sdf3.format(date).compareTo(sdf3.format(today)) == 0) {
                    // show time
                    holder.date.setText(sdf1.format(date));

                } else {
                    //show date
                    holder.date.setText(sdf2.format(date));
                }
            } else {
                //need show year
                holder.date.setText(sdf3.format(date));
            }
        } else {
            holder.date.setText("");
        }

        // pos and callLog are final and captured, so the click uses the entry that was bound when
        // this listener was set.
        holder.btn_detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myContext,
                        CallOnePeopleAllLogActivity.class);
                intent.putExtra("linkmanIndex", pos);
                intent.putExtra("name", callLog.name());
                intent.putExtra("number", callLog.num());

                // Types 5 and 7 always count as isumer; type 6 counts only when duration is
                // greater than 0; every other type does not.
                boolean isumer = false;
                switch (callLog.type()) {
                    case 5:
                        isumer = true;
                        break;
                    case 6:
                        if (callLog.duration() > 0) {
                            isumer = true;
                        }
                        break;
                    case 7:
                        isumer = true;
                        break;
                    default:
                        break;
                }

                intent.putExtra("isumer", isumer);
                // Writes the selected position into the static Calllog_DialActivity.act, so that
                // field must be set before a click.
                Calllog_DialActivity.act.calllog_selectpos = pos;

                int umid = callLog.getUmid();
                String number1 = callLog.num();
                if(umid > 0 && number1.length()==0){//如果从calllog源码中获取不到number，判断是否为lx中的号码，是就直接取number
                    User user = MyApp.myApp.getUserByUmid(umid);
                    if (user != null) {
                        number1 = user.defaultUmer().key();
                    }
                }

                // Falls back to the umid as text; for example, umid 12345 with no number gives
                // "12345", and umid 0 with an empty number gives "0".
                if (number1 == null || number1.length() == 0) {
                    number1 = "" + umid;
                }

                intent.putExtra("LXMultiCardPathName", "\u901a\u8bdd");
                intent.putExtra("umid", umid);
                // Overwrites the earlier "number" extra, replacing callLog.num() with the resolved
                // number1.
                intent.putExtra("number", number1);
                intent.putExtra("name", callLog.name());
                MultiCardUtils.go(myContext, intent,
                        LXMultiCard.MultiCardType.Call, callLog.name(), number1, umid, "calldetail", false);
            }

        });
        return convertView;
    }

    /**
     * Long.compare avoids the overflow that subtracting two long dates into an int could cause.
     */
    private class CallLogComparator implements Comparator<CallLog> {

        @Override
        public int compare(CallLog object1, CallLog object2) {
            // Sorts newest first; equal dates return 0.
            return Long.compare(object2.date(), object1.date());
        }
    }

    /**
     * Caches the row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        ImageView statusImage;

        TextView contactName;

        TextView contactNum;

        Button btn_detail;

        TextView date;

        TextView belongto;

        TextView callcount;
    }
}
