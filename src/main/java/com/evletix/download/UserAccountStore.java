/*
 * Saves the user profile loaded through PreferenceHelper as one DES-encrypted, comma-joined line
 * in useraccount.cfg under MarketApi.USER_INFO_DIR. readUserAccount returns that line decrypted,
 * and clearUserAccount deletes the file and resets the preferences user. Saving needs a mounted SD
 * card with at least 2 MiB free; otherwise nothing is written and false is returned. The text
 * carries no field names, so the order in saveUserAccount defines the layout.
 */
package com.evletix.download;

import android.content.Context;

import com.evletix.application.MyApp;
import com.evletix.model.PersonInfo;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class UserAccountStore {
	/**
	 * 2097152 bytes is 2 × 1024 × 1024, i.e. 2 MiB.
	 */
	private final static int minFreeSpace = 2097152; // SD卡至少需要2M可用空间

	/**
	 * Returns true once the write is tried on a mounted card with enough space, even if opening or
	 * writing the file then fails and only logs.
	 */
	public static boolean saveUserAccount(Context context) {
		// 创建存储文件目录
		File rfile = new File(MarketApi.EXTERNAL_STORAGE_ROOT);
		if (!rfile.exists())
		{
			rfile.mkdirs();
		}
		
		boolean result = false;
		PersonInfo userInfo = PreferenceHelper.getInstance(context).loadUser(context);

		// StringBuffer appends a null field as the text "null", so every field keeps its position
		// in the comma-separated line.
		StringBuffer strbuff = new StringBuffer();
		strbuff.append(userInfo.getUserId());
		strbuff.append(",").append(userInfo.getUserName());
		strbuff.append(",").append(userInfo.getBirthday());
		strbuff.append(",").append(userInfo.getEmail());
		strbuff.append(",").append(userInfo.getSign());
		strbuff.append(",").append(userInfo.getLevel());
		strbuff.append(",").append(userInfo.getSchool());
		strbuff.append(",").append(userInfo.getHobby());
		strbuff.append(",").append(userInfo.getFlag());
		strbuff.append(",").append(userInfo.getStatus());
		strbuff.append(",").append(userInfo.getAddress());
		strbuff.append(",").append(userInfo.getSessionKey());
		strbuff.append(",").append(userInfo.getIdCard());
		strbuff.append(",").append(userInfo.getTitle());
		strbuff.append(",").append(userInfo.getRemark());

		if (AppUtils.isSdCardMounted()
				&& StorageUtils.getExternalAvailableSize() >= minFreeSpace) {
			String accountFolder = MarketApi.USER_INFO_DIR;
			File mFile = new File(accountFolder + "useraccount.cfg");
			// Deleting first means that if the new write fails, no account file is left behind.
			if (mFile.exists())
			{
				mFile.delete();
			}
			
			// 创建文件夹目录
			File dirFile = new File(accountFolder);
			if (!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			File accountFile = new File(accountFolder + "useraccount.cfg");
			try {
				FileOutputStream out = new FileOutputStream(accountFile);
				// getBytes uses the platform default charset, which is UTF-8 on Android, matching
				// the UTF-8 decoding in readUserAccount.
				byte[] b = strbuff.toString().getBytes();
				out.write(AppUtils.encryptDes(b));
				out.close();
			} catch (FileNotFoundException e) {
				Logger.logDebug("****用户信息文件创建失败*****");
				e.printStackTrace();
			} catch (IOException e) {
				Logger.logDebug("用户信息写入文件失败");
				e.printStackTrace();
			}
			result = true;
		}
		return result;
	}
	
	
	// 读取文件，文件不存在时返回null
		public static String readUserAccount() {
			// Three outcomes: null when the file is missing, an empty string when reading or
			// decryption throws or decryptDes returns null, otherwise the decrypted text.
			String res = "";
			String filePath = MarketApi.USER_INFO_DIR + "useraccount.cfg";
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream in = null;
				try {
					if (file.exists()) {
						in = new FileInputStream(filePath);
						// available() is taken as the whole file length, and a single read call
						// fills the buffer.
						int length = in.available();
						byte[] buffer = new byte[length];
						in.read(buffer);
						byte[] dec = AppUtils.decryptDes(buffer);
						if (dec != null) {
							res = EncodingUtils.getString(dec, "UTF-8");
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return res;
			}
			return null;
		}


		/**
		 * Deletes the encrypted file and overwrites the preferences user with an empty PersonInfo,
		 * using MyApp.getInstance() as the Context.
		 */
		public static void clearUserAccount()
		{
			String accountFolder = MarketApi.USER_INFO_DIR;
			// 清空本地存储的用户信息
			File file = new File(accountFolder + "useraccount.cfg");
			if (file.exists())
			{
				file.delete();
			}
			
			PersonInfo user = new PersonInfo();
			PreferenceHelper.getInstance(MyApp.getInstance()).saveUser(user);
		}

}
