/*
 * Holds one download's state: its source URL, save location, package and version data, progress,
 * and a status drawn from the STATE_ constants. fromSoftItem builds a waiting task from a market
 * item by copying several item fields. parseSize turns a size label such as "1.5M" into a byte
 * count. DownloadClickListener reads getStatus to choose its action.
 */
package com.evletix.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evletix.model.SoftItem;

public class DownloadTask2 {
	/**
	 * States are numeric strings, so they must be compared with equals. SoftItem.getScore carries
	 * the same values for items.
	 */
	public static final String STATE_IDLE = "0";
	public static final String STATE_DOWNLOAD_FAILED = "1";
	public static final String STATE_WAITING = "2";
	public static final String STATE_DOWNLOADING = "3";
	public static final String STATE_PAUSED = "4";
	public static final String STATE_DOWNLOADED = "5";
	public static final String STATE_INSTALLED = "6";
	public static final String STATE_FAILED = "7";
	public static final String STATE_UNINSTALLED = "8";
	public static final String STATE_UPDATABLE = "9";
	public static final String STATE_INSTALLING = "10";

	private String downloadUrl;// 下载地址
	private String tempPath;
	String extraInfo = "";
	private Bitmap bitmap;
	private Drawable drawable;
	private String packageName;//应用包名
	private String versionName;//版本号
	private String title;// 软件名称
	private Integer versionCode;//版本code
	private String id;//软件ID
	private String iconUrl;
	private String status;
	private String sourceTag;
	private String savePath;//保存目录
	private String signature;
	
	private int errorCode = 0;
	private double progress;//进度
	private double fileSize;//文件大小
	private String summary="";
	/**
	 * Set only for source tag "18", where it records whether the item's signature matches; for
	 * other sources it stays false.
	 */
	private boolean ready;
	
	public String getSavePath() {
		return savePath;
	}
	
	public void setSavePath(String path) {
		savePath = path;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summ) {
		summary = summ;
	}
	
	public double getFileSize() {
		return fileSize;
	}

	public void setFileSize(double size) {
		fileSize = size;
	}
	
	public double getProgress() {
		return progress;
	}

	public void setProgress(double value) {
		progress = value;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean b) {
		ready = b;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extra) {
		extraInfo = extra;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap value) {
		bitmap = value;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable value) {
		drawable = value;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String value) {
		versionName =  value;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String value) {
		downloadUrl = value;
	}

	public String getTempPath() {
		return tempPath;
	}

	public void setTempPath(String value) {
		tempPath = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer value) {
		versionCode = value;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String value) {
		id = value;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String value) {
		packageName = value;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String value) {
		iconUrl = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		status = value;
	}

	public String getSourceTag() {
		return sourceTag;
	}

	public void setSourceTag(String value) {
		sourceTag = value;
	}
	
	public String getSignature() {
		return signature;
	}

	public void setSignature(String value) {
		signature = value;
	}
	
	/**
	 * Maps item fields onto the task. The id comes from item.getVersion(), the key that SoftCache
	 * lookups use. The package name comes from getChannel(), the version name from getDesc(),
	 * extra info from getStatus(), the summary from getUserId() and the signature from getNote().
	 * The status always starts as waiting.
	 */
	public static DownloadTask2 fromSoftItem(SoftItem item, String source,
			String savePath1) {

		DownloadTask2 downloadTask = new DownloadTask2();
		downloadTask.setId(item.getVersion());
		downloadTask.setPackageName(item.getChannel());
		downloadTask.setTitle(item.getAppName());
		downloadTask.setSourceTag(source);
		// The URL is blanked here and later set from item.getSource(), so a null source leaves it
		// null.
		downloadTask.setDownloadUrl("");
		downloadTask.setTempPath("");
		downloadTask.setStatus(DownloadTask2.STATE_WAITING);
		downloadTask.setVersionName(item.getDesc());
		downloadTask.setErrorCode(0);
		downloadTask.setExtraInfo(item.getStatus());
		downloadTask.setSummary(item.getUserId());
		downloadTask.setSignature(item.getNote());
		
		// Without an item version code the field stays null, since it is an Integer.
		if (item.getVersionCode() != null)
			downloadTask.setVersionCode(item.getVersionCode());
		if ("18".equals(downloadTask.getSourceTag())) {
			downloadTask.setReady(item.isSameSignature());
		}
		// The progress field is seeded with the parsed size in bytes; for example, "2M" gives
		// 2097152.
		downloadTask.setProgress(parseSize(item.getSize()));

		downloadTask.setDownloadUrl(item.getSource());
		downloadTask.setSavePath(savePath1);

		return downloadTask;
	}
	
	/**
	 * Example: "1.5MB" is upper-cased, cut at the first M, and gives 1.5 × 1024 × 1024 = 1572864.
	 * "12kb" gives 12288 and "300B" gives 300. Null, or an unparseable string with no unit, gives
	 * 0. Text before a unit that fails to parse throws NumberFormatException, because only the
	 * last branch catches it.
	 */
	public static double parseSize(String size) {
		double d = 0;
		if(size != null) {
			size = size.toUpperCase();
			// M is tested before K and B, so a label ending in "MB" is read as megabytes rather
			// than bytes.
			if (size.contains("M")) {
				d = Double.parseDouble(size.substring(0, size.indexOf("M"))) * 1024 * 1024;
			} else if (size.contains("K")) {
				d = Double.parseDouble(size.substring(0, size.indexOf("K"))) * 1024;
			} else if (size.contains("B")) {
				d = Double.parseDouble(size.substring(0, size.indexOf("B")));
			} else {
				try {
					d = Double.parseDouble(size);
				} catch (Exception e) {
				}
			}
		}
		return d;
	}
}
