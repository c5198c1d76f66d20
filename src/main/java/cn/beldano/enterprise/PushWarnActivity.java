/*
 * Lets the user switch sign-in, sign-out and work-log reminders on or off, pick an offset and a
 * repeat cycle for each, and turns those choices into exact wake-up alarms. onCreate runs
 * loaddata, then initview, then setAction, so the restored fields are in place before the views
 * and listeners read them. The listeners only change activity fields; nothing is stored until
 * onPause copies the fields into the bean, saves it, and calls startPushwarnTask. That method
 * parses the work times and, for each enabled reminder, calls sendPushWarnNotice, which uses the
 * static calendar helpers to find the next trigger time.
 */
package cn.beldano.enterprise;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.PushwarnBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/* 推送提醒 */

public class PushWarnActivity extends BaseActivity {

	/**
	 * Context for toasts and dialogs in the listeners; onPause clears it after saving and onResume
	 * sets it again.
	 */
	private PushWarnActivity act;

	private Switch sw_signwork;

	private RelativeLayout rl_signcome;
	private RelativeLayout rl_signout;

	private RelativeLayout rl_logwarntype;

	private Switch sw_log;

	private TextView tv_cometime;

	private TextView tv_outtime;

	private LinearLayout ln_signwarn;

	private LinearLayout ln_logwarn;

	private TextView tv_logwarntime;

	private RelativeLayout rl_cycle_sign;

	private RelativeLayout rl_cycle_log;

	private TextView tv_cycle_sign;

	private TextView tv_cycle_log;

	private List<PushwarnBean> list;

	private PushwarnBean bean;

	private TitlePanel tp;

	/**
	 * Offset indices chosen in the dialogs, 0 to 4, in the same order cacluteNextAlarm switches on
	 * them.
	 */
	private int signcomewarntime;
	private int signoutwarntime;
	private int logwarntime;
	/**
	 * Cycle indices: 0 means weekdays and 1 means every day.
	 */
	private int signwarntype;
	private int logwarntype;

	/**
	 * Work start and end as "HH:mm" strings, taken from the saved bean or from the sign-scope
	 * JSON.
	 */
	private String starttime;
	private String endtime;

	/**
	 * True only when both work times are non-empty; saving and the switch listeners depend on it.
	 */
	private boolean havetime;
	private boolean signopen = false;
	private boolean logopen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_warn);
		act = this;
		bean = new PushwarnBean();
		loaddata();
		initview();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the context reference, because onPause sets act to null after it saves.
		act = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (bean == null)
			bean = new PushwarnBean();

		// Nothing is saved or scheduled without both work times, since every alarm is built from
		// them.
		if (havetime) {
			bean.setStarttime(starttime);
			bean.setEndtime(endtime);
			bean.setOpensign(signopen);
			bean.setOpenlog(logopen);
			bean.setSigncomewarntime(signcomewarntime);
			bean.setSignoutwarntime(signoutwarntime);
			bean.setLogwarntime(logwarntime);
			bean.setSignwarntype(signwarntype);
			bean.setLogwarntype(logwarntype);
			bean.setUmid(umid + "");

			// The table is queried again here so the choice between insert and update reflects the
			// stored row for this umid.
			list = MyApp.db.findAllByWhere(PushwarnBean.class, "umid =='"
					+ umid + "'");
			if (list == null || list.size() == 0) {
				MyApp.db.save(bean);
			} else {
				MyApp.db.update(bean);
			}
			// Alarms are scheduled only after the bean is stored, because sendPushWarnNotice
			// updates the same record with its next trigger time.
			startPushwarnTask();

			act = null;
		}

	}

	/**
	 * Each enabled reminder gets a fixed alarm type: 101 for sign-in at the start time, 102 for
	 * sign-out at the end time, 103 for the log at the end time.
	 */
	private void startPushwarnTask() {
		if (bean != null) {
			String sStart = bean.getStarttime();
			String sEnd = bean.getEndtime();
			String sHour = "";
			String sMinute = "";
			String[] starttime = null;
			if (bean.isOpensign()) {
				if (!sStart.equals("")) {
					// Expects "HH:mm", so index 0 is the hour and index 1 the minute.
					starttime = sStart.split(":");
					sHour = starttime[0];
					sMinute = starttime[1];

					// 签到提醒
					sendPushWarnNotice(
							101,
							bean.getSignwarntype(),
							sHour,
							sMinute,
							bean.getSigncomewarntime(),
							"亲~上班记得要签到(⊙o⊙)",
							bean);
				}

				if (!sEnd.equals("")) {
					starttime = sEnd.split(":");
					sHour = starttime[0];
					sMinute = starttime[1];

					// 签退提醒

					sendPushWarnNotice(
							102,
							bean.getSignwarntype(),
							sHour,
							sMinute,
							bean.getSignoutwarntime(),
							"亲~下班记得要签退(⊙o⊙)",
							bean);
				}
			}
			// The log reminder is keyed to the end of work and uses its own cycle and offset,
			// separate from the sign settings.
			if (bean.isOpenlog() && !sEnd.equals("")) {
				// 日志提醒
				starttime = sEnd.split(":");
				sHour = starttime[0];
				sMinute = starttime[1];
				sendPushWarnNotice(
						103,
						bean.getLogwarntype(),
						sHour,
						sMinute,
						bean.getLogwarntime(),
						"亲~下班记得要写日志(⊙o⊙)",
						bean);
			}
		}
	}

	/**
	 * 发送推送通知 loopType 重复类型 0工作日 1每天 alarmType 通知类型 beforeType
	 * 提醒时间偏移类型
	 */
	private void sendPushWarnNotice(int alarmType, int loopType, String Hour,
			String Minute, int beforeType, String content, PushwarnBean warnBean) {

		// The caller passes alarmType, the cycle index, the time fields and an offset index; the
		// result is one scheduled alarm and an updated nexttime on the bean.
		AlarmManager mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// 星期的二进制掩码，第0位为周日：62为周一到周五，127为每天
		int dayofweek = 0;
		// Bit 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one; 62 sets bits 1 to 5, and 127
		// sets all seven.
		if (loopType == 0) {
			dayofweek = 62;
		} else {
			dayofweek = 127;
		}

		// A two-digit field such as "08" loses its leading zero here, so "08" becomes "8" before
		// it is parsed.
		if (Hour.startsWith("0"))
			Hour = Hour.substring(1);
		if (Minute.startsWith("0"))
			Minute = Minute.substring(1);

		// The receiver tells reminders apart by the alarmtype extra and shows the content text.
		Intent intent = new Intent("android.intent.action.PushWarnBroadcast");
		intent.putExtra("content", content);
		intent.putExtra("alarmtype", alarmType);

		// alarmType doubles as the request code, so the three reminders get separate
		// PendingIntents, and setting an alarm again with an equal PendingIntent replaces the
		// earlier one.
		PendingIntent pi = PendingIntent.getBroadcast(
				UMService.umService, alarmType, intent, 0);

		Calendar mCalendar = cacluteNextAlarm(Integer.parseInt(Hour),
				Integer.parseInt(Minute), dayofweek, beforeType);

		// 重设闹铃
		if (mCalendar.getTimeInMillis() >= System.currentTimeMillis()) {
			// From API 19 set() may be delayed by batching, so setExact keeps the reminder on time
			// there.
			if (Build.VERSION.SDK_INT >= 19) {
				mAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
						mCalendar.getTimeInMillis(), pi);
			} else {
				mAlarmManager.set(AlarmManager.RTC_WAKEUP,
						mCalendar.getTimeInMillis(), pi);
			}

			// The trigger time is written back to the record only after an alarm has actually been
			// set.
			warnBean.setNexttime(mCalendar.getTimeInMillis());
			MyApp.db.update(warnBean);
		}
	}

	/**
	 * 获取下一次闹钟的时间
	 * 
	 * @param hour
	 *            闹钟的开始小时
	 * @param minute
	 *            闹钟的开始分钟
	 * @param dayOfWeek
	 *            每周提醒的星期，2进制表示
	 * @param cycleType
	 *            提醒时间偏移类型：提前或延后
	 * @return
	 */
	public static Calendar cacluteNextAlarm(int hour, int minute,
			int dayOfWeek, int cycleType) {

		// Applies the offset to the clock time, finds the next day whose bit is set in dayOfWeek,
		// and then moves year, month and day forward by that many days.
		Calendar mCalendar = Calendar.getInstance();

		mCalendar.setTimeInMillis(System.currentTimeMillis());

		// Offset index 2 matches no case, so the time is used as given. Example for case 0: 08:10
		// becomes 07:40; for case 3: 08:50 becomes 09:05.
		switch (cycleType) {
		case 0:// 30分钟之前
			if (minute < 30) {
				minute += 30;
				if (hour == 0)
					hour = 23;
				else
					hour = hour - 1;
			} else {
				minute -= 30;
			}
			break;
		case 1:// 15分钟之前
			if (minute < 15) {
				minute += 45;
				if (hour == 0)
					hour = 23;
				else
					hour = hour - 1;
			} else {
				minute -= 15;
			}
			break;
		case 3:// 15分钟之后
			if (minute < 45) {
				minute += 15;
			} else {
				minute -= 45;
				if (hour < 23)
					hour = hour + 1;
				else
					hour = 0;
			}
			break;
		case 4:// 30分钟之后
			if (minute < 30) {
				minute += 30;
			} else {
				minute -= 30;
				if (hour < 23)
					hour = hour + 1;
				else
					hour = 0;
			}
			break;
		}

		// The calendar now holds today at the shifted time, and that is the value getNextDayOfWeek
		// checks against the current time.
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);

		// 计算下次闹钟距离现在的天数
		int differDays = getNextAlarmDifferDays(dayOfWeek,
				mCalendar.get(Calendar.DAY_OF_WEEK),
				mCalendar.getTimeInMillis());

		// All three helpers take the same differDays and work on today's date before any of the
		// fields are changed.
		int nextYear = getNextAlarmYear(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.DAY_OF_YEAR),
				mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR), differDays);

		int nextMonth = getNextAlarmMonth(mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH),
				mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), differDays);

		int nextDay = getNextAlarmDay(mCalendar.get(Calendar.DAY_OF_MONTH),
				mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), differDays);

		mCalendar.set(Calendar.YEAR, nextYear);
		// Wraps month 12 to 0, so a December rollover lands in January, paired with the year step
		// from getNextAlarmYear.
		mCalendar.set(Calendar.MONTH, nextMonth % 12);
		mCalendar.set(Calendar.DAY_OF_MONTH, nextDay);
		// Seconds and milliseconds are cleared so the alarm fires exactly on the minute.
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);

		return mCalendar;

	}

	private static int getNextAlarmDifferDays(int data, int currentDayOfWeek,
			long timeInMills) {
		// 获取下次闹钟的星期 1-7 ，为0表示没有后续闹钟
		int nextDayOfWeek = getNextDayOfWeek(data, currentDayOfWeek,
				timeInMills);

		// 计算下次闹钟距离现在的天数
		int differDays;
		// Example: today Friday (6) and next Monday (2) gives 7 - 6 + 2 = 3 days.
		if (currentDayOfWeek <= nextDayOfWeek) {
			// 一周内
			differDays = nextDayOfWeek - currentDayOfWeek;
		} else {
			// 下一周的
			differDays = 7 - currentDayOfWeek + nextDayOfWeek;
		}
		return differDays;
	}

	private static int getNextAlarmYear(int year, int dayOfYears,
			int actualMaximum, int differDays) {
		int nextYear;
		// Counts the days left in the year after today; a negative value means the alarm falls
		// next year. Example: day 364 of 365 with differDays 3 gives 1 - 3 = -2, so the year goes
		// up by one.
		int temp = (actualMaximum - dayOfYears) - differDays;
		if (temp < 0) { // 不在一年内
			// 明年
			nextYear = year + 1;
		} else {
			// 今年
			nextYear = year;
		}
		return nextYear;
	}

	private static int getNextAlarmMonth(int month, int dayOfMonth,
			int actualMaximum, int differDays) {
		// 计算天数
		int nextMonth;
		// Same test for the month; the caller takes the returned index modulo 12.
		int temp = (actualMaximum - dayOfMonth) - differDays;
		if (temp < 0) { // 不在一月内
			// 下月
			nextMonth = month + 1;
		} else {
			// 本月
			nextMonth = month;
		}
		return nextMonth;
	}

	private static int getNextAlarmDay(int thisDayOfMonth, int actualMaximum,
			int differDays) {
		int nextDay;
		// Example: day 30 of a 31-day month with differDays 3 gives 1 - 3 = -2, so the next day is
		// 30 + 3 - 31 = 2.
		int temp = (actualMaximum - thisDayOfMonth) - differDays;
		if (temp < 0) {
			// 下月
			nextDay = thisDayOfMonth + differDays - actualMaximum;
		} else {
			// 本月
			nextDay = (thisDayOfMonth + differDays);
		}
		return nextDay;
	}

	/**
	 * 获得下次闹钟的星期
	 * 
	 * @param data
	 *            每周的几天，2进制表示
	 * @param cWeek
	 *            当前的星期，取值1-7
	 * @param timeInMillis
	 *            当天闹钟时间的毫秒值
	 * @return 下次闹钟的星期，1-7，为0表示没有下次闹钟
	 */
	private static int getNextDayOfWeek(int data, int cWeek, long timeInMillis) {

		// Shifts the mask so that bit 0 is today's bit; cWeek runs from 1 (Sunday) to 7.
		int tempBack = data >> (cWeek - 1);
		int tempFront = data;

		// 如果当前闹钟开着并且现在的时间比闹钟时间早，下次闹钟为这周
		if (tempBack % 2 == 1 && System.currentTimeMillis() < timeInMillis) {
			return cWeek;
		}

		// Drops today's bit, so the loop below looks at later days of this week, counting m days
		// ahead.
		tempBack = tempBack >> 1;

		int m = 1;
		int n = 0;
		while (tempBack != 0) {

			if (tempBack % 2 == 1) {

				cWeek = cWeek + m;
				return cWeek;
			}
			tempBack = tempBack / 2;
			m++;
		}

		// Wraps to the start of the week and returns the first set day, 1-based. Example: mask 62
		// on a Friday after the alarm time finds no later bit, then finds bit 1 here and returns 2
		// (Monday).
		while (n < cWeek) {
			if (tempFront % 2 == 1) {

				cWeek = n + 1;
				return cWeek;
			}
			tempFront = tempFront / 2;
			n++;
		}

		// Reached only when no bit is set in the mask.
		cWeek = 0;
		return cWeek;
	}

	/**
	 * @Title: loaddata
	 * @Description: 加载数据
	 */
	private void loaddata() {

		// At most one row per umid is expected; the first match supplies all settings.
		list = MyApp.db.findAllByWhere(PushwarnBean.class, "umid =='" + umid
				+ "'");

		if (list == null || list.size() == 0) {
			// With no saved row, the work times come from the sign-scope JSON stored under
			// orgid_umid, and the reminder settings keep their field defaults.
			SharedPreferences sp = getSharedPreferences("signscope", MODE_PRIVATE);
			String strSignScope = sp.getString(orgid + "_" + umid, "");

			if (!strSignScope.isEmpty()) {
				try {
					JSONObject json = new JSONObject(strSignScope);
					starttime = json.optString("workstart", "");
					endtime = json.optString("workend", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			bean = list.get(0);
			starttime = bean.getStarttime();
			endtime = bean.getEndtime();
			signopen = bean.isOpensign();
			logopen = bean.isOpenlog();
			signcomewarntime = bean.getSigncomewarntime();
			signoutwarntime = bean.getSignoutwarntime();
			logwarntime = bean.getLogwarntime();
			signwarntype = bean.getSignwarntype();
			logwarntype = bean.getLogwarntype();
		}

		if (starttime != null && endtime != null && starttime.length() > 0
				&& endtime.length() > 0) {
			havetime = true;
		} else {
			havetime = false;
		}
	}

	/**
	 * @Title: setAction
	 * @Description: 设置事件
	 */
	private void setAction() {
		// Both switches share one pattern: without work times they show a toast and return,
		// leaving the open flag unchanged; otherwise they show or hide the detail panel and record
		// the state.
		sw_signwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!havetime) {
					UIToolKit.showToastShort(act, "没有设置考勤时间");
					return;
				}
				if (isChecked) {
					ln_signwarn.setVisibility(View.VISIBLE);
				} else {
					ln_signwarn.setVisibility(View.GONE);
				}
				signopen = isChecked;
			}
		});

		sw_log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!havetime) {
					UIToolKit.showToastShort(act, "没有设置考勤时间");
					return;
				}
				if (isChecked) {
					ln_logwarn.setVisibility(View.VISIBLE);
				} else {
					ln_logwarn.setVisibility(View.GONE);
				}
				logopen = isChecked;
			}
		});

		rl_signcome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position picked in the list is stored directly as the offset index, so this
				// order must match the switch cases in cacluteNextAlarm.
				final String[] item = { "提前30分钟", "提前15分钟", "整点", "延后15分钟",
						"延后30分钟" };
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("选择签到提醒时间");
				builder.setItems(item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							tv_cometime.setText("提前30分钟");
						} else if (which == 1) {
							tv_cometime.setText("提前15分钟");
						} else if (which == 2) {
							tv_cometime.setText("整点");
						} else if (which == 3) {
							tv_cometime.setText("延后15分钟");
						} else if (which == 4) {
							tv_cometime.setText("延后30分钟");
						}
						signcomewarntime = which;
						dialog.dismiss();

					}
				});
				builder.show();

			}
		});

		// Same picker as sign-in, storing the sign-out offset index.
		rl_signout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] item = { "提前30分钟", "提前15分钟", "整点", "延后15分钟",
						"延后30分钟" };
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("选择签退提醒时间");
				builder.setItems(item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							tv_outtime.setText("提前30分钟");
						} else if (which == 1) {
							tv_outtime.setText("提前15分钟");
						} else if (which == 2) {
							tv_outtime.setText("整点");
						} else if (which == 3) {
							tv_outtime.setText("延后15分钟");
						} else if (which == 4) {
							tv_outtime.setText("延后30分钟");
						}
						signoutwarntime = which;
						dialog.dismiss();

					}
				});
				builder.show();
			}
		});

		// Same picker again, storing the offset index used by the log reminder.
		rl_logwarntype.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] item = { "提前30分钟", "提前15分钟", "整点", "延后15分钟",
						"延后30分钟" };
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("选择日志提醒时间");
				builder.setItems(item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							tv_logwarntime.setText("提前30分钟");
						} else if (which == 1) {
							tv_logwarntime.setText("提前15分钟");
						} else if (which == 2) {
							tv_logwarntime.setText("整点");
						} else if (which == 3) {
							tv_logwarntime.setText("延后15分钟");
						} else if (which == 4) {
							tv_logwarntime.setText("延后30分钟");
						}
						logwarntime = which;
						dialog.dismiss();

					}
				});
				builder.show();
			}
		});

		rl_cycle_sign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Position 0 becomes mask 62 (weekdays) and position 1 becomes 127 (every day) in
				// sendPushWarnNotice.
				final String[] item = { "工作日", "每天" };
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("选择提醒周期");
				builder.setItems(item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							tv_cycle_sign.setText("工作日");
						} else if (which == 1) {
							tv_cycle_sign.setText("每天");
						}
						signwarntype = which;
						dialog.dismiss();

					}
				});
				builder.show();
			}
		});

		// Sets the log cycle independently of the sign-in cycle.
		rl_cycle_log.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] item = { "工作日", "每天" };
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("选择提醒周期");
				builder.setItems(item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							tv_cycle_log.setText("工作日");
						} else if (which == 1) {
							tv_cycle_log.setText("每天");
						}
						logwarntype = which;
						dialog.dismiss();

					}
				});
				builder.show();
			}
		});
	}

	/**
	 * @Title: initview
	 * @Description: 初始化界面
	 * @return void
	 */
	private void initview() {

		tp = new TitlePanel(act);
		tp.setTtile("推送提醒");

		sw_signwork = (Switch) findViewById(R.id.sw_signwork);
		sw_log = (Switch) findViewById(R.id.sw_log);
		ln_signwarn = (LinearLayout) findViewById(R.id.ln_signwarn);
		ln_logwarn = (LinearLayout) findViewById(R.id.ln_logwarn);
		ln_logwarn = (LinearLayout) findViewById(R.id.ln_logwarn);
		rl_signcome = (RelativeLayout) findViewById(R.id.rl_signcome);
		rl_signout = (RelativeLayout) findViewById(R.id.rl_signout);
		rl_logwarntype = (RelativeLayout) findViewById(R.id.rl_logwarntype);

		rl_cycle_sign = (RelativeLayout) findViewById(R.id.rl_cycle_sign);
		rl_cycle_log = (RelativeLayout) findViewById(R.id.rl_cycle_log);

		tv_cometime = (TextView) findViewById(R.id.tv_cometime);
		tv_outtime = (TextView) findViewById(R.id.tv_outtime);
		tv_logwarntime = (TextView) findViewById(R.id.tv_logwarntime);

		tv_cycle_sign = (TextView) findViewById(R.id.tv_cycle_sign);
		tv_cycle_log = (TextView) findViewById(R.id.tv_cycle_log);

		// Setting the checked state here runs before setAction registers the listeners, so
		// restoring it does not trigger the work-time check or change the flags.
		sw_signwork.setChecked(signopen);
		sw_log.setChecked(logopen);

		// Labels are set only for indices 0 to 4 and cycles 0 to 1; any other stored value leaves
		// the label with its layout text.
		if (bean != null) {
			switch (bean.getSigncomewarntime()) {
			case 0: // 提前30分钟
				tv_cometime.setText("提前30分钟");
				break;
			case 1: // 提前15分钟
				tv_cometime.setText("提前15分钟");
				break;
			case 2: // 整点
				tv_cometime.setText("整点");
				break;
			case 3: // 延后15分钟
				tv_cometime.setText("延后15分钟");
				break;
			case 4: // 延后30分钟
				tv_cometime.setText("延后30分钟");
				break;
			}

			switch (bean.getSignoutwarntime()) {
			case 0: // 提前30分钟
				tv_outtime.setText("提前30分钟");
				break;
			case 1: // 提前15分钟
				tv_outtime.setText("提前15分钟");
				break;
			case 2: // 整点
				tv_outtime.setText("整点");
				break;
			case 3: // 延后15分钟
				tv_outtime.setText("延后15分钟");
				break;
			case 4: // 延后30分钟
				tv_outtime.setText("延后30分钟");
				break;
			}

			switch (bean.getLogwarntime()) {
			case 0: // 提前30分钟
				tv_logwarntime.setText("提前30分钟");
				break;
			case 1: // 提前15分钟
				tv_logwarntime.setText("提前15分钟");
				break;
			case 2: // 整点
				tv_logwarntime.setText("整点");
				break;
			case 3: // 延后15分钟
				tv_logwarntime.setText("延后15分钟");
				break;
			case 4: // 延后30分钟
				tv_logwarntime.setText("延后30分钟");
				break;
			}

			switch (bean.getLogwarntype()) {
			case 0:
				tv_cycle_log.setText("工作日");
				break;
			case 1:
				tv_cycle_log.setText("每天");
				break;
			}

			switch (bean.getSignwarntype()) {
			case 0:
				tv_cycle_sign.setText("工作日");
				break;
			case 1:
				tv_cycle_sign.setText("每天");
				break;
			}
		}
		// The detail panels follow the restored flags so they start out matching the switches.
		if (signopen) {
			ln_signwarn.setVisibility(View.VISIBLE);
		} else {
			ln_signwarn.setVisibility(View.GONE);
		}

		if (logopen) {
			ln_logwarn.setVisibility(View.VISIBLE);
		} else {
			ln_logwarn.setVisibility(View.GONE);
		}
	}
}
