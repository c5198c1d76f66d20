/*
 * Runs the screen for one voice call, outgoing or incoming, from dialing or ringing through the
 * conversation to teardown. Intent extras pick the direction, and the activity registers itself
 * under the key "CallActivity" in the protocol listener maps. Protocol callbacks, a once-a-second
 * timer and delayed timeouts each post a numbered message to one UI handler, and the message's
 * arg1 picks the action. The ending paths lead into quit, which stops audio, writes the call log,
 * the message log and the traffic counters once, and then posts a delayed finish. While a call is
 * in progress, a proximity sensor listener covers the screen with a full-screen popup.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.AccontMissNumUtil;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.orginfo.Protocol_QueryPersonInfo;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.broadcast.CallStateBroadcast;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_QueryTelByUMid;
import cn.beldano.um3.protocol.Protocol_Reply;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.Protocol_sendPush;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlxe.R;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.TimerTask;
import java.util.UUID;

public class CallActivity extends Activity implements Protocol_audio.EventHandler,
Protocol_queryPartUserStatus.EventHandler, Protocol_Reply.EventHandler,
CallStateBroadcast.EventHandler,
Protocol_QueryTelByUMid.EventHandler, Protocol_sendPush.EventHandler,Protocol_GetGrouperIcon.GetGrouperIconListener, Protocol_QueryPersonInfo.QueryPersonInfoListener{

	private static final String Protocol_Tag = "CallActivity";
	private MyApp myApp;
	private TextView title;
	private TextView durationTV;
	private TextView netFlowTV;
	private ImageView netQualityIV;
	private TextView p2p_textview;
	private TextView textview_multiserverIP;
	private TextView nameTV, numberTV;
	/**
	 * Static handle to the live instance. It is set in onCreate and onResume and cleared in quit,
	 * in handler case 0 and in onDestroy. Case 16 reads null as "no call screen" and skips its
	 * dialog.
	 */
	public static CallActivity act = null;
	/**
	 * Delays in milliseconds for sendMessageDelayed. For outgoing type 6 calls, CONNECT_TIMEOUT
	 * arms arg1 16 and CALL_TIMEOUT arms arg1 14. INCOMING_TIMEOUT arms arg1 17 while a type 7
	 * call rings.
	 */
	public int CONNECT_TIMEOUT = 30 * 1000;
	public int CALL_TIMEOUT = 60 * 1000;
	public int INCOMING_TIMEOUT = 30 * 1000;
	/**
	 * Remote party id. 0 means unknown; onCreate then tries the local user list, and later a
	 * part-user status query resolves it.
	 */
	private int umid = 0;
	private String name = "", number = "";
	/**
	 * Call code from the intent, default 6. 4 and 6 are treated as outgoing, 7 as a ringing
	 * incoming call and 10 as a start in the response role. Answering or refusing changes it to 5,
	 * and a non-member result changes it to 2. quit logs whatever value it holds at the end.
	 */
	private int type = 0;
	/**
	 * 0 shows the full number. Any other value masks it on screen, and 1 blocks switching to an
	 * ordinary phone call.
	 */
	private int Phonevisible = 0;
	private long date = 0;
	/**
	 * Elapsed talk time in milliseconds, raised by 1000 on each CallTimerTask tick. Every consumer
	 * divides by 1000 to get seconds.
	 */
	private int duration = 0;
	private String netFlow = "";
	private Handler handler;
	private CallTimerTask timerTask;
	/**
	 * Set at the end of the first quit that gets through, so stop, logging and counters run once.
	 * Later quit calls only run the cleanup tail.
	 */
	private boolean hasQuit = false;
	/**
	 * True once any audio message has arrived. Case 16 uses it to skip the connect-timeout dialog.
	 */
	private boolean hasPrayback;
	/**
	 * True after the far end agreed (case 2) or after quit. The no-answer timeout (case 14) only
	 * quits while it is false.
	 */
	private boolean hasResponse = false;
	/**
	 * Allows one prompt dialog per activity instance across cases 10, 12, 13 and 16.
	 */
	private boolean isShow = false;
	private Button answerBtn;
	private Button refuseOrHangUp;
	private Button handsFreeButton;
	private Button btn_endorhangup;
	private Button keepsilence_btn;
	private Button changeToOrdinary;
	private long lastUp = 0, lastDown = 0;
	/**
	 * Byte counters for audio sent (onGetFlowUp) and received (audio messages 6 and 9). Case 11
	 * shows their sum, and quit moves them into the traffic totals and zeroes them.
	 */
	private long sendAudioLen = 0;
	private long recvAudioLen = 0;
	private boolean isLockedBefore = false;
	/**
	 * -1 after quit, 0 while dialing, 1 during the conversation, 2 while an incoming call rings.
	 * The sensor listener only blanks the screen at 1, and the cancel paths pick the "ending the
	 * call attempt" tip at 0.
	 */
	private int notificationstate = -1;
	private boolean isActivityShow = false;
	Protocol_audio.RoleType role = Protocol_audio.RoleType.UnkownRole;
	/**
	 * Ticker text that quit passes to showNotification. Buttons and dialogs change it just before
	 * calling quit, and onResume puts back the default.
	 */
	private String quitTip = "正在结束通话...";
	/**
	 * Set when the far end sent stop (audio message 5), so quit does not send Stop back. quit
	 * clears it again.
	 */
	private boolean isReceiveStop;
	private boolean isHandsFree = false;
	/**
	 * True only between a tel-by-umid request and its answer. onGetTelByUMid dials only while it
	 * is set, and onPause clears it.
	 */
	private boolean isqueryteling;
	private RelativeLayout relative_interruptcall;
	private LinearLayout linelayout_answer;
	/**
	 * Set by the bottom end-call button so that quit takes its delayed Stop path.
	 */
	private boolean isbottomhanguponclick;
	/**
	 * Set to 124 when the far end refuses. In quit, a zero-length call with this set is logged
	 * with the outgoing hang-up label and the field is reset to 0.
	 */
	private int Get_Refuse_Result = 0;
	private int volumnBeforeSilence = 0;
	private int currVolume = 0;
	private Sensor sensor = null;
	/**
	 * Gates the call log and message log writes in quit. onCreate sets it for incoming calls, and
	 * handler cases 6, 7, 9, 12 and 13 set it too; quit clears it after logging.
	 */
	private boolean isUmuser;
	LinearLayout duration_linelayout, flow_linelayout;
	/**
	 * Decides from proximity readings whether the phone is held to the ear. It builds the black
	 * popup on the first reading and shows or hides it only during a conversation.
	 */
	private SensorEventListener sensorLister = new SensorEventListener() {
		// -1 marks that no reading has arrived yet, so the first reading always counts as near.
		private float oldValue = -1;
		public void onSensorChanged(SensorEvent event) {
			Logger.v(Protocol_Tag, "onSensorChanged accuracy:" + event.accuracy
					+ " time:" + event.timestamp);
			float value = event.values[0];
			if (oldValue == -1) {
				isSreenBlack = true;
				oldValue = value;
			} else {
				// A later reading counts as near only if it did not rise, is below the sensor's
				// maximum range and is below 5.0. Example: old 5.0 and new 0.0 gives near; old 0.0
				// and new 5.0 gives far.
				isSreenBlack = !(value - oldValue > 0)
						&& !(sensor != null && value >= sensor.getMaximumRange())
						&& !(value >= 5.0f);
				oldValue = value;
			}

			Logger.v(Protocol_Tag, "value:" + value + " isSreenBlack:"
					+ isSreenBlack);

			// The first event after registration only records its timestamp and builds the popup.
			// Later events act only when their timestamp is greater and notificationstate is 1,
			// the in-call state.
			if (firsttimestamp_sensor == 0) {
				firsttimestamp_sensor = event.timestamp;
				Logger.v(Protocol_Tag, " firsttimestamp:"
						+ firsttimestamp_sensor);
				setpopwindow();
			} else if (event.timestamp > firsttimestamp_sensor
					&& notificationstate == 1) {
				if (!isSreenBlack) {
					dismissPopWindow();
					isSreenBlack = false;
				} else {
					if (isSreenBlack) {
						showPopWindow(getWindow().getDecorView());
						isSreenBlack = true;
					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Logger.v(Protocol_Tag, "onAccuracyChanged: " + sensor.getType()
					+ ", accuracy:" + accuracy);
		}
	};
	private boolean isSreenBlack = false;
	public float default_sensor_distance = 5.0f;
	private SensorManager sm_PROXIMITY;
	private PopupWindow pop;
	/**
	 * 0 means no reading since the listener was registered. unregistSensor resets it, so the next
	 * registration builds the popup again.
	 */
	private long firsttimestamp_sensor;
	FrameLayout icon_layout;
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	IconPanel iconPanel;
	/**
	 * Second UI handler, for icon and name results. It is keyed by what rather than arg1 and drops
	 * results once the activity is no longer shown.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isActivityShow)
				return;

			switch (msg.what) {
			case 0:
				Bitmap bm = (Bitmap) msg.obj;
				if (bm != null && iconPanel != null) {
					iconPanel.setIcon(bm);
				}
				break;

			case 1:
				StaffInfoBean s = (StaffInfoBean) msg.obj;
				if (s != null&&nameTV != null) {
					nameTV.setText(s.getName());
				}
				// One answer is enough, so the listener removes itself after applying the name.
				myApp.enterprise.queryPersonInfo.event.remove("CallActivity");
				break;
			}
		}
	};

	/**
	 * Sets up the window, the locks and the views, then reads the intent. It branches on the call
	 * code to start dialing or ringing, arms the timeouts, resolves the remote name, wires the
	 * buttons and starts the proximity listener. For outgoing calls with a known umid, the first
	 * network request is sent at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		myApp = (MyApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers for audio events before any dialing starts, so the replies to the requests at
		// the end of onCreate reach this instance.
		myApp.audio.ehMap.put("CallActivity", this);
		// Keeps the screen on and lets the activity show over the lock screen, turning the display
		// on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 锁屏时亮屏
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.call1);
		act = this;
		isActivityShow = true;

		// System services and locks are obtained only if the fields are still null.
		if (keyguardManager == null)
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardLock == null)
			keyguardLock = keyguardManager.newKeyguardLock("unLock");
		if (powerManager == null)
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(
					PowerManager.ON_AFTER_RELEASE
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
			// This wake lock may be acquired again in the incoming branch. onDestroy therefore
			// releases it in a loop until it is no longer held.
			wakeLock.acquire();
		}

		icon_layout = (FrameLayout) findViewById(R.id.icon_layout);
		duration_linelayout = (LinearLayout) findViewById(R.id.duration_ctn_call);
		flow_linelayout = (LinearLayout) findViewById(R.id.flow_ctn_call);

		iconPanel = new IconPanel(icon_layout);

		// Missing extras fall back to umid 0, type 6 and Phonevisible 0. name and number become
		// null if absent.
		Intent in = this.getIntent();
		if (in != null) {
			umid = in.getIntExtra("umid", 0);
			name = in.getStringExtra("name");
			number = in.getStringExtra("number");
			type = in.getIntExtra("type", 6);
			Phonevisible = in.getIntExtra("Phonevisible", 0);
		}
		date = System.currentTimeMillis();
		myApp.queryPartUser.ehMap.put("CallActivity", this);
		myApp.reply.ehMap.put("CallActivity", this);
		myApp.queryTel.ehMap.put("CallActivity", this);
		CallStateBroadcast.ehMap.put("CallActivity", this);
		myApp.sendPush.ehMap.put("CallActivity", this);

		myApp.enterprise.getGrouperIcon.event.put("CallActivity", this);
		title = (TextView) findViewById(R.id.title_call);
		nameTV = (TextView) findViewById(R.id.calling_tv_name);
		numberTV = (TextView) findViewById(R.id.calling_tv_phonenum);
		durationTV = (TextView) findViewById(R.id.duration_call);
		netFlowTV = (TextView) findViewById(R.id.netFlow_call);
		netQualityIV = (ImageView) findViewById(R.id.netQuality_call);
		textview_multiserverIP = (TextView) findViewById(R.id.callmultiIp_textview);
		answerBtn = (Button) findViewById(R.id.answer_call);
		refuseOrHangUp = (Button) findViewById(R.id.refuseOrHangUp_call);
		changeToOrdinary = (Button) findViewById(R.id.calling_change_to_common_btn);
		keepsilence_btn = (Button) findViewById(R.id.calling_silence_btn);
		handsFreeButton = (Button) findViewById(R.id.calling_dial_btn);
		handsFreeButton.setEnabled(false);
		p2p_textview = (TextView) findViewById(R.id.ptop_call_textview);
		p2p_textview.setVisibility(View.VISIBLE);
		linelayout_answer = (LinearLayout) findViewById(R.id.bottom_layout);
		btn_endorhangup = (Button) findViewById(R.id.calling_end_or_hangup_btn);
		relative_interruptcall = (RelativeLayout) findViewById(R.id.calling_relative_interrupt_call);

		// Calling yourself is refused: a matching own id, or an own key inside the number, shows
		// the busy toast and quits at once.
		if (umid == DataManager.getInstance().mySelf().UMId()
				|| number.indexOf((DataManager.getInstance().mySelf().key())) != -1) {
			UIToolKit.showToastShort(CallActivity.this,
					getString(R.string.opposite_is_busy_prompt));
			nameTV.setText(R.string.on_a_call);
			quit(0);
		} else {
			// With no umid, the number is matched against the local user's three linked accounts.
			// If that fails, name falls back to the number so the screen is not blank.
			if (umid == 0) {
				Log.i("mylog", "CallAct umid == 0");
				User user = myApp.getUserByTel(number);
				if (user != null) {
					// Each of the three accounts is compared in turn, so a later match overwrites
					// an earlier one.
					if (user.umer1().key().equals(number)) {
						umid = user.umer1().UMId();
						name = user.name();
					}
					if (user.umer2().key().equals(number)) {
						umid = user.umer2().UMId();
						name = user.name();
					}
					if (user.umer3().key().equals(number)) {
						umid = user.umer3().UMId();
						name = user.name();
					}
				}

				if (umid == 0 && (name == null || name.length() == 0))
					name = number;
			}

			Logger.e("phone type:" + type);

			switch (type) {

			// Outgoing: shows "connecting", hides the answer row and plays the looping call tone.
			case 4:
			case 6:// 呼出
				title.setText(R.string.connecting);
				linelayout_answer.setVisibility(View.GONE);
				btn_endorhangup.setVisibility(View.VISIBLE);
				Log.i("mylog", "call pray " + umid);
				myApp.startPlay(R.raw.call,true,true);

				// Only type 6 arms timeouts. Example: after 30 s with no audio message, arg1 16
				// offers an ordinary call; after 60 s with no agreement, arg1 14 quits with the
				// no-answer toast.
				if (type == 6) {
					if (handler == null) {
						handlerInit();
					}
					// what 888 lets later code cancel this message with removeMessages(888), while
					// the handler switch acts on arg1 14.
					Message msg = handler.obtainMessage();
					msg.arg1 = 14;
					msg.what = 888;
					handler.sendMessageDelayed(msg, CALL_TIMEOUT);

					Message msg16 = handler.obtainMessage();
					msg16.arg1 = 16;
					msg16.what = 16;
					handler.sendMessageDelayed(msg16, CONNECT_TIMEOUT);
				}

				showNotification(CallActivity.act, "正在呼叫", "正在呼叫");
				notificationstate = 0;
				break;

			// Incoming: shows the answer row, starts the 30 s ring timeout (arg1 17) and plays the
			// ringtone.
			case 7:// 呼入通话
				title.setText(R.string.incoming_call);
				isUmuser = true;
				btn_endorhangup.setVisibility(View.GONE);// 结束通话按钮不显示
				linelayout_answer.setVisibility(View.VISIBLE);
				if (handler == null) {
					handlerInit();
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = 17;
				msg.what = 17;
				handler.sendMessageDelayed(msg, INCOMING_TIMEOUT);
				myApp.startPlay(R.raw.ring, true, true,true);

				// The keyguard is disabled only when the device was locked. isLockedBefore tells
				// onDestroy to re-enable it.
				if (keyguardManager.inKeyguardRestrictedInputMode()) {
					keyguardLock.disableKeyguard();
					wakeLock.acquire();
					isLockedBefore = true;
				}

				// notificationstate 2 marks ringing. Only handler cases 6 and 9 move it to 1.
				showNotification(CallActivity.act, "收到来电", "收到来电");
				notificationstate = 2;
				break;

			// Type 10 injects audio message 10 in the response role. Handler case 10 then quits
			// with the device-error toast, because the role is not CallerRole.
			case 10:
				role = Protocol_audio.RoleType.ResponseRole;
				onGetAudioMsg(umid, type, 5, role);
				break;
			}
		}

		// Both call branches raise the music stream toward 80 percent of its maximum.
		if(type == 6) {
			setMusicVolume(true);
		}else{
			setMusicVolume(false);
		}

		// Shows an icon drawn from the name at size 40 first. It is replaced with the loader's
		// cached bitmap for this umid when one exists.
		iconPanel.setIcon(name, 40);
		Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
		if (bm != null) {
			iconPanel.setIcon(bm);
		}

		nameTV.setText(name);

		// The display name comes from the staff table for the current org. If that is blank, a
		// person-info request is sent, and OnQueryPersonInfo later updates the name through
		// mHandler.
		if(act != null){
			String queryName;
			if (MyApp.myApp != null) {
				queryName = StaffInforBeanDao.queryOneNameByUmid(umid, MyApp.myApp.getOrgid());
			} else {
				queryName = new UnityContactDAO(act).queryDisplayName(number, umid);
			}
			if (StringToolKit.notBlank(queryName)) {
				name = queryName;
				nameTV.setText(name);
			} else {
						myApp.enterprise.queryPersonInfo.event.put("CallActivity", this);
						myApp.enterprise.queryPersonInfo.sendPersonInfoRequest(umid, MyApp.myApp.getOrgid());
			}
		}
		
		
		// With Phonevisible set, only the first three characters are kept. Example: "13812345678"
		// shows "138********". A number shorter than three characters throws; the exception is
		// caught and the layout's text stays.
		if (Phonevisible == 0) {
			numberTV.setText(number);
		} else {
			try {
				numberTV.setText(number.substring(0, 3) + "********");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Answer: cancels the ring timeout and stops the ringtone. Agree runs on a pool thread,
		// off the UI thread. The button switches to the in-call layout and starts the one-second
		// duration timer.
		answerBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (type == 7) {
					handler.removeMessages(17);
				}
				myApp.stopPlay();
				ThreadPool.runMethod(new Runnable() {
					@Override
					public void run() {
						try {
							myApp.audio.Agree();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				answerBtn.setVisibility(View.GONE);
				linelayout_answer.setVisibility(View.GONE);
				btn_endorhangup.setVisibility(View.VISIBLE);
				keepsilence_btn.setClickable(false);
				handsFreeButton.setEnabled(true);
				// 接听电话时 把网络质量设置为general
				netQualityIV.setBackgroundResource(R.drawable.net_general);
				title.setText(R.string.on_a_call);
				title.setVisibility(View.INVISIBLE);
				
				duration_linelayout.setVisibility(View.VISIBLE);
				flow_linelayout.setVisibility(View.VISIBLE);
				// From here the call counts as an answered incoming call (type 5) in the logs
				// written by quit.
				type = 5;
				if(timerTask == null)
					timerTask = new CallTimerTask();
				myApp.timer.scheduleAtFixedRate(timerTask, 0, 1000);
			}
		});
		// Refuse sets type 5 before quitting, so quit records an incoming hang-up instead of a
		// missed call.
		refuseOrHangUp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (type == 7) {
					handler.removeMessages(17);
				}
				type = 5;
				clickHangUp();
			}
		});

		// The flag set here sends quit down the delayed Stop path. While still dialing, the tip
		// changes to the call-attempt wording.
		btn_endorhangup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isbottomhanguponclick = true;
				btn_endorhangup
						.setBackgroundResource(R.drawable.calling_bg_red_pressed);
				if (notificationstate == 0) {
					quitTip = "正在结束呼叫...";
				}
				clickHangUp();
			}
		});

		// Switches to an ordinary phone call unless the number is hidden. quit runs first, then
		// the dial intent starts.
		changeToOrdinary.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Phonevisible == 1) {
					UIToolKit
							.showToastShort(
									myApp,
									"手机号码隐藏，暂时不能拨打普通电话，推荐使用UM网络电话");
				} else {
					changeToOrdinary
							.setBackgroundResource(R.drawable.call_phone_press);
					myApp.stopPlay();
					quitTip = "正在转为普通通话";
					quit(R.string.change_prompt);
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + number));
					startActivity(intent);
				}

			}
		});

		// Toggles mute through the app-wide isSilenceState flag. setSilence saves and restores the
		// music stream volume, and quit resets the flag to false.
		keepsilence_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!myApp.isSilenceState) {
					myApp.isSilenceState = true;
					setSilence(myApp.isSilenceState);
					keepsilence_btn
							.setBackgroundResource(R.drawable.call_silence_press);
				} else {
					myApp.isSilenceState = false;
					setSilence(myApp.isSilenceState);
					keepsilence_btn
							.setBackgroundResource(R.drawable.call_silence_normal);
				}
			}
		});

		// Toggles the speakerphone. The button stays disabled until the call is answered or
		// agreed.
		handsFreeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isHandsFree) {
					isHandsFree = false;
					setIsHandsFree(isHandsFree);
					handsFreeButton
							.setBackgroundResource(R.drawable.call_handfree_normal);
				} else {
					isHandsFree = true;
					setIsHandsFree(isHandsFree);
					handsFreeButton
							.setBackgroundResource(R.drawable.call_handfree_press);
				}
			}
		});

		if (handler == null)
			handlerInit();

		super.onCreate(savedInstanceState);
		// Outgoing dialing. Without a umid, a part-user status query starts and
		// onGetPartUserStatus dials later. If the number string is the umid itself (number
		// "1234567", umid 1234567), the phone number is fetched first and onGetTelByUMid dials.
		// Otherwise Pray runs at once.
		if (umid == 0) {
			Log.v("mylog", "CallAct queryPartUser");
			myApp.queryPartUser.queryPartUserStatus(2, number);
		} else {
			if (type == 6) {
				
				// A number that is not numeric leaves numberl at 0, which only equals umid 0. That
				// case never reaches this branch.
				Long numberl = 0l;
				try {
					numberl = Long.valueOf(number);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (numberl == umid) {
					try {
						myApp.queryTel.queryTelByUMid(umid);
					} catch (Exception e) {
						e.printStackTrace();
					}
					isqueryteling = true;
				} else {
					ThreadPool.runMethod(new Runnable() {

						@Override
						public void run() {
							try {
								myApp.audio.Pray(umid);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
		addsensorListener();
	}


	/**
	 * Shared hang-up for buttons, the back key, interruptions and the no-voice timeout. quit shows
	 * the end-call toast.
	 */
	public void clickHangUp() {
		quit(R.string.call_end_prompt);
	}
	/**
	 * Builds the UI handler that dispatches on arg1. It is called lazily and again from quit, so
	 * the field is replaced by a new handler each time. A message already posted runs on the
	 * handler it was posted to.
	 */
	private void handlerInit(){
		Log.v("mylog", "CallAct handlerInit");
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A builder is made for every message, but only the prompt cases 10, 12, 13 and 16
				// use it.
				AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
				AlertDialog dialog;
				switch (msg.arg1) {
				// Last step of every quit, posted one second later. It cancels the connect
				// timeout, drops the handler and the static instance, and finishes.
				case 0:
					Logger.v("=>>>>>>>handle 0 callActivity:finish");
					if (handler != null){
						handler.removeMessages(16);
					}

					handler = null;
					act = null;
					finish();
					break;
				// Far end agreed: stops the tone, cancels the no-answer timeout (what 888) and
				// shows the duration panels. The timer starts only if answering has not already
				// started it.
				case 2:// 接通
					Log.v(Protocol_Tag, "CallActivity recv agree========");
					myApp.stopPlay();
					netQualityIV.setBackgroundResource(R.drawable.net_general);

					hasResponse = true;
					if(handler != null && handler.hasMessages(888)){
						handler.removeMessages(888);
					}
					title.setText(R.string.on_a_call);
					title.setVisibility(View.INVISIBLE);
					duration_linelayout.setVisibility(View.VISIBLE);
					flow_linelayout.setVisibility(View.VISIBLE);
					handsFreeButton.setEnabled(true);
					if (timerTask == null) {
						timerTask = new CallTimerTask();
						myApp.timer.scheduleAtFixedRate(timerTask, 0, 1000);
					}

					break;

				// The refusal marker makes quit log a zero-length call with the outgoing hang-up
				// label.
				case 3:// 呼出拒绝
					Get_Refuse_Result = 124;
					quit(R.string.opposite_refuse_prompt);
					break;

				case 4:
					quit(R.string.opposite_is_busy_prompt);
					break;

				case 5:
					Log.i(Protocol_Tag, "CallActivity recv Stop========");
					quit(R.string.call_end_prompt);
					break;

				// Audio data (6 or 9) means the call is live. It enables mute, shows the panels if
				// still hidden and switches the notification to in-call once; notificationstate 1
				// also turns on screen blanking.
				case 6:
				case 9:
					title.setText(R.string.on_a_call);
					hasPrayback = true;
					if (!keepsilence_btn.isEnabled()) {
						keepsilence_btn.setEnabled(true);
						keepsilence_btn
								.setBackgroundResource(R.drawable.call_silence_normal);
						changeToOrdinary
								.setBackgroundResource(R.drawable.call_phone_normal);
					}
					
					if(durationTV.getVisibility() == View.INVISIBLE)
					{
						title.setVisibility(View.INVISIBLE);
						duration_linelayout.setVisibility(View.VISIBLE);
						flow_linelayout.setVisibility(View.VISIBLE);
					}
					
					if (notificationstate != 1) {
						notificationstate = 1;
						showNotification(CallActivity.act, "正在通话", "正在通话");
					}

					if (!isUmuser) {
						isUmuser = true;
					}

					break;
				case 7:
					title.setText(R.string.calling);
					isUmuser = true;
					hasPrayback = true;
					break;
				// Remote device error. For the callee it simply quits. For the caller it stops the
				// tone and offers an ordinary call or cancel.
				case 10:// 接收远端工作异常错误码
					if(handler.hasMessages(16))
						handler.removeMessages(16); 
					if(role != Protocol_audio.RoleType.CallerRole){
						quit(R.string.audio_device_error);
					}else{
						myApp.stopPlay();
						LayoutInflater inflater=LayoutInflater.from(CallActivity.this);
						View dialogView=inflater.inflate(R.layout.offline_dialog_view, null);
			    		TextView tv = (TextView) dialogView.findViewById(R.id.offline_prompt_text);
			    		tv.setText(R.string.audio_device_error_click_call_common);
			    		CheckBox checkBox=(CheckBox) dialogView.findViewById(R.id.checkBox_offline_dialog_view);
			    		checkBox.setVisibility(View.GONE);
			    		builder.setTitle(R.string.prompt);
			    		builder.setView(dialogView);
			    		builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				Intent intent = new Intent(Intent.ACTION_CALL,
			    						Uri.parse("tel:" + number));
			    				startActivity(intent);
			    				quitTip = "正在转为普通通话";
			    				quit(0);
			    			}
			    		});
			       		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				if (notificationstate == 0) {
			    					quitTip = "正在结束呼叫...";
			    				}
			    				quit(0);
			    			}
			    		});
			    		dialog = builder.create();
			    		// Consuming the back key means the dialog can only close through one of
			    		// its buttons, and both buttons end in quit.
			    		dialog.setOnKeyListener(new OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,
									KeyEvent event) {
								boolean ret=false;
								switch(keyCode)
								{
								case KeyEvent.KEYCODE_BACK:
								{
									Log.i("mylog","KEYCODE_BACK");
									ret=true;
									break;
								}
								default:
									break;
								}
								
								return ret;
							}
			    			
						});
			    		// Shown only when no earlier prompt was shown and the activity is in
			    		// front.
			    		if(!isShow&&isActivityShow)
			    		{
				    		dialog.show();
				    		isShow=true;
			    		}
					}
					
					break;
				// Timer tick: shows seconds and total bytes. Example: duration 65000 and 2048
				// bytes each way display 65 s and the formatted total of 4096 bytes.
				case 11:
					durationTV.setText("  "
							+ StringToolKit.getTimeStringSecond(duration / 1000));// 时间
					netFlow = StringToolKit.getByteString(recvAudioLen
							+ sendAudioLen);// 流量 自身产生的流量和收到的流量
					netFlowTV.setText("  " + netFlow);
					
					// The connection status is shown as a single symbol, and an unknown status or
					// missing agent leaves it empty.
					String state="";
					if (myApp.audio.agent != null) {
						switch (myApp.audio.agent.getStatu()) {
						case AgentisReady:
							state = ".";
							break;
						case AgentisTrying:
							state = "*";
							break;
						case AgentisUnavailable:
							state = "`";
							break;
						}
					}
					p2p_textview.setText(state);
					netQualityIV
							.setImageResource(myApp.audio.signalQualityImageID);
					break;

				// Far end offline; this only acts on the outgoing waiting screen, where the answer
				// row is hidden. Unless isTipDirectlyDial is set it dials an ordinary call
				// straight away; otherwise it asks first.
				case 12:// 对方不在线
					if(handler.hasMessages(16))
						handler.removeMessages(16);
					isUmuser = true;
					if (linelayout_answer.getVisibility() == View.GONE) {// 呼出等待界面
						myApp.stopPlay();
						if (!myApp.isTipDirectlyDial) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + number));
							startActivity(intent);
							quitTip = "正在转为普通通话";
							quit(0);
						} else {
							
							LayoutInflater inflater=LayoutInflater.from(CallActivity.this);
							View dialogView=inflater.inflate(R.layout.offline_dialog_view, null);
				    		TextView tv = (TextView) dialogView.findViewById(R.id.offline_prompt_text);
				    		tv.setText(R.string.can_not_call_offlineumer_prompt);
				    		CheckBox checkBox=(CheckBox) dialogView.findViewById(R.id.checkBox_offline_dialog_view);
				    		checkBox.setChecked(!myApp.isTipDirectlyDial);
				    		// Ticking the box turns the prompt off, and the choice is stored in
				    		// the "UM2config" preferences under "isDirectlyDial" for later calls.
				    		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									myApp.isTipDirectlyDial = !isChecked;
									SharedPreferences sp = CallActivity.this.getSharedPreferences("UM2config", CallActivity.this.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putBoolean("isDirectlyDial", myApp.isTipDirectlyDial);
									editor.putString("isDirectlyDialTest", myApp.isTipDirectlyDial+"==");
									editor.commit();
								}
							});
				    		builder.setTitle(R.string.prompt);
				    		builder.setView(dialogView);
				    		builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				// Hidden numbers cannot be dialed directly. The toast leaves
				    				// the dialog state as it is, and isShow stays true.
				    				if (Phonevisible == 1) {
										UIToolKit
												.showToastShort(
														myApp,
														"手机号码隐藏，暂时不能拨打普通电话，推荐使用UM网络电话");
									} else {
					    				Intent intent = new Intent(Intent.ACTION_CALL,
					    						Uri.parse("tel:" + number));
					    				startActivity(intent);
					    				quitTip = "正在转为普通通话";
					    				quit(0);
									}
				    			}
				    		});
				       		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				if (notificationstate == 0) {
				    					quitTip = "正在结束呼叫...";
				    				}
				    				quit(0);
				    			}
				    		});
				    		dialog = builder.create();
				    		dialog.setOnKeyListener(new OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface dialog, int keyCode,
										KeyEvent event) {
									boolean ret=false;
									switch(keyCode)
									{
									case KeyEvent.KEYCODE_BACK:
									{
										Log.i("mylog","KEYCODE_BACK");
										ret=true;
										break;
									}
									default:
										break;
									}
									
									return ret;
								}
				    			
							});
				    		if(!isShow&&isActivityShow)
				    		{
					    		dialog.show();
					    		isShow=true;
				    		}
							
						}
					}
					break;
				// Callee is not a member. type 2 makes quit log the call as outgoing-side message
				// type 12 without the cutoff flag. The prompt, with its invite option, appears
				// only when isTipDirectlyDial is set; otherwise it dials directly.
				case 13://不是umer
					if(handler.hasMessages(16))
						handler.removeMessages(16);
					
					myApp.stopPlay();
					
					isUmuser = true;
					type = 2;
					if (myApp.isTipDirectlyDial) {
						LayoutInflater inflater=LayoutInflater.from(CallActivity.this);
						View dialogView=inflater.inflate(R.layout.offline_dialog_view, null);
			    		TextView tv = (TextView) dialogView.findViewById(R.id.offline_prompt_text);
			    		tv.setText(R.string.can_not_call_unumer_prompt);
			    		CheckBox checkBox=(CheckBox) dialogView.findViewById(R.id.checkBox_offline_dialog_view);
			    		checkBox.setChecked(!myApp.isTipDirectlyDial);
			    		OnCheckedChangeListener listener=new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								myApp.isTipDirectlyDial = !isChecked;
								SharedPreferences sp = CallActivity.this.getSharedPreferences("UM2config", CallActivity.this.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("isDirectlyDial", myApp.isTipDirectlyDial);
								editor.putString("isDirectlyDialStr", myApp.isTipDirectlyDial+"==");
								editor.commit();
							}
						};
			    		checkBox.setOnCheckedChangeListener(listener);
			    		
			    		builder.setTitle(R.string.prompt);
			    		builder.setView(dialogView);
			    		builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				Intent intent = new Intent(Intent.ACTION_CALL,
			    						Uri.parse("tel:" + number));
			    				startActivity(intent);
			    				quitTip = "正在转为普通通话";
			    				quit(0);
			    			}
			    		});
			    		// Invite sends the invitation text by SMS to the number, then quits with
			    		// the "sent" toast.
			    		builder.setNeutralButton(R.string.invite, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				String nickname = getString(R.string.default_name);// 获取昵称
			    				if (myApp.myName != null
			    						&& !myApp.myName.equals("")) {
			    					nickname = myApp.myName;
			    				}
			    				MobileToolKit.sendSmsDirectly(number,
			    						getString(R.string.invite_sms));
			    				if (notificationstate == 0) {
			    					quitTip = "正在结束呼叫...";
			    				}
			    				quit(R.string.invite_sms_sended);
			    			}
			    		});
			       		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				if (notificationstate == 0) {
			    					quitTip = "正在结束呼叫...";
			    				}
			    				quit(0);
			    			}
			    		});
			    		dialog = builder.create();
			    		dialog.setOnKeyListener(new OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,
									KeyEvent event) {
								boolean ret=false;
								switch(keyCode)
								{
								case KeyEvent.KEYCODE_BACK:
								{
									Log.i("mylog","KEYCODE_BACK");
									ret=true;
									break;
								}
								default:
									break;
								}
								
								return ret;
							}
			    			
						});
			    		if(!isShow&&isActivityShow)
			    		{
				    		dialog.show();
				    		isShow=true;
			    		}
					} else {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:" + number));
						startActivity(intent);
						quitTip = "正在转为普通通话";
						quit(0);
					}
					break;
				// No-answer timeout. It has no effect once hasResponse is set by agreement or
				// quit.
				case 14:
					if (!hasResponse)
						quit(R.string.opposite_is_noone_prompt);

					break;
				// Raised through timeoutStop when no voice data arrives after connecting.
				case 15:// 无语音数据超时
					Logger.e("case 15 接通后10s无语音数据自动挂断====>>>>>>>>>>>");
					clickHangUp();
					break;
				// Connect timeout. It first cancels the no-answer timeout so only one prompt
				// fires, and shows the dialog only if no audio message came back while the
				// outgoing screen is up.
				case 16:// 连接超时
					if(handler!=null&&handler.hasMessages(888)){
						handler.removeMessages(888);
					}
					if (!hasPrayback && act != null) {
						if (linelayout_answer.getVisibility() == View.GONE) {// 呼出等待界面
							myApp.stopPlay();
						
							LayoutInflater inflater=LayoutInflater.from(CallActivity.this);
							View dialogView=inflater.inflate(R.layout.offline_dialog_view, null);
				    		TextView tv = (TextView) dialogView.findViewById(R.id.offline_prompt_text);
				    		tv.setText(R.string.can_not_connect_unumer_prompt);
				    		CheckBox checkBox=(CheckBox) dialogView.findViewById(R.id.checkBox_offline_dialog_view);
				    		checkBox.setVisibility(View.GONE);
				    		
				    		builder.setTitle(R.string.prompt);
				    		builder.setView(dialogView);
				    		builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				Intent intent = new Intent(Intent.ACTION_CALL,
				    						Uri.parse("tel:" + number));
				    				startActivity(intent);
				    				quitTip = "正在转为普通通话";
				    				quit(0);
				    				
				    			}
				    		});
				       		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				if (notificationstate == 0) {
				    					quitTip = "正在结束呼叫...";
				    				}
				    				quit(0);
				    			}
				    		});
				    		dialog = builder.create();
				    		dialog.setOnKeyListener(new OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface dialog, int keyCode,
										KeyEvent event) {
									boolean ret=false;
									switch(keyCode)
									{
									case KeyEvent.KEYCODE_BACK:
									{
										Log.i("mylog","KEYCODE_BACK");
										ret=true;
										break;
									}
									default:
										break;
									}
									
									return ret;
								}
				    			
							});
				    		if(!isShow&&isActivityShow)
				    		{
					    		dialog.show();
					    		isShow=true;
				    		}
						}
					}
					break;
				// Incoming ring left unanswered: quit with type still 7, which quit counts as a
				// missed call.
				case 17:// 来电一直响铃未作任何操作 超时提醒
					Logger.w("handle 17 来电一直响铃未作任何操作 超时提醒>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
					quit(0);
					break;
				}
			}
		};
	}

	/**
	 * Leaving the foreground drops the status, reply and tel listeners and cancels a pending tel
	 * lookup. The audio, broadcast and push listeners stay registered until onDestroy.
	 */
	protected void onPause() {
		super.onPause();
		// MainActivity.isReply is held false only while this screen is in front.
		MainActivity.isReply = true;
		MobclickAgent.onPause(this);
		isqueryteling = false;
		isActivityShow = false;
		myApp.queryPartUser.ehMap.remove("CallActivity");
		myApp.reply.ehMap.remove("CallActivity");
		myApp.queryTel.ehMap.remove("CallActivity");
	}

	/**
	 * Re-registers the listeners that onPause dropped, restores the default quit tip and repeats
	 * the self-call check. Without network it hands the number to the system dialer.
	 */
	protected void onResume() {
		Log.v("mylog", "CallAct onResume");
		super.onResume();
		MobclickAgent.onResume(this);
		MyApp.currentActivity = this;
		MainActivity.isReply = false;
		quitTip = "正在结束通话...";
		if (act == null) {
			act = this;
		}
		isActivityShow = true;
		myApp.audio.ehMap.put("CallActivity", this);
		myApp.queryPartUser.ehMap.put("CallActivity", this);
		myApp.reply.ehMap.put("CallActivity", this);
		myApp.queryTel.ehMap.put("CallActivity", this);
		if (umid == DataManager.getInstance().mySelf().UMId()
				|| number.indexOf((DataManager.getInstance().mySelf().key())) != -1) {
			quit(0);
		}
		if(!UIToolKit.checkNet(CallActivity.this, false)){
			jumpSystemCall(number);
		}
	}
	
	/**
	 * Shows a toast, starts a system call to the given number, then quits and finishes at once
	 * instead of waiting for the delayed finish.
	 */
	private void jumpSystemCall(String number) {
		UIToolKit.showToastLong(CallActivity.this, "网络连接失败，自动转为普通电话");
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		startActivity(intent);
		quit(0);
		this.finish();
	}

	/**
	 * Unregisters from every listener map and cancels the no-answer timeout. It re-locks the
	 * keyguard if it was unlocked here, releases every hold of the wake lock and stops the
	 * proximity listener.
	 */
	protected void onDestroy() {
		act = null;
		isActivityShow = false;
		myApp.audio.ehMap.remove("CallActivity");
		myApp.queryPartUser.ehMap.remove("CallActivity");
		myApp.reply.ehMap.remove("CallActivity");
		myApp.queryTel.ehMap.remove("CallActivity");
		CallStateBroadcast.ehMap.remove("CallActivity");
		myApp.sendPush.ehMap.remove("CallActivity");
		myApp.enterprise.queryPersonInfo.event.remove("CallActivity");
		
		myApp.enterprise.getGrouperIcon.event.remove("CallActivity");

		if( handler != null && handler.hasMessages(888)){
			handler.removeMessages(888);
		}
		if (isLockedBefore) {

			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		if (wakeLock != null) {
			// The lock can be held twice (onCreate and the locked-incoming branch), so it is
			// released until isHeld is false.
			while (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
		unregistSensor();

		super.onDestroy();
	}

	// 监听返回键事件
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Any back key event, down or up, hangs up and is consumed, so onBackPressed is not
		// reached this way. The second event's quit skips its main body because hasQuit is already
		// set.
		boolean ret = true;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Logger.i("CallActivity",
					"KeyEvent.KEYCODE_BACK pop null:" + (pop == null));
			if (pop != null) {
				dismissPopWindow();
			}
			clickHangUp();
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ends the call. The guarded body runs once per activity: it stops audio and sends Stop unless
	 * the far end already did. It writes the call log, message log and traffic counters, reports
	 * call info and posts the finish one second later. The tail after the guard runs on every
	 * call. resId 0 means no toast.
	 */
	private void quit(int resId) {
		Logger.v("mylog","CallAct quit type:" + type);
		// Sets the audio agent name back to "no" at every exit.
		myApp.audio.agentName = "no";

		try {
			// The quit tip appears briefly as a notification on the main activity and is then
			// dismissed.
			notificationstate = -1;
			showNotification(MainActivity.act, quitTip, getString(R.string.um_is_running));

			dismissNotification(MainActivity.act);
			if (!hasQuit) {
				myApp.stopPlay();

				if (isReceiveStop) {
					isReceiveStop = false;
				} else {
					// Only the bottom hang-up button takes this path. Stop is sent from a pool
					// thread after a two-second delay. The flag is cleared so the delay
					// applies to one quit only.
					if (isbottomhanguponclick) {
						isbottomhanguponclick = false;
						ThreadPool.runMethod(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(2000);
									myApp.audio.Stop();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						/* 如果isreceivestop为true 说明是接收到stop,没必要再向服务器发送stop指令 */
						myApp.audio.Stop();
					}
				}
				if (resId != 0)
					UIToolKit.showToastShort(CallActivity.this,
							getString(resId));
				// Marks a response so a pending no-answer timeout cannot quit a second time.
				hasResponse = true;
				// A new handler is built here, and the finish message below is posted to it.
				handlerInit();
				if(handler.hasMessages(888)){
					handler.removeMessages(888);
				}
				refuseOrHangUp.setVisibility(View.GONE);
				btn_endorhangup.setVisibility(View.GONE);
				answerBtn.setVisibility(View.GONE);
				relative_interruptcall.setVisibility(View.GONE);

				// callflow is the session's total bytes in both directions.
				CallLogDBAdapter db = new CallLogDBAdapter(CallActivity.this);
				long callflow = recvAudioLen + sendAudioLen;

				// Network name "mobile" gives flowType 1 and adds to the mobile totals. "WIFI"
				// gives 0 and adds to the wifi totals. Any other name leaves -1 and adds to
				// neither.
				int flowType = -1;
				if (getNetName().equals("mobile")) {
					flowType = 1;
					myApp.flowInfo.monthCallMobileFlow = myApp.flowInfo.monthCallMobileFlow
							+ callflow;
					myApp.flowInfo.totalCallMobileFlow = myApp.flowInfo.totalCallMobileFlow
							+ callflow;
				} else if (getNetName().equals("WIFI")) {
					flowType = 0;
					myApp.flowInfo.monthCallWifiFlow = myApp.flowInfo.monthCallWifiFlow
							+ callflow;
					myApp.flowInfo.totalCallWifiFlow = myApp.flowInfo.totalCallWifiFlow
							+ callflow;
				}

				// Seconds are truncated: duration 65999 adds 65.
				myApp.flowInfo.monthCallDuration = myApp.flowInfo.monthCallDuration
						+ duration / 1000;
				
				if(isUmuser)
				{
					// A number containing "*" is logged as the decimal umid when umid is positive.
					if (number.contains("*") && umid > 0) {
						number = "" + umid;
					}
					int callTime = duration / 1000;
					db.open();

					db.insertData(name, number, type, callTime, date, callflow,
							flowType, 1, umid);
					db.close();
					isUmuser = false;
					final int callTimeTemp = callTime;
					ThreadPool.runMethod(new Runnable() {
						@Override
						public void run() {
							try {
								// Message kind is 11 for odd types (5, 7) and 12 (i) for even
								// types (2, 4, 6). Label: with talk time, type 5 or 6 shows the
								// duration; without, type 5 or 6 gets its hang-up label; a refusal
								// forces the outgoing one.
								int i = 12;
								String callStr = "呼入挂断";
								if (callTimeTemp > 0) {
									switch (type) {
									case 5:
										callStr = "呼入通话时长"
												+ StringToolKit
														.getTimeStringSecond(callTimeTemp,
																"ch");
										break;
									case 6:
										callStr = "呼出通话时长"
												+ StringToolKit
														.getTimeStringSecond(callTimeTemp,
																"ch");
										break;
									}
								} else {
									switch (type) {
									case 5:
										callStr = "呼入挂断";
										break;
									case 6:
										callStr = "呼出挂断";
										break;
									}
									if (Get_Refuse_Result > 0) {
										callStr = "呼出挂断";
										Get_Refuse_Result = 0;
									}
								}
								// Only type 6 records the message with the cutoff flag set.
								if (type == 6) {
									insertMsgLog(umid, callStr, number, name,
											type % 2 != 0 ? 11 : i,
											true);
								} else {
									insertMsgLog(umid, callStr, number, name,
											type % 2 != 0 ? 11 : i,
											false);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				

				}
				
				
			
				
				// Call-info type is 1 for type 4 and 0 for every other code.
				byte callType = 0;
				switch (type) {
				case 4:
					callType = 1;
					break;

				case 5:
				case 6:
				case 7:
					callType = 0;
					break;
				}

				final byte threadType = callType;
				// Call info and, for outgoing calls, the push notice are sent from a pool thread.
				// They read duration, number and type when the task runs.
				ThreadPool.runMethod(new Runnable() {
					@Override
					public void run() {
						myApp.sendCallInfo.sendCallInfo(threadType, duration
								/ 1000, number);
						if (type == 6) {
							try {
								myApp.sendPush.sendPush(umid, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				myApp.flowInfo.currentUp = sendAudioLen;
				myApp.flowInfo.currentDown = recvAudioLen;

				sendAudioLen = 0;
				recvAudioLen = 0;

				myApp.totalCallDuration = myApp.totalCallDuration + duration
						/ 1000;
				// The int field receives the sum truncated to int.
				myApp.totalCallFlow = (int) (myApp.totalCallFlow + (myApp.flowInfo.currentDown + myApp.flowInfo.currentUp));
				saveConfigFlow();

				Message msg = handler.obtainMessage();
				msg.arg1 = 0;
				handler.sendMessageDelayed(msg, 1000);

				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				hasQuit = true;

				// type 7 survives here only if neither answer nor refuse ran, since both set it to
				// 5, so the call counts as missed. This is skipped when
				// callLogOrMessageDetailActivityFlag is 1.
				if (type == 7) {
					if (name == null || name.equals("")) {
						name = getString(R.string.unknown_contact);
					}
					if (myApp.callLogOrMessageDetailActivityFlag != 1) {
						myApp.missedMessageNum += 1;
						UMService.umService.showMissedNotification(name + ":"
								+ number, name, number);
						if (MainActivity.act != null) {
							MainActivity.act.setUnreadCallAndMsgNum();
						}
						// 账户未接来电/消息数与总数同步
						AccontMissNumUtil.updateMissedNum();
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the guarded body finishes the activity at once. The cleanup tail
			// below still runs.
			finish();
		}
		if (myApp.isSilenceState) {
			myApp.isSilenceState = false;
		}
		dismissPopWindow();
		unregistSensor();
		act = null;
	}

	/**
	 * 将上传下载的流量数据写进config
	 * 
	 * */
	private void saveConfigFlow() {
		// Writes the lifetime call duration and traffic totals to the "UM2config" preferences with
		// a synchronous commit.
		SharedPreferences sp = CallActivity.this.getSharedPreferences("UM2config", CallActivity.this.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("totalCallDuration",myApp.totalCallDuration);
		editor.putInt("totalCallFlow", myApp.totalCallFlow);
		editor.commit();
	}

	/**
	 * 呼叫状态 语音请求后的回调
	 */
	@Override
	public void onGetAudioMsg(int fromUmid, int audiomsgType, int msgLen,
			Protocol_audio.RoleType role) {
		// Audio protocol callback, which may run off the UI thread. It records the role, cancels
		// the connect and ring timeouts, and forwards the message code as arg1 to the UI handler.
		// Stop (5) is marked as received so quit will not echo it, and data messages (6, 9) add
		// msgLen to the received byte count.
		Logger.i("song", "onGetAudioMsg");
		this.role = role;
		Logger.e("role:" + role);
		if (handler == null) {
			// A handler can only be built on a thread with a Looper, so one is prepared for the
			// calling thread when missing.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			handlerInit();
		}
		// Any audio message counts as a reply, which suppresses the connect-timeout dialog.
		hasPrayback = true;
		if(handler.hasMessages(16))
			handler.removeMessages(16);
		if(handler.hasMessages(17))
			handler.removeMessages(17);
		Message message = handler.obtainMessage();
		switch (audiomsgType) {
		case 2:// 接通
		case 3:// 呼出拒绝
		case 4:
		case 5:// 结束通话
			if (5 == audiomsgType) {
				isReceiveStop = true;
			}
			message.arg1 = audiomsgType;
			message.sendToTarget();
			break;

		case 6:
		case 9:
			message.arg1 = audiomsgType;
			message.sendToTarget();
			recvAudioLen = recvAudioLen + msgLen;
			break;

		case 7:
			message.arg1 = audiomsgType;
			message.sendToTarget();
			Log.i(Protocol_Tag, "Defines.A_PrayBack");
			break;

		case 10:
			message.arg1 = audiomsgType;
			message.sendToTarget();
			Log.e(Protocol_Tag, "Defines.A_Device_Error");
			break;

		}
	}

	@Override
	public void onGetFlowUp(int flowUp) {
		// Adds each sent chunk size to the outgoing byte count that is shown and logged.
		sendAudioLen = sendAudioLen + flowUp;
	}

	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {
		// Result 1, or result 0 with an empty map, means the number is not a member and posts 13.
		// Otherwise the umid is looked up by the number as given and then with a country prefix
		// removed. Outgoing calls dial once it is found. Nothing is posted after quit.
		Logger.O("callactivity onGetPartUserStatus result:" + result
				+ " umermap" + umerMap + " hasQuit:" + hasQuit);
		Logger.i("song", "onGetPartUserStatus");
		if (handler == null)
			handlerInit();
		Message msg = handler.obtainMessage();
		if (result == 1) {
			if (!hasQuit) {
				msg.arg1 = 13;// 不是umer
				msg.sendToTarget();
			}
		} else if (result == 0) {
			if (umerMap == null || umerMap.size() <= 0) {
				Log.v("mylog", "CallAct handler send 13");
				if (!hasQuit) {
					msg.arg1 = 13;// 不是umer
					msg.sendToTarget();
				}
			} else {
				if (umerMap.get(number) != null)
					umid = umerMap.get(number).UMId();
				if (umid == 0) {
					// "+86" is checked before "86". "0086" starts with "0", so it only matches the
					// third test. Example: "+8613800000000" becomes "13800000000".
					if (number.indexOf("+86") == 0)
						number = number.substring(3);
					else if (number.indexOf("86") == 0)
						number = number.substring(2);
					else if (number.indexOf("0086") == 0)
						number = number.substring(4);
					if (umerMap.get(number) != null)
						umid = umerMap.get(number).UMId();
				}
				if (umid != 0) {
					if (type == 6) {
						ThreadPool.runMethod(new Runnable() {

							@Override
							public void run() {
								try {
									myApp.audio.Pray(umid);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} else {
					if (!hasQuit) {
						msg.arg1 = 13;
						msg.sendToTarget();
					}
				}
			}
		}
	}

	@Override
	public void onReply(int toUmid, byte replyType, byte replyType1, int txt) {
		Logger.i("song", "onReply");
		Log.i("mylog", "CallAct onreply" + toUmid + replyType + replyType1);
		if (replyType == 1 && toUmid == umid && toUmid != 0) {
		}
	}

	@Override
	public void timeoutStop() {
		// Audio layer reports no voice data; posts 15, which hangs up.
		Message msg = handler.obtainMessage();
		msg.arg1 = 15;
		msg.sendToTarget();
	}

	@Override
	public void callInterrupt() {
		// The call state broadcast reports an interruption, which hangs up like the button.
		Logger.i("song", "callInterrupt");
		clickHangUp();
	}

	/**
	 * onQueryTel 电话呼出 回调函数
	 */
	@Override
	public void onGetTelByUMid(int result, UMer umer) {
		Logger.i("song", "onGetTelByUMid");
		// Result 0 dials the returned umid, but only for an outgoing call that is still waiting on
		// this lookup. Result 1 posts 13 (not a member) unless the call already ended.
		switch (result) {
		case 0:
			if ((type == 6) && (umer != null)
					&& (umer.UMId() != 0) && isqueryteling) {
				try {
					myApp.audio.Pray(umer.UMId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				isqueryteling = false;
			}
			break;
		case 1:
			if (!hasQuit) {
				if (handler == null) {
					handlerInit();
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = 13;
				msg.sendToTarget();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onGetPushResult(int toUMid, byte pushType) {
		Logger.i("callactivity onGetPushResult toumid:" + toUMid
				+ " pushtype:" + pushType + " hasQuit:" + hasQuit);
		Logger.i("song", "onGetPushResult");
		// Only push results for this call's non-zero umid count, and only before quit. Push type 2
		// posts 12, the offline path.
		if ((!hasQuit) && (toUMid == umid)) {
			if (toUMid != 0) {
				switch (pushType) {
				case 2:
					if (handler == null) {
						handlerInit();
					}
					Message msg = handler.obtainMessage();
					msg.arg1 = 12;
					msg.sendToTarget();
					break;
				}

			}
		}
	}

	private String getNetName() {
		// An empty or null connection name becomes the no-network string. quit's counters match
		// neither "mobile" nor "WIFI" against it.
		String net = MobileToolKit.getCurrrentConnectionName(CallActivity.this);
		if (net == null || net.length() == 0 || net.equals(""))
			net = getString(R.string.no_network);
		return net;
	}

	/**
	 * 显示通知
	 * 
	 */
	private void showNotification(Activity act, String action, String state) {
		// Does nothing when the service or the given activity is null. That includes calls made
		// after act has been cleared.
		if (UMService.umService != null && act != null) {
			UMService.isHasTempNotificationShow = false;
			if (Build.VERSION.SDK_INT > 21) {
				UMService.umService.showNotification(act, R.drawable.ic_launcher_notice, action,
						getString(R.string.app_name), state);
			} else {
				UMService.umService.showNotification(act, R.drawable.ic_launcher_notice,
						action, getString(R.string.app_name), state);
			}

		}
	}

	/**
	 * 关闭通知
	 * 
	 */
	private void dismissNotification(Activity act) {
		// Dismisses only when both the service and the given activity exist.
		if (UMService.umService != null && act != null) {
			UMService.umService.dissmissNotification();
		}
	}

	private void setSilence(boolean isSilence) {
		// Muting saves the current music volume and sets it to 0; unmuting puts the saved level
		// back. Example: 7 goes to 0, then back to 7.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = isSilence ? 0 : volumnBeforeSilence;
		if (isSilence) {
			volumnBeforeSilence = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);// 静音前系统音量
		} else
			volume = volumnBeforeSilence;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
				AudioManager.FLAG_SHOW_UI);
	}

	private void setIsHandsFree(boolean isHandFree) {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			if (isHandFree) {
				// The voice-call volume is read before switching to the speaker and applied again
				// afterwards, so the switch keeps the level. Turning the speaker off restores the
				// saved level.
				currVolume = audioManager.getStreamVolume(audioManager.STREAM_VOICE_CALL);
				if (!audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(true);
				}
				audioManager.setStreamVolume(audioManager.STREAM_VOICE_CALL, currVolume, 0);
			} else {
				if (audioManager != null) {
					if (audioManager.isSpeakerphoneOn()) {
						audioManager.setSpeakerphoneOn(false);
						audioManager.setStreamVolume(audioManager.STREAM_VOICE_CALL, currVolume, 0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timer task that runs on the app timer thread every second. It adds 1000 ms to duration and
	 * posts arg1 11 to refresh the display.
	 */
	private class CallTimerTask extends TimerTask {

		@Override
		public void run() {
			if (handler == null) {
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				handlerInit();
			}
			duration += 1000;
			Message msg = handler.obtainMessage();
			msg.arg1 = 11;
			msg.sendToTarget();
		}

	}

	private void addsensorListener() {
		// Registers for the default proximity sensor at normal rate. quit and onDestroy unregister
		// it.
		sm_PROXIMITY = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sm_PROXIMITY.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sm_PROXIMITY.registerListener(sensorLister, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void setpopwindow() {
		// 贴近耳朵时显示的黑屏弹窗
		pop = new PopupWindow(myApp);
		LayoutInflater inflater = (LayoutInflater) myApp
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View member = inflater.inflate(R.layout.pop_black, null);
		if (pop != null) {
			pop.setContentView(member);
		}

	}

	private void showPopWindow(View parent) {
		// The popup is sized to the full display, has no animation and is centred over the decor
		// view. An already showing popup is left as it is.
		if ((parent != null || !isActivityShow) && (pop != null)&& !pop.isShowing()) {
			int[] position = new int[2];
			int windowheight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
			int windowwidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
			Logger.i("vvt", "windowheight:" + windowheight + "postion:" + position[0] + " pos:" + position[1]);
			pop.setHeight(windowheight);
			pop.setWidth(windowwidth);
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setAnimationStyle(0);
			pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
	}

	private void dismissPopWindow() {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
	}

	private void unregistSensor() {
		// Resetting the first timestamp makes the next registration start with a fresh popup.
		if (sm_PROXIMITY != null) {
			sm_PROXIMITY.unregisterListener(sensorLister);
		}
		firsttimestamp_sensor = 0;
	}

	/**
	 * 呼叫挂断信息填入消息详情
	 * 
	 * @param toumid
	 * @param content
	 * @param number
	 * @param name
	 * @param callType
	 *            int
	 * @param cutoffType
	 *            boolean
	 */
	private void insertMsgLog(int toumid, String content, String number,
			String name, int callType, boolean cutoffType) throws Exception {
		// Writes a call summary into the conversation data. The number loses its country prefix,
		// and a call to your own umid uses your own name or the local-device label. Under msgLock
		// it adds the message row, a message detail row with a random UUID and the list entry, all
		// with one timestamp.
		String name0 = name;
		int myumid = DataManager.getInstance().mySelf().UMId();
		long date = LXMultiMessageDetail.insertMsgTime();
		// 去掉 +86 和 86前缀
		if (number.indexOf("+86") == 0)
			number = number.substring(3);
		else if (number.indexOf("86") == 0)

			number = number.substring(2);
		else if (number.indexOf("0086") == 0)
			number = number.substring(4);
		// name0 falls back to the local-device label when myName is empty.
		if (toumid == myumid) {
			name0 = myApp.myName;
			if (name0.length() == 0)
				name0 = "本机";
		}
		// The three stores are written under the app-wide message lock, so the entries for one
		// call are added together.
		synchronized (MyApp.myApp.msgLock) {
			MessageDBAdapter dbstore = new MessageDBAdapter(CallActivity.this);
			dbstore.open();
			if (cutoffType) {
				dbstore.insertData(name0, number, content, date,
						0, toumid, true, 0, "", toumid,
						0);
			} else {
				dbstore.insertData(name0, number, content, date,
						0, toumid, false, 0, "", toumid,
						0);
			}
			dbstore.close();

			byte bypass=0;
			byte resend=0;
			
			UUID uuid = UUID.randomUUID();
			MessageDetailDBAdapter mdDBstore = new MessageDetailDBAdapter(CallActivity.this);
			mdDBstore.open();
			mdDBstore.insertDataCommonVer1_Umid(callType, content, date, number,
					0, toumid, "", uuid == null ? ""
							: uuid.toString(), content, bypass, resend);
			mdDBstore.close();

			cn.beldano.um3.data.Message m = new cn.beldano.um3.data.Message();
			m.setUmid(toumid + "");
			m.setMsgType(0);
			m.setName(name0);
			m.setNumber((number == null ? toumid + "" : number));
			m.setLastContent(content);
			m.setLastDate(date);
			m.setDate(date);
			new MsgListUtils().setCount(false).update(m);

		}
	}

	@Override
	public void onGetGrouperIconResponse(int umid, int orgid, int getumid,
			int packid, int version, Bitmap bitmap) {
		// Passes a received icon to mHandler, which applies it on the UI thread if the activity is
		// still shown.
		if(bitmap != null){
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			msg.obj = bitmap;
			msg.sendToTarget();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the answer button is visible, the volume keys change the music stream and show the
		// system volume UI. Otherwise they change the voice-call stream with no UI. Other keys go
		// to the default handling.
		boolean ret = true;
		/* 音量控制,初始化定义 */
		boolean isAnswerBtnVisble = answerBtn.getVisibility() != View.GONE;
		if (isAnswerBtnVisble) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int curVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// 判断是哪个键按下
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:

				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						curVolume + 1, AudioManager.FLAG_SHOW_UI);

				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						curVolume - 1, AudioManager.FLAG_SHOW_UI);

				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int curVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						curVolumn + 1, 0);
				
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						curVolumn - 1, 0);
			
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return ret;
	}

	private void setMusicVolume(boolean isCallSomeone) {
		// Raises the music stream one step at a time to 80 percent of its maximum, using integer
		// maths. Example: maximum 15 and current 5 give 15*8/10 - 5 = 7 raises. At or above the
		// target nothing changes.
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxMusic = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int plus = maxMusic * 8 / 10 - curVolumn;
		if (plus > 0) {
			for (int i = 0; i < plus; i++) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		}
	}

	@Override
	public void OnQueryPersonInfo(int result, StaffInfoBean data) {
		// A successful result is stored in the staff table and handed to mHandler (what 1), which
		// sets the name and removes this listener.
		if (result == 0 && data != null) {
			StaffInforBeanDao.save(data);
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			msg.obj = data;
			msg.sendToTarget();
		}
	}
	
	
	/**
	 * Timer task that posts arg1 16, the connect-timeout prompt, building the handler first if
	 * needed.
	 */
	private class IPTimerTask extends TimerTask{

		@Override
		public void run() {
			if (handler == null) {
				handlerInit();
			}
			Message msg = handler.obtainMessage();
			msg.arg1 = 16;
			msg.sendToTarget();
		}
		
	}

}
