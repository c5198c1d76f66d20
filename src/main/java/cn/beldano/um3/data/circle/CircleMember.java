package cn.beldano.um3.data.circle;

import cn.beldano.enterprise.view.SlideView;
import java.io.Serializable;

/**
 * One member of a circle, kept in the "circlemember" table by CircleMemberDB. content is the
 * member's card, ":"-separated: name, sex, job, company, address, mobile, ...
 */
public class CircleMember implements Serializable {

	private static final long serialVersionUID = 1L;

	private int memberId;
	private int circleId;
	private String name = "";
	private String number = "";
	private String content = "";
	private int usertype;
	private int userumid;
	private int version;
	private int sex;
	private boolean selected;

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}
	public int getCircleId() {
		return circleId;
	}
	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getUsertype() {
		return usertype;
	}
	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
	public int getUserumid() {
		return userumid;
	}
	public void setUserumid(int userumid) {
		this.userumid = userumid;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** The row view that shows this member; never serialized with the member. */
	private transient SlideView slideView;

	public SlideView getSlideView() {
		return slideView;
	}
	public void setSlideView(SlideView slideView) {
		this.slideView = slideView;
	}

	/**
	 * The company part of the card (field 3), or "" when the card has none.
	 */
	public String getCompany() {
		if (content == null) {
			return "";
		}
		String[] parts = content.split(":");
		return parts.length > 3 ? parts[3] : "";
	}

	/**
	 * Takes name and number from the card (fields 0 and 5), as CircleMemberDB stores them. A card
	 * of fewer than 6 fields leaves both as they are.
	 */
	public void resetNameNumber() {
		if (content == null) {
			return;
		}
		String[] parts = content.split(":");
		if (parts.length >= 6) {
			name = parts[0];
			number = parts[5];
		}
	}
}
