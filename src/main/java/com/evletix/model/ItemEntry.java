package com.evletix.model;

/**
 * A sub category of an ItemGroup. The parser writes id, cateid and name; the screens read key,
 * name and value (a wallpaper sub category's id is read as its name).
 */
public class ItemEntry {

	private String key; // "id"
	private String name; // "cateid", set as setCateId
	private String value; // "name", set as setName
	private String icon;

	public String getKey() {
		return key;
	}

	public void setId(String id) {
		this.key = id;
	}

	public String getName() {
		return name;
	}

	public void setCateId(String cateId) {
		this.name = cateId;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Fills value, not name; getName returns what setCateId stored, so a change made here does not
	 * show through getName.
	 */
	public void setName(String name) {
		this.value = name;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
