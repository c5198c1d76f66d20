/*
 * Runs a background service that checks stored to-do tasks and agenda items every three minutes
 * and posts a system notification when one is close to its deadline or start time. Each time it is
 * started, the service schedules a Timer if none exists; the Timer thread runs warn(), which reads
 * the database and sends Messages to mHandler. The handler writes the "already warned" flags back
 * to the database, builds the text, and calls showTempNotification or showAgendaNotification. Both
 * notification methods post under the same id, so a new reminder replaces whatever reminder is
 * showing.
 */
package cn.beldano.umlx.ui.todo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.beldano.enterprise.calendar.action.ChooseTips;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 提醒服务
 */
public class WarningService extends Service {
    /**
     * Id shared by both notification kinds and by dismissTempNotification, so each notify or
     * cancel affects whichever reminder is currently shown.
     */
    public static final int tempWarnNotificationId = 0x402;
    /**
     * Counts warn() runs across all instances and is only written to the log.
     */
    private static int timerCount = 0;
    /**
     * Indexed by the position a tip string has in ChooseTips.ITEMS (see getWarnIndex), so each
     * ITEMS index used must also be a valid index here.
     */
    private static final long WARN_TIME[] = {
            1000 * 60 * 15, // 十五分钟
            1000 * 60 * 30, // 半小时
            1000 * 60 * 60, // 一小时
            1000 * 60 * 60 * 3, // 三小时
            1000 * 60 * 60 * 24, // 一天
            1000 * 60 * 60 * 24 * 3, // 三天
    };
    /**
     * Set in onCreate and cleared in onDestroy; stopService and other classes reach the running
     * instance through it.
     */
    public static WarningService warnService;
    private Context context;
    private MyApp myApp;
    private FinalDb db;
    private NotificationManager notificationManager;
    /**
     * Replaced with the app name in onCreate.
     */
    private String title = "工作任务提醒";
    /**
     * 待办事项数
     */
    private int todoCount = 0;
    /**
     * 后台查询时间间隔3分钟
     */
    private long intervalTime = 180000;
    /**
     * Non-null only while the periodic check is scheduled; onStart uses it to avoid scheduling
     * twice, and onDestroy cancels it and clears it.
     */
    private Timer queryIsShowTipTimer = null;
    String noticeContent = "你有" + todoCount + "条待办消息";
    private String scrolltext = "";

    /**
     * Created on the thread that constructs the service, so its messages run on that thread's
     * Looper while warn() posts them from the Timer thread. Message what 0 carries a task with
     * arg1 set to tag 4, 5 or 6, and what 1 carries an agenda item with arg1 set to its ChooseTips
     * index.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    int tag = msg.arg1;
                    LXTodoBean ltb = (LXTodoBean) msg.obj;
                    String todoTitle = StringToolKit.replaceBr(ltb.getSname());

                    switch (tag) {
                        case 4:
                            if (ltb != null) {
                                //表示三天
                                int orgid = ltb.getOrgid();
                                String ename = queryEnterpriseName(orgid);

                                scrolltext = "来自" + ename + "组织的 \"" + todoTitle + "\" 工作任务三天后到期";
                                // Marking the three-day flag and saving it stops warn() from
                                // choosing this task again for the same reminder on later ticks.
                                ltb.setHaswarn1(1);
                                db.update(ltb, "jobid==" + ltb.getJobid() + " and orgid==" + ltb.getOrgid());
                                noticeContent = "你有" + todoCount + "条待办消息 (" + scrolltext + ")";
                                showTempNotification(scrolltext, title, scrolltext, todoCount);
                            }
                            break;
                        case 5: {
                            if (ltb != null) {
                                //表示一天
                                int orgid = ltb.getOrgid();
                                String ename = queryEnterpriseName(orgid);
                                scrolltext = "来自" + ename + "组织的 \"" + todoTitle + "\" 工作任务一天后到期";
                                ltb.setHaswarn2(1);
                                db.update(ltb, "jobid=" + ltb.getJobid() + " and orgid=" + ltb.getOrgid());
                                noticeContent = "你有" + todoCount + "条待办消息 (" + scrolltext + ")";
                                showTempNotification(scrolltext, title, scrolltext, todoCount);
                            }
                        }
                        break;
                        case 6: {
                            if (ltb != null) {
                                //表示一小时
                                int orgid = ltb.getOrgid();
                                String ename = queryEnterpriseName(orgid);
                                scrolltext = "来自" + ename + "组织的 \"" + todoTitle + "\" 工作任务一小时后到期";
                                ltb.setHaswarn3(1);
                                db.update(ltb, "jobid==" + ltb.getJobid() + " and orgid==" + ltb.getOrgid());
                                noticeContent = "你有" + todoCount + "条待办消息 (" + scrolltext + ")";
                                showTempNotification(scrolltext, title, scrolltext, todoCount);
                            }
                        }
                        break;
                    }
                }
                break;
                case 1: {
                    // 日程提醒
                    int index = msg.arg1;
                    AgendaBean agenda = (AgendaBean) msg.obj;
                    if (agenda != null) {
                        int orgid = agenda.getOrgid();
                        String orgName = queryEnterpriseName(orgid);
                        String str = "来自" + orgName + "组织的 \"" + agenda.getSmsg() + "\" 日程" + ChooseTips.ITEMS[index] + "后开始";
                        showAgendaNotification(str, "日程Todo提醒", str, agenda);
                        // 更新日程状态
                        agenda.setWarnStatus(1);
                        MyApp.db.update(agenda, "id=" + agenda.getId());
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        warnService = this;
        this.myApp = MyApp.myApp;
        // Used by both notification methods and by dismissTempNotification.
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Task flag updates in the handler use this database handle, while warn() reads through
        // MyApp.db.
        this.db = DBWorker.getInstance().initAfinalDB(context);
        title = getString(R.string.app_name);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The Timer is created once. Later start calls keep the periodic task already scheduled.
        if (queryIsShowTipTimer != null) {
            return;
        }
        // The first check runs one full interval after start, not immediately, and then repeats
        // every intervalTime (180000 ms, or three minutes).
        queryIsShowTipTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                warn();
            }
        };

        queryIsShowTipTimer.schedule(timerTask, intervalTime, intervalTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queryIsShowTipTimer != null) {
            queryIsShowTipTimer.cancel();
            queryIsShowTipTimer = null;
        }
        // 释放静态引用
        warnService = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * 停止服务
     */
    public void stopService() {
        // Goes through the static reference, so it stops whichever instance onCreate most recently
        // registered.
        warnService.stopSelf();
    }

    /**
     * 待办事项闹钟
     */
    private void warn() {
        List<LXTodoBean> todoList = null;
        List<AgendaBean> agendaList = null;
        // When the user is not logged in, or a query throws, both lists stay null and both size
        // checks below treat them as empty.
        if (MyApp.isLogin) {
            Logger.i("WarnService warn count " + (++timerCount));
            FinalDb db = MyApp.db;
            try {
                todoList = db.findAllByWhere(LXTodoBean.class, " status=0");
                agendaList = db.findAllByWhere(AgendaBean.class, " status=0 and warnStatus=0 and warnTips <> ''");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int todoSize = todoList == null ? 0 : todoList.size();
        LXTodoBean ltb = null;
        LXTodoBean temp_ltb = null;
        int temp_tag = 0;
        if (todoSize > 0) {
            int tag = 0;
            // Reset on each run, then incremented once for each task that qualifies for a
            // not-yet-sent reminder in this pass.
            todoCount = 0;

            for (int i = 0; i < todoSize; i++) {
                ltb = todoList.get(i);
                tag = 0;
                if (ltb != null) {
                    if (ltb.getWarn1() > 0 || ltb.getWarn2() > 0
                            || ltb.getWarn3() > 0) {
                        // Only tasks with at least one reminder type enabled reach this point;
                        // result is the number of milliseconds left until the end date.
                        long curentTime = System.currentTimeMillis();
                        long beanEndDate = ltb.getEnddate();
                        long result = beanEndDate - curentTime;
                        Date endDate = new Date(beanEndDate);
                        Date current = new Date();
                        if (result > 0) {// 到提前提醒日期
                            // 三天
                            int intervalDay = (int) Math.round((new Date(endDate.getYear(), endDate.getMonth(), endDate.getDate()).getTime()
                                    - new Date(current.getYear(), current.getMonth(), current.getDate()).getTime()) / 86400000.0);
                            // intervalDay counts calendar days between today's midnight and the
                            // end date's midnight, so the time of day is ignored. For example, an
                            // end date of 23:00 three days from now gives 3 even though about 3
                            // days and several hours remain. Rounding absorbs a day that is an
                            // hour longer or shorter than 86400000 ms.
                            if (intervalDay == 3) {
                                // 到期前提醒三天
                                tag = 1;
                            } else if (intervalDay == 1) {
                                // 到期前提醒一天
                                tag = 2;
                            }

                            // 一小时(3600000毫秒)
                            // 考虑到时间误差，这里当result大于（3600000-intervalTime）
                            // 且小于（3600000+intervalTime）时代表当前时间距离到期时间正好有一小时，需要提醒
                            if (3600000 - intervalTime + 1 < result
                                    && result < 3600000 + intervalTime - 1) {
                                // 到期前提醒一小时
                                tag = 3;
                            }

                            // With intervalTime at 180000, the one-hour window is 3420001 < result
                            // < 3779999 ms, about 57 to 63 minutes before the deadline. That match
                            // overrides a day tag, and the tags 4, 5 and 6 set below are the cases
                            // the handler understands.
                            if (tag > 0) {
                                // 设置了三天提醒
                                if (ltb.getWarn1() > 0 && tag == 1) {
                                    if (ltb.getHaswarn1() == 0) {
                                        tag = 4;
                                        temp_ltb = ltb;
                                        todoCount++;
                                        temp_tag = tag;
                                    }
                                }
                                else if (ltb.getWarn2() > 0 && tag == 2) {
                                    // 设置了一天提醒
                                    // 检查数据库，如果没有提醒过，就提醒
                                    if (ltb.getHaswarn2() == 0) {
                                        tag = 5;
                                        temp_ltb = ltb;
                                        todoCount++;
                                        temp_tag = tag;
                                    }
                                }
                                else if (ltb.getWarn3() > 0 && tag == 3) {
                                    // 设置了一小时提醒
                                    if (ltb.getHaswarn3() == 0) {
                                        tag = 6;
                                        temp_ltb = ltb;
                                        temp_tag = tag;
                                        todoCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only the last qualifying task in the list is posted, because temp_ltb is overwritten
            // on each match. Tasks that were skipped keep their flag at 0 and can be picked on a
            // later tick while they still match.
            if (temp_ltb != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = temp_tag;
                msg.obj = temp_ltb;
                msg.sendToTarget();
            }
        }

        // 日程提醒
        int agendaSize = agendaList == null ? 0 : agendaList.size();
        // Agenda rows arrive already filtered to status 0, not yet warned, and a non-empty
        // warnTips string.
        if (agendaSize > 0) {
            for (int i = 0; i < agendaSize; i++) {
                AgendaBean agenda = agendaList.get(i);
                String warnTip = agenda == null ? "" : agenda.getWarnTips();
                if (StringToolKit.notBlank(warnTip)) {
                    // warnTips holds comma-separated labels, each of which must equal an entry of
                    // ChooseTips.ITEMS for getWarnIndex to match it.
                    String[] arr = warnTip.split(",");
                    int aLen = arr == null ? 0 : arr.length;
                    if (aLen > 0) {
                        long curTime = System.currentTimeMillis();
                        long startTime = agenda.getStartdate();
                        for (int j = 0; j < aLen; j++) {
                            int index = getWarnIndex(arr[j]);
                            if (index != -1) {
                                // A tip matches when now plus its lead time falls within
                                // ±intervalTime of the start. Example with index 0 (900000 ms) and
                                // a start 960000 ms away: warnTime is now+900000, which lies
                                // between plus (now+780000) and add (now+1140000), so it fires.
                                long plus = startTime - intervalTime;
                                long add = startTime + intervalTime;

                                long warnTime = WARN_TIME[index] + curTime;

                                if (warnTime <= add && warnTime >= plus) {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 1;
                                    msg.arg1 = index;
                                    msg.obj = agenda;
                                    msg.sendToTarget();
                                    // Only the first matching tip is posted for an agenda item, so
                                    // one item produces at most one message per run.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * 查询提醒时间在ChooseTips.ITEMS中的下标，未找到返回-1
     *
     * @param str
     */
    private int getWarnIndex(String str) {
        // Does an exact, case-sensitive comparison against each label and returns the first equal
        // position.
        String[] ITEMS = ChooseTips.ITEMS;
        int len = ITEMS.length;
        for (int i = 0; i < len; i++) {
            String e = ITEMS[i];
            if (str.equals(e)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 显示日程提醒
     */
    public void showAgendaNotification(String scrollText, String title,
                                       String content, AgendaBean data) {
        Notification tempNotification;
        if (Build.VERSION.SDK_INT > 21) {
            tempNotification = new Notification(
                    R.drawable.ic_launcher_notice, scrollText,
                    System.currentTimeMillis());
        } else {
            tempNotification = new Notification(
                    R.drawable.ic_launcher_notice, scrollText,
                    System.currentTimeMillis());
        }
        // Uses the custom notification_view layout. The count field is blanked because agenda
        // reminders carry no task count.
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.notification_view);
        remoteViews.setTextViewText(R.id.warn_count, "");
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.content, content);
        tempNotification.contentView = remoteViews;
        tempNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // The myApp.isBell and myApp.isVibrate settings decide whether the default sound plays and
        // whether the vibration pattern is attached.
        if (myApp.isBell) {
            tempNotification.defaults = Notification.DEFAULT_SOUND;
        }
        if (myApp.isVibrate) {
            long[] vibrate = {0, 100, 200, 300, 400, 500};
            tempNotification.vibrate = vibrate;
        }
        Intent intent = null;
        // An open action is attached only while MainActivity.act is set. Otherwise contentIntent
        // is null and tapping does not launch an activity.
        if (MainActivity.act != null) {
            intent = new Intent(this, See.class);
            intent.putExtra("See_data", data);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
        // refreshes its extras, so the See screen opens the latest agenda item.
        PendingIntent contentIntent = intent == null ? null : PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        tempNotification.contentIntent = contentIntent;
        // Clears UMService's own notifications first, so only this reminder is shown.
        dismissUmserviceNotification();
        // Cancelling before notifying with the same id ensures the earlier reminder is removed
        // rather than just updated.
        notificationManager.cancel(tempWarnNotificationId);
        notificationManager.notify(tempWarnNotificationId, tempNotification);
        // Tells UMService that a reminder is currently shown; dismissTempNotification resets this
        // flag.
        UMService.isHasTempNotificationShow = true;
    }

    // ////////////////////////////////////////系统通知相关//////////////////////////////////////////////

    // <-------显示提示（通知）
    public void showTempNotification(String scrollText, String title,
                                     String content, int warncount) {
        // Task reminders are shown only when myApp.isEnterprise is true and EnterpriseType is 0.
        // In any other case the handler still saves the warned flag, so that reminder is not
        // offered again.
        if (!myApp.isEnterprise || myApp.EnterpriseType != 0) {
            return;
        }
        Notification tempNotification;
        if (Build.VERSION.SDK_INT > 21) {
            tempNotification = new Notification(
                    R.drawable.ic_launcher_notice, scrollText,
                    System.currentTimeMillis());
        } else {
            tempNotification = new Notification(
                    R.drawable.ic_launcher_notice, scrollText,
                    System.currentTimeMillis());
        }
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.notification_view);
        remoteViews.setTextViewText(R.id.warn_count, "(有" + warncount + "条待办)");
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.content, content);
        tempNotification.contentView = remoteViews;
        tempNotification.flags = Notification.FLAG_AUTO_CANCEL;
        if (myApp.isBell) {
            tempNotification.defaults = Notification.DEFAULT_SOUND;
        }
        if (myApp.isVibrate) {
            long[] vibrate = {0, 100, 200, 300, 400, 500};
            tempNotification.vibrate = vibrate;
        }
        Intent intent = null;
        // Opens the task list and passes the notification id as noticeTAG. As with agenda
        // reminders, no intent is attached when MainActivity.act is null.
        if (MainActivity.act != null) {
            intent = new Intent(this, LXActivityTodoMain.class);
            intent.putExtra("noticeTAG", tempWarnNotificationId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        PendingIntent contentIntent = intent == null ? null : PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        tempNotification.contentIntent = contentIntent;
        dismissUmserviceNotification();
        notificationManager.cancel(tempWarnNotificationId);
        notificationManager.notify(tempWarnNotificationId, tempNotification);
        UMService.isHasTempNotificationShow = true;
    }

    /**
     * 关闭UMService中的notification
     */
    private void dismissUmserviceNotification() {
        if (UMService.umService != null) {
            UMService.umService.dissmissNotification();
            UMService.umService.dismissTempNotification();
        }
    }

    /**
     * Clears the shared shown flag and cancels the id, whichever kind of reminder is currently
     * using it.
     */
    public void dismissTempNotification() {
        UMService.isHasTempNotificationShow = false;
        notificationManager.cancel(tempWarnNotificationId);
    }

    // <-------显示提示（通知）
    // ////////////////////////////////////////系统通知相关//////////////////////////////////////////////
    public static void startWarnningService(Context context) {
        // Calling this again while the service runs does not reschedule the Timer, because onStart
        // returns early once queryIsShowTipTimer is set.
        Logger.w("startWarnningService==========================>>>>>>>>");
        Intent intent = new Intent(context, WarningService.class);
        context.startService(intent);
    }

    private String queryEnterpriseName(int orgid) {
        // Returns the short name of the first enterprise row with this orgId, or an empty string
        // when none exists; the reminder text then reads with an empty organization name.
        List<EnterpriseSimpleBean> simpleList = db.findAllByWhere(EnterpriseSimpleBean.class, "orgId==" + orgid);
        return simpleList != null && simpleList.size() > 0 ? simpleList.get(0).getShortName() : "";
    }

    /**
     * Sets the one-day flag and saves it by jobid and orgid. The finally block then re-reads the
     * row and, if the stored flag is still 0, saves it again keyed by id as well.
     */
    private void setHasWarnStatus(LXTodoBean lxTodoBean) {
        try {
            lxTodoBean.setHaswarn2(1);
            db.update(lxTodoBean, "jobid=" + lxTodoBean.getJobid() + " and orgid=" + lxTodoBean.getOrgid());
        } finally {
            final String sqlStr = "jobid=" + lxTodoBean.getJobid() + " and orgid=" + lxTodoBean.getOrgid();
            List<LXTodoBean> tempList = db.findAllByWhere(LXTodoBean.class, sqlStr);
            if (tempList != null && tempList.size() > 0) {
                LXTodoBean bean = tempList.get(0);
                if (bean != null) {
                    Logger.e("...update..." + bean.getHaswarn2());
                    // A stored value of 1 means the first update already took effect, so the
                    // second update runs only when it did not.
                    if (bean.getHaswarn2() == 0) {
                        bean.setHaswarn2(1);
                        db.update(bean, "id=" + bean.getId() + " and jobid=" + lxTodoBean.getJobid() + " and orgid=" + lxTodoBean.getOrgid());
                    }
                }
            }
        }
    }
}
