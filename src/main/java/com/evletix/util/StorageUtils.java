/*
 * Reports free and total space for external storage and the internal data directory, and formats
 * byte counts as short strings. Each size is the block size times the block count taken from
 * StatFs. The Mounted variants check the storage state first and return INVALID_SIZE when external
 * storage is not mounted; the other external methods query the path without that check.
 */
package com.evletix.util;

import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;

/**
 * 存储卡操作类，获取SD卡和内部存储的可用空间、总空间等信息
 * 
 */
public class StorageUtils {

	/**
	 * Returned by the Mounted methods when external storage is not mounted.
	 */
	static final int INVALID_SIZE = -1;

	/**
	 * 判断是否有存储卡
	 * 
	 * @return true则有存储卡mount，存储卡可读；否则无存储卡
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 小于1024时返回"0"
	 */
	public static String formatSize(long size) {
		float v = (float) size * 1f;
		boolean fg = v < 1024;
		String unit = null;
		if (fg == false) {

			unit = "K"; // 大于1024单位为K
			v = v / 1024;
			if (v >= 1024) { // 大于1024*1024单位为M
				unit = "M";
				v = v / 1024;
			}
			if (v >= 1024) { // 大于1024*1024*1024单位为G
				unit = "G";
				v = v / 1024;
			}
		}
		DecimalFormat df = new DecimalFormat(".0");

		// Sizes below 1024 leave unit null, so the result is "0" rather than a byte count.
		return unit == null ? "0" : df.format(v) + unit;
	}

	@SuppressWarnings("deprecation")
	public static long getMountedExternalAvailableSize() {
		long externalAvailableSize;
		if (isExternalStorageMounted()) {
			StatFs fsStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			int blockSize = fsStat.getBlockSize();
			// The block count is cast to long before the multiply, so large volumes do not
			// overflow int; 1000000 blocks of 4096 bytes is about 4.1e9, which is above the int
			// maximum.
			externalAvailableSize = (long) fsStat.getAvailableBlocks() * blockSize;
		} else {
			externalAvailableSize = INVALID_SIZE;
		}
		return externalAvailableSize;
	}

	@SuppressWarnings("deprecation")
	public static long getDataAvailableSize() {
		StatFs fsStat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) fsStat.getBlockSize() * fsStat.getAvailableBlocks();
	}

	@SuppressWarnings("deprecation")
	public static long getExternalTotalSize() {
		StatFs fsStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		int blockSize = fsStat.getBlockSize();
		return (long) fsStat.getBlockCount() * blockSize;

	}

	@SuppressWarnings("deprecation")
	public static long getExternalAvailableSize() {
		StatFs fsStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long) fsStat.getBlockSize() * fsStat.getAvailableBlocks();

	}

	@SuppressWarnings("deprecation")
	public static long getMountedExternalTotalSize() {
		long externalAvailableSize;
		if (isExternalStorageMounted()) {
			StatFs fsStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			int blockSize = fsStat.getBlockSize();
			externalAvailableSize = (long) fsStat.getBlockCount() * blockSize;
		} else {
			externalAvailableSize = INVALID_SIZE;
		}
		return externalAvailableSize;
	}

	@SuppressWarnings("deprecation")
	public static long getDataTotalSize() {
		StatFs fsStat = new StatFs(Environment.getDataDirectory().getPath());
		int blockSize = fsStat.getBlockSize();
		return (long) fsStat.getBlockCount() * blockSize;

	}
}
