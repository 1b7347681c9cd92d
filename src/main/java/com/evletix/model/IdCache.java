/*
 * Plain holder of one message to the user: six string fields, each with a getter and setter.
 * Values are stored and returned exactly as given, with no parsing, so the receive time and read
 * flag stay as text.
 */
package com.evletix.model;

/**
 * A message to the user.
 */
public class IdCache {

	private String name; // message id
	private String url; // receive time
	private String tag; // title
	private String note; // text
	/**
	 * Kept as text; nothing here decides which values mean read.
	 */
	private String remark; // read flag
	private String color; // message type

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
