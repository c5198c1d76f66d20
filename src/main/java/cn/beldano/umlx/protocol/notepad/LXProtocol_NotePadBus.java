/*
 * Routes each incoming packet whose first byte is 122 to the note-pad edit or update parser. The
 * choice is made by the sub-type byte at offset 5, after the one-byte protocol id and four-byte UM
 * id. The whole array goes to the chosen parser, which reads it again from the start. Unknown
 * sub-types and read errors give false.
 */
package cn.beldano.umlx.protocol.notepad;

import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Ð¡¼ÇÊÂÇé×ÜÏß
 *
 */
public class LXProtocol_NotePadBus implements I_umProtocol{

	
	public LXProtocol_NotePadEdit edit = new LXProtocol_NotePadEdit() ;
	public LXProtocol_NotePadUpdate update = new LXProtocol_NotePadUpdate() ;
	
	
	@Override
	public byte type() {
		return (byte)122 ;
	}

	@Override
	public boolean parse(byte[] b, int len) {
		if( b[0] != type() )
		{
			return false ;
		}else
		{
			try{
				boolean isOk = false ;
				ByteBuffer buff = ByteBuffer.wrap( b ) ;
				buff.order(ByteOrder.LITTLE_ENDIAN) ;
				int pid = buff.get() ;
				int umid = buff.getInt() ; 
				int type = buff.get() ;
				Logger.d( "LXProtocol_NotePadBus get pid="+pid+",umid="+umid+",type="+type);
				switch( type )
				{
				case LXProtocol_NotePadEdit.TAG:
					isOk = this.edit.parse(b, len) ;
					break ;
				// The update parser returns false on every path, so update packets are reported as
				// false here.
				case LXProtocol_NotePadUpdate.TAG:
					isOk = this.update.parse(b, len) ;
					break ;
				}
				return isOk ;
			}
			catch (Exception e)
			{
				e.printStackTrace() ;
			}
		}
		return false;
	}


}
