package cn.beldano.enterprise.calendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarListViewAdapter extends BaseAdapter {
    
    private LayoutInflater mInflater;
    /**
     * Held by reference, so removeItem also removes the entry from the caller's list.
     */
    private List<Object> mData;
    private Context mContext;
    /**
     * The current user's id, read once at construction; an agenda whose creator matches it is
     * treated as the user's own.
     */
    private int myUmid = 0;
    /**
     * The day being displayed; isSameDate compares each item time against it.
     */
    private Calendar mCalendar;
    /**
     * May be null, in which case an agenda checkbox click only changes the bean.
     */
    private OnCheckClickListener mCheckClickListener;
    public CalendarListViewAdapter(Context context,
                                   List<Object> data,
                                   Date date,
                                   OnCheckClickListener checkClickListener){
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        myUmid = DataManager.getInstance().mySelf().UMId();
        mCalendar = Calendar.getInstance();
        // Set only here, so showing a different day needs a new adapter.
        mCalendar.setTime(date);
        mCheckClickListener = checkClickListener;
    }
    public OnCheckClickListener getCheckClickListener() {
        return mCheckClickListener;
    }

    public void setCheckClickListener(OnCheckClickListener checkClickListener) {
        this.mCheckClickListener = checkClickListener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes by position and refreshes the list; index must be within 0 to getCount()-1, or
     * List.remove throws.
     */
    public void removeItem(int index){
        mData.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Only new rows are inflated and have their view lookups cached; recycled rows reuse the
        // ViewHolder stored in the tag.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.calendar_listview_item, null);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.mTextAxisUp = (TextView)convertView.findViewById(R.id.axis_up_text_calendar_listview_item);
            viewHolder.mImgAxis = (ImageView)convertView.findViewById(R.id.axis_img_calendar_listview_item);
            viewHolder.mTextAxisDown = (TextView)convertView.findViewById(R.id.axis_down_text_calendar_listview_item);
            viewHolder.mTextCategory = (TextView)convertView.findViewById(R.id.category_text_calendar_listview_item);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
            viewHolder.info = (TextView) convertView.findViewById(R.id.info);
            viewHolder.mImgSharer = (ImageView)convertView.findViewById(R.id.sharer_img_calendar_listview_item);
            viewHolder.warnImg = (ImageView)convertView.findViewById(R.id.warnImg);
            viewHolder.localStatusImg = (ImageView) convertView.findViewById(R.id.localstatus);
            viewHolder.mFLayoutSource = (FrameLayout)convertView.findViewById(R.id.source_flayout_calendar_listview_item);
            viewHolder.mIconSource = new IconPanel(viewHolder.mFLayoutSource);
            viewHolder.mTextEndTime = (TextView)convertView.findViewById(R.id.end_time_text_calendar_listview_item);
            viewHolder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkbox_calendar_listview_item);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Resets views to their defaults before binding, because a recycled row may still show an
        // earlier item's checkbox, icons or end time; each branch below re-enables only the views
        // its type needs.
        viewHolder.time.setVisibility(View.VISIBLE);
        viewHolder.mImgAxis.setBackgroundResource(R.drawable.axis_node);
        viewHolder.mTextAxisDown.setVisibility(View.VISIBLE);
        viewHolder.mImgSharer.setVisibility(View.GONE);
        viewHolder.warnImg.setVisibility(View.GONE);
        viewHolder.localStatusImg.setVisibility(View.GONE);
        viewHolder.mFLayoutSource.setVisibility(View.GONE);
        viewHolder.mTextEndTime.setVisibility(View.GONE);
        viewHolder.mCheckBox.setVisibility(View.GONE);

        int len = mData == null ? 0 : mData.size();
        if (len > 0) {
            // The last row hides the lower timeline segment, so the axis ends at the final entry.
            if (position == mData.size() - 1) {
                viewHolder.mTextAxisDown.setVisibility(View.INVISIBLE);
            }
            Object obj = mData.get(position);
            // One Calendar is reused for both the start and end times in a row, so each
            // setTimeInMillis replaces the previous value.
            Calendar cal = Calendar.getInstance();
            String strTime;
            if (obj instanceof LXProjectPlanBean) {
                viewHolder.mTextEndTime.setVisibility(View.VISIBLE);

                LXProjectPlanBean bean = (LXProjectPlanBean) obj;

                cal.setTimeInMillis(bean.getStartdate());
                // Uses format 6 when the time falls on the displayed day and format 7 otherwise;
                // every time shown in this method follows the same rule.
                if (isSameDate(cal)) {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.time.setText(strTime);
                viewHolder.mTextCategory.setText("项目计划");
                viewHolder.img.setVisibility(View.VISIBLE);
                viewHolder.img.setImageResource(R.drawable.calendar_plan);
                viewHolder.info.setText(bean.getSname());

                String strEndTime;
                // Status 1 shows the last edit time as the completion time; any other status shows
                // the end date as the deadline.
                if (bean.getStatus() == 1) {
                    cal.setTimeInMillis(bean.getLasteditdate());
                    strEndTime = "完成:";
                } else {
                    //未完成,使用截至时间
                    cal.setTimeInMillis(bean.getEnddate());
                    strEndTime = "截止:";
                }
                if (isSameDate(cal)) {
                    strEndTime +=StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strEndTime +=StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.mTextEndTime.setText(strEndTime);

            } else if (obj instanceof LXTodoBean) {
                viewHolder.mTextEndTime.setVisibility(View.VISIBLE);

                LXTodoBean bean = (LXTodoBean) obj;

                cal.setTimeInMillis(bean.getStartdate());
                if (isSameDate(cal)) {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.time.setText(strTime);
                viewHolder.mTextCategory.setText("工作任务");
                viewHolder.img.setVisibility(View.VISIBLE);
                viewHolder.img.setImageResource(R.drawable.calendar_todo);
                viewHolder.info.setText(bean.getSname());

                 String strEndTime;
                // Follows the same rule as plans, but the completion time comes from editdate
                // rather than lasteditdate.
                if (bean.getStatus() == 1) {
                    cal.setTimeInMillis(bean.getEditdate());
                    strEndTime = "完成:";
                } else {
                    //未完成,使用截至时间
                    cal.setTimeInMillis(bean.getEnddate());
                    strEndTime = "截止:";
                }
                if (isSameDate(cal)) {
                    strEndTime +=StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strEndTime +=StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.mTextEndTime.setText(strEndTime);
            } else if (obj instanceof LXLogBean) {
                LXLogBean bean = (LXLogBean) obj;

                cal.setTimeInMillis(bean.getCreateDate());
                if (isSameDate(cal)) {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.time.setText(strTime);
                viewHolder.mTextCategory.setText("工作日志");
                viewHolder.img.setVisibility(View.VISIBLE);
                viewHolder.img.setImageResource(R.drawable.calendar_log);
                viewHolder.info.setText(bean.getTitle());
            } else if (obj instanceof NotePadBean) {
                NotePadBean bean = (NotePadBean) obj;

                cal.setTimeInMillis(bean.getCreateDate());

                if (isSameDate(cal)) {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.time.setText(strTime);
                viewHolder.mTextCategory.setText("云记事本");
                viewHolder.img.setVisibility(View.VISIBLE);
                viewHolder.img.setImageResource(R.drawable.calendar_note);
                viewHolder.info.setText(bean.getTitle());

                viewHolder.localStatusImg.setVisibility(View.VISIBLE);
                // true shows notepad_icon and false shows notepad_local_mark; agenda and
                // sign-record rows use the same pair.
                if (bean.getLocalStatus())
                    viewHolder.localStatusImg.setImageResource(R.drawable.notepad_icon);
                else
                    viewHolder.localStatusImg.setImageResource(R.drawable.notepad_local_mark);
            } else if (obj instanceof AgendaBean) {
                AgendaBean agenda = (AgendaBean) obj;

                viewHolder.mTextEndTime.setVisibility(View.VISIBLE);
                viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                // The bean is stored in the tag, so the click handler reads it back from the view
                // it receives.
                viewHolder.mCheckBox.setTag(agenda);
                // Cleared first so a recycled row doesn't keep the previous item's check;
                // completed agendas set it again below.
                viewHolder.mCheckBox.setChecked(false);
                viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AgendaBean bean = (AgendaBean)v.getTag();
                        Date date = new Date();
                        String strCurDate = StringToolKit.Long2WordMDHM(date.getTime());
                        String strStatus;
                        // extra2 is the completion flag: 0 becomes 1, and any other value becomes
                        // 0. Each toggle appends a timestamped line with the user's name to the
                        // message, marks the bean not locally synced and sets editdate to now.
                        if (bean.getExtra2() == 0) {
                            //未完成,改为完成
                            bean.setExtra2(1);
                            strStatus = "\n-[*]" + strCurDate + " " + MyApp.myApp.myName + " 确认完成";
                        } else {
                            //完成,改为未完成
                            bean.setExtra2(0);
                            strStatus = "\n-[*]" + strCurDate + " " + MyApp.myApp.myName + " 取消完成";
                        }
                        bean.setSmsg(bean.getSmsg() + strStatus);
                        bean.setLocalStatus(false);
                        bean.setEditdate(date.getTime());

                        // The adapter does not redraw after the toggle, so the row keeps its old
                        // strikethrough and end-time text until getView runs for it again.
                        if (mCheckClickListener != null)
                            mCheckClickListener.onClick(bean);
                    }
                });

                cal.setTimeInMillis(agenda.getStartdate());
                if (isSameDate(cal)) {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 7);
                }
                // When the same-day format gives exactly "00:00", format 7 is used instead.
                if (strTime.equals("00:00")) {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.time.setText(strTime);

                viewHolder.mTextCategory.setText("日程Todo");
                viewHolder.info.setText(agenda.getSmsg());
                viewHolder.img.setVisibility(View.VISIBLE);
                viewHolder.img.setImageResource(R.drawable.calendar_agenda);

                // The user's own agendas show the sharer icon, plus the reminder icon when
                // warnTips is non-blank; other people's agendas show the creator in the source
                // panel.
                if(agenda.getCreateumid() == myUmid){
                   //自己创建的
                    viewHolder.mImgSharer.setVisibility(View.VISIBLE);
                    if (StringToolKit.notBlank(agenda.getWarnTips()))
                        viewHolder.warnImg.setVisibility(View.VISIBLE);
                }else{
                    //别人创建的
                    viewHolder.mFLayoutSource.setVisibility(View.VISIBLE);
                    // The creator's name from StaffInforBeanDao is drawn, at text size 10, only
                    // when iconLoader has no cached bitmap.
                    setIcon(viewHolder.mIconSource, agenda.getCreateumid(),
                            StaffInforBeanDao.queryNameByUmid(agenda.getCreateumid()), 10);
                }

                viewHolder.localStatusImg.setVisibility(View.VISIBLE);
                if (agenda.isLocalStatus())
                    viewHolder.localStatusImg.setImageResource(R.drawable.notepad_icon);
                else
                    viewHolder.localStatusImg.setImageResource(R.drawable.notepad_local_mark);

                // A completed agenda strikes through both the category and the message, checks the
                // box and switches the axis node. Its completion time is editdate, or enddate when
                // editdate is 0.
                if (agenda.getExtra2() == 1) {
                    //完成
                    SpannableStringBuilder span = new SpannableStringBuilder("日程Todo");
                    span.setSpan(new StrikethroughSpan(), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.mTextCategory.setText(span);

                    span = new SpannableStringBuilder(agenda.getSmsg());
                    span.setSpan(new StrikethroughSpan(), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.info.setText(span);

                    viewHolder.mCheckBox.setChecked(true);
                    viewHolder.mImgAxis.setBackgroundResource(R.drawable.axis_node_complete);

                    String strEndTime;
                    if (agenda.getEditdate() == 0) {
                        cal.setTimeInMillis(agenda.getEnddate());
                    } else {
                        cal.setTimeInMillis(agenda.getEditdate());
                    }
                    strEndTime = "完成:";
                    if (isSameDate(cal)) {
                        strEndTime +=StringToolKit.Date2Word(cal.getTime(), 6);
                    } else {
                        strEndTime +=StringToolKit.Date2Word(cal.getTime(), 7);
                    }
                    viewHolder.mTextEndTime.setText(strEndTime);
                } else {
                    // An unfinished agenda always shows its deadline from enddate.
                    cal.setTimeInMillis(agenda.getEnddate());
                    String strEndTime;
                    strEndTime = "截止:";
                    if (isSameDate(cal)) {
                        strEndTime += StringToolKit.Date2Word(cal.getTime(), 6);
                    } else {
                        strEndTime += StringToolKit.Date2Word(cal.getTime(), 7);
                    }
                    viewHolder.mTextEndTime.setText(strEndTime);
                }
            } else if (obj instanceof SignWorkRecordBean) {
                SignWorkRecordBean bean = (SignWorkRecordBean) obj;

                cal.setTimeInMillis(bean.getDate());
                if (isSameDate(cal)) {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 6);
                } else {
                    strTime = StringToolKit.Date2Word(cal.getTime(), 7);
                }
                viewHolder.time.setText(strTime);
                String strCategory = "";
                // Types pair up within one category: 0/1, 2/3, 4/5 and 6/7, while 8 stands alone.
                // A type outside 0 to 8 leaves the category empty before the suffix is added.
                switch (bean.getType()) {
                    case 0:
                    case 1:
                        strCategory = "工作考勤";
                        break;
                    case 2:
                    case 3:
                        strCategory = "森林防火";
                        break;
                    case 4:
                    case 5:
                        strCategory = "值班";
                        break;
                    case 6:
                    case 7:
                        strCategory = "午餐";
                        break;
                    case 8:
                        strCategory = "我的足迹";
                        break;
                }

                // The even types 0, 2, 4 and 6 get the 签到 suffix, and every other type except 8
                // gets 签退; e.g. type 3 yields "森林防火-签退 ".
                if (bean.getType() == 0 || bean.getType() == 2 ||
                        bean.getType() == 4 || bean.getType() == 6) {
                    strCategory += "-" + "签到 ";
                } else {
                    if (bean.getType() != 8)
                        strCategory += "-" + "签退 ";
                }

                viewHolder.mTextCategory.setText(strCategory);
                viewHolder.img.setVisibility(View.VISIBLE);
                // Type 8 uses the trace icon, and every other type uses the sign-work icon.
                if (bean.getType() == 8)
                    viewHolder.img.setImageResource(R.drawable.workspace_trace);
                else
                    viewHolder.img.setImageResource(R.drawable.workspace_signwork);
                // A null address or remark appears as the text null, following Java string
                // concatenation.
                viewHolder.info.setText("[" + "位置：" + bean.getAddress() + "] [备注：" + bean.getRemark() + "] ");

                viewHolder.localStatusImg.setVisibility(View.VISIBLE);
                if (bean.isLocalStatus())
                    viewHolder.localStatusImg.setImageResource(R.drawable.notepad_icon);
                else
                    viewHolder.localStatusImg.setImageResource(R.drawable.notepad_local_mark);
            }

        }
        return convertView;
    }

    /**
     * Formats a millisecond time as HH:mm in the default time zone; zero or negative input gives
     * an empty string.
     */
    private String timeToHHmm(long lDate){
        String sResult = "";
        try{
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            sResult = lDate > 0 ? format.format(new Date(lDate)) : "";
        }catch(Exception e){

        }
        return sResult;
    }

    /**
     * Compares only year, month and day-of-month, so any two times on the same local day match
     * whatever their hour.
     */
    private boolean isSameDate(Calendar cal){
        if(mCalendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && mCalendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && mCalendar.get(Calendar.DATE) == cal.get(Calendar.DATE)){
            return true;
        }
        else return false;
    }

    private class ViewHolder{
        public TextView time;             //时间
        public TextView mTextAxisUp;      //时间轴上段文本
        public ImageView mImgAxis;        //时间轴图标
        public TextView mTextAxisDown;    //时间轴下段文本
        public TextView mTextCategory;    //类别
        public TextView mTextEndTime;     //截止日期
        public ImageView img;             //图标
        public TextView info;             //内容
        public ImageView mImgSharer;      //共享图标
        public ImageView warnImg;         //提醒图标
        /**
         * Sync-state marker, set to notepad_icon or notepad_local_mark according to the item's
         * local status.
         */
        public ImageView localStatusImg;
        public FrameLayout mFLayoutSource; //来源布局
        public IconPanel mIconSource;     //来源
        public CheckBox mCheckBox;        //勾选框
    }

    /**
     * Receives the agenda after the checkbox click has already changed its completion flag,
     * message and editdate.
     */
    public interface OnCheckClickListener{
        void onClick(AgendaBean item);
    }

    /**
     * Uses the cached bitmap for umid when iconLoader has one; otherwise draws the name text at
     * textSize.
     */
    private void setIcon(IconPanel view, int umid, String un, int textSize){
        Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
        if(bm != null){
            view.setIcon(bm);
        }else{
            view.setIcon(un,textSize);
        }
    }
}
