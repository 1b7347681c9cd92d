package com.evletix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A category (app, game or wallpaper) with its sub categories. The parsers write it with the
 * server's names (cateid, name, icon, color), the screens read key, value, extra and subtitle.
 */
public class ItemGroup {

	private String key; // category id, also set as setCateId
	private String value; // name, also set as setName
	private String extra; // icon url, set as setIcon
	private String subtitle; // title colour, set as setColor
	private String id;
	private String memo;
	private String totalNum;
	/**
	 * Starts empty and has no setter, so getItems never returns null; children keep the order
	 * addChild saw them, and duplicates stay.
	 */
	private List<ItemEntry> items = new ArrayList<ItemEntry>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Shares the slot with setKey, as setName does with setValue; whichever call runs last decides
	 * what getKey returns.
	 */
	public void setCateId(String cateId) {
		this.key = cateId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setName(String name) {
		this.value = name;
	}

	public String getExtra() {
		return extra;
	}

	public void setIcon(String icon) {
		this.extra = icon;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setColor(String color) {
		this.subtitle = color;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}

	public List<ItemEntry> getItems() {
		return items;
	}

	public void addChild(ItemEntry child) {
		items.add(child);
	}
}
