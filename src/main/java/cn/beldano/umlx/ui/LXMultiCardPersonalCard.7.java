package cn.beldano.umlx.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.ContactSearchUtil;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;

public class LXMultiCardPersonalCard extends BaseActivity implements
        Protocol_SMSReply.EventHandler,
        Protocol_getPersonalInforFromServer.EventHandler,
        Protocol_PersonalCard_Message.EventHandler,
        Protocol_GetStrangerCarte.EventHandler,
        Protocol_queryPartUserStatus.EventHandler,
        Protocol_CircleRename.EventHandler,
        EProtocol_PersonalcardRelative.IGetPersonalcardRelative,
        Protocol_GetGrouperIcon.GetGrouperIconListener,
        Protocol_GetStaffOnlineStatus.IStaffOnlineStatus
{
    public Panel panel;

    /**
     * A value of 0 or less is treated as having no UM id.
     */
    private int umid;

    private ViewPager viewPager = null;

    String PName="";
    /**
     * Only the value 1 lets the plain number be dialled. Any other value shows a hidden-number
     * toast instead.
     */
    private int Phonevisible = 0;
    private String PNumber = "";

    /**
     * true	is mine
     * false	is stranger
     */
    private boolean isSelf = false;

    /**
     * These are set by setFree2 and setFree3 and read when listeners are wired. Later changes do
     * not rewire the existing listeners.
     */
    boolean isTel2isUm;
    boolean isTel3isUm;

    private boolean isUseSystemCall;

    /**
     * Deletes the raw contact behind contactid, then clears the app's own copies. The activity
     * closes after confirming even when no raw contact was found.
     */
    private void showDeleteDialog(final int contactid, final User user) {
        new AlertDialog.Builder(context,android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.prompt).setMessage(R.string.delete_contact_prompt)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("执行删除联系人的方法begin==="+contactid);
                        ContentResolver cr = getContentResolver();
                        int rawContactsId = -1;

                        //根据ID查询RawContacts表中的联系人
                        Cursor rawContactsIdCur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                                null, ContactsContract.RawContacts.CONTACT_ID
                                        + " = ?",
                                new String[] { ""+contactid }, null);

                        //判断是否查询到结果
                        if (rawContactsIdCur.moveToFirst()) {
                            // Only the first matching raw contact is deleted, even if several
                            // share this contact ID.
                            rawContactsId = rawContactsIdCur.getInt(rawContactsIdCur.getColumnIndex(ContactsContract.RawContacts._ID));
                            System.out.println("rawContactsId:"+rawContactsId);
                        }
                        rawContactsIdCur.close();

                        // rawContactsId stays -1 when the query returns no row, so both the
                        // provider delete and the local refresh are skipped.
                        if (rawContactsId > 0) {
                            //删除联系人信息
                            Uri uri = ContentUris.withAppendedId(
                                    ContactsContract.RawContacts.CONTENT_URI, rawContactsId);
                            cr.delete(uri, null, null);
                            // The local cleanup needs a number. With an empty PNumber, the app's
                            // tables and lists keep this person.
                            if (PNumber.length()>0) {
                                delContactRefresh(user ,PNumber );
                            }

                        }

                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Shows a generic three-button dialog. A null listener lets that button just dismiss the
     * dialog.
     */
    public void ShowBuilder(String title,String message,String Positivestr,String neutralstr,String negativestr,DialogInterface.OnClickListener OnClickListener,DialogInterface.OnClickListener neutralClickListener,DialogInterface.OnClickListener negativeButtonListener)
    {
        AlertDialog.Builder builder  = new AlertDialog.Builder(context,android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Positivestr,OnClickListener )
                .setNeutralButton(neutralstr,neutralClickListener  )
                .setNegativeButton(negativestr, negativeButtonListener);
        builder.show();
    }

    /**
     * Removes the rows stored under the user's default number. It then re-inserts rows for the
     * second and third numbers under the same contactid. If the lookup by number finds no user,
     * nothing changes.
     */
    private void delContactRefresh(User user , String number){
        User currentUser;
        if(user != null){
            currentUser = user;
        }else{
            currentUser = app.getUserByTel(number);
            if(currentUser == null){
                return;
            }
        }
        ContactDB cdb = new ContactDB(context);
        UnityContactDAO unitydao = new UnityContactDAO(context);
        cdb.open();
        // The local lookup uses the default UMer's key, not the number argument.
        String contactid = cdb.isContactDefaultUmerByNum(currentUser.defaultUmer().key());
        if(contactid != null){
            cdb.deleteOneRowData(contactid);
            unitydao.deleteContactOne(1, contactid);

            UMer umer2 = null;
            UMer umer3 = null;
            umer2 = currentUser.umer2();
            // If the second number's key is null or empty, nothing is re-inserted and the contact
            // stays removed. If only the second number exists, it is written twice: once flagged
            // "1" and once "0".
            if(currentUser.umer2().key()!=null && currentUser.umer2().key().length() >0 ){
                umer3 = currentUser.umer3();
                if(currentUser.umer3().key()!=null && currentUser.umer3().key().length() >0 ){
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "1", 1);
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "0", 0);
                    cdb.inserOneData(currentUser.name(), umer3.key(),""+umer3.UMId(), contactid, umer3.status(), "0", 0);
                    unitydao.insertOneUser(currentUser, 1, 1);
                    unitydao.insertOneUser(currentUser, 2, 0);
                }else{
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "1", 0);
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "0", 0);
                    unitydao.insertOneUser(currentUser, 1, 0);
                }
            }
        }
        cdb.close();
        // The in-memory lists are cleared even when no local row matched.
        app.userList.remove(currentUser);
        //删除全局List中的联系人信息
        ContactSearchUtil.deleteOneBynum(currentUser.defaultUmer().key(), 1);
        if(ContactAdapter.userList.contains(currentUser)){
            ContactAdapter.userList.remove(currentUser);
        }
        // The server is told about the removal only when connNotificationState is 2. That same
        // value gates every online path below.
        if(app.connNotificationState == 2){
            app.sendChangedUser.sendChangedUserList(1, currentUser.defaultUmer().key());
        }
    }

    /**
     * 本地条目是否是UM用户
     */
    private boolean islocalumuser(String number0) {
        boolean isum=false;
        if (number0!=null&&number0.length()>0){
            User user_isnull=MyApp.myApp.getUserByTel(number0);
            if (user_isnull!=null) {
                UMer umer=user_isnull.getUmerBytel(number0);
                if (umer!=null&&umer.status()!=2) {
                    isum=true;
                }
            }
        }
        return isum;
    }

    /**
     * 设置2号码的显示背景，以及拨打
     */
    private void setFree2() {
        final String phone = panel.mobile.getText().toString();
        // The mobile field counts as a UM number if the local check passes, if umid is positive,
        // or if LXMultiCard.isCrmPerson is set.
        if (islocalumuser(phone)||umid>0||LXMultiCard.isCrmPerson) {
            //U盟用户
            background(panel.icon_um_call, R.drawable.icon_um_call);
            background(panel.icon_um_msg, R.drawable.icon_um_msg);
            isTel2isUm = true;
        } else {
            background(panel.icon_um_call, R.drawable.icon_normal_call);
            background(panel.icon_um_msg, R.drawable.icon_normal_msg);
            isTel2isUm = false;
        }
        panel.mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelf){
                    // Reads the field text at click time, unlike setFree3, which uses the phone
                    // captured at setup.
                    Pv2showCallAndMsgDialog(panel.mobile.getText().toString());
                }
            }
        });
        // isTel2isUm must be set before these calls, because they read it to pick the umid.
        setCallAction(phone, true);
        setMsgAction(phone, true);
    }

    /**
     * 设置3号码的显示背景，以及拨打
     */
    private void setFree3() {
        final String phone = panel.phone.getText().toString();
        // Unlike setFree2, a positive umid alone does not mark the third number as UM.
        if (islocalumuser(phone)||LXMultiCard.isCrmPerson) {
            background(panel.icon_normal_call, R.drawable.icon_um_call);
            background(panel.icon_normal_msg, R.drawable.icon_um_msg);
            isTel3isUm = true;
        } else {
            if(isSelf){
                // On one's own card, a non-UM third number gets no call or message icon.
                background(panel.icon_normal_call, 0);
                background(panel.icon_normal_msg, 0);
            }else {
                background(panel.icon_normal_call, R.drawable.icon_normal_call);
                background(panel.icon_normal_msg, R.drawable.icon_normal_msg);
            }
            isTel3isUm = false;
        }
        panel.phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelf){
                    Pv3showCallAndMsgDialog(phone);
                }
            }
        });
        setCallAction(phone, false);
        setMsgAction(phone, false);
    }

    /**
     * @param flag
     * true 拨打移动电话
     * false 拨打信使电话
     */
    public void setCallAction(String phone, boolean flag) {

        if (flag) {
            if (isTel2isUm) {
                callAction(panel.icon_um_call, phone, umid);
            } else {
                int iUmid = getLocalUmidBytel(phone);
                callAction(panel.icon_um_call, phone, iUmid);
            }
        } else {
            if (isTel3isUm) {
                callAction(panel.icon_normal_call, phone, umid) ;
            } else {
                int iUmid = getLocalUmidBytel(phone);
                callAction(panel.icon_normal_call, phone, iUmid,false);
            }
        }
    }

    /**
     * @param flag
     * true 发送U盟短信
     * false 发送信使短信
     */
    public void setMsgAction(String phone, boolean flag) {
        if (flag) {
            if (isTel2isUm) {
                msgAction(panel.icon_um_msg, phone, umid);
            } else {
                int iUmid = getLocalUmidBytel(phone);
                msgAction(panel.icon_um_msg, phone, iUmid);
            }
        } else {
            if (isTel3isUm) {
                msgAction(panel.icon_normal_msg, phone, umid);
            } else {
                int iUmid = getLocalUmidBytel(phone);
                msgAction(panel.icon_normal_msg, phone, iUmid,false);
            }
        }
    }

    /**
     * A number containing "*" is replaced by umid's decimal text. For example, umid 12345 gives
     * "12345".
     */
    public void callAction(View v, final String iPhone, final int umid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                // This overload takes the direct system call when Phonevisible is 0. The
                // four-argument overload does so when Phonevisible is 1.
                if (isUseSystemCall && Phonevisible == 0 ){
                    jumpToSystemCall(phone, false,"");
                }else{
                    // When there is no UM id from either the argument or the local lookup, a plain
                    // call is placed only if Phonevisible is 1. Otherwise a toast is shown.
                    if (umid<=0&&getLocalUmidBytel(phone)<=0){

                        if (Phonevisible == 1){
                            jumpToSystemCall(phone, false,"");
                        }else{
                            UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                        }

                    }else{
                        // Calling one's own umid is refused with a toast.
                        if (umid==DataManager.getInstance().mySelf().UMId()) {
                            UIToolKit.showToastShort(context, R.string.circle_search_phone);
                            return;
                        }

                        if(app.connNotificationState == 2){
                            // Passes PNumber rather than the clicked phone. The four-argument
                            // variant passes phone.
                            app.jumpToCallAct(context, PNumber,PName,umid,0,Phonevisible);
                        } else {
                            if (Phonevisible == 1){
                                jumpToSystemCall(phone, true,"网络连接失败,自动转为普通电话");
                            }else{
                                UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                            }
                        }
                    }
                }
            }
        });

    }

    private void callAction(View v, final String iPhone, final int umid,final boolean ischeckumid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                if (isUseSystemCall && Phonevisible == 1){
                    jumpToSystemCall(phone, false,"");
                }else{
                    if (ischeckumid){
                        if (umid<=0&&getLocalUmidBytel(phone)<=0){

                            if (Phonevisible == 1){
                                jumpToSystemCall(phone, false,"");
                            }else{
                                UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                            }

                        }else{
                            if (umid==DataManager.getInstance().mySelf().UMId()) {
                                UIToolKit.showToastShort(context, R.string.circle_search_phone);
                                return;
                            }
                            if(app.connNotificationState == 2){
                                app.jumpToCallAct(context, PNumber,PName,umid,0,Phonevisible);

                            } else {
                                if (Phonevisible == 1){
                                    jumpToSystemCall(phone, true,"网络连接失败,自动转为普通电话");
                                }else{
                                    UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                                }
                            }
                        }
                    }
                    // Callers in this class pass ischeckumid false, so a click comes straight
                    // here. The app's call screen opens when online; otherwise the phone dials
                    // only if Phonevisible is 1.
                    if(app.connNotificationState == 2){
                        app.jumpToCallAct(context, phone,PName,umid,0,Phonevisible);
                    } else {
                        if (Phonevisible == 1){
                            jumpToSystemCall(phone, true,"网络连接失败,自动转为普通电话");
                        }else{
                            UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                        }
                    }
                }
            }
        });

    }

    /**
     * Without any UM id, or when offline, this opens the system SMS screen. When a UM id exists
     * and the app is online, it switches viewPager to page 2 instead. A null viewPager (its
     * initial value) makes that click do nothing.
     */
    public void msgAction(View v, final String iPhone, final int umid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                if (umid<=0&&getLocalUmidBytel(phone)<=0){

                    MobileToolKit.SendSMSBySystem(context, phone,"");

                }else{

                    if(app.connNotificationState == 2){
                        if (viewPager!=null){
                            viewPager.setCurrentItem(2);
                        }
                    } else {
                        MobileToolKit.SendSMSBySystem(context, phone,"");
                    }

                }
            }
        });

    }

    /**
     * With ischeckumid false, which is what callers here pass, the app's message screen opens
     * directly, regardless of connection state.
     */
    private void msgAction(View v, final String iPhone, final int umid,final boolean ischeckumid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                if (ischeckumid){
                    if (umid<=0&&getLocalUmidBytel(phone)<=0){

                        MobileToolKit.SendSMSBySystem(context, phone,"");

                    }else{

                        if(app.connNotificationState == 2){
                            if(viewPager !=null){
                                viewPager.setCurrentItem(2);
                            }
                        } else {
                            MobileToolKit.SendSMSBySystem(context, phone,"");
                        }

                    }
                }else{
                    app.jumpToMessageAct(context, phone,PName,umid,0,"名片");
                }
            }
        });

    }

}
