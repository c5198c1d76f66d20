/*
 * Requests the commit history of one to-do job and decodes the reply into LXToDoCommitDetailBean
 * objects. GetToDoExecuteDetail sends the job id with a single stored last-commit time. parse
 * reads each commit record, keeps the largest commit date it sees and saves it through
 * setLastDate, then hands the list to every IGetToDoExecuteDetail listener. getLastDate takes no
 * orgid or jobid, so that time is one value shared by all jobs and organisations.
 */
package cn.beldano.umlx.protocol.todo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Protocol_GetToDoExecuteDetail implements I_umProtocol {
	public static final String TAG = "Protocol_GetToDoExecuteDetail";

	public HashMap<String, IGetToDoExecuteDetail> event = new HashMap<String, IGetToDoExecuteDetail>();

	public interface IGetToDoExecuteDetail {
		void onGetToDoExecuteDetail(List<LXToDoCommitDetailBean> _todoList,
				int count, int jobid, int umid, int orgid);
	}

	@Override
	public byte type() {
		return (byte) 125;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			// 跳过协议类型
			buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			int type = buff.get();
			int jobid = buff.getInt();
			// refercount is read as a signed short. A value of 0 or below leaves the list null,
			// but listeners are still called.
			int refercount = buff.getShort();

			Logger.i("protocol", "Protocol_GetToDoExecuteDetail parse start"
					+ " orgid:" + orgid + " umid:" + umid + " type:" + type
					+ " jobid:" + jobid + " refercount:" + refercount);

			List<LXToDoCommitDetailBean> _todoList = null;
			double lastcommitDate = 0;
			if (refercount > 0) {
				_todoList = new ArrayList<LXToDoCommitDetailBean>();
				for (int i = 0; i < refercount; i++) {

					// The length byte is read unsigned, so a userid may be up to 255 bytes.
					int bytesize = buff.get() & 0xFF;
					byte[] StringArr = new byte[bytesize];
					buff.get(StringArr);
					String userid = new String(StringArr);
					bytesize = buff.getShort() & 0xFFFF;
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String smsg = new String(StringArr);

					int completionrate = buff.get();
					double committedate = buff.getDouble();
					// The raw double is kept for the newest-date tracking below; the converted
					// milliseconds go into the bean.
					long committedateL = StringToolKit.OLEtoUTC(committedate).getTime();
					int isdailylog = buff.get();
					bytesize = buff.getInt();
					// A bad extra length throws instead of allocating. The catch then logs it and
					// skips the listeners.
					if (bytesize < 0 || bytesize > buff.remaining()) {
						throw new BufferUnderflowException();
					}
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String ex = new String(StringArr);

					// Every bean gets the orgid, jobid and umid from the reply header. Only the
					// fields read in this loop differ between records.
					LXToDoCommitDetailBean tododetail = new LXToDoCommitDetailBean(
							orgid, jobid, umid, userid, smsg, completionrate,
							committedateL, isdailylog, ex);
					_todoList.add(tododetail);

					Logger.i("protocol", " userid:" + userid + " umid:" + umid
							+ " smsg:" + smsg + " completionrate:"
							+ completionrate + " \ncommittedate:"
							+ committedate + " isdailylog:" + isdailylog
							+ " extra:" + ex);

					if (committedate > lastcommitDate) {
						lastcommitDate = committedate;
					}
				}
				// Saved before listeners run, so a listener that requests again already sends the
				// newer time. If every commit date is zero or less, this writes 0, which
				// setLastDate always accepts.
				setLastDate(lastcommitDate);
			}
			for (String key : event.keySet()) {
				event.get(key).onGetToDoExecuteDetail(_todoList, refercount,
						jobid, umid, orgid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("Protocol_GetToDoExecuteDetail parse Exception: " + e);
		}
		return true;
	}

	/*
	 * 获取待办执行详情
	 */
	public void GetToDoExecuteDetail(int umid, int orgid, int type, int jobid,
			String extra) {

		// A umid of 0 is replaced with the current user's id before it is logged or sent.
		if (umid == 0) {
			umid = DataManager.getInstance().mySelf().UMId();
		}

		double lastdate = getLastDate();
		try {
			Logger.i("protocol", "GetToDoExecuteDetail Start umid:" + umid
					+ " orgid:" + orgid + " type:" + type + " lastdate:"
					+ lastdate + " jobid:" + jobid + " extra:"+extra);

			byte[] extraArr = extra.getBytes();
			// The body is 4 (jobid) + 8 (lastdate) + 4 (extra length) + extra. An empty extra
			// gives allsize 16 and a 30-byte request.
			int allsize = extraArr.length + 16;
			int len = allsize + 14;
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte) type);
			buff.putInt(allsize);

			buff.putInt(jobid);
			buff.putDouble(lastdate);
			buff.putInt(extraArr.length);
			buff.put(extraArr);

			buff.flip();

			Core.getInstance().Tcp()
					.sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("GetToDoExecuteDetail Send Data Exception");
		}
		Logger.d("GetToDoExecuteDetail Send Data");
	}

	public static double getLastDate() {
		return MyApp.myApp.getLastTime(TAG);
	}

	public static void setLastDate(double date) {
		// Keeps the stored time from moving backwards; 0 is always written.
		if (getLastDate() < date || date ==0 ) {
			MyApp.myApp.setLastTime(TAG, 0, 0, date);
		}
	}
}
