/*
 * Shows one circle's details, taken from the serialized CircleBean in the "circleBean" extra, and
 * lets the user quit the circle or open member management. The activity registers itself under the
 * key "Circle_Board" with three protocol objects on MyApp. Their callbacks post Messages to
 * handler, so view updates run on the thread that created the activity. activeBoard works as a
 * live flag: onPause and the back button clear it, and handler drops messages while it is null.
 * onResume uses the same flag to reload the circle from CircleDB and rebuild the view after any
 * pause.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.adapter.CircleMenuAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.protocol.circle.Protocol_CancleCircle;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_QuitCircle;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.InfoDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.List;

/*
 * 圈子面板界面
 */
public class Circle_Board extends Activity implements Protocol_QuitCircle.EventHandler,Protocol_GetOneCircleAllMember.EventHandler,Protocol_CancleCircle.EventHandler
{
	TitlePanel titleBar;
	TextView iconView;//图标
	TextView nameView;//名称
	TextView idView;
	TextView countView;//群人数
	TextView addToContactView;
	CheckBox addToContactBox;
	ListView menuList;
	Button boardButton;
	CircleMenuAdapter menuAdapter;
	
	MyApp app;
	CircleMemberDB circleStore;
	int cancelledCircleId;
	
	Context context = this;
	/**
	 * Labels for the two-row menu used when userType is not 0; refreshView and refreshMenu add the
	 * values in the same order, name then member count.
	 */
	String[] memberMenuItems =  new String[]{"圈子名称","成员管理"};
	/**
	 * Single-row label used when userType is 0, paired with the creator's name.
	 */
	String[] ownerMenuItems = new String[]{"创建人"};
	CircleDB circleCache;
	
	CircleBean circleBean = null;
	/**
	 * Creator read from CircleMemberDB with the flag 1; it is null until found locally or after a
	 * member fetch.
	 */
	CircleMember member = null;//创建人
	/**
	 * Read from the CircleBean: 0 selects the creator menu and the quit label, and any other value
	 * selects the name/count menu with member management.
	 */
	int userType = 0;
	/**
	 * Non-null only from creation, or a reload in onResume, until the next onPause, back press or
	 * destroy; both handler and onResume test it.
	 */
	Circle_Board activeBoard = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_board);
		
		app = (MyApp) this.getApplication();
		// Registered before initViews, which may already send a member request from refreshView.
		app.canclecircle.ehMap.put("Circle_Board", this);
		app.getcirclemember.ehMap.put("Circle_Board", this);
		app.quitcircle.ehMap.put("Circle_Board", this);
		circleCache = new CircleDB(context);
		
		// The next line dereferences this, so the caller must pass a CircleBean under
		// "circleBean".
		circleBean = (CircleBean)getIntent().getSerializableExtra("circleBean");
		userType = circleBean.getUserType();
		// Marks the board live, so the first onResume after creation skips the reload from
		// CircleDB.
		activeBoard = this;
		initViews();
	}
	
	
	private void initViews()
	{
		Logger.debug("name" + circleBean.getCircleName() + " userType:" + userType);
		circleStore = new CircleMemberDB(context);
		titleBar = new TitlePanel(this);
		titleBar.setTtile("圈子管理");
		titleBar.right.setVisibility(View.GONE);
		
		titleBar.left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing the flag first makes handler ignore any reply that lands before the
				// activity is gone.
				activeBoard = null;
				Circle_Board.this.finish();
			}
			
		});
		
		iconView = (TextView) findViewById(R.id.circle_icon);
		nameView = (TextView) this.findViewById(R.id.circle_name);
		idView = (TextView) this.findViewById(R.id.circle_id);
		countView = (TextView) this.findViewById(R.id.circle_count);
		addToContactView = (TextView) this.findViewById(R.id.addtocontact);
		addToContactBox = (CheckBox) this.findViewById(R.id.addtocontact_cb);
		addToContactView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The label toggles the checkbox, so tapping either one changes the same state.
				addToContactBox.setChecked(!addToContactBox.isChecked());
			}
			
		});

		menuList = (ListView)findViewById(R.id.list_menu);
		// A transparent cache hint keeps the list background from turning a solid colour while
		// scrolling.
		menuList.setCacheColorHint(0);
		
		boardButton = (Button) findViewById(R.id.board);
		refreshView();
	}


	public void refreshView()
	{
		if (userType == 0)
		{
			// Looks up the creator locally first. Only when none is stored does it request the
			// whole member list; the reply arrives in onGetAllCircleMember and later fills the
			// creator row through refreshMenu.
			circleStore.open();
			member = circleStore.queryCircleCreater(circleBean.getCircleid(), 1);
			circleStore.close();
			String owner = "";
			if (member != null)
			{
				owner = member.getName();
			}
			else
			{
				try
				{
					app.getcirclemember.getAllCircleMember(0, circleBean.getCircleid(), 0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			menuAdapter = new CircleMenuAdapter(context, ownerMenuItems);
			// owner stays "" when no creator is stored, so the row shows an empty value until the
			// fetch completes.
			menuAdapter.items.add(owner);
		}
		else
		{
			menuAdapter = new CircleMenuAdapter(context, memberMenuItems);
			menuAdapter.items.add(circleBean.getCircleName());
			menuAdapter.items.add(circleBean.getUsercount() + "人");
		}
		menuList.setAdapter(menuAdapter);
		
		
		// Only userType 0 relabels the button; the click handler below shows the quit dialog for
		// every user type.
		if (userType == 0)
		{
			boardButton.setText("退出圈子");
		}
		nameView.setText(circleBean.getCircleName());
		countView.setText("成员: " + circleBean.getUsercount());
		idView.setText("圈号: " + circleBean.getCircleid());
		iconView.setText(typeName(circleBean.getCircletype()));
		
		
		boardButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// 退出圈子
				InfoDialog dialog = new InfoDialog(context);
				dialog.setListener(new InfoDialog.OnDlgButtonClick()
				{
					@Override
					public void onClick()
					{
						try
						{
							// Visible feedback for a quit comes only from the messages posted by
							// onCancleCircle, because onQuitCircle just prints its arguments. If
							// this call throws, the failure toast is shown directly instead.
							app.quitcircle.quitCircle(0, circleBean.getCircleid());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(context, "退出圈子失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialog.setAction(R.drawable.dlg_icon_warn, "确定", "退出圈子？", true, "退出", "返回", null, null,
						null, null, null, null);
				dialog.show();
			}
		});
		
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, 
					int position, long id)
			{
				// Only the member menu's second row (position 1, member management) reacts. It
				// passes the circle id and list version that Circle_MemberBoard reads back from
				// its intent.
				if (userType != 0) 
				{
					if (position == 1)
					{
						// 成员管理
						Intent i = new Intent(context, Circle_MemberBoard.class);
						i.putExtra("circleId",circleBean.getCircleid());
						i.putExtra("version", circleBean.getVersion());
						startActivity(i);
					}
				}
				
			}
		});
		
	}
	
	
	
	
	
	/**
	 * Maps the circle type code to its label; codes outside 0 to 4 keep the default, so type 7
	 * yields "团体", the same as 0.
	 */
	public String typeName(int type)
	{
		String name = "团体";
		switch(type)
		{
		case 0:
			name = "团体";
			break;
		case 1:
			name = "家人";
			break;
		case 2:
			name = "同学";
			break;
		case 3:
			name = "朋友";
			break;
		case 4:
			name = "同事";
			break;
		}
		return name;
	}
	
	
	@Override
	public void onQuitCircle(int reqType, int result, int circleID, int operationType, int extra,String userListVersion)
	{
		System.out.println("result:" + result + " circleId:" + circleID);
		
	}

	@Override
	protected void onDestroy()
	{
		app.canclecircle.ehMap.remove("Circle_Board");
		app.getcirclemember.ehMap.remove("Circle_Board");
		app.quitcircle.ehMap.remove("Circle_Board");
		activeBoard = null;
		super.onDestroy();
	}
	@Override
	protected void onResume()
	{
		app.canclecircle.ehMap.put("Circle_Board", this);
		app.getcirclemember.ehMap.put("Circle_Board", this);
		app.quitcircle.ehMap.put("Circle_Board", this);
		super.onResume();
		
		// True after any pause, since onPause clears the flag. The circle is then re-read from
		// CircleDB by its id, so the header and menu show the stored copy rather than the
		// intent's.
		if (activeBoard == null)
		{
			circleCache.open();
			circleBean = circleCache.queryOneCircleByCircleId(circleBean.getCircleid());
			circleCache.close();
			activeBoard = this;
			refreshView();
		}
	}

	@Override
	protected void onPause()
	{
		app.canclecircle.ehMap.remove("Circle_Board");
		app.getcirclemember.ehMap.remove("Circle_Board");
		app.quitcircle.ehMap.remove("Circle_Board");
		// From here until the next resume, handler discards incoming results instead of showing
		// them.
		activeBoard = null;
		super.onPause();
	}


	@Override
	public void onGetAllCircleMember(int reqType, List<Object> users,
			int circleId, int userListVersion)
	{
		// Only reqType 0 replies are handled. The circle's stored members are replaced wholesale
		// by the new list, and the creator is re-read before handler rebuilds the menu.
		if (reqType == 0)
		{
			circleStore.open();
			circleStore.deleteOneCircleData(circleId);
			if (users.size() > 0)
			{
				circleStore.insertMoreData(users);
			}
			member = circleStore.queryCircleCreater(circleBean.getCircleid(), 1);
			circleStore.close();
			Message m = handler.obtainMessage();
			m.arg1 = 2;
			m.sendToTarget();
		}		
	}
	final void refreshMenu()
	{
		// With no creator found, the rows are kept as they are and only redrawn.
		if (member != null)
		{
			// The test is below 1, not equal to 0, so a negative userType gets the creator row
			// here.
			if (userType < 1) 
			{
				menuAdapter.items.clear();
				menuAdapter.items.add(member.getName());
			}
			else
			{
				menuAdapter.items.clear();
				menuAdapter.items.add(circleBean.getCircleName());
				menuAdapter.items.add(circleBean.getUsercount() + "人");
			}
		}
		menuAdapter.notifyDataSetChanged();
	}
	
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Messages arriving while activeBoard is null are dropped, so a result received during
			// a pause is never shown.
			if (activeBoard != null)
			{
				// arg1 codes: 2 means the member list was updated, 3 means the circle was left (a
				// dialog, then finish on confirm), and 4 or 5 means a failure toast.
				if (msg.arg1 == 2)
				{
					// 成员列表已更新
					refreshMenu();
				}
				else if (msg.arg1 == 3)
				{
					// 已退出圈子
					InfoDialog dialog = new InfoDialog(context);
					dialog.setListener(new InfoDialog.OnDlgButtonClick()
					{
						@Override
						public void onClick()
						{
							activeBoard = null;
							Circle_Board.this.finish();
						}
					});
					dialog.setAction(R.drawable.dlg_icon_success, "圈子退出", "已经退出圈子", true, "确定", "返回", null,null, 
							null, null, null, null);
					dialog.show();
				}
				else if (msg.arg1 == 4 || msg.arg1 == 5)
				{
					Toast.makeText(context, "退出圈子失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	
	
	@Override
	public void onCancleCircle(int reqType, int result, int circleID,
			int version, String reason)
	{	
		Logger.info("circle_board onCancleCircle result:" + result + " circleid:" + circleID);
		handler.removeMessages(6);
		if (reqType == 0)
		{
			// Result 0 posts arg1 3, 1 posts 4 and 2 posts 5; any other result posts nothing, so
			// the user sees no feedback.
			switch (result)
			{
			case 0:
				{	
					cancelledCircleId = circleID;
					Message m = handler.obtainMessage();
					m.arg1 = 3;
					m.sendToTarget();
				}
				break;
			case 1:
				{
					Message m = handler.obtainMessage();
					m.arg1 = 4;
					m.sendToTarget();
				}
				break;
			case 2:
				{
					Message m = handler.obtainMessage();
					m.arg1 = 5;
					m.sendToTarget();
				}
				break;
			}
		}		
		
	}
	
}
