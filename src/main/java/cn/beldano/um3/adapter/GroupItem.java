package cn.beldano.um3.adapter;

/**
 * One department in TransferGroupActivity's list: its name and whether it is the chosen one.
 */
public class GroupItem {
	private String name;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
