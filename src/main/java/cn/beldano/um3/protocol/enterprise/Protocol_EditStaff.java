/*
 * Sends add, edit, delete and log-off requests for one staff record and hands the server's reply
 * to listeners. The four public actions pass different edit-type bytes to exec, which measures
 * every string, sizes a little-endian buffer exactly and passes it to the core TCP connection
 * without returning anything. The reply arrives later through parse, which decodes a fixed header
 * and calls every listener then held in event.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 编辑员工信息
 */
public class Protocol_EditStaff implements I_umProtocol
{
	/**
	 * Sub-command byte written at offset 5 of each request; 5 is also the selector that
	 * Protocol_Enterprise routes to this class's parse.
	 */
	public static byte MODE_STAFF_EDIT = 0x05;// 添加删除修改员工

	public static byte EDIT_TYPE_ADD = 0;

	public static byte EDIT_TYPE_EDIT = 1;

	public static byte EDIT_TYPE_DELETE = 2;
	
	public static byte EDIT_TYPE_LOG_OFF = 4;

	/**
	 * Keyed by caller-chosen names; reusing a key replaces that listener, and each reply reaches
	 * all values in no fixed order.
	 */
	public HashMap<String, ModifyStaffListener> event = new HashMap<String, ModifyStaffListener>(
			2);

	@Override
	public byte type()
	{
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length)
	{
		if (msg[0] != type())
		{
			return false;
		}
		Logger.i("Protocol_EditStaff parse start");
		try
		{
			// Reply layout, little-endian: byte 0 protocol id, bytes 1–4 umid, byte 5 type, byte 6
			// result, then orgid and version as 4-byte ints, 15 bytes in all.
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int pid = buff.get();
			int umid = buff.getInt();

			int type = buff.get();
			int result = buff.get();
			int orgid = buff.getInt();
			int version = buff.getInt();

			Logger.i("Modify response pid=" + pid + ",umid=" + umid + ",type="
					+ type + ",result=" + result + ",orgid=" + orgid
					+ ",version=" + version);

			for (ModifyStaffListener listener : event.values())
			{
				listener.onModifyStaffResponse(type, result, orgid, version,
						umid);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			// A reply shorter than 15 bytes throws a buffer underflow, and listeners then get
			// edit_type -1 with zeros in place of a result.
			for (ModifyStaffListener listener : event.values())
			{
				listener.onModifyStaffResponse(-1, 0, 0, 0, 0);
			}
			return false;
		}
		Logger.i("Protocol_EditStaff parse end");
		return true;
	}

	/**
	 * 删除员工
	 */
	public void DeleteStaff(StaffInfoBean bean)
	{
		exec(EDIT_TYPE_DELETE, bean);
	}


	/**
	 * 注销员工
	 */
	public void logOffStaff(StaffInfoBean bean)
	{
		exec(EDIT_TYPE_LOG_OFF, bean);
	}

	/**
	 * 添加员工
	 */
	public void AddStaff(StaffInfoBean bean)
	{
		// The bean's staff number is cleared, so an add always sends a zero length prefix with no
		// number bytes.
		bean.setStaffNo("");
		exec(EDIT_TYPE_ADD, bean);
	}

	/**
	 * 编辑员工信息
	 */
	public void EditStaff(StaffInfoBean bean)
	{
		exec(EDIT_TYPE_EDIT, bean);
	}

	/**
	 * Any exception, for example a null group number, name or phone or a non-numeric remark, is
	 * caught and printed, and nothing is sent.
	 */
	private void exec(byte type, StaffInfoBean bean)
	{
		try
		{
			Logger.v("Protocol_EditStaff start");
			Logger.v("send:" + bean.toString());
			/***并获取字符串的字节流数组**/
			String groupNo = bean.getGroupNo();
			int groupNo_len = groupNo.getBytes().length;

			String no = bean.getStaffNo();
			int no_len = 0;
			// Blank optional fields go out as a zero length prefix with no bytes. Each length is
			// counted in bytes of the default charset, the same encoding used when the field is
			// written.
			if (StringToolKit.notBlank(no))
			{
				no_len = no.getBytes().length;
			}

			String name = bean.getName();
			int name_len = name.getBytes().length;

			String phone = bean.getPhone();
			int phone_len = phone.getBytes().length;

			String tel = bean.getTel();
			int tel_len = 0;
			if (StringToolKit.notBlank(tel))
			{
				tel_len = tel.getBytes().length;
			}

			String pwd = bean.getPwd();
			int pwd_len = 0;
			if (StringToolKit.notBlank(pwd))
			{
				pwd_len = pwd.getBytes().length;
			}

			String job = bean.getJob();
			int job_len = 0;
			if (StringToolKit.notBlank(job))
			{
				job_len = job.getBytes().length;
			}

			bean.getRemark();
			/**员工扩展信息json格式**/
			JSONObject json = new JSONObject();
			json.put("order", StringToolKit.isBlank(bean.getRemark())?0:Integer.parseInt(bean.getRemark()));
			json.put("address", bean.getAddress());
			json.put("email", bean.getEmail());
			json.put("company", bean.getScompany());
			String exData = json.toString();
			Logger.i("Protocol_EditStaff...exData:" + exData);
			int exSize = 0;
			if (StringToolKit.notBlank(exData))
				exSize = exData.getBytes().length;
			int staffType = bean.getType() == 0 ? 0 : 1;
			/****计算编辑员工数据包长度***/
			int len = 5 + 1 + no_len + 1 + groupNo_len + 1 + name_len + 1
					+ phone_len + 1 + tel_len + 1 + pwd_len + 1 + job_len + 1
					+ (4) + exSize;
			// len counts the bytes after the len field: 5 for edit type and enterprise id, 8 for
			// seven length prefixes and the staff-type byte, 4 for exSize, plus all string and
			// JSON bytes. The extra 10 cover protocol id, umid, mode and len itself. For example,
			// 15 string bytes and 30 JSON bytes give len 62 and a 72-byte buffer.
			int lenth=len + 10;
			ByteBuffer buff = ByteBuffer.allocate(lenth);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(type());
			buff.putInt(bean.getUmid());

			buff.put(MODE_STAFF_EDIT);
			buff.putInt(len);
			buff.put(type);
			buff.putInt(bean.getEnterpriseId());

			buff.put((byte) groupNo_len);
			buff.put(groupNo.getBytes());

			buff.put((byte) no_len);
			if (no_len > 0)
				buff.put(no.getBytes());

			buff.put((byte) name_len);
			buff.put(name.getBytes());

			buff.put((byte) phone_len);
			buff.put(phone.getBytes());

			buff.put((byte) tel_len);
			if (tel_len > 0)
				buff.put(tel.getBytes());

			buff.put((byte) pwd_len);
			if (pwd_len > 0)
				buff.put(pwd.getBytes());

			buff.put((byte) job_len);
			if (job_len > 0)
				buff.put(job.getBytes());

			buff.put((byte) (staffType));
			buff.putInt(exSize);
			if (exSize > 0)
				buff.put(exData.getBytes());
			buff.flip();

			Logger.v("Protocol_EditStaff send data.");
			Core.getInstance().Tcp()
					.sendData(buff.array(), 0, buff.limit(), 2);

		} catch (Exception e)
		{
			Logger.v("Protocol_EditStaff get a exception:");
			e.printStackTrace();
		}
		Logger.v("Protocol_EditStaff end");
	}

	public interface ModifyStaffListener
	{
		public void onModifyStaffResponse(int edit_type, int result, int orgid,
				int version, int umid);
	}
}
