/*
 * Runs the shake-to-exchange-business-card screen: an accelerometer shake or a tap on the shake
 * images sends the current location to the shake service, plays a sound, vibrates and animates,
 * then shows the nearby users it returns. The protocol and icon callbacks only post messages to
 * the handler hd, so all UI work happens in its handleMessage. One nearby user fills the
 * single-person panel; several fill a list in a sliding drawer; none, or no reply within ten
 * seconds, switches to the manual panel. There a phone number is checked for an account, and the
 * card is then sent to that account or offered by system SMS.
 */
package cn.beldano.um3.ui.circle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.adapter.ShakeAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_Shake;
import cn.beldano.um3.service.IconLoader.IconListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.message.Message_Request;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.utils.UserUtils;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 摇一摇交换名片页面
 */
public class Circle_Shake extends BaseActivity
										implements
										SensorEventListener,
										Protocol_Shake.EventHandler,
										Protocol_PersonalCard_Message.EventHandler,
										Protocol_queryPartUserStatus.EventHandler,
										IconListener{

	Context context = this;
	
	public static final int MaxValue = 19;
	/**
	 * Ten seconds (10 * 1000 ms); if no shake result arrives within this time, message -2 switches
	 * to the manual-send panel.
	 */
	public static final int ShakeReponseDelay = 1000 * 10;
	
	/**
	 *  type for send personal card sms
	 *  ---------------------------------
	 */
	private static final String notAnUmer 	= "非UM用户,";
	private static final String UmerOffline = "用户离线,";
	
	TextView shake_tips;
	RelativeLayout loading;
	LinearLayout others;
	LinearLayout single_people;
	TextView name;
	TextView sex;
	TextView umid;
	EditText single_et;
	Button send_single;
	Button shake_send;

	ImageButton sliding_btn;
	View line_up;
	View line_down;
	View hiden;
	ImageView bg;

	IconPanel ipl;
	TitlePanel tp;
	SlidingDrawer sd;
	ListView list;
	ImageView shake_img_up;
	ImageView shake_img_down;
	
	
	private SensorManager sm;
	private Vibrator vibrator;

	/**
	 * Gates the sensor trigger; startAnim sets it false and message -1 sets it true again, so one
	 * shake starts only one request and animation.
	 */
	private boolean canShake = false;
	/**
	 * Cleared by the response timeout so a late result with several users fills the list without
	 * opening the drawer; each new startAnim sets it back to true.
	 */
	private boolean canOpen = true;
	private LocationClient mLocClient;
	
	ShakeAdapter sa;

	/**
	 * Account id of the single nearby user; 0 means none has been shown yet, and shake_send then
	 * shows an error instead of sending.
	 */
	int single_umid = 0;
	String local = "";
	boolean isnew = false;
	Intent ss;
	
	/**
	 * Volatile because the load runnable reads it on a pool thread while the UI thread clears it.
	 */
	volatile boolean isRun = true;
	/**
	 * Number of location polls made while no new position has arrived; case 0 stops polling once
	 * it passes 50.
	 */
	long count = 0;
	/**
	 * Number typed in the manual panel, kept so that message 4 can send the SMS to it after the
	 * asynchronous account query returns.
	 */
	String inputnumber = "";
	ShakeBean.ShakeUser single_shakeuser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// When the "auto" extra is true and the network state allows it, a shake starts right away
		// without waiting for the sensor.
		boolean isAutoShake = getIntent().getBooleanExtra("auto", false);
	
		setContentView(R.layout.circle_shake);

		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		mLocClient = app.getLocationClient();
		// Clears the move flag before starting location, so that a later isMove() true in case 0
		// means a new position arrived during this screen.
		app.setMove(false);
		if (!mLocClient.isStarted()) {
			mLocClient.start();
			
			app.showLocationInvokeToast("摇一摇获取位置");
			
			// The location poll loop runs only when this screen started the location client.
			ThreadPool.runMethod(load);
		}

		init();

		// Only state 2 lets the screen register its callbacks and auto-shake; any other value
		// shows the no-network toast.
		if (app.connNotificationState != 2) {
			UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
		} else {
			// 注册摇一摇监听
			app.shake.ehMap.put(getMyName(), this);
			// 个人名片
			app.personalCardMessage.ehMap.put(getMyName(), this);
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			// 获取被摇用户列表
			if (isAutoShake) {
				startAnim();
			}
		}

	}
	
	/**
	 * 初始化
	 */
	private void init() {
		// tip view
		shake_tips = (TextView) findViewById(R.id.shake_tips);
		// loading view
		loading = (RelativeLayout) findViewById(R.id.loading);
		// others view
		others = (LinearLayout) findViewById(R.id.others);
		
		// 当附近只有一个用户时显示的界面
		single_people = (LinearLayout) findViewById(R.id.single_people);
		ipl = new IconPanel(single_people);
		name = (TextView) findViewById(R.id.name);
		sex = (TextView) findViewById(R.id.sex);
		umid = (TextView) findViewById(R.id.umid);
		
		single_et = (EditText) findViewById(R.id.ed_single);
		
		// 名片交互按钮
		shake_send = (Button) findViewById(R.id.shake_send);
		// Sends a card request to the user shown in the single-person panel; single_umid is filled
		// by message 1.
		shake_send.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {

				Logger.v("Single user exchange info card...");
				if (single_umid > 0) {
					Logger.i("发起名片交换..." + single_umid);
					sendMyCard(single_umid);
				} else {
					UIToolKit.showToastShort(context, "获取该用户UMID失败");
				}
			}
		});
		
		send_single = (Button)findViewById(R.id.send_single);
		send_single.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Logger.v("send single");
				
				String phoneet = single_et.getText().toString();
				
				// Stored before the query so that message 4 knows which number to text once the
				// callback decides the number has no online account.
				inputnumber = phoneet;
				
				Logger.v("请求此人是否是UM用户...");
				if (StringToolKit.notBlank(phoneet)) {
					
					// The result arrives in onGetPartUserStatus, which removes the timeout message
					// 6 queued below; if no result comes within 6 seconds the timeout toast shows.
					app.queryPartUser.queryPartUserStatus(2, phoneet);
					
					// 查询超时提示
					Message msg = hd.obtainMessage();
					msg.what = 6;
					hd.sendEmptyMessageDelayed(msg.what, 1000 * 6);
					
					UIToolKit.showToastShort(context, "正在查询um号...");
					
				} else {
					UIToolKit.showToastShort(context, "手机号码不可为空");
				}
				
				
				
			}
		});
		
		// 标题
		tp = new TitlePanel(this);
		tp.left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
		tp.setRightTitle(" 手动发送 ");
		tp.setTtile("交换名片");

		shake_img_up = (ImageView) findViewById(R.id.shake_img_up);
		shake_img_down = (ImageView) findViewById(R.id.shake_img_down);
		
		sliding_btn = (ImageButton) findViewById(R.id.handle_button);
		line_up = findViewById(R.id.shake_line_up);
		line_down = findViewById(R.id.shake_line_down);
		hiden = findViewById(R.id.shake_hiden);
		sd = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		list = (ListView) findViewById(R.id.sliding_list);

		bg = (ImageView) findViewById(R.id.bg);
		BitmapDrawable bg_bmp = UIToolKit.getRepeatDrawable(
				context, R.drawable.bg_circle_shake);
		bg.setBackgroundDrawable(bg_bmp);

		OnClickListener ocl = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The image tap does the same as a sensor shake, but it does not check canShake,
				// so a tap can start a new request while an animation is still running.
				if (app.connNotificationState != 2) {
					UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
				} else {
					input(v, false);
					
					startAnim();
				}
			}
		};
		shake_img_up.setOnClickListener(ocl);
		shake_img_down.setOnClickListener(ocl);

		sd.setOnDrawerCloseListener(new OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				
				sliding_btn.setVisibility(View.GONE);
			}
			
		});
		sd.setOnDrawerOpenListener(new OnDrawerOpenListener() {

			public void onDrawerOpened() {

				sliding_btn.setVisibility(View.GONE);
				// Any index other than 0–3 hides all four panels, so the open drawer list is the
				// only content shown.
				swapeView(-1);
			}
		});
		
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// The size check avoids an index error when the list has no adapter or no data
				// yet.
				if (null != sa && sa.data.size() > 0) {
					
					Intent card = new Intent(context, Personal_Card.class);
					card.putExtra(Personal_Card.TARGET, "lbs");
					card.putExtra("type", 2);
					ShakeBean sb = sa.data.get(arg2);
					card.putExtra("data", sb);
					card.putExtra("LXMultiCardPathName", "摇一摇");
					String name = UserUtils.spliteNameForString(sb.getName());
					MultiCardUtils.goCard(context, card, name, "", sb.getUmid());
				}
			}
		});

		tp.right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Logger.e("->点了手动发送名片");
				// Shows the manual panel and closes the drawer; the response timeout triggers this
				// same path through performClick.
				swapeView(2);
				if (sd.isOpened()) {
					sd.animateClose();
				}
			}
		});
		
		swapeView(0);
		// Shaking is allowed only after all views exist, because onSensorChanged and startAnim use
		// them.
		canShake = true;
	}
	
	@Override
	public void onBackPressed() {
		
		// Hides the soft keyboard first, then the first back press only closes an open drawer and
		// returns to the tips panel; a back press with the drawer closed stops the poll loop and
		// leaves.
		input(getCurrentFocus(), false);
		
		if (sd.isOpened()) {
			swapeView(0);
			sd.animateClose();
		} else {
			isRun = false;
			super.onBackPressed();
		}
	}
	
	protected void onPause() {
		// Drops a pending -3 so the new-card request screen is not launched while this screen is
		// paused.
		hd.removeMessages(-3);
		// Unregisters the sensor and removes this screen from the protocol listener maps, so no
		// shake or protocol callback reaches it while paused; onResume restores both.
		unRegister();
		canShake = false;
		app.shake.ehMap.remove(getMyName());
		app.queryPartUser.ehMap.remove(getMyName());
		app.personalCardMessage.ehMap.remove(getMyName());
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// SENSOR_DELAY_GAME gives a fast enough sample rate to catch short shakes; registration is
		// paired with unRegister in onPause.
		register();
		canShake = true;
		app.shake.ehMap.put(getMyName(), this);
		app.iconLoader.event.put(getMyName(), this);
		app.queryPartUser.ehMap.put(getMyName(), this);
		app.personalCardMessage.ehMap.put(getMyName(), this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		unRegister();
		// Ends the poll loop; setting hd to null below also makes the loop break and makes
		// handleMessage ignore any queued messages.
		this.isRun = false;
		if (mLocClient.isStarted()) {
			mLocClient.stop();
		}
		mLocClient = null;
		app.iconLoader.event.remove(getMyName());
		app.shake.ehMap.remove(getMyName());
		app.queryPartUser.ehMap.remove(getMyName());
		app.personalCardMessage.ehMap.remove(getMyName());
		sm = null;
		vibrator=null;
		hd=null;
	}

	public void unRegister() {
		sm.unregisterListener(this);
	}

	public void register() {
		sm.registerListener(this,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void startAnim() {
		// A shake needs the user's own name, since sendMyCard builds the card caption from it.
		if(app.myName.length()==0)
		{
			UIToolKit.showToastShort(context, getString(R.string.name_not_set_no_shake));
			return;
		}
		canShake = false;
		canOpen = true;
		// Shows the loading panel until message 1 or the timeout replaces it.
		swapeView(3);
		double longitude = app.getLontitude();
		double latitude = app.getLatitude();
		double altitude = app.getAltitude();
		// The result comes back through onShakeResponse, which posts message 1.
		app.shake.ShareRequestSubmit(longitude, latitude, altitude, 0);
		
		app.stopPlay();
		app.startPlay(R.raw.phonering, false, false);

		vibrator.vibrate(500);

		// 摇一摇响应超时
		hd.removeMessages(-2);
		Message msg_timeout = hd.obtainMessage();
		msg_timeout.what = -2;
		hd.sendMessageDelayed(msg_timeout, ShakeReponseDelay);
		
		// The upper image moves up by 70% of its own height over 500 ms; from 1000 ms a second
		// translation of +70% runs for 300 ms. The same set drives shake_img_up and line_up, and
		// its listener shows the divider line and the hidden cover only while it runs.
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-0.7f);
		mytranslateanimup0.setDuration(500);
		animup.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				line_up.setVisibility(View.VISIBLE);
				hiden.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				line_up.setVisibility(View.GONE);
			}
		});
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.7f);
		mytranslateanimup1.setDuration(300);
		mytranslateanimup1.setStartOffset(1000);

		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		
		shake_img_up.startAnimation(animup);
		line_up.startAnimation(animup);

		// The lower image moves down by its full height over 500 ms, and from 1000 ms a -100%
		// translation runs for 300 ms, so the set lasts 1300 ms. Its end posts -1 after 500 ms, so
		// shaking is allowed again about 1.8 seconds after it started.
		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				1.0f);
		mytranslateanimdn0.setDuration(500);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-1.0f);
		animdn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				line_down.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				line_down.setVisibility(View.GONE);
				hiden.setVisibility(View.GONE);
				// 动画结束后重新允许摇动
				Message msg = hd.obtainMessage();
				msg.what = -1;
				hd.sendMessageDelayed(msg, 500);
			}
		});
		mytranslateanimdn1.setDuration(300);
		mytranslateanimdn1.setStartOffset(1000);

		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		shake_img_down.startAnimation(animdn);
		line_down.startAnimation(animdn);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Only the x axis is checked, in m/s². A shake fires when its absolute value exceeds
			// MaxValue (19, about twice gravity) and canShake is true. While paused the listener
			// is unregistered and canShake is false.
			if (Math.abs(event.values[0]) > MaxValue && canShake) {
				
				// A shake while the drawer is open closes the drawer before starting a new
				// request.
				if (sd.isOpened()) {
					sd.animateClose();
				}
				
				if (app.connNotificationState != 2) {
					UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
				} else {
					// peekDecorView can return null before the window is set up, so the keyboard
					// is hidden only when a view exists.
					View v = getWindow().peekDecorView();
					if (v != null) {
						input(v, false);
					}
					
					startAnim();
				}
			}
		}
	}

	/**
	 * Every callback posts here, so UI updates run on the thread that created hd; the null check
	 * drops messages handled after onDestroy has nulled the field.
	 */
	Handler hd = new Handler() {

		public void handleMessage(Message msg) {

			if (hd == null) return;
			switch (msg.what) {

				// 摇一摇响应超时，切到手动发送
				case -2: {
					// Goes through the manual-send button's own listener, so the manual panel is
					// shown and the drawer closed the same way as a user tap.
					tp.right.performClick();
					canOpen = false;
				} break;
				
				// 允许再次摇动
				case -1: {
					
					canShake = true;
				} break;
				
				// 收到新名片
				case -3: {
					
					Intent send = new Intent(context, Message_Request.class);
					send.putExtra("type", 2);
					startActivity(send);
					
				} break;
				
				// 定位轮询
				case 0: {
					Logger.i("location hd loading..." + count);
					
					// Traced ticks: with no new position, count goes 0 to 51 over 51 ticks and the
					// 52nd tick ends the loop, about 52 seconds at one tick per second. A new
					// position ends it at once and stops the location client.
					isnew = app.isMove();
					if (isnew) {
						Logger.v("get new local");
						isRun = false;
						mLocClient.stop();
						
					} else {
						
						if (count > 50) {
							isRun = false;
						} else {
							count++;
						}
					}
					
				} break;

				// 摇一摇结果返回
				case 1: {
					
					// A result cancels the pending timeout, so the manual panel is not forced on
					// after results have been shown.
					hd.removeMessages(-2);
					
					@SuppressWarnings("unchecked")
					List<ShakeBean> data = (List<ShakeBean>) msg.obj;
					int size = data.size();
					if (size > 0) {						
						
						// 更新到通讯录
						UnityContactDAO unityDAO = new UnityContactDAO(context);
						List<Object> contactList = new ArrayList<Object>();
						for (int i = 0; i < data.size(); i++) {
							ShakeBean sb = data.get(i);
							contactList.add(sb);
						}
						// Every returned user is stored in the contacts store with source type 4,
						// whether one or many were found.
						unityDAO.insertMoreServerSource(contactList, 4);

						if (size == 1) {
							
							swapeView(1);
							ShakeBean sb = data.get(0);
							single_umid = sb.getUmid();
							ShakeBean.ShakeUser su = sb.getUser();
							single_shakeuser=su;
							
							// A name-based icon is set first as a fallback; a cached bitmap
							// replaces it only if the icon loader already has one for this
							// account.
							ipl.setIcon(su.getName(), 40);
							
							// 获取用户头像
							int userUmid = sb.getUmid();
							if (userUmid > 0) {
								Bitmap bm = MyApp.myApp.iconLoader.getIcon(userUmid);
								if (null != bm) {
									ipl.setIcon(bm);
								} 
							}
                            
							name.setText(su.getName());
							ipl.icon.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {

									Intent pcard = new Intent(context, Personal_Card.class);
									pcard.putExtra(Personal_Card.TARGET, "lbs");
									pcard.putExtra("type", 2);
									pcard.putExtra("data", sb);
									pcard.putExtra("LXMultiCardPathName", "摇一摇");
									String name = UserUtils.spliteNameForString(sb.getName());
									MultiCardUtils.goCard(context, pcard, name, "", sb.getUmid());
								}
							});

							String jl = StringToolKit.TransformMeters(sb.getJuli());
							// The umid text view shows the distance formatted by TransformMeters,
							// not an account id.
							umid.setText(jl);
							// Sex "1" picks the girl background; any other value, null included,
							// picks the boy background.
							if ("1".equals(su.getSex())) {
								sex.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_girl);
							} else {
								sex.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_boy);
							}
						} else {
							
							sa = new ShakeAdapter(context, data);
							list.setAdapter(sa);
							
							// Opening the drawer fires onDrawerOpened, which hides the loading
							// panel; with canOpen false after a timeout the list is filled but
							// stays closed.
							if (!sd.isOpened() && canOpen) {
								sd.animateOpen();
							}
						}
					} else {
						
						swapeView(2);
					}
				} break;

				// 头像加载完成
				case 3: {
					if (sa != null) {
						sa.notifyDataSetChanged();
					}
				} break;

				// 通过短信发送名片
				case 4: {
					
					// arg1 0 means no account and 1 means offline; any other value leaves the tip
					// empty, and sendPersonalCardMsg then shows the format error.
					String tip = "";
					if (msg.arg1 == 0) {
						tip = notAnUmer;
					} else if (msg.arg1 == 1) {
						tip = UmerOffline;
					}
				
					sendPersonalCardMsg(inputnumber, tip);
				} break;
				
				// 发送个人名片
				case 5: {
					
					int umid = msg.arg1;
					
					sendMyCard(umid);
				} break;
				
				// 查询用户状态超时
				case 6: {
					
					UIToolKit.showToastShort(context, "查询UM超时");
					
				} break;
			}
		}
	};
	
	/**
	 * Posts a message 0 every second while isRun is true; it copies hd into a local first because
	 * onDestroy may set the field to null between the check and the use.
	 */
	Runnable load = new Runnable() {
		
		@Override
		public void run() {

			while (isRun) {
				try {
					Handler h = hd;
					if (h == null) break;
					Message msg = h.obtainMessage();
					msg.what = 0; 
					msg.sendToTarget();
					Thread.sleep(1000);
					
				} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	};

	@Override
	public void onShakeResponse(List<ShakeBean> data) {
		Logger.e("Shake->" + data.size());
		Message msg = hd.obtainMessage();
		msg.what = 1;
		msg.obj = data;
		// The list is handed to hd so the view updates in message 1 run on the handler's thread
		// and not on the thread that delivered the callback.
		hd.sendMessageDelayed(msg, 10);
	}

	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {

		// Any answer cancels the 6-second timeout toast queued by the manual send button.
		hd.removeMessages(6);
		
		if (result == 0) {
			
			Logger.v("请求此人是否是UM用户反馈成功");
			if (umerMap != null) {
				
				Logger.i("size:" + umerMap.size());
				// For each entry with a positive account id, status 0 sends the card in-app
				// (message 5) and any other status offers an SMS as offline (message 4, arg1 1).
				// Entries without a positive id post nothing, so an empty map gives no feedback at
				// all.
				for (Iterator<String> iterator = umerMap.keySet().iterator(); iterator.hasNext();) {
					String key = iterator.next();
					Logger.i("-->" + umerMap.get(key));
					
					UMer um = umerMap.get(key);
					int umid = um.UMId();
					if (umid > 0) {
					
						if (um.status() == 0) {
							
							Message msg = hd.obtainMessage();
							msg.what = 5;
							msg.arg1 = umid;
							msg.sendToTarget();
							
						} else {
							
							Message msg = hd.obtainMessage();
							msg.what = 4;
							msg.arg1 = 1;
							msg.sendToTarget();
						}
						
					}
				}
			} else {
				
				// A null map or a failed query both treat the number as having no account and
				// offer the SMS.
				Message msg = hd.obtainMessage();
				msg.what = 4;
				msg.arg1 = 0;
				msg.sendToTarget();
			}
		} else {
			
			Logger.i("用户资料失败");
			
			Message msg = hd.obtainMessage();
			msg.what = 4;
			msg.arg1 = 0;
			msg.sendToTarget();
		}
	}

	@Override
	public void onGetSendPersonalCardMessage(int messagetype, int fromumid,
			int txtid, String caption, PersonalInfor personalInfor, int replay) {
		
		Logger.i("messagetype->messagetype:" + messagetype);
		// Only message type 1 opens the request screen, one second later through -3; onPause drops
		// it if it is still queued.
		if (messagetype == 1) {
			
			// 弹出新名片提示
			Message msgPersonal = hd.obtainMessage();
			msgPersonal.what = -3;
			hd.sendMessageDelayed(msgPersonal, 1000);
		}
	}
	
	public void sendMyCard(int umid) {
		
		int toumid = umid;
		// Ids of zero or below return silently without a toast.
		if (toumid > 0) {
			
			String name = app.myName;
			if (name != null && name.length() != 0) {
				
				PersonalInforDB personalInforDb = new PersonalInforDB(context);
				personalInforDb.open();
				// Reads local personal record "0"; if it is missing the caption uses sex "0" and
				// empty address and company, for example "Li:0::".
				PersonalInfor personalInfor = personalInforDb.queryAllPersonalInfor("0");
				personalInforDb.close();
				String address = "";
				String company = "";
				String sex = "0";
				if (personalInfor != null) {
					address = personalInfor.getAddress();
					company = personalInfor.getCompany();
					sex = personalInfor.getSex();
				} 
				
				String caption = name + ":" + sex + ":" + address + ":" + company;
				// Sent with type 1 and the current app-wide message id, which also tags the local
				// record written below.
				app.personalCardMessage.sendPersonalCardMessageToServer(
						toumid, 1, app.personalCardMsgId, caption, "", 0);
				
				long time = System.currentTimeMillis();
				
				String toname = "";
				String tosex = "0";
                // The receiver's name and sex are known only when sending to the user shown in the
                // single panel; the stored user is cleared after use, so a second send to the same
                // account records an empty name and sex "0".
                if (single_shakeuser!=null && toumid == single_umid) {
                    tosex=single_shakeuser.getSex();
					toname=single_shakeuser.getName();
                    Logger.O("single_shakeuser tosex:"+tosex);
                    single_shakeuser=null;
				}
                String tocontent = toname + ":" + tosex;
				ApplyMessageDetailDB amdb = new ApplyMessageDetailDB(context);
				amdb.open();
				// An existing local request for this account is updated in place; otherwise a new
				// row is inserted, so one account keeps one local request entry.
				int key = amdb.isExistPersoncardApplyForLocal(toumid,-1,0);
                Logger.O("===============key:"+key);
				if (key != -1) {
					int result = amdb.updatePersoncardApplyForLocal(toname, tocontent, key,tosex, time,-1,app.personalCardMsgId);
                    Logger.O("===============updatePersoncardApplyForLocal result:"+result);
				} else {

					amdb.insertData(time, caption, ""+toumid,toumid,
							toname, 0, -1, 0 ,0, tosex,app.personalCardMsgId, "",0,
							0,"","");
				}
				amdb.close();
				// Incremented after the local record is written, so the record keeps the id that
				// was sent.
				app.personalCardMsgId = app.personalCardMsgId + 1;
				UIToolKit.showToastShort(context, "名片申请已发出...");
				
			} else {
				
				UIToolKit.showToastShort(context, "个人名片姓名未设置");
			}
		}
	}
	
	/**
	 * 是否显示/影藏当前view
	 * 
	 * @param index
	 */
	public void swapeView(int index) {

		// All four panels are hidden first, so at most one shows after the switch: 0 tips, 1
		// single user, 2 manual send, 3 loading; any other index leaves all hidden.
		doView(shake_tips, false);
		doView(single_people, false);
		doView(others, false);
		doView(loading, false);

		switch (index) {
			case 0://shake main page  摇地址亲变换画面
				doView(shake_tips, true); 
			break;
			
			case 2://手动 发名片
				doView(others, true);
			break;
			
			case 1://显示附近用户
				doView(single_people, true);
			break;
			
			case 3://load 动画
				doView(loading, true);
			break;
		}
	}
	
	/**
	 * 是否影藏显示当前view<br>
	 * status==false : view gone<br>
	 * status==true  : view visible<br>
	 * 
	 * @param bg
	 * @param status
	 */
	public void doView(View bg, boolean status) {

		int state = status ? View.VISIBLE : View.GONE;
		bg.setVisibility(state);
	}

	@Override
	public void onUMIconSuccess(int umid) {
		// The account id is ignored; any loaded icon refreshes the whole list, and the single-user
		// panel is not refreshed here.
		Message msg = hd.obtainMessage();
		msg.what = 3;
		msg.sendToTarget();
	}
	
	private void sendPersonalCardMsg(String number,String tip) {
		PersonalInforDB personalInforDb = new PersonalInforDB(context);
		personalInforDb.open();
		PersonalInfor personalInfor = personalInforDb.queryAllPersonalInfor("0");
		personalInforDb.close();
		
		// The SMS text is built from the same local record "0" that sendMyCard uses; a blank
		// result means there is no card to send.
		String content = PersonalInfor.getSMSContent(personalInfor);
		
		if (StringToolKit.notBlank(content)) {
			// Since && binds before ||, a number without an account must pass the mobile-number
			// check, while an offline account's number is sent without that check.
			if (notAnUmer.equals(tip) && StringToolKit.isMoblieNumber(number) || UmerOffline.equals(tip)) {
				UIToolKit.showToastShort(context, tip
						+ "正在生成名片系统短信");
				MobileToolKit.SendSMSBySystem(context, number, content);
			} else {
				UIToolKit.showToastShort(context, tip
						+ "手机号码格式不正确");
			}
		} else {
			UIToolKit.showToastShort(context, "获取个人信息失败");
		}
	}
}
