package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.Message;

import java.util.Comparator;

public class MessageComparator implements Comparator<Object> {


	@Override
	public int compare(Object msg1, Object msg2) {
		Message m1 = (Message)msg1;
		Message m2 = (Message)msg2;
		// Oldest first; equal dates give 0, and null messages sort first.
		if (m1 == null || m2 == null)
			return (m1 == null ? 0 : 1) - (m2 == null ? 0 : 1);
		return Long.compare(m1.lastDate(), m2.lastDate());
	}

}
