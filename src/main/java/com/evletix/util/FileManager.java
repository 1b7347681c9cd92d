/*
 * Static helpers for file work on Android: choosing and creating app storage folders, reading and
 * writing text and bytes, deleting files and formatting sizes. logException, logError and
 * logErrorMessage send text to Logcat and then to writeLog. writeLog appends a timestamped line to
 * log.txt inside getAppDir(), but only while logToFile is true, and nothing in this class sets it
 * true. Most methods catch their own exceptions, log them and return a default (0, false, null or
 * an empty string) instead of throwing. readFileContent, writeFileContent and existsInAppDir
 * resolve bare names against getAppDir().
 */
package com.evletix.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManager {
	/**
	 * Gate for writeLog: while false, every call returns before touching the disk, so only Logcat
	 * output happens.
	 */
	private static boolean logToFile=false;
	/**
	 * Renders the full stack trace into a string through a PrintStream over an in-memory buffer,
	 * then sends message plus trace to Logcat and writeLog; any failure there is only printed, so
	 * logging never throws back to the caller.
	 */
	public static void logException(String label, Exception ex) {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			String info = baos.toString();
			// getMessage() may be null, in which case the text begins with the literal word null.
			Log.e(label, ex.getMessage() + "\r\n" + info);
			writeLog(label, ex.getMessage() + "\r\n" + info);
		} catch(Exception ex1) {
			ex1.printStackTrace();
		}
	}

	/**
	 * Null info is dropped silently; a null label skips Logcat but still reaches writeLog, which
	 * then writes the word null into the line.
	 */
	public static void logError(String label, String info) {
		if (info == null)
			return;

		try {
			if (label != null) {
				Log.e(label, info);
			}
			writeLog(label, info);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one line of the form "timestamp label+versionInfo info" to log.txt in the app
	 * folder, first emptying the file once it has grown past 128000 bytes so it stays bounded.
	 */
	public static void writeLog(String label, String info) {
		if (!FileManager.logToFile)
			return;

		String path = null;
		FileOutputStream out = null;
		BufferedWriter bw = null;

		try {
			boolean needClear = false;
			File file = null;
			path = getAppDir();
			path += "log.txt";
			file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			} else {
				long flen = file.length();
				// Example: a 130000-byte log is cut to zero before this entry is written, so
				// afterwards it holds only the new line.
				if (flen > 128000) {
					needClear = true;
				}
			}
			if (needClear) {
				// Opening without append truncates the file; the empty write adds nothing, and the
				// truncation itself does the clearing.
				out = new FileOutputStream(path);
				out.write(new String("").getBytes());
			}

			// Appends in the platform default encoding named by file.encoding, while the read and
			// write helpers below use UTF-8.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					file, true), System.getProperty("file.encoding")));

			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String dateString = formatter.format(currentTime);
			StringBuilder sb = new StringBuilder();
			sb.append(dateString);
			sb.append(" ");
			sb.append(label);
			// versionInfo is joined straight onto the label with no separator between them.
			sb.append(AppConfig.versionInfo);
			sb.append(" ");
			sb.append(info);
			sb.append("\r\n");
			bw.write(sb.toString());

		} catch (Exception ex) {
			Log.e("FileManager", "saveErrorLog ==>" + ex.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (bw != null) {
					// Closing bw flushes the buffered text; until then the entry may not have
					// reached the file.
					bw.close();
				}
			} catch (Exception e) {
				Log.e("FileManager", "saveErrorLog ==>" + e.getMessage());
			}
		}
	}

	public static void logErrorMessage(String message) {
		if (message == null)
			return;

		try {
			Log.e("error", message);
			writeLog("error", message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the configured root when external storage is mounted, then the first /mnt entry
	 * containing "sdcard" where a evletix folder exists or can be made, then a folder under the data
	 * directory. The result always ends with a slash, so callers append bare file names.
	 */
	public static String getAppDir() {
		String dir = "";

		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED)) {
			dir = MarketApi.APP_ROOT_DIR;
		} else {

			File mntDir = new File("/mnt");

			File files[] = mntDir.listFiles();

			for (int i = 0; i < files.length; i++) {

				if (files[i].isDirectory()) {
					String xname = files[i].getName();

					if (xname != null) {
						int len = xname.length();
						if (len > 0) {
							int ps = xname.indexOf("sdcard");

							// Matches any name containing sdcard, such as sdcard or extsdcard; the
							// first such folder, in listFiles order, whose evletix subfolder
							// exists or can be created wins.
							if (ps >= 0) {

								String sname = files[i].getAbsolutePath();

								String buf = files[i].getAbsolutePath();
								buf += "/evletix";
								File f = new File(buf);
								boolean sucess = f.exists();

								if (!f.exists()) {
									sucess = f.mkdirs();
								}

								if (sucess) {
									dir = files[i].getAbsolutePath();
									dir += "/evletix/";
									break;
								}
							}
						}
					}
				}
			}
			// Reached only when no mount matched: the fallback is the data directory path plus
			// /data/evletix/.
			if (dir.length() <= 0) {
				dir = Environment.getDataDirectory().getPath();
				dir += "/data/evletix/";
			}
		}
		// The path is returned whether or not mkdirs succeeds.
		File filedir = new File(dir);
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
		return dir;
	}

	/**
	 * Same mounted-or-not choice as getAppDir but without the /mnt scan: evletix/files/ on
	 * external storage, or data/com.evletix/files/ under the data directory, created if absent.
	 */
	public static String getFilesDir() {
		String dir = null;

		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED)) {
			dir = Environment.getExternalStorageDirectory().getPath();
			dir += "/evletix/files/";
		} else {
			dir = Environment.getDataDirectory().getPath();
			dir += "/data/com.evletix/files/";
		}
		File filedir = new File(dir);
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
		return dir;
	}

	/**
	 * Returns available() on a fresh stream, which for a local file is its length in bytes; any
	 * failure, such as a missing file, yields 0.
	 */
	public static int getFileSize(String filePath) {
		int fbyte = 0;

		FileInputStream fis = null;

		try {
			File f = new File(filePath);
			fis = new FileInputStream(f);

			fbyte = fis.available();

			fis.close();
		} catch (Exception e) {
			Log.e("FileManager", "getFileByte ==>" + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException excep) {
					Log.e("FileManager", "getFileByte ==>" + excep.getMessage());
				}
			}
		}
		return fbyte;
	}

	/**
	 * Reads a file under getAppDir() as UTF-8 and joins its lines with the line breaks removed, so
	 * "a\nb" comes back as "ab"; read errors are logged and return what was read so far, but
	 * errors while closing propagate as IOException.
	 */
	public static String readFileContent(String imagename) throws IOException {

		InputStreamReader isr = null;
		BufferedReader reader = null;

		StringBuilder builder = new StringBuilder();

		try {
			String path = getAppDir() + imagename;
			File file = new File(path);

			isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
			reader = new BufferedReader(isr);
			String line;

			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

		} catch (Exception e) {
			Log.e("FileManager", "readContent ==>" + e.getMessage());
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (isr != null) {
				isr.close();
			}
		}

		return builder.toString();
	}

	/**
	 * Writes the first iLen bytes of imgbyte to fullName, overwriting any existing file; I/O
	 * errors are logged rather than thrown.
	 */
	public static void saveBytes(byte imgbyte[], int iLen, String fullName) {
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		try {
			// 新建文件夹
			int spos = fullName.lastIndexOf("/");
			// Everything before the last slash is the parent folder; a name with no slash has no
			// parent to create.
			if (spos > -1) {
				String fname = fullName.substring(0, spos);
				File dirFile = new File(fname);
				if (!dirFile.exists()) {//如果文件夹不存在
					dirFile.mkdirs();//创建文件夹
				}
			}
			fos = new FileOutputStream(fullName);
			fos.write(imgbyte, 0, iLen);
		} catch (FileNotFoundException e) {
			Log.e("FileManager", "saveBytesToFile ==>" + e.getMessage());
		} catch (IOException e) {
			Log.e("FileManager", "saveBytesToFile ==>" + e.getMessage());
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				Log.e("FileManager", "saveBytesToFile ==>" + e.getMessage());
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("FileManager", "saveBytesToFile ==>" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns the whole file as a byte array by copying 1024-byte chunks into an in-memory buffer;
	 * null when the file does not exist or reading fails.
	 */
	public static byte[] readFileBytes(String fullName) {
		byte imgbyte[] = null;
		ByteArrayOutputStream baos = null;
		FileInputStream fis = null;

		try {
			File file = new File(fullName);
			if(file.exists())
			{
				fis = new FileInputStream(file);
				baos = new ByteArrayOutputStream();
				byte[] temp = new byte[1024];
				int j = -1;
				while ((j = fis.read(temp)) != -1)
					baos.write(temp, 0, j);
				imgbyte = baos.toByteArray();
			}
		} catch (Exception e) {
			Log.e("getBytesByName", "getBytesByName ==>" + e.getMessage());
		} finally {
			if (baos != null)
				try {
					baos.close();
				} catch (IOException e2) {
					Log.e("getBytesByName", "getBytesByName ==>" + e2.getMessage());
				}
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					Log.e("FileManager", "getImageLogo ==>" + e.getMessage());
				}
		}
		return imgbyte;
	}

	/**
	 * Replaces a file under getAppDir() with content in UTF-8 by deleting it, creating it empty
	 * and then appending; errors before closing are logged, errors while closing are thrown.
	 */
	public static void writeFileContent(String path, String content) throws IOException {
		BufferedWriter out = null;
		FileOutputStream fileOutputStream = null;
		try {
			String file = getAppDir() + path;
			File localFile = new File(file);

			if (localFile.exists())
				localFile.delete();

			if (!localFile.exists())
				localFile.createNewFile();

			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					localFile, true), "utf-8"));
			out.write(content);
		} catch (Exception ex) {
			Log.e("FileManager", "saveErrorLog ==>" + ex.getMessage());
		} finally {
			if (fileOutputStream != null)
				fileOutputStream.close();

			if (out != null)
				out.close();
		}
	}

	/**
	 * Same line-joining UTF-8 read as readFileContent, but for a full path instead of a name
	 * inside the app folder.
	 */
	public static String readTextFile(String fullName) throws IOException {
		InputStreamReader isr = null;
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();

		try {
			File file = new File(fullName);

			isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
			reader = new BufferedReader(isr);
			String line;

			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

		} catch (Exception e) {
			Log.e("FileManager", "readContent ==>" + e.getMessage());
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (isr != null) {
				isr.close();
			}
		}

		return builder.toString();
	}

	/**
	 * Overwrites the file at path with content in UTF-8, creating it if needed; the parent folder
	 * must already exist, because createNewFile throws otherwise and the error is only logged.
	 */
	public static void saveFileContent(String path, String content) throws IOException {
		BufferedWriter out = null;
		FileOutputStream fileOutputStream = null;

		try {
			File localFile = new File(path);

			if (!localFile.exists()) {
				localFile.createNewFile();
			} else {
				// clear content
				fileOutputStream = new FileOutputStream(path);
				fileOutputStream.write(new String("").getBytes());
			}

			// Opening with append false truncates the file once more just before content is
			// written.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					localFile, false), "utf-8"));
			out.write(content);
		} catch (Exception ex) {
			Log.e("FileManager", "saveErrorLog ==>" + ex.getMessage());
		} finally {
			if (fileOutputStream != null)
				fileOutputStream.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Divides by 1024 while the value exceeds 1024, counting the steps to pick the suffix, and
	 * formats the result with two decimals.
	 */
	public static String formatSize(long size) {
		String rs = null;

		int div = 0;
		float fsize = size;

		DecimalFormat df = new DecimalFormat("#.00");

		// Example: 2048 takes one step to 2, giving "2.00KB"; exactly 1024 takes no step and gives
		// "1024.00B"; 0 gives ".00B" because the pattern has no required integer digit.
		while (fsize > 1024) {
			fsize /= 1024;
			div++;
		}
		rs = df.format(fsize);
		switch (div) {
		case 0:
			rs += "B";
			break;
		case 1:
			rs += "KB";
			break;
		case 2:
			rs += "M";
			break;
		case 3:
			rs += "G";
			break;
		case 4:
			rs += "P";
			break;
		case 5:
			rs += "E";
			break;
		case 6:
			rs += "Z";
			break;
		case 7:
			rs += "Y";
			break;
		}
		return rs;
	}

	/**
	 * Returns the modification time in milliseconds since the epoch, or 0 when the path does not
	 * exist.
	 */
	public static long getFileLastModified(String prefix) {
		long flastTime = 0;
		try {
			File f=new File(prefix);
			if (f.exists()) {
				flastTime = f.lastModified();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FileManager", "getFileLastTime ==>" + e.getMessage());
		}
		return flastTime;
	}
	
	/**
	 * True only when the path exists and File.setLastModified reports success.
	 */
	public static boolean setFileLastModified(String prefixName, long modiTime) {
		try {
			File f = new File(prefixName);
			if (f.exists()) {
				return f.setLastModified(modiTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FileManager", "getFileLastTime ==>" + e.getMessage());
		}
		return false;
	}

	/**
	 * Resolves fileName against getAppDir(), which may create that folder as a side effect; any
	 * error reads as false.
	 */
	public static boolean existsInAppDir(String fileName) throws Exception {
		boolean exists = false;
		try {
			String path = getAppDir() + fileName;

			File f = new File(path);
			exists=f.exists();
		} catch (Exception e) {
		}
		return exists;
	}
	
	public static boolean fileExists(String fullFileName) throws Exception {
		boolean exists = false;
		try {
			File f = new File(fullFileName);
			exists=f.exists();
		} catch (Exception e) {
		}
		return exists;
	}
	
	/**
	 * Deletes the plain files directly inside the app folder, stopping at the first one that
	 * fails, then removes the folder itself; subfolders are not entered, so a folder with a
	 * subfolder left inside makes the final delete return false.
	 */
	public static boolean clearAppDir() {
		Boolean delDirSuccess = true;

		try {
			String dpath = getAppDir();

			if (!dpath.endsWith(File.separator))
				dpath = dpath + File.separator;

			File subFile, dirFile = new File(dpath);

			if (dirFile.exists() && dirFile.isDirectory()) {
				String subpath = "";
				File[] files = dirFile.listFiles();
				int len = files.length;
				for (int i = 0; i < len; i++) {
					subFile = files[i];
					if (subFile.isFile()) {
						subpath = subFile.getAbsolutePath();
						delDirSuccess = deleteFile(subpath);
						if (!delDirSuccess)
							break;
					}
				}

				if (!delDirSuccess)
					return false;
				return dirFile.delete();
			}
		} catch (Exception e) {
			Log.e("FileManager", "delete ==>" + e.getMessage());
			return true;
		}

		return false;
	}

	/**
	 * Returns File.delete's result, which is false for a missing path or a non-empty directory.
	 */
	public static boolean deleteFile(String xpath) {
		boolean deleteStatus = false;
		try {
			File dfile = new File(xpath);
			deleteStatus = dfile.delete();
		} catch (Exception e) {
			Log.e("FileManager", "delete ==>" + e.getMessage());
		}
		return deleteStatus;
	}
	
    /**
     * Depth-first: children are removed before their directory, so it is empty when its own delete
     * runs. Returns true whenever the path existed, whatever the individual deletes reported.
     */
    public static boolean deleteRecursively(File directory) {
        boolean suc=false;
    	if (directory.exists()) {
            if (directory.isFile()) {
            	directory.delete();
            }
            else if (directory.isDirectory()) {
                for (File file : directory.listFiles()) {
                   deleteRecursively(file);
                }
            }
            directory.delete();
            suc=true;
        }
        return suc;
    }

	/**
	 * Picks a cache folder on external storage when it is mounted, otherwise under the data
	 * directory, creates it if missing and returns the path with a trailing slash.
	 */
	public static String getCacheDirectory() {
		String dir = null;
	
		String status = Environment.getExternalStorageState();
	
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			dir = Environment.getExternalStorageDirectory().getPath();
			dir += "/xinqing/cache/";
		} else {
			dir = Environment.getDataDirectory().getPath();
			dir += "/data/files.example/xinqing/cache/";
		}
		File filedir = new File(dir);
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
		return dir;
	}
	
}
