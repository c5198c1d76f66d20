/*
 * Shows one contact's numbers and actions. onCreate picks the contact, either by position in
 * ContactAdapter.userList or through app.getUserByUmid. It then wires the views of three number
 * slots and calls updateViews, which sets each slot's visibility and icons from linkman's umer1 to
 * umer3. Every slot button has a listener that reads its UMer from linkman at click time. The edit
 * button opens the system editor; onActivityResult then re-reads the name and first three phone
 * numbers from the contacts provider, shares UMer objects through DataManager's map and redraws,
 * or finishes if the contact is gone. Delete asks first, then removes the contact and closes.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.umlxe.R;

/**
 * 联系人详细信息
 */
@Deprecated
public class IntroductionActivity extends Activity {
	
	/**
	 * Static reference set to the latest instance in onCreate; nothing in this class clears it, so
	 * it can still point at a finished screen.
	 */
	public static IntroductionActivity instance;
	
	/**
	 * Application object, cast in onCreate; the listeners use it to open the call and message
	 * screens and to reach the shared user list.
	 */
	MyApp app;
	
    /** 联系人信息 */
    User linkman;
    
    /** 联系人名称文本框 */
    private TextView linkNameText;
    /** 免费电话按钮1 */
    private ImageButton freecallButton1;
    /** 短信按钮1 */
    private ImageButton messageButton1;
    /** 免费电话文本框1 */
    private TextView freePhoneText1;
    /** 手机号码文本框1 */
    private TextView phoneText1;

    /** 免费电话按钮2 */
    private ImageButton freecallButton2;
    /** 短信按钮2 */
    private ImageButton messageButton2;
    /** 免费电话文本框2 */
    private TextView freePhoneText2;
    /** 手机号码文本框2 */
    private TextView phoneText2;
    
    /** 免费电话按钮3 */
    private ImageButton freecallButton3;
    /** 短信按钮3 */
    private ImageButton messageButton3;
    /** 免费电话文本框3 */
    private TextView freePhoneText3;
    /** 手机号码文本框3 */
    private TextView phoneText3;
    
    /** 编辑按钮 */
    private Button editButton;
    /** 删除按钮 */
    private ImageButton deleteButton;
    /** 邀请成为好友按钮 */
    private Button inviteButton;
    
    /** UM3标识 */
    private ImageView logoImage;
    
    /** 免费电话按钮列表 */
    private TableLayout freecallTable1;
    
    /** 免费电话按钮列表2 */
    private TableLayout freecallTable2;
    /** 电话按钮列表2 */
    private TableLayout callTable2;
    
    /** 免费电话按钮列表3 */
    private TableLayout freecallTable3;
    /** 电话按钮列表3 */
    private TableLayout callTable3;
    
    /** 分隔线2 */
    private View itemDivider2;
    /** 分隔线3 */
    private View itemDivider3;
    
    /** 
     * 初始化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        // The cast requires the manifest's application class to be MyApp; any other class throws
        // ClassCastException here.
        app = (MyApp) getApplication();
        
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView; if it is called afterwards, the
        // platform throws AndroidRuntimeException.
        setContentView(R.layout.introduction);
        
        //从Intent中获得选中的联系人在表中的位置
        if ( getIntent().getIntExtra( "tag" ,  -1 )  ==  0 )
        {
        	// A "tag" of 0 means "linkmanIndex" is a position in ContactAdapter.userList, and a
        	// missing index falls back to 0, the first entry. An index past the list's end throws
        	// IndexOutOfBoundsException.
        	int contactIndex = getIntent().getIntExtra("linkmanIndex", 0);
        	linkman = ContactAdapter.userList.get(contactIndex);
        }else{
        	// Any other tag, including a missing one (-1), passes the same extra to app.getUserByUmid
        	// instead of indexing the list.
        	int contactIndex =getIntent().getIntExtra("linkmanIndex", 0);
        	// linkman must come back non-null, since updateViews reads linkman.name() at the end
        	// of onCreate.
        	linkman = app.getUserByUmid(contactIndex);
        	Log.i("mylog","umid"+ contactIndex+"     user");
        }
        
        //返回按钮
        findViewById(R.id.back_intro).setOnClickListener(new BackClickListener( this ));
        
        // The listeners created from here on keep only the activity and read act.linkman when
        // clicked, so they follow the contact that onActivityResult updates in place.
        editButton = (Button) findViewById(R.id.edit_intro);
        //监听编辑按钮单击
        editButton.setOnClickListener(new EditClickListener(this));
        
        //删除按钮
        deleteButton = (ImageButton) findViewById(R.id.intro_delete);
        //监听删除按钮单击
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        
        //获得联系人名称文本框
        linkNameText = (TextView) findViewById(R.id.intro_link_name);
        
        //邀请成为好友按钮
        inviteButton = (Button) findViewById(R.id.intro_btn_invite);
        
        //UM3标识
        logoImage = (ImageView) findViewById(R.id.intro_img_logo);
        
        //免费电话按钮列表1
        freecallTable1 = (TableLayout) findViewById(R.id.intro_tbl_freecall_1);
        //freecallTable中的免费电话按钮
        freecallButton1 = (ImageButton) findViewById(R.id.intro_btn_freecall_1);
        //freecallTable中的短信按钮
        messageButton1 = (ImageButton) findViewById(R.id.intro_btn_message_1);
        //freecallTable中的免费电话文本
        freePhoneText1 = (TextView) findViewById(R.id.intro_freephone_1);
        //freecallTable中的手机号码文本
        phoneText1 = (TextView) findViewById(R.id.intro_phone_1);
        //freecallTable中的电话按钮
        ImageButton callButton1 = (ImageButton) findViewById(R.id.intro_btn_call_1);
        //freecallTable中的短信按钮
        ImageButton smsButton1 = (ImageButton) findViewById(R.id.intro_btn_sms_1);
        //监听免费电话按钮单击
        freecallButton1.setOnClickListener(new Freecall1ClickListener(this));
        //监听免费电话短信单击
        messageButton1.setOnClickListener(new Message1ClickListener(this));
        //监听电话按钮按下
        callButton1.setOnClickListener(new Call1ClickListener(this));
        //监听短信按钮按下
        smsButton1.setOnClickListener(new Sms1ClickListener(this));
        
        
        //免费电话按钮列表2
        freecallTable2 = (TableLayout) findViewById(R.id.intro_tbl_freecall_2);
        //电话按钮列表2
        callTable2 = (TableLayout) findViewById(R.id.intro_tbl_call_2);
        //freecallTable中的免费电话按钮
        freecallButton2 = (ImageButton) findViewById(R.id.intro_btn_freecall_2);
        //freecallTable中的短信按钮
        messageButton2 = (ImageButton) findViewById(R.id.intro_btn_message_2);
        //freecallTable中的免费电话文本
        freePhoneText2 = (TextView) findViewById(R.id.intro_freephone_2);
        //freecallTable中的手机号码文本
        phoneText2 = (TextView) findViewById(R.id.intro_phone_2);
        //分隔线2
        itemDivider2 = findViewById(R.id.intro_view_itemdivider2);
        //callTable中的电话按钮
        ImageButton callButton2 = (ImageButton) findViewById(R.id.intro_btn_call_2);
        //callTable中的短信按钮
        ImageButton smsButton2 = (ImageButton) findViewById(R.id.intro_btn_sms_2);
        //监听电话按钮按下
        callButton2.setOnClickListener(new Call2ClickListener(this));
        //监听短信按钮按下
        smsButton2.setOnClickListener(new Sms2ClickListener(this));
        //监听免费电话按钮单击
        freecallButton2.setOnClickListener(new Freecall2ClickListener(this));
        //监听免费电话短信单击
        messageButton2.setOnClickListener(new Message2ClickListener(this));
        
        //免费电话按钮列表3
        freecallTable3 = (TableLayout) findViewById(R.id.intro_tbl_freecall_3);
        //电话按钮列表3
        callTable3 = (TableLayout) findViewById(R.id.intro_tbl_call_3);
        //freecallTable中的免费电话按钮
        freecallButton3 = (ImageButton) findViewById(R.id.intro_btn_freecall_3);
        //freecallTable中的短信按钮
        messageButton3 = (ImageButton) findViewById(R.id.intro_btn_message_3);
        //freecallTable中的免费电话文本
        freePhoneText3 = (TextView) findViewById(R.id.intro_freephone_3);
        //freecallTable中的手机号码文本
        phoneText3 = (TextView) findViewById(R.id.intro_phone_3);
        //分隔线3
        itemDivider3 = findViewById(R.id.intro_view_itemdivider3);
        //callTable中的电话按钮
        ImageButton callButton3 = (ImageButton) findViewById(R.id.intro_btn_call_3);
        //callTable中的短信按钮
        ImageButton smsButton3 = (ImageButton) findViewById(R.id.intro_btn_sms_3);
        //监听电话按钮按下
        callButton3.setOnClickListener(new Call3ClickListener(this));
        //监听短信按钮按下
        smsButton3.setOnClickListener(new Sms3ClickListener(this));
        //监听免费电话按钮单击
        freecallButton3.setOnClickListener(new Freecall3ClickListener(this));
        //监听免费电话短信单击
        messageButton3.setOnClickListener(new Message3ClickListener(this));
        
        //更新UI
        updateViews();
    }
    
    /**
     * 更新视图
     */
    private void updateViews() {
        //更新联系人名称文本框
        linkNameText.setText(linkman.name());
	    //电话按钮列表1中的免费电话文本框
	    freePhoneText1.setText(linkman.umer1().key());
	    //电话按钮列表1中的手机号码文本框
	    phoneText1.setText(linkman.umer1().key());
	    //免费呼叫为服务器不支持的状态时
    	if (linkman.umer1().status()==2) {
            //自动隐藏电话列表
            freecallTable1.setVisibility(View.GONE);
	    }else if (linkman.umer1().status()==1) {
	    	//否则，将可以拨打免费电话
            freecallTable1.setVisibility(View.VISIBLE);
            // Status 1 and every status other than 2 end the same way: table shown with the
            // free-call and free-message icons. Only status 2 hides slot 1, and the all-zero UMId
            // check at the end can show it again.
            freecallButton1.setImageResource(R.drawable.x_free_phone);
            messageButton1.setImageResource(R.drawable.x_free_message);
	    } else {
	    	//否则，将可以拨打免费电话
            freecallTable1.setVisibility(View.VISIBLE);
            freecallButton1.setImageResource(R.drawable.x_free_phone);
            messageButton1.setImageResource(R.drawable.x_free_message);	    	
	    }
	   
	    // The second slot is hidden when its id is null or empty. umer2() must never
	    // return null here, or this line throws.
	    if ((linkman.umer2().key()==null) || (linkman.umer2().key().length()==0)) {
	    	freecallTable2.setVisibility(View.GONE);
	    	callTable2.setVisibility(View.GONE);
	    }else {
	    	// Any non-empty key shows both tables. The UMId test below only decides whether the
	    	// free icons are set; with UMId 0 they keep whatever image they had before.
	    	callTable2.setVisibility(View.VISIBLE);
	    	freecallTable2.setVisibility(View.VISIBLE);
	    	if (linkman.umer2().UMId()==0){
	    		freecallTable2.setVisibility(View.VISIBLE);
            } else {
            	//否则，将可以拨打免费电话
            	freecallTable2.setVisibility(View.VISIBLE);
                //若cid不为0，则将免费电话状态显示为已开通（打电话时的背景颜色不同）
                freecallButton2.setImageResource(R.drawable.x_free_phone);
                messageButton2.setImageResource(R.drawable.x_free_message);
            }
	        // Only this branch changes the divider; an empty key leaves it as it was.
	        itemDivider2.setVisibility(View.VISIBLE);
	        
	        //电话按钮列表2中的免费电话文本框
		    freePhoneText2.setText(linkman.umer2().key());
		    //电话按钮列表2中的手机号码文本框
		    phoneText2.setText(linkman.umer2().key());
	    }
	    
	    // The third slot follows the same rules as the second, using umer3().
	    if ((linkman.umer3().key()==null) || (linkman.umer3().key().length()==0)) {
	    	freecallTable3.setVisibility(View.GONE);
	    	callTable3.setVisibility(View.GONE);
	    }else {
	    	callTable3.setVisibility(View.VISIBLE);
	    	freecallTable3.setVisibility(View.VISIBLE);
	    	if (linkman.umer3().UMId()==0){
	    		freecallTable3.setVisibility(View.VISIBLE);
            } else {
            	//否则，将可以拨打免费电话
            	freecallTable3.setVisibility(View.VISIBLE);
                //若cid不为0，则将免费电话状态显示为已开通（打电话时的背景颜色不同）
                freecallButton3.setImageResource(R.drawable.x_free_phone);
                messageButton3.setImageResource(R.drawable.x_free_message);
            }
	        itemDivider3.setVisibility(View.VISIBLE);
	        
	        //电话按钮列表3中的免费电话文本框
		    freePhoneText3.setText(linkman.umer3().key());
		    //电话按钮列表3中的手机号码文本框
		    phoneText3.setText(linkman.umer3().key());
	    }
	    
        // The invite button replaces the logo only when all three UMIds are 0, and slot 1's table
        // is then forced visible even if status 2 hid it. Example: UMIds 0, 0, 0 show the invite
        // button; 0, 7, 0 show the logo and leave the tables as set above.
        if (((linkman.umer1().UMId()==0) && (linkman.umer2().UMId()==0) && (linkman.umer3().UMId()==0))) {
            inviteButton.setVisibility(View.VISIBLE);
            // A new listener is attached on every refresh, and setOnClickListener replaces the
            // previous one.
            inviteButton.setOnClickListener(new InviteClickListener(this));
            logoImage.setVisibility(View.GONE);
            freecallTable1.setVisibility(View.VISIBLE);
            freecallButton1.setImageResource(R.drawable.x_free_phone);
            messageButton1.setImageResource(R.drawable.x_free_message);
        } else {
        	inviteButton.setVisibility(View.GONE);
        	logoImage.setVisibility(View.VISIBLE);
        }
        
        // A first UMId of exactly 800 hides edit with GONE (no space kept) and delete with
        // INVISIBLE (space kept); nothing here shows them again for other values.
        if (linkman.umer1().UMId()==800){
        	editButton.setVisibility(View.GONE);
        	deleteButton.setVisibility(View.INVISIBLE);
        }
        
    }
    
    /**
     * 暂停时进行友盟统计。
     */
    @Override
	protected void onPause() {
        super.onPause();
        //友盟统计
		com.mobclick.android.MobclickAgent.onPause(this);
    }
    
    @Override
	protected void onResume(){
    	// Marks this activity as the current one before the platform's onResume runs.
    	MyApp.currentActivity = this;
    	super.onResume();
        //友盟统计
		com.mobclick.android.MobclickAgent.onResume(this);
    } 
    
    
    /**
     * 重新读取联系人信息并更新视图，联系人已不存在时退出。
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //得到更新后的联系人信息，显示
        
        ContentResolver cr = getContentResolver();
        
        // Runs after any activity started for a result returns; requestCode, resultCode and data
        // are not checked. The contact is looked up again by the _ID held in linkman.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[] { String.valueOf(linkman.id())}, null);
        // No cursor or no row means the contact was removed meanwhile, for example deleted in the
        // editor, and the screen finishes.
        if(cur != null && cur.getCount() != 0) {
        	cur.moveToFirst();
        	
            String name = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            
            // Fetches all phone rows of this contact; the id read from the provider goes into the
            // selection as text, for example contact_id=42.
            Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + id, null, null);
            phones.moveToFirst();
            
            linkman.setName(name);
            linkman.setId(Integer.parseInt(id));

            // An empty string means no number for that slot; the length checks below rely on this.
            String umNumber = "";
            String homeNumber = "";
            String businessNumber = "";
            
            // Nothing below runs for a contact with no phone rows, so the three slots keep their
            // earlier UMer objects.
            if (phones != null && phones.getCount() > 0)
	            {
	                int count = phones.getCount();
	                
	                // order advances past 2 after the third number, so later rows are ignored.
	                // With five numbers, the third slot holds the third.
	                int order = 0;
	                for (int i = 0; i < count; i++) {
	                    //获得电话号码
	                    String phoneNumber = phones.getString(phones.getColumnIndex(Phone.DATA1));
	                    //按顺序取前三个号码
	                    switch (order) {
	                        case 0:
		                        // Each number is trimmed and stripped of hyphens before use, so '
		                        // 555-0100 ' becomes '5550100', and that cleaned form is the map
		                        // key.
		                        umNumber = phoneNumber.trim().replace("-", "");
		                        order ++;
		                        break;
	                        case 1:
		                        homeNumber = phoneNumber.trim().replace("-", "");
		                        order ++;
		                        break;
	                        case 2:
	                        	businessNumber = phoneNumber.trim().replace("-", "");
	                        	order ++;
	                        	break;
	                    }
	                    // The cursor moves one row per pass and the loop runs count times, so it
	                    // stops at the last row.
	                    phones.moveToNext();
	                }
	                
	                // The second and third numbers are only applied when a primary number exists.
	                // A slot with no number left gets an empty UMer, so a removed number is hidden.
	                if ((umNumber != null) && (umNumber.length() > 0)) {
                        // DataManager's map is keyed by the cleaned number, so contacts sharing a
                        // number share one UMer. An unknown number gets a new UMer holding only
                        // its key, which is then registered in the map.
                        UMer m = DataManager.getInstance().UMerMap().get(umNumber);
                        if (m == null) {
                            m = new UMer();
                            m.setKey(umNumber);
                            DataManager.getInstance().UMerMap().put(umNumber, m);
                        }

                        linkman.setUmer1(m);
                        // The first number also becomes the contact's default UMer.
                        linkman.setDefaultUmer(m);
		                if ((homeNumber != null) && (homeNumber.length() > 0)) {
		                	UMer m2 = DataManager.getInstance().UMerMap().get(homeNumber);
	                        if (m2 == null) {
	                            m2 = new UMer();
	                            m2.setKey(homeNumber);
	                            DataManager.getInstance().UMerMap().put(homeNumber, m2);
	                        }
	                        // Slots 2 and 3 repeat the lookup-or-register step for their own
	                        // numbers.
	                        linkman.setUmer2(m2);
		                } else {
		                	linkman.setUmer2(new UMer());
		                }
		                if ((businessNumber != null) && (businessNumber.length() > 0)) {
		                	UMer m3 = DataManager.getInstance().UMerMap().get(businessNumber);
	                        if (m3 == null) {
	                            m3 = new UMer();
	                            m3.setKey(businessNumber);
	                            DataManager.getInstance().UMerMap().put(businessNumber, m3);
	                        }
	                        linkman.setUmer3(m3);
		                } else {
		                	linkman.setUmer3(new UMer());
		                }
	                }
	            }
            if (phones != null) phones.close();
            // Redraws so that slot visibility follows the new numbers.
            updateViews();
        }else{
        	finish();
        }
        cur.close();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 创建确认删除联系人的对话框
     * @param contact 联系人
     */
    final void confirmDelete(User contact) {
    
        // Cancel has a null listener, so it only dismisses the dialog; the confirm listener keeps
        // the User passed in.
        new AlertDialog.Builder(this).setTitle(R.string.prompt)
            .setMessage(R.string.delete_contact_prompt)
            .setPositiveButton(
                R.string.confirm, new DeleteConfirmListener( this, contact ) )
            .setNegativeButton( R.string.cancel, null )
            .show();
    }
    static class BackClickListener implements View.OnClickListener {
        final IntroductionActivity act;

        BackClickListener(IntroductionActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            // Back closes the screen without setting a result.
            act.finish();
        }
    }

    /** Opens the system editor on the contact; onActivityResult reads it again. */
    static class EditClickListener implements View.OnClickListener {
        final IntroductionActivity act;

        EditClickListener(IntroductionActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            // The edit Uri is Contacts.CONTENT_URI with the id appended (id 42 adds '/42').
            // Request code 0 is not checked when the editor returns.
            act.startActivityForResult(new Intent(Intent.ACTION_EDIT,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(act.linkman.id()))), 0);
        }
    }

    static class DeleteClickListener implements View.OnClickListener {
        final IntroductionActivity act;

        DeleteClickListener(IntroductionActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            // The User is captured now, so a confirmation deletes the contact that was shown when
            // delete was pressed.
            act.confirmDelete(act.linkman);
        }
    }

    /** Deletes the confirmed contact from the phone book and closes the screen. */
    static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        final IntroductionActivity act;
        final User contact;

        DeleteConfirmListener(IntroductionActivity act, User contact) {
            this.act = act;
            this.contact = contact;
        }

        public void onClick(DialogInterface dialog, int which) {
            // The contact id is first mapped to a raw contact id, which deleteLocalContact
            // receives along with the activity as context.
            SysContactToolkit.deleteLocalContact(SysContactToolkit.getRawContactIdByContactId(contact.id(), act), act);
            act.app.userList.remove(contact);
            act.finish();
        }
    }

    static class InviteClickListener implements View.OnClickListener {
        final IntroductionActivity act;

        InviteClickListener(IntroductionActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            // Opens the invite screen without extras; this listener is attached only when all
            // three UMIds are 0.
            act.startActivity(new Intent(act, InviteActivity.class));
        }
    }

    /** The four actions on one of the contact's numbers (slot 1 to 3). */
    static abstract class NumberClickListener implements View.OnClickListener {
        final IntroductionActivity act;
        /**
         * Expected to be 1, 2 or 3; any other value falls through to umer3() in umer().
         */
        final int slot;

        NumberClickListener(IntroductionActivity act, int slot) {
            this.act = act;
            this.slot = slot;
        }

        UMer umer() {
            // Read on every click, not at construction, so once onActivityResult sets new UMer
            // objects the buttons act on the new numbers.
            return slot == 1 ? act.linkman.umer1() : slot == 2 ? act.linkman.umer2() : act.linkman.umer3();
        }
    }

    /** A free UM call. */
    static class FreecallClickListener extends NumberClickListener {
        FreecallClickListener(IntroductionActivity act, int slot) {
            super(act, slot);
        }

        public void onClick(View v) {
            // Passes the slot's key, the contact name and the slot's UMId, followed by a constant
            // 0; umer() is read twice, each time from the current linkman.
            act.app.jumpToCallAct(act, umer().key(), act.linkman.name(), umer().UMId(), 0);
        }
    }

    /** A free UM message. */
    static class MessageClickListener extends NumberClickListener {
        MessageClickListener(IntroductionActivity act, int slot) {
            super(act, slot);
        }

        public void onClick(View v) {
            // Takes the same arguments as the free call, with an empty string added last.
            act.app.jumpToMessageAct(act, umer().key(), act.linkman.name(), umer().UMId(), 0, "");
        }
    }

    /** An ordinary phone call. */
    static class CallClickListener extends NumberClickListener {
        CallClickListener(IntroductionActivity act, int slot) {
            super(act, slot);
        }

        public void onClick(View v) {
            // ACTION_CALL starts dialing at once and needs the CALL_PHONE permission; the key is
            // appended unencoded, for example tel:5550100.
            act.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + umer().key())));
        }
    }

    /** An ordinary text message. */
    static class SmsClickListener extends NumberClickListener {
        SmsClickListener(IntroductionActivity act, int slot) {
            super(act, slot);
        }

        public void onClick(View v) {
            // The smsto: scheme addresses a messaging app to the key, with no message body.
            act.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + umer().key())));
        }
    }

    /**
     * Each numbered subclass only fixes a slot, giving one class per button; slots 1, 2 and 3 map
     * to umer1(), umer2() and umer3().
     */
    static class Freecall1ClickListener extends FreecallClickListener {
        Freecall1ClickListener(IntroductionActivity act) {
            super(act, 1);
        }
    }

    static class Freecall2ClickListener extends FreecallClickListener {
        Freecall2ClickListener(IntroductionActivity act) {
            super(act, 2);
        }
    }

    static class Freecall3ClickListener extends FreecallClickListener {
        Freecall3ClickListener(IntroductionActivity act) {
            super(act, 3);
        }
    }

    /**
     * Message listeners for slots 1 to 3 back messageButton1 to messageButton3, the free-message
     * icons.
     */
    static class Message1ClickListener extends MessageClickListener {
        Message1ClickListener(IntroductionActivity act) {
            super(act, 1);
        }
    }

    static class Message2ClickListener extends MessageClickListener {
        Message2ClickListener(IntroductionActivity act) {
            super(act, 2);
        }
    }

    static class Message3ClickListener extends MessageClickListener {
        Message3ClickListener(IntroductionActivity act) {
            super(act, 3);
        }
    }

    /**
     * Call listeners back callButton1 to callButton3 and dial the slot's key as an ordinary
     * number.
     */
    static class Call1ClickListener extends CallClickListener {
        Call1ClickListener(IntroductionActivity act) {
            super(act, 1);
        }
    }

    static class Call2ClickListener extends CallClickListener {
        Call2ClickListener(IntroductionActivity act) {
            super(act, 2);
        }
    }

    static class Call3ClickListener extends CallClickListener {
        Call3ClickListener(IntroductionActivity act) {
            super(act, 3);
        }
    }

    /**
     * Sms listeners back smsButton1 to smsButton3 and open an ordinary text message to the slot's
     * key.
     */
    static class Sms1ClickListener extends SmsClickListener {
        Sms1ClickListener(IntroductionActivity act) {
            super(act, 1);
        }
    }

    static class Sms2ClickListener extends SmsClickListener {
        Sms2ClickListener(IntroductionActivity act) {
            super(act, 2);
        }
    }

    static class Sms3ClickListener extends SmsClickListener {
        Sms3ClickListener(IntroductionActivity act) {
            super(act, 3);
        }
    }
}
