package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.User_Contact;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从服务器恢复通讯录 (type 61): the server sends the backed-up phone book in pages; each page
 * holds its count and the total, so the pages add up to allcount. Result 0 is success (count 0:
 * no backup), 1 and 2 are failures.
 */
public class Protocol_DownFromServer implements I_umProtocol {

	public interface EventHandler {
		void onDownloadContactResult(int result, List<User_Contact> contactList, int count, int allcount);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.DownFromServer;
	}

	/**
	 * Reply: type, result, then on success count and total (ints) and the ciphered list with its
	 * length (int), entries "tels;name;group" joined by ":".
	 */
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			byte result = buff.get();
			List<User_Contact> list = new ArrayList<User_Contact>();
			int count = 0, allcount = 0;
			if (result == 0) {
				count = buff.getInt();
				allcount = buff.getInt();
				byte[] data = new byte[buff.getInt()];
				buff.get(data);
				String text = data.length > 0 ? SimpleCrypto.decryptToString(data) : "";
				for (String entry : text.split(":")) {
					String[] f = entry.split(";", -1);
					if (f.length < 2)
						continue;
					User_Contact contact = new User_Contact();
					contact.setTel(f[0]);
					contact.setNumber(f[0]);
					contact.setName(f[1]);
					contact.setGroupname(f.length > 2 ? f[2] : "");
					list.add(contact);
				}
			}
			for (Map.Entry<String, EventHandler> entry : ehMap.entrySet()) {
				entry.getValue().onDownloadContactResult(result, list, count, allcount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Request: type, umid, the index of the first contact wanted (ints).
	 */
	public void download(int start) {
		try {
			ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 4);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.putInt(start);
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
