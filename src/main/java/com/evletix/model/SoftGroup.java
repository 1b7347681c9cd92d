package com.evletix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A PK: two or three apps that users vote between. The parser writes the server's fields under
 * other names; the comment on each field gives the server key and the other names.
 */
public class SoftGroup {

	private String name; // PK id ("pkid"), also read as getPkId
	private String version; // title ("title"), also read as getTitle
	private String size; // number of apps ("type"), also read as getType
	private String icon; // "startdate"
	private String downloadUrl; // "enddate"
	private String packageName; // review page ("commentsurl"), read as getShowUrl
	private String signature; // "commentstext"
	/**
	 * Null until setTags; the array is kept as given, not copied.
	 */
	private String[] tags; // carousel texts ("lunbolist")
	/**
	 * Starts empty with no setter; the apps go in through the list getItems returns.
	 */
	private List<SoftItem> items = new ArrayList<SoftItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * getPkId and getName return the same PK id.
	 */
	public String getPkId() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return version;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * getType and getSize both return the app count as text, for example "2" or "3".
	 */
	public String getType() {
		return size;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getShowUrl() {
		return packageName;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public List<SoftItem> getItems() {
		return items;
	}
}
