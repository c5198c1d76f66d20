/*
 * Lists the members of one circle, chosen by the "circleId" and "version" intent extras, and
 * switches the list between browse, edit and delete modes. Members come from CircleMemberDB. When
 * the stored list is empty, a fetch is sent; its reply replaces the stored rows before handler
 * reloads them. The activity is registered with the member-fetch and member-repair protocols under
 * "Circle_MemberBoard" only while resumed, and onResume rebuilds every view through initViews.
 * Protocol callbacks post Messages to handler, which shows toasts or dialogs, returns to mode 1
 * and refreshes the adapter.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.um3.adapter.MemberAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.ContactInput;
import cn.beldano.um3.ui.view.InfoDialog;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.PopupMenu.MenuBean;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/*圈子成员列表
 */
public class Circle_MemberBoard extends Activity implements Protocol_GetOneCircleAllMember.EventHandler, Protocol_RepairCircleMember.EventHandler
{
	TitlePanel titleBar;
	/**
	 * Rebuilt along with the title bar on every resume.
	 */
	PopupMenu actionMenu;
	
	ListView memberList;
	MemberAdapter memberAdapter;
	InfoDialog dialog;
	
	MyApp app;
	CircleMemberDB circleStore;
	
	/**
	 * 0 when the extra is missing; initViews then skips the local lookup.
	 */
	int circleId; //当前圈号
	/**
	 * Passed to the fetch request unchanged; nothing here updates it from a reply.
	 */
	int version; //成员列表版本号
	Context context = this;
	
	/**
	 * Backs the adapter. The click handlers index into this field, while onGetAllCircleMember and
	 * reloadMembers reassign it.
	 */
	List<Object> members = new ArrayList<Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_member_board);
		
		app =(MyApp) this.getApplication();
		circleStore = new CircleMemberDB(this);
		
		circleId = getIntent().getIntExtra("circleId", 0);
		version = getIntent().getIntExtra("version",0);

	}
	
	
	
	private void initViews()
	{
		titleBar = new TitlePanel(this);	
		List<MenuBean> mis = new ArrayList<MenuBean>();
		MenuBean cb_tel_save = new MenuBean(R.drawable.cb_1, "通讯录添加");
		MenuBean add_friend = new MenuBean(R.drawable.cb_2, "新增好友");
		MenuBean edit_friend = new MenuBean(R.drawable.cb_3, "编辑好友");
		MenuBean delete_friend = new MenuBean(R.drawable.cb_4, "删除好友");
		mis.add(cb_tel_save);
		mis.add(add_friend);
		mis.add(edit_friend);
		mis.add(delete_friend);
		actionMenu = new PopupMenu(context, mis);
		actionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// Items 0 and 1 have no action here; only edit and delete change the mode.
				if (index == 2) // 编辑好友
				{
					setMode(2);
				}
				else if (index == 3) // 删除好友
				{
					setMode(3);
				}
			}
		});
		memberList = (ListView)findViewById(R.id.list);
		memberList.setCacheColorHint(0);
		// An empty stored list triggers a full fetch with the intent's version, and the reply
		// arrives in onGetAllCircleMember.
		if (circleId > 0)
		{
			circleStore.open();
			members = circleStore.queryMemberByCircleID(String.valueOf(circleId));
			circleStore.close();
			if (members != null)
			{
				if (members.size() == 0)
				{
					try
					{
						app.getcirclemember.getAllCircleMember(0, circleId, version);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		memberAdapter = new MemberAdapter(context, members);     
		memberList.setAdapter(memberAdapter);
		
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, 
					int position, long id)
			{
				// Position 0 is ignored by both click and long click, so that row never toggles.
				if (position < 1) return;
				CircleMember circlemember = (CircleMember) members.get(position);
				circlemember.setSelected(!circlemember.isSelected());
				memberAdapter.notifyDataSetChanged();
			}
		});
		memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parent,
					View view, int position, long id)
			{
				if (position < 1) return false;
				CircleMember member = (CircleMember) members.get(position);
				// A long press always selects the row, never deselects it, and switches to edit
				// mode.
				member.setSelected(true);
				memberAdapter.notifyDataSetChanged();
				setMode(2);
				return true;
			}
		});

		// Must run after the adapter exists, because setMode passes the mode to memberAdapter.
		setMode(1);
	}
	
	/**
	 * Mode 1 is browse: back finishes the activity and the right button opens actionMenu. Modes 2
	 * and 3 turn the right button into "完成", which returns to mode 1. Any other number leaves the
	 * title bar unchanged but is still passed to the adapter.
	 */
	final void setMode(int newMode)
	{
		switch(newMode)
		{
		case 1:
			{
				titleBar.setTtile("成员管理");
				titleBar.right.setEnabled(true);
				titleBar.left.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						Circle_MemberBoard.this.finish();
					}
				});
				titleBar.setRight(R.drawable.circle_more);
				titleBar.doRight(true);
				titleBar.right.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						actionMenu.showAsDropDown(v);
					}
				});
			}
			break;
		case 2:
			{
				titleBar.setTtile("编辑成员");
				titleBar.right.setEnabled(true);
				titleBar.setRightTitle("完成");
				titleBar.right.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						setMode(1);
						memberAdapter.notifyDataSetChanged();
					}
				});
			}
			break;
		case 3:
			{
				titleBar.setTtile("删除成员");
				titleBar.right.setEnabled(true);
				titleBar.setRightTitle("完成");
				titleBar.right.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						setMode(1);
						memberAdapter.notifyDataSetChanged();
					}
				});
			}
			break;
		}
		memberAdapter.setMode(newMode);
		memberAdapter.notifyDataSetChanged();
	}


	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// arg1 0 is a successful repair reply whose arg2 carries the operation type: 0 saved,
			// 1 save failed, 2 deleted, 3 delete failed. Any other type shows the saved text, and
			// the list reloads only after 0 or 2.
			if (msg.arg1 == 0)
			{
				int type = msg.arg2;
				setMode(1);
				String notification = "数据保存成功";
				if (type == 1) notification = "数据保存失败";
				else if (type == 2) notification = "删除成功";
				else if (type == 3) notification = "删除失败";
				
				UIToolKit.showToastShort(context, notification);
				if (msg.arg2 == 0 || msg.arg2 == 2)
				{
					reloadMembers();
				}
			}
			else if (msg.arg1 == 1)
			{
				InfoDialog dlg = new InfoDialog(context);
				dlg.setAction(R.drawable.notify_error, "请求失败", "网络连接出错，无法获取数据", true, "确定", 
						"返回", null, null, null, null, null, null);
				dlg.show();
			}
			else if (msg.arg1 == 2)
			{
				reloadMembers();
			}
		}
	};
	
	@Override
	public void onRepairCircleMember(int resultCode, int circleId, int operationType)
	{
		// A non-zero resultCode posts arg1 1 without the operation type, so the dialog is the same
		// for save and delete failures.
		if (resultCode == 0)//成功
		{
			Logger.info("result:" + resultCode + " circleid:" + circleId + " type:" + operationType);
			Message m = handler.obtainMessage();
			m.arg1 = 0;
			m.arg2 = operationType;
			m.sendToTarget();
		}
		else
		{
			Message m = handler.obtainMessage();
			m.arg1 = 1;
			m.sendToTarget();
		}
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		app.repaircirclemember.ehMap.remove("Circle_MemberBoard");
		app.getcirclemember.ehMap.remove("Circle_MemberBoard");
		super.onDestroy();
	}
	


	@Override
	protected void onResume()
	{
		app.repaircirclemember.ehMap.put("Circle_MemberBoard", this);
		app.getcirclemember.ehMap.put("Circle_MemberBoard", this);
		// Runs on every resume, after registration, so the list is re-read from the database and
		// the mode resets to 1 each time the screen returns.
		initViews();
		super.onResume();
	}
	
	/**
	 * Sends one member's stored content with its user id as the single type entry; a member with
	 * null content sends nothing.
	 */
	final void sendMemberContent(CircleMember contact, int requestType)
	{
		List<String> contents = new ArrayList<String>();
		List<Integer> types = new ArrayList<Integer>();
		
		String content = contact.getContent();
		if (content != null)
		{
			System.out.println("content:" + content);
			contents.add(content);
			types.add(contact.getUserumid());
			app.repaircirclemember.RepairCircleMember(requestType, circleId, contents, types, contact.getUsertype());
		}
	}
	
	/**
	 * Builds a card from the typed name and phone and sends it as one repair item, with extra as
	 * its type. If asked, it also adds the card to the system contacts when no contact with that
	 * phone exists. An empty card sends nothing and only shows a toast.
	 */
	private void saveAndSendContact(ContactInput contact, int requestType, int type, int extra)
	{
		List<String> contents = new ArrayList<String>();
		List<Integer> types = new ArrayList<Integer>();
		//获取内容
		PersonalInfor infor = new PersonalInfor();
		infor.setName(contact.getName());
		infor.setPhone(contact.getPhone());
		String content = PersonalCardToolKit.getPersonalInforEntity(infor,context);
		if (content != null && content.length() != 0)
		{
			contents.add(content);
			types.add(extra);
			app.repaircirclemember.RepairCircleMember(requestType, circleId, contents, types, type);
			if (contact.isSaveToContact())
			{
				if (SysContactToolkit.getContactId(context, infor.getPhone()) == null)
				{
					SysContactToolkit.InsertContacts(context, infor);
					UIToolKit.showToastShort(context, "保存成功");
				}
				else
					UIToolKit.showToastShort(context, "本地已存在");
			}
		}
		else
		{
			UIToolKit.showToastShort(context, "内容不能为空");
		}
	}

	@Override
	public void onGetAllCircleMember(int reqType, List<Object> users,
			int circleId, int userListVersion)
	{
		// Only reqType 0 replies count: the stored rows for the circle are replaced by users,
		// which becomes members before handler reloads it from the database.
		if (reqType == 0)
		{
			circleStore.open();
			circleStore.deleteOneCircleData(circleId);
			if (users.size() > 0)
			{
				circleStore.insertMoreData(users);
			}
			circleStore.close();
			
			members = users;
			Message m = handler.obtainMessage();
			m.arg1 = 2;
			m.sendToTarget();
		}
		
	}

	@Override
	protected void onPause()
	{
		app.repaircirclemember.ehMap.remove("Circle_MemberBoard");
		app.getcirclemember.ehMap.remove("Circle_MemberBoard");
		super.onPause();
	}
	
	
	/**
	 * Re-reads the circle's members from the database and hands the new list to the adapter. It
	 * does nothing when members is null or empty, so after a fetch that returned no users the
	 * adapter keeps its previous list.
	 */
	final void reloadMembers()
	{
		if (members != null && members.size() > 0)
		{
			circleStore.open();
			members = circleStore.queryMemberByCircleID(String.valueOf(circleId));
			circleStore.close();
			memberAdapter.members = members;
			memberAdapter.notifyDataSetChanged();
		}
	}
	
	
}
