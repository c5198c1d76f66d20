package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.Message;

import java.util.Comparator;

public class MessageComparator implements Comparator<Object> {


	@Override
	public int compare(Object msg1, Object msg2) {
		Message m1 = (Message)msg1;
		Message m2 = (Message)msg2;
		// Never returns 0: equal dates give 1, and a null on either side gives -1.
		return m1 != null && m2 != null && m1.lastDate() >= m2.lastDate()  ?  1:-1;
	}

}
