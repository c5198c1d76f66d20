/*
 * Lets the user pick members of one circle and starts a video meeting with them. onCreate reads
 * the circle's members from CircleMemberDB using the "circleid" intent extra and hands them to the
 * list adapter. Selections live in the public selectedChids map, which is never written in this
 * class. The confirm button turns that map into umids, drops the user's own umid, allows at most 3
 * others, then opens VideoMeetRoomActivity and asks the live module to create the meeting, both
 * with the same random room id.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.VideoMeetByCircleSelectAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class VideoMeetByCircleSelect extends BaseActivity {

	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
	 * screen is in front.
	 */
	public static VideoMeetByCircleSelect act;
	public TitlePanel tp;
	private ListView lv_list;
	private VideoMeetByCircleSelectAdapter adapter;
	private int circleid;
	private List<Object> list;
	private CircleMemberDB cmdb;
	private ArrayList<StaffInfoBean> stafficonlist;
	/**
	 * Only the values are read here, and each one contributes its umid to the meeting.
	 */
	public HashMap<Integer, CircleMember> selectedChids = new HashMap<>(64);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_video_meet_bycircle);
		act = this;
		cmdb = new CircleMemberDB(act);
		// A missing extra yields 0, which skips the query; list then stays null, no adapter is set
		// and the list is empty.
		circleid = getIntent().getIntExtra("circleid", 0);
		if (circleid != 0) {
			cmdb.open();
			list = cmdb.queryMemberByCircleID(circleid + "");
			cmdb.close();
		}
		tp = new TitlePanel(act);
		lv_list = (ListView) findViewById(R.id.list);
		if (list != null) {
			adapter = new VideoMeetByCircleSelectAdapter(list, context);
			lv_list.setAdapter(adapter);
		}
		tp.setTtile("请选择参与人员");
		tp.right.setText("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Integer> selectedCount = getUmidList();
				// A null result from getUmidList means nothing is selected, so it goes to the same
				// prompt as an empty list.
				if (selectedCount != null && selectedCount.size() != 0) {
					for (Integer i:selectedCount) {
						// The user's own umid is removed so the limit counts only other people;
						// the break matters because removing inside a for-each and iterating on
						// would throw ConcurrentModificationException.
						if (i == umid) {
							selectedCount.remove(i);
							break;
						}
					}
					// For example, 4 selected including oneself become 3 after the removal and
					// pass; 4 others are rejected.
					if (selectedCount.size()>3){
						UIToolKit.showToastShort(act,"最多只能选择3人");
						return;
					}
					// The upper-cased UUID is both the extra for the room screen and the id passed
					// to createvideomeet.
					String roomid = UUID.randomUUID().toString().toUpperCase();
					Intent intent = new Intent(context, VideoMeetRoomActivity.class);
					intent.putExtra("roomid", roomid);
					startActivity(intent);
					MyApp.myApp.live.createLive.createvideomeet(umid, roomid, selectedCount);
					finish();
				}else {
					UIToolKit.showToastShort(act, "请选择参会人员");
				}
			}
		});
	}

	/**
	 * Returns null rather than an empty list when nothing is selected, so callers must check for
	 * null.
	 */
	private List<Integer> getUmidList() {
		List<Integer> list=new ArrayList<>();
		if(selectedChids.size()<1)
			list=null;
		else{
			for(CircleMember b : selectedChids.values()){
				list.add(b.getUserumid());
			}
		}
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
