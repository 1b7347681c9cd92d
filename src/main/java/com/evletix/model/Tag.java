package com.evletix.model;

/**
 * A news item of the index page.
 */
public class Tag {

	/**
	 * Read the names by the trailing notes. For example, getColor returns the link and getValue
	 * the image URL.
	 */
	private String key; // title
	private String value; // image url
	private String color; // link
	private String label; // memo

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
