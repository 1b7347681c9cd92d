package com.evletix.model;

import java.util.List;

/**
 * An entry of the index page. Its kind is the enter type, kept as the update time; the parser
 * stores the other server fields under unrelated names (see each field).
 */
public class SoftDetail {

	private String updateTime; // enter type ("enterType")
	private String publisher; // "title", also read as getTitle
	private String version; // "date"
	private String language; // "pictureurl"
	private String platform; // "content"
	private String downloadUrl; // "memo"
	private String md5; // "ifbig"
	private String category; // "futitle"
	private String detail; // "name"
	private String summary; // "icon" or "link"
	/**
	 * Starts null, unlike the lists of the other models, and setScreenshots stores the given list
	 * itself, so later changes to that list show here.
	 */
	private List<Tag> screenshots; // news items
	private SoftItem softItem;

	/**
	 * This is the enter type that decides the kind of entry, not a time.
	 */
	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * Same slot as getPublisher, the server's title.
	 */
	public String getTitle() {
		return publisher;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getSummary() {
		return summary;
	}

	/**
	 * The icon url and the link both land in this one slot, so readers must know the entry kind.
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List<Tag> getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(List<Tag> screenshots) {
		this.screenshots = screenshots;
	}

	public SoftItem getSoftItem() {
		return softItem;
	}

	public void setSoftItem(SoftItem softItem) {
		this.softItem = softItem;
	}
}
