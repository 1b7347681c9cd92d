package com.evletix.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app of the market: a server list item, an installed app or a download row. One item is kept
 * per id (see obtain), and equality follows that id. Writers and readers use different names for
 * the same slots; the comment on each field gives the server key or the other names.
 */
public class SoftItem implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private static Map<String, SoftItem> cache = new HashMap<String, SoftItem>();

	private String id; // key given to obtain, read as getName
	private String version; // product id
	private String channel; // package name ("apkname")
	private String packageName;
	private String appName;
	private String desc; // icon url ("iconurl"), also read as getIconUrl
	private String score; // download state, also read as getDownloadStatus
	private String status = ""; // extra info (none: ""); APK path of an installed app (setApkPath)
	private String userId; // market type ("markettype")
	private String note; // official mark url ("officalurl")
	private String size; // also set as setSizeKb for installed apps
	private String source; // download url
	private String updateInfo; // version name, also set and read as versionName
	private Integer versionCode;
	private String filePath; // new version of an update
	private String signatureMd5; // "signmd5", set as setChangelog
	private String iconUrlLarge; // product type ("producttype"), also read as getAppType
	private List<SoftItem> relatedItems; // reader list of type "21", also read as getAppList
	private String address; // PK client name ("pkclientname")
	private String region; // "showname"
	private String email; // PK mall id ("pkmallid"), read as getSoftId
	private String phone; // PK product id ("pkproductid"), read as getSequence
	private String nickname; // "mallname", read as getMallName
	private String avatarUrl; // "mallid"
	private String votes; // "partakenum", read as getParticipantCount and getVotes
	private String permissions; // "score"
	private String shortName; // "isother", read as getSummary
	private String price; // downloads ("hits")
	private String commentCount; // "commentcount", set as setScreenshots
	private String screenshots; // screenshot urls ("imgsurl"), set as setReleaseDate
	private String author; // read as getPreviewUrl
	private String categoryId; // update time ("updatetime")
	private String deviceInfo; // "features"
	private String sortKey; // "noveliconimg"
	private String md5; // "isplugin"
	private String keywords; // "memo"
	private String flag; // "shortmemo"
	private String buildNumber; // "enterparam"
	private String installUrl; // star rating ("star")
	private String tagline;
	private String signature;
	private String downloadCount;
	private String updateMark;
	private String coverUrl;
	private String categoryName;
	private boolean enabled; // signature matches the installed copy
	private boolean userApp; // installed by the user, read as isSelected
	private transient Drawable icon;

	/**
	 * Hands out one item per id (the product id); the same id always gives the same object.
	 */
	public static synchronized SoftItem obtain(String id) {
		SoftItem item = cache.get(id);
		if (item == null) {
			item = new SoftItem();
			item.id = id;
			item.version = id;
			cache.put(id, item);
		}
		return item;
	}

	public String getName() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconUrl() {
		return desc;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getDownloadStatus() {
		return score;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setApkPath(String apkPath) {
		this.status = apkPath;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setSizeKb(String sizeKb) {
		this.size = sizeKb;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}

	public String getVersionName() {
		return updateInfo;
	}

	public void setVersionName(String versionName) {
		this.updateInfo = versionName;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSignatureMd5() {
		return signatureMd5;
	}

	public void setChangelog(String changelog) {
		this.signatureMd5 = changelog;
	}

	public String getIconUrlLarge() {
		return iconUrlLarge;
	}

	public void setIconUrlLarge(String iconUrlLarge) {
		this.iconUrlLarge = iconUrlLarge;
	}

	public String getAppType() {
		return iconUrlLarge;
	}

	public List<SoftItem> getRelatedItems() {
		return relatedItems;
	}

	public void setRelatedItems(List<SoftItem> relatedItems) {
		this.relatedItems = relatedItems;
	}

	public List<SoftItem> getAppList() {
		return relatedItems;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSoftId() {
		return email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSequence() {
		return phone;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMallName() {
		return nickname;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setParticipantCount(String count) {
		this.votes = count;
	}

	public int getParticipantCount() {
		return getVotes();
	}

	public void setVotes(String votes) {
		this.votes = votes;
	}

	// a missing or non-numeric count counts as 0
	public int getVotes() {
		try {
			return Integer.parseInt(votes);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getSummary() {
		return shortName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setScreenshots(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setReleaseDate(String screenshots) {
		this.screenshots = screenshots;
	}

	public String getScreenshots() {
		return screenshots;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPreviewUrl() {
		return author;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getSignature() {
		return signature;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public String getUpdateMark() {
		return updateMark;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSameSignature() {
		return enabled;
	}

	public void setUserApp(boolean userApp) {
		this.userApp = userApp;
	}

	public boolean isSelected() {
		return userApp;
	}

	public Drawable getIconDrawable() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	// items without an id (installed apps) are equal only to themselves
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return id != null && o instanceof SoftItem && id.equals(((SoftItem) o).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// The icon drawable is not written. An item with an id comes back as the one item for that id.
	public static final Parcelable.Creator<SoftItem> CREATOR = new Parcelable.Creator<SoftItem>() {
		public SoftItem createFromParcel(Parcel in) {
			String id = in.readString();
			SoftItem item = id != null ? obtain(id) : new SoftItem();
			item.version = in.readString();
			item.channel = in.readString();
			item.packageName = in.readString();
			item.appName = in.readString();
			item.desc = in.readString();
			item.score = in.readString();
			item.status = in.readString();
			item.userId = in.readString();
			item.note = in.readString();
			item.size = in.readString();
			item.source = in.readString();
			item.updateInfo = in.readString();
			item.versionCode = (Integer) in.readValue(Integer.class.getClassLoader());
			item.filePath = in.readString();
			item.signatureMd5 = in.readString();
			item.iconUrlLarge = in.readString();
			item.relatedItems = in.createTypedArrayList(CREATOR);
			item.address = in.readString();
			item.region = in.readString();
			item.email = in.readString();
			item.phone = in.readString();
			item.nickname = in.readString();
			item.avatarUrl = in.readString();
			item.votes = in.readString();
			item.permissions = in.readString();
			item.shortName = in.readString();
			item.price = in.readString();
			item.commentCount = in.readString();
			item.screenshots = in.readString();
			item.author = in.readString();
			item.categoryId = in.readString();
			item.deviceInfo = in.readString();
			item.sortKey = in.readString();
			item.md5 = in.readString();
			item.keywords = in.readString();
			item.flag = in.readString();
			item.buildNumber = in.readString();
			item.installUrl = in.readString();
			item.tagline = in.readString();
			item.enabled = in.readInt() != 0;
			item.userApp = in.readInt() != 0;
			return item;
		}

		public SoftItem[] newArray(int size) {
			return new SoftItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(version);
		dest.writeString(channel);
		dest.writeString(packageName);
		dest.writeString(appName);
		dest.writeString(desc);
		dest.writeString(score);
		dest.writeString(status);
		dest.writeString(userId);
		dest.writeString(note);
		dest.writeString(size);
		dest.writeString(source);
		dest.writeString(updateInfo);
		dest.writeValue(versionCode);
		dest.writeString(filePath);
		dest.writeString(signatureMd5);
		dest.writeString(iconUrlLarge);
		dest.writeTypedList(relatedItems);
		dest.writeString(address);
		dest.writeString(region);
		dest.writeString(email);
		dest.writeString(phone);
		dest.writeString(nickname);
		dest.writeString(avatarUrl);
		dest.writeString(votes);
		dest.writeString(permissions);
		dest.writeString(shortName);
		dest.writeString(price);
		dest.writeString(commentCount);
		dest.writeString(screenshots);
		dest.writeString(author);
		dest.writeString(categoryId);
		dest.writeString(deviceInfo);
		dest.writeString(sortKey);
		dest.writeString(md5);
		dest.writeString(keywords);
		dest.writeString(flag);
		dest.writeString(buildNumber);
		dest.writeString(installUrl);
		dest.writeString(tagline);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(userApp ? 1 : 0);
	}
}
