/*
 * Builds a multi-recipient compose screen. Chosen contacts become chips in a flow layout and are
 * tracked in selectedBeans, and text typed in the contact field filters the contact list. A
 * message goes to UM users through app.sendMessage in 900-character chunks, or to the system SMS
 * app when any recipient is offline or not a UM user. Recipient status arrives through the two
 * protocol EventHandler callbacks, which are registered in the app's ehMap tables under
 * getMyName() in onCreate and onResume and removed in onPause and onDestroy. Delayed statusHandler
 * messages act as timeouts that each reply cancels with removeMessages. Personal cards and photos
 * return through onActivityResult, and photos are uploaded on a two-thread executor.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.EditBean;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_QueryTelByUMid;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.message.FileExplorer;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementing both protocol EventHandler interfaces lets this activity stand in the app's ehMap
 * tables, so queryPartUser and queryTel replies reach onGetPartUserStatus and onGetTelByUMid. The
 * Deprecated annotation makes the compiler warn wherever the class is used.
 */
@Deprecated
public class CreateMessageActivity_New1 extends BaseActivity implements View.OnTouchListener, Protocol_queryPartUserStatus.EventHandler,
		Protocol_QueryTelByUMid.EventHandler {
	
	/**
	 * Request code for the camera intent started from the chat menu. onActivityResult handles it
	 * in its final branch, apart from request codes 2 and MutilSelect_TAG.
	 */
	public static int REQUEST_TAKE_PHOTO=9;
	/**
	 * Request code for the gallery chooser. Its result is used only when the result code is
	 * RESULT_OK and data is present.
	 */
	public static int REQUEST_PICK_IMAGE=10;
	
    /**
     * Shown by mediaHandler just before an upload starts, then dismissed by toolKitListener and in
     * onDestroy.
     */
    ProgressDialog progressDialog;
    String draftNumber;
    /**
     * Built in setupPopupWindow. It holds the expression button and the personal-card button.
     */
    PopupWindow popupWindow;  
    /**
     * Chips are always inserted at getChildCount()-1, so the flow's final child stays after every
     * chip, and onDeleteKey treats index childCount-2 as the newest chip.
     */
    FlowLayout recipientFlow;
    /**
     * Holds the compose views below the recipient area. It must be built after layout() has set
     * the content view.
     */
    CreateMessageViewHolder viewHolder;
    /**
     * Filters the users copy by typed text. A filter that leaves exactly one entry lets
     * addRecipientFromInput take that contact directly.
     */
    ContactAdapter contactAdapter;
	RelativeLayout mainLayout;
	TitlePanel headerBar;
	/**
	 * Holds one EditBean per chip, in the order the chips were added, with umid, name, cell, chip
	 * view and user state. It is created after initViews, so the onCreate recipient additions that
	 * follow it can use it, and it is set to null in onDestroy.
	 */
	List<EditBean> selectedBeans;
	//查询状态
	boolean awaitingQueryResult=false;
	/**
	 * Used to show the keyboard on clicks and to hide it on touches, back and pause. It is nulled
	 * in onDestroy.
	 */
	InputMethodManager inputMethodManager;
	/**
	 * A copy of MyApp.myApp.userList taken when the activity object is constructed. It is the list
	 * that contactAdapter filters.
	 */
	private ArrayList<User> users =  new ArrayList<User>(MyApp.myApp.userList);
	/**
	 * Assigned false here and not read or changed anywhere else in this class.
	 */
	boolean isSending =false;
	LinearLayout editTipsPanel;
	RelativeLayout editPanel;
	TextView tipsText;
	EditText contactInput;
	/**
	 * Two-press delete state. The first delete key on an empty input marks the newest chip, and
	 * the second removes it and clears this flag.
	 */
	boolean deletePending= false;
	String pendingInput="";
	String defaultName="";
	
	boolean isFlagged=false;
	
	boolean hasInitialNumber= false;
	PersonalInfor myInfo;
	/**
	 * Count shown in the recipient summary. addRecipient raises it, and delete and onDeleteKey
	 * lower it.
	 */
	int recipientCount=0;
	
	/** 来源标记 */
	int sourceTag;
	//发送短信内容
	String messageContent;

	/** 正在发送名片 */
	boolean sendingCard=false;
	/**
	 * Read in the card-less branch of a single-recipient status reply. The value 1 opens the file
	 * explorer and 2 posts what 7. This class only ever assigns it -1.
	 */
	int personalCardPendingAction= -1;
	/**
	 * Read after a telephone lookup succeeds. The value 1 opens the file explorer and 2 posts what
	 * 7. onActivityResult sets it to 0 before a lookup, so that reply goes on to the card or
	 * message path.
	 */
	int jumpPendingAction= -1;
	
	/**
	 * These three fields name the single recipient for cards, file sends and status timeouts. They
	 * start from the intent extras, are overwritten from the first bean by pickPersonalCard, and
	 * are updated again by query replies.
	 */
	String contactNumber="";
	String contactName="";
	int contactUmid=0;
	/**
	 * Mirrors the message field through its TextWatcher. The header send button reads it instead
	 * of the view.
	 */
	String draftText="";
	/**
	 * Two worker threads run photo uploads so that PhotoSender's hashing and upload start stay off
	 * the UI thread.
	 */
	private ExecutorService executor=Executors.newFixedThreadPool(2);
	//多媒体相关
	PopupMenu chatMenuPopup;	
	/**多媒体存储文件*/
	File tempPhotoFile=null;
	/**号码对应的UMer**/
	public HashMap<String, UMer> umerByNumber= null;
	/**
	 * Serves as a registered flag. onPause nulls it, so onResume knows to put this activity back
	 * into both ehMap tables.
	 */
	CreateMessageActivity_New1 currentInstance ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class must run first, because initViews uses the inherited app, context and
		// layout members.
		super.onCreate(savedInstanceState);

		// Maps a phone number to its UMer. addRecipient stores an empty UMer for each mobile
		// number it queries, and onGetPartUserStatus replaces it with the reply's entry under the
		// prefix-stripped key.
		umerByNumber= new HashMap<String, UMer>();
		Intent in =getIntent();
		
		// Intent extras: number and name may be null, and umid defaults to 0 when absent.
		contactNumber=in.getStringExtra("number");
		contactUmid=in.getIntExtra("umid", 0);
		contactName=in.getStringExtra("name");

		sourceTag=in.getIntExtra("From_TAG",0);
		
		currentInstance = this;
		
		// Registering before any query is sent means replies to the queries fired by addRecipient
		// during onCreate can reach this activity.
		app.queryPartUser.ehMap.put(getMyName(), this);
		app.queryTel.ehMap.put(getMyName(), this);
		
		initViews();
		selectedBeans= new ArrayList<EditBean>();
		
		tipsText.setText("输入姓名、号码或检索联系人");
		
		// The recipient editor starts collapsed. A tap on the tips panel expands it, focuses the
		// contact field and opens the keyboard.
		editPanel.setVisibility(View.GONE);
		editTipsPanel.setVisibility(View.VISIBLE);
		editTipsPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPanel.setVisibility(View.VISIBLE);
				contactInput.requestFocus();
				inputMethodManager.showSoftInput(contactInput, 0);
				tipsText.setText("点击添加.最后一个项目点删除两次删除");
			}
		});
		contactInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//自动触发输入法
				inputMethodManager.showSoftInput(contactInput, 0);
			}
		});
		// When the contact field loses focus, handleContactFocus turns any typed text into a chip.
		contactInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				handleContactFocus(v,hasFocus);
			}
		});
		contactInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			// Re-filters the contact list on every edit. The second argument is false only for
			// empty text.
			public void afterTextChanged(Editable s) {
				//按输入内容筛选联系人
				contactAdapter.addressbookQuery(s.toString(), s.length() > 0);
			}
		});
        
        // An incoming number becomes the first chip, labelled with the name when one is given and
        // with the number otherwise. Focus then moves to the message field.
        if(contactNumber!=null&&!contactNumber.equals("")){
			hasInitialNumber=true;
			if(contactName!=null&&contactName.length()>0){
				addRecipient(contactName,contactNumber,contactUmid);
			}else{
				addRecipient(contactNumber,contactNumber,contactUmid);
			}
			viewHolder.messageInput.requestFocus();
		}else{
			// Replacing null with an empty string lets later calls such as contactNumber.length()
			// and equals work without a null check.
			contactNumber="";//为空避免出错
		}
        // Switches the grid to the four-item menu, replacing the expression adapter that initViews
        // bound.
        setupMenuGrid(0);
        setupChatMenu();
        
		// Runs before any intent-supplied users are added, so with no initial number it shows the
		// empty prompt.
		refreshRecipientSummary();
		
		// 添加联系人进入的
		if(sourceTag==MutilSelectPeopleActivity.MutilSelect_TAG){
			addUsersFromIntent(in);
		}
		else if(sourceTag==MutilSelectPeopleActivity.AddressBook_TAG){
			viewHolder.addContactButton.performClick();
		}
		else if(sourceTag==12){
			addUsersFromIntent(in);
		}
	} 	
	
	/**
	 * A card goes to one recipient only. The first bean's umid, name and cell are copied into the
	 * contact fields, which the request-code-2 branch of onActivityResult then uses when the card
	 * picker returns.
	 */
	final void pickPersonalCard(){
		viewHolder.messageInput.requestFocus();
		if(selectedBeans.size()>0){
			if(selectedBeans.size()>1){
				UIToolKit.showToastShort(context, "名片只能发给一个人,多选默认发给第一个人");
			}
			//第一个
			EditBean b = selectedBeans.get(0);
			contactUmid= b.getUmid();
			contactName= b.getName();
			contactNumber=b.getCell();
			Logger.debug("btn_personalCard number:"+contactNumber+" umid:"+contactUmid);
			Intent in =new Intent(context, PersonalCardSelectActivity.class);
			in.putExtra("tag", 1);
			startActivityForResult(in,2);
		}else{
			UIToolKit.showToastShort(context, "请先选择联系人，才能发送名片,联系人只能是单人");
		}		
	}
	
	/**
	 * Sends messageContent to every bean without opening a detail screen. An exception from one
	 * recipient is printed and the loop moves on to the rest.
	 */
	final void sendToAll(){
		
		for(EditBean b : selectedBeans){
			Logger.info("send to um:"+ b.getUmid()+"|"+b.getName()+"|"+b.getCell()+"|"+messageContent);
			UIToolKit.showToastShort(context, "正在给" + b.getName() + "发送消息...");
			try {
				sendLongMessage(b.getUmid(), messageContent, b.getCell(), b.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Photos are written under external storage, so the camera and gallery menu opens only when
	 * the SD card is available. Otherwise a toast is shown.
	 */
	final void openPictureMenu() {
		viewHolder.menuGrid.setVisibility(View.GONE);
		if(MobileToolKit.isSDCardEnable()){
			showChatMenu();
		}else{
			UIToolKit.showToastShort(context, "此部分功能需要SDCard的支持");
		}
	}
	
	/**
	 * Passes the single-recipient name, number and umid to FileExplorer as extras.
	 */
	final void openFileExplorer(String name,String number, int umid) {
		Intent in = new Intent(context, FileExplorer.class);
		in.putExtra("number", number);
		in.putExtra("name", name);
		in.putExtra("umid", umid);
		startActivity(in);
	}

	/**
	 * Builds the four menu entries as icon and text maps. setupMenuGrid's tag-0 click handler
	 * dispatches by these positions: 0 expressions, 1 picture, 2 file, 3 card. Reordering the
	 * arrays changes which action each cell runs.
	 */
	private ArrayList<HashMap<String, Object>> buildMenuItems() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		String[] texts = new String[] { "表情", "图片", "文件", "名片" };
		int[] icons = new int[] { R.drawable.x_bg_icon_chat_exp,
				R.drawable.x_bg_icon_chat_pic,
				R.drawable.x_bg_icon_chat_file,
				R.drawable.x_bg_icon_chat_card};

		int index = 0;
		int length = texts.length;

		for (; index < length; index++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", icons[index]);
			map.put("text", texts[index]);
			items.add(map);
		}

		return items;
	}

	/**
	 * Tag 1 turns the grid into a five-column expression picker whose clicks append the
	 * expression's description to the message. Tag 0 makes it the four-column action menu. Any
	 * other tag leaves the grid unchanged.
	 */
	private void setupMenuGrid(int tag) {
		// 全是表情
		if(tag==1){
			viewHolder.menuGrid.setSelector(new ColorDrawable(Color.parseColor("#dee3e8")));
			// The expression list is created lazily on first use, before it is bound to the
			// adapter.
			if (app.expressionList == null) {
			app.initExpressionList();
			}
			viewHolder.menuGrid.setBackgroundColor(Color.WHITE);
			viewHolder.menuGrid.setNumColumns(5);
			SimpleAdapter adap = new SimpleAdapter(context, app.expressionList,
			R.layout.expressionitem, new String[] { "expressionImage",
			"expressionDescription" }, new int[] {
			R.id.expressionIV_expressionItem,
			R.id.expressionItem_description });
			viewHolder.menuGrid.setAdapter(adap);
			viewHolder.menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//插入表情
				viewHolder.messageInput.append(app.expressionList.get(position).get("expressionDescription").toString());
			}
			});
		}

		if(tag==0){
			viewHolder.menuGrid.setSelector(new ColorDrawable(0));
			viewHolder.menuGrid.setNumColumns(4);
			viewHolder.menuGrid.setBackgroundResource(R.drawable.chat_menu_bg);		
			SimpleAdapter adap = new SimpleAdapter(context,
					buildMenuItems(), R.layout.item_chat_menu, new String[] {
							"icon", "text" }, new int[] { R.id.icon, R.id.text });
			viewHolder.menuGrid.setAdapter(adap);		
			viewHolder.menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if (position == 0) {
						// 切换到表情
						setupMenuGrid(1);
					} else if (position == 1) {
						// 开启相册
						openPictureMenu();
					} else if (position == 2) {
						// 开启文件浏览器
						if (MobileToolKit.isSDCardEnable()) { openFileExplorer(contactName,contactNumber, contactUmid);
						} else {
							UIToolKit.showToastShort(context, "此部分功能需要SDCard的支持");
						}
					} else if (position == 3) {
						// 发名片
						pickPersonalCard();
					}
				}
			});
		}
	}
	
	/**
	 * txt形式的名片
	 * @param userType
	 */
	private void sendBusinessCard(String userType){
		if(myInfo!=null){
			String d="UM名片\n姓名:"+myInfo.getName();
			String company = myInfo.getCompany();
			if(StringToolKit.notBlank(company)){
				d=d+"\n"+"单位:"+company;
			}			
			String mioblePhone= myInfo.getMobile();
			if(StringToolKit.notBlank(mioblePhone)){
				d=d+"\n"+"手机:"+mioblePhone;
			}

			String phone= myInfo.getPhone();
			if(StringToolKit.notBlank(phone)){
				d=d+"\n"+"电话:"+phone;
			}

			String mail= myInfo.getEmail();
			if(StringToolKit.notBlank(mail)){
				d=d+"\n"+"邮箱:"+mail;
			}
			
			UIToolKit.showToastShort(context, userType+"正在生成普通短信...");
			MobileToolKit.SendSMSBySystem(context,contactNumber, d);
		}
	}
	
	/** 内容按900字分段发送 */
	final void sendLongMessage(int umid, String text, String number,String name) throws Exception {

		Logger.debug("sendMessageToMyApp content："+text);
		int size = 900;
		int len = text.length();
		int count = len / size;
		int last = len % size;
		Logger.debug("count:"+count);
		if(count!=0){
		
		for(int i=0; i<count; i++){
			int start = i*size;
			int end = (i+1)*size;
			Logger.debug("sendMessageToMyApp start:"+start+" end:"+end);
			String subtext = text.substring(start, end);
			app.sendMessage(umid, subtext, number, name, 0, "", 0);
		}
		
		if(last>0&&count>0){
			int start1= count*size;
			String last_text = text.substring(start1, text.length());
			app.sendMessage(umid, last_text, number, name, 0, "", 0);
		}
		// Returning here skips the single whole-text send below, which serves only the count 0
		// case.
		return;
		}
		app.sendMessage(umid, text, number, name, 0, "", 0);
	}
	
	/**
	 * Sends the card, then calls jumpToMessageDetail, whose finish() only requests closing, so the
	 * list-entry update below still runs. myInfo must be non-null because its name is read. When
	 * contactNumber is null, the umid string is used as the entry's number.
	 */
	private void sendPersonalCardMessage(){
		app.sendPersonalCardMessage( contactUmid, 0, myInfo, contactNumber,contactName);
		jumpToMessageDetail(contactNumber,contactUmid, contactName);
		//记录已发送的名片消息
		cn.beldano.um3.data.Message message = new cn.beldano.um3.data.Message();
		message.setUmid(String.valueOf(contactUmid));
		message.setMsgType(0);
		message.setName(contactName);
		message.setNumber(contactNumber != null ? contactNumber : String.valueOf(contactUmid));
		// The list preview shows the card owner's name in brackets instead of the card content.
		message.setLastContent("[" + myInfo.getName() + "的名片]");
		message.setDate(System.currentTimeMillis());
		message.setLastDate(System.currentTimeMillis());
		new MsgListUtils().setCount(false).update(message);
	}

	/**
	 * 0：逐个发送并跳转 1：含离线用户，发普通短信 2：含非UM用户，发普通短信
	 */
	private void dispatchSend(int sendType) {
		switch (sendType) {
		case 0:
			for (EditBean b : selectedBeans) {
				try {
					sendLongMessage(b.getUmid(), messageContent,  b.getCell(), b.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				jumpToMessageDetail(b.getCell(), b.getUmid(),b.getName());
			}
			break;
		case 1:
			{
				// 发给离线用户
				String numberlist=buildNumberList();
				Logger.debug("dealAll user 离线 contact:"+numberlist);
				UIToolKit.showToastShort(context, "接收者为含有离线用户，正在生成普通短信...");
				MobileToolKit.SendSMSBySystem(context, numberlist, messageContent);
				finish();
				break;
			}
		case 2:
			{
				// 发给非UM用户
				String numberlist1=buildNumberList();
				Logger.debug("dealAll user 非UM contact:"+numberlist1);
				UIToolKit.showToastShort(context, "接收者含有非UM用户，正在生成普通短信...");
				MobileToolKit.SendSMSBySystem(context, numberlist1, messageContent);
				finish();
				break;
			}
		default:
			break;
		}
	}
	
	/**
	 * Runs PhotoSender on the executor with picture true and important false. The recipient is
	 * always contactNumber, whatever beans are selected.
	 */
	private void uploadPhoto(final String path) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				PhotoSender.sendPhoto(context, toolKitListener, path, contactNumber, true, false);
			}
		});
	}
	
	//创建临时文件
	private void createTempFile(String postfix){
		if(MobileToolKit.isSDCardEnable()){
			Logger.info("sdcard is ok");
			
			File p = new File(Environment.getExternalStorageDirectory()+"/umcall");
			if((p.isDirectory() || p.mkdirs())){
				p =new File(p.getPath()+"/um_temp");
				Logger.info("umcall dir is ok");
				if((p.isDirectory() || p.mkdirs())){ tempPhotoFile= new File(p.getPath()+"/"+postfix); }
			}
		}
	}
	
	/**
	 * Losing focus commits the typed text as a chip before the input state is updated again.
	 */
	public void handleContactFocus(View v, boolean hasFocus) {
		input(v,hasFocus);
		if(!hasFocus){
			addRecipientFromInput();
			input(v,false);
		}else{
			input(v,true);		
		}
	}
	
	/** 是否所有联系人都有umid */
	public boolean hasAllUmids(){
		for(EditBean b : selectedBeans){
			if(b.getUmid()<=0){
				return false;
			}
		}
		return true;
	}

	/**
	 * 刷新提示
	 */
	public void refreshRecipientSummary() {

		String t ="";
		for(EditBean b : selectedBeans){
			t=t+b.getName()+",";
		}
		if(t.length()>1){
			t=t.substring(0,t.length()-1);
			//增加人数提示
			tipsText.setText(t+"（共"+(recipientCount)+"人）");
		}else{
			tipsText.setText("请输入号码或选择联系人,选择多人群发");
		}
	}

	/**
	 * Duplicate checks run only when the flow already has children. A matching cell (compared with
	 * the null-safe TextUtils.equals) is rejected, and an equal umid is rejected only when the
	 * existing bean's umid is positive, so two umid-0 entries with different numbers both stay.
	 * Example: an existing umid 5 blocks a new umid 5 under another number.
	 */
	public void addRecipient(String name, String number,int umid) {
		int count = recipientFlow.getChildCount();
		System.out.println("now have element:" + count);

		// 如果号码已经存在，提示,直接退出
		if (count > 0) {
			for(EditBean b : selectedBeans){
				if(TextUtils.equals(b.getCell(), number)){
					UIToolKit.showToastShort(context, "此号码已存在");
					return;
				}
				if(b.getUmid()>0){
					//判断umid 
					if(b.getUmid()==umid){
						UIToolKit.showToastShort(context, "此UM用户已存在");
						return;
					}
				}
			}
		}
		
		// Each chip inflates its own view, which also serves as the key that links a bean to its
		// chip in delete.
		RecipientField field = new RecipientField(this, context);

		field.nameText.setText(name);
		
		if(umid>0){
			field.setUmUser(true);
		}else{
			field.setUmUser(false);
		}

		// Tapping a chip removes it and its bean, then refreshes the summary.
		field.view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delete(v);
				refreshRecipientSummary();
			}
		});

		// Only mobile numbers trigger a type-2 status query. The reply later fills the bean's umid
		// and state through onGetPartUserStatus.
		if(StringToolKit.isMoblieNumber(number)){
			//加入号码至待查询列表
			selectedBeans.add(new EditBean(umid, name, number, field.view));
			Logger.debug("querypartUser number:"+number);
			app.queryPartUser.queryPartUserStatus(2, number);
			//置空处理
			UMer um = new UMer();
			// This empty entry stands in for the number until onGetPartUserStatus stores the
			// reply's UMer under the same key.
			umerByNumber.put(number, um);
			
		}else{
			selectedBeans.add(new EditBean(umid, name, number, field.view));
		}
		
		// Inserts before the final child. On an empty flow the index is -1, which
		// ViewGroup.addView treats as appending.
		recipientFlow.addView(field.view, count - 1);
		recipientCount++;
	}
	
	/**
	 * When the filter leaves exactly one contact, that contact's default UMer is added. Otherwise
	 * the raw text becomes a chip with the text as both name and number and umid 0, and blank text
	 * is ignored. Clearing the field afterwards also resets the filter through the TextWatcher.
	 */
	public void addRecipientFromInput() {
		if(contactAdapter.getCount()==1){
			User user = contactAdapter.getItem(0);
			addRecipient(user.name(), user.defaultUmer().key(),user.defaultUmer().UMId());
		}else{
			
			String getname = contactInput.getText().toString();			
			if(StringToolKit.notBlank(getname)){
				addRecipient(getname, getname, 0);
			}
		}		
		contactInput.setText("");//清空后
	}

	/** 删除选择的联系人 */
	public void delete(View v) {
		EditBean bean = null;
		for(EditBean b : selectedBeans){
			if(v.equals( b.getView())){
				bean =b;
			}
		}
		if(bean!=null){
			selectedBeans.remove(bean);	
		}
		System.out.println("del element:" + v.toString());
		recipientCount--;
		recipientFlow.removeView(v);

	}
	
	/** 删除键：第一次标记最后一个联系人，第二次删除 */
	public void onDeleteKey() {

		System.out.println("Now Press Key is Delete.");
		String casted = contactInput.getText().toString();
		System.out.println("Now content is:" + casted);
		System.out.println("Now content lenght is:" + casted.length());
		int childCount = recipientFlow.getChildCount();
		
		if ((childCount > 1) && ("".equals(casted))) { 
			if (deletePending) {
				deletePending = false;
				System.out.println("Now delete the last item.");
				recipientFlow.removeViewAt(childCount - 2);
				recipientCount--;
				if(selectedBeans.size()>0){
					selectedBeans.remove(selectedBeans.size()-1);
				}
			} else {
				recipientFlow.getChildAt(childCount - 2).setBackgroundResource(R.drawable.del_msg_contact_bg);
				
				deletePending = true;
			}
		}

	}

	/**
	 * Reads the data extra as a list of User and adds each one by its default UMer, refreshing the
	 * summary after every addition. A null intent or an empty list adds nothing.
	 */
	private void addUsersFromIntent(Intent intent) {
		if (intent != null) {
			ArrayList<User> list = (ArrayList<User>) intent.getSerializableExtra("data");
			if (list != null && list.size() > 0) {
				for (User user : list) {
					addRecipient(user.name(), user.defaultUmer().key(), user.defaultUmer().UMId());
					refreshRecipientSummary();
				}
			}
		}
	}

	/**
	 * A message with that what, carrying the contact's umid, fires after 5 s unless
	 * removeMessages(what) cancels it first.
	 */
	private void scheduleStatusMessage(int what) {
		Message message = statusHandler.obtainMessage();
		message.what = what;
		// The umid is boxed as an Integer, so case 3 of statusHandler takes its offline branch.
		// The card paths that post a String number take the non-UM branch instead.
		message.obj = contactUmid;
		statusHandler.sendMessageDelayed(message, 5000L);
	}

	/** 0：都是UM在线用户 1：含离线用户 2：含非UM用户 */
	final int getRecipientType() {
		for (EditBean b : selectedBeans) {
			if (b.getUserstate() == 1) {
				return 1;
			}
			if (b.getUserstate() == 2) {
				return 2;
			}
		}
		return 0;
	}

	/** 以分号分隔的号码列表 */
	final String buildNumberList() {
		String numberlist = "";
		for (EditBean b : selectedBeans) {
			numberlist = numberlist + b.getCell() + ";";
		}
		Logger.debug("0numberlist:" + numberlist);
		String result = numberlist.substring(0, numberlist.lastIndexOf(";"));
		Logger.debug("1numberlist:" + result);
		return result;
	}
	
	private void initViews() {
		
		// Sets the content view first, because every findViewById below and in
		// CreateMessageViewHolder depends on it.
		this.layout(R.layout.create_message_new1);
		
		contactAdapter = new ContactAdapter(this, R.layout.contactitem,
				users, false);
		mainLayout = (RelativeLayout) this.findViewById(R.id.main);
		
		inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		headerBar = new TitlePanel(this);	
		headerBar.setTtile("新消息");
		headerBar.doLeft(false);
		// The header send works from draftText. messageContent is copied from it before sendToAll
		// or dispatchSend, because both read that field.
		headerBar.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(selectedBeans.size()>0&&draftText.length()>0){
					messageContent = draftText;
					//判断是否用户在线？
					int recipientType =getRecipientType();
					// Type 0, where no bean is marked offline or non-UM, sends in-app without
					// opening a detail screen. Otherwise the plain SMS path runs.
					if(recipientType==0){
						sendToAll();				
					}else{
						dispatchSend(recipientType);
					}
				}else{
					UIToolKit.showToastShort(context, "请完善信息,选择联系人");
				}
			}
		});
		
		viewHolder = new CreateMessageViewHolder(this,this);
		
		setupPopupWindow();
		
		setupProgressDialog();
		
		viewHolder.messageInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//光标已经聚焦后再次单击强制弹出输入法
				inputMethodManager.showSoftInput(viewHolder.messageInput, 0);
			} 
		});

		// Focus changes on the message field only update the inherited input state and never
		// create chips.
		viewHolder.messageInput
			.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					input(v,hasFocus);
				}
			});
		
		// onTextChanged keeps draftText equal to the whole field on every edit.
		viewHolder.messageInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				draftText = viewHolder.messageInput.getText().toString();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		//设置发送图片样式
		setPressedImage(viewHolder.sendButton,R.drawable.send_sms_image_pressed);
		viewHolder.contactList.setAdapter(contactAdapter);
		viewHolder.contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The filter text is cleared before the chip is added, so the list resets to the
				// full contact set.
				User u = contactAdapter.getItem(position);
				contactInput.setText("");
				// 显示名称
				addRecipient(u.name(), u.defaultUmer().key(),u.defaultUmer().UMId());
				refreshRecipientSummary();
			}
		});
		
		viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHolder.contactList.setVisibility(View.GONE);
			}
		});
		
		//添加联系人按钮
		viewHolder.addContactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(CreateMessageActivity_New1.this, MutilSelectPeopleActivity.class);	
				in.putExtra("From_TAG", MutilSelectPeopleActivity.MutilSelect_TAG);// 添加联系人来源的标记				
				startActivityForResult(in, MutilSelectPeopleActivity.MutilSelect_TAG);
			}
		});
		
		//底部发送按钮
		viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View arg0) {
				viewHolder.messageInput.requestFocus();
				messageContent = viewHolder.messageInput.getText().toString();
				if(selectedBeans.size()==0){
					UIToolKit.showToastShort(context, "请输入至少一个接收方");
				}else if(messageContent.length()==0){
					UIToolKit.showToastShort(context, "发送不能为空");
				}else if(hasAllUmids()){
					dispatchSend(0);
				}else{
					int recipientType = getRecipientType();
					dispatchSend(recipientType==0?2:recipientType);
				}
			}
		});
		
		// Binds the expression grid at start-up. onCreate later replaces it with the action menu
		// through setupMenuGrid(0).
		if(app.expressionList==null){
			app.initExpressionList();
		}
		viewHolder.menuGrid.setVisibility(View.GONE);
		SimpleAdapter adap2 = new SimpleAdapter(context,   app.expressionList,
				R.layout.expressionitem, new String[] { "expressionImage","expressionDescription" }, new int[] {
						R.id.expressionIV_expressionItem, R.id.expressionItem_description });
		viewHolder.menuGrid.setAdapter(adap2);
		viewHolder.menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//插入表情
				viewHolder.messageInput.append(app.expressionList.get(position).get("expressionDescription").toString());
			}
		});
		
		editPanel = (RelativeLayout) this.findViewById(R.id.editPanel);
		editTipsPanel = (LinearLayout) this.findViewById(R.id.editTipsPanel);
		tipsText = (TextView)this.findViewById(R.id.editTips);
		contactInput = (EditText) this.findViewById(R.id.contact);
		
		// The contact field spans the screen width. Its height is 24 dp converted with density,
		// for example 48 px at density 2.
		int w=context.getResources().getDisplayMetrics().widthPixels;
		
		contactInput.setWidth(w);
		contactInput.setHeight((int) (24*context.getResources().getDisplayMetrics().density));
		recipientFlow = (FlowLayout) this.findViewById(R.id.area);
		//点击其他位置隐藏键盘
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		});
		viewHolder.contactList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		});
		
		// Puts focus in the message field at start-up, and onCreate moves it there again when an
		// initial number is given.
		viewHolder.messageInput.performClick();
		viewHolder.messageInput.requestFocus();
	}

	@Override
	public void onGetTelByUMid(int result, UMer umer) {
		// A reply arrived, so the pending what-2 timeout, which would otherwise send the card
		// after 5 s, is cancelled.
		statusHandler.removeMessages(2);
		Logger.log("onGetTelByUMid", "result:" + result + " umer isnull:" + (umer == null));
		switch (result) {
		case 0:
			if (umer != null) {
				Logger.log("onGetTelByUMid", "result:" + result + " umer.umid" + umer.UMId() + " umer.key" + umer.key());
			}
			// Result 0 counts only with a nonzero umid and a non-empty key. Any other result 0
			// falls through to break and does nothing.
			if (umer != null && umer.UMId() != 0 && umer.key().length() > 0) {
				contactName = umer.key();
				// The display name becomes the local contact's name for that phone, or the umid as
				// a string when none matches. The key becomes contactNumber.
				User user = app.getUserByTel(umer.key());
				if (user != null) {
					contactName = user.name();
				} else {
					contactName = String.valueOf(umer.UMId());
				}
				contactNumber = umer.key();
				// In the card flow the phone number is now known, so its status is queried with
				// awaitingQueryResult set and a what-3 timeout, and the reply is handled in the
				// second branch of onGetPartUserStatus.
				if (sendingCard) {
					awaitingQueryResult = true;
					app.queryPartUser.queryPartUserStatus(2, contactNumber);
					scheduleStatusMessage(3);
					break;
				}
				if (jumpPendingAction == 1) {
					jumpPendingAction = -1;
					openFileExplorer(contactName, contactNumber, contactUmid);
					break;
				}
				if (jumpPendingAction == 2) {
					Message message = statusHandler.obtainMessage();
					message.what = 7;
					message.sendToTarget();
					break;
				}
				// With no pending card or jump action, the text is sent to the resolved number and
				// the chat screen opens, which finishes this activity.
				try {
					sendLongMessage(contactUmid, messageContent, umer.key(), contactName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				jumpToMessageDetail(umer.key(), contactUmid, contactName);
			}
			break;
		// Result 1 posts the offline toast through what 1.
		case 1:
			{
				Message message = statusHandler.obtainMessage();
				message.what = 1;
				message.sendToTarget();
				break;
			}
		default:
			break;
		}
	}
	
	@Override
	public void onGetPartUserStatus(int code, HashMap<String, UMer> umerMap){
		Logger.debug("createMessageActivity_new onGetPartUserStatus result:"
				+ code + " umermap isNull " + (umerMap == null) + " isQueryumidNeedAction:"
						+awaitingQueryResult);
		
		//查询联系人状态
		if(awaitingQueryResult==false){
			switch (code) {
			case 0:
				if(umerMap!=null){
					Logger.info("-->umerMap not null");
						Logger.info("-->umerMap size :"+ umerMap.size());
						if (umerMap.size() > 0) {
							Iterator<String> it = umerMap.keySet().iterator();
							while (it.hasNext()) {
								String key = it.next();
								UMer value = umerMap.get(key);
								Logger.debug("0um.key():"+value.key()+" um.status()"+value.status());
								// Prefixes are stripped in this order: +86, then 86, then 0086.
								// Example: +8613800000000 becomes 13800000000 and 008613800000000
								// becomes 13800000000, so the key matches a bean's cell as typed.
								if(key.indexOf("+86")==0){
									key=key.substring(3);
								}
								else if(key.indexOf("86")==0){
									key=key.substring(2);
								}
								else if(key.indexOf("0086")==0){
									key=key.substring(4);
								}
								umerByNumber.put(key, value);
								Logger.debug("1um.key():"+value.key()+" um.status()"+value.status());
								// Every bean whose cell equals the stripped key takes the reply's
								// umid and status, so duplicate cells are all updated.
								for(int i=0;i<selectedBeans.size();i++){
									EditBean b1 = selectedBeans.get(i);
									if(b1.getCell().equals(key)){
										b1.setUmid(value.UMId());
										b1.setUserstate(value.status());
										selectedBeans.set(i, b1);										
									}
								}								
							}							
						}
				}
				break;
			default:
				break;
			}
			
		}else{
		
			if(awaitingQueryResult){
				awaitingQueryResult= false;
				
				//取消超时
				statusHandler.removeMessages(3);
				
				if(code==1){
					Message message = statusHandler.obtainMessage();
					message.what=1;
					message.sendToTarget();
				}else if(code==0){
					
					if(umerMap!=null&&umerMap.size()>0){
						
							// Single recipient: the umid is first looked up by contactNumber as
							// stored. Only if contactUmid is still 0 is the number stripped of its
							// prefix and looked up again.
							if(selectedBeans.size()==1){
								UMer umer=null;//主要是取出想要的umid
								if(umerMap.get(contactNumber)!=null){
									umer = umerMap.get(contactNumber);
									contactUmid=umer.UMId();
								}
								if(contactUmid==0){
									if(contactNumber.indexOf("+86")==0){
										contactNumber=contactNumber.substring(3);
									}
									else if(contactNumber.indexOf("86")==0){
										contactNumber=contactNumber.substring(2);
									}
									else if(contactNumber.indexOf("0086")==0){
										contactNumber=contactNumber.substring(4);
									}
									
									if(umerMap.get(contactNumber)!=null){
										umer = umerMap.get(contactNumber);
										contactUmid= umer.UMId();
									}
								}
								 
								// A nonzero umid may come from earlier state, with umer still
								// null. In the card flow that null umer posts what 8, so a text
								// card goes by SMS.
								if(contactUmid!=0){
									// An empty name is filled from the contact with that umid, or
									// from the number when no contact matches.
									if(contactName.equals("")){
										User u =app.getUserByUmid(contactUmid);
										if(u!=null){
											contactName=u.name();
										}else{
											contactName = contactNumber;
										}
									}
									Logger.debug("createMessageActivity_new GetPartUserStatus number:"+contactNumber+" umid:"+contactUmid);
									if(sendingCard){
										if(umer!=null&&umer.status()==0){
											sendPersonalCardMessage();
										}else{
											Message message = statusHandler.obtainMessage();
											message.what=8;//对方离线无法发送名片
											message.sendToTarget();	
										}
										
									}else{
										if(personalCardPendingAction ==1){
											personalCardPendingAction=-1;
											openFileExplorer(contactName,contactNumber, contactUmid);
										}else if(personalCardPendingAction ==2){
											Message message = statusHandler.obtainMessage();
											message.what=7;
											message.sendToTarget();
										}else{
											try {
												sendLongMessage(contactUmid, messageContent, contactNumber, contactName);
											} catch (Exception e) {
												e.printStackTrace();
											}
											jumpToMessageDetail(contactNumber, contactUmid, contactName);
										}
									}
								}else{
									Message message = statusHandler.obtainMessage();
									message.what=1;
									message.sendToTarget();
								}									
							}else if(selectedBeans.size()>1){
								// Many recipients: every bean without a umid must find a positive
								// umid in the map under its raw cell. The first missing entry, or
								// an entry with umid 0, stops the loop with status false. The
								// result posts what 5 for all-UM or what 4 for SMS.
								boolean status=true;
								//查询是否所有联系人都有umid
								lookup:for(int i =0;i<selectedBeans.size();i++){
									
									EditBean b1 = selectedBeans.get(i);
									if(b1.getUmid()==0){
										if(umerMap.get(b1.getCell())!=null){
											
											int umid =umerMap.get(b1.getCell()).UMId();
											if(umid==0){
												status=false;
												break lookup;
											}else if(umid>0){
												b1.setUmid(umid);
												selectedBeans.set(i, b1);
											}
										}else{
											status=false;
											break lookup;
										}
									}
								}
								
								Message message = statusHandler.obtainMessage();
								message.what=5;
								if(!status){
									message.what=4;
								}								
 								message.sendToTarget();
							}
					
					}else{
						Message message = statusHandler.obtainMessage();
						message.what=1;
						message.sendToTarget();
					}
					
				}
				
			}
		}
	
	}
	 
	/**
	 * Created during activity construction on the main thread, so its messages run on the UI
	 * thread. What 1: offline toast. 2: card timeout. 3: status timeout that SMSes messageContent.
	 * 4 and 5: SMS or in-app group send. 8: text card.
	 */
	Handler statusHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	
				//离线
				UIToolKit.showToastShort(context, "对方是非联通状态，请增值业务发送");
				if(viewHolder!=null){
					viewHolder.menuGrid.setVisibility(View.GONE);
				}
				break;
			case 2:
				// The card timeout sends only when personal info was loaded. Otherwise it asks the
				// user to fill it in.
				if(myInfo==null){
					UIToolKit.showToastShort(context, "请提交正确的个人信息");
					break;
				}
				sendPersonalCardMessage();
				break;
			case 3:
				// The obj type picks the toast: a String number means non-UM and an Integer umid
				// means offline. Both send messageContent to contactNumber by SMS, and a null obj
				// sends nothing.
				if(msg.obj!=null&&msg.obj instanceof String){
					UIToolKit.showToastShort(context, "对方是非UM用户,普通短信发送中");
					MobileToolKit.SendSMSBySystem(context, contactNumber, messageContent);
				}else if(msg.obj!=null&&msg.obj instanceof Integer){
					UIToolKit.showToastShort(context, "对方是离线用户,普通短信发送中");
					MobileToolKit.SendSMSBySystem(context, contactNumber, messageContent);
				}
				break;
			case 4:
				//有联系人不是UM用户
				dispatchSend(2);
				break;
			case 5:
				//都是UM用户
				dispatchSend(0);
				break;
			case 8:
				//对方离线，名片以普通短信发送
				sendBusinessCard("用户离线,");
				break;
			default:
				break;
			}
		}
	};

	public void setupProgressDialog() {
		// Created once with the upload text, then shown by mediaHandler and dismissed by
		// toolKitListener.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在上传。。。");
	}
	
	public void setupPopupWindow() {
        LayoutInflater layoutInflater
                = (LayoutInflater)context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.messagedetail_popup_view, null);           
        // The popup is 150 by 70 dp, converted to pixels, and is focusable.
        int dw=UIToolKit.dip2px(context, 150.0F);
        int dh=UIToolKit.dip2px(context, 70.0F);
		popupWindow = new PopupWindow(
          popupView, 
          dw,  
                                      dh,
          true); 
		
        popupWindow.setContentView(popupView);
  

        popupWindow.setOutsideTouchable(true);

        // A background drawable is set so that outside touches can dismiss the popup, as
        // PopupWindow requires.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        Button btn_showExpression = (Button)popupView.findViewById(R.id.messagedetailpopup_expression_show);
        Button btn_personalCard = (Button)popupView.findViewById(R.id.messagedetailpopup_personalcard_show);

        // The expression button only closes the popup and focuses the message field.
        btn_showExpression.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				popupWindow.dismiss();
				viewHolder.messageInput.performClick();
				viewHolder.messageInput.requestFocus();
			}
        });        
        btn_personalCard.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				popupWindow.dismiss();
				pickPersonalCard();
            }
        });
	}
	
	/**
	 * A name that is empty, equal to the number, or equal to the umid as text is replaced by the
	 * local contact name for that phone when one exists. The number must be non-null, because
	 * equals is called on it.
	 */
	private void jumpToMessageDetail(String number,  int umid, String name){
		//跳转至聊天界面
		
		Logger.debug("CreateMessageActivity_New1 jumpToMessageDetail number;"+number+" umid:"+umid+" name:"+name);
		User user ;
		String nm = name;
		if(number.equals(name)||"".equals(name)||(umid+"").equals(name)){
			user = app.getUserByTel(number);		
			if(user!=null){
				nm= user.name();
			}
		}
		MessageDBAdapter d_ = new MessageDBAdapter(context);
		d_.open();
		// Looks up the conversation row for umid and number with the literal "0". The detail
		// screen opens through MultiCardUtils.go only when a row exists, with that row's number
		// and last status.
		Cursor cur = d_.queryOne(umid, number, "0");
		if(cur!=null&&cur.getCount()>0){
			cur.moveToFirst();
			Intent in = new Intent(context, MessageDetailActivity.class);
			in.putExtra("number", cur.getString(cur.getColumnIndex("number")));
			in.putExtra("name", nm);
			in.putExtra("status", cur.getInt(cur.getColumnIndex("messagelastStatus")));
			in.putExtra("umid", umid);
			in.putExtra("LXMultiCardPathName", "消息");
			MultiCardUtils.go(context,in, LXMultiCard.MultiCardType.Msg, nm, number, umid, "", false);
		}
		// The cursor and database are closed on both outcomes, and the activity then finishes even
		// when no conversation row was found.
		if(cur!=null){
			cur.close();
		}
		d_.close();
		
		finish();
	}
	
	/**
	 * Dismisses the progress dialog on every result. On status 1 it removes any queued what 1
	 * before posting one, so one offline toast is pending at a time.
	 */
	UploadListener toolKitListener= new UploadListener() {
		
		@Override
		public void onRefresh(int status) {
			progressDialog.dismiss();
			if(status==1){
				statusHandler.removeMessages(1);
				Message msg = statusHandler
						.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();	
			}
			
		}
	};

	@Override
	public void onBackPressed() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		
		Logger.debug("onDestroy=================");
		currentInstance=null;
		// Unregisters from both ehMap tables, then drops references. Later protocol replies are no
		// longer routed here.
		app.queryPartUser.ehMap.remove(getMyName());
		app.queryTel.ehMap.remove(getMyName());
		progressDialog.dismiss();
		selectedBeans =null;
		users = null;
		inputMethodManager=null;
		myInfo=null;
		contactAdapter=null;
		chatMenuPopup = null;
		executor = null;
		tempPhotoFile = null;
		draftNumber = null;
		editTipsPanel= null;
		editPanel = null;
		recipientFlow = null;
		mainLayout = null;
		viewHolder = null;
		headerBar = null;
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			// The delete key feeds the two-press chip removal. super.onKeyDown still runs, so the
			// key also reaches default handling.
			onDeleteKey();
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, keyEvent);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("onPause=================");
		
		// Analytics pause and resume run only when appType is 0.
		if(appType==0){
			MobclickAgent.onPause(this);
		}
		
		currentInstance =null;
		
		// While paused, the activity is out of both tables, so protocol replies are not delivered
		// to it.
		app.queryTel.ehMap.remove(getMyName());
		app.queryPartUser.ehMap.remove(getMyName());
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("onResume=================");
		if(appType==0){
			MobclickAgent.onResume(this);
		}
		
		// After onCreate currentInstance is already set, so the first resume does not register
		// again. Re-registration happens only after an onPause.
		if(currentInstance==null){
			app.queryPartUser.ehMap.put(getMyName(), this);
			app.queryTel.ehMap.put(getMyName(), this);
			currentInstance = this;
		}
	}
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Never consumes a touch.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		Logger.debug("onTouchEvent======================>>>>>>>");

		// Touches that no view consumed hide the keyboard. When the filter matches no contacts,
		// typed text is committed as a chip.
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if(contactAdapter.getCount()<=0){
			handleContactFocus(getCurrentFocus(),false);
		}
		
		return super.onTouchEvent(event);
	}
	
	Handler mediaHandler= new Handler(){
		
		// What 1 carries a file path: the progress dialog is shown and the upload is queued on the
		// executor.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.show();
				uploadPhoto((String)msg.obj);
				break;
			}
		};
		
	};
	
	private void showChatMenu() {
		// Anchored to the bottom of the main layout, and shown only once setupChatMenu has built
		// the menu.
		if (chatMenuPopup != null)
			chatMenuPopup.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
	}	
	
	/**
	 * 初始化聊天底部菜单
	 */
	private void setupChatMenu() {
		// Two entries, camera and gallery. The click handler switches on index 0 and 1, so their
		// order matters.
		List<PopupMenu.MenuBean> func = new ArrayList<PopupMenu.MenuBean>();
		func.add(new PopupMenu.MenuBean(R.drawable.x_bg_icon_chat_pic, "拍照"));
		//增加照片选择
		func.add(new PopupMenu.MenuBean(R.drawable.x_bg_icon_chat_pic, "从相册选择"));
		chatMenuPopup = new PopupMenu(context, func);
		chatMenuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				chatMenuPopup.dismiss();
				switch (index) {
				case 0:
					//照相
					createTempFile("" + StringToolKit.getTempPictureName("pic_"));
					Intent name = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = Uri.fromFile(tempPhotoFile);
					
					name.putExtra(MediaStore.EXTRA_OUTPUT,uri);
					startActivityForResult(name, REQUEST_TAKE_PHOTO);
					break;
				case 1:
					//调用系统图片浏览 
					Intent intent = new  Intent(Intent.ACTION_GET_CONTENT );
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent,"选择图片"), REQUEST_PICK_IMAGE);
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		Logger.info("requestCode:"+arg0+",resultCode:"+arg1);
		
		
		// Request and result must both equal MutilSelect_TAG before the returned users are added.
		if(arg0 ==  MutilSelectPeopleActivity.MutilSelect_TAG && arg1 ==MutilSelectPeopleActivity.MutilSelect_TAG){
			addUsersFromIntent(arg2);
		}
		else if(arg0==2&&arg1==2){
			// Request 2 is the card picker, and its result code must also be 2. sendingCard makes
			// later status replies take the card branches.
			sendingCard= true;
			if(selectedBeans.size()>0){
				int peronalInfor = arg2.getIntExtra("peronalInfor", 0);
				int umid =arg2.getIntExtra("umid", 0);
				String number =arg2.getStringExtra("number");
				// A positive peronalInfor is a contact id: myInfo is read from the system contacts
				// for that id. Otherwise the own card is used, and only when the picked umid is
				// the user's own.
				if(peronalInfor>0){
					myInfo =SysContactToolkit.QueryDataTableInforByContactId(peronalInfor, context);
					
					if(contactUmid!=0){
						// When contactNumber is just the umid as text, shorter than 11 characters,
						// the real phone is looked up first, with a what-2 timeout that sends the
						// card after 5 s if no reply arrives.
						if(contactNumber.length()<11&&String.valueOf(contactUmid).equals(contactNumber)){
							//先查询号码
							try {
								app.queryTel.queryTelByUMid(contactUmid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							jumpPendingAction=0;
							scheduleStatusMessage(2);
						}else{
							
							// An empty name is filled from the contact with that umid, or else
							// from the first bean's name.
							if(contactName.equals("")){
								User u =app.getUserByUmid(contactUmid);
								if(u!=null){
									contactName=u.name();
									Logger.debug("user!=null name:"+contactName);
								}else{
									Logger.debug("user==null name0:"+contactName);
									contactName=selectedBeans.get(0).getName();
									Logger.debug("user==null name1:"+contactName);
								}
							}
							// A known entry (one a reply filled, so with a key) decides at once:
							// status 0 sends the UM card, and anything else falls back to a text
							// card by SMS. Otherwise status is queried and the reply is awaited.
							if(umerByNumber.get(contactNumber)!=null&&umerByNumber.get(contactNumber).key().length()>0){
								if(umerByNumber.get(contactNumber).status()==0){
									sendPersonalCardMessage();
								}else{
									sendBusinessCard("用户离线,");
								}
							}else{
								//查询状态后再发送
								app.queryPartUser.queryPartUserStatus(2, contactNumber);
								scheduleStatusMessage(3);
								awaitingQueryResult=true;
							}
						}
					}else{
						//未得到用户
						if(umerByNumber.get(contactNumber)!=null&&umerByNumber.get(contactNumber).key().length()>0){
							if(umerByNumber.get(contactNumber).status()==0){
								sendPersonalCardMessage();
							}else{
								if(umerByNumber.get(contactNumber).status()==1){
									sendBusinessCard("用户离线,");
								}else if(umerByNumber.get(contactNumber).status()==2){
									sendBusinessCard("非UM用户,");
								}
							}
						}else{
							//查询状态后再发送
								app.queryPartUser.queryPartUserStatus(2, contactNumber);
								Message msg=statusHandler.obtainMessage();
								msg.what=3;
								msg.obj=contactNumber;
								statusHandler.sendMessageDelayed(msg, 3000);
								awaitingQueryResult=true;
						}
					}
				
				}else{
					// The own card is allowed only for the user's own umid and a number without
					// the unverification marker. A marked number gets a refusal toast.
					if(umid==DataManager.getInstance().mySelf().UMId()&&!(number.contains("待验证"))){
						// A non-empty app.myName is required. Personal info record "0" is then
						// read from the personal info database.
						if(app.myName.length()>0){
							PersonalInforDB d_ = new PersonalInforDB(context);
							d_.open();
							myInfo  = d_.queryAllPersonalInfor("0");
							d_.close();
							
							if(myInfo!=null){
								if(contactUmid!=0){
									// Same rule as the contact-card path: a number that is only
									// the umid text triggers a telephone lookup first. Otherwise
									// the UM card is sent at once.
									if(contactNumber.length()<11&&String.valueOf(contactUmid).equals(contactNumber)){
										//先查询号码
										try {
											app.queryTel.queryTelByUMid(contactUmid);
										} catch (Exception e) {
											e.printStackTrace();
										}
										jumpPendingAction=0;
										scheduleStatusMessage(2);
									}else{
										sendPersonalCardMessage();
									}
								}else{
									//未得到用户，查询状态后再发送
									app.queryPartUser.queryPartUserStatus(2, contactNumber);
									Message msg=statusHandler.obtainMessage();
									msg.what=3;
									msg.obj=contactNumber;
									statusHandler.sendMessageDelayed(msg, 3000);
									awaitingQueryResult=true;
								}
							}
						}else{
							UIToolKit.showToastShort(context, "请编辑名片填写姓名");
						}
					}else if(number.contains("待验证")){

						UIToolKit.showToastShort(context, "当前手机号未验证,不可发送个人名片");
					}
						
				}
			}
		}
		else{
			
			if(arg0==REQUEST_TAKE_PHOTO){
				//照相---->判断是否有图片
				if(tempPhotoFile.exists()){
					try {
						String pic = MD5Checksum.getMD5Checksum(tempPhotoFile.getPath());
						FileUtils.savePic2SD("um_temp", pic, FileUtils.getImage(tempPhotoFile.getPath()), 100);
						Bitmap pict ;
						pict = FileUtils.getBitmap("um_temp", pic);
						PictureToolKit.saveBitmap(tempPhotoFile,pict);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The upload is queued even if the re-save above threw, using the temp file as
					// it stands.
					mediaHandler.obtainMessage(1, tempPhotoFile.getPath()).sendToTarget();
				}else{
					UIToolKit.showToastShort(context, "拍照失败");
				}
			}
			// The gallery result is used only with RESULT_OK and a non-null data Uri. Each missing
			// step ends in the same no-image toast.
			if(arg0==REQUEST_PICK_IMAGE&&arg1==RESULT_OK){
				if(arg2!=null){

					Uri selectedImage = arg2.getData();
					
					if(null!=selectedImage){
						String[] filePathColumn = {  MediaStore.Images.Media.DATA };
						Cursor cursor=null;
						
						cursor = this.getContentResolver().query(selectedImage,
								filePathColumn, null, null, null);
						
						
						String picturePath;
						// When the provider returns no cursor, the path is derived from the URI
						// string instead. A cursor with no row or no path column gives no path.
						if(cursor!=null){
							int columnIndex   = cursor.getColumnIndex(filePathColumn[0]);
							picturePath  = cursor.moveToFirst()&&columnIndex>=0 ? cursor.getString(columnIndex) : null;
							cursor.close();
						}else{
							Logger.info("--->"+selectedImage.toString());
							picturePath  = selectedImage.getPath();
						}
						Bitmap bitmap;
						if(picturePath==null){
							bitmap=null;
						}else if(new File(picturePath).length() > LARGE_IMAGE_BYTES){
							BitmapFactory.Options opts = new  BitmapFactory.Options();
							opts.inJustDecodeBounds =false;
							opts.inSampleSize = 2;
							opts.inDither =false;
							opts.inPreferredConfig =  Bitmap.Config.ARGB_8888;
							bitmap =  BitmapFactory.decodeFile(picturePath, opts);
						}else{
							bitmap=BitmapFactory.decodeFile(picturePath);
						}
						
						if(bitmap!=null){
							// The decoded bitmap is written to a new temp file, and that file's
							// path is queued for upload.
							createTempFile(StringToolKit.getTempPictureName("pic_")+"");
							
							PictureToolKit.saveBitmap(tempPhotoFile,bitmap);
							
							mediaHandler.obtainMessage(1, tempPhotoFile.getPath()).sendToTarget();
						}else{
							Logger.error("bitmap is null");
							UIToolKit.showToastShort(context, "没获取到图片");
						}								
	
					}else{
						UIToolKit.showToastShort(context, "没获取到图片");
					}
				}else {
					UIToolKit.showToastShort(context, "没获取到图片");
				}
			}
		}
	}
	
	/** 0: the market build, with analytics. */
	int appType;

	/** Pictures above this size are decoded at half size. */
	static final long LARGE_IMAGE_BYTES = 1024 * 1024;

	/** Shows image while the view is pressed, its background otherwise. */
	static void setPressedImage(View view, int image) {
		// Order matters: StateListDrawable uses the first matching state, and the empty state set
		// matches everything, so the pressed state must be added first.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, view.getResources().getDrawable(image));
		states.addState(new int[0], view.getBackground());
		view.setBackgroundDrawable(states);
	}

	/** The views of create_message_new1 below the recipients. */
	static class CreateMessageViewHolder {
		EditText messageInput;
		GridView menuGrid;
		ListView contactList;
		View sendButton, confirmButton, addContactButton;

		/**
		 * Looks views up in the activity's current content view, so it must be built after the
		 * layout is set.
		 */
		CreateMessageViewHolder(Activity activity, Context context) {
			messageInput = (EditText) activity.findViewById(R.id.messageET_createMessage);
			menuGrid = (GridView) activity.findViewById(R.id.expressionGridView_createMessage);
			contactList = (ListView) activity.findViewById(R.id.contactsList_createMessage);
			sendButton = activity.findViewById(R.id.send_createMessage);
			confirmButton = activity.findViewById(R.id.confirm_createMessage);
			addContactButton = activity.findViewById(R.id.add_contact);
		}
	}

	/** A recipient chip: the name, on the UM or the plain-number background. */
	static class RecipientField {
		View view;
		RelativeLayout background;
		TextView nameText;

		/**
		 * Inflated with no parent. addRecipient adds the view to the flow.
		 */
		RecipientField(Activity activity, Context context) {
			view = LayoutInflater.from(context).inflate(R.layout.item_editable, null);
			background = (RelativeLayout) view.findViewById(R.id.background);
			nameText = (TextView) view.findViewById(R.id.title);
		}

		/**
		 * UM users, with a positive umid, get the UM chip background, and everyone else gets the
		 * common one.
		 */
		void setUmUser(boolean umUser) {
			background.setBackgroundResource(umUser ? R.drawable.um_msg_contact_bg
					: R.drawable.common_msg_contact_bg);
		}
	}

	/** Hears how a photo upload went: 1 means it could not go to the recipient. */
	interface UploadListener {
		/**
		 * 0 means the photo message was recorded and sent, and 1 means any failure.
		 */
		void onRefresh(int status);
	}

	/**
	 * Sends a photo to the UM user of a number: uploads it to the file server, then records and
	 * sends the picture message (type 2), as the compose screen in use does.
	 */
	static class PhotoSender {
		/**
		 * The recipient is found from local contacts by phone number. Without a contact or a
		 * nonzero umid, onRefresh(1) is called and nothing is uploaded. picture selects type 2
		 * with the picture label, and otherwise type 3 with the file label.
		 */
		static void sendPhoto(final Context context, final UploadListener listener, final String path,
				final String number, boolean picture, final boolean important) {
			final MyApp app = MyApp.myApp;
			final User user = app.getUserByTel(number);
			UMer umer = user == null ? null : user.getUmerBytel(number);
			if (umer == null || umer.UMId() == 0) {
				listener.onRefresh(1);
				return;
			}
			final int toUmid = umer.UMId();
			final String content = picture ? "[图片]" : "[文件]";
			final byte type = (byte) (picture ? 2 : 3);
			try {
				// The MD5 and a random UUID identify the upload. They are stored with the detail
				// row and sent with the message, so the receiver can match the file.
				final String md5 = MD5Checksum.getMD5Checksum(path);
				final UUID uuid = UUID.randomUUID();
				app.gFileUploader.uploadFile(path, md5, uuid.toString(), "", new IFileUploadCallBack() {
					@Override
					public void onSuccess(FileTransBean file) {
						try {
							ArrayList<String> extras = FileUtils.getExtra(path);
							String extraString = extras == null ? "" : FileUtils.expandExtra(extras);
							long time = System.currentTimeMillis();
							MessageDetailDBAdapter detailDb = new MessageDetailDBAdapter(context);
							detailDb.open();
							// Writes the file detail row, then the list row under the contact's
							// name, then sends. Any exception in this chain reports 1.
							detailDb.insertFileData_Umid(3000, md5, time, number, type, extraString, path, toUmid, "",
									uuid.toString(), content, important ? 1 : 0, 0);
							detailDb.close();
							MessageDBAdapter listDb = new MessageDBAdapter(context);
							listDb.open();
							listDb.insertData(user.name(), number, content, time, 0, toUmid, true, 0, "", toUmid, 0);
							listDb.close();
							// The message goes out with the current app.messageId, which is then
							// incremented so the next message gets a new id.
							app.message.sendMessage(toUmid, app.messageId, md5, type, extras, uuid, important ? 1 : 0);
							app.messageId++;
							listener.onRefresh(0);
						} catch (Exception e) {
							e.printStackTrace();
							listener.onRefresh(1);
						}
					}

					@Override
					public void onFail(FileTransBean file) {
						// Upload failure and connection error both report 1, and the progress
						// callbacks below are ignored.
						listener.onRefresh(1);
					}

					@Override
					public void onConnectError(FileTransBean file) {
						listener.onRefresh(1);
					}

					@Override
					public void onTrans(FileTransBean file, int percentage) {
					}

					@Override
					public void onStart(FileTransBean file) {
					}

					@Override
					public void onConnect(FileTransBean file) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Failures before the upload starts, such as the MD5 read, also report 1.
				listener.onRefresh(1);
			}
		}
	}
}
