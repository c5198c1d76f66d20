/*
 * Lists the plans of the current orgid that have type 1, newest lasteditdate first, and opens them
 * read-only. The activity asks for the viewable plans on creation and re-reads the database on
 * every resume. loadData posts the rows as message 0 to hd, which fills or updates the adapter.
 * Unlike the other two lists it registers no manager listener and offers no delete, so message 1
 * is never sent by the shown code.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.ProjectPlanLookAdapter;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail;
import cn.beldano.umlxe.R;

import java.util.List;

public class ProjectPlanLookActivity extends BaseActivity {
	
	public static ProjectPlanLookActivity act = null;
	
	private ListView lv_look;
	
	private ProjectPlanLookAdapter adapter;
	private List<LXProjectPlanBean> data;
	private TitlePanel tp;
	
	private Runnable loadData = new Runnable() {

		@Override
		public void run() {
			// 从数据库加载数据
			List<LXProjectPlanBean> loaded = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "orgid="+orgid+" and type=1", "lasteditdate desc");
			hd.obtainMessage(0, loaded).sendToTarget();
		}
	};
	public Handler hd = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://开始刷新  list
				data = (List<LXProjectPlanBean>) msg.obj;
				if(adapter!=null){
					adapter.setData(data);
					adapter.notifyDataSetChanged();
				}
				else{
					adapter = new ProjectPlanLookAdapter(context, data);
					lv_look.setAdapter(adapter);
				}
				break;
			case 1: 
				ThreadPool.runMethod(loadData);
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_projectplanlook);
		// act must be assigned before initview, because TitlePanel is built from it.
		act = this;
		initview();
		setAction();
		app.projectplan.getMyviewplan.getMyViewPlan();//请求可查阅项目列表
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// A plan deleted or changed on a screen opened from here shows as it is now stored.
		ThreadPool.runMethod(loadData);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}
	
	private void setAction() {
		
		lv_look.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				LXProjectPlanBean bean = data.get(position);
				Intent edit = new Intent(context,LXActivityProjectPlanDetail.class);
				// Every row opens as Reader, whoever created it. projectType is taken from the
				// bean's type, which is 1 for every row this query returns.
				edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Reader);
				edit.putExtra("id", bean.getProjectid());
				edit.putExtra("projectType", bean.getType());
				context.startActivity(edit);
			}
		});
		
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("可查阅");
		lv_look = (ListView) findViewById(R.id.lv_look);
		tp.rightImg.setBackgroundResource(R.drawable.x_bg_btn_more);
		ThreadPool.runMethod(loadData);
	}
	
}
