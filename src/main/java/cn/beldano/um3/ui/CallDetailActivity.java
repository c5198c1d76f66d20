/*
 * Shows one entry of the dial screen's call log and offers actions on its number. onCreate takes
 * the entry by linkmanIndex from the static list in Calllog_DialActivity.callogadapter and fills
 * the labels. It then shows either the invite button or the UM icon, based on DataManager's UMer
 * map, and attaches one listener class to each button. Saving a contact returns with request 0.
 * UploadContact then runs on app.timer 5000 ms later, reloads the contacts and sends the saved
 * name to DetailHandler. DetailHandler shows the name and turns the add button into an edit
 * button.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class CallDetailActivity extends Activity {

    MyApp app;
    /**
     * Created along with the activity on the main thread, so its handleMessage runs there and may
     * change views.
     */
    Handler handler = new DetailHandler(this);
    Button addButton;
    CallLogDBAdapter dbHelper;
    String displayName;
    String phoneNumber;
    /**
     * A value of 0 keeps the invite button; any other value hides it and shows the icon.
     */
    int userType;
    /**
     * Stays null for a type outside 1 to 7, which leaves the type text empty.
     */
    private String callTypeLabel=null;
    /**
     * True while the entry has no known name. In that case the add click inserts a new contact
     * instead of editing one.
     */
    boolean showAddButton = true;
    /**
     * Kept for the delete button and for the umid passed to the free call and free message
     * screens.
     */
    CallLog callLog;

    /**
     * Set in each onCreate and not cleared on destroy.
     */
    public static CallDetailActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance=this;
        super.onCreate(savedInstanceState);
        // The store stays open until onDestroy, because the delete button uses it.
        dbHelper = new CallLogDBAdapter(this);
        dbHelper.open();
        app = (MyApp)this.getApplication();
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calldetail);
        
        Intent intent = this.getIntent();
        // A missing extra gives -1.
        int index = intent.getIntExtra("linkmanIndex", -1);

        // linkmanIndex must be a valid position in the dial screen's call log list.
        callLog = Calllog_DialActivity.callogadapter.callLogList.get(index);

        this.displayName=callLog.name();
        // After this fallback the name is never null or empty, so the user-type lookup below
        // always runs.
        if(this.displayName==null||this.displayName.equals(""))
            this.displayName=this.getString(R.string.unknown_contact);

        // The record must carry a number, since equals is called on it.
        phoneNumber = callLog.num();
        // A stored "-1" means there is no number. The number is then left empty and only the
        // shown text gets the label.
        String shownNumber = phoneNumber;
        if(phoneNumber.equals("-1")){
            phoneNumber="";
            shownNumber=this.getString(R.string.unknown);
        }
                
        
        if(this.displayName!=null&&!this.displayName.equals("")){
            // 查询该号码的用户类型
            UMer uLinkman = DataManager.getInstance().UMerMap().get(phoneNumber);
            // A number missing from the map, or known as no UM user (status 2), counts as type 0,
            // which keeps the invite button.
            if(uLinkman == null || uLinkman.status() == 2)
                userType = 0;
            else
                userType = 1;
        }
        

        // Types 1 to 3 are ordinary calls, 4 is a VoIP call and 5 to 7 are UM calls.
        switch(callLog.type()){
        case 1:
            callTypeLabel=this.getString(R.string.call_incoming);
            break;
        case 2:
            callTypeLabel=this.getString(R.string.call_exhalation);
            break;
        case 3:
            callTypeLabel=this.getString(R.string.call_missed);
            break;
        case 4:
            callTypeLabel=this.getString(R.string.voip_phone_call);
            break;
        case 5:
            callTypeLabel=this.getString(R.string.umcall_incoming);
            break;
        case 6:
            callTypeLabel=this.getString(R.string.umcall_exhalation);
            break;   
        case 7:
            callTypeLabel=this.getString(R.string.umcall_missed);
            break;   
        }

        String time="";
        // Two-digit year with minute precision, in the device's default time zone.
        SimpleDateFormat sdf=new SimpleDateFormat("yy-MM-dd HH:mm");
        // The record's date is in milliseconds since the epoch, as Date expects.
        Date d=new Date(callLog.date());
        time=sdf.format(d);
        
        long length = callLog.duration();
        long flow = callLog.getCallFlow();
        
        TextView tvName = (TextView) this.findViewById(R.id.link_name);
    	tvName.setText(displayName);
    	
    	TextView tvTelephone = (TextView) this.findViewById(R.id.link_telephone);
    	tvTelephone.setText(shownNumber);
        
        TextView tvNumberNet = (TextView)this.findViewById(R.id.textview_number_net);
        // The same shown text, the label when the number is unknown, appears in all three number
        // fields.
        tvNumberNet.setText(shownNumber);
        
        TextView tvNumber = (TextView)this.findViewById(R.id.textview_number);
        tvNumber.setText(shownNumber);
        
        TextView tvCallType = (TextView)this.findViewById(R.id.textview_type);
        tvCallType.setText(callTypeLabel);
        
        TextView tvCallDate = (TextView)this.findViewById(R.id.textview_date);
        tvCallDate.setText(time);
        
        TextView tvTalkDuration = (TextView)this.findViewById(R.id.textview_calllength);
        tvTalkDuration.setText(StringToolKit.getTimeStringSecond(length));
        
        TextView tvFlowUsed = (TextView)this.findViewById(R.id.textview_callflow);
        tvFlowUsed.setText(StringToolKit.getByteString(flow));

        Button btnInvite = (Button)this.findViewById(R.id.calldetailButton_invite);
        ImageView  imageView = (ImageView)this.findViewById(R.id.icon_imageView);
        
        // Only type 0 gets the invite listener. In the other case the button is gone, so it needs
        // none.
        if(userType != 0){
            // 已有用户类型时隐藏邀请按钮，显示图标
            btnInvite.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            
        }
        else{
            btnInvite.setOnClickListener(new DetailInviteClickListener(this));
        }
                
        Button btnBack = (Button)this.findViewById(R.id.backButton_calldetail);
        btnBack.setOnClickListener(new DetailBackClickListener(this));

        addButton = (Button)this.findViewById(R.id.addButton_calldetail);
        // Any known name turns the add button into an edit button. showAddButton is then false,
        // and a click opens that contact's edit screen if a contact id is found.
        if(!displayName.equals(this.getString(R.string.unknown_contact))){
            this.addButton.setBackgroundResource(R.drawable.x_edit_image);
            showAddButton=false;
        }
        DetailAddClickListener addClick=new DetailAddClickListener(this);
        this.addButton.setOnClickListener(addClick);
        
        ImageButton callButton=(ImageButton)this.findViewById(R.id.ordinary_phone_btn);
        callButton.setOnClickListener(new DetailCallClickListener(this));
        ImageButton smsButton=(ImageButton) this.findViewById(R.id.ordinary_message_btn);
        smsButton.setOnClickListener(new DetailSmsClickListener(this));
        
        Button deleteLogBtn=(Button)this.findViewById(R.id.delete_log_btn);
        deleteLogBtn.setOnClickListener(new DetailDeleteClickListener(this));
        
        ImageButton imageButton = (ImageButton)findViewById(R.id.free_phone_btn);
        // The same variable is reused for the free message button below.
        imageButton.setImageResource(R.drawable.x_free_phone);
        imageButton.setOnClickListener(new DetailFreeCallClickListener(this));
        
        imageButton = (ImageButton)findViewById(R.id.free_message_btn);
        imageButton.setImageResource(R.drawable.x_free_message);
        imageButton.setOnClickListener(new DetailFreeMessageClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Request 0 comes from DetailAddClickListener. Only a save that returns RESULT_OK
        // schedules the reload, 5000 ms later on app.timer.
        if(requestCode==0){
           if(resultCode == RESULT_OK){
               app.timer.schedule(new UploadContact(this, resultCode), 5000);
           }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the app's current activity.
        MyApp.currentActivity = this;
        com.mobclick.android.MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.mobclick.android.MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Closes the store opened in onCreate.
        dbHelper.close();
        super.onDestroy();
    }
    
    
    /** Shows the name again after the contact list was reloaded (what 1). */
    static class DetailHandler extends Handler {
        final CallDetailActivity act;

        DetailHandler(CallDetailActivity act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores other messages and a null name. The name arrives from UploadContact, which
            // does not run on the main thread.
            if (msg.what == 1 && msg.obj != null) {
                act.displayName = (String) msg.obj;
                ((TextView) act.findViewById(R.id.link_name)).setText(act.displayName);
                act.addButton.setBackgroundResource(R.drawable.x_edit_image);
                act.showAddButton = false;
            }
        }
    }

    /** After a contact was saved: reloads the contacts and shows the name saved for the number. */
    static class UploadContact extends TimerTask {
        final CallDetailActivity act;
        final int resultCode;

        UploadContact(CallDetailActivity act, int resultCode) {
            this.act = act;
            this.resultCode = resultCode;
        }

        @Override
        public void run() {
            // Reloads the app's contacts first, so that a contact just saved for this number can
            // be found.
            act.app.loadContacts();
            cn.beldano.um3.data.User user = act.app.getUserByTel(act.phoneNumber);
            if (user != null) {
                // The name goes through handler because views may only be changed on the main
                // thread.
                act.handler.obtainMessage(1, user.name()).sendToTarget();
            }
        }
    }

    static class DetailBackClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailBackClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            act.finish();
        }
    }

    /** Opens the invitation screen. */
    static class DetailInviteClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailInviteClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            act.startActivity(new Intent(act, InviteActivity.class));
        }
    }

    /** Adds the number as a new contact, or edits the contact that has it (request 0). */
    static class DetailAddClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailAddClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            // For an unknown caller phoneNumber is empty, so this looks up the empty string.
            String contactId = SysContactToolkit.getContactId(act, act.phoneNumber);
            Intent intent;
            // Inserts when the number had no name or when no contact id is returned. A named entry
            // whose contact no longer exists therefore falls back to insert.
            if (act.showAddButton || contactId == null) {
                intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, act.phoneNumber);
            } else {
                intent = new Intent(Intent.ACTION_EDIT,
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
            }
            // Request code 0 is the one that onActivityResult waits for.
            act.startActivityForResult(intent, 0);
        }
    }

    /** An ordinary phone call. */
    static class DetailCallClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailCallClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            // An unknown caller has an empty number, so the call is not started.
            if (act.phoneNumber.equals("")) {
                return;
            }
            act.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + act.phoneNumber)));
        }
    }

    /** An ordinary text message. */
    static class DetailSmsClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailSmsClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            act.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + act.phoneNumber)));
        }
    }

    /** Deletes this entry from the call log and closes the screen. */
    static class DetailDeleteClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailDeleteClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            // Uses the record's own number, which is still "-1" for an unknown caller, rather than
            // the emptied phoneNumber. The key is thus the value the record was read with.
            act.dbHelper.deleteOneData(act.callLog.num(), act.callLog.type(), act.callLog.date());
            // Removes the same object from the dial screen's static list, so that list loses the
            // entry without a reload.
            Calllog_DialActivity.callogadapter.callLogList.remove(act.callLog);
            act.finish();
        }
    }

    /** A free UM call. */
    static class DetailFreeCallClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailFreeCallClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            act.app.jumpToCallAct(act, act.phoneNumber, act.displayName, act.callLog.getUmid(), 0);
        }
    }

    /** A free UM message. */
    static class DetailFreeMessageClickListener implements View.OnClickListener {
        final CallDetailActivity act;

        DetailFreeMessageClickListener(CallDetailActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            act.app.jumpToMessageAct(act, act.phoneNumber, act.displayName, act.callLog.getUmid(), 0, "");
        }
    }
}
