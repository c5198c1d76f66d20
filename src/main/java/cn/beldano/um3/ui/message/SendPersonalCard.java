/*
 * Lets the user pick recipients and send them the personal card passed in the launching intent,
 * either as a UM message or as text in the system SMS app. Recipients come from typed numbers,
 * matching enterprise staff filtered in the list, or a picker result. Each recipient is kept
 * twice, in the same order: as an EditBean in data and as a chip in the flow layout. Adding a
 * number starts a UM status query, and onGetPartUserStatus writes the returned umid and state back
 * into the beans. The send button waits for that reply, or for the handler's 5-second timeout,
 * before UM or SMS is chosen.
 */
package cn.beldano.um3.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.adapter.EnterpriseMemberAdapter_Message;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.EditBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SendPersonalCard extends BaseActivity implements Protocol_queryPartUserStatus.EventHandler{
	
	 /**
	  * Set in onCreate and cleared in onDestroy; onResume sets it again if it is null.
	  */
	 public static SendPersonalCard send_personalcard_act = null;
	 
	 private TitlePanel tp;
	 private LinearLayout cardmessage;
	 private CardPanel cp;
	 private ImageView companyimage;
	 private ImageView mobileimage;
	 private ImageView phoneimage;
	 private ImageView emailimage;
	 private ImageView addressimage;
	 private TextView company;
	 private TextView mobile;
	 private TextView phone;
	 private TextView email;
	 private TextView address;
	 
	 /**
	  * Each flag decides whether one optional card field is sent; loadpicture clears the flag for
	  * empty fields, and a tap on the matching icon flips it.
	  */
	 private boolean IsSelectCompany = true;
	 private boolean IsSelectMobile = true;
	 private boolean IsSelectPhone = true;
	 private boolean IsSelectEmail = true;
	 private boolean IsSelectAddress = true;
	 
	 /**
	  * Recomputed by changeBtn on every recipient change and forced by the send paths; sendCard
	  * reads it to choose UM messages or SMS.
	  */
	 private boolean isUM = true; // 是否全是UM用户
	 
	 /**
	  * info is the card from the intent; sendcard is the copy dealAllData builds with only the
	  * ticked fields.
	  */
	 private PersonalInfor info;
	 private PersonalInfor sendcard;
	 
	 private RelativeLayout editPanel;
	 private LinearLayout tipsPanel;
	 private TextView tips;
	private ListView createList; // 列表
	 /**
	  * Kept equal to the number of chips by add and both delete methods; the tips line shows it as
	  * the total.
	  */
	 private int count = 0;// 记录个数
	 private FlowLayout fl;// the flowlayout
	 private EditText edit;// the editext
	 /**
	  * Length after the previous change; it is compared with the new length to set arg1 on the
	  * filter message.
	  */
	 private int inputNum = 0;// 记录输入字符数
	 private boolean delMode = false;// 删除编辑模式,为true时才可能删除联系人
	 /**
	  * Text before the current change; afterTextChanged uses its length to find what was typed.
	  */
	 private String tempEdit = "";
	 private TextView Add_contact; // 编辑框右上角加号
	 /**
	  * Recipients in chip order; each entry holds its chip view, so a tap on a chip can find and
	  * remove the entry.
	  */
	 private List<EditBean> data;
	 private String contactid = null;
	 private boolean isKeybroadShow = false;
	
	 /**
	  * UM id of the card's owner, read from the intent; it picks the icon bitmap and is passed to
	  * the card viewer; 0 when absent.
	  */
	 private int umid = 0;
	
	 public EnterpriseMemberAdapter_Message adapter = null;// Adapter
	 private FinalDb finalDb = null;
	
 	/**
 	 * From the intent; passed to the card viewer and read by dealAllData.
 	 */
 	private boolean Iscrm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		send_personalcard_act = this;
		layout(R.layout.activity_send_personal_card);
		info = (PersonalInfor) getIntent().getSerializableExtra("data");
		contactid = getIntent().getStringExtra("contactid");
		umid = getIntent().getIntExtra("umid", 0);
		Iscrm = getIntent().getBooleanExtra("isCrm", false);
		// init must run before setCard because it creates cp, whose views setCard fills and whose
		// send button it wires; the staff list starts hidden until text is typed.
		init();
		setCard(); 
		hide(createList);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (send_personalcard_act == null)
			send_personalcard_act = this;
		// Puts this activity in the query's handler map under its name while in the foreground;
		// onPause and onDestroy take it out again.
		app.queryPartUser.ehMap.put(getMyName(), this);
	}

	@Override
	protected void onPause() {
		app.queryPartUser.ehMap.remove(getMyName());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		send_personalcard_act=null;
		app.queryPartUser.ehMap.remove(getMyName());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {		
		// With no filter matches, a touch hides the keyboard, which also turns any typed text into
		// a recipient.
		if (adapter.getCount() <= 0) {
			// 隐藏键盘
			setKeybroad(getCurrentFocus(), false);
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Fills the card header from info and wires the icon and the send button; when info is null
	 * nothing is filled and neither listener is set.
	 */
	private void setCard()
	{
		if(info!=null)
		{
			cp.setIcon(info.getName());
			cp.setName(info.getName());
			cp.setPhone(info.getPhone());
			if(umid>0)
			{
				int umid0 = umid;
				if(umid0>0)
				{
					// A cached bitmap for the owner's umid replaces the text icon; without one the
					// text icon stays.
					Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid0);
					if(bm!=null)
						cp.setIcon(bm);
				}
			}
			
		 cp.icon.icon.setOnClickListener(new View.OnClickListener(){
					 @Override
					public void onClick(View v) {
					 Intent card = new Intent(context,Personal_Card.class);
					 String name = "";
					 String phone = "";
					 String target = "sendcard";
					//先判断是不是本人的名片
					 String myPhone = DataManager.getInstance().mySelf().key();
					 
					 // When the card is the user's own, the viewer opens in the "othersactivity"
					 // mode with the user's own name and number instead of the passed card.
					 if(myPhone.equals(info.getMobile())){
						 card.putExtra(Personal_Card.TARGET, "othersactivity");
						 target = "othersactivity";
						 name = MyApp.myApp.myName;
						 phone = myPhone;
					 }else{
						 card.putExtra(Personal_Card.TARGET, "sendcard");
						 card.putExtra("data",info);
						 name = info.getName();
						 phone = info.getMobile();
					 }
					
					 card.putExtra("umid",umid);
					 card.putExtra("number",phone);
					 card.putExtra("name",name);
				
					 MultiCardUtils.go(context, card, LXMultiCard.MultiCardType.Card, name, phone, umid,target,Iscrm);
					 }
				 });
			 
			 cp.btn_send.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Set before addEditText, so add skips its own status query for pending
						// text, and the reply or timeout knows that a send is waiting.
						issendclick = true;
						addEditText();
						//区分是走移动网络还是UM
						if (UIToolKit.checkNet(context, false))
						{									
							// Only the last recipient is checked. If its number was the latest one
							// queried, the reply counts as already applied and the choice is made
							// at once; otherwise it is queried now, and onGetPartUserStatus or the
							// what 2 message after 5000 ms completes the send.
							if (data.size() > 0) {
								EditBean eb = data.get(data.size() - 1);
								String number = eb.getCell();
								
								if (eb.getCell().equals(currentQueryUmidNumber))
								{
									isUM=true;
									dealAllData();								
								} 
								else
								{
									app.queryPartUser.queryPartUserStatus(2, number);
									currentQueryUmidNumber=number;
									
									// 2: 查询UM号超时
									Message msg = handler.obtainMessage();
									msg.what = 2;
									handler.sendEmptyMessageDelayed(2, 5000);
								 }
							} 
							else
							{
							  UIToolKit.showToastShort(context, "请选择或输入联系人");
							  
							}
						}
						else
						{
							// Without a network every recipient goes by SMS.
							isUM=false;
							UIToolKit.showToastShort(context,"当前无网络连接，生成到短信...");
							sendCard();
							
						}
					}
			 	});
		}
	}

	/**
	 * what 0 shows msg.obj as a toast, what 1 filters the staff list by the typed text, and what 2
	 * is the status-query timeout, which sends by SMS only while a send click is still waiting.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 1:
				String str = msg.obj.toString();
				adapter.messageMemberQuery(str, true);
				break;
			case 2:
	            UIToolKit.showToastShort(context, "查询UM号超时");
	            if(issendclick){
	            	 isUM=false;
	            	 sendCard();
	            	 issendclick = false;
		            }
	            break;
			}
		}
	};
	/**
	 * Number of the latest status query; the send button skips querying again when the last
	 * recipient matches it.
	 */
	private String currentQueryUmidNumber = ""; // 当前已查询umid的联系人号码
	
	/**
	 * True from a send click until the status reply or the timeout handles it; while true, add
	 * does not query.
	 */
	private boolean issendclick = false;
	/**
	 * Queries all recipients in one call, each number followed by ':' (e.g. "131:132:"), then
	 * shows a waiting toast and arms the 5-second timeout.
	 */
	private void queryContact()
	{
		String number = "";
		for (EditBean eb : data)
		{
		   number += eb.getCell() + ":";
		}
		Logger.d("检查号码-->" + number);
		app.queryPartUser.queryPartUserStatus(2, number);
		//反馈界面-请等待...
		handler.obtainMessage(0, "正在查询UM号...").sendToTarget();

		Message msg = handler.obtainMessage();
		msg.what = 2;
		handler.sendEmptyMessageDelayed(2, 5000);
	}
	 
	 /**
	  * With isUM set, sends the full info card to each recipient's umid. Otherwise it opens the
	  * system SMS app with all numbers joined by ';' (e.g. "131;132;") and text built from info.
	  * The activity finishes on both paths.
	  */
	 public void sendCard()
	 {
		 if(isUM)
			{		
			for (EditBean eb : data) {		
				String name = eb.getName();
				Logger.O("sendCard name:" + name);
				app.sendPersonalCardMessage(eb.getUmid(), 0, info, eb.getCell(), name);												
		    	//反馈界面-正在发送
				handler.obtainMessage(0, "正在给“"+eb.getName()+"”发送名片...").sendToTarget();
			  }
			  finish();
			}
			else
			{
				String number = "";
				for (EditBean eb : data)
				{
				   number += eb.getCell() + ";";
				}					
				String content = PersonalInfor.getSMSContent(info);
				// Blank SMS text leads only to the failure toast before finishing.
				if(StringToolKit.notBlank(content)){
					//反馈界面-正在生成名片到系统短信...
					handler.obtainMessage(0, "正在生成名片到系统短信...").sendToTarget();
					MobileToolKit.SendSMSBySystem(context, number, content);					
				}else{
					handler.obtainMessage(0, "获取个人信息失败").sendToTarget();
				}							 						
		        finish();
			}
	 }
	 
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Backspace runs the two-step chip deletion before the default key handling.
		case KeyEvent.KEYCODE_DEL:
			delete();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back first hides the keyboard, committing any typed text, and leaves the screen only
		// when the keyboard is already hidden.
		if (isKeybroadShow) {
			setKeybroad(getCurrentFocus(), false);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Shows or hides the soft keyboard through input and keeps isKeybroadShow in step; hiding also
	 * turns pending text into a recipient through addEditText and then hides again.
	 */
	private void setKeybroad(View v, boolean flag) {
		input(v, flag);
		if (!flag) {
			isKeybroadShow = false;
			
			addEditText();
			
			input(v, false);
		} else {
			isKeybroadShow = true;
			input(v, true);
		}
	}
	
	/**
	 * Commits pending input. A single filter match wins over the raw text, so typing part of a
	 * name that matches one member adds that member with its phone and umid. Otherwise the typed
	 * text is used as both name and number with umid 0. The field is cleared in every case.
	 */
	private void addEditText()
	{
		if (adapter.dataList.size() == 1) {
			StaffInfoBean u = adapter.dataList.get(0);
			add(u.getName(), u.getPhone(), u.getUmid(),false);
		}
		else
		{
			String text = edit.getText().toString();
			if (StringToolKit.notBlank(text))
			{
				add(text, text, 0,false);
			}
		}

		edit.setText("");
	}

	/**
	 * Builds the title bar, card field rows and recipient editor, loads the current enterprise's
	 * staff into the filter adapter, and wires every listener; it reads info without a null check,
	 * so the intent must carry data.
	 */
	private void init()
	{
		tp = new TitlePanel(this);
		tp.setTtile("发送名片");
		tp.left.setOnClickListener(new View.OnClickListener() { // 返回

					@Override
					public void onClick(View arg0) {
						isKeybroadShow = false;
						input(arg0, false);

						onBackPressed();

					}
				});
		// Tapping the title collapses the editor back to the tips line and hides the keyboard.
		tp.main.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tipsContent = "";
				for (EditBean b : data) {
					tipsContent += b.getName() + ",";
				}

				// A length over 1 means at least one name: names A and B give "A,B," which is cut
				// to "A,B" and shown with count 2.
				if (tipsContent.length() > 1) {
					tipsContent = tipsContent.substring(0,
							tipsContent.length() - 1);
					tips.setText(tipsContent + "（共" + count + "人）");
				} else {
					tips.setText("请输入号码或选择联系人,选择多人群发");
				}
				editPanel.setVisibility(View.GONE);
				tipsPanel.setVisibility(View.VISIBLE);
				edit.setFocusable(false);
				isKeybroadShow = false;
				setKeybroad(v, false);
			}
		});
		createList =(ListView) view(R.id.contactsList_createMessage);// 联系人列表
		Add_contact=(TextView) view(R.id.add_contact);// 右上角+联系人
		cp = new CardPanel(this);
		companyimage = (ImageView) findViewById(R.id.companyimage);
		mobileimage = (ImageView) findViewById(R.id.mobileimage);
		phoneimage = (ImageView) findViewById(R.id.phoneimage);
		emailimage = (ImageView) findViewById(R.id.emailimage);
		addressimage = (ImageView) findViewById(R.id.addressimage);
		company = (TextView) findViewById(R.id.company);
		mobile = (TextView) findViewById(R.id.mobile);
		phone = (TextView) findViewById(R.id.phone3);
		email = (TextView) findViewById(R.id.email);
		address = (TextView) findViewById(R.id.address);
		cardmessage = (LinearLayout) findViewById(R.id.cardmessage);
		editPanel = (RelativeLayout) findViewById(R.id.editPanel);
		tipsPanel = (LinearLayout) findViewById(R.id.editTipsPanel);
		tips = (TextView) findViewById(R.id.editTips);
		edit = (EditText) findViewById(R.id.contact);
		fl = (FlowLayout) findViewById(R.id.area);
		// Same collapse as the title tap, here for a tap on the card area.
		cardmessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tipsContent = "";
				for (EditBean b : data) {
					tipsContent += b.getName() + ",";
				}

				if (tipsContent.length() > 1) {
					tipsContent = tipsContent.substring(0,
							tipsContent.length() - 1);
					tips.setText(tipsContent + "（共" + count + "人）");
				} else {
					tips.setText("请输入号码或选择联系人,选择多人群发");
				}
				editPanel.setVisibility(View.GONE);
				tipsPanel.setVisibility(View.VISIBLE);
				edit.setFocusable(false);
				isKeybroadShow = false;
				setKeybroad(v, false);
				
			}
		});
		// String concatenation turns null into the text "null", so only an empty value leaves a
		// field empty and lets loadpicture untick it.
		company.setText("" + info.getCompany());
		mobile.setText("" + info.getMobile());
		phone.setText("" + info.getPhone());
		email.setText("" + info.getEmail());
		address.setText("" + info.getAddress());
		data = new ArrayList<EditBean>();

		// 联系人列表事件
		if (finalDb == null) {
			finalDb = MyApp.db;
		}
			// 查企业所有成员
			List<StaffInfoBean> tempStaffList = finalDb.findAllByWhere(
					StaffInfoBean.class, "enterpriseId=" + getCurOrgid_Base()
							+ " and deleteTag <> 1 and version=0");

			adapter = new EnterpriseMemberAdapter_Message(this, tempStaffList);

	
		createList.setAdapter(adapter);

		createList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				edit.setText("");
				// dataList holds the filtered rows, so the position indexes the visible matches.
				StaffInfoBean user = adapter.dataList.get(arg2);
				String name = user.getName();
				String number = user.getPhone();
				int umid = user.getUmid();
				add(name, number, umid,false);
				loadTips();
			}
		});

		// Add_contact事件
		Add_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Started with startActivity rather than for a result, so picks made there never
				// reach onActivityResult.
				Intent addIntent = new Intent(context, EnterpriseMultiSelect.class);
				addIntent.putExtra("mode", EnterpriseMultiSelect.MODE_SENDCARD_SELECT);
				startActivity(addIntent);
			}
		});

		tips.setText("请输入号码或选择联系人,选择多人群发");

		// 获取屏幕宽度
		int width = context.getResources().getDisplayMetrics().widthPixels;
		edit.setWidth(width);

		// 获取屏幕密度
		float scale = context.getResources().getDisplayMetrics().density;
		// 24 dp converted to pixels; at density 2.0 the field is 48 px high.
		int height = (int) (scale * (24));
		edit.setHeight(height);
		editPanel.setVisibility(View.GONE);
		tipsPanel.setVisibility(View.VISIBLE);

		// Tapping the tips line swaps in the editor, focuses it and shows the keyboard.
		tipsPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				editPanel.setVisibility(View.VISIBLE);
				tipsPanel.setVisibility(View.GONE);
				edit.setFocusableInTouchMode(true);
				edit.requestFocus();

				isKeybroadShow = true;
				setKeybroad(v, true);
			}
		});

		createList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (adapter.getCount() <= 0)
				{
					// 隐藏键盘
					setKeybroad(v, false);
				}
				// Returning false leaves scrolling and item clicks to the list.
				return false;
			}
		});

		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				Logger.O("onFocusChange hasFocus:" + hasFocus);

				// Leaving the field commits typed text as a raw number entry, collapses the editor
				// and refreshes the tips.
				if (!hasFocus)
				{
					String content = edit.getText().toString();
					if (!"".equals(content)) {
						add(content, content, 0, false);
						edit.setText("");
					}
					editPanel.setVisibility(View.GONE);
					tipsPanel.setVisibility(View.VISIBLE);

					isKeybroadShow = false;
				
					loadTips();
				}
				else
				{
					isKeybroadShow = true;
				}
			}
		});

		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Any edit cancels a pending chip delete. The last chip sits just before the last
				// child of fl, because add inserts before it, hence index size - 2.
				delMode = false;
				int flSize = fl.getChildCount();
				if (flSize > 1) {
					View v = fl.getChildAt(flSize - 2);
					v.setBackgroundColor(0);
				}

				tempEdit = s.toString();
			}

			@Override
			public void afterTextChanged(android.text.Editable s) {
				String source = s.toString();
				int tempLen = tempEdit.length();

				// Only growth is checked, and the text beyond the old length is treated as what
				// was typed. A single space, line break, ASCII comma or full-width comma ends a
				// number: "138" followed by "," gives "138," and adds 138, while a lone separator
				// adds nothing.
				if (tempLen < source.length()) {
					String nowStr = source.substring(tempLen);

					if (" ".equals(nowStr))
					{
						System.out.println("space");
						if (source.length() > 1) {
							String nu = source.substring(0, source.length() - 1);
							add(nu, nu, 0, false);
						}
						edit.setText("");
					}
					else if ("\r".equals(nowStr) || "\n".equals(nowStr))
					{

						System.out.println("enter");
						if (source.length() > 1) {
							String nu = source.substring(0, source.length() - 1);
							add(nu, nu, 0, false);
						}
						edit.setText("");
					}
					else if (",".equals(nowStr) || "，".equals(nowStr))
					{
						System.out.println(",");
						if (source.length() > 1) {
							String nu = source.substring(0, source.length() - 1);
							add(nu, nu, 0, false);
						}
						edit.setText("");
					}
				}

				String inputStr = s.toString();
				int newInputNum = inputStr.length();
				// Any pending filter is dropped and a new one is posted 200 ms later, so fast
				// typing filters only the last text; empty text brings the card back.
				if (newInputNum > 0) {
					handler.removeMessages(1);

					hide(cardmessage);
					show(createList);
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = inputStr;

					if (newInputNum > inputNum) {
						msg.arg1 = 1;
					} else {
						msg.arg1 = 0;
					}

					handler.sendMessageDelayed(msg, 200);
				} else {
					show(cardmessage);
					hide(createList);
				}

				inputNum = newInputNum;
			}
		});
		loadTips();
		// Must follow the setText calls above so that empty fields start unticked.
		loadpicture();
		companyimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IsSelectCompany) {
					companyimage
							.setBackgroundResource(R.drawable.imageselect_no);
					IsSelectCompany = false;
				} else {
					companyimage
							.setBackgroundResource(R.drawable.imageselect_yes);
					IsSelectCompany = true;
				}
			}
		});
		mobileimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IsSelectMobile) {
					mobileimage.setBackgroundResource(R.drawable.imageselect_no);
					IsSelectMobile = false;
				} else {
					mobileimage
							.setBackgroundResource(R.drawable.imageselect_yes);
					IsSelectMobile = true;
				}
			}
		});
		phoneimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IsSelectPhone) {
					phoneimage.setBackgroundResource(R.drawable.imageselect_no);
					IsSelectPhone = false;
				} else {
					phoneimage
							.setBackgroundResource(R.drawable.imageselect_yes);
					IsSelectPhone = true;
				}
			}
		});
		emailimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IsSelectEmail) {
					emailimage.setBackgroundResource(R.drawable.imageselect_no);
					IsSelectEmail = false;
				} else {
					emailimage
							.setBackgroundResource(R.drawable.imageselect_yes);
					IsSelectEmail = true;
				}
			}
		});
		addressimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IsSelectAddress) {
					addressimage
							.setBackgroundResource(R.drawable.imageselect_no);
					IsSelectAddress = false;
				} else {
					addressimage
							.setBackgroundResource(R.drawable.imageselect_yes);
					IsSelectAddress = true;
				}
			}
		});

	}
	
	/**
	 * Unticks each field whose text is empty, so dealAllData sends it blank unless the user ticks
	 * it again.
	 */
	private void loadpicture() {
		if (company.getText().length() == 0) {
			companyimage.setBackgroundResource(R.drawable.imageselect_no);
			IsSelectCompany = false;
		}
		if (mobile.getText().length() == 0) {
			mobileimage.setBackgroundResource(R.drawable.imageselect_no);
			IsSelectMobile = false;
		}
		if (phone.getText().length() == 0) {
			phoneimage.setBackgroundResource(R.drawable.imageselect_no);
			IsSelectPhone = false;
		}
		if (email.getText().length() == 0) {
			emailimage.setBackgroundResource(R.drawable.imageselect_no);
			IsSelectEmail = false;
		}
		if (address.getText().length() == 0) {
			addressimage.setBackgroundResource(R.drawable.imageselect_no);
			IsSelectAddress = false;
		}
	}
	
	
	/**
	 * Adds one recipient unless its number, or its positive umid, is already present, and only
	 * when StringToolKit.isOnlyNum accepts the number; otherwise the chip already built is
	 * dropped. Entries added outside a send click or an activity result are queried for UM status
	 * at once.
	 */
	private void add(String title, String number, int umid, boolean isactivityresult) {
		int n = fl.getChildCount();
		if (n > 0) {
			// 已添加过同一号码或同一UM号则忽略
			for (EditBean heb : data) {
				// The null-safe compare counts two null numbers as duplicates; umid 0 never
				// matches, so non-UM entries are told apart by number alone.
				if ((number != null ? number.equals(heb.getCell()) : heb.getCell() == null)
						|| (heb.getUmid() > 0 && heb.getUmid() == umid)) {
					return;
				}
			}
		}

		Editable ea = new Editable(context);
		ea.title.setText(title);
		ea.setUM(umid > 0);
		ea.v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete(v);
			}
		});

		if (!StringToolKit.isOnlyNum(number)) {
			return;
		}

		data.add(new EditBean(umid, title, number, ea.v));  
	 
		if (issendclick == false && isactivityresult == false) {
			app.queryPartUser.queryPartUserStatus(2, number);
			currentQueryUmidNumber = number;

		}

		// Inserted before the last child so that child stays at the end; count and the button
		// colour follow.
		fl.addView(ea.v, n - 1);
		count++;
		changeBtn();
	}
	
	
	/**
	 * Removes the entry whose chip was tapped, together with the chip, then recolours the send
	 * button.
	 */
	public void delete(View v) {
		EditBean removeItem = null;
		for (EditBean b : data) {
			if (v.equals(b.getView())) {
				removeItem = b;
			}
		}

		if (removeItem != null) {
			data.remove(removeItem);
		}
		count--;
		fl.removeView(v);
		changeBtn();
	}
	
	/**
	 * Backspace on an empty field with at least one chip: the first press highlights the last
	 * chip, and the second removes it along with the last entry in data. These match because
	 * entries and chips are appended in the same order.
	 */
	public void delete() {
		String content = edit.getText().toString(); // 得到EditText的内容
		int flSize = fl.getChildCount();
		if (flSize > 1 && "".equals(content)) {
			if (delMode) {
				delMode = false;
				fl.removeViewAt(flSize - 2);
				count--;
				if (data.size() > 0) {
					data.remove(data.size() - 1);
				}
			} else {
				fl.getChildAt(flSize - 2).setBackgroundResource(
						R.drawable.del_msg_contact_bg);
				delMode = true;
			}
		}

		changeBtn();
	}
	/**
	 * Counts leading UM entries and stops at the first one without a umid. Fewer than all means
	 * mixed recipients, so isUM is false and the button turns blue; an empty list counts as all
	 * UM.
	 */
	public void changeBtn() {
		int cc = 0;
		for (EditBean b : data) {
			if (b.getUmid() > 0) {
				cc++;
			} else {
				Logger.i("有非UM用户，主动中断");
				break;
			}
		}

		if (cc < data.size()) {
			Logger.i("有非UM用户");
			isUM = false;
			cp.btn_send.setBackgroundResource(R.drawable.x_bg_btn_blue);
		} else {
			Logger.i("全部为UM");
			isUM = true;
			cp.btn_send.setBackgroundResource(R.drawable.x_bg_btn_green);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.O("SendPersonalCard onActivityResult requestCode:" + requestCode
				+ " resultCode:" + resultCode);
		
		if (requestCode == 9001  
				&& resultCode == 9001) {
			@SuppressWarnings("unchecked")
			ArrayList<User> cdata = (ArrayList<User>) data
					.getSerializableExtra("data");

			// Entries are added without per-number queries, and then all keys go in one query
			// joined by ':' (e.g. "a:b:c"). Recording the last key lets the send button skip a
			// second query.
			if (cdata != null && cdata.size() > 0) {				
				for (User u : cdata) {					
					add(u.name(), u.defaultUmer().key(), u.defaultUmer().UMId(),true);
					loadTips();
				}
				
				String number = cdata.get(0).defaultUmer().key();				
				for (int i = 1; i < cdata.size(); i++) {
					number += ":" + cdata.get(i).defaultUmer().key();
				}
				app.queryPartUser.queryPartUserStatus(2, number);
				currentQueryUmidNumber = cdata.get(cdata.size()-1).defaultUmer().key();
			}
		}

	}
	public void loadTips() {
		String tipsContent = "";
		for (EditBean b : data) {
			tipsContent += b.getName() + ",";
		}

		if (tipsContent.length() > 1) {
			tipsContent = tipsContent.substring(0, tipsContent.length() - 1);
			tips.setText(tipsContent + "（共" + count + "人）");
		} else {
			tips.setText("请输入号码或选择联系人,选择多人群发");
		}
	}
	@Override
	public void onGetPartUserStatus(final int result,final HashMap<String, UMer> umerMap) {
		handler.removeMessages(2);
		Logger.O("result:"+result+" umerMap isnull:"+(umerMap==null));		
		
		if((result==0)&&(umerMap!=null)&&(umerMap.size()>0)){
			
			Iterator<String> skeys = umerMap.keySet().iterator();
			
			while(skeys.hasNext()){
				String key = skeys.next();
				UMer um = umerMap.get(key);
				if(key.indexOf("+86")==0){
					key = key.substring(3);
				}else if(key.indexOf("86")==0){
					key = key.substring(2);
				}
				else if(key.indexOf("0086")==0){
					key = key.substring(4);
				}
				//用umid赋值
				for(int i=0;i<data.size();i++){
					EditBean eb = data.get(i);
					if(eb.getCell().equals(key)){
						eb.setUmid(um.UMId());
						eb.setUserstate(um.status());
						data.set(i, eb);
					}
				}
			}
		}			
		if(issendclick){		
			 dealAllData();
			 issendclick = false;
		}	
	}	
	/**
	 * When every recipient has a positive umid and a zero state, builds one card, sends it over UM
	 * and closes; otherwise sendCard takes the SMS path.
	 * The mobile number is always included; company, phone, email and address follow their
	 * toggles. An empty job on a CRM card becomes "客户".
	 */
	private void dealAllData(){
		
		int tag = 0;
		//判断用户状态
	
		for(EditBean eb : data){
			if(eb.getUmid()<=0||eb.getUserstate()!=0){
				tag = 1;
			}			
		}
		switch(tag){
		case 0:
			sendcard = new PersonalInfor();
			if(Iscrm&&info.getJob().toString().length()==0){
				sendcard.setJob("客户");	
			}else{
				sendcard.setJob(info.getJob().toString());							
			}
			sendcard.setName(info.getName().toString());
			sendcard.setMobile(info.getMobile().toString());
			sendcard.setRemark(info.getRemark().toString());
			isUM=true;
			for(EditBean eb:data){							
				String name = eb.getName();	
				// The display name falls back to the number, then to the umid as text.
				if(name==null||name.length()==0){
					name = eb.getCell();
					if(name==null||name.length()==0){
						name = ""+eb.getUmid();
					}
				}
						
				// Ticked fields are copied into sendcard, and each send is wrapped so that one
				// failure does not stop the rest.
				if(eb.getUmid()>0){
					if(!IsSelectCompany){ 
						sendcard.setCompany("");
					}else{
						sendcard.setCompany(company.getText().toString());	
					}
				
					if(!IsSelectPhone){
						sendcard.setPhone("");
					}else{
						sendcard.setPhone(phone.getText().toString());	
					}
					
					if(!IsSelectEmail){
						sendcard.setEmail("");
					}else{
						sendcard.setEmail(email.getText().toString());							
					}
					
					if(!IsSelectAddress){ 
						sendcard.setAddress("");
					}else{
						sendcard.setAddress(address.getText().toString());	
					}
					try {
						app.sendMessage(eb.getUmid(), PersonalCardToolKit.getPersonalInforEntity(sendcard,context), eb.getCell(), name, -1, "",0);
						//反馈界面-正在发送
						handler.obtainMessage(0, "正在给“"+name+"”发送名片...").sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}	
				
			}
			finish();
			break;
		case 1:
		isUM=false;
		sendCard();
		break;
			
		}
		
		
	}
	


	//系统发送短信函数
	private void SendSMSBySystem(Context context,String number,String text)
	{
		 // Opens the SMS composer for number with the text prefilled, using request code 0.
		 Uri uri = Uri.parse("smsto:"+number);
		 Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		 it.putExtra("sms_body", text);
		 startActivityForResult(it, sendMessage_requestCode);
	}
	
	
    private final int sendMessage_requestCode = 0;
  
    /**
     * Replaces all current recipients with the returned staff; a null or empty list changes
     * nothing. Each add queries status unless a send click is waiting.
     */
    public void onSelectEnterprisePeopleResult(List<StaffInfoBean> backList)
    {
        if (backList == null || backList.size() < 1)    return ;

        if (fl != null && data != null && data.size() > 0)
        {
            count = 0;
            for (EditBean eb : data)
            {
                fl.removeView(eb.getView());
            }
            data.clear();
        }

        for (StaffInfoBean u : backList)
        {
            add(u.getName(), u.getPhone(), u.getUmid(), false);
            loadTips();
        }
    }
	//名片相关
		class CardPanel extends BasePanel
		{
			IconPanel icon;
			public TextView name;
			public TextView phone;
			public Button btn_send;

			/**
			 * Binds the header's icon, name, phone and send button views through load.
			 */
			public CardPanel(Activity act)
			{
                super(act);
                RelativeLayout myPanel = (RelativeLayout) load(R.id.single_people);
                icon = new IconPanel(myPanel);
                name = (TextView) load(R.id.name);
                phone = (TextView) load(R.id.phone);
                btn_send = (Button) load(R.id.btn_send);
            }

			public void setIcon(String text)
			{
                icon.setIcon(text, 40);
            }

			public void setIcon(Bitmap bmp) { icon.setIcon(bmp); }
			public void setName(String text) {
				text(name, text);
			}

			public void setPhone(String text) { text(phone, text); }

		}
		class Editable {

			Context context;
			public View v;
			public RelativeLayout background;
			public TextView title;
			public TextView delete;

			/**
			 * Inflates one recipient chip; v is the view added to fl, and title shows the name.
			 */
			public Editable(Context context) {
				this.context = context;
				init();
			}

			private void init() {
				v = LayoutInflater.from(context).inflate(R.layout.item_editable,
						null);
				background = (RelativeLayout) v.findViewById(R.id.background);
				title = (TextView) v.findViewById(R.id.title);
				delete = (TextView) v.findViewById(R.id.delete);
			}

			/**
			 * UM recipients get a different background from plain numbers.
			 */
			public void setUM(boolean flag) {
				background
						.setBackgroundResource(flag ? R.drawable.um_msg_contact_bg
								: R.drawable.common_msg_contact_bg);
			}
		}
}
