/*
 * Shows the organisation's CRM labels from the local database in a swipe-to-delete list and
 * returns the user's label selection to the screen that opened it. onResume starts thread01 to
 * read all labels on a pool thread, and the handler rebuilds the adapter on the main thread when
 * message 2 arrives. Adding through the footer dialog or deleting through the swipe menu sends a
 * request to the server. onManageCrmLabelResponse mirrors each successful change into the local
 * table and triggers a reload through message 1. The listener is registered under the simple class
 * name in onResume and removed in onPause, so responses are handled only while the screen is in
 * the foreground.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.beldano.enterprise.adapter.SelectTagAdapter;
import cn.beldano.enterprise.db.bean.CrmLableBean;
import cn.beldano.enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.enterprise.protocol.crm.Protocol_GetCrmAndLable;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmLabel;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.CrmTagDialog;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmLableAdapter;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectTagActivity extends BaseActivity implements 
							View.OnClickListener,Protocol_ManageCrmLabel.ManageCrmLabelListener,Protocol_GetCrmAndLable.GetCrmAndLableListener{
	private SelectTagAdapter adapter;
	private RelativeLayout rl_all;
	private SwipeMenuListView lv_taglist;
	private View v;
	private ArrayList<CrmLableBean> list;//显示总list
	private TitlePanel tp;
	public static SelectTagActivity act;
	private CrmTagDialog dialog;
	private CrmLableBean bean;
	private ArrayList<CrmLableNoAndLableName> nonamelist;//编辑过的list
	private int FromActivity;//判断从哪里跳转到此界面
	private HashMap<String, Object> map;
	private MyApp app = new MyApp();
	/**
	 * Key under which this activity registers itself in both protocol event maps; it is set in
	 * onCreate before onResume uses it.
	 */
	private String clsName = null;

	public Handler hd = new Handler(){
		public void handleMessage(Message msg) {
			// Message 1 rereads the database in the background; message 2 runs on the main thread
			// and installs a fresh adapter over the current list and nonamelist.
			switch (msg.what) {
			case 1:{
				// Dropping queued duplicates means several quick changes cause only one reload.
				removeMessages(1);
				ThreadPool.runMethod(thread01);
			}
			   break;
			case 2:{
				removeMessages(2);
				if (adapter!=null) {
					adapter = new SelectTagAdapter(list, context,nonamelist);
					lv_taglist.setAdapter(adapter);
				}else {
					adapter = new SelectTagAdapter(list, context,nonamelist);
					lv_taglist.setAdapter(adapter);
				}
			}
			   break;
            default:
                break;
			}
		};
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This empty list is replaced by getData with whatever the "list" extra holds, which is
        // null if the extra is absent.
        nonamelist = new ArrayList<CrmLableNoAndLableName>();
        bean = new CrmLableBean();
        setContentView(R.layout.activity_enterprise_selecttag);
        clsName = this.getClass().getSimpleName();
        act = this;
        // The order matters: getData must run before the adapter is built, and initview must
        // create tp, lv_taglist and rl_all before setlistToRightDel and setAction attach listeners
        // to them.
        getData();
        initview();
        setlistToRightDel();
        setAction();
    }

    private void getData(){
        nonamelist = (ArrayList<CrmLableNoAndLableName>) getIntent().getSerializableExtra("list");
        FromActivity = getIntent().getIntExtra("from", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so changes made while the screen was hidden are
        // picked up.
        ThreadPool.runMethod(thread01);
        addProtocol();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeProtocol();
    }

    private void removeProtocol(){
        app.enterprise.manageCrmLabel.event.remove(clsName);
        app.enterprise.getCrmAndLable.event.remove(clsName);
    }

    private void addProtocol(){
        app.enterprise.manageCrmLabel.event.put(clsName, this);
        app.enterprise.getCrmAndLable.event.put(clsName, this);
    }

	/**
	 * Converts density-independent pixels to pixels for the current screen; for example, 90 dp at
	 * density 2.0 gives 180 px.
	 */
	private int dp2px(int dp) {
	      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
	    		  getResources().getDisplayMetrics());
	      }
	
	private void setlistToRightDel(){
		//添加右滑出现自定义删除
		SwipeMenuCreator  creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(SelectTagActivity.this);
	            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F,0x25)));
	            deleteItem.setWidth(dp2px(90));
	            deleteItem.setTitle("删除");
	            deleteItem.setTitleSize(14);
	            deleteItem.setTitleColor(Color.WHITE);
	            deleteItem.setIcon(R.drawable.del_icon_normal);
	            menu.addMenuItem(deleteItem);
			}
		};
		lv_taglist.setMenuCreator(creator);
		
		lv_taglist.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The position is looked up in list, which is the same list the adapter was last
				// built from.
				CrmLableBean bean = list.get(position);
                switch (index) {
                case 0:// delete
                	// The last argument 2 marks a delete of this label number; the local row is
                	// removed only later, in onManageCrmLabelResponse, when the server reports
                	// success.
                	app.enterprise.manageCrmLabel.sendManageCrmLableRequest(umid, orgid, bean.getLableno(),
                                0, "", 2);
                    break;
                default:
                    break;
                }
                // Returning false lets the list close the swipe menu itself.
                return false;//false表示底层自动处理滑动事件
			}
		});
		
		lv_taglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				
			}
		});
		
		lv_taglist.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			
			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}
			
			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});
	}
	
	//设置按钮监听
	private void setAction(){
		tp.right.setOnClickListener(this);
		rl_all.setOnClickListener(this);
	}
	
	private void initview(){
		tp = new TitlePanel(act);
		tp.setTtile("标签");
		tp.setRightTitle("确定");
		lv_taglist = (SwipeMenuListView) findViewById(R.id.lv_taglist);
		//设置ListView的footview
		v = LayoutInflater.from(context).inflate(R.layout.crm_foot_tag, null);
		rl_all = (RelativeLayout) v.findViewById(R.id.rl_all);
		// The footer holds rl_all, whose click opens the dialog for adding a label.
		lv_taglist.addFooterView(v);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rl_all) {
			dialog = new CrmTagDialog(context);
			final EditText editText = dialog.getEditText();
			dialog.setOnPositiveListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOnNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name must be non-empty and at most 6 characters. Only then is it kept in
					// the field bean, because the response handler copies the name from there.
					if (editText.getText().toString().equals("")) {
						UIToolKit.showToastShort(context, "输入不能为空");
					}else if (editText.getText().toString().length()>6) {
						UIToolKit.showToastShort(context, "输入不能超过6个字");
					}else{
						bean.setLablename(editText.getText().toString());
						// An empty label number with type 0 requests creation of a label named by
						// the input.
						app.enterprise.manageCrmLabel.sendManageCrmLableRequest(umid, orgid, "", 0,
								 editText.getText().toString(), 0);
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		} else if (id == R.id.titlebar_right_button) {
				Intent intent = new Intent();
				// Values 0, 1 and 2 pick the caller to return to; any other value leaves the
				// intent without a target class, but the result is still set.
				if (FromActivity==0) {
					intent.setClass(context, AddCrmFromInput.class);
				}else if(FromActivity==1){
					intent.setClass(context, EditCrmMemberActivity.class);
				}else if (FromActivity==2) {
					intent.setClass(context, AddCrmFromScan.class);
				}
				if(adapter!=null){
					// The adapter's current selection replaces the list that came in, so edits
					// made in the list are what gets returned.
					nonamelist = adapter.GetLablenoAndLablename();
				}
				intent.putExtra("nonamelist", nonamelist);
				// Result code 1 and the "nonamelist" extra are what the calling screen reads back.
				setResult(1, intent);
				finish();
		}
	}
	
	Thread thread01 = new Thread(){
		public void run() {
			OrgCrmLableAdapter orgCrmLableAdapter = new OrgCrmLableAdapter(context);
			orgCrmLableAdapter.open();
			// The result replaces list wholesale; message 2 then rebinds the view to it.
			list = orgCrmLableAdapter.QueryAllLable();
			orgCrmLableAdapter.close();
			hd.sendEmptyMessage(2);
		}
	};
	
	Thread thread02 = new Thread(){
		public void run() {
			// Each database step holds app.crmLock so that other writers of the label table cannot
			// interleave with the wipe and the reinserts.
			synchronized (app.crmLock) {
			OrgCrmLableAdapter orgCrmLableAdapter2 = new OrgCrmLableAdapter(context);
			orgCrmLableAdapter2.open();
			orgCrmLableAdapter2.deleteall();
			orgCrmLableAdapter2.close();
			}
			for (int i = 0; i < list.size(); i++) {
				synchronized (app.crmLock) {
					OrgCrmLableAdapter orgCrmLableAdapter = new OrgCrmLableAdapter(context);
					orgCrmLableAdapter.open();
					orgCrmLableAdapter.insertData(orgid,list.get(i).getLableno(), list.get(i).getLablename(), 
							list.get(i).getEditdate(),list.get(i).getEditdate(),0);
					orgCrmLableAdapter.close();
				}
			}
			hd.sendEmptyMessage(2);
		};
	};

	@Override
	public void onManageCrmLabelResponse(int umid, int result, int orgid, CrmLableBean bean) {
		if (result==0) {
			// The response bean does not carry the name used for a create, so the name saved when
			// the add dialog was submitted is copied in before the insert.
			bean.setLablename(this.bean.getLablename());
			// The edit type chooses the local action: 0 inserts the new label and 2 deletes it by
			// number; other types, or a non-zero result, change nothing.
			switch (bean.getEdittype()) {
			case 0:
				synchronized (MyApp.myApp.crmLock) {
					OrgCrmLableAdapter orgCrmLableAdapter = new OrgCrmLableAdapter(context);
					orgCrmLableAdapter.open();
					orgCrmLableAdapter.insertData(orgid, bean.getLableno(), bean.getLablename(),
							bean.getEditdate(), bean.getEditdate(), bean.getEdittype());
					orgCrmLableAdapter.close();
				}
			// Message 1 runs thread01 again so the list shows the updated table.
			hd.sendEmptyMessage(1);//数据重新获取
				break;
			case 2:
				synchronized (MyApp.myApp.crmLock) {
					OrgCrmLableAdapter orgCrmLableAdapter = new OrgCrmLableAdapter(context);
					orgCrmLableAdapter.open();
					orgCrmLableAdapter.deleteLable(bean.getLableno());
					orgCrmLableAdapter.close();
				}
			hd.sendEmptyMessage(1);
				break;
			}
		}
	}

	@Override
	public void OnGetCrmAndLableResponse(int umid, int result, int orgid,
			double lastdate, String userid,ArrayList<CrmLableBean> list) {
		
	}
	
}
