package cn.beldano.umlx.ui;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import cn.beldano.enterprise.activity.NewCrmActivity;
import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.CrmDao;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.StrangerCardBean;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.PersonalInfor_Edit_New3_Enter;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler, Protocol_getPersonalInforFromServer.EventHandler, Protocol_PersonalCard_Message.EventHandler, Protocol_GetStrangerCarte.EventHandler, Protocol_queryPartUserStatus.EventHandler, Protocol_CircleRename.EventHandler, EProtocol_PersonalcardRelative.IGetPersonalcardRelative, Protocol_GetGrouperIcon.GetGrouperIconListener, Protocol_GetStaffOnlineStatus.IStaffOnlineStatus {
    public static LXMultiCardPersonalCard personCardAct = null;
    String PName = "";
    private MessageDetailDBAdapter msgDetailDB;
    private int umid;
    private PersonalInforDB personalInfoDB;
    private String personName_before_edit = "";
    private PersonalInfor personalInfo;
    private User user;
    private StrangerCardBean strangerinfo;
    public Panel panel;
    private String PNumber = "";
    private PopupMenu popupMenu;
    private TitlePanel tp;
    private String myActivityName = null;
    private boolean isLocalnumber = false;
    private boolean isSelf = false;
    private boolean isStranger = false;
    private boolean isFirstload = true;
    private int selfVersion = 0;
    View.OnClickListener exchangeAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exchangeActionMethod();
        }
    };
    View.OnClickListener saveAction;
    private View.OnClickListener InvateAction;
    private boolean isUseSystemCall;
    List<StaffInfoBean> staffList;

    public void buildEnterpriseMenu(Boolean isShowMsgItem){
        if(isShowMsgItem){
            popupMenu = new PopupMenu(context, getMenuData(4));
        }else {
            popupMenu = new PopupMenu(context,getMenuData(4));
        }


        AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupMenu.dismiss();
                // 非管理员且非本人时菜单没有编辑项，位置后移一位
                if(!app.isEnterpriseAdmin && !isSelf){
                    arg2 += 1;
                }

                switch (arg2) {
                    case 0:

                        // A matching CRM person takes priority over staff editing. With no CRM
                        // match, nothing opens, and the staff branch is still skipped.
                        if(LXMultiCard.isCrmPerson){
                            CrmPersonBean p = CrmDao.queryOneByNameOrPhone(getCurOrgid_Base(), PName, PNumber);
                            if(p!=null){

                                Intent edit = new Intent(context,NewEditStaffActivity.class);
                                // setClass replaces the target, so NewCrmActivity opens, not
                                // NewEditStaffActivity.
                                edit.setClass(context, NewCrmActivity.class);
                                edit.putExtra("mode", false);
                                edit.putExtra("crmPeson", p);
                                edit.putExtra("gNo", p.getDeptNo());

                                edit.putExtra("fromPersonalCard", true);
                                context.startActivity(edit);
                            }
                            break;
                        }
                        if (app.isEnterpriseAdmin && !isSelf) {// 先判断自己是不是管理员 判断当前需要编辑的人是否是企业成员


                            //调用编辑员工界面，并传入人员手机号
                            Intent edit = new Intent(context, NewEditStaffActivity.class);
                            edit.putExtra("mode", false);
                            edit.putExtra("phone", PNumber);

                            // The request code 1023 also goes in as the FromActivity extra, so the
                            // editor knows who called it.
                            edit.putExtra("FromActivity", 1023);
                            startActivityForResult(edit, 1023);

                        } else if (isSelf) {   //名片本人界面 编辑名片
                            Intent intent = new Intent(context, PersonalInfor_Edit_New3_Enter.class);
                            intent.putExtra("personalInfor", personalInfo);
                            intent.putExtra("mobilephone", DataManager.getInstance().mySelf().key());
                            // The name is kept from before the edit. That way it is still known
                            // after request 1022 returns.
                            personName_before_edit = personalInfo.getName();

                            startActivityForResult(intent, 1022);
                        }

                        break;
                    case 1:
                        sendAction.onClick(arg1);
                        break;
                    case 2:
                        // A contact already on the device is only overwritten after the user
                        // confirms. Numbers not on the device are saved straight away.
                        if (!isLocalnumber) {

                            eSaveAction.onClick(arg1);

                        } else {
                            final View v = arg1;
                            DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    saveAction.onClick(v);
                                }
                            };

                            ShowBuilder("提示", "本地有此人的信息，是否确认要覆盖此人信息？！", "是", "", "否", docl, null, null);
                        }
                        break;
                    case 3:
                        InvateAction.onClick(arg1);
                        break;
                    case 4://删除员工

                        // The staff row is looked up by both umid and the current orgid.
                        final StaffInfoBean u = StaffInforBeanDao.queryOneByUmid(umid, orgid);

                        SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否要删除“" + u.getName() + "”?", "是", "", "否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (u != null) {
                                    // Deletion order: the staff member through the enterprise
                                    // editor, then the local staff row, then the messages sent by
                                    // that umid.
                                    MyApp.myApp.enterprise.editStaff.DeleteStaff(u);
                                    StaffInforBeanDao.deleteOneByUmid(u.getUmid());
                                    MessageDBAdapter msgDBAdapter = new MessageDBAdapter(context);
                                    msgDetailDB.open();
                                    msgDBAdapter.deleteDataBySendUmid(u.getUmid());
                                    msgDBAdapter.close();
                                }
                                finish();
                            }
                        }, null, null);
                        break;
                }
            }


        };
        popupMenu.setOnItemClickListener(eoicl);

        tp.doRight(true);

        tp.setRight(R.drawable.x_bg_btn_more);
        tp.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(v);
            }
        });
    }
    /**
     * isum is only logged. Menu 8 is always built whatever its value.
     */
    private void buildCalldetailMenu(boolean isum){
        Logger.O("buildCalldetailMenu>>>>>>>>>>>>> isum:"+isum
                +" umid:"+umid
                +" PName:"+PName);

        int tag = 8;
        popupMenu = new PopupMenu(context,getMenuData(tag));
        AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupMenu.dismiss();
                // This menu's switch is 1-based, so position 0 runs the exchange in case 1.
                arg2++;

                switch (arg2) {
                    case 1:
                        exchangeAction.onClick(arg1);
                        break;
                    case 2:
                        // The info is rebuilt from the number and name alone, with "未知联系人" as the
                        // name if PName is blank. Sending then uses only these two fields.
                        personalInfo = new PersonalInfor();
                        personalInfo.setMobile(PNumber);
                        if (StringToolKit.isBlank(PName)) {
                            PName = "未知联系人";
                        }
                        personalInfo.setName(PName);
                        sendAction.onClick(arg1);
                        break;
                    case 3:
                        // Same rule as the enterprise menu: confirm before overwriting a local
                        // contact.
                        if (!isLocalnumber) {
                            eSaveAction.onClick(arg1);
                        } else {
                            final View v = arg1;
                            DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    saveAction.onClick(v);
                                }
                            };
                            ShowBuilder("提示", "本地有此人的信息，是否确认要覆盖此人信息？！", "是", "", "否", docl, null, null);
                        }
                        break;
                    case 4:
                        InvateAction.onClick(arg1);
                        break;


                }
            }

        };

        popupMenu.setOnItemClickListener(eoicl);

        tp.doRight(true);
        tp.setRight(R.drawable.x_bg_btn_more);
        tp.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(v);
            }
        });
    }
    private void buildEnterpriseByDepartment(){
        popupMenu = new PopupMenu(context, getMenuData(5));

        AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupMenu.dismiss();
                // This menu has no offset: position 0 is save, 1 is send, 2 is invite.
                switch (arg2){
                    case 0:
                        eSaveAction.onClick(arg1);
                        break;
                    case 1:
                        sendAction.onClick(arg1);
                        break;
                    case 2:
                        InvateAction.onClick(arg1);
                        break;

                }
            }

        };
        popupMenu.setOnItemClickListener(eoicl);
        tp.doRight(true);
        tp.setRight(R.drawable.x_bg_btn_more);
        tp.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(v);
            }
        });
    }
    private void exchangeActionMethod() {
        // Only connection state 2 lets the exchange go ahead. Any other value shows the no-network
        // toast and sends nothing.
        if (app.connNotificationState != 2) {
            UIToolKit.showToastShort(context,
                    getString(R.string.no_net_contect));
            return;
        }
        int pStatus = UIToolKit.isPersonalInforEnable();
        if (pStatus != 0) {
            String tips = "";
            if (pStatus == 1) {
                tips += "您还没有验证手机号，不能交换名片";
            } else if (pStatus == 2) {
                tips += "您还没有设置您的名字，不能交换名片";
            }
            UIToolKit.showToastShort(context, tips);
        } else {

            int toumid = umid;
            // A umid of zero or below has no UM account, so there is nobody to send a card to.
            if (toumid <= 0) {
                UIToolKit.showToastShort(context, "非UM用户，无法交换名片");
                return;
            }
            String name = app.myName;
            if (name == null || name.length() == 0) {
                UIToolKit.showToastShort(context, "个人名片姓名未设置");
                return;
            }
            String address = "";
            String company = "";
            String sex = "0";

            personalInfoDB.open();
            PersonalInfor personalInfor1 = personalInfoDB
                    .queryAllPersonalInfor("0");
            personalInfoDB.close();
            if (personalInfor1 != null) {
                address = personalInfor1.getAddress();
                company = personalInfor1.getCompany();
                sex = personalInfor1.getSex();
            }

            // The caption is the four fields joined by colons, e.g. "Li:1:Road 5:Acme". Without a
            // stored profile, address and company stay empty and sex stays "0".
            String caption =
                    name + ":" +
                            sex + ":" +
                            address + ":" +
                            company;
            // The request is sent with the current personalCardMsgId, and the counter is bumped
            // right after. The local apply row below is written with the bumped value, e.g. 7 is
            // sent and 8 is stored.
            app.personalCardMessage.sendPersonalCardMessageToServer(toumid, 1, app.personalCardMsgId, caption,
                    "", 0);
            app.personalCardMsgId++;

            long time = System.currentTimeMillis();
            // The stored name is the one on screen. The sex stays "0" unless stranger info has
            // already arrived.
            String toname = panel.name.getText().toString();
            String tosex = "0";
            if(strangerinfo != null)
                tosex = strangerinfo.getSex() + "";
            String tocontent = toname + ":" + tosex;
            ApplyMessageDetailDB amdb = new ApplyMessageDetailDB(context);
            amdb.open();

            // A key of -1 means no local apply row exists yet for this umid. Otherwise that row is
            // updated, so repeated exchanges don't pile up duplicate rows.
            int key = amdb.isExistPersoncardApplyForLocal(toumid, -1,0);
            if(key != -1){
                amdb.updatePersoncardApplyForLocal(toname, tocontent, key, tosex, time, -1, app.personalCardMsgId);
            }else{
                amdb.insertData(time,caption, toumid+"", toumid, toname, 0, -1, 0, 0,
                        tosex, app.personalCardMsgId, "", 0, 0, "", "");
            }
            amdb.close();
            UIToolKit.showToastShort(context, "名片申请已发送");
            finish();
        }
    }
    @Override
    public void onStrangerCartInfoReponsed(StrangerCardBean scb) {
        // The bean is kept for a later exchange, and the screen update is posted to hd as message
        // 6.
        strangerinfo = scb;
        Message msg1 = hd.obtainMessage();
        msg1.what = 6;
        msg1.sendToTarget();
    }
    @Override
    public void onStrangerCartIconReponsed(Bitmap bmp, int strangerId) {

    }
    @Override
    public void onFail(int failId) {

    }
    @Override
    public void onGetSendPersonalCardMessage(int messagetype,
                                             int fromumid, int txtid, String caption, PersonalInfor personalInfor, int replay) {

    }
    @Override
    public void onGetPersonalInforFromServer(int umid, int result, PersonalInfor mpersonalInfor) {
        Logger.i("activity onGetPersonalInforFromServer umid:" + umid + ",this umid" + this.umid);
        // Replies for every requested umid reach this handler, so replies for other cards are
        // dropped here.
        if (umid != this.umid)
            return;
        switch (result) {
            case 0:
                if (mpersonalInfor != null) {
                    // UI work is posted to hd as message 5 instead of being done in this callback.
                    Message msg5 = hd.obtainMessage();
                    msg5.what = 5;
                    msg5.obj = mpersonalInfor;
                    // On your own card, arg1 is 0. A blank name from the server falls back to the
                    // cached name before it is stored app-wide, and LXMultiCard is told to refresh
                    // with 1101. Other cards get arg1 1.
                    if (umid == DataManager.getInstance().mySelf().UMId()) {
                        msg5.arg1 = 0;
                        String m_name = mpersonalInfor.getName();
                        if (StringToolKit.isBlank(m_name)) {
                            if (personalInfo != null) {
                                m_name = personalInfo.getName();
                            }
                        }
                        MyApp.SetMyName(m_name);
                        if (LXMultiCard.act != null) {
                            LXMultiCard.act.handler.sendEmptyMessage(1101);
                        }
                    } else {
                        msg5.arg1 = 1;
                    }
                    msg5.sendToTarget();

                }
                break;
            // Results 1 and 2 become hd messages 3 and 4. Any other result is ignored.
            case 1:
                Message msg = hd.obtainMessage();
                msg.what = 3;
                msg.sendToTarget();
                break;
            case 2:
                Message msg1 = hd.obtainMessage();
                msg1.what = 4;
                msg1.sendToTarget();
                break;
            default:
                break;
        }

    }
    @Override
    public void onGetPersonalIcon(int umid, int result, Bitmap bitmap) {
        Logger.i("onGetPersonalIcon umid:" + umid + ",this umid" + this.umid);
        if (umid != this.umid)
            return;
        Message msg = hd.obtainMessage();
        msg.what = 7;
        msg.obj = bitmap;
        msg.sendToTarget();
    }
    @Override
    public void onGetSMSReply(int result, String tel, int umid) {
        if (result == 0) {
            Message msg = Message.obtain(hd);
            msg.what = 1;
            msg.obj = tel;
            msg.arg2 = umid;
            msg.sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops it from holding the destroyed activity.
        personCardAct = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed while paused and added back in onResume. Clearing isFirstload here
        // makes the next resume refetch.
        removeProtocol();
        isFirstload = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        myActivityName = getMyName();
        addProtocol();

        // This runs only when coming back to the screen, not on the first resume. It registers
        // this activity again under its name. On your own card it also refetches profile, icon and
        // org icon.
        if (!isFirstload) {
            app.getPersonalInfor.ehMap.put(myActivityName, this);
            if (isSelf) {
                try {
                    app.getPersonalInfor.getPersonalInfor(0, selfVersion);
                    app.getPersonalInfor.getPersonalInfor(1, 0);
                    app.enterprise.getGrouperIcon.getOrgIcon(DataManager.getInstance().mySelf().UMId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        if (isFirstload)
            isFirstload = false;

        MyApp.currentActivity = LXMultiCardPersonalCard.personCardAct;


        try {
            app.personalcard_relative.getPeraonlCardRelative(umid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The call type is read again on every resume, so a settings change takes effect on
        // return.
        isUseSystemCall = MConfiguration.getInstance().getCallType(context);

        // The online-status query is sent as a one-item list holding only this card's umid.
        staffList = new ArrayList<>();
        StaffInfoBean bean = new StaffInfoBean();
        bean.setUmid(umid);
        staffList.add(bean);
        MyApp.myApp.enterprise.staffOnlineStatus.sendGetOnlineStatusReq(staffList);


    }

    /**
     * Lookup order: device contact by umid, then by phone number, then a stranger-card request if
     * umid is positive. isLocalnumber is set only when a contact with a positive id matches.
     */
    private void commonDeal() {
        user = app.getUserByUmid(umid);
        if (user != null && user.id() > 0) {
            personalInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(), this);
            isLocalnumber = true;
        } else {
            user = app.getUserByTel(PNumber);
            if (user != null && user.id() > 0) {
                personalInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(), this);
                isLocalnumber = true;
            } else if (umid > 0) {

                app.getStatangerCarte.StrangerCarteRequestSubmit(umid, 0);
                isStranger = true;
            }
        }

        // The UM label is shown only for a positive umid.
        if (umid > 0)
            panel.umidUnderIcon.setText("UM:" + umid);
        // Without a contact, a bare info with just the name and number is built. The field reads
        // below then never see null.
        if (personalInfo == null) {
            personalInfo = new PersonalInfor();
            personalInfo.setName(PName);
            personalInfo.setMobile(PNumber);
        }
        setShowName(PName);
        setFree2();
        panel.icon.setIcon(PName, 40);
        setUMTag(umid);

        setTextData(panel.company, personalInfo.getCompany());
        setTextData2(panel.phoneLayout, panel.phone, personalInfo.getPhone());
        setTextData2(panel.addressLayout, panel.address, personalInfo.getAddress());
        panel.email.setText(personalInfo.getEmail());
    }

}
