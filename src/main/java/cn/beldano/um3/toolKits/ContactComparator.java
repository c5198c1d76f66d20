/*
 * Orders users for contact lists in one of four modes chosen at construction. The user whose name
 * equals MyApp.myApp.secretartyName is moved to one end, and the other users are ordered by the
 * mode's keys.
 */
package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;

import java.util.Comparator;

public class ContactComparator implements Comparator<User> {
	private int mode;
	private Im im;
	public ContactComparator(int mode) {
		this.mode = mode;
		im = new Im();
	}
	@Override
	public int compare(User user1, User user2) {
		// The matching user sorts first in every mode except mode 2, where it sorts last.
		if (user1.name().equals(MyApp.myApp.secretartyName)) {
			if(mode == 2){
				return 1;
			}
			else
				return -1;
		} else if (user2.name().equals(MyApp.myApp.secretartyName)) {
			if(mode == 2){
				return -1;
			}
			else
				return 1;
		} else {
			switch (mode) {
			case 1:{
				// Mode 1 places status 2 after all other statuses, then orders by lowercase pinyin
				// name.
				if(user1.defaultUmer().status() != 2 && user2.defaultUmer().status() == 2)
				{
					return -1;
				}else if (user1.defaultUmer().status() == 2 && user2.defaultUmer().status() != 2) {
					return 1;
				} else {
					return im.strToPinYin(user1.name()).toLowerCase()
							.compareTo(im.strToPinYin(user2.name()).toLowerCase());
	
				}}
			case 2:{
				// Mode 2 puts status 2 first, then, within the same status, mobile-number keys;
				// ties fall back to pinyin name.
				boolean status1 = user1.defaultUmer().status() == 2, status2 = user2.defaultUmer().status() == 2;
				if (status1 != status2)
					return status1 ? -1 : 1;
				boolean mobile1 = StringToolKit.isMoblieNumber(user1.defaultUmer().key()), mobile2 = StringToolKit.isMoblieNumber(user2.defaultUmer().key());
				if (mobile1 != mobile2) {
					return mobile1 ? -1 : 1;
				} else {
					return im.strToPinYin(user1.name()).toLowerCase()
							.compareTo(im.strToPinYin(user2.name()).toLowerCase());
	
				}}
			case 3:
			{
				// Mode 3 orders by weight, highest first; for example weights 5 and 3 give -1, and
				// equal weights give 0.
				if (user1.getWeight() >= user2.getWeight()) {
					if (user1.getWeight() > user2.getWeight()) {
						return -1;
					} else {
						return 0;
					}
				} else
					return 1;
			}
				
			case 0:
				// If converting a name to pinyin throws, control falls through to the default case
				// and the two users compare equal.
				try {
					return im.strToPinYin(user1.name()).toLowerCase()
							.compareTo(im.strToPinYin(user2.name()).toLowerCase());
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			default:
				return 0;
			}
		}
	}
}
