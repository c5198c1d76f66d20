/*
 * Shows an incoming video meeting invitation, even over the lock screen, and rings until the user
 * answers or declines. onCreate keeps the screen on and bright with a wake lock, then fills in the
 * caller and member grid from the intent extras createumid, roomid and userlist. It then starts a
 * looping ringtone. Declining only stops the ring and closes the screen. Accepting also opens
 * VideoMeetRoomActivity with the room id. onPause stops the ring and onDestroy releases the wake
 * lock.
 */
package cn.beldano.enterprise.activity;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.VideoMeetGridViewAdapter;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.SquareCircularCornerImageView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 视讯会议拨打界面
 */
public class VideoMeetActivity extends BaseActivity {
	private VideoMeetActivity act;
	private SquareCircularCornerImageView icon;
	private TextView name;
	private LinearLayout ln_refuse;
	private LinearLayout ln_agree;
	private StaffInfoBean bean;
	private GridView gv_member;
	private VideoMeetGridViewAdapter adapter;
	private List<Integer> umlist;
	private String roomid;
	private int createumid;
	private PowerManager.WakeLock wakeLock;

	private PowerManager powerManager;

	private KeyguardManager keyguardManager;

	private KeyguardManager.KeyguardLock keyguardLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_meet);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Lets this screen appear over the lock screen and switch the display on; the wake lock
		// below also wakes the device and stays held until onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		}
		if (keyguardLock == null) {
			keyguardLock = keyguardManager.newKeyguardLock("unLock");
		}
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		}
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
					"bright");
			//点亮屏幕
			wakeLock.acquire();
		}
		act = this;
		initview();
		setData();
		setAction();
		// Starts the ringtone; both buttons and onPause stop it.
		MyApp.myApp.startPlay(R.raw.phonering, true, true);
	}

	private void setData() {
		createumid = getIntent().getIntExtra("createumid", 0);
		roomid = getIntent().getStringExtra("roomid");
		bean = StaffInforBeanDao.queryOneByUmid(createumid, orgid);
		if (bean != null) {
			Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(createumid);
			if(bm_um != null){
				icon.setImageBitmap(bm_um);
				icon.setText("");
			}else{
				// With no cached icon, the last word of the name is shown on a background chosen
				// by the name's last char code mod 6: a name ending in "i" (code 105) gives 105 %
				// 6 = 3, so ran04, and an empty name gives seed 0, so ran01.
				String w = StringToolKit.getLastWord(bean.getName());
				icon.setText(w);
				int length = bean.getName().toCharArray().length;
				int colorSeed = length > 0 ? bean.getName().toCharArray()[length-1] : 0;
				switch (colorSeed%6) {
				case 0:
					icon.setImageResource(R.drawable.ran01);
					break;
				case 1:
					icon.setImageResource(R.drawable.ran02);
					break;
				case 2:
					icon.setImageResource(R.drawable.ran03);
					break;
				case 3:
					icon.setImageResource(R.drawable.ran04);
					break;
				case 4:
					icon.setImageResource(R.drawable.ran05);
					break;
				case 5:
					icon.setImageResource(R.drawable.ran06);
					break;
				default:
					icon.setImageResource(R.drawable.ran01);
					break;
				}
			}
			
			name.setText(bean.getName());
		}
		
		String s = getIntent().getStringExtra("userlist");
		// userlist is a JSON array of objects with an "umid" field; zero ids are skipped, and on a
		// parse error the ids read before it are kept.
		if (s != null && s.length()>0) {
			umlist = new ArrayList<Integer>();
			try {
				JSONArray jsonArray = new JSONArray(s);
				for (int i = 0; i < jsonArray.length(); i++) {
					int umid = jsonArray.getJSONObject(i).getInt("umid");
					if (umid != 0) {
						umlist.add(umid);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (umlist != null && umlist.size() > 0) {
			// Fewer than four members get one column each, and four or more wrap in three columns:
			// 2 members give 2 columns and 5 give 3.
			if (umlist.size() < 4) {
				gv_member.setNumColumns(umlist.size());
			} else {
				gv_member.setNumColumns(3);
			}
			adapter = new VideoMeetGridViewAdapter(act, umlist);
			gv_member.setAdapter(adapter);
		}
		
	}

	private void setAction() {
		ln_refuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApp.myApp.stopPlay();
				finish();
			}
		});
		ln_agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApp.myApp.stopPlay();
				// Accepting stops the ring, closes this screen and opens VideoMeetRoomActivity for
				// the same roomid.
				finish();
				Intent video = new Intent(context,VideoMeetRoomActivity.class);
				video.putExtra("roomid", roomid);
				startActivity(video);
			}
		});
	}

	private void initview() {
		icon = (SquareCircularCornerImageView) findViewById(R.id.sc_icon);
		name = (TextView) findViewById(R.id.tv_name);
		ln_refuse = (LinearLayout) findViewById(R.id.ln_refuse);
		ln_agree = (LinearLayout) findViewById(R.id.ln_agree);
		gv_member = (GridView) findViewById(R.id.gv_member);

	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApp.myApp.stopPlay();
		act = null;
	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock taken in onCreate, only while it is still held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

}
