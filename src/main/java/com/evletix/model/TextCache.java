package com.evletix.model;

/**
 * An app of a grouped list, with the group it belongs to.
 */
public class TextCache {

	private String label; // group id
	private String groupName; // group name, read as getTitle
	private String moreText; // the group's "more" text
	private SoftItem softItem;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns what setGroupName stored, so screens asking for a title get the group's name, not
	 * the app's.
	 */
	public String getTitle() {
		return groupName;
	}

	public void setMoreText(String moreText) {
		this.moreText = moreText;
	}

	public SoftItem getSoftItem() {
		return softItem;
	}

	public void setSoftItem(SoftItem softItem) {
		this.softItem = softItem;
	}
}
