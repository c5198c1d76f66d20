/*
 * Handles one request/reply pair for tax information records. getTaxInfor builds a little-endian
 * request that carries the organisation, account and last-sync time, and sends it over the TCP
 * channel. parse decodes the matching reply into at most one UMTaxBean and hands it, with the
 * result code and the two counters, to every registered EventHandler. The last-sync time is kept
 * per organisation through MyApp under this class's TAG: getTaxInfor reads it, and setLastDate is
 * the only writer here.
 */
package cn.beldano.um3.protocol.tax;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Protocol_GetTaxInfor implements I_umProtocol {
	public static final String TAG = "Protocol_GetTaxInfor";

	public interface EventHandler {
		void onGetTaxInfor(int taxtype,List<Object> list,UMTaxBean taxBean,int allcount,int curcount);
	}

	/**
	 * Listeners are keyed by string so callers can replace or remove their own entry; each parsed
	 * reply reaches every entry, in HashMap iteration order.
	 */
	public HashMap<String, EventHandler> ehMap = new HashMap<>(2);

	@Override
	public byte type() {
		return Defines.TaxGetInfor;
	}



	@Override
	public boolean parse(byte[] msg, int lenth) {
		// Only messages whose first byte is this protocol's code are decoded; for any other
		// message this returns false without reading further.
		if (msg[0] != type())
			return false;
		Logger.i("protocol","=========onGetTaxInfor的接收");
		try {
			int allcount = 0;
			int curcount = 0;
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, lenth);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// Skips the type byte that was already checked; the umid and info-type fields after
			// orgid are read only to advance the position.
			buff.get();
			int orgid = buff.getInt();
			buff.getInt(); // umid
			buff.get(); // infor type
			byte result = buff.get();
			// On a non-zero result, listeners get the result code with null list and bean and both
			// counts still at 0.
			if (result == 0){
				 // Both counts are signed bytes, so a value above 127 reads as negative; that
				 // matches neither branch below and no listener is called.
				 allcount = buff.get();
				 curcount = buff.get();
				Logger.i("protocol", "onGetTaxInfor 获取税务的应用成功：" + allcount+" curcount:"+curcount
				+ " orgid:" + orgid + " result:" + result );
				if(allcount==0){
					if (ehMap.size() > 0) {
						Iterator<Map.Entry<String, EventHandler>> iter = ehMap
								.entrySet().iterator();
						while (iter.hasNext())
							iter.next().getValue().onGetTaxInfor(result,null,null,allcount,curcount);
					}
				}else if(allcount>0){
					// A reply carries at most one record. The caller gets allcount and curcount
					// alongside it and has to collect records across messages itself.
					int Id = buff.getInt();
					// One-byte lengths are masked to 0–255. The two-byte lengths for the memo and
					// the edit URL are read as signed shorts.
					int bytesize = buff.get() & 0xFF;
					byte[] array_byte = new byte[bytesize];
					buff.get(array_byte);
					// new String(byte[]) decodes with the platform default charset, here and for
					// every string below.
					String sCaption = new String(array_byte); //标题
					bytesize = buff.getShort();
					array_byte = new byte[bytesize];
					buff.get(array_byte);
					String sMemo = new String(array_byte); //描述
					bytesize = buff.get() & 0xFF;
					array_byte = new byte[bytesize];
					buff.get(array_byte);
					String sUrl = new String(array_byte);//URL
					int jpgsize = buff.getInt();
					Logger.i("protocol","jpgsize:"+jpgsize);
					// The image bytes are copied out raw, using the four-byte length just read,
					// and stored unchanged in the bean.
					byte[] imgbyte = new byte[jpgsize];
					buff.get(imgbyte);
					int picType = buff.get();
					int itype = buff.get();
					int showorder = buff.getInt();
					double datetime = buff.getDouble();
					int prnno = buff.getInt();
					int funtype = buff.get();
					int mode = buff.get();
					bytesize = buff.get() & 0xFF;
					array_byte = new byte[bytesize];
					buff.get(array_byte);
					String param = new String(array_byte);
					int sendType = buff.get();
					Logger.i("protocol","sendType:"+sendType);
					int editmode = buff.get();
					Logger.i("protocol","editmode:"+editmode);
					bytesize = buff.getShort();
					array_byte = new byte[bytesize];
					buff.get(array_byte);
					String editurl = new String(array_byte);
					Logger.i("protocol","editurl:"+editurl);
					int istatus = 0;
					// The status byte is optional; when the message ends before it, the bean's
					// local show state stays 0.
					if(buff.remaining()>0) {
						istatus = buff.get();
						Logger.i("protocol", "istatus:" + istatus);
					}
					Logger.i("protocol","all>>>>>>id:"+Id +" scaption:"+sCaption +" sMemo:"+sMemo +" sUrl:"+sUrl +" picType:"+
					picType +" itype:"+itype +" \nshoworder:"+showorder +" datetime:"+datetime +" prnno:"+prnno +" funtype:"+funtype
							+" mode:"+mode +" param:"+param);
					UMTaxBean tax = new UMTaxBean();
					tax.setId(Id);
					tax.setSCaption(sCaption);
					tax.setSMemo(sMemo);
					tax.setSUrl(sUrl);
					tax.setImgbyte(imgbyte);
					tax.setPictype(picType);
					tax.setItype(itype);
					tax.setShoworder(showorder);
					tax.setDatetime(datetime);
					tax.setPrnno(prnno);
					tax.setFuntype(funtype);
					tax.setMode(mode);
					tax.setParameter(param);
					tax.setSendType(sendType);
					tax.setEditmode(editmode);
					tax.setEditurl(editurl);
					tax.setOrgid(orgid);
					tax.setLocalShowState(istatus);
					if (ehMap.size() > 0) {
						Iterator<Map.Entry<String, EventHandler>> iter = ehMap
								.entrySet().iterator();
						while (iter.hasNext())
							iter.next().getValue().onGetTaxInfor(result,null,tax,allcount,curcount);
					}
				}
			}else{
				Logger.i("protocol","getTaxInfor 获取税务的信息");
				if (ehMap.size() > 0) {
					Iterator<Map.Entry<String, EventHandler>> iter = ehMap
							.entrySet().iterator();
					while (iter.hasNext())
						iter.next().getValue().onGetTaxInfor(result,null,null,allcount,curcount);
				}
			}

		} catch (Exception e) {
			// A short or malformed message raises an exception that is only printed; listeners not
			// yet called are skipped.
			e.printStackTrace();
		}
		// Returns true for every message with the matching first byte, whether or not decoding
		// succeeded.
		return true;
	}



	/**
	 * The buffer size is 1+4+4+1+4+1+1+name+8 = 24+len. For example, a 10-byte account name gives
	 * 34 bytes.
	 */
	public void getTaxInfor(int orgid, int umid, byte type, int id, double datetime, int isgroup, String accountname) throws Exception {

		byte[] accountNameByte = accountname.getBytes();
		int len = accountNameByte.length;
		ByteBuffer buff = ByteBuffer.allocate(24 + len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(orgid);
		buff.putInt(umid);
		buff.put(type);
		buff.putInt(id);
		buff.put((byte) isgroup);
		// The account-name length goes out as a single byte, ahead of the name bytes.
		buff.put((byte) len);
		buff.put(accountNameByte);
		// Sends the stored last-sync time for this orgid, clamped so a negative stored value goes
		// out as 0.
		double lastdate = getLastDate(orgid);
		if (lastdate < 0) {
			lastdate = 0;
		}
		buff.putDouble(lastdate);

		buff.flip();
		Logger.i("protocol", "getTaxInfor 获取税务的信息 orgid:" + orgid+" type:"+type+" accounttype:"+isgroup+" accountname:"+accountname
		+" lastdate:"+lastdate);
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);

	}

	/**
	 * Reads the persisted time under key (TAG, 0, orgid).
	 */
	public static double getLastDate(int orgid) {
		return MyApp.myApp.getLastTime(TAG, 0, orgid);
	}

	public static void setLastDate(double date, int orgid) {
		Logger.out(TAG+ "setLastDate date:"+date+" orgid:"+orgid);
		// The stored time only moves forward, except that 0 always overwrites it. If 100.0 is
		// stored, setLastDate(50, id) is ignored and setLastDate(0, id) resets it to 0.
		if (getLastDate(orgid) < date || date == 0)
			MyApp.myApp.setLastTime(TAG, 0, orgid, date);
	}

}
