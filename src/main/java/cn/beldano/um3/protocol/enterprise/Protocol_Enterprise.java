/*
 * Receives every message whose first byte is 87 and routes it, by the selector byte at offset 5,
 * to one of the sub-protocol handlers held as public fields. Each handler is created once with
 * this object, so the instance callers use to send a request or register listeners is the same one
 * whose parse later gets the reply. The chosen handler receives the whole original array and
 * length and decodes it from offset 0 itself; this class reads only enough to pick the handler.
 * Selectors with no case are ignored.
 */
package cn.beldano.um3.protocol.enterprise;

import android.util.Log;

import cn.beldano.enterprise.calendar.protocol.Protocol_Agenda_Get;
import cn.beldano.enterprise.calendar.protocol.Protocol_Agenda_Manager;
import cn.beldano.enterprise.calendar.protocol.Protocol_Agenda_Receive;
import cn.beldano.enterprise.protocol.Protocol_CheckLogin;
import cn.beldano.enterprise.protocol.Protocol_CleanDataNotice;
import cn.beldano.enterprise.protocol.Protocol_ScanCodeLogin;
import cn.beldano.enterprise.protocol.Protocol_WebScanCodeLogin;
import cn.beldano.enterprise.protocol.apppushed.Protocol_AppPush;
import cn.beldano.enterprise.protocol.crm.Protocol_GetAllCrmLable;
import cn.beldano.enterprise.protocol.crm.Protocol_GetAllCrmMessageDetail;
import cn.beldano.enterprise.protocol.crm.Protocol_GetCrmAndLable;
import cn.beldano.enterprise.protocol.crm.Protocol_GetCrmShareUM;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmAndLabel;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmLabel;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMember;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMessage;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMessageEnclosure;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMessageReview;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmWarn;
import cn.beldano.enterprise.protocol.crm.Protocol_QueryAllCrm;
import cn.beldano.enterprise.protocol.crm.Protocol_ShareCrm;
import cn.beldano.enterprise.protocol.enterprisemsg.Protocol_GetServerCircleMsg;
import cn.beldano.enterprise.protocol.enterprisemsg.Protocol_GetServerPersonalMsg;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetAuthorityStaff;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetLoadDataType;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.orginfo.Protocol_QueryPersonInfo;
import cn.beldano.enterprise.protocol.searchcard.Protocol_QueryStaff;
import cn.beldano.enterprise.protocol.signwork.Protocal_GetSignScope;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWork;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWorkRecord;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.protocol.tax.Protocol_Tax_GetDepartmentAndMember;
import cn.beldano.um3.protocol.tax.Protocol_Tax_Login;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * UM3 企业网通讯中心
 */
public class Protocol_Enterprise implements I_umProtocol
{
	private final static String TAG = "Protocol_Enterprise";
	/**
	 * One handler per feature, built eagerly and never reassigned here. Callers reach them
	 * directly through these fields, so they live as long as this object.
	 */
	public Protocol_GetEnterprise getEnterprise = new Protocol_GetEnterprise();

	public Protocol_ERegister register = new Protocol_ERegister();

	public Protocol_ELogin login = new Protocol_ELogin();

	public Protocol_EditGroup editGroup = new Protocol_EditGroup();

	/**
	 * Listeners for staff add, edit, delete and log-off replies belong in this instance's event
	 * map, because selector 5 is routed to this instance.
	 */
	public Protocol_EditStaff editStaff = new Protocol_EditStaff();

	public Protocol_GetGroup getGroup = new Protocol_GetGroup();

	public Protocol_GetStaff getStaff = new Protocol_GetStaff();

	public Protocol_ModifyPassword modifyPassword = new Protocol_ModifyPassword();

	public Protocol_Tax_Login tax_login = new Protocol_Tax_Login();

	public Protocol_Tax_GetDepartmentAndMember tax_get_department_member = new Protocol_Tax_GetDepartmentAndMember();

	public Protocol_GetOrgUpdate getOrgUpdate = new Protocol_GetOrgUpdate();

	public Protocol_ReceiveEditStaff receiveEditStaff = new Protocol_ReceiveEditStaff();

	public Protocol_ReceiveEditDepartment receiveEditDepartment = new Protocol_ReceiveEditDepartment();

	public Protocol_GetEnterpriseType getEnterpriseType = new Protocol_GetEnterpriseType();

	public Protocol_GetGrouperIcon getGrouperIcon = new Protocol_GetGrouperIcon();

	public Protocol_SetGrouperIcon setGrouperIcon = new Protocol_SetGrouperIcon();

	public Protocol_GetGrouperIconList getGrouperIconList = new Protocol_GetGrouperIconList();

	public Protocol_EnterprisePersonalMsg sendPMsg = new Protocol_EnterprisePersonalMsg();
	
	public Protocol_ReceiveEMsgReply receiveReply = new Protocol_ReceiveEMsgReply();

	public Protocol_ESendMsgReply sendReply = new Protocol_ESendMsgReply();

	public Protocol_ReceiveExit receiveExit = new Protocol_ReceiveExit();

	public Protocol_QueryStaff queryStaff = new Protocol_QueryStaff();

	public Protocol_GetStaffOnlineStatus staffOnlineStatus = new Protocol_GetStaffOnlineStatus();

	public Protocol_GetServerPersonalMsg getServerPersonalMsg = new Protocol_GetServerPersonalMsg();
	 
	public Protocol_GetServerCircleMsg getServerCircleMsg = new Protocol_GetServerCircleMsg();

	public Protocol_SignWork signWork = new Protocol_SignWork();

	public Protocol_SignWorkRecord signWorkRecord = new Protocol_SignWorkRecord();

	public Protocal_GetSignScope getSignScope = new Protocal_GetSignScope();
	
	public Protocol_GetLoadDataType loadDataType = new Protocol_GetLoadDataType();

	public Protocol_QueryPersonInfo queryPersonInfo = new Protocol_QueryPersonInfo();

	public Protocol_ManageCrmMember manageCrmMember  = new Protocol_ManageCrmMember();

	public Protocol_QueryAllCrm queryAllCrm = new Protocol_QueryAllCrm();

	public Protocol_ShareCrm shareCrm = new Protocol_ShareCrm();

	public Protocol_ManageCrmLabel manageCrmLabel = new Protocol_ManageCrmLabel();

	public Protocol_ManageCrmAndLabel manageCrmAndLabel = new Protocol_ManageCrmAndLabel();

	public Protocol_GetAllCrmLable getAllCrmLable = new Protocol_GetAllCrmLable();

	public Protocol_AppPush getmessagepush = new Protocol_AppPush();

	public Protocol_GetCrmAndLable getCrmAndLable = new Protocol_GetCrmAndLable();

	public Protocol_ManageCrmMessage manageCrmMessage = new Protocol_ManageCrmMessage();

	public Protocol_ManageCrmMessageEnclosure manageCrmMessageEnclosure = new Protocol_ManageCrmMessageEnclosure();

	public Protocol_ManageCrmMessageReview manageCrmMessageReview = new Protocol_ManageCrmMessageReview();

	public Protocol_ManageCrmWarn manageCrmWarn = new Protocol_ManageCrmWarn();

	public Protocol_GetAllCrmMessageDetail getAllCrmMessageDetail = new Protocol_GetAllCrmMessageDetail();

	public Protocol_GetCrmShareUM getCrmShareUM = new Protocol_GetCrmShareUM();

	public Protocol_Agenda_Manager manageAgenda = new Protocol_Agenda_Manager();

	public Protocol_Agenda_Get getAgenda = new Protocol_Agenda_Get();

	public Protocol_Agenda_Receive receiveAgenda = new Protocol_Agenda_Receive();

	public Protocol_CleanDataNotice cleandatanotice = new Protocol_CleanDataNotice();

	public Protocol_SetEnterpriseLogo setEnterpriseLogo = new Protocol_SetEnterpriseLogo();

	public Protocol_GetEnterpriseLogo getEnterpriseLogo = new Protocol_GetEnterpriseLogo();

	public Protocol_CheckLogin checkLogin = new Protocol_CheckLogin();

	public Protocol_GetAuthorityStaff getAuthorityStaff = new Protocol_GetAuthorityStaff();
	
	public Protocol_ScanCodeLogin scanCodeLogin = new Protocol_ScanCodeLogin();

    public Protocol_WebScanCodeLogin webScanCodeLogin = new Protocol_WebScanCodeLogin();

	public Protocol_NewRegisterCheckVerificationCode newRegisterCheckVerificationCode = new Protocol_NewRegisterCheckVerificationCode();

	public Protocol_NewRegisterCheckInfo newRegisterCheckInfo = new Protocol_NewRegisterCheckInfo();

	@Override
	public byte type()
	{
		// Protocol id compared with msg[0]; a message with any other first byte is declined with
		// false.
		return 87;
	}

	@Override
	public boolean parse(byte[] msg, int length)
	{
		// msg must hold at least one byte, because this check runs before the try.
		if (msg[0] != type())
		{
			return false;
		}
		try
		{
			// Reading through this buffer moves only the buffer's position, so the handler still
			// gets msg intact from offset 0.
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// Skips byte 0, which is already checked, and the 4-byte int at offsets 1–4. The
			// selector is byte 5, read as a signed byte, and every case below lies between 1 and
			// 70.
			buff.get();
			buff.getInt();

			int enterEventType = buff.get();
			// Logs every selector, including ones that no case handles.
			Log.i(TAG, "parse-->"+enterEventType);
			// Numbers without a case, such as 10, 26 or 55, match nothing, so no handler runs and
			// the method still returns true.
			switch (enterEventType)
			{
			// The cases are not in numeric order; the switch matches by value, so their order has
			// no effect.
			case 8:
				getEnterprise.parse(msg, length);
				break;

			case 1:
				register.parse(msg, length);
				break;

			// 2 and 3 both reach login.parse, which gets the same bytes and so also sees which
			// selector was sent.
			case 2:
			case 3:
				login.parse(msg, length);
				break;
			case 4:
				editGroup.parse(msg, length);
				break;

			case 5:
				editStaff.parse(msg, length);
				break;

			case 6:
				getGroup.parse(msg, length);
				break;

			case 7:
				getStaff.parse(msg, length);
				break;

			case 9:
				modifyPassword.parse(msg, length);
				break;

			case 12:
				tax_login.parse(msg, length);
				break;

			case 14:
			case 15:
				getOrgUpdate.parse(msg, length);
				break;

			case 16:
				receiveEditStaff.parse(msg, length);
				break;

			case 17:
				receiveReply.parse(msg, length);
				break;

			case 18:
				sendReply.parse(msg, length);
				break;

			case 19:
				getEnterpriseType.parse(msg, length);
				break;

			case 20:
				sendPMsg.parse(msg, length);
				break;

			case 21:
				receiveEditDepartment.parse(msg, length);
				break;

			case 22:
				setGrouperIcon.parse(msg, length);
				break;

			case 23:
				getGrouperIcon.parse(msg, length);
				break;

			case 24:
				getGrouperIconList.parse(msg, length);
				break;

			case 25:
				receiveExit.parse(msg, length);
				break;
			// From here on the numbers are not contiguous: 26, 31–35, 37 and 39 have no handler.
			case 27:
				queryStaff.parse(msg, length);
				break;
			case 28:
				staffOnlineStatus.parse(msg, length);
				break;
			case 29:
				getServerPersonalMsg.parse(msg, length);
				break;
			case 30:
				getServerCircleMsg.parse(msg, length);
				break;
			case 36:
				signWork.parse(msg, length);
				break;

			case 38:
				signWorkRecord.parse(msg, length);
				break;

			case 40:
				loadDataType.parse(msg, length);
				break;

			case 41:
				queryPersonInfo.parse(msg, length);
				break;

			case 42:
				manageCrmMember.parse(msg, length);
				break;

			case 43:
				queryAllCrm.parse(msg, length);
				break;

			case 44:
				shareCrm.parse(msg, length);
				break;

			case 45:
				manageCrmLabel.parse(msg, length);
				break;

			case 46:
				manageCrmAndLabel.parse(msg, length);
				break;

			case 47:
				getAllCrmLable.parse(msg, length);
				break;

			case 48:
				getCrmAndLable.parse(msg, length);
				break;

			case 49:
				manageCrmMessage.parse(msg, length);
				break;

			case 50:
				manageCrmMessageEnclosure.parse(msg, length);
				break;

			case 51:
				manageCrmMessageReview.parse(msg, length);
				break;

			case 52:
				manageCrmWarn.parse(msg, length);
				break;

			case 53:
				getAllCrmMessageDetail.parse(msg, length);
				break;

			case 54:
				getCrmShareUM.parse(msg, length);
				break;

			// 56 and 57 go to the two agenda handlers; 55, 59 and 61 are unassigned.
			case 56:
				manageAgenda.parse(msg, length);
				break;

			case 57:
				getAgenda.parse(msg, length);
				break;

			case 58:
				getmessagepush.parse(msg, length);
				break;

			case 60:
				cleandatanotice.parse(msg, length);
				break;

				case 62:
				checkLogin.parse(msg,length);
				break;

			case 63:
				setEnterpriseLogo.parse(msg,length);
				break;

			case 64:
				getEnterpriseLogo.parse(msg,length);
				break;

				case 65:
					getSignScope.parse(msg, length);
					break;

			case 66:
				getAuthorityStaff.parse(msg, length);
				break;

			// Web and app scan-code login use the neighbouring selectors 67 and 68 with separate
			// handlers.
			case 67:
				webScanCodeLogin.parse(msg, length);
				break;

			case 68:
				scanCodeLogin.parse(msg, length);
				break;

			// 69 and 70, the two new-registration checks, are the highest selectors handled.
			case 69:
				newRegisterCheckVerificationCode.parse(msg, length);
				break;

			case 70:
				newRegisterCheckInfo.parse(msg, length);
				break;

			}
		} catch (Exception e)
		{
			// A message shorter than 6 bytes, or any runtime exception thrown by a handler, lands
			// here. It is printed, and the method still returns true, so callers cannot tell it
			// from a normal parse.
			e.printStackTrace();
		}

		// Handler return values are discarded; true only means the first byte matched.
		return true;
	}



}
