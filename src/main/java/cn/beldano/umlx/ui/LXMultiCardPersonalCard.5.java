package cn.beldano.umlx.ui;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.ContactCompareThread;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.message.IconViewActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.UserUtils;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * 个人名片
 */
public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler,
        Protocol_getPersonalInforFromServer.EventHandler,
        Protocol_PersonalCard_Message.EventHandler, Protocol_GetStrangerCarte.EventHandler,
        Protocol_queryPartUserStatus.EventHandler, Protocol_CircleRename.EventHandler, EProtocol_PersonalcardRelative.IGetPersonalcardRelative,
        Protocol_GetGrouperIcon.GetGrouperIconListener, Protocol_GetStaffOnlineStatus.IStaffOnlineStatus{

    public  Panel panel;
    String PName = "";
    private String PNumber = "";
    private int circleID;
    private int Phonevisible = 0;
    String contactId = null;
    private TAG mTAG = null;

    private String personName_before_edit = "";
    private String circleNewName = "";

    private TitlePanel tp;

    //是否是自己名片
    private boolean isSelf = false;
    private int umid;
    private PersonalInfor personalInfo;
    List<StaffInfoBean> staffList;
    private int queryUmidTag = -1;
    private boolean isUseSystemCall;

    public enum TAG {
        none,
        //企业通讯录
        enterprise,
        //主页发送名片按钮跳转至
        sendcard,
        //分享位置
        lbs,
        //讨论组 转发 名片
        circleboardnew,
        //通话详情
        calldetail,
        //消息详情
        messsagedetailphoto,
        //pad主页查看
        cardlook,
        //四个一级信息栏菜单中选择人员后进入详情
        othersactivity,
        //点击通讯录姓名后进入详情
        addressbookactivity,
        //点击开通名片
        umservice,
        //点击名片详情信息跳转
        infoswpae,
        //点击详情页的信息点击
        msglook,
        //搜索名片信息
        search,
        //社区 成员列表点击头像
        circlememberview,
        //讨论组内点击头像
        circlechat;

        /**
         * Blank or null input gives none. Other input is lowercased and matched against the
         * constant names, so "Enterprise" gives enterprise. A name that matches no constant makes
         * valueOf throw IllegalArgumentException.
         */
        public static TAG getAnimal(String tagStr) {
            if (StringToolKit.notBlank(tagStr)) {
                tagStr = tagStr.toLowerCase();
                return valueOf(tagStr);
            }
            return none;
        }
    }

    public void BindingData()
    {
        if(personalInfo != null){

            // Fill the mobile from the number passed in only when the loaded info has none, so a
            // mobile already present in the info always wins.
            if(StringToolKit.notBlank(PNumber) && StringToolKit.isBlank(personalInfo.getMobile())){
                personalInfo.setMobile(PNumber);
            }

            String personName = personalInfo.getName();
            if(personName !=null && personName.length() >0)
            {
                PName = personName;
                if(isSelf){
                    app.myName = PName;
                }

                // umid 800 gets the fixed service photo and skips the name display entirely, so
                // the activation check below never applies to it.
                if(umid == 800){
                    panel.icon.setIcon(R.drawable.umservice_photo);
                    setUMTag(umid);
                }else{
                    setUMTag(umid);
                    //头像设置
                    setIconUmid(panel.icon,umid,PName);
                    // The name is shown only once the app is activated. Otherwise the name view is
                    // cleared.
                    if(app.isActivated){
                        setShowName(PName);
                    }else{
                        panel.name.setText("");
                    }
                }
            }
            /** 设置icon点击事件 */
            setIconClickListener();

            // A umid of 0 shows nothing. Any other value gets the prefix, e.g. 12345 shows as
            // "UM:12345".
            panel.umidUnderIcon.setText(umid == 0 ? "" : ("UM:" + umid));

            panel.area.setText(personalInfo.getAddress());

            if(!isSelf){
                if(CheckValue(personalInfo.getMobile()).length() > 0){
                    PNumber = CheckValue(personalInfo.getMobile());
                }

                setFree2();

                PNumber = personalInfo.getMobile();

                setEmailAction();
            }else{
                String myPhone = DataManager.getInstance().mySelf().key();
                // Before activation your own number is blanked.
                if(!app.isActivated){
                    myPhone = "";
                }
                String countryCode = app.countryCode;

                if(countryCode.equals("+86")){
                    countryCode = "";
                }else {
                    countryCode +="-";
                }
                PNumber = CheckPhone(myPhone);
                PNumber = myPhone;
            }

            /*设置性别等信息*/
            if(personalInfo.getSex() != null) {
                setSexPhoto(personalInfo.getSex());
            }

            String address = personalInfo.getAddress();
            panel.address.setText(CheckValue(address));

            String signStr = CheckValue(personalInfo.getNickname());

            // The nickname is shown as the signature. The literal string "null" counts as empty.
            // Longer text is cut to 30 characters, so a 45-character nickname shows its first 30.
            if(signStr.length()> 0 && !"null".equals(signStr)){
                if(signStr.length()> 30){
                    signStr = signStr.substring(0,30);
                }
                setSign(true,signStr);
            }else{
                setSign(false,"");
            }
        }else{
            // With no loaded info, your own card takes its number from your own key. The UM label
            // is set even when umid is 0, giving "UM:0".
            if(isSelf){
                String myPhone = DataManager.getInstance().mySelf().key();
                String countryCode = app.countryCode;
                if(countryCode.equals("+86")){
                    countryCode = "";
                }else {
                    countryCode +="-";
                }
                PNumber = CheckPhone(myPhone);
                panel.umidUnderIcon.setText("UM:" + umid);
            }else {
                // Only the lbs entry gets an icon tap with no loaded info. It opens
                // IconViewActivity with the umid under "data".
                if(TAG.lbs == mTAG){
                    panel.icon.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, IconViewActivity.class);
                            intent.putExtra("data",umid);
                            startActivity((intent));
                        }
                    });
                }
            }
        }
        /*设置点击区域*/
        setDepartmentJob(panel.department);
        //当是企业联系人时 不再调用可以完善信息
        if(mTAG != TAG.enterprise)
            checkIsDataFilled();
    }

    /**
     * Both status suffixes are removed wherever they occur, e.g. "13800000000(待验证)" becomes
     * "13800000000". A null phone throws.
     */
    public String  CheckPhone(String phone){
        String reStr0 ="(待验证)";
        String reStr1 ="("+getString(R.string.rebind_phonenum)+")";
        String reStr = phone.replace(reStr0 ,"");
        reStr = reStr.replace(reStr1,"");
        return reStr;
    }

    /**
     * 提示弹出框
     *
     * @param flag  0、3：mobile 其他：phone
     */

    public void getDialog(final int flag) {
        // Flag 3 with no umid is refused before the dialog opens.
        if(umid ==0 && flag == 3){
            UIToolKit.showToastShort(context,"非UM用户，不能进行相关操作");
            return;
        }
        // The item order must match the which values in the switch below: 0 call, 1 message, 2
        // video.
        String[] item = {"打电话", "发短信",  "视频通话" };
        new AlertDialog.Builder(LXMultiCardPersonalCard.this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.prompt).setItems(item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = "";
                        if(flag == 0 || flag == 3){
                            number = panel.mobile.getText().toString();
                        }else{
                            number = panel.phone.getText().toString();
                        }
                        //根据号码查找umid
                        int umid =getLocalUmidBytel(number);
                        // Only flag 0 falls back to the card's umid when the local lookup finds
                        // none.
                        if(flag == 0 && umid ==0 && LXMultiCardPersonalCard.this.umid > 0){
                            umid = LXMultiCardPersonalCard.this.umid;
                        }
                        // A number containing "*" can't be dialed, so the card's umid is used both
                        // as the number and as the umid.
                        if(number.contains("*")){
                            number =""+ LXMultiCardPersonalCard.this.umid;
                            umid = LXMultiCardPersonalCard.this.umid;
                        }
                        boolean isum = false;
                        if(umid != 0){
                            isum = true;
                        }
                        String name = panel.name.getText().toString();

                        switch (which) {
                            case 0:
                                if(isUseSystemCall){
                                    jumpToSystemCall(number,false,"");
                                }else {
                                    // State 2 places the call inside the app. A UM user in any
                                    // other state falls back to a system call with a toast.
                                    if(isum && app.connNotificationState == 2){
                                        if(StringToolKit.notBlank(number)) {
                                            app.jumpToCallAct(context, number, name, umid, 0, Phonevisible);
                                        }
                                    }
                                    else if(isum && app.connNotificationState != 2){
                                        if(StringToolKit.notBlank(number)) {
                                            jumpToSystemCall(number, true, "网络连接失败，自动转为普通电话");
                                        }
                                    }
                                    else if(!isum){
                                        if(StringToolKit.notBlank(number)){
                                            if(flag ==1){
                                                if(StringToolKit.notBlank(number)) {
                                                    app.jumpToCallAct(context, number, name, umid, 0, Phonevisible);
                                                }
                                            }else{
                                                // The tag is set after the query to record that a
                                                // call (0) was asked for.
                                                queryUmid(name,number);
                                                queryUmidTag = 0;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if(isum){
                                    // A message to a UM user goes to the card's umid, not to the
                                    // looked-up one.
                                    app.jumpToMessageAct(context, number, name, LXMultiCardPersonalCard.this.umid,0,"名片");
                                }else if(flag == 3){
                                    UIToolKit.showToastLong(context, "对方不是UMcall用户，电话号码不完整，无法发送短信...");
                                }else if(flag ==1){
                                    app.jumpToMessageAct(context, number, name, umid,0,"名片");
                                }else{
                                    queryUmid(name,number);
                                    queryUmidTag = 1;
                                }
                                break;
                            case 2:
                                if(isum){
                                    try {
                                        app.sendMessage(LXMultiCardPersonalCard.this.umid, "视频通话", number, name, 0, "", 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else if(flag == 3){
                                    UIToolKit.showToastLong(context, "对方不是UMcall用户，电话号码不完整，无法发送短信...");
                                }
                                else if(flag == 1){
                                    try {
                                        app.sendMessage(umid, "视频通话", number, name, 0, "", 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    queryUmid(name,number);
                                    // A video request with an unknown umid also records tag 1, the
                                    // same as a message.
                                    queryUmidTag = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).setPositiveButton(R.string.cancel, null).show();

    }

    /** 在线状态设置 */
    private void setOnlineStatus() {
        // This needs staffList to hold at least one entry. A null or empty list throws here.
        StaffInfoBean u = staffList.get(0);
        int onlineStatus = u.getOnline();
        // Only status 0 shows the per-device icons. Statuses 1 to 3 and unknown values hide both.
        switch (onlineStatus) {
            case 0: //在线
                tp.pcImg.setVisibility(u.isPcOnline() ? View.VISIBLE : View.GONE);
                tp.phoneImg.setVisibility(u.isPhoneOnline() ? View.VISIBLE : View.GONE);
                break;
            case 1://离线
            case 2://隐身
            case 3://离开
                tp.pcImg.setVisibility(View.GONE);
                tp.phoneImg.setVisibility(View.GONE);
                break;
            default:
                tp.pcImg.setVisibility(View.GONE);
                tp.phoneImg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 with result 2 picks a recipient for this card. A contact id above 0 whose
        // umerstate isn't 2 gets the card in the app and the screen closes. Otherwise the card
        // text goes out by system SMS.
        if (requestCode == 1 && resultCode == 2) {

            int contactId = data.getIntExtra("peronalInfor", 0);
            int umerstate = data.getIntExtra("umerstate", -1);
            int umid = data.getIntExtra("umid", 0);
            String name = data.getStringExtra("name");
            String number = data.getStringExtra("number");

            if ((contactId > 0) && (umerstate != 2)) {
                if (name.length() == 0) {
                    name = personalInfo.getName();
                }
                app.sendPersonalCardMessage(umid, 0, personalInfo, number, name);
                this.finish();

            } else {
                String content = PersonalInfor.getSMSContent(personalInfo);
                if (StringToolKit.notBlank(content)) {
                    UIToolKit.showToastShort(context, "正在生成名片到系统短信...");
                    MobileToolKit.SendSMSBySystem(context, number, content);
                } else {
                    UIToolKit.showToastShort(context, "获取个人信息失败");
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {

            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String selectId = uri.getLastPathSegment();

                try {
                    // The contact URI's last segment must be numeric. Otherwise
                    // NumberFormatException is caught below and nothing on screen changes.
                    int id = Integer.parseInt(selectId);
                    PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id, context);
                    if (pinfor != null) {
                        String name = pinfor.getName();
                        String number1 = pinfor.getMobile();
                        String number2 = pinfor.getPhone();
                        this.EditContactRefresh(number1, name, id);
                        panel.name.setText(name);
                        panel.mobile.setText(number1);
                        setFree2();

                        // The phone row is shown only when the contact has a second number, and
                        // hidden otherwise.
                        if (number2.length() > 0) {
                            show(panel.phoneLayout);
                            panel.phone.setText(number2);
                        } else {
                            hide(panel.phoneLayout);
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Request 3 with no data reruns the contact comparison instead of saving.
            if (data == null) {
                ContactCompareThread.ExcuteThread();

            } else {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String selectId = uri.getLastPathSegment();
                    try {
                        int id = Integer.parseInt(selectId);
                        PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id, context);
                        if (pinfor != null) {
                            String name = pinfor.getName();
                            String number1 = pinfor.getMobile();

                            // The contact is saved only when it has a mobile number.
                            if (number1 != null && number1.length() > 0) {
                                this.saveContactRefresh(number1, name, selectId);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 1022 && resultCode == RESULT_OK) {// 编辑名片成功后回调

            //编辑名片成功后更新名片
            StaffInfoBean staff = (StaffInfoBean) data.getSerializableExtra("editcard_ok");
            if (staff != null) {
                // Message 1101 is sent only if the LXMultiCard screen still exists.
                if (LXMultiCard.act != null)
                    LXMultiCard.act.handler.sendEmptyMessage(1101);

                setDepartmentJob(panel.department);
                //更改他个人中心的名称
                circleNewName = staff.getName();

                setShowName(circleNewName);
                panel.email.setText(staff.getEmail());
                panel.company.setText(staff.getScompany());
                panel.mobile.setText(staff.getPhone());
                setTextData2(panel.phoneLayout, panel.phone, staff.getTel());

                setFree3();

                setTextData2(panel.addressLayout, panel.address, staff.getAddress());
                app.myName = circleNewName;

                // The rename goes to the server only when the name changed. The baseline is then
                // updated, so saving the same name again sends nothing.
                if (!personName_before_edit.equals(circleNewName)) {
                    //向服务器发送更改名字请求
                    modifyCircleNameOrNot(circleID, personName_before_edit, circleNewName);
                    personName_before_edit = circleNewName;
                }
            }
        } else if (requestCode == 1023 && resultCode == RESULT_OK && data != null) {// 编辑名片成功后回调, 刷新界面

            //编辑名片成功后更新名片
            StaffInfoBean staff = (StaffInfoBean) data.getSerializableExtra("staffinfor");
            if (staff != null) {
                refreshEnpriseInforshow(staff);
            }
        }
    }

    private void setSexPhoto(String sextype) {
    }

    private void setSexVisible(int visibility)  {
        panel.sex.setVisibility(visibility);
    }

    /**
     * This fills the sex view with the group name, a space and the job. If the staff or group
     * isn't found, the text is empty.
     */
    private void setSexText(){
        setSexVisible(View.VISIBLE);
        StringBuffer buffer = new StringBuffer();
        int orgid = getCurOrgid_Base();
        StaffInfoBean staff = UserUtils.getStaffByPhone(PNumber,orgid);
        if(staff != null){
            GroupInfoBean group = UserUtils.getGroup(orgid,staff.getGroupNo());
            if(group != null){
                buffer.append(group.getName() + " " +staff.getJob());
            }
        }
        panel.sex.setText(buffer.toString());
    }

    /**
     * Null or blank becomes "". Any other value is returned unchanged.
     */
    private String CheckValue(String value){
        return StringToolKit.isBlank(value)?"":value;
    }

}
