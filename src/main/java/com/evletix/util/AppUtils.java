/*
 * Static helpers for an Android app-market client. They cover main-thread toasts, storage checks
 * that choose between external-storage directories and the app's internal files directory,
 * downsampled bitmap loading, and package-manager queries that fill SoftCache with installed apps.
 * They also check APK files and versions for self-update, route ad clicks to activities by jump
 * type, and report user tasks. Task reporting shares state through MyApp statics: checkTaskDone
 * recomputes MyApp.counter before calling uploadTaskAsync, and the main-thread callback in
 * uploadTask compares that counter with MyApp.itemFlags.size() before marking task "1" done.
 */
package com.evletix.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evletix.R;
import com.evletix.activity.AdSoftListActivity;
import com.evletix.activity.AdWallpagerListActivity;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.activity.SortDetailOnAdActivity;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.activity.VersionUpdateDialogActivity;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.application.MyApp;
import com.evletix.download.FileDao;
import com.evletix.download.RnumStore;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.model.ActivityStarter;
import com.evletix.model.AppInfo;
import com.evletix.model.AppInfo2;
import com.evletix.model.ConfigInfo;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.model.AppItem;
import com.evletix.model.Toggle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the only mutable fields are the two cached toasts.
 */
public class AppUtils {

    /**
     * Shared by every showToast call, so a new message replaces the text of the existing toast
     * instead of queueing another one; it is only touched inside the Runnable posted to the main
     * handler.
     */
    private static Toast sToast;
    /**
     * Holds the most recent reward toast; showTaskDoneToast replaces it with a new instance on
     * each call.
     */
    private static Toast rewardToast;
	
	//弹出提示信息
    public static void showToast(final Context context, final String message) {
    	// Posting to MyApp.mainHandler lets worker threads call this, as uploadTask's failure path
    	// does, because a Toast must be created and shown on a looper thread.
    	MyApp.mainHandler.post(new Runnable() {
			@Override
			public void run() {
		        // The toast is built with the context of the first caller; later calls only swap
		        // the text and show it again.
		        if (sToast == null) {
		        	sToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		        } else {
		        	sToast.setText(message);
		        }
		        sToast.show();
			}
		});
    }
	
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. All four thresholds hold this same value, so each space
     * check in this class compares against a 20 MB floor.
     */
    public static final int MIN_FREE_SPACE = 20 * 1024 * 1024;
    public static final int MIN_FREE_SPACE_SD = 20 * 1024 * 1024;
    public static final int MIN_FREE_SPACE_INTERNAL = 20 * 1024 * 1024;
    public static final int MIN_FREE_SPACE_CACHE = 20 * 1024 * 1024;
    
    /**
     * 判断内置可用空间是否达到界限值
     * */
    public static boolean isInternalStorageLow() {
    	// True when StorageUtils reports under 20 MB free on the data partition, whatever the
    	// state of external storage.
    	return StorageUtils.getDataAvailableSize() < MIN_FREE_SPACE;
    }
	
    public static void installApk(Context context, String filePath) 
    {
    	// The internal files directory and the APK are both made world-readable so the system
    	// installer, which runs as another process, can open a file kept in this app's private
    	// data directory.
    	makeWorldReadable("/data/data/com.evletix/files/");
    	makeWorldReadable(filePath);
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context passed in may be an application or service
        // context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The archive MIME type routes the VIEW intent to the system package installer.
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    /**
     * 判断当前Activity是否处于顶层
     * */
    public static boolean isTopActivity(Context context, String className) {
    	ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks lists tasks most recent first, so index 0 holds the foreground task and
		// its top activity.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
		if (runningTaskInfos.size() > 0) {
			// getShortClassName drops the package prefix when the class lives under the app's
			// package, so className must be given in that form, for example
			// ".activity.SoftInfoActivity".
			return className.equals(runningTaskInfos.get(0).topActivity.getShortClassName());
		}
		return false;
    }
    
    /**
     * Returns 1 when an su binary exists at either of the two checked system paths, otherwise 0;
     * an exception during the check is logged and counts as not rooted.
     */
    public static int isDeviceRooted(){
    	boolean flag=false;  
        try {  
            if (new File("/system/bin/su").exists()  
                    || new File("/system/xbin/su").exists()) {  
                flag = true;  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        if(!flag){
        	return 0;
        }else{
        	return 1;
        } 
    }
    
	//格式化日期(到时分秒)
	public static String formatDateTime(Date date) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe; the
		// pattern gives 24-hour time with seconds, 19 characters in all.
		SimpleDateFormat bartDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return bartDateFormat.format(date);
	}
	
	/**
	 * 根据传过来的日期，格式"yyyy-MM-dd HH:mm"化日期
	 * */
	public static String formatDateMinute(Date date) {
		// Same pattern as formatDateTime without the seconds field.
		SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return bartDateFormat.format(date);
	}
	
	/**
	 * 判断是否有足够的存储空间用于存放数据
	 * @return
	 */
	public static boolean hasEnoughStorage(){
		// Without a mounted card, only the data partition counts, and under 20 MB there means not
		// enough.
		if(StorageUtils.getDataAvailableSize()<MIN_FREE_SPACE && !isSdCardMounted()){
            return false;
		}
		// With a card mounted, storage is short only when both the card and the data partition are
		// under 20 MB; room on either one returns true.
		if(isSdCardMounted() && StorageUtils.getExternalAvailableSize()<MIN_FREE_SPACE && StorageUtils.getDataAvailableSize()<MIN_FREE_SPACE){
			return false;
		}
		return true;
	}
	
	/**
	 * 判断SD卡是否可用
	 * @return
	 */
	public static boolean isSdCardMounted(){
		boolean usedSD = false;
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	usedSD = true;
        }
        return usedSD;
	}
	
	/**
     * 加载图标，对大图标进行取样
     */
    public static Bitmap loadBitmap(String filename) {
    	// The path depends on card state: MarketApi.IMAGE_CACHE_DIR with a card mounted, else the
    	// internal files directory, which is created and made world-readable on first use.
    	String filePath = null;
		if (isSdCardMounted()) {
			filePath = MarketApi.IMAGE_CACHE_DIR + filename;
		} else {
			filePath = "/data/data/com.evletix/files/" + filename;
			File cdir = new File("/data/data/com.evletix/files/");
			if (!cdir.exists()) {
				cdir.mkdirs();
				makeWorldReadable(cdir.getAbsolutePath());
			}
		}
		    	
		Bitmap bitmap = null;
		File file = new File(filePath);
		// A missing file or any decode failure returns null; passing -1, -1 makes decodeBitmapFile
		// use its 300x400 default target.
		if (file.exists()) {
			try {
				bitmap = decodeBitmapFile(filePath, -1, -1);
			} catch (Exception e) {
			}
		}
		return bitmap;
    }
    
    /**
     * Same location rules as loadBitmap, but the caller picks the target box used for
     * downsampling.
     */
    public static Bitmap loadBitmapSized(String filename, int sizeWidth, int sizeHeight) {
    	String filePath = null;
		if (isSdCardMounted()) {
			filePath = MarketApi.IMAGE_CACHE_DIR + filename;
			File file = new File(MarketApi.IMAGE_CACHE_DIR);
		} else {
			filePath = "/data/data/com.evletix/files/" + filename;
			File cdir = new File("/data/data/com.evletix/files/");
			if (!cdir.exists()) {
				cdir.mkdirs();
				makeWorldReadable(cdir.getAbsolutePath());
			}
		}

    	Bitmap bitmap = null;
    	File file = new File(filePath);
    	if (file.exists()) {
    		try {
    			bitmap = decodeBitmapFile(filePath, sizeWidth, sizeHeight);
    		} catch (Exception e) {
    		}
    	}
    	return bitmap;
    }

    //根据文件获取缩放图片(二进制压缩)
    public static Bitmap decodeBitmapFile(String filePath, int sizeWidth, int sizeHeight) {
    	Bitmap bitmap = null;
    	File file = new File(filePath);
		if (file.exists()) {
			// If either dimension is -1, both are replaced, so a request such as (-1, 200) still
			// decodes against 300x400.
			if (-1 == sizeWidth || -1 == sizeHeight) {
				sizeWidth = 300;
				sizeHeight = 400;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode pass with inJustDecodeBounds only fills outWidth and outHeight
			// without allocating pixels, so the sample size is known before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inSampleSize = calculateInSampleSize(options, sizeWidth, sizeHeight);
			options.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving memory at the
			// cost of any alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// inPurgeable and inInputShareable are deprecated hints that let older platforms
			// reclaim the pixel memory; newer platforms ignore them.
			options.inPurgeable = true;
			options.inInputShareable = true;

			try {
				bitmap = BitmapFactory.decodeFile(filePath, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
    }
    
    /**
     * Takes the smaller of the two rounded-up ratios, so at least one side of the result stays at
     * or above the target. For 1000x500 against 300x400, heightRatio = ceil(1.25) = 2 and
     * widthRatio = ceil(3.33) = 4, giving 2 and a 500x250 bitmap. The decoder rounds a value such
     * as 3 down to the nearest power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	int inSampleSize = 1;

    	if (height > reqHeight || width > reqWidth) {
    		final int heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
    		final int widthRatio = (int) Math.ceil((float) width / (float) reqWidth);
    		inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    	}
    	// If the bounds pass failed, outWidth and outHeight are -1 and the size stays 1; a
    	// negative target other than -1 gives a negative ratio, which this clamps to 1.
    	return inSampleSize <= 0 ? 1 : inSampleSize;
    }
	
	/**
	 * 优先从SD卡壁纸目录加载，否则从内置壁纸目录加载
	 * */
	public static Bitmap loadWallpaper(String filename) {
		String path = null;
		File cDir = null;
		// With a card mounted and its wallpaper directory present, the result of the card decode
		// is returned even when the file is missing there, so the internal directory is only tried
		// without a card or without that directory.
		if (isSdCardMounted()) {
			path = MarketApi.WALLPAPER_DIR + filename;
			cDir = new File(MarketApi.WALLPAPER_DIR);
		}
		if (cDir != null && cDir.exists()) {
			try {
				return BitmapFactory.decodeFile(path);
			} catch (Exception e) {
			}
		}
		
		Bitmap bitmap = null;
		String internalPath = "/data/data/com.evletix/wallpaper/" + filename;
		// The internal wallpaper directory is created and made world-readable even on this read
		// path.
		File internalDir = new File("/data/data/com.evletix/wallpaper/");
		if (!internalDir.exists())	{
			internalDir.mkdirs();
			makeWorldReadable(internalDir.getAbsolutePath());
		}
		if (internalDir.exists()) {
			try {
				// The wallpaper is decoded at full size with no sampling, unlike loadBitmap.
				bitmap = BitmapFactory.decodeFile(internalPath);
			} catch (Exception e) {
			}
		}
		return bitmap;
	}
	
	public static boolean wallpaperExists(String filename) {
		String path = null;
		File cDir = null;
		// Only the location chosen by the card state is checked, so a file kept internally is not
		// found while a card is mounted, although loadWallpaper can still fall back to it.
		if (isSdCardMounted()) {
			path = MarketApi.WALLPAPER_DIR + filename;
			cDir = new File(MarketApi.WALLPAPER_DIR);
		} else {
			path = "/data/data/com.evletix/wallpaper/" + filename;
			cDir = new File("/data/data/com.evletix/wallpaper/");
			if (!cDir.exists()) {
				cDir.mkdirs();
				makeWorldReadable(cDir.getAbsolutePath());
			}
		}
		
		boolean flag = false;
		if (cDir.exists()) {
			File file = new File(path);
			if (file.exists()) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 获取壁纸目录中的图片文件
	 * */
	public static void listWallpapers(List<String> paths) {
		File path = null;
		if (isSdCardMounted()) {
			path = new File(MarketApi.WALLPAPER_DIR);
		} else {
			path = new File("/data/data/com.evletix/wallpaper/");
			if (!path.exists()) {
				path.mkdirs();
				makeWorldReadable(path.getAbsolutePath());
			}
		}
		
		if (path.exists()) {
			try {
				File[] files = null;
				if (path.isDirectory()) {
					files = path.listFiles();
					// A null or empty listing leaves the list unchanged.
					if (files == null || files.length == 0) {
						return;
					} else {
						for (int i = 0; i < files.length; i++) {
							File file = files[i];
							if (isImageFile(file)) {
								paths.add(file.getPath());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 判断是否为图片文件
	 * */
	private static boolean isImageFile(File file) {
		String path = file.getName();
		// The extension is the text after the last dot, lowercased, so "Photo.JPG" gives "jpg" and
		// "a.tar.png" gives "png"; a name with no dot is compared whole.
		String prefix = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
		if (prefix.equals("jpg") || prefix.equals("png") || prefix.equals("jpeg") || prefix.equals("bmp")) {
			return true;
		}
		return false;
	}
	
	/**
	 * exec starts chmod 777 (read, write and execute for everyone) as a separate process and
	 * returns without waiting, so the mode may change after this method returns.
	 */
	public static void makeWorldWritable(String path) {
        String cmd = null;
        try {
        	cmd = "chmod 777 " + path;
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	public static void makeReadable(String path) {
        String cmd = null;
        try {
        	// Mode 644 gives the owner read and write, and everyone else read only; like
        	// makeWorldWritable, it does not wait for the process.
        	cmd = "chmod 644 " + path;
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Uses File permission setters instead of a process. Write is first removed for everyone and
	 * then granted back to the owner only, and read is granted to everyone. Directories also get
	 * execute for everyone so other processes can traverse them. Each setter changes only its own
	 * bits, and the boolean results are ignored.
	 */
	public static void makeWorldReadable(String path) {
		File file = new File(path);
		file.setWritable(false, false);
		file.setWritable(true, true);
		file.setReadable(true, false);
		if (file.isDirectory()) {
			file.setExecutable(true, false);
		}
	}
	
	public static int randomInRange(int min, int max) {
		// Math.random() lies in [0, 1), so rounding makes both ends reachable but half as likely.
		// For min 1 and max 3, 1 and 3 each come up 25% of the time and 2 comes up 50%.
		return (int)Math.round(Math.random() * (max - min) + min);
	}
	
	public static RandomAccessFile createFile(String path, boolean deleteExisting) {
		try {
			File file = new File(path);
			// With deleteExisting false, createNewFile leaves an existing file alone, and "rw"
			// mode opens it without truncating, so the old bytes stay.
			if (file.exists() && deleteExisting) {
				file.delete();
			}
			file.createNewFile();
			return new RandomAccessFile(file, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any I/O failure, such as a missing parent directory, is logged and gives null, so
		// callers must check for null.
		return null;
	}
	
	/**
	 * 判断文件是否存在
	 * */
	public static boolean fileExists(String filePath) {
		// A null path or an exception during the existence check gives false.
		boolean flag = false;
		if (filePath != null) {
			try {
				flag = new File(filePath).exists();
			} catch (Exception e) {
			}
		}
		return flag;
	}
	
    /**
     * 将Bitmap转换成流类型
     */
    public static InputStream bitmapToStream(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so compress ignores the quality value for this format; the encoded
        // image is held in memory by the output buffer and again by the copied byte array.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
        return new ByteArrayInputStream(stream.toByteArray());
    }
	
	/**
	 * Key material for both DES methods; DESKeySpec reads the first 8 bytes of getBytes(), which
	 * uses the platform default charset, and rejects fewer than 8 bytes.
	 */
	private static String DES_KEY = "CHANGEME";
	
	/**
	 * 加密
	 * */
	public static byte[] encryptDes(byte[] originalByte) {
		byte[] resultByte = null;
		SecureRandom secureRandom = new SecureRandom();
		try {
			DESKeySpec desKeySpec = new DESKeySpec(DES_KEY.getBytes());
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			// "DES" with no mode or padding leaves both to the provider default, and decryptDes
			// must use the same string to read the output back.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, secureRandom);
			resultByte = cipher.doFinal(originalByte);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return resultByte;
	}

	/**
	 * 解密
	 */
	public static byte[] decryptDes(byte[] cryptData) {
		byte[] resultByte = null;
		SecureRandom secureRandom = new SecureRandom();
		try {
			DESKeySpec desKeySpec = new DESKeySpec(DES_KEY.getBytes());
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, secureRandom);
			resultByte = cipher.doFinal(cryptData);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultByte;
	}
	
	/**
	 * 获取当前设备号
	 * @param context
	 * @return
	 */
	public static String getDeviceNumber(Context context){
		// Looks in three places in order: the "rnum" preference, then the copy from RnumStore,
		// then a fresh random value; nextInt(10000) returns 0 to 9999, so the result is a decimal
		// string from 1 to 10000.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceNum = pref.getString("rnum", null);
		if(deviceNum == null){
			deviceNum = RnumStore.getLastRnum();
			if(deviceNum == null){
				Random random = new Random();
				deviceNum = "" + (random.nextInt(10000) + 1);
			}
		}
		
		// Saved on every call, even when the value came from preferences, so a value found only in
		// the file is copied back into preferences and a fresh random value is kept for later
		// calls.
		saveDeviceNumber(context, deviceNum);
		return deviceNum;
	}
	
	/**
	 * Each inner save catches its own exceptions, so a failed preference write does not stop the
	 * file write.
	 */
	public static void saveDeviceNumber(Context context, String deviceNum) {
		try{
			savePreferenceNumber(context, deviceNum);
			saveNumberToFile(context, deviceNum);
		}catch (Exception e) { 
			
		}
	}
	
	public static void savePreferenceNumber(Context context, String deviceNum) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// commit() writes synchronously and blocks the calling thread until the write
			// finishes.
			pref.edit().putString("rnum", deviceNum).commit();
		} catch (Exception e) {
		}
	}
	
	public static void saveNumberToFile(Context mContext, String deviceNum) {
		try {
			RnumStore.saveRnum(deviceNum);
		} catch (Exception e) {
		}
	}
		
	/**
	 * The file size is added to the free space before the 20 MB comparison. With 15 MB free on the
	 * card and a 10 MB file, the sum is 25 MB and the card's download directory is chosen. Returns
	 * null when neither location passes.
	 */
	public static String getFreeDownloadDir(long fileSize) {
		String filePath = null;
		if (StorageUtils.getExternalAvailableSize() + fileSize > MIN_FREE_SPACE_SD && isSdCardMounted()) {
			filePath = MarketApi.DOWNLOAD_DIR;
		} else if (StorageUtils.getDataAvailableSize() + fileSize > MIN_FREE_SPACE_INTERNAL) {
			filePath = "/data/data/com.evletix/files/";
		}
		return filePath;
	}
	
	/**
	* 判断下载路径是否有足够的空间
	* */
	public static boolean hasSpaceForSdPath(String filepath,long downloadSize){
		// The path prefix selects which partition is checked: the card download directory needs a
		// mounted card and passing card space, and the internal files directory needs passing data
		// space; any other prefix is false, and a null path throws.
		return ( filepath.startsWith(MarketApi.DOWNLOAD_DIR)
				   && (StorageUtils.getExternalAvailableSize() + downloadSize) > MIN_FREE_SPACE_SD && isSdCardMounted())
				   || ( filepath.startsWith("/data/data/com.evletix/files/")
				   && StorageUtils.getDataAvailableSize() + downloadSize > MIN_FREE_SPACE_INTERNAL);
	}
	
	/***
	 * 判断更新包路径是否有足够的空间
	 * */
	public static boolean hasSpaceForInternalPath(String filepath,long downloadSize){
		// Same rule as hasSpaceForSdPath, except the card branch matches MarketApi.APP_UPDATE_DIR,
		// the directory getFreeStoreDir hands out.
		return (filepath.startsWith(MarketApi.APP_UPDATE_DIR)
				&& StorageUtils.getExternalAvailableSize() + downloadSize > MIN_FREE_SPACE_SD
					&& isSdCardMounted())
					|| (filepath.startsWith("/data/data/com.evletix/files/")
					&& StorageUtils.getDataAvailableSize()
					+ downloadSize > MIN_FREE_SPACE_INTERNAL);
	}
	
	/**
	 * 查看下载目录，在SD卡和内置空间进行查找
	 * */
	public static String findDownloadedApk(Context context, String favFileName) 
	{
	    String filename = null;
	    // The card download directory is checked first even when no card is mounted, in which case
	    // exists() simply returns false.
	    File dest = new File(MarketApi.DOWNLOAD_DIR + favFileName);
	    if (dest.exists()) {
	        filename = MarketApi.DOWNLOAD_DIR + favFileName; 
	    } else {
	        dest = new File("/data/data/com.evletix/files/" + favFileName);
	        if(dest.exists()) {
	            filename = "/data/data/com.evletix/files/" + favFileName;
	        }
	    }
	    
	    //判断获取的APK文件是否完整
	    if (filename != null) {
	    	PackageManager pm = context.getPackageManager();
	        // getPackageArchiveInfo returns null for a file it cannot parse, such as a partly
	        // downloaded APK. That file is deleted and null returned so the caller downloads
	        // again; dest always points at the path that was found.
	        PackageInfo packageInfo = pm.getPackageArchiveInfo(filename, PackageManager.GET_ACTIVITIES);
	        if(packageInfo == null) {
	        	dest.delete();
	            filename = null;
	        }
	    }
	    return filename;
	}
	
	/**
	 * 根据包名获取应用icon
	 * @param pkgName
	 * @return
	 */
	public static Drawable getAppIcon(String pkgName){
		// Scans the full installed-package list for a matching package name; returns null when
		// nothing matches.
		PackageManager pkManager = MyApp.getInstance().getPackageManager();
		List<PackageInfo> appLists = pkManager.getInstalledPackages(0);
		for(int i=0;i<appLists.size();i++){
			if(pkgName.equals(appLists.get(i).packageName)){
				return appLists.get(i).applicationInfo.loadIcon(pkManager);
			}
		}
		return null;
	}
	
	//B转为M
	public static double bytesToMegabytes(double bytes, int scale) {
		// Divides by 1,048,576 and rounds half-up to scale decimals, so 1,500,000 bytes at scale 2
		// is 1.4305... and becomes 1.43.
		BigDecimal bd = new BigDecimal(bytes / 1024 / 1024);
		return bd.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	/**
	 * 启动应用
	 * @param pkgName
	 * @throws PackageManager.NameNotFoundException
	 */
	public static void launchApp(String pkgName) throws PackageManager.NameNotFoundException{
		PackageManager pm = MyApp.getInstance().getPackageManager();
		// getPackageInfo itself throws NameNotFoundException for an unknown package; the null
		// check is a second guard.
		PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);

		if (packageInfo == null) {
			throw new PackageManager.NameNotFoundException();
		}

		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageInfo.packageName);
		Logger.logDebug("toolstartapp", "packageInfo.packageName="+ packageInfo.packageName);
		// Finds the package's launcher activities and starts only the first one returned; a
		// package with none is not launched and no error is raised.
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(resolveIntent, 0);
		Logger.logDebug("toolstartapp", "resolveInfoList.size()="+ resolveInfoList.size());
		Iterator<ResolveInfo> it = resolveInfoList.iterator();
		ResolveInfo resolveInfo = it.hasNext() ? it.next() : null;

		if (resolveInfo != null) {
			String pckageName = resolveInfo.activityInfo.packageName;
			String className = resolveInfo.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(pckageName, className);
			// NEW_TASK is needed because the start goes through the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(cn);
			MyApp.getInstance().startActivity(intent);
		}
	}
	
	public static void uninstallApp(Context mContext, String mPackageName) {
		Uri packageUri = Uri.parse("package:" + mPackageName);
		// No NEW_TASK flag is added, so mContext must be an Activity for startActivity to succeed.
		mContext.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
	}
	
	/**
	 * 加载和扫描已经安装好的应用
	 * */
	public static void loadInstalledSoftItems() {
		// Rebuilds SoftCache.softItems from scratch, keyed by package name, which is stored in the
		// channel field.
		SoftCache.getInstance(MyApp.getInstance()).softItems.clear();
		PackageManager pkm = MyApp.getInstance().getPackageManager();
		
		List<PackageInfo> packageinfos = new ArrayList<PackageInfo>();
		if (pkm != null && pkm.getInstalledPackages(0) != null) {
			packageinfos = pkm.getInstalledPackages(0);
		}

		for (int i = 0; i < packageinfos.size(); i++) {
			PackageInfo packageInfo_i = packageinfos.get(i);
			SoftItem si = new SoftItem();

			try {
				si.setAppName(packageInfo_i.applicationInfo.loadLabel(pkm).toString());
				// The app's own package is skipped with continue, so it never enters the installed
				// list.
				if(!"com.evletix".equals(packageInfo_i.packageName))	{
					si.setPackageName(packageInfo_i.packageName);
					si.setChannel(packageInfo_i.packageName);
					si.setVersionCode(packageInfo_i.versionCode);
					si.setVersionName(packageInfo_i.versionName);
					
					Logger.logDebug("icon", "packageInfo.applicationInfo.loadLabel(pkm).toString(): " + packageInfo_i.applicationInfo.loadLabel(pkm).toString() + "       packageInfo.applicationInfo.icon:" + packageInfo_i.applicationInfo.icon);
					// The size in KB uses integer division of the APK file length, so 3,145,728
					// bytes gives "3072".
					si.setSizeKb(""+ getFileSize(packageInfo_i.applicationInfo.publicSourceDir) / 1024);
					si.setApkPath(packageInfo_i.applicationInfo.publicSourceDir);
				}else {
					continue;
				}
				
			} catch (Exception e) {
				// The exception is logged and the partly filled item is still handled below; if
				// setChannel was never reached, it is stored under a null key.
				e.printStackTrace();
			}

			Logger.logDebug("yumldd", "si.getPackageName():__ " + si.getChannel());
			Logger.logDebug("gbins", TextUtils.isEmpty(si.getAppName()) ? "": si.getAppName() + " "+ (packageInfo_i.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM));
			// Apps without FLAG_SYSTEM are marked as user apps and have apkPath cleared, so only
			// system apps keep the path to their installed APK.
			if ((packageInfo_i.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				si.setUserApp(true);
				si.setApkPath("");
			}

			if(!"com.evletix".equals(si.getChannel()))
				SoftCache.getInstance(MyApp.getInstance()).softItems.put(si.getChannel(), si);
		}
	}
	
	/**
	 * 获取已经安装好的应用信息
	 * @param mContext
	 * @return
	 */
	public static HashMap<String, SoftItem> getSoftItemMap(Context mContext){
		// Clears SoftCache's status-6 ids and item map, asks it to request the install list again,
		// then returns the static map itself through a raw cast, so callers see any later changes
		// to it.
		SoftCache.getInstance(mContext).clearStatus6Ids();
		SoftCache.getInstance(mContext).clearSoftItems();
		SoftCache.requestInstallList();
		return (HashMap) SoftCache.softItems;
	}
	
	/**
	 * 加载应用信息
	 * @param pack
	 * @return
	 */
	public static SoftItem getSoftItem(String pack) {
		// Returns null for the app's own package or for a name the package manager does not know;
		// unlike loadInstalledSoftItems, it sets the icon and leaves apkPath unset.
		SoftItem si = new SoftItem();
		PackageManager pkm = MyApp.getInstance().getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pkm.getPackageInfo(pack, 0);
			si.setAppName(packageInfo.applicationInfo.loadLabel(pkm).toString());
			
			if(!"com.evletix".equals(packageInfo.packageName)) {
				si.setChannel(packageInfo.packageName);
				si.setVersionCode(packageInfo.versionCode);
				si.setVersionName(packageInfo.versionName);
				si.setIcon(packageInfo.applicationInfo.loadIcon(pkm));
				
				Logger.logDebug("icon", "packageInfo.applicationInfo.loadLabel(pkm).toString(): " + packageInfo.applicationInfo.loadLabel(pkm).toString() + "       packageInfo.applicationInfo.icon:" + packageInfo.applicationInfo.icon);
				si.setSizeKb(""+ getFileSize(packageInfo.applicationInfo.publicSourceDir) / 1024);

				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					si.setUserApp(true);
				}
			} else {
				si = null;
				return si;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			si = null;
		}

		return si;
	}
	
	/**
	 * 获取文件长度
	 */
	public static long getFileSize(String pathName) {
		// A missing file gives 0; a null path throws from the File constructor.
		File fileSize = new File(pathName);
		long size = 0;
		if (fileSize.exists()) {
			size = fileSize.length();
		}
		return size;
	}
	
	/**
	 * 合计更新的总和 *
	 */
	public static String sumUpdateSizeMb(List<SoftItem> softList, Context mContext) {
		// Before each item is read, SoftCache assigns its status, which this code reads back
		// through getScore.
		SoftCache softCache = SoftCache.getInstance(mContext);
		String sumSize = "";
		if (!(softList == null || softList.size() == 0)) {
			double sum = 0;
			for (SoftItem softItem : softList) {
				softCache.assignStatus(softItem);
				// Every item's size must be non-null, and any non-empty size must contain 'M', or
				// substring throws.
				String memSize = softItem.getSize().trim();
				if (!(memSize == null || "".equals(memSize))) {
					String status = softItem.getScore();
					// 排除不可更新的应用
					if (!status.equals("5")
							&& !(status.equals("6") && ""
									.equals(softItem.getUpdateMark()))) {
						int memNumInt = memSize.indexOf('M');
						String firstMem = memSize.substring(0, memNumInt);
						// Only the number before 'M' is parsed, so "12.5M" and "3.25MB" add up to
						// 15.75.
						sum += Double.parseDouble(firstMem);
					}
				}
			}
			// Formatting to two decimals and parsing back rounds the sum with DecimalFormat's
			// default half-even mode; String.valueOf then drops trailing zeros, so 15.50 becomes
			// "15.5MB" and a zero total becomes "0".
			DecimalFormat fnum = new DecimalFormat("#0.00");
			String df = fnum.format(sum);
			double s = Double.parseDouble(df);
			sumSize = "0";
			if (s > 0) {
				sumSize = String.valueOf(s) + "MB";
			}
		} else {
			sumSize = "0";
		}
		return sumSize;
	}
	
	/**
	 * 合计下载的总和 *
	 */
	public static String sumDownloadSizeMb(List<SoftItem> softList,
			Context mContext) {
		// Unlike sumUpdateSizeMb, a null or empty list returns an empty string rather than "0".
		SoftCache softCache = SoftCache.getInstance(mContext);
		String sumSize = "";
		if (!(softList == null || softList.size() == 0)) {
			double sum = 0;
			for (SoftItem softItem : softList) {
				softCache.assignStatus(softItem);
				String memSize = softItem.getSize().trim();
				if (!(memSize == null || "".equals(memSize))) {
					String status = softItem.getScore();
					// Only items with status 0, 1, 2, 4 or 9 are counted toward the download
					// total.
					if ("0".equals(status) || "1".equals(status)
							|| "4".equals(status) || "2".equals(status)
							|| "9".equals(status)) {
						int memNumInt = memSize.indexOf('M');
						String firstMem = memSize.substring(0, memNumInt);
						sum += Double.parseDouble(firstMem);
					}
				}
			}
			DecimalFormat fnum = new DecimalFormat("#0.00");
			String df = fnum.format(sum);
			double s = Double.parseDouble(df);

			sumSize = "0";
			if (s > 0) {
				sumSize = String.valueOf(s) + "MB";
			}
		}
		return sumSize;
	}
	
	public static boolean isValidApkFile(String filePath) {
		PackageManager pm = MyApp.getInstance().getPackageManager();
		// Any file the package manager cannot parse as an archive counts as invalid.
		PackageInfo info = pm.getPackageArchiveInfo(filePath,
				PackageManager.GET_ACTIVITIES);
		return info != null;
	}
	
	public static String getFreeStoreDir(long fileSize) {
		String filePath = null;
		// Same choice as getFreeDownloadDir, but the card branch returns the update directory;
		// null when neither location has room.
		if (StorageUtils.getExternalAvailableSize() + fileSize > MIN_FREE_SPACE_SD
				&& isSdCardMounted()) {
			filePath = MarketApi.APP_UPDATE_DIR;
		} else if (StorageUtils.getDataAvailableSize() + fileSize > MIN_FREE_SPACE_INTERNAL) {
			filePath = "/data/data/com.evletix/files/";
		}
		return filePath;
	}
	
	/**
	 * 返回存放zmappstore.apk的目录，不存在时返回null
	 */
	public static String getEvletixApkPath() {
		// Returns the directory that holds the self-update APK, not the file path; the update
		// directory is checked first, then internal files, else null.
		String apkPath = MarketApi.APP_UPDATE_DIR;
		File dest = new File(apkPath + "zmappstore.apk");
		if (!dest.exists()) {
			apkPath = "/data/data/com.evletix/files/";
			dest = new File("/data/data/com.evletix/files/" + "zmappstore.apk");
			if (!dest.exists()) {
				apkPath = null;
			}
		}
		return apkPath;
	}
	
	public static void deleteRecursively(String path) 
	{
		File dir = new File(path);
		if (dir.exists() ) 
		{
			if (dir.isDirectory()) 
			{
				String[] children = dir.list();
				// Deletes one level only: a child directory that still has contents cannot be
				// removed by File.delete, and the parent then stays because it is not empty.
				for (int i = 0; i < children.length; i++) 
				{
					File file = new File(dir, children[i]);
					file.delete();
				}
			}
			dir.delete();
		}
	}
	
	 /**
     * 获取应用的版本号
     * @return
     */
    public static int getVersionCode(String packageName){
    	PackageManager pmgr = MyApp.getInstance().getPackageManager();
    	try {
			PackageInfo pinfo = pmgr.getPackageInfo(packageName, 0);
			// A package that is not installed gives 0 here and "0.0" from getVersionName.
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
    }
    
    /**
     * 获取应用版本名
     * @return
     */
    public static String getVersionName(String packageName){
    	PackageManager pmgr = MyApp.getInstance().getPackageManager();
    	try {
			PackageInfo pinfo = pmgr.getPackageInfo(packageName, 0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return "0.0";
    }
    
    /**
	 * 获取apk文件的版本号
	 */
	public static int getApkVersionCode(String apkPath){
		// The archive is made world-readable first so the package manager can read it from a
		// private directory; an unparseable archive gives -1.
		makeWorldReadable(apkPath);
		PackageManager pmgr = MyApp.getInstance().getPackageManager();
		PackageInfo info = pmgr.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if(info!=null)
			return info.versionCode;
		else
			return -1;
	}
	
	/**
	 * 获取apk文件的版本名
	 */
	public static String getApkVersionName(String apkPath){
		makeWorldReadable(apkPath);
		PackageManager pmgr = MyApp.getInstance().getPackageManager();
		PackageInfo info = pmgr.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if(info!=null)
			return info.versionName;
		else
			return "";
	}
	
	public static String getEvletixUpdateApk() {
		String zmappapk = null;
		File dest = new File(MarketApi.APP_UPDATE_DIR + "zmappstore.apk");
		if (dest.exists()) {
			zmappapk = MarketApi.APP_UPDATE_DIR + "zmappstore.apk";
		} else {
			dest = new File("/data/data/com.evletix/files/" + "zmappstore.apk");
			if (dest.exists()) {
				zmappapk = "/data/data/com.evletix/files/"
						+ "zmappstore.apk";
			}
		}

		if (zmappapk != null) {
			// Compares the installed version of this app with the version inside the found APK.
			int installedcode = getVersionCode(MyApp.getInstance().getPackageName());
			int versioncode = getApkVersionCode(zmappapk);
			if (-1 != versioncode) {
				// An installed version equal to or newer than the APK makes the package useless,
				// so it is deleted.
				if (installedcode >= versioncode) {
					dest.delete(); // 已安装版本不低于安装包版本，删除安装包
					zmappapk = null;
				}
				// The stored "updatenewversioncode" acts as a minimum. With 30 installed, an APK
				// of 31 and a minimum of 32, the APK is deleted and null returned. This check runs
				// even after the first one has already deleted the file, and a non-numeric stored
				// value makes parseInt throw.
				String leastvercodestr = PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversioncode");
				if(null != leastvercodestr && !"".equals(leastvercodestr)){
					int leastvercode = Integer.parseInt(leastvercodestr);
					if(versioncode < leastvercode){
						dest.delete(); // 删除存在的文件
						zmappapk = null;
					}
				}
			} else {
				// An APK whose version cannot be read returns the literal "apkpath" instead of a
				// path, so callers must tell this marker apart from a real file.
				zmappapk = "apkpath";
			}
		}
		return zmappapk;
	}
	
	/**
	 * 打开版本更新对话框
	 */
	public static void openVersionUpdateDialog(AppInfo2 info) {		
		// The dialog is only started when ActivityStack has no registered
		// VersionUpdateDialogActivity, which keeps a second copy from opening.
		if(!ActivityStack.getInstance(MyApp.getInstance()).isRegistered("VersionUpdateDialogActivity")){
			Intent intent = new Intent(MyApp.getInstance(), VersionUpdateDialogActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("versionitem", info);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        MyApp.getInstance().startActivity(intent);
		}
	}
	
	public static JSONArray buildUpdateJson() throws JSONException {
		JSONArray array = new JSONArray();
		// The installed list is loaded only when the cache is empty, so an existing cache is
		// reused as is.
		if (SoftCache.getInstance(MyApp.getInstance()).getSoftItems().size() <= 0) {
			loadInstalledSoftItems();
		}
		SoftCache.getInstance(MyApp.getInstance());
		// Emits one object per installed item, such as
		// {"apkname":"a.b","versioncode":"12","softversion":"1.2"}, with the version code sent as
		// a string.
		for (Map.Entry entry : SoftCache.softItems.entrySet()) {
			SoftItem si = (SoftItem) entry.getValue();
			JSONObject obj = new JSONObject();
			obj.put("apkname", si.getChannel());
			obj.put("versioncode", "" + si.getVersionCode());
			obj.put("softversion", si.getVersionName());
			array.put(obj);
		}
		Logger.logDebug("getupdate", array.toString());
		return array;
	}
	
	/**
	 * 判断应用是否安装
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(Context context,String packageName){
		boolean installed = false;           
        if (packageName != null && !"".equals(packageName)) {                
             try {                    
                  // GET_UNINSTALLED_PACKAGES also matches packages that were removed but kept
                  // their data, and those count as installed here.
                  context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);                    
                  installed = true;                
             } catch (PackageManager.NameNotFoundException e) {                    
                  installed = false;                
             }            
        }           
        return installed;
	}
	
	/**
	 * 商城广告点击，上报后按跳转类型打开对应页面
	 */
	public static void openMallAd(final Context context, final AppInfo ad, final int position,
			final String mallId, String pageId, String source) {
		Logger.logDebug("test", "adchannel");
		String jumpType = ad.getJumpType();
		String url = ad.getUrl();
		// The click report runs on the shared executor while navigation continues at once, so a
		// failed report does not block the jump; an unknown jump type only sends the report.
		MyApp.getInstance().executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					MarketApi.getInstance(context).reportUserHabit(context, "MALL", "" + position, ad.getContentId(), mallId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Type "1" opens the app detail page with the parcelable SoftItem, and the extras are
		// filled with the position as "sequenceId" and the source as "position".
		if (jumpType.equals("1")) {
			Intent intent = new Intent(context, SoftInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (ad != null) {
				if (ad.getSoftItem() != null) {
					try {
						Bundle bundle = new Bundle();
						bundle.putParcelable("softItem", ad.getSoftItem());
						bundle.putString("sequenceId", "" + position);
						bundle.putString("position", source);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showToast(context, "网络数据有误");
				}
			}
		} else if (jumpType.equals("4")) {
			if (ad.getUrl() != null && ad.getTitle() != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(!url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url));
				ActivityStarter.startActivity(context, intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("5")) {
			if (ad.getUrl() != null && ad.getTitle() != null) {
				// Type "5" shows the URL in the in-app web view under the ad title.
				Intent intent = new Intent(context, WebviewToShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("showurl", ad.getUrl());
				bundle.putString("titlename", ad.getTitle());
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("7")) {
			// Type "7" needs title, template id and market-type fields, and the template id is
			// passed as the selected wallpaper id.
			if (ad.getTitle() != null && ad.getTempletId() != null && ad.getEnterMarketType() != null) {
				Intent intent = new Intent(MyApp.getInstance(), AdWallpagerListActivity.class);
				intent.putExtra("selectedId", ad.getTempletId());
				intent.putExtra("selectedName", ad.getTitle());
				intent.putExtra("msource", source);
				intent.putExtra("mposition", "" + position);
				intent.putExtra("entermarkettype", ad.getEnterMarketType());
				intent.putExtra("pageId", pageId);
				intent.putExtra("mallId", mallId);
				intent.putExtra("contentId", ad.getContentId());
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("2")) {
			// Types "2", "6", "9" and "10" all open AdSoftListActivity with their own listtype;
			// only "2" passes the title as "listname", the others as "titleName".
			if (ad.getTitle() != null && ad.getTempletId() != null && ad.getEnterMarketType() != null) {
				Intent intent = new Intent(MyApp.getInstance(), AdSoftListActivity.class);
				intent.putExtra("templetId", ad.getTempletId());
				intent.putExtra("listtype", "2");
				intent.putExtra("listname", ad.getTitle());
				intent.putExtra("msource", source);
				intent.putExtra("mposition", "" + position);
				intent.putExtra("entermarkettype", ad.getEnterMarketType());
				intent.putExtra("listformat", ad.getListFormat());
				intent.putExtra("pageId", pageId);
				intent.putExtra("mallId", mallId);
				intent.putExtra("contentId", ad.getContentId());
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("3")) {
			// Type "3" builds an AppItem from the template id and title so SpecificSortActivity
			// opens as a category page; url and icon are copied only when present.
			if (ad.getTitle() != null && ad.getTempletId() != null && ad.getEnterMarketType() != null) {
				Intent intent = new Intent(context, SpecificSortActivity.class);
				Bundle bundle = new Bundle();
				AppItem sort = new AppItem();
				sort.setSortId(ad.getTempletId());
				sort.setSortName(ad.getTitle());
				if (ad.getUrl() != null) {
					sort.setSortUrl(ad.getUrl());
				}
				if (ad.getIconUrl() != null) {
					sort.setIconUrl(ad.getIconUrl());
				}
				bundle.putSerializable("softsort", sort);
				bundle.putString("msource", source);
				bundle.putString("mposition", "" + position);
				bundle.putString("contentId", ad.getContentId());
				bundle.putString("entermarkettype", ad.getEnterMarketType());
				bundle.putString("listformat", ad.getListFormat());
				bundle.putString("mallId", mallId);
				bundle.putString("pageId", pageId);
				intent.putExtras(bundle);
				ActivityStarter.startActivity(context, intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("6")) {
			if (ad.getTitle() != null && ad.getTempletId() != null && ad.getEnterMarketType() != null) {
				Intent intent = new Intent(MyApp.getInstance(), AdSoftListActivity.class);
				intent.putExtra("templetId", ad.getTempletId());
				intent.putExtra("listtype", "6");
				intent.putExtra("titleName", ad.getTitle());
				intent.putExtra("msource", source);
				intent.putExtra("mposition", "" + position);
				intent.putExtra("entermarkettype", ad.getEnterMarketType());
				intent.putExtra("listformat", ad.getListFormat());
				intent.putExtra("pageId", pageId);
				intent.putExtra("mallId", mallId);
				intent.putExtra("contentId", ad.getContentId());
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("8")) {
			if (ad.getTitle() != null && ad.getTempletId() != null && ad.getEnterMarketType() != null) {
				// Type "8" passes every value through a Bundle to SortDetailOnAdActivity rather
				// than through individual extras.
				Intent intent = new Intent(MyApp.getInstance(), SortDetailOnAdActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("cateName", ad.getTitle());
				bundle.putString("msource", source);
				bundle.putString("mposition", "" + position);
				bundle.putString("templetId", ad.getTempletId());
				bundle.putString("listtype", "8");
				bundle.putString("entermarkettype", ad.getEnterMarketType());
				bundle.putString("listformat", ad.getListFormat());
				bundle.putString("pageId", pageId);
				bundle.putString("mallId", mallId);
				bundle.putString("contentId", ad.getContentId());
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("9")) {
			if (ad.getTitle() != null && ad.getTempletId() != null && ad.getEnterMarketType() != null) {
				Intent intent = new Intent(MyApp.getInstance(), AdSoftListActivity.class);
				intent.putExtra("templetId", ad.getTempletId());
				intent.putExtra("listtype", "9");
				intent.putExtra("titleName", ad.getTitle());
				intent.putExtra("msource", source);
				intent.putExtra("mposition", "" + position);
				intent.putExtra("entermarkettype", ad.getEnterMarketType());
				intent.putExtra("listformat", ad.getListFormat());
				intent.putExtra("pageId", pageId);
				intent.putExtra("mallId", mallId);
				intent.putExtra("contentId", ad.getContentId());
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("10")) {
			if (ad.getTitle() != null && ad.getTempletId() != null && ad.getEnterMarketType() != null) {
				Intent intent = new Intent(MyApp.getInstance(), AdSoftListActivity.class);
				intent.putExtra("templetId", ad.getTempletId());
				intent.putExtra("listtype", "10");
				intent.putExtra("titleName", ad.getTitle());
				intent.putExtra("msource", source);
				intent.putExtra("mposition", "" + position);
				intent.putExtra("entermarkettype", ad.getEnterMarketType());
				intent.putExtra("listformat", ad.getListFormat());
				intent.putExtra("pageId", pageId);
				intent.putExtra("mallId", mallId);
				intent.putExtra("contentId", ad.getContentId());
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		}
	}
	
	/**
	 * 广告点击，上报后按跳转类型打开对应页面
	 */
	public static void openAd(final Context context, final AppInfo ad, final int position, final String source) {
		String jumpType = ad.getJumpType();
		String url = ad.getUrl();
		// Unlike openMallAd, the report carries the caller's source and MyApp.defaultUpdateType,
		// and each jump type checks its own ad fields.
		MyApp.getInstance().executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					MarketApi.getInstance(context).reportUserHabit(context, source, "" + position, ad.getContentId(), MyApp.defaultUpdateType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (jumpType.equals("1")) {
			Intent intent = new Intent(context, SoftInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (ad != null) {
				if (ad.getSoftItem() != null) {
					try {
						Bundle bundle = new Bundle();
						bundle.putParcelable("softItem", ad.getSoftItem());
						bundle.putString("sequenceId", "" + position);
						bundle.putString("position", source);
						intent.putExtras(bundle);
						ActivityStarter.startActivity(context, intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showToast(context, "网络数据有误");
				}
			}
		} else if (jumpType.equals("2")) {
			// Type "2" requires the ad source code instead of a template id.
			if (ad.getTitle() != null && ad.getAdSourceCode() != null) {
				Intent intent = new Intent(context, AdSoftListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("listtype", "2");
				bundle.putString("listname", ad.getTitle());
				bundle.putString("madSourceCode", ad.getAdSourceCode());
				bundle.putString("contentId", ad.getContentId());
				bundle.putString("msource", source);
				bundle.putString("mposition", "" + position);
				bundle.putString("listformat", ad.getListFormat());
				intent.putExtras(bundle);
				ActivityStarter.startActivity(context, intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("3")) {
			// Type "3" takes its category id, name, url and icon from the sort fields of the ad.
			if (ad.getSortId() != null && ad.getSortName() != null) {
				Intent intent = new Intent(context, SpecificSortActivity.class);
				Bundle bundle = new Bundle();
				AppItem sort = new AppItem();
				sort.setSortId(ad.getSortId());
				sort.setSortName(ad.getSortName());
				if (ad.getSortUrl() != null) {
					sort.setSortUrl(ad.getSortUrl());
				}
				if (ad.getSortIconUrl() != null) {
					sort.setIconUrl(ad.getSortIconUrl());
				}
				bundle.putSerializable("softsort", sort);
				bundle.putString("msource", source);
				bundle.putString("mposition", "" + position);
				bundle.putString("contentId", ad.getContentId());
				bundle.putString("entermarkettype", ad.getEnterMarketType());
				bundle.putString("listformat", ad.getListFormat());
				intent.putExtras(bundle);
				ActivityStarter.startActivity(context, intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("4")) {
			if (ad.getUrl() != null && ad.getTitle() != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(!url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url));
				ActivityStarter.startActivity(context, intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("5")) {
			if (ad.getUrl() != null && ad.getTitle() != null) {
				Intent intent = new Intent(context, WebviewToShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("showurl", ad.getUrl());
				bundle.putString("titlename", ad.getTitle());
				// Type "5" passes the ad id as an extra URL parameter, and adds the stored user's
				// id as "code" when a user is logged in.
				PersonInfo user = PreferenceHelper.getInstance(context).loadUser(context);
				if (user != null) {
					bundle.putString("urlparam", "&adId=" + ad.getAdId() + "&code=" + user.getUserId());
				} else {
					bundle.putString("urlparam", "&adId=" + ad.getAdId());
				}
				// Sources "A1" and "A2" also ask the web page to show its title bar.
				if ("A1".equals(source) || "A2".equals(source)) {
					bundle.putString("showtitle", "1");
				}
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("6")) {
			// Type "6" requires category id and name; the title is passed even when null.
			if (ad.getCateId() != null && ad.getCateName() != null) {
				Intent intent = new Intent(context, AdSoftListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("listtype", "6");
				bundle.putString("titleName", ad.getTitle());
				bundle.putString("cateName", ad.getCateName());
				bundle.putString("cateId", ad.getCateId());
				bundle.putString("msource", source);
				bundle.putString("mposition", "" + position);
				bundle.putString("contentId", ad.getContentId());
				bundle.putString("listformat", ad.getListFormat());
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		} else if (jumpType.equals("7")) {
			// Type "7" uses the dedicated wallpaper id and name fields of the ad.
			if (ad.getWallpaperId() != null && ad.getWallpaperName() != null) {
				Intent intent = new Intent(MyApp.getInstance(), AdWallpagerListActivity.class);
				intent.putExtra("selectedId", ad.getWallpaperId());
				intent.putExtra("selectedName", ad.getWallpaperName());
				intent.putExtra("msource", source);
				intent.putExtra("mposition", "" + position);
				context.startActivity(intent);
			} else {
				showToast(context, "网络数据有误");
			}
		}
	}
	
	/**
	 * 在列表中查找指定标识的应用
	 */
	public static SoftItem findSoftItemByPackage(String channel, List<SoftItem> softList) {
		// Linear search returning the first item whose channel equals the given package name, or
		// null.
		if (softList != null && channel != null && softList.size() > 0) {
			for (SoftItem si : softList) {
				if (channel.equals(si.getChannel())) {
					return si;
				}
			}
		}
		return null;
	}
	
	/**
	 * 校验已安装应用的签名，未安装或未提供签名时视为通过
	 */
	public static boolean isSignatureMatched(SoftItem si, Context context) {
		boolean matched;
		try {
			matched = false;
			// Only the first signing certificate is hashed, via md5Hex of its character form.
			String signMd5 = md5Hex(context.getPackageManager()
					.getPackageInfo(si.getChannel(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
			// An expected hash that is null, empty or "NULL" means there is nothing to check, so
			// the item counts as matched.
			if (si.getSignatureMd5() != null && !"".equals(si.getSignatureMd5()) && !"NULL".equals(si.getSignatureMd5())) {
				if (signMd5.equals(si.getSignatureMd5())) {
					matched = true;
				}
			} else {
				matched = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			matched = true;
		}
		return matched;
	}
	
	/**
	 * 计算字符串的MD5(小写十六进制)
	 */
	public static String md5Hex(String text) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		String result;
		// Null, empty and any case of "null" all hash to an empty string, the same value returned
		// when MD5 is unavailable.
		if (text != null && !"".equals(text) && !"NULL".equals(text.toUpperCase())) {
			char[] chars = text.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				// Each char is narrowed to one byte by keeping its low 8 bits, which matches
				// ISO-8859-1 for characters up to U+00FF.
				bytes[i] = (byte) chars[i];
			}
			byte[] md5Bytes = digest.digest(bytes);
			StringBuffer hexValue = new StringBuffer();
			for (int i = 0; i < md5Bytes.length; i++) {
				int val = md5Bytes[i] & 0xff;
				// Bytes under 16 get a leading zero, so 0x0A becomes "0a" and the result is always
				// 32 lowercase hex characters.
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}
			result = hexValue.toString();
		} else {
			result = "";
		}
		return result;
	}
	
	/**
	 * 比较两个版本号，逐段按数值比较；无效输入返回-1
	 */
	public static int compareVersion(String version1, String version2) {
		// Returns 1 when version1 is greater, 0 when equal and -1 otherwise, so -1 also stands for
		// null, empty or digit-free input.
		if (version1 == null || "".equals(version1) || version2 == null || "".equals(version2)) {
			return -1;
		}
		// Non-digit, non-dot characters are removed and runs of dots collapsed, so "v2..0-beta"
		// becomes "2.0".
		String v1 = version1.replaceAll("[^0-9.]", "").replaceAll("\\.+", ".");
		String v2 = version2.replaceAll("[^0-9.]", "").replaceAll("\\.+", ".");
		if ("".equals(v1) || "".equals(v2)) {
			return -1;
		}
		if (v1.equals(v2)) {
			return 0;
		}
		String[] parts1 = v1.split("\\.");
		String[] parts2 = v2.split("\\.");
		int minLength = parts1.length > parts2.length ? parts2.length : parts1.length;
		for (int i = 0; i < minLength; i++) {
			String p1 = parts1[i].replaceFirst("^0+", "");
			String p2 = parts2[i].replaceFirst("^0+", "");
			// With leading zeros stripped, a longer segment is the larger number, and equal
			// lengths fall back to string order, so "1.10" beats "1.9" because "10" is longer than
			// "9".
			int diff = p1.length() != p2.length() ? p1.length() - p2.length() : p1.compareTo(p2);
			if (diff > 0) {
				return 1;
			}
			if (diff < 0) {
				return -1;
			}
		}
		// When all shared segments match, the version with more segments wins: "1.2.1" against
		// "1.2" gives 1, and "1.2" against "1.2.0" gives -1.
		return parts1.length > parts2.length ? 1 : -1;
	}
	
	public static void showTaskDoneToast(Context context,ConfigInfo scf) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.user_task_done_layout, null);
		ImageView gifIv = (ImageView) view.findViewById(R.id.task_done_gif);
		// The animation is started before the toast is shown, so it is already running when the
		// view appears.
		AnimationDrawable drawableAnim = (AnimationDrawable) context
				.getResources().getDrawable(R.drawable.task_done_reward);
		gifIv.setBackgroundDrawable(drawableAnim);
		drawableAnim.start();

		TextView tipText = (TextView) view.findViewById(R.id.task_done_tip);
		// The message is built from the config's code and type fields.
		tipText.setText("完成" + scf.getCode() + "任务，获取奖励+"
				+ scf.getType() + "金币");

		rewardToast = new Toast(context.getApplicationContext());
		// Gravity.FILL stretches the toast view over the whole screen; it is built on the
		// application context so it does not depend on the caller's activity.
		rewardToast.setGravity(Gravity.FILL, 0, 0);
		rewardToast.setDuration(Toast.LENGTH_SHORT);
		rewardToast.setView(view);
		rewardToast.show();
	}
	
	public static void uploadTaskAsync(final Context context, final String key,
			final String result, final String extrData, final String retry) {
		// With task configs already in MyApp.appStates, the upload starts at once; otherwise a
		// background thread fetches the task list first.
		if (null != MyApp.appStates && MyApp.appStates.size() > 0) {
			uploadTask(context, key, result, extrData, retry);
		} else {
			new Thread() {

				@Override
				public void run() {
					try {
						MarketApi api = MarketApi.getInstance(context);
						api.getTaskList(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The upload is posted to the main thread even when fetching the task list
					// failed, so uploadTask runs either way.
					MyApp.mainHandler.post(new Runnable()
					{
						public void run ()
						{
							uploadTask(context, key, result, extrData, retry);
						}
					});
				}

			}.start();
		}

	}
	public static void uploadTask(final Context context,final String key,final String result,final String extrData,final String retry){
		PreferenceHelper pre = PreferenceHelper.getInstance(MyApp.getInstance());
		PersonInfo user = pre.loadUser(MyApp.getInstance());
		// Nothing is reported unless a user with a non-empty id is stored.
		if (null != user && user.getUserId() != null
				&& !"".equals(user.getUserId())) {
			// The config is looked up by key in MyApp.appStates, and only a config whose remark is
			// "0" is reported.
			final ConfigInfo cf = MyApp.appStates.get(key);
			if (null != cf) {
				Logger.logDebug("yumldd",
						"-----isDoneTaskTwo-------" + cf.getRemark());
				if ("0".equals(cf.getRemark())) {
					new Thread() {
						@Override
						public void run() {
							try {

								MarketApi api = MarketApi
										.getInstance(context);
								final Toggle task = api.reportTask(
										context, cf, result, extrData, retry);
								// The report runs on a new thread, and its result is handled back
								// on the main thread, where the toast and the appStates update
								// happen.
								MyApp.mainHandler.post(new Runnable() {
									
									@Override
									public void run() {
										if (null != task) {
											// The reward toast appears only when the returned
											// Toggle has title "1".
											if ("1".equals(task.getTitle()))
												showTaskDoneToast(context,cf);
											
											// Task "1" is marked done only when MyApp.counter, set
											// by checkTaskDone, equals the number of tracked
											// items; any other key is marked done after any
											// non-null response.
											if((MyApp.counter == MyApp.itemFlags.size() && "1".equals(key)) || !"1".equals(key)){
												cf.setRemark("1");
												// The updated config is stored under its md5 value
												// as the key.
												MyApp.appStates.put(cf.getMd5(), cf);
											}
												
										}
									}
								});						
							} catch (Exception e) {
								// On any failure a "上报失败" toast is posted and the remark stays
								// "0", so a later call can report again.
								MyApp.mainHandler.post(new Runnable() {
									
									@Override
									public void run() {
										AppUtils.showToast(context, "上报失败");
									}
								});
								
							}
						}
					}.start();
				}
			}
		}
	}
	
	
	/**
	 * 检查下载安装任务是否完成并上报
	 * @param channelid
	 */
	public synchronized static void checkTaskDone(Context context,String channelid){
		boolean isdone = false;
		//先判断之前是否已完成，完成则不再处理
		if(null!=MyApp.appStates){
            ConfigInfo config = MyApp.appStates.get("1");
            // Once task "1" has remark "1", later calls do nothing.
            if(config==null || !"1".equals(config.getRemark())){
                if (MyApp.itemFlags != null) {
					Iterator<SoftItem> it = MyApp.itemFlags.keySet().iterator();
					// The counter is rebuilt from zero on each call. It counts tracked items that
					// SoftCache marks with status 5 or lists as installed.
					MyApp.counter = 0;
					SoftCache softCache = SoftCache.getInstance(context);
					while (it.hasNext()) {
						SoftItem si = it.next();
						// isdone is set only when the finished id matches the version of some
						// tracked item, so unrelated downloads are not reported.
						if(channelid.equals(si.getVersion())){
							isdone = true;
						}
						if(softCache.isStatus5Id(si.getVersion()) || SoftCache.containsSoftItem(si.getChannel())){
							MyApp.counter++;
						}
					}
					
					if(isdone){
						Logger.logDebug("yumldd", "-----isDoneTaskTwo-------"+ MyApp.counter);
						// With 3 tracked items and 2 finished, counter is 2, so the upload sends
						// result "0" with the channel id and "3" as its last argument.
						if (MyApp.counter == MyApp.itemFlags.size()) {
							uploadTaskAsync(context, "1", "1", channelid,"" + MyApp.itemFlags.size());
						}else{
							uploadTaskAsync(context, "1", "0", channelid,"" + MyApp.itemFlags.size());
						}
						
					}
                }
			}
		}

	}
	/**
	 * 打开插件应用，未安装时按下载状态继续下载或安装
	 * @param context
	 * @param request
	 * @param referer
	 */
	public static void openOrDownloadApp(Context context,final SoftItem request,final String referer) {
		Logger.logDebug("OpenORDownPlugin");
		Intent intent = new Intent();
		String action = request.getChannel();
		try {
			// The item's channel is used as the intent action that launches the plugin, and the
			// extras carry the user id, account name, market id and version name.
			intent.setAction(action);
			Bundle bundle = new Bundle();
			PersonInfo personinfo = PersonInfo.getInstance(context);
			Logger.logDebug("启动时获得的userID为：" + personinfo.getUserId());
			bundle.putString("userID", personinfo.getUserId());
			bundle.putString("userAccount", personinfo.getUserName());
			bundle.putString("markId", context.getString(R.string.marketid));
			bundle.putString("versionName", context.getString(R.string.versionName));
			intent.putExtras(bundle);
			// 触发某个应用，如果不存在,则抛出异常
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// 未安装时根据下载状态处理
			final DownloadTask2 downTaks = FileDao.getInstance(context).getFile(request.getVersion());
			String downStatus = downTaks.getStatus();
			
			// No status, "7" or "0" starts a fresh download and shows a toast with the app name.
			if (null == downStatus || "7".equals(downStatus) || "0".equals(downTaks.getStatus())){
				showToast(context, context.getResources().getString(R.string.startDowloadText) + request.getAppName());
				DownloadManager.getInstance(context).startDownload(request, referer, "1");
			} else {
				// Status "2" or "3" with no active download is reset to status "1" with error code
				// 0 and passed to onDownloadFailed.
				if ("3".equals(downStatus) || "2".equals(downStatus)) {
					if (!DownloadManager.getInstance(context).isDownloading(request.getVersion())) {
						 downTaks.setStatus("1");
						 downTaks.setErrorCode(0);
						 DownloadManager.getInstance(context).onDownloadFailed(downTaks, "", false);
					}
				} else if ("5".equals(downStatus)) {
					// Status "5" installs from the path stored in the task's icon URL field.
					DownloadManager.getInstance(context).installApk(downTaks.getIconUrl(), false);
				} else if ("1".equals(downStatus)){
					// Status "1" restarts without a referer, while status "4" restarts with the
					// caller's referer.
					DownloadManager.getInstance(context).restartDownload(downTaks, null);
				} else if ("4".equals(downStatus)){
					DownloadManager.getInstance(context).restartDownload(downTaks, referer);
				} else {
					DownloadManager.getInstance(context).startDownload(request, referer, "1");
					//其它状态,直接开始下载
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	public static void copyFile(String srcPath, String destPath) throws Exception {
		//检查源文件
		File fs = new File(srcPath);
		// A missing, non-regular or unreadable source returns quietly without an error.
		if(!fs.exists() || !fs.isFile() || !fs.canRead()){
			return ;
		}
		//检查目的文件
		File fd = new File(destPath);
		if(!fd.getParentFile().exists()) {
			fd.getParentFile().mkdirs();
		}
		// An existing destination is deleted first so the copy starts from an empty file.
		if(fd.exists()){
			fd.delete();
		}
		//创建目的文件，复制数据
		try {
			FileInputStream fis = new FileInputStream(fs);
			FileOutputStream fos = new FileOutputStream(fd);
			// Copies in 10,240-byte chunks, so a 25,000-byte file takes reads of 10,240, 10,240
			// and 4,520 bytes.
			byte[] buf = new byte[10240];
			int s = 0;
			while((s = fis.read(buf)) > 0) {
				fos.write(buf, 0, s);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * 扫描所有3BK文件
	 * @param path
	 * @return
	 */
	public static Map<String, SoftItem> scanSoftFiles(String path) {
		// Returns null when path is not a directory; otherwise returns a map, possibly empty.
		Map<String, SoftItem> map = null;
		File srcDir = new File(path);

		if (srcDir.exists() && srcDir.isDirectory()) {
			File[] subs = srcDir.listFiles();
			map = new HashMap<String, SoftItem>();
			for (File sub : subs) {
				String subPath = sub.getPath();
				// The suffix match is case-sensitive, so only files ending in lowercase ".3bk" are
				// parsed.
				if (subPath.endsWith(".3bk")) {
					SoftItem si = parseApkInfo(subPath);
					si.setSizeKb("" + sub.length() / 1024);
					si.setApkPath(subPath);
					// Items are keyed by package name, so a later file with the same package
					// replaces an earlier one; a failed parse leaves the channel null and stores
					// the item under a null key.
					map.put(si.getChannel(), si);
				}
			}
		}
		return map;
	}
	
	/**
	 * 解析APK文件信息填充到SoftItem
	 * @param path  APK路径
	 */
	private static SoftItem parseApkInfo(String path) {
		// Uses hidden framework classes through reflection; these signatures are not in the public
		// SDK, so any mismatch throws, and the catch returns an item with no fields set.
		SoftItem si = new SoftItem();
		try {
			//包文件解析类，获取包信息PackageInfo类
			Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
			
			//创建PackageParser实例
			Object packageParser = packageParserClass.getConstructor(String.class).newInstance(path);
			DisplayMetrics metrics = new DisplayMetrics();
	        metrics.setToDefaults();
	        final File sourceFile = new File(path);
	        //解析包
	        Object pkg = packageParserClass.getDeclaredMethod("parsePackage", 
	                File.class, String.class, DisplayMetrics.class, int.class).invoke(
	                packageParser, sourceFile, path, metrics, 0);
	        //解析包信息
			ApplicationInfo info = (ApplicationInfo) (pkg.getClass().getDeclaredField("applicationInfo").get(pkg));

			//获取包管理器信息
			Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
			// A hidden-constructor AssetManager pointed at the archive with addAssetPath lets a
			// Resources object built on it resolve the archive's own label and icon resource ids.
			Object assetMag = assetMagCls.getConstructor((Class[]) null).newInstance((Object[]) null);
			//获取addAssetPath方法
			Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", String.class);
			//设置资源路径
			assetMag_addAssetPathMtd.invoke(assetMag, path);
			//加载资源
			Class<?> resCls = Resources.class;
			Resources res = MyApp.getInstance().getResources();
			//获取资源管理器构造方法
			Constructor<?> resCt = resCls.getConstructor(assetMag.getClass(),res.getDisplayMetrics().getClass(), res.getConfiguration().getClass());
			//设置参数
			res = (Resources) resCt.newInstance(assetMag, res.getDisplayMetrics(),res.getConfiguration());

			//设置名称
			if (info.labelRes != 0) {
				si.setAppName("" + res.getText(info.labelRes));
			} else {
				si.setAppName(info.packageName);
			}
			
			//设置应用包名
			si.setChannel(info.packageName);
			//设置图标信息
			if (info.icon != 0) {
				si.setIcon(res.getDrawable(info.icon));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return si;
	}
}
