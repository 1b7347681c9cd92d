package com.evletix.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An advertisement of an ad position: where a click leads and what the gallery shows. The two ad
 * parsers and the screens use different names for the same slots; the comment on each field gives
 * the server key and the other names.
 */
public class AppInfo {

	/**
	 * Nothing here ever removes an entry, so every ad obtained stays in the map and later parses
	 * update the same object.
	 */
	private static Map<String, AppInfo> cache = new HashMap<String, AppInfo>();

	private String id; // "id": setKey, getKey, getAdId, getContentId
	private String name; // "name": setSource, getSource, getTitle
	private String imageUrl; // "adimgurl"/"imgurl": setChannel, getChannel
	private String listFormat; // "listformat": setNote
	private String enterMarketType; // "entermarkettype": setVersion
	private String type; // jump type "type": setTag, getJumpType
	private String param; // "param": setLicense, getUrl
	private String templetId; // "templetid": setAuthor
	/**
	 * psid, bgColor and sequence are only ever written here; this class has no getter for them.
	 */
	private String psid;
	private String bgColor;
	private int sequence;
	private String adSourceCode;
	private String specialName; // read as getSortName
	private String specialId; // read as getSortId
	private String memo; // read as getSortUrl
	private String iconUrl; // also read as getSortIconUrl
	private String cateId;
	private String cateName;
	private String wallpaperCateId; // read as getWallpaperId
	private String wallpaperCateName; // read as getWallpaperName
	private SoftItem softItem; // the app of a type "1" ad

	/**
	 * Hands out one ad per id; the same id always gives the same object.
	 */
	public static synchronized AppInfo obtain(String id) {
		// A null id is a valid HashMap key, so all ads without an id share one object.
		AppInfo item = cache.get(id);
		if (item == null) {
			item = new AppInfo();
			// id is set only on creation. A later setId or setKey changes the object's id but not
			// the key it is cached under.
			item.id = id;
			cache.put(id, item);
		}
		return item;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.id = key;
	}

	public String getKey() {
		return id;
	}

	public String getAdId() {
		return id;
	}

	public String getContentId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSource(String source) {
		this.name = source;
	}

	public String getSource() {
		return name;
	}

	public String getTitle() {
		return name;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * This is the same slot as setImageUrl. The grid and the gallery read it through getChannel.
	 */
	public void setChannel(String channel) {
		this.imageUrl = channel;
	}

	public String getChannel() {
		return imageUrl;
	}

	public void setListFormat(String listFormat) {
		this.listFormat = listFormat;
	}

	public void setNote(String note) {
		this.listFormat = note;
	}

	public String getListFormat() {
		return listFormat;
	}

	/**
	 * Written through setVersion and read only through getEnterMarketType.
	 */
	public void setVersion(String version) {
		this.enterMarketType = version;
	}

	public String getEnterMarketType() {
		return enterMarketType;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTag(String tag) {
		this.type = tag;
	}

	public String getJumpType() {
		return type;
	}

	public void setParam(String param) {
		this.param = param;
	}

	/**
	 * setLicense and setParam write the same slot, which getUrl returns as the jump target.
	 */
	public void setLicense(String license) {
		this.param = license;
	}

	public String getUrl() {
		return param;
	}

	/**
	 * Writes the templet id, not an author; it is read through getTempletId.
	 */
	public void setAuthor(String author) {
		this.templetId = author;
	}

	public String getTempletId() {
		return templetId;
	}

	public void setPsid(String psid) {
		this.psid = psid;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getAdSourceCode() {
		return adSourceCode;
	}

	public void setAdSourceCode(String adSourceCode) {
		this.adSourceCode = adSourceCode;
	}

	public void setSpecialName(String specialName) {
		this.specialName = specialName;
	}

	public String getSortName() {
		return specialName;
	}

	public void setSpecialId(String specialId) {
		this.specialId = specialId;
	}

	public String getSortId() {
		return specialId;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getSortUrl() {
		return memo;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getSortIconUrl() {
		return iconUrl;
	}

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	public void setWallpaperCateId(String wallpaperCateId) {
		this.wallpaperCateId = wallpaperCateId;
	}

	public String getWallpaperId() {
		return wallpaperCateId;
	}

	public void setWallpaperCateName(String wallpaperCateName) {
		this.wallpaperCateName = wallpaperCateName;
	}

	public String getWallpaperName() {
		return wallpaperCateName;
	}

	public SoftItem getSoftItem() {
		return softItem;
	}

	public void setSoftItem(SoftItem softItem) {
		this.softItem = softItem;
	}
}
