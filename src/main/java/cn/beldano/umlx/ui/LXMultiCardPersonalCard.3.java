package cn.beldano.umlx.ui;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import cn.beldano.enterprise.adapter.LxCardSignAdapter;
import cn.beldano.enterprise.db.bean.CardSignBean;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.enterprise.view.MessageListView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.PersonalInfor_Edit_New3_Enter;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.ui.todo.LXTodoBeanComparator;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Personal card screen. Sets up the title-bar actions, the popup menus and the
 * contact-sign list depending on the mode the screen was opened in.
 */
public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler, Protocol_getPersonalInforFromServer.EventHandler,
									   Protocol_PersonalCard_Message.EventHandler
										,Protocol_GetStrangerCarte.EventHandler,Protocol_queryPartUserStatus.EventHandler
										,Protocol_CircleRename.EventHandler ,EProtocol_PersonalcardRelative.IGetPersonalcardRelative
										,Protocol_GetGrouperIcon.GetGrouperIconListener,Protocol_GetStaffOnlineStatus.IStaffOnlineStatus {
	
	//主人
	private int umid;
	private User user;
	String PName = "";
	private PersonalInfor personalInfo ;
	private TitlePanel tp;
	public Panel panel;
	private PopupMenu popupMenu;
	private LxCardSignAdapter adapter;
	private int Phonevisible = 0;
	String contactId = null;

	private TAG mTAG=null;
	
	/**
	 * Only org type 0 relabels k1; other types keep the default label.
	 */
	private void setKey1() {
		if(app.isEnterprise) {
			int type = LoginAccountUtil.getOrgType(getCurOrgid_Base());
			switch(type) {
			case 0:
				panel.k1.setText("职务");
				break;
			}
		}
	}
	
	private void InitWorkData() {
		int orgId = getCurOrgid_Base();
		LXProjectPlanBean pro = null;
		LXTodoBean todo = null;
		LXLogBean log = null;
		userid = StaffInforBeanDao.queryUseridByUmid(umid,orgId);
		// With no userid for this umid in the org, no entries are added.
		if (userid==null) {
			return ;
		}
		try {
			List<LXProjectPlanBean> prolist = MyApp.db.findAllByWhere(LXProjectPlanBean.class,"orgid=="+orgId,"lasteditdate desc");
			int size = prolist.size();
			for (int i = 0; i < size; i++) {
				LXProjectPlanBean p = prolist.get(i);
				// Takes the most recently edited project where the user is a committee member or a
				// referee.
				if (p.getCommittelist().contains(userid)||p.getReferlist().contains(userid)) {
					pro = p;
					break;
				}
			}
			List<LXTodoBean> todolist = MyApp.db.findAllByWhere(LXTodoBean.class," orgid=="+orgId,"createdate desc");
			List<LXTodoBean> templist = new ArrayList<LXTodoBean>();
			int todoSize = todolist.size();
			for (int i = 0; i < todoSize; i++) {
				LXTodoBean to = todolist.get(i);
				if (to.getCommittelist().contains(userid)) {
					templist.add(to);
				}
			}
			Collections.sort(templist, new LXTodoBeanComparator());
			if (templist.size()>0) {
				todo = templist.get(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// single quotes are doubled so the number cannot break out of the SQL literal
		List<LXLogBean> loglist = MyApp.db.findAllByWhere(LXLogBean.class,"userId==\'"+String.valueOf(PNumber).replace("'", "''")+"\' And orgid=="+orgId,"lastDate desc");
		// The newest log by lastDate is kept.
		if(loglist.size()>0) {
			log = loglist.get(0);
		}
		
		if (pro!=null) {
			pRelativeMap.put(1, pro.getSname());
		}
		
		if (todo!=null) {
			pRelativeMap.put(2, todo.getSname());
		}
		
		if (log!=null) {
			pRelativeMap.put(3, log.getTitle());
		}
		
	}

	private String userid ;
	
	private String PNumber = "";

	private boolean isLocalnumber = false;

	/**
	 * Sets up the right title button for the mode in mTAG, then the icon listener, the mobile
	 * field and the contact-sign list.
	 */
	private void swapeTitle() {
		// user and personalInfo are only replaced when the lookups return non-null, otherwise the
		// earlier values stay.
		User currentUser = MyApp.myApp.getUserByTel(PNumber);
		if (currentUser != null) {
			user = currentUser;
			PersonalInfor currentPersonInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(), this);
			if (currentPersonInfo != null) {
				personalInfo = currentPersonInfo;
			}
		}
		contactId = SysContactToolkit.getContactId(context, PNumber);
		// A number that resolves to a system contact id counts as local, and this flag picks the
		// branch for almost every mode below.
		isLocalnumber =contactId!=null;
		// mTAG must be set before this runs; a switch on a null enum throws NullPointerException.
		switch (mTAG) {
		case sendcard:

			if(isLocalnumber) {

				tp.doRight(true);
				tp.setRight(R.drawable.x_personalinfor_edit);
				tp.right.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Prefers the user's id; otherwise contactId is parsed, and parseInt
						// throws on a non-numeric id.
						if(user!=null && user.id()>0) {
							editLocalContact(user.id(), context);
						}else if(contactId!=null && contactId.length()>0) {
							editLocalContact(Integer.parseInt(contactId), context);
						}
					}
				});
			}
			else
			{
				final String currentPhoneNumber = DataManager.getInstance()
						.mySelf().key();
				final String PNumber_a = PNumber;

				// The card is the signed-in user's own, so the button opens the profile editor
				// instead.
				if (currentPhoneNumber.equals(PNumber_a)) {

					tp.doRight(true);
					tp.setRight(R.drawable.x_personalinfor_edit);
					tp.right.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(context,
									PersonalInfor_Edit_New3_Enter.class);
							intent.putExtra("personalInfor", personalInfo);
							intent.putExtra("mobilephone", currentPhoneNumber);
							startActivity(intent);

						}
					});
				}
			}
			break;
		case lbs:

			if(!isLocalnumber) {
				setTpRightExchangeAction(false);
			}else{
				
				LocalOperate();
			}
			break;
		case circleboardnew:

			if(!isLocalnumber) {
				setTpRightExchangeAction(false);
			}else{
					
				LocalOperate();
			}

			break;
		case infoswpae:
			if(isLocalnumber){
			LocalOperate();}
			else
			{
				tp.doRight(true);
				// Clears the image background so the text button shows.
				tp.right.setBackgroundResource(0);
				tp.setRightTitle("保存");
				tp.right.setOnClickListener(saveAction);
			}
			break;
		case msglook: 
			if(!isLocalnumber) {
				setTpRightExchangeAction(false);
			}else{
				
				LocalOperate();
			}
			break;
		case messsagedetailphoto: 
			setIconClickListener();
			if(MessageListView.isJumpFormMessageAct) {
				buildEnterpriseMenu(true);
				// Returning here skips the phone masking and the sign list below; the icon
				// listener was already set just above.
				return;
			}
			if(!isLocalnumber) {
				setTpRightExchangeAction(false);
			}else{
				
				LocalOperate();
			}
			break;
		case enterprise:
			personalInfo =  new PersonalInfor();
			personalInfo.setName(PName);
			personalInfo.setPhone(PNumber);
			personalInfo.setMobile(PNumber);
			String name = "";
			if (app!=null&&app.company!=null) {
				name = app.company.getName();
			}
			// CRM people take their company from the staff record rather than from the current
			// company.
			if(LXMultiCard.isCrmPerson) {
				personalInfo.setCompany(LXMultiCard.Staff.getScompany());
			}else {
				personalInfo.setCompany(name);
			}
			StaffInfoBean s = (StaffInfoBean) this.getIntent().getSerializableExtra("staff");
			if(s != null) {
				personalInfo.setJob(s.getJob());
				personalInfo.setEmail(s.getEmail());
				personalInfo.setAddress(s.getAddress());
				
			}
			// Group-by-department mode takes the company from the panel and builds the department
			// menu in place of the enterprise menu.
			if(enterpriseMyGroupTag == 1) {
				 personalInfo.setCompany(panel.company.getText().toString());
				 buildEnterpriseByDepartment();
				 break;
			}
			buildEnterpriseMenu(false);
			break;
		case calldetail: 
			
			if(!isLocalnumber) {

				boolean isUM = false;
				if(umid>0) {
					isUM = true;
				}
				buildCalldetailMenu(isUM);

				}else{
					
					LocalOperate();
				}
			break;
		case cardlook:
		case circlechat:
		case circlememberview:
			
			tp.doRight(true);
			tp.setRight(R.drawable.x_bg_btn_more);
			
			AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					popupMenu.dismiss();
					final View v = view;
					// Saving over an existing local contact only runs after the user confirms in
					// this dialog.
					DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAction.onClick(v);
							
						}
					};
					
					switch (position) {
					
					case 0:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								exchangeAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								InvateAction.onClick(view);
								
							}
							
						}
						break;
					case 1:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								ShowBuilder("提示","本地有此人的信息，是否确认要覆盖此人信息？！","是","","否",docl,null,null);
							}else {
								saveAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								InvateAction.onClick(view);
							}else {
								saveAction.onClick(view);
								
							}
							
						}
						
						break;
						
					case 2:
						if (umid>0) {
							
							if(isLocalnumber) {
								
								
							}else {
								saveAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								ShowBuilder("提示","本地有此人的信息，是否确认要覆盖此人信息？！","是","","否",docl,null,null);
							}else {
								
								
							}
							
						}
						break;
					case 3:
						InvateAction.onClick(view);
						break;
					}
				}
			}; 
			
			AdapterView.OnItemClickListener oicl2 = new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					popupMenu.dismiss();
					final View v = view;
					DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAction.onClick(v);
							
						}
					};
					
					switch (position) {
					
					case 0:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								exchangeAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								InvateAction.onClick(view);
								
							}
							
						}
						break;
					case 1:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								ShowBuilder("提示","本地有此人的信息，是否确认要覆盖此人信息？！","是","","否",docl,null,null);
							}else {
								saveAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								InvateAction.onClick(view);
							}else {
								saveAction.onClick(view);
								
							}
							
						}
						
						break;
					case 2:
						
						InvateAction.onClick(view);
						break;
					case 3:
						
						sendAction.onClick(view);
						break;
					}
				}
			}; 
			
			AdapterView.OnItemClickListener oicl2_e = new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					// Dispatches on the item's type instead of its position; types 1, 2 and 3 map
					// to save, invite and send.
					int type = popupMenu.data.get(position).getType();
					
					switch (type) {
				
					case 1:
						saveAction.onClick(view);
						break;
					case 2:
						InvateAction.onClick(view);
						break;
					case 3:
						sendAction.onClick(view);
						break;
					
				}
			  }
			}; 
		
			
				// Each menu's item order must match the listener it gets. oicl1 and oicl2 act by
				// position, so reordering getMenuData(1), (-1) or (-11) changes what each item
				// does. oicl2_e acts by item type, so getMenuData(11) may be reordered freely.
				if (umid>0) {
					
					if(isLocalnumber) {
						popupMenu = new PopupMenu(context, getMenuData(1));
						popupMenu.setOnItemClickListener(oicl2);
					}else {
						popupMenu = new PopupMenu(context, getMenuData(11));
						popupMenu.setOnItemClickListener(oicl2_e);
						
					}
				}else {
					
					if(isLocalnumber) {
						popupMenu = new PopupMenu(context, getMenuData(-1));
					}else {
						popupMenu = new PopupMenu(context, getMenuData(-11));
					}
					
					popupMenu.setOnItemClickListener(oicl1);
				}
			
			
			tp.right.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					popupMenu.showAsDropDown(v);
				}
			});
			
			break;
		case search:
			
			setTpRightExchangeAction(false);
			
			break;
		case umservice:
			
			// This mode shows no right button.
			tp.doRight(false);
			break;
		case addressbookactivity:
			
			LocalOperate();
			break;
		case othersactivity:
			
			tp.setRight(R.drawable.x_bg_btn_more);
			
			AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					popupMenu.dismiss();
					switch (position) {
					case 0:
						Intent intent = new Intent(context, PersonalInfor_Edit_New3_Enter.class);
						intent.putExtra("personalInfor", personalInfo);
						intent.putExtra("mobilephone", DataManager.getInstance()
								.mySelf().key());
						// Remembers the name before editing so the result for request 1022 can
						// compare against it.
						personName_before_edit = personalInfo.getName();
						startActivityForResult(intent, 1022);
						break;
					case 1:
						sendAction.onClick(view);
						break;
					case 2:
						InvateAction.onClick(view);
						break;
					}
				}
			};
			popupMenu = new PopupMenu(context, getMenuData(6));
			popupMenu.setOnItemClickListener(oicl);
			tp.right.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					popupMenu.showAsDropDown(v);
				}
			});
			
			break;
		
		}
		setIconClickListener();
		
		StaffInfoBean bean = StaffInforBeanDao.queryOneByUmid(umid,orgid);
		if (bean!=null) {
			Phonevisible = bean.getPhonevisible();
			// Phonevisible 1 means the number is shown masked.
			if(Phonevisible==1)
			{
				try
				{
					// Shows the first three and the last two of eleven characters, e.g.
					// "13812345678" becomes "138******78". A number shorter than eleven characters
					// makes substring throw; the exception is caught and the mobile field keeps
					// its previous text.
					panel.mobile.setText(bean.getPhone().substring(0,3)+"******"+bean.getPhone().substring(9,11));
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}else
			{
				panel.mobile.setText(bean!=null?bean.getPhone():"--");
			}
		}
		
			ArrayList<CardSignBean> list = new ArrayList<CardSignBean>();
			try {
				 // With no staff bean the empty text makes JSONArray throw JSONException, so the
				 // list stays empty and the sign list is hidden below.
				 JSONArray json=new JSONArray(bean==null? "" : bean.getLable().toString());
				 
				for(int i=0;i<json.length();i++){
				 JSONObject myjObject=json.getJSONObject(i);
				 String labelname=myjObject.getString("labelname");
				 String labelvalue=myjObject.getString("labelvalue");
				 CardSignBean c = new CardSignBean();
				 c.setSignkey(labelname);
				 c.setSignvluae(labelvalue);
				 // Labels with an empty value are dropped from the sign list.
				 if(labelvalue!=null&&!labelvalue.equals("")) {
					 list.add(c);
				 }
				 
				 }
				} catch (JSONException e) {
				 e.printStackTrace();
				}
		adapter = new LxCardSignAdapter(context, list);
		panel.lv_sign.setAdapter(adapter);
		// The height is set from the children only when there are entries; an empty list is
		// hidden.
		if (list==null||list.size()==0) {
			panel.lv_sign.setVisibility(View.GONE);
		}else {
			panel.lv_sign.setVisibility(View.VISIBLE);
			UIToolKit.setListViewHeightBasedOnChildren(panel.lv_sign);
		}
	}
	
	private String personName_before_edit = "";
	private int enterpriseMyGroupTag = 0;
	private Map<Integer, String> pRelativeMap = new HashMap<Integer, String>();

	View.OnClickListener exchangeAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exchangeActionMethod();
		}
	};
	View.OnClickListener saveAction;
	private View.OnClickListener InvateAction;

}
