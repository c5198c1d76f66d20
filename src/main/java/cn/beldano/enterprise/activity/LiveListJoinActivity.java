/*
 * Lists live broadcasts created by other users (createumid not equal to umid, edittype other than
 * 2) from the local database, and opens LiveRoomActivity for a tapped live that has started. The
 * list is built once in onCreate and not refreshed afterwards.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.LiveListJoinAdapter;
import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class LiveListJoinActivity extends BaseActivity {

	public static LiveListJoinActivity act;
	private TitlePanel tp;
	private ListView lv_live;
	private List<LiveDetailBean> list;
	private LiveListJoinAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_list_join);
		act = this;
		initview();
		setAction();
	}
	
	private void setAction() {
		lv_live.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entry needs the live time reached (now in millis at or past livedate as parsed
				// by String2long) and a status other than 2. An ended live is ignored with no
				// message, while a tap before the start time shows a toast.
				LiveDetailBean bean = list.get(position);
				if (System.currentTimeMillis() >= StringToolKit.String2long(bean.getLivedate())) {
					if (bean.getStatus() != 2) {
						Intent live= new Intent(act, LiveRoomActivity.class);
						Bundle bd = new Bundle();
						bd.putSerializable("livebean", bean);
						live.putExtras(bd);
						startActivity(live);
					}
				}else {
					UIToolKit.showToastShort(act, "直播时间没到，不能进入");
				}
			}
		});
	}
	
	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("我创建的");
		lv_live = (ListView) findViewById(R.id.lv_live);
		list = MyApp.db.findAllByWhere(LiveDetailBean.class, "createumid <>" + umid + " and edittype <> 2");
		// With no rows, neither an adapter nor an empty view is set, so the list stays blank.
		if (list != null && list.size() > 0) {
			adapter = new LiveListJoinAdapter(act, list);
			lv_live.setAdapter(adapter);
		}
	}
	
	

}
