/*
 * Fetches the user's to-do list for one organisation incrementally and decodes the server's batch.
 * sendGetMyToDo sends the last edit time stored for that orgid, with a page number and page size.
 * parse walks the returned records and deletes locally stored to-dos marked edittype 2, along with
 * their commit details, from the FinalDb database. It splits the other records by status into two
 * lists and hands them to listeners with the newest edit time seen. getLastDate and setLastDate
 * read and write that stored time per orgid; parse itself does not update it.
 */
package cn.beldano.umlx.protocol.todo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;

import com.afinal.FinalDb;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Protocol_GetMyToDo implements I_umProtocol {

	public static final String TAG = "Protocol_GetMyToDo";
	/**
	 * Captured from MyApp.db at construction. It may still be null then, so parse rereads it
	 * before the first delete.
	 */
	private FinalDb finalDBdb =  MyApp.db;
	public HashMap<String, IGetMyToDo> event = new HashMap<String, IGetMyToDo>();

	public interface IGetMyToDo {
		void onGetMyToDoresponse(List<LXTodoBean> _todoList,List<LXTodoBean> _todoListisCheck, int count, int orgid, 
				double lastEditTime);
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
			Logger.i("protocol", "Protocol_GetMyToDo parse start");
			// 跳过协议类型
			buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			int type = buff.get();
			// allcount is only logged; count decides how many records follow.
			int allcount = buff.getShort();
			int count = buff.getShort();
			double lastedittime = 0;
			
			Logger.i("protocol", "orgid:" + orgid + " umid:" + umid + " type:"
					+ type + " allcount:" + allcount + " count:" + count);
			
			// Both lists stay null when count is 0 or negative. Listeners are then called with
			// null lists and a last edit time of 0.
			List<LXTodoBean> _todoList = null;
			List<LXTodoBean> _todoListisCheck = null;
			
			if (count > 0) {
				_todoList = new ArrayList<LXTodoBean>();
				_todoListisCheck=new ArrayList<LXTodoBean>();
				for (int i = 0; i < count; i++) {
					int jobid = buff.getInt();
					int createumid = buff.getInt();
					// The name and message lengths are read unsigned. Later length shorts are read
					// signed, so a length over 32767 becomes negative and aborts the whole parse.
					int bytesize = buff.get() & 0xFF;
					byte[] StringArr = new byte[bytesize];
					buff.get(StringArr);
					String sname = new String(StringArr);
					bytesize = buff.getShort() & 0xFFFF;
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String smsg = new String(StringArr);
					long begintimeL = StringToolKit.OLEtoUTC(buff.getDouble()).getTime();
					long endtimeL =  StringToolKit.OLEtoUTC(buff.getDouble()).getTime();
					bytesize = buff.getShort();
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String datasource = new String(StringArr);
					bytesize = buff.getShort();
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String committelist = new String(StringArr);
					int status = buff.get();
					long createdateL = StringToolKit.OLEtoUTC(buff.getDouble()).getTime();
					double lasteditdate = buff.getDouble();
					long lasteditdateL = StringToolKit.OLEtoUTC(lasteditdate).getTime();
					int edittype =buff.get();
					int important =buff.get();
					int warn1 =buff.get();
					int warn2 =buff.get();
					int warn3 =buff.get();
					bytesize = buff.getInt();
					if (bytesize < 0 || bytesize > buff.remaining()) {
						throw new BufferUnderflowException();
					}
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String extra = new String(StringArr);
					

					// Records with edittype 2 delete rows matching orgid and jobid from both the
					// to-do and commit-detail tables. They are left out of both lists and of the
					// last edit time. A failed delete is only printed, so the remaining records
					// still parse.
					if(edittype == 2){
						if(finalDBdb == null){
							finalDBdb = MyApp.db;
						}
						try{
							finalDBdb.deleteByWhere(LXTodoBean.class, "orgid==" + orgid + " and jobid==" + jobid);
							finalDBdb.deleteByWhere(LXToDoCommitDetailBean.class, "orgid==" + orgid + " and jobid==" + jobid);
						}catch (Exception e){
							e.printStackTrace();
						}
					}else {


						LXTodoBean lxtodo = new LXTodoBean(jobid,
								createumid, sname, begintimeL, endtimeL,
								datasource, committelist, status, createdateL,
								lasteditdateL, edittype,
								important, warn1, warn2, warn3, extra, smsg, orgid);
						// Status 1 goes to the second list; every other status goes to the first.
						if (status == 1) {
							_todoListisCheck.add(lxtodo);
						} else {
							_todoList.add(lxtodo);
						}

						Logger.i("protocol", "<<<<====edittype:" + edittype + " important:" + important + " warn1:" + warn1 + " warn2:" + warn2 + " warn3:" + warn3);
						// Compares the raw double from the wire, not the converted milliseconds,
						// so listeners get a value in the same form sendGetMyToDo sends.
						if (lasteditdate > lastedittime) {
							lastedittime = lasteditdate;
						}
					}
				}
				
				// Reached only if every record decoded. An earlier exception skips all listeners,
				// though deletions already made stay.
				for (String key : event.keySet()) {
					event.get(key).onGetMyToDoresponse(_todoList,_todoListisCheck, count, orgid, lastedittime);
				}
				
			} else {
				for (String key : event.keySet()) {
					event.get(key).onGetMyToDoresponse(_todoList,_todoListisCheck, count, orgid, 0);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public void sendGetMyToDo(int umid, int orgid, int type, int page, int count) {
		try {
			double lastdate = getLastDate(orgid);
			Logger.i("protocol", "sendGetMyToDo Start umid:" + umid + " orgid:"
					+ orgid + " type:" + type + " lastdate:" + lastdate
					+ " page:" + page + " count:" + count);
			// The body is 8 (lastdate) + 2 (page) + 1 (count) = 11 bytes, so the whole request is
			// 25 bytes.
			int allsize = 11;
			int len = allsize + 14;
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte) type);
			buff.putInt(allsize);
			buff.putDouble(lastdate);
			buff.putShort((short) page);
			buff.put((byte) count);

			buff.flip();

			Core.getInstance().Tcp()
					.sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("sendGetMyToDo Send Data Exception");
		}
		Logger.d("sendGetMyToDo Send Data");
	}

	public static double getLastDate(int orgid) {
		return MyApp.myApp.getLastTime(TAG,0, orgid);
	}

	public static void setLastDate(double date,int orgid) {
		// Only moves the stored time for this orgid forward, except that 0 is always written, so
		// passing 0 clears it.
		if (getLastDate(orgid) < date ||(date == 0)) {
			MyApp.myApp.setLastTime(TAG, 0, orgid, date);
		}
	}

}
