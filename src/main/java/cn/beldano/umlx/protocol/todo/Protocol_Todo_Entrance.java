/*
 * Receives every packet whose first byte matches this protocol's type and dispatches it by the
 * sub-type byte at offset 9, after the protocol byte, orgid and umid. Each sub-handler is passed
 * the whole packet and reads it again from byte 0.
 */
package cn.beldano.umlx.protocol.todo;

import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_Todo_Entrance implements I_umProtocol {

	/**
	 * Each instance below is created once per entrance object and kept for every later dispatch.
	 */
	public Protocol_ToDo_Manager managerToDo = new Protocol_ToDo_Manager();
	public Protocol_GetMyToDo getMyToDo = new Protocol_GetMyToDo();
	public Protocol_CommitToDoExecute commitToDoExecute = new Protocol_CommitToDoExecute();
	public Protocol_GetToDoExecuteDetail getTodoExecuteDetail = new Protocol_GetToDoExecuteDetail();
	public Protocol_CommitViewToDo commitViewToDo = new Protocol_CommitViewToDo();
	
	@Override
	public byte type() {
		return 125;
	}

	@Override
	public boolean parse(byte[] data, int l){
		boolean result=false;
		// A packet from another protocol returns false before any further bytes are read.
		if(data[0]!=this.type()){
			return result;
		}else{
			result=true;
		}
		// The header is read here only for logging and for choosing a handler.
		ByteBuffer buff=ByteBuffer.wrap(data, 0, l);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		int pId=buff.get();
		int orgid=buff.getInt();
		int umid=buff.getInt();
		int type=buff.get();
		Logger.i("protocol", "Protocol_Todo_Entrance Protocol Bus to:"+type+" where pid="+pId+" and umid="+umid+" orgid:"+orgid);
		// Sub-type values outside 0 to 4 are ignored. The method still returns true, and the
		// sub-handlers' own results are discarded.
		switch(type){
		case 0:
			managerToDo.parse(data, l);
			break;
		case 1:
			getMyToDo.parse(data, l);
			break;
		case 2:
			getTodoExecuteDetail.parse(data, l);
			break;
		case 3:
			commitToDoExecute.parse(data, l);
			break;
		case 4:
			commitViewToDo.parse(data, l);
			break;
		}
		return result;
	}

}
