/*
 * Routes incoming log-protocol messages to their sub-handlers. `parse` accepts only messages whose
 * first byte is 123. It reads a little-endian header and rejects the message unless the app is in
 * enterprise mode, has a company, and the header's org id matches the app's. It then hands the
 * full array and length, unchanged, to the handler chosen by the sub-type byte.
 */
package cn.beldano.umlx.protocol.notepad;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LXProtocol_LogBus implements I_umProtocol {
	@Override
	public byte type() {
		// Every handler held below reports this same leading byte, so one id covers the whole log
		// protocol family.
		return 123;
	}
	public static final String TAG = "LXProtocol_LogBus";

	public LXProtocol_LogEdit edit = new LXProtocol_LogEdit();
	public LXProtocol_LogGetColleague colleage = new LXProtocol_LogGetColleague();
	public LXProtocol_LogGetOwn own = new LXProtocol_LogGetOwn();
	
	public LXProtocol_LogGetOneList one = new LXProtocol_LogGetOneList();
	public LXProtocol_LogReview_Old reviewOld = new LXProtocol_LogReview_Old();
	public LXProtocol_LogReView review = new LXProtocol_LogReView();
	public LXProtocol_LogReViewList reviewList = new LXProtocol_LogReViewList();
	
	public static final byte TYPE_EDIT = 0x00;
	public static final byte TYPE_GET_OTHER_TOTAL = 0x01;
	public static final byte TYPE_GET_OTHER = 0x02;
	public static final byte TYPE_GET_OWN = 0x03;
	
	public static final byte TYPE_REVIEW_OLD = 0x04;
	public static final byte TYPE_REVIEW = 0x06;
	public static final byte TYPE_REVIEWLIST = 0x07;
	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!= type())
			return false;
		Logger.i(TAG , "parse start.");
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			// The header takes 10 bytes: 1 id byte, a 4-byte org id, a 4-byte user id and the
			// 1-byte sub-type; a shorter array throws and ends in the catch below.
			byte pid = buff.get();
			int orgId = buff.getInt();
			int umid= buff.getInt();
			byte type = buff.get();
			
			Logger.w(TAG, "get pid=" + pid + ",orgId=" + orgId + ",umid=" + umid + ",type="+ type);
			// These checks run in order, and each failure returns false before any handler sees
			// the message.
			if (!MyApp.myApp.isEnterprise) {
				Logger.i(TAG, "parse end.");
				return false;
			}
			Logger.i(TAG, "enterprise ok.");
			if (MyApp.myApp.company == null){
				Logger.i(TAG, "parse end.");
				return false;
			}
			Logger.i(TAG, "company ok.");

			if (orgId != MyApp.myApp.getOrgid()) {
				Logger.i(TAG, "parse end.");
				return false;
			}
			Logger.i(TAG, "orgId equ.");

			// A sub-type with no case here, such as 0x05, drops out of the switch and returns
			// false.
			switch (type) {
			case TYPE_EDIT:
				return edit.parse(msg, length);
			case TYPE_GET_OTHER_TOTAL:
				return colleage.parse(msg, length);
			case TYPE_GET_OTHER:
				return one.parse(msg, length);
			case TYPE_REVIEW_OLD:
				return reviewOld.parse(msg, length);
			case TYPE_REVIEW:
				return review.parse(msg, length);
			case TYPE_GET_OWN:
				return own.parse(msg, length);
			case TYPE_REVIEWLIST:
				return reviewList.parse(msg, length);
			}
		}catch(Exception e){
			Logger.e(TAG, "parse get error.");
			e.printStackTrace();
		}
		Logger.i(TAG, "parse end.");
		return false;
	}

}
