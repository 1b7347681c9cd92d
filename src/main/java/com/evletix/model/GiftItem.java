/*
 * Holds one gift's catalogue data and keeps a static registry that maps gift IDs to GiftItem
 * instances, so repeated lookups by ID share one object. getOrCreate fills the registry and
 * records the most recently created item as current, while getCache and setCache expose or replace
 * the whole map. Instances move between components as Parcelables, through writeToParcel and
 * CREATOR, which must list the fields in the same order, or through Java serialization, which
 * skips the Drawable icon.
 */
package com.evletix.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GiftItem implements Parcelable,Serializable,Comparable{
	
	/**
	 * A fixed value keeps serialized instances readable for as long as it is left unchanged.
	 */
	private static final long serialVersionUID = -3928832861296252415L;
	
	private String name;
	private String iconUrl; //图标
	private String subtitle;
	private String cover; //主图
	private String packageName; // 包名
	private String version; //软件版本号
	private int giftId; // 礼品ID
	private String category;
	private String size;
	private String downloadUrl;
	private String author;
	private String price;
	private String publisher;
	private String expireTime;
	private String language;
	private String summary;
	private String remark;
	private String status;
	private String updateTime;
	/**
	 * Left out of Java serialization and of the parcel, so it has to be set again after either
	 * round trip.
	 */
	private transient Drawable icon;
	private SoftItem softItem;
	
	/**
	 * Changed only when getOrCreate creates an item or setCurrent is called; a cache hit leaves it
	 * unchanged.
	 */
	private static GiftItem current = null;

	/**
	 * Shared by all callers, but only getOrCreate holds the class lock; getCache returns the live
	 * map, so changes made through it bypass that lock.
	 */
	private static Map<Integer, GiftItem> cache = new HashMap<Integer, GiftItem>();
	

	/**
	 * For example, calling getOrCreate(5) twice creates and stores an item with giftId 5 and makes
	 * it current on the first call, then returns that same instance on the second.
	 */
	public static synchronized GiftItem getOrCreate(Integer key) {
		GiftItem giftItem = null;
		if (cache.containsKey(key)) {
			giftItem = cache.get(key);
		} else {
			current = new GiftItem();
			current.setGiftId(key);
			cache.put(key, current);
			giftItem = current;
		}
		return giftItem;
	}

	public static Map<Integer, GiftItem> getCache() {
		return cache;
	}

	public static void setCache(Map<Integer, GiftItem> cache) {
		GiftItem.cache = cache;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getGiftId() {
		return giftId;
	}

	public void setGiftId(int giftId) {
		this.giftId = giftId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public SoftItem getSoftItem() {
		return softItem;
	}

	public void setSoftItem(SoftItem softItem) {
		this.softItem = softItem;
	}

	public static GiftItem getCurrent() {
		return current;
	}

	public static void setCurrent(GiftItem current) {
		GiftItem.current = current;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int compareTo(Object o) {
		// Orders by name; any argument that is not a GiftItem, null included, yields -1.
		if(o instanceof GiftItem && null != o){
			return this.getName().compareTo(((GiftItem)o).getName());
		}else{
			return -1;
		}
	}
	
	/**
	 * Each unparceled item is a new instance that is never added to the registry, so it is not the
	 * cached object that has the same ID.
	 */
	public static final Parcelable.Creator<GiftItem> CREATOR = new Parcelable.Creator() {
		public GiftItem createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public GiftItem[] newArray(int size) {
			return createArray(size);
		}

		// Reads the int ID and then 13 strings in exactly the order writeToParcel writes them;
		// changing either side alone shifts every later field.
		public GiftItem readFromParcel(Parcel in) {
			GiftItem giftItem = new GiftItem();
			giftItem.setGiftId(in.readInt());
			giftItem.setName(in.readString());
			giftItem.setIconUrl(in.readString());
			giftItem.setPackageName(in.readString());
			giftItem.setVersion(in.readString());
			giftItem.setUpdateTime(in.readString());
			giftItem.setStatus(in.readString());
			giftItem.setPublisher(in.readString());
			giftItem.setAuthor(in.readString());
			giftItem.setPrice(in.readString());
			giftItem.setSubtitle(in.readString());
			giftItem.setCover(in.readString());
			giftItem.setLanguage(in.readString());
			giftItem.setCategory(in.readString());
			return giftItem;
		}

		public GiftItem[] createArray(int size) {
			return new GiftItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// size, downloadUrl, expireTime, summary, remark, icon and softItem are not written, so
		// they come back null after a parcel round trip.
		dest.writeInt(giftId);
		dest.writeString(name);
		dest.writeString(iconUrl);
		dest.writeString(packageName);
		dest.writeString(version);
		dest.writeString(updateTime);
		dest.writeString(status);
		dest.writeString(publisher);
		dest.writeString(author);
		dest.writeString(price);
		dest.writeString(subtitle);
		dest.writeString(cover);
		dest.writeString(language);
		dest.writeString(category);
	}

}
