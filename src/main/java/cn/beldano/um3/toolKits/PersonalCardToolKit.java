/*
 * Converts a personal card between a PersonalInfor object and one colon-separated string of
 * fifteen slots in a fixed order: name, sex, job, company, address, mobile, phone, email, remark,
 * profession, personal site, fax, age, nickname, location. spilitToPersonalInfor splits such a
 * string into those fields, and getPersonalInforEntity writes the fields back in the same order.
 * The writer removes colons from most text fields so the separator keeps the slots apart, and an
 * absent field is written as the text "null".
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.widget.Toast;

import cn.beldano.um3.data.PersonalInfor;

public class PersonalCardToolKit {
	public static PersonalInfor spilitToPersonalInfor(String content) {
		PersonalInfor mpersonalInfor  = new PersonalInfor();
		if (content != null && content.length() > 0) {
			// split drops trailing empty strings, so "Ann:1::" yields only two parts and the later
			// slots stay null, which the null checks below skip.
			String[] contents = content.split(":");
			String[] mContent = new String[15];
			// Parts beyond the fifteenth are ignored, and slots with no part stay null.
			for (int i = 0; i < contents.length; i++) {
				if (i <= 14)
					mContent[i] = contents[i];
			}
			if (mContent != null && contents.length > 0) {
				// Name and sex are set even when null; a one-part string such as "Ann" leaves sex
				// null.
				mpersonalInfor.setName(mContent[0]);
				mpersonalInfor.getName();
				Logger.i("ju","mpersonalInfor:"+mpersonalInfor.getName());
				mpersonalInfor.setSex(mContent[1]);
				if (mContent[2] != null)
					mpersonalInfor.setJob(mContent[2]);
				if (mContent[3] != null)
					mpersonalInfor.setCompany(mContent[3]);
				if (mContent[4] != null)
					mpersonalInfor.setAddress(mContent[4]);
				if (mContent[5] != null)
					mpersonalInfor.setMobile(mContent[5]);
				if (mContent[6] != null)
					mpersonalInfor.setPhone(mContent[6]);
				if (mContent[7] != null)
					mpersonalInfor.setEmail(mContent[7]);
				if (mContent[8] != null)
					mpersonalInfor.setRemark(mContent[8]);
				// Profession is set only when StringToolKit.isOnlyNum accepts the text; a digit
				// string too large for an int makes valueOf throw, which is caught, so profession
				// keeps its previous value.
				if (mContent[9] != null && mContent[9].length() > 0) {
					try {
						if (StringToolKit.isOnlyNum(mContent[9])) {
							mpersonalInfor.setProfession(Integer
									.valueOf(mContent[9]));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mContent[10] != null)
					mpersonalInfor.setPersonalSite(mContent[10]);
				if (mContent[11] != null)
					mpersonalInfor.setFax(mContent[11]);
				if (mContent[12] != null)
					mpersonalInfor.setAge(mContent[12]);
				if (mContent[13] != null)
					mpersonalInfor.setNickname(mContent[13]);
				if (mContent[14] != null)
					mpersonalInfor.setLocation(mContent[14]);

			}
		}
		return mpersonalInfor;
	}

	/**
	 * Returns an empty string for a null card; otherwise the fifteen slots joined by colons, in
	 * the order spilitToPersonalInfor reads them.
	 */
	public static String getPersonalInforEntity(
			PersonalInfor personalInfor,Context context) {
		if (personalInfor == null) {
			
			Logger.log("getPersonalInforEntity personalInfor null");
			return "";
		}
		StringBuffer strbuf = new StringBuffer();
		String content = null;
		// getName() must not be null here. An empty name shows a short toast, which needs a usable
		// context, and writes a placeholder so the first slot is never empty.
		if(personalInfor.getName().length() > 0)
		{
			content = (personalInfor.getName()).replace(":", "");
			strbuf.append(content);
		}else{
			Toast.makeText(context, "姓名不能为空", Toast.LENGTH_SHORT).show();
			content ="未知联系人";
			strbuf.append(content);
		}
		
		// A missing or empty sex is written as "0".
		if(personalInfor.getSex() != null && personalInfor.getSex().length() > 0){
			content= personalInfor.getSex();
		}
		else{
			content = "0";
		}
		strbuf.append(":" + content);
		// A null job, company or address is appended as the text "null", because string
		// concatenation turns null into it.
		content = personalInfor.getJob();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);
		content = personalInfor.getCompany();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);
		content = personalInfor.getAddress();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);
		// When a mobile is present, its text decides whether it fills one slot or both the mobile
		// and phone slots.
		if (personalInfor.getMobile() != null) {
			content = personalInfor.getMobile();
			
			Logger.log("mobile content:" + content);
			if (content != null) {
				content = content.replace(":", "");
			}
			// A value containing "@#" fills the mobile and phone slots itself and getPhone is not
			// written: "111@#222" writes ":111:222", "111@#" writes ":111:" with an empty phone
			// slot, and a third part is dropped.
			if (content.contains("@#")) {
				String[] phoneArr = content.split("@#");
				switch (phoneArr.length) {
				case 1:
					strbuf.append(":" + phoneArr[0] + ":");
					break;
				case 2:
					strbuf.append(":" + phoneArr[0] + ":" + phoneArr[1]);
					break;
				case 3:
					strbuf.append(":" + phoneArr[0] + ":" + phoneArr[1]);
					break;
				}

			} else {
				// Without the "@#" separator, mobile and phone are written as two separate slots.
				strbuf.append(":" + content);
				if (personalInfor.getPhone() != null) {
					content = personalInfor.getPhone();
					
					Logger.log("phone content:" + content);
					if (content != null) {
						content = content.replace(":", "");
					}
					strbuf.append(":" + content);
				} else {
					strbuf.append(":null");
				}
			}
		} else {
			// With no mobile, the mobile slot holds "null" and the phone follows it.
			content = personalInfor.getPhone();
			if (content != null) {
				content = content.replace(":", "");
			}
			strbuf.append(":null:" + content);
		}
		content = personalInfor.getEmail();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);
		content = personalInfor.getRemark();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);

		// Profession is written in its text form, so 3 becomes "3".
		content = personalInfor.getProfession() + "";
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);

		content = personalInfor.getPersonalSite();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);

		content = personalInfor.getFax();
		strbuf.append(":" + content);
		content = personalInfor.getAge();
		strbuf.append(":" + content);

		content = personalInfor.getNickname();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);

		content = personalInfor.getLocation();
		if (content != null) {
			content = content.replace(":", "");
		}
		strbuf.append(":" + content);
		content = strbuf.toString();
		System.out.println("getPersonalInforEntity content："  +content);
		return content;
	}
}
