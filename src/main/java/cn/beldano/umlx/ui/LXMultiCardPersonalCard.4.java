package cn.beldano.umlx.ui;

import android.graphics.Bitmap;
import android.view.View;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity that displays a personal business card, filled from the various
 * screens it can be opened from.
 */
public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler,
		Protocol_getPersonalInforFromServer.EventHandler, Protocol_PersonalCard_Message.EventHandler,
		Protocol_GetStrangerCarte.EventHandler, Protocol_queryPartUserStatus.EventHandler,
		Protocol_CircleRename.EventHandler, EProtocol_PersonalcardRelative.IGetPersonalcardRelative,
		Protocol_GetGrouperIcon.GetGrouperIconListener, Protocol_GetStaffOnlineStatus.IStaffOnlineStatus {

	private int umid;
	String PName="";
	private String PNumber="";
	String contactId=null;
	public Panel panel;
	private TAG mTAG=null;
	private int selfVersion=0;
	private String pass="";
	private boolean isLocalnumber = false;
	private boolean isSelf = false;  //是否是自己
	private boolean isStranger = false; 
	
	private String msgNumber;
	private long msgDate;
	
	private PersonalInfor personalInfo;
	private User user;
	private PersonalInforDB personalInfoDB;
	private MessageDetailDBAdapter msgDetailDB;
	private TitlePanel tp;
	private CircleMemberDB circleMemberDB;
	
	private Map<Integer, String> pRelativeMap = new HashMap<Integer, String>();

	
	/**
	 * 设置个人卡片工作拓展数据
	 */
	private void setWorkData() {
		Logger.i("lxpersonalcard", "setWorkDataByServer>>>>>>>>>>");
		
		
		if(pRelativeMap.get(1) != null){
			panel.rel_project.setVisibility(View.VISIBLE);
			panel.tv_val_project.setText(pRelativeMap.get(1));
		}else{
			panel.rel_project.setVisibility(View.GONE);
		}
		
		if(pRelativeMap.get(2) != null){
			panel.rel_todo.setVisibility(View.VISIBLE);
			panel.tv_val_todo.setText(pRelativeMap.get(2));
		}else{
			panel.rel_todo.setVisibility(View.GONE);
		}
		
		if(pRelativeMap.get(3) != null){
			panel.rel_log.setVisibility(View.VISIBLE);
			panel.tv_val_log.setText(pRelativeMap.get(3));
		}else{
			panel.rel_log.setVisibility(View.GONE);
		}
		
	}
	

    public void setView() {

		// mTAG must be set before setView() runs. Switching on a null enum throws
		// NullPointerException.
		switch (mTAG) {
		case sendcard:
			
			personalInfo = (PersonalInfor) getIntent().getSerializableExtra("data");
			PName = personalInfo.getName();
			PNumber = personalInfo.getMobile();
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if (PNumber != null && PNumber.length() > 0) {
				User user = MyApp.myApp.getUserByTel(PNumber);
				if (user != null) {
					// umid is filled only while it is still 0. umer1, umer2 and umer3 are tried in
					// order, and the first non-null one wins.
					if (umid == 0 && user.umer1() != null) {
						umid = user.umer1().UMId();
					} else if (umid == 0 && user.umer2() != null) {
						umid = user.umer2().UMId();
					} else if (umid == 0 && user.umer3() != null) {
						umid = user.umer3().UMId();
					}
				}
			}
			
			// commonDeal() is skipped when the card's number is the user's own key.
			if(!DataManager.getInstance().mySelf().key().equals(PNumber)){
				commonDeal();
			}
			
			
			
			break;
		case enterprise:
			
			StaffInfoBean staff = (StaffInfoBean) getIntent().getSerializableExtra("staff");
			String phone = getIntent().getStringExtra("phone");
			
			if(StringToolKit.notBlank(phone)){
				if(phone.equals(DataManager.getInstance().mySelf().key())){
					// For a CRM person, isSelf stays false even for the user's own phone. The
					// staff table lookup is also skipped, so the "staff" extra is used.
					if(!LXMultiCard.isCrmPerson){
						isSelf = true;
					}
				}
				try {
					
					StaffInfoBean sibNew = null;
					if(!LXMultiCard.isCrmPerson){
						sibNew = StaffInforBeanDao.queryByPhone(phone, getCurOrgid_Base());
					}
					StaffInfoBean sib = sibNew;
					// The staff table row takes precedence over the "staff" extra. If neither
					// exists, sib stays null and the block below is skipped. finish() does not
					// return, so the rest of setView still runs.
					if(sib == null){
						if(staff != null){
							sib = staff;
						}else{
							UIToolKit.showToastShort(context,"数据异常");
							finish();
						}
					}
					if(sib != null){
						pass = sib.getPwd();
						PNumber = sib.getPhone();
						umid = sib.getUmid();
						PName = sib.getName();
						
						// umid 800 gets the same fixed name, sex and service number that the
						// umservice case builds.
						if(umid == 800){
							PName = "UM小秘书";
							personalInfo = new PersonalInfor();
							personalInfo.setName("UM小秘书");
							personalInfo.setSex("1");
							personalInfo.setMobile(getString(R.string.UMService_number)
									.toString());
							umid = 800;
						}
						
						setShowName(PName);
						setMyIcon(PName);
						setUMTag(umid);
						// The UM label is shown only for a positive umid. For example, 12345 shows
						// "UM:12345" and 0 shows an empty label.
						panel.umidUnderIcon.setText((umid> 0 ? "UM:"+umid+"" : ""));
						
						Bitmap bitMap = app.iconLoader.getIcon(umid);
						if(bitMap != null){
							panel.icon.setIcon(bitMap);
						}
						
						setTextData(panel.company, sib.getScompany());
						
						setFree2();
						setSexVisible(View.GONE);
						
						setTextData2(panel.phoneLayout, panel.phone, sib.getTel());
						
						setFree3();
						setTextData2(panel.addressLayout,panel.address, sib.getAddress());
						
						panel.email.setText(sib.getEmail());
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				UIToolKit.showToastShort(context,"数据异常");
				finish();
			}
			
			break;
		case othersactivity:
			
			isSelf = true;
			tp.doRight(true);
			tp.setTtile("我的名片");
			personalInfoDB.open();
			personalInfo = personalInfoDB.queryAllPersonalInfor("0");
			personalInfoDB.close();
			
			/*
			 * if not personalInfo create myself
			 */
			UMer uMer = DataManager.getInstance().mySelf();
			if(uMer == null){
				UIToolKit.showToastShort(context,"数据异常");
				finish();
			}
			if (personalInfo != null) {
				// selfVersion is copied only when the stored version is positive. Otherwise it
				// stays 0.
				if (personalInfo.getVersion()>0) {
					selfVersion = personalInfo.getVersion();
				}
				
			}else {
				personalInfo = new PersonalInfor();
				personalInfo.setName(app.myName);
				personalInfo.setMobile(uMer.key());
			}
			
			umid = uMer.UMId();
			break;
		case addressbookactivity:

			user = null;
			user = (User) getIntent().getSerializableExtra("data");
			if (user == null) {
				// Without a "data" extra, the user is taken from ContactAdapter.userList at
				// "linkmanIndex", which defaults to index 0.
				int inds = getIntent().getIntExtra("linkmanIndex", 0);
				user = ContactAdapter.userList.get(inds);
			}
			/*
			 * if user exist get personalinfor from sysDb
			 */
			if (user != null && user.id()>0) {
				personalInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(),
						this);
				
				// If the system contact has no mobile, the name and number come from the user. The
				// ContactDB row for that number is then deleted.
				if (personalInfo != null && personalInfo.getMobile().length()==0) {
					personalInfo.setName(user.name());
					personalInfo.setMobile(user.defaultUmer().key());
					ContactDB contactdb = new ContactDB(context);
					contactdb.open();
					contactdb.delOneRowByNum(user.defaultUmer().key());
					contactdb.close();
				}else if(personalInfo == null){
					personalInfo = new PersonalInfor();
					personalInfo.setName(user.name());
					personalInfo.setMobile(user.defaultUmer().key());
					ContactDB contactdb = new ContactDB(context);
					contactdb.open();
					contactdb.delOneRowByNum(user.defaultUmer().key());
					contactdb.close();
				}
			}else if(user != null){
				ContactDB contactdb = new ContactDB(context);
				contactdb.open();
				String cid = contactdb.queryContactIdByNum(user.defaultUmer().key());
				if(cid != null && cid.length()>0){
					try {
						int cid_int = Integer.parseInt(cid);
						if(cid_int>0){
							personalInfo = SysContactToolkit.QueryDataTableInforByContactId(cid_int,this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// contactdb is still open here because delOneRowByNum needs it. It is closed only
				// after this fallback.
				if (personalInfo == null || (personalInfo != null && personalInfo.getMobile().length()==0) ) {
					personalInfo = new PersonalInfor();
					personalInfo.setName(user.name());
					personalInfo.setMobile(user.defaultUmer().key());
					contactdb.delOneRowByNum(user.defaultUmer().key());
				}
				contactdb.close();
			}
			umid = user.defaultUmer().UMId(true);
			PName = user.name();
			
			setSexVisible(View.GONE);
			isLocalnumber = true;
			panel.mobile.setText(personalInfo.getMobile());
			panel.name.setText(personalInfo.getName());
			break;
		case calldetail:
			
			PName = getIntent().getStringExtra("name");
			PNumber = getIntent().getStringExtra("number");
			if(StringToolKit.isBlank(PNumber)){
				PNumber = getIntent().getStringExtra("LXMultiCardPhone");
			}
			umid = getIntent().getIntExtra("umid", 0);
			Logger.i("calldetail", "calldetail PName:"+PName+" PNumber:" + PNumber+" umid:"+umid);
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if(contactId != null && contactId.length()>0){
				isLocalnumber = true;
			}else {
				// When the number is just the umid as digits (umid 12345, number "12345"), it is
				// cleared and the sex row is hidden. This applies only for a positive umid.
				if(PNumber.equals(String.valueOf(umid)) && umid > 0){
					PNumber = "";
					setSexVisible(View.GONE);
				}
			}
			
			commonDeal();
			break;
		case cardlook:
			String content = getIntent().getStringExtra("content");
			msgNumber = getIntent().getStringExtra("number");
			msgDate = getIntent().getLongExtra("msgdate", 0);

			personalInfo = PersonalCardToolKit.spilitToPersonalInfor(content);
			Logger.i("ju", "personalInfo:"+personalInfo);
			contactId = SysContactToolkit.getContactId(context,
					personalInfo.getMobile());
			// Unlike sendcard, there is no umid == 0 guard here, so a matched user always
			// overrides umid.
			if(personalInfo.getMobile().equals(DataManager.getInstance().mySelf().key())){
				isSelf = true;
			}else {
				User user = null;
				if(personalInfo.getMobile().length()!=0){
					user = app.getUserByTel(personalInfo.getMobile());
				}
				if (user != null) {
					if (user.umer1() != null) {
						umid = user.umer1().UMId();
					} else if (user.umer2() != null) {
						umid = user.umer2().UMId();
					} else if (user.umer3() != null) {
						umid = user.umer3().UMId();
					}
				}
			}
			
			// A null contactId marks the card as not local. An empty one leaves isLocalnumber
			// unchanged. Only a non-empty id marks it local and updates the message's save state,
			// and only when the number and date extras are present.
			if (contactId == null) {
				isLocalnumber = false;
			} else if (contactId != null && contactId.length() > 0) {
				isLocalnumber = true;
				if(msgNumber != null && msgDate > 0){
					msgDetailDB.open();
					msgDetailDB.updateSaveState(1, msgNumber, msgDate);
					msgDetailDB.close();
				}
			}
			
			setShowName(personalInfo.getName());
			setMyIcon(personalInfo.getName());
			
			setTextData(panel.company, personalInfo.getCompany());
			
			if(LXMultiCard.isCrmPerson){
				// CRM cards prefix the job with a fixed label in the department row.
				setTextData(panel.department, "我的客户 "+personalInfo.getJob());
			}
			
			PNumber = personalInfo.getMobile();
			setFree2();
			setSexVisible(View.GONE);
			setTextData2(panel.phoneLayout, panel.phone, personalInfo.getPhone());
			
			setFree3();
			setTextData2(panel.addressLayout, panel.address, personalInfo.getAddress());
			
			panel.email.setText(personalInfo.getEmail());
			break;
		case circlechat:
			CircleMessage cmsg = (CircleMessage) getIntent().getSerializableExtra("data");
			if (cmsg != null) {
				PName = cmsg.getName();
				umid = cmsg.getUmid();
				
				circleMemberDB.open();
				// The member row is found by both umid and circle id, so the same umid in another
				// circle is not matched.
				CircleMember circleMember=circleMemberDB.queryCircleMemberByUmid(umid,cmsg.getCircleid());
				circleMemberDB.close();
				
				personalInfo = new PersonalInfor();
				personalInfo = PersonalCardToolKit.spilitToPersonalInfor(circleMember.getContent());
				contactId = SysContactToolkit.getContactId(context,personalInfo.getMobile());
				
				if (contactId == null) {
					isLocalnumber = false;
				} else if (contactId != null && contactId.length() > 0) {
					isLocalnumber = true;
				}
			}
			break;
		case circlememberview:

			CircleMember circleMember2 = (CircleMember) getIntent().getSerializableExtra("data");
			String cm_text_type=getIntent().getStringExtra("type");
			
			if (circleMember2 != null) {
				
				personalInfo = new PersonalInfor();
				personalInfo = PersonalCardToolKit.spilitToPersonalInfor(circleMember2.getContent());
				umid = circleMember2.getUserumid();
				PName = circleMember2.getName();
				
				// An empty member number is filled from the card's mobile before any masking.
				if (circleMember2.getNumber().length() == 0) {
					circleMember2.setNumber(personalInfo.getMobile());
				}
				
				// With type "mask", the masked number is also written into personalInfo. The
				// contact lookup below therefore runs on the masked number.
				if ("mask".equals(cm_text_type)) {
					PNumber = StringToolKit.MaskPhoneNumber(circleMember2.getNumber(), "*");
				} else {
					PNumber = circleMember2.getNumber();
				}
				
				personalInfo.setMobile(PNumber);
				
				contactId = SysContactToolkit.getContactId(context, personalInfo.getMobile());
				
				if (contactId == null) {
					isLocalnumber = false;
				} else if (contactId != null && contactId.length() > 0) {
					isLocalnumber = true;
				}
				
			}
			break;
		case infoswpae:		//圈子申请通知卡片
			
			CircleApply ca = (CircleApply) getIntent().getSerializableExtra("data");
			if (ca != null) {
				umid = ca.getApplyumid();
				personalInfo = PersonalCardToolKit.spilitToPersonalInfor(ca.getApplytxt());
				if(personalInfo.getMobile() != null && personalInfo.getMobile().length()>0){
					contactId = SysContactToolkit.getContactId(context, personalInfo.getMobile());
					if (contactId == null) {
						isLocalnumber = false;
					} else if (contactId != null && contactId.length() > 0) {
						isLocalnumber = true;
					}
				}
			}
			break;
		case messsagedetailphoto:
			PName = getIntent().getStringExtra("name");
			PNumber = getIntent().getStringExtra("number");
			umid = getIntent().getIntExtra("umid", 0);
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if(contactId != null && contactId.length()>0){
				isLocalnumber = true;
			}else {
				// Unlike calldetail, the number is cleared here even when umid is 0 and the number
				// is "0".
				if(PNumber.equals(String.valueOf(umid))){
					PNumber = "";
					setSexVisible(View.GONE);
				}
				isLocalnumber = false;
			}
			commonDeal();
			
			// The sex row stays visible only if isStranger is true once commonDeal() has run.
			if(!isStranger){
				setSexVisible(View.GONE);
			}
			break;
		case msglook:
			cn.beldano.um3.data.Message msg = (cn.beldano.um3.data.Message) getIntent().getSerializableExtra("data");
			PName = msg.name();
			PNumber = msg.number();
			// Integer.parseInt throws NumberFormatException on a non-numeric umid, and it is not
			// caught here. The same holds for the MayKnowBean umid below.
			umid = Integer.parseInt(msg.umid());
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if(contactId != null && contactId.length()>0){
				isLocalnumber = true;
			}
			commonDeal();
			break;
		case search:
			
			// This handler is registered under getMyName() before the request is submitted, so the
			// stranger card reply can be routed back to this screen.
			app.getStatangerCarte.ehMap.put(getMyName(), this);
			
			CircleMember circleMember1 = (CircleMember) getIntent().getSerializableExtra("data");
			personalInfo = new PersonalInfor();
			if (circleMember1 != null) {
				
				umid = circleMember1.getUserumid();
				
				if(umid > 0){
					// The stranger card request is sent only for a positive umid.
					app.getStatangerCarte.StrangerCarteRequestSubmit(umid, 0);
				}
				setShowName(circleMember1.getName());
				panel.icon.setIcon(circleMember1.getName(), 40);
				
				setUMTag(umid);
				PNumber = circleMember1.getNumber();
				setFree2();
				panel.umidUnderIcon.setText(""+umid);
				PName = circleMember1.getName();
			}
			break;
		case umservice:
			personalInfo = new PersonalInfor();
			personalInfo.setName("UM小秘书");
			personalInfo.setSex("1");
			personalInfo.setMobile(getString(R.string.UMService_number)
					.toString());
			umid = 800;
			break;
		case circleboardnew:
			umid = getIntent().getIntExtra("umid", 0);
			PNumber = getIntent().getStringExtra("number");
			PName = getIntent().getStringExtra("name");
			String company = getIntent().getStringExtra("company");

			// Null extras become "" so that later code can call string methods on PName and
			// PNumber.
			if(PNumber == null){
				PNumber = "";
			}
			if(PName == null){
				PName = "";
			}
			// The company extra is shown only when there is no umid.
			if(company != null && company.length()>0 && umid == 0){
				panel.company.setText(company);
			}
		
			commonDeal();
			break;
		case lbs:
			int type = getIntent().getIntExtra("type", 0);
			if(type == 2){
				ShakeBean sb = (ShakeBean) getIntent().getSerializableExtra("data");
				String[] proty = sb.getName().split(":");
				if (proty.length > 0) {
					PName = proty[0];
				}
				umid = sb.getUmid();
				panel.umidUnderIcon.setText("UM:"+umid);
				PName = sb.getUser().getName();
				PNumber = sb.getUser().getPhone();
				if(!StringToolKit.isBlank(sb.getUser().getCompany())){
					panel.company.setText(sb.getUser().getCompany());
				}
				setSexPhoto(sb.getUser().getSex());
			}else if(type == 1){
				MayKnowBean mkb = (MayKnowBean) getIntent().getSerializableExtra("data");
				PName = mkb.getName();
				umid = Integer.parseInt(mkb.getUmid());
				panel.umidUnderIcon.setText("UM:"+umid);
				PNumber = mkb.getCell();
			}
			commonDeal();
			break;
		default:
			break;
		}

		// The invite row starts hidden. It is shown only when a staff row with this umid exists in
		// orgid with status 0. When umid is 0, it stays hidden.
		panel.invate.setVisibility(View.GONE);
		if(umid != 0){
			StaffInfoBean sib = StaffInforBeanDao.queryOneByUmid(umid, orgid);
			if(sib != null){
				if(sib.getStatus()==0){
					panel.invate.setVisibility(View.VISIBLE);
				}else{
					panel.invate.setVisibility(View.GONE);
				}
			}else{
				panel.invate.setVisibility(View.GONE);
			}
		}
		//头像
		Bitmap bm = app.iconLoader.getIcon(umid);
		// setUMTag is called again only when a cached icon was found for umid.
		if(bm != null && panel != null){
			panel.icon.setIcon(bm);
			setUMTag(umid);
		}
	}

	public void setEmailAction(){
		panel.email.setOnClickListener(new android.view.View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				try {
					String email = panel.email.getText().toString();
					Logger.print("email:"+email);
					// The "未设置" placeholder text never opens the mail app. A non-blank invalid
					// address shows a toast, and a blank one does nothing.
					if(!"未设置".equals(email) && StringToolKit.isEmail(email)){
						MobileToolKit.SendEmail(context, email);
					}else{
						if(!StringToolKit.isBlank(email)){
							UIToolKit.showToastShort(context, "Email格式不正确！");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}
	
}
