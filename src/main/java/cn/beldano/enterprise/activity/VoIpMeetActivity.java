/*
 * Builds a multi-party voice meeting: shows the chosen members as tiles, starts and stops it with
 * a running clock, and sends a join request once the server answers the create request. Members
 * are held twice: list holds the MeetMemberBean data sent to the server and the picker, and data
 * holds the Editable tiles in fl_member; the two are matched by phone number. A trailing "add"
 * tile opens AddVoIpMainActivity, whose result is merged in onActivityResult and drawn through
 * setMeetList and add. This screen is the VoIpMeet listener, keyed by its simple class name, only
 * between onResume and onPause.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.MeetMemberBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.voipmeet.Protocol_VoIpMeet;
import cn.beldano.enterprise.toolkit.CircularImageView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoIpMeetActivity extends BaseActivity implements Protocol_VoIpMeet.VoIpMeetListener {

	public static VoIpMeetActivity act;
	private FlowLayout fl_member, fl_member_in;
	private StaffInfoBean staff;
	private TitlePanel tp;
	private TextView tv_count, tv_tip_down, tv_button, tv_time;
	private RelativeLayout rl_button;
	private ListView lv_case;
	/**
	 * Member tiles in the same order as their views in fl_member; the trailing add tile is not in
	 * this list, so its view index is always data.size().
	 */
	private List<Editable> data;
	/**
	 * True while the meeting is running and the clock is ticking.
	 */
	private boolean Start;
	private String clsName = null;
	private ArrayList<MeetMemberBean> list;
	private Timer mTimer = null;
	/**
	 * Elapsed seconds, incremented on the Timer thread and shown on the UI thread through hd.
	 */
	private long count = 0;

	/**
	 * Message 0 redraws the clock from count.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				tv_time.setText(showTimeCount(count));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voip_meet);
		clsName = getClass().getSimpleName();
		act = this;
		data = new ArrayList<Editable>();
		// addmyself must come first because setMeetList calls list.size(); initview must come
		// before setMeetList because add removes the add tile, which initview creates.
		addmyself();
		initview();
		setAction();
		setMeetList(list);
	}

	private void setAction() {
		rl_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!Start) {
					// The ternary only toggles Start, here from false to true.
					Start = Start ? false : true;
					tv_button.setText("结束会议");
					tv_time.setVisibility(View.VISIBLE);
					tv_time.setText("00:00:00");
					startCodeTimer();
					rl_button.setBackgroundColor(getResources().getColor(R.color.litile_red));
					// The server's reply arrives in OnVoIpMeetListenerResponse, which sends the
					// join request.
					MyApp.myApp.VoIpMeet.sendCreateVoIpMeetRequest(1001, staff.getPhone(), 10);
				} else {
					Start = Start ? false : true;
					tv_button.setText("开始会议");
					tv_time.setVisibility(View.GONE);
					rl_button.setBackgroundColor(getResources().getColor(R.color.litile_blue));
					// Stopping only resets the button and clock; no request is sent from here.
					cancleTimer();
				}
			}
		});
	}

	private void cancleTimer() {
		if (mTimer != null) {
			// The Timer is nulled after cancel because a cancelled Timer cannot schedule again, so
			// the next start builds a new one.
			mTimer.cancel();
			mTimer = null;
		}
		count = 0;
	}

	private void startCodeTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// First tick after one second, then every second.
		count = 0;
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				count++;
				hd.sendEmptyMessage(0);
			}

		}, 1000, 1000);
	}

	/**
	 * Splits seconds into hours, minutes and seconds, padding each by prefixing "0" and keeping
	 * the last two characters. Example: 3725 gives 1 h, 2 min, 5 s, so "01:02:05". From 360000
	 * seconds (100 hours) upward it returns "00:00:00" because hours no longer fit in two digits.
	 */
	public String showTimeCount(long time) {
		String timecount = "";
		if (time >= 360000) {
			timecount = "00:00:00";
		} else {
			long hourc = time / 3600;
			String hour = "0" + hourc;
			hour = hour.substring(hour.length() - 2, hour.length());
			long minuec = (time - hourc * 3600) / (60);
			String minue = "0" + minuec;
			minue = minue.substring(minue.length() - 2, minue.length());
			long secc = time - hourc * 3600 - minuec * 60;
			String sec = "0" + secc;
			sec = sec.substring(sec.length() - 2, sec.length());
			timecount = hour + ":" + minue + ":" + sec + "";
		}
		return timecount;
	}

	public void setMeetList(List<MeetMemberBean> list) {
		// list must not be null. An empty list changes nothing, not even the counter; otherwise
		// the counter shows list.size() out of 10.
		if (list.size() > 0) {
			for (MeetMemberBean bean : list) {
				add(bean);
			}
			tv_count.setText(list.size() + "/10");
		}
	}

	private void addmyself() {
		list = new ArrayList<MeetMemberBean>();
		MeetMemberBean bean = new MeetMemberBean();
		// Own staff record, looked up by the inherited umid and orgid; its phone goes into the
		// create request and its umid protects this user's tile from deletion.
		staff = StaffInforBeanDao.queryOneByUmid(umid, orgid);
		bean.setUmid(umid);
		bean.setNumber(staff.getPhone());
		bean.setName(staff.getName());
		list.add(bean);
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("多人会议");
		fl_member = (FlowLayout) findViewById(R.id.fl_member);
		fl_member_in = (FlowLayout) findViewById(R.id.fl_member_in);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_tip_down = (TextView) findViewById(R.id.tv_tip_down);
		tv_button = (TextView) findViewById(R.id.tv_button);
		tv_time = (TextView) findViewById(R.id.tv_time);
		rl_button = (RelativeLayout) findViewById(R.id.rl_button);
		// The first add tile; add swaps it out and back in at the end each time a member is
		// appended.
		Editable ea = new Editable(context);
		ea.setLast();
		fl_member.addView(ea.v);
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		initProtocol();
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		act = null;
	}

	@Override
	protected void onDestroy() {
		cancleTimer();
		// Stops the clock and drops pending clock messages, so no redraw reaches a destroyed
		// screen.
		hd.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void removeProtocol() {
		MyApp.myApp.VoIpMeet.event.remove(clsName);
	}

	private void initProtocol() {
		MyApp.myApp.VoIpMeet.event.put(clsName, this);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK returns a whole replacement list; add skips numbers that already have a tile.
		if (requestCode == RESULT_YES && resultCode == RESULT_OK) {
			list = (ArrayList<MeetMemberBean>) data.getSerializableExtra("list");
			setMeetList(list);
		}
		// Result code 2 returns staff to append: each is converted to a MeetMemberBean, appended,
		// and the combined list is then de-duplicated by phone.
		if (requestCode == RESULT_YES && resultCode == 2) {
			ArrayList<StaffInfoBean> stafflist = (ArrayList<StaffInfoBean>) data.getSerializableExtra("list");
			ArrayList<MeetMemberBean> tmplist = new ArrayList<MeetMemberBean>();
			for (int i = 0; i < stafflist.size(); i++) {
				MeetMemberBean bean = new MeetMemberBean();
				bean.setName(stafflist.get(i).getName());
				bean.setNumber(stafflist.get(i).getPhone());
				bean.setUmid(stafflist.get(i).getUmid());
				tmplist.add(bean);
			}
			list.addAll(tmplist);
			// For each i, scans j from the end down to i+1 and removes later entries with the same
			// number, so the first occurrence stays and removal never shifts an unvisited index.
			// For example, numbers A,B,A,C,B become A,B,C.
			for (int i = 0; i < list.size() - 1; i++) {
				for (int j = list.size() - 1; j > i; j--) {
					if (list.get(j).getNumber().equals(list.get(i).getNumber())) {
						list.remove(j);
					}
				}
			}
			setMeetList(list);
		}
	}

	/**
	 * One tile in fl_member: either a member (number, name, umid) or, after setLast, the add tile.
	 */
	public class Editable {
		public CircularImageView member_icon;
		public String number;
		public String name;
		public TextView tv_del;
		public View v;
		public int umid;
		public boolean canDelete = true;
		public boolean isLast = false;
		Context context;

		public Editable(Context context) {
			this.context = context;
			init();
		}

		/**
		 * The add tile can never be deleted; tapping it opens the picker instead.
		 */
		public void setLast() {
			this.member_icon.setImageResource(R.drawable.add_circle_member);
			isLast = true;
			canDelete = false;
		}

		private void init() {
			v = LayoutInflater.from(context).inflate(R.layout.voip_meet_item, null);
			tv_del = (TextView) v.findViewById(R.id.tv_del);
			member_icon = (CircularImageView) v.findViewById(R.id.member_icon);
			// The delete label stays hidden; a tap anywhere on a deletable tile removes it at
			// once.
			tv_del.setVisibility(View.GONE);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLast) {
						Intent i = new Intent(context, AddVoIpMainActivity.class);
						// The picker receives the current list so it can show who is already in.
						i.putExtra("list", list);
						startActivityForResult(i, RESULT_YES);
					} else {
						if (canDelete) {
							delete(v);
							tv_count.setText(list.size() + "/10");
						}
					}
				}
			});
		}

		/**
		 * Finds the tile by its view, removes the first bean with the same phone from list and the
		 * tile from data, and always removes the view from fl_member. The break after the removal
		 * avoids ConcurrentModificationException.
		 */
		public void delete(View v) {
			Editable removeItem = null;
			for (Editable b : data) {
				if (v.equals(b.v))
					removeItem = b;
			}
			if (removeItem != null) {
				MeetMemberBean bean = new MeetMemberBean();
				bean.setName(removeItem.name);
				bean.setNumber(removeItem.number);
				bean.setUmid(removeItem.umid);
				for (MeetMemberBean b : list) {
					if (b.getNumber().equals(bean.getNumber())) {
						list.remove(b);
						break;
					}
				}
				data.remove(removeItem);
			}
			fl_member.removeView(v);
		}
	}

	/**
	 * Skips a bean whose number already has a tile. Icons use the cached bitmap when one exists,
	 * or else text: the last two digits of the number when the name is empty, or
	 * StringToolKit.getLastWord of the name. The background is chosen by rand % 6; for example, an
	 * empty name and a number ending in 7 give 7 % 6 = 1, so ran02. With a name, rand is the char
	 * code of its last character.
	 */
	public void add(MeetMemberBean bean) {
		boolean isExist = false;
		for (Editable sea : data) {
			if (sea.number.equals(bean.getNumber())) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			Editable ea = new Editable(context);
			ea.umid = bean.getUmid();
			ea.number = bean.getNumber();
			ea.name = bean.getName();
			// The user's own tile cannot be deleted.
			if (staff.getUmid() == ea.umid) {
				ea.canDelete = false;
			}
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(ea.umid);
			if (bm != null) {
				ea.member_icon.setImageBitmap(bm);
			} else {
				if (bean.getName().equals("")) {
					ea.member_icon.setTextSize(30);
					ea.member_icon
							.setText(bean.getNumber().substring(bean.getNumber().length() - 2, bean.getNumber().length()));
				} else {
					ea.member_icon.setText(StringToolKit.getLastWord(bean.getName()));
				}
				int rand = 0;
				String name = bean.getName();
				int length = name.toCharArray().length;
				if (length == 0) {
					rand = Integer.parseInt(
							bean.getNumber().substring(bean.getNumber().length() - 1, bean.getNumber().length()));
				} else {
					rand = name.toCharArray()[length - 1];
				}
				switch (rand % 6) {
				case 0:
					ea.member_icon.setImageResource(R.drawable.ran01);
					break;
				case 1:
					ea.member_icon.setImageResource(R.drawable.ran02);
					break;
				case 2:
					ea.member_icon.setImageResource(R.drawable.ran03);
					break;
				case 3:
					ea.member_icon.setImageResource(R.drawable.ran04);
					break;
				case 4:
					ea.member_icon.setImageResource(R.drawable.ran05);
					break;
				case 5:
					ea.member_icon.setImageResource(R.drawable.ran06);
					break;
				default:
					ea.member_icon.setImageResource(R.drawable.ran01);
					break;
				}
			}
			// Drop the trailing "add" item, append the member, then re-add the "add" item at the end
			fl_member.removeViewAt(data.size());
			data.add(ea);

			fl_member.addView(ea.v);
			Editable lastitem = new Editable(context);
			lastitem.setLast();
			fl_member.addView(lastitem.v);
		}

	}

	@Override
	public void OnVoIpMeetListenerResponse(int status, int orgid, int umid, int action, String content) {
		// Only a reply with status 4000 to action 1001, the create request sent by the start
		// button, starts the join: it sends action 1002 with the whole member list and the reply's
		// content.
		if (status == 4000 && action == 1001) {
			MyApp.myApp.VoIpMeet.sendJoinInVoIpMeetRequest(1002, list, content);
		}
	}
}
