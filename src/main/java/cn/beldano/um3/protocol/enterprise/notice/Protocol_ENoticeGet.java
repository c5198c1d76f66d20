/*
 * Decodes the reply that carries a batch of notices as JSON and sends the request for it.
 * sendENoticeGetRequest writes an 18-byte packet with sub-type 0x05, the sub-type for which
 * Protocol_ENoticeBus routes packets to parse. parse reads a fixed header, a date and a
 * length-prefixed JSON text, builds one ENoticeMsgBean per element of its notify array and passes
 * the date and list to every listener.
 */
package cn.beldano.um3.protocol.enterprise.notice;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ENoticeGet implements I_umProtocol {

	public static final String TAG = "Protocol_ENoticeGet";
	
	public interface ENoticeGetListener{
		public void onENoticeGetMsg(double getDate,ArrayList<ENoticeMsgBean> msgList);
	}
	
	/**
	 * Keyed by a caller-chosen string; putting a listener under an existing key replaces the
	 * earlier one.
	 */
	public HashMap<String, ENoticeGetListener> event = new HashMap<String, Protocol_ENoticeGet.ENoticeGetListener>(2); 
	
	@Override
	public byte type() {
		return Defines.ENotice;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		boolean flag = false;
		if(msg[0] != this.type())
			return flag;
		
		/**
		 * pid + umid + type + orgid + datenow+json.len+josn
		 */
		
		
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			@SuppressWarnings("unused")
			int pId = buff.get();
			@SuppressWarnings("unused")
			int umid = buff.getInt();
			@SuppressWarnings("unused")
			int type = buff.get();
			int orgid = buff.getInt();
			double getdate = buff.getDouble();
			int josnlength = buff.getInt();
			
			String josnStr = "";
			if(josnlength>0)
			{
				// A declared length beyond the bytes left throws BufferUnderflowException, which
				// this method does not catch, so it reaches the caller; a length of zero or less
				// leaves the text empty.
				if(josnlength > buff.remaining())
					throw new BufferUnderflowException();
				byte[]josnbytes=new byte[josnlength];
				buff.get(josnbytes);
				josnStr = new String(josnbytes);
			}
			
			ArrayList<ENoticeMsgBean> list = new ArrayList<ENoticeMsgBean>();
			
			if(josnStr.length()>0)
			{
				try {
					JSONObject funcJsonObject=new JSONObject(josnStr);
					JSONArray jsonArray=funcJsonObject.getJSONArray("notify");
					
					for(int i=0;i<jsonArray.length();i++)
					{
						ENoticeMsgBean bean =new ENoticeMsgBean();
						JSONObject json=jsonArray.getJSONObject(i);
						int sendumid= json.getInt("sendumid");
						int msgtype= json.getInt("msgtype");
						int txtid= json.getInt("txtid");
						String Msg = json.getString("msg");
						// Turns each two-character sequence backslash-r in the text into a
						// newline.
						Msg=Msg.replace("\\r", "\n");
						String senddate= json.getString("senddate");
						// Unlike the other keys, exmsg may be absent; optString then yields an
						// empty string.
						String strRemark = json.optString("exmsg");
						int status= json.getInt("status");//1-未标记 0-已标记
						
						bean.setUmid(sendumid);
						bean.setMsgType(msgtype);
						bean.setTextId(txtid);
						bean.setContent(Msg);
						bean.setOrgId(orgid);
						bean.setRemark(strRemark);
						bean.setTime(StringToolKit.String2long(senddate));
						
						if(status == 1){
							bean.setUnMark(true);
						}else{
							bean.setUnMark(false);
						}
						list.add(bean);
					}
					
				} catch (JSONException e) {
					// A malformed element stops the loop, but the beans built before it stay in
					// the list and are still delivered below.
					e.printStackTrace();
				}
				

				// Listeners are called only when the JSON text is non-empty; an empty payload
				// returns true with no callback.
				if (event.size() > 0) {
					for (ENoticeGetListener eget : event.values()) {
						eget.onENoticeGetMsg(getdate,list);
					}
				}
			}
					
			flag = true;

		return flag;
	}
	
	
	/**
	 * 主动获取通知
	 * @param umid
	 * @param orgid
	 */
	public void sendENoticeGetRequest(int umid,int orgid){
		try{
			double lastdate = ProjectPlanDataUtils.getENotcieLastDate(TAG);
			// 1 id + 4 umid + 1 sub-type + 4 orgid + 8 date = 18 bytes.
			int allSize = 18;
			
			ByteBuffer buff = ByteBuffer.allocate(allSize);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)0x05);
			
			buff.putInt(orgid);
			buff.putDouble(lastdate);

			buff.flip();
			
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),6);
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

}
