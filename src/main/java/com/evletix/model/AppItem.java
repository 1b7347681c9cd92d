package com.evletix.model;

import java.io.Serializable;
import java.util.List;

/**
 * A row of the find pages (special, strategy, news, map, wallpaper, extra) and the sort entry
 * handed to SpecificSortActivity. The parser and the screens use different names for the same
 * slots; the comment on each field gives the server key and the other names.
 */
public class AppItem implements Serializable {

	/**
	 * The row is Serializable so it can be handed on to a screen. Any SoftItem held in softList or
	 * softItem must be Serializable too, or writing the row fails.
	 */
	private static final long serialVersionUID = 1L;

	private String id; // "sid"/"id": setSortId, read as getTitle
	private String title; // "title"/"extraname"/"wpname": setSortName, read as getSummary
	private String description; // "extradesc"/"memo"/"content"
	private String url; // "url": setSortUrl
	private String iconUrl; // "iconurl"/"icon": setSize, read as getSize and getMd5
	private String time; // "time", read as getCategory
	private String newFlag; // "new"
	private String displayType; // "displaytype"/"wptype", read as getShowType
	private String sign; // "sign"
	private String link; // "link"/"wpdownurl"/"extraid", read as getDate
	private String author;
	private String name;
	private String smallIconUrl; // read as getPlatform
	private String bigIconUrl; // read as getLanguage
	private String imageUrl; // "wpimgurl", read as getDownloadUrl
	private String isOwn; // "isown", "1" is read as isFree
	private List<SoftItem> softList; // read as getRelated
	private SoftItem softItem;

	public void setId(String id) {
		this.id = id;
	}

	public void setSortId(String sortId) {
		this.id = sortId;
	}

	/**
	 * Returns the id slot, not the title. Screens read the id through getTitle.
	 */
	public String getTitle() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSortName(String sortName) {
		this.title = sortName;
	}

	/**
	 * Returns the title slot, which setTitle and setSortName both write.
	 */
	public String getSummary() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSortUrl(String sortUrl) {
		this.url = sortUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setSize(String size) {
		this.iconUrl = size;
	}

	/**
	 * getSize and getMd5 both return the icon URL.
	 */
	public String getSize() {
		return iconUrl;
	}

	public String getMd5() {
		return iconUrl;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCategory() {
		return time;
	}

	public void setNewFlag(String newFlag) {
		this.newFlag = newFlag;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public String getShowType() {
		return displayType;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Returns the link slot, which holds the link, download URL or extra id.
	 */
	public String getDate() {
		return link;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSmallIconUrl(String smallIconUrl) {
		this.smallIconUrl = smallIconUrl;
	}

	public String getPlatform() {
		return smallIconUrl;
	}

	public void setBigIconUrl(String bigIconUrl) {
		this.bigIconUrl = bigIconUrl;
	}

	public String getLanguage() {
		return bigIconUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDownloadUrl() {
		return imageUrl;
	}

	public void setIsOwn(String isOwn) {
		this.isOwn = isOwn;
	}

	/**
	 * Only the exact text "1" counts. null, "0" and " 1" are all not free.
	 */
	public boolean isFree() {
		return "1".equals(isOwn);
	}

	public void setSoftList(List<SoftItem> softList) {
		this.softList = softList;
	}

	/**
	 * Returns the list as stored, which may be null when it was never set.
	 */
	public List<SoftItem> getRelated() {
		return softList;
	}

	public SoftItem getSoftItem() {
		return softItem;
	}

	public void setSoftItem(SoftItem softItem) {
		this.softItem = softItem;
	}
}
