/*
 * Shows the invite-review records stored in the local database, ordered by type ascending, and
 * reloads them when message 1 reaches hd.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.InvitePeopleListAdapter;
import cn.beldano.enterprise.db.bean.InvitePeopleReviewBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.List;

/** 用户列表 */
public class InvitePeopleListActivity extends BaseActivity{
	/**
	 * Holds the current instance only between onResume and onPause; initview relies on onCreate
	 * having set it first.
	 */
	public static InvitePeopleListActivity		act	;
	private TitlePanel titlePanel;
	private List<InvitePeopleReviewBean> list;
	private InvitePeopleListAdapter adapter;
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_people_list);
		act=this;
		list=MyApp.db.findAll(InvitePeopleReviewBean.class, "type asc");
		initview();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		act=this;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act=null;
	}
	private void initview() {
		titlePanel = new TitlePanel(act) ;
		titlePanel.setTtile("人员审核");
		listView=(ListView) findViewById(R.id.lv_invitelist);
		// With no records the adapter stays null, so the list is empty until a refresh creates an
		// adapter.
		if(list!=null && list.size()>0){
		adapter=new InvitePeopleListAdapter(list, act);
		}
		listView.setAdapter(adapter);
	}

	 public Handler hd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				        // Re-reads the table; an existing adapter gets the new list, otherwise the
				        // first adapter is created here.
				        list=MyApp.db.findAll(InvitePeopleReviewBean.class, "type asc");
						if(adapter!=null){
						adapter.setList(list);
						adapter.notifyDataSetChanged();
						}else{
						adapter=new InvitePeopleListAdapter(list, act);
						listView.setAdapter(adapter);
						}
				break;
		    }
	    }

    };

}
