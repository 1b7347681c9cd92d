package com.evletix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.HttpInstrumentation;
import com.evletix.R;
import com.evletix.activity.VersionUpdateDialogActivity;
import com.evletix.application.MyApp;
import com.evletix.http.JsonWrapper;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.model.AppInfo;
import com.evletix.model.AppInfo2;
import com.evletix.model.ItemGroup;
import com.evletix.model.ItemCache;
import com.evletix.model.SoftItem;
import com.evletix.model.ItemEntry;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class MarketApi {

	public final String baseUrl;

	public static final boolean TEST_MODE = false;
	public static final boolean loggingEnabled = true;
	public static final boolean offlineMode = false;

	public static final String CHANNEL_CODE_11 = "11";

    public static final String marketCode ="801";

	public static final String CHECK_TYPE_UPDATE = "1";

	// 为 true 时中止更新包的下载
	public static boolean UPDATE_IN_PROGRESS = false;

	public static final String WALLPAPER_DIR2 = "/data/data/com.evletix/wallpaper/";

	public static final String IMAGE_CACHE_DIR = EVLETIX_ROOT_DIR + "images/";

	public static int retryCount = 0;
	
	public VersionUpdateDialogActivity updateDialog;
	Context appContext;

	private static AppInfo parseAdItem(JSONObject obj) throws JSONException {
		AppInfo item;
		if (!obj.isNull("id")) {
			String id = (String) obj.get("id");
			item = AppInfo.obtain(id);
			item.setId(id);
		} else {
			item = null;
		}
		if (!obj.isNull("psid"))
			item.setPsid((String) obj.get("psid"));
		if (!obj.isNull("name"))
			item.setName((String) obj.get("name"));
		if (!obj.isNull("adimgurl"))
			item.setImageUrl((String) obj.get("adimgurl"));
		if (!obj.isNull("listformat"))
			item.setListFormat((String) obj.get("listformat"));
		if (!obj.isNull("imgurl"))
			item.setImageUrl((String) obj.get("imgurl"));
		if (!obj.isNull("param"))
			item.setParam((String) obj.get("param"));
		if (!obj.isNull("bgcolor"))
			item.setBgColor((String) obj.get("bgcolor"));
		if (!obj.isNull("sequence")) {
			FileManager.logDebug("gbgb1", obj.getString("sequence").toString());
			try {
				// 服务端序号从 1 开始，只接受 0~15
				int sequence = Integer.parseInt((String) obj.get("sequence")) - 1;
				if (sequence <= 15 && sequence >= 0) {
					item.setSequence(sequence);
				}
			} catch (Exception e) {
				errorReporter.report("datamode_:integerparse", e);
				item.setSequence(-1);
			}
		}
		if (!obj.isNull("type")) {
			item.setType((String) obj.get("type"));
			if (obj.get("type").equals("1") && !obj.isNull("productid")) {
				try {
					SoftItem soft = parseSoftItem(obj);
					if (soft != null) {
						item.setSoftItem(soft);
					}
				} catch (Exception e) {
				}
			}
			if (obj.get("type").equals("2") && !obj.isNull("adsourcecode")) {
				item.setAdSourceCode((String) obj.get("adsourcecode"));
			}
			if (obj.get("type").equals("3")) {
				if (!obj.isNull("specialname"))
					item.setSpecialName((String) obj.get("specialname"));
				if (!obj.isNull("specialid"))
					item.setSpecialId((String) obj.get("specialid"));
				if (!obj.isNull("memo"))
					item.setMemo((String) obj.get("memo"));
				if (!obj.isNull("iconurl"))
					item.setIconUrl((String) obj.get("iconurl"));
			}
			if ((obj.get("type").equals("4") || obj.get("type").equals("5"))
					&& !obj.isNull("param")) {
				item.setParam((String) obj.get("param"));
			}
			if (obj.get("type").equals("6")) {
				if (!obj.isNull("cateid"))
					item.setCateId((String) obj.get("cateid"));
				if (!obj.isNull("catename"))
					item.setCateName((String) obj.get("catename"));
			}
			if (obj.get("type").equals("7")) {
				if (!obj.isNull("wpcateid"))
					item.setWallpaperCateId((String) obj.get("wpcateid"));
				if (!obj.isNull("wpcatename"))
					item.setWallpaperCateName((String) obj.get("wpcatename"));
			}
		}
		return item;
	}

	public static ItemCache parseComment(JSONObject obj) throws JSONException {
		ItemCache comment = null;
		if (!obj.isNull("commentid")) {
			String id = (String) obj.get("commentid");
			if (id != null && !id.equals("")) {
				comment = ItemCache.obtain(Integer.valueOf(Integer.parseInt(id)));
			} else {
				comment = new ItemCache();
			}
			comment.setId(obj.getString("commentid"));
		}
		if (!obj.isNull("talkid")) {
			String id = (String) obj.get("talkid");
			if (id != null && !id.equals("")) {
				comment = ItemCache.obtain(Integer.valueOf(Integer.parseInt(id)));
			} else {
				comment = new ItemCache();
			}
			comment.setId(obj.getString("talkid"));
		}
		if (!obj.isNull("username"))
			comment.setUserName(obj.getString("username"));
		if (!obj.isNull("score"))
			comment.setScore(obj.getString("score"));
		if (!obj.isNull("content"))
			comment.setContent(obj.getString("content"));
		if (!obj.isNull("time"))
			comment.setTime(obj.getString("time"));
		if (!obj.isNull("time"))
			comment.setTime(obj.getString("time"));
		if (!obj.isNull("upnum"))
			comment.setUpNum(obj.getString("upnum"));
		if (!obj.isNull("upstat"))
			comment.setUpStat(obj.getString("upstat"));
		if (!obj.isNull("downnum"))
			comment.setDownNum(obj.getString("downnum"));
		if (!obj.isNull("downstat"))
			comment.setDownStat(obj.getString("downstat"));
		if (!obj.isNull("talknum"))
			comment.setTalkNum(obj.getString("talknum"));
		if (!obj.isNull("talkstat"))
			comment.setTalkStat(obj.getString("talkstat"));
		return comment;
	}

	public static ItemGroup parseCategory(JSONObject obj) throws JSONException {
		ItemGroup category = new ItemGroup();
		if (!obj.isNull("cateid"))
			category.setCateId((String) obj.get("cateid"));
		if (!obj.isNull("id"))
			category.setId((String) obj.get("id"));
		if (!obj.isNull("name"))
			category.setName((String) obj.get("name"));
		if (!obj.isNull("icon"))
			category.setIcon((String) obj.get("icon"));
		if (!obj.isNull("memo"))
			category.setMemo((String) obj.get("memo"));
		if (!obj.isNull("color"))
			category.setColor((String) obj.get("color"));
		if (!obj.isNull("chirds")) {
			JsonWrapper children = new JsonWrapper(obj.get("chirds").toString());
			if (children.isArray()) {
				JSONArray array = children.getArray();
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject child = array.getJSONObject(i);
						ItemEntry sub = new ItemEntry();
						if (!child.isNull("cateid"))
							sub.setCateId((String) child.get("cateid"));
						if (!child.isNull("id"))
							sub.setId((String) child.get("id"));
						if (!child.isNull("name"))
							sub.setName((String) child.get("name"));
						if (!child.isNull("icon"))
							sub.setIcon((String) child.get("icon"));
						category.addChild(sub);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return category;
	}

	public static ItemGroup parseWallpaperCategory(JSONObject obj) throws JSONException {
		ItemGroup category = new ItemGroup();
		if (!obj.isNull("wpcateid"))
			category.setCateId((String) obj.get("wpcateid"));
		if (!obj.isNull("wpcatename"))
			category.setName((String) obj.get("wpcatename"));
		if (!obj.isNull("wpcateiconurl"))
			category.setIcon((String) obj.get("wpcateiconurl"));
		if (!obj.isNull("wptotalnum"))
			category.setTotalNum((String) obj.get("wptotalnum"));
		if (!obj.isNull("id"))
			category.setCateId((String) obj.get("id"));
		if (!obj.isNull("name"))
			category.setName((String) obj.get("name"));
		if (!obj.isNull("icon"))
			category.setIcon((String) obj.get("icon"));
		return category;
	}

	public static String nullToEmpty(String s) {
		return "NULL".equals(s.toUpperCase()) ? "" : s;
	}

	public void setUpdateDialog(VersionUpdateDialogActivity dialog) {
		updateDialog = dialog;
	}

	public void detachUpdateDialog() {
		updateDialog = null;
	}

	public void saveUpdateInfo(String softID, String title, String version, String versionCode, String memo,String url) {
		PreferenceHelper
				.getInstance(MyApp.getInstance()).putValue("updatesoftID",
						softID);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatestatus",title);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatenewversion", version);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatenewversioncode", versionCode);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatememo", memo);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updateapkurl", url);
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)|| "".equals(downpath)
				) {
			if ("WIFI".equals(NetworkUtil.getNetworkType())) {
				AppInfo2 appinfo=new AppInfo2();
				appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
						"updatesoftID"));
				appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
						"updatestatus"));
		        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
		        appinfo.setSize(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatememo"));
		        downloadUpdate(appinfo, true,true);
			}
		}
	}

	
	
	public void notifyUpdate() {
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)) {

		} else {
			AppInfo2 appinfo=new AppInfo2();
			appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatesoftID"));
			 appinfo.setIcon(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatetip"));
			appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatestatus"));
	        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
	        appinfo.setSize(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatememo"));
	        AppUtils.applyUpdateInfo(appinfo);
		}
	}

	public void checkUpdateAndNotify() {
		String versionCode = PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
				"updatenewversioncode");
		int currentVersionCode = AppUtils.getVersionCode(MyApp
				.getInstance().getPackageName());
		if ("".equals(versionCode)||Integer.parseInt(versionCode) <= currentVersionCode) {
			// 没有比当前版本更新的版本，不提示更新
		} else {
			AppInfo2 appinfo=new AppInfo2();
			appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatesoftID"));
			 appinfo.setIcon(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatetip"));
			appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatestatus"));
	        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
	        appinfo.setSize(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatememo"));
			String downpath = AppUtils.getEvletixUpdateApk();
			if (downpath != null && !"apkpath".equals(downpath)) {
				AppUtils.applyUpdateInfo(appinfo);
			} else if ("WIFI".equals(NetworkUtil.getNetworkType())&& !"2".equals(appinfo.getTitle())) {
				downloadUpdate(appinfo, true,true);
			}else if ("2".equals(appinfo.getTitle())){
				AppUtils.applyUpdateInfo(appinfo);
			}
			else
				// update dialog
			{
				AppUtils.applyUpdateInfo(appinfo);
			}
		}
	}

	public void notifyUpdateOrNoNet() {
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)) {
			AppUtils.showToast(MyApp.getInstance(), MyApp.getInstance()
					.getResources().getString(R.string.no_net_tip));
		} else {
			AppInfo2 appinfo=new AppInfo2();
			appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatesoftID"));
            appinfo.setIcon(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatetip"));
			appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatestatus"));
	        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
			
	        AppUtils.applyUpdateInfo(appinfo);
		}
	}


	public void autoDownloadUpdate(AppInfo2 info) {
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)
				) {
			if ("WIFI".equals(NetworkUtil.getNetworkType())) {
				downloadUpdate(info, true,false);
			}
		}
	}
	
	
	public void downloadUpdate(final AppInfo2 info, final boolean silent, final boolean toastInstall) {
		new Thread() {
			@Override
			public void run() {

				if(info==null||info.getScreenshot()==null||"".equals(info.getScreenshot())){
					try{
						AppInfo2 temp_info=checkVersion(MyApp.getInstance(),MarketApi.CHECK_TYPE_UPDATE);
						info.setScreenshot(temp_info.getScreenshot());
						info.setSize(temp_info.getSize());
						info.setTitle(temp_info.getTitle());
						info.setAuthor(temp_info.getAuthor());
					}catch(Exception e){
					}
				}
				// 清除中止标志
				UPDATE_IN_PROGRESS=false;

				if (MyApp.getInstance().ready
						&& "1".equals(PreferenceHelper.getInstance(MyApp.getInstance())
								.getValue("versioncheck_status"))) {
					updateDialogProgress(
							1,
							MyApp.getInstance().getResources().getString(
									R.string.zm_updating_new_version), 0);
				} else {
					MyApp.getInstance().ready = true;
					

					PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
							"versioncheck_status", "1"); // 开始下载
					String downurl = PreferenceHelper.getInstance(MyApp.getInstance())
							.getValue("updateapkurl");
					if (downurl == null || "".equals(nullToEmpty(downurl))) {

						PreferenceHelper.getInstance(
								MyApp.getInstance()).putValue(
								"versioncheck_status", "3");
						updateDialogProgress(
								3,
								MyApp.getInstance().getResources().getString(
										R.string.downpath_error), 0); // 下载地址为空

					} else {

						InputStream is = null;
						RandomAccessFile fos = null;
						if (!downurl.contains("http://"))
							downurl = "http://" + downurl;
						try {
							if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {

								PreferenceHelper.getInstance(
										MyApp.getInstance()).putValue(
										"versioncheck_status", "3");
								updateDialogProgress(
										3,
										MyApp.getInstance().getResources()
												.getString(R.string.no_net_tip),
										0);
								return;
							}
							
							
							long bytesum = getRemoteFileSize(downurl);
							long total = 0;
							String zappdir = AppUtils.getEvletixApkPath();
							String newfilePath = null;

							if (zappdir != null) {
								
								String newVersion=PreferenceHelper.getInstance(MyApp.getInstance())
										.getValue("appstore_version");
								if(info.getAuthor().equals(newVersion)){ 
									// 同一版本，断点续传
									newfilePath = zappdir;
									total = new File(zappdir + "zmappstore.apk").length();
								}else{
									AppUtils.deleteRecursively(zappdir
											+ "zmappstore.apk");
									newfilePath = null;
								}
								
							}

							if (newfilePath == null) {
								newfilePath = AppUtils.getFreeStoreDir(bytesum);
							}

							URL url = new URL(downurl);
							HttpURLConnection conn;
							conn = (HttpURLConnection) (!(url instanceof URL) ? url.openConnection() : HttpInstrumentation.openConnection(url));
							conn.setConnectTimeout(3000);
							conn.setRequestMethod("GET");
							conn.setRequestProperty("Accept-Language", "zh-CN");
							conn.setRequestProperty("Referer", url.toString());
							conn.setRequestProperty("Charset", "UTF-8");
							conn.setRequestProperty("Connection", "Keep-Alive");
							conn.setRequestProperty("Accept-Encoding",
									"identity");
							conn.setRequestProperty("Range", "bytes=" + total
									+ "-");
							conn.connect();
															

							if (conn.getResponseCode() == 200
									|| conn.getResponseCode() == 206) {
								int httplength = conn.getContentLength();
								if (bytesum > 0 && httplength > 0) {
									if (bytesum > httplength
											|| (bytesum <= httplength && total <= 0)) {
										;
									} else {
										FileManager
												.logDebug(
														"versioncheck",
														"fileSize:"
																+ bytesum
																+ "_"
																+ "httplength:"
																+ httplength
																+ "_"
																+ "alreadydown:"
																+ total);
										total = 0;
										AppUtils.deleteRecursively(newfilePath+"zmappstore.apk");
										newfilePath = AppUtils.getFreeStoreDir(bytesum);
									}

									if (newfilePath != null
											&& !"".equals(newfilePath)) {
										if (!new File(newfilePath).exists()) {
											new File(newfilePath).mkdirs();
										}

										File newfile = new File(newfilePath
												+ "zmappstore.apk");
										if (!newfile.exists())
											newfile.createNewFile();

										
										PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
												"appstore_version", info.getAuthor());
										
										byte[] buf = new byte[1024];
										int ch = -1;
										
										fos = new RandomAccessFile(newfilePath
												+ "zmappstore.apk","rwd");

										
										
										AppUtils.makeWorldWritable(newfile
												.getAbsolutePath());
										fos.seek(total);
										is = conn.getInputStream();
										while (((ch = is.read(buf, 0, 1024)) > 0)&&!UPDATE_IN_PROGRESS) {
											if(!NetworkUtil.isNetworkAvailable(MyApp.getInstance())){
												PreferenceHelper
												.getInstance(
														MyApp.getInstance())
												.putValue(
														"versioncheck_status",
														"3");
										updateDialogProgress(
												3,
												MyApp.getInstance()
														.getResources()
														.getString(
																R.string.no_net_tip),
												0);
										break;
											}
											if (AppUtils.hasSpaceForInternalPath(newfilePath, bytesum-total)) {
												fos.write(buf, 0, ch);
											} else {
												PreferenceHelper
														.getInstance(
																MyApp.getInstance())
														.putValue(
																"versioncheck_status",
																"3");
												updateDialogProgress(
														3,
														MyApp.getInstance()
																.getResources()
																.getString(
																		R.string.nospace_error),
														0); // 空间不足
												break;
											}
											total += ch;
											int percent = (int) (((float) total / bytesum) * 100);
											updateDialogProgress(1,"", percent);

											
										}

										fos.close();
										is.close();
									
										

										
										if (AppUtils.isValidApkFile(newfilePath
												+ "zmappstore.apk")
												&& isSignedLikeInstalledApp(newfilePath
														+ "zmappstore.apk")) {

											PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
													"versioncheck_status", "2"); // 下载完成
											updateDialogProgress(
													2,
													"",
													100);
											if (silent
													&& !VersionUpdateDialogActivity.isDownloading) {

												
												if (toastInstall&& !ActivityStack
														.getInstance(
																MyApp.getInstance())
														.isRegistered(
																"VersionUpdateDialogActivity")) {

														if(MyApp.debugEnabled)
													AppUtils.applyUpdateInfo(info);

												}
											} else {
												AppUtils.installApk(
														MyApp.getInstance(),
														newfilePath + "zmappstore.apk");
											}
										} else {

											PreferenceHelper
													.getInstance(
															MyApp.getInstance())
													.putValue(
															"versioncheck_status",
															"3");
											if (!UPDATE_IN_PROGRESS) {
												updateDialogProgress(
														3,
														MyApp
																.getInstance()
																.getResources()
																.getString(
																		R.string.downloadfail),
														(int) (total / bytesum));
											}
										}
									} else {

										PreferenceHelper
												.getInstance(MyApp.getInstance())
												.putValue(
														"versioncheck_status",
														"3");
										FileManager
												.logDebug(
														"versioncheck",
														MyApp.getInstance()
																.getResources()
																.getString(
																		R.string.nospace_error));
										updateDialogProgress(
												3,
												MyApp.getInstance()
														.getResources()
														.getString(
																R.string.nospace_error),
												0); // 空间不足

									}

								} else {

									PreferenceHelper.getInstance(
											MyApp.getInstance()).putValue(
											"versioncheck_status", "3");
									updateDialogProgress(
											3,
											MyApp.getInstance()
													.getResources()
													.getString(
															R.string.downloadfail),
											0); // 下载失败

								}

							} else {

								PreferenceHelper.getInstance(MyApp.getInstance())
										.putValue("versioncheck_status", "3");
								updateDialogProgress(
										3,
										MyApp.getInstance()
												.getResources()
												.getString(
														R.string.downloadfail),
										0); // 下载失败
							}
						} catch (Exception e) {

							PreferenceHelper.getInstance(MyApp.getInstance())
									.putValue("versioncheck_status", "3");
							if (!silent)
								updateDialogProgress(
										3,
										MyApp.getInstance()
												.getResources()
												.getString(
														R.string.downloadfail),
										0); // 下载失败
						}finally{
							UPDATE_IN_PROGRESS=false;
						}

					}

				}
			}

		}.start();

	}

	
	
	public int getRemoteFileSize(String URL) throws Exception {

		URL url = new URL(URL);
		HttpURLConnection conn;
		conn = (HttpURLConnection) (!(url instanceof URL) ? url.openConnection() : HttpInstrumentation.openConnection(url));

		conn.setConnectTimeout(3000);
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.connect();
		if (conn.getResponseCode() == 200) {
			return conn.getContentLength();
		}
		return -1;
	}

	

	private static boolean isSignedLikeInstalledApp(String apkPath) {
		try {
			PackageManager pm = MyApp.getInstance().getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(MyApp.getInstance()
					.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	public void updateDialogProgress(int code, String info, int percent) {
		if (updateDialog != null) {
			updateDialog.sendProgressMessage(code, info, percent);
		}

	}
	

	public List<SoftItem> requestSoftUpdates(Context context, String url) {
		List<SoftItem> apps = new ArrayList<SoftItem>();
		String theurl = getStoreUrl(context) + "marketThreeUnion/market";
		String result = null;
		try {
			JSONObject json = buildBaseParams(context);
			json.put("apklist", AppUtils.buildUpdateJson());
			if (NetworkUtil.isNetworkAvailable(appContext)) {
				result = requestFromNetwork(context, theurl, "checkUpdate", json);
					if (result != null&&!"null".equals(result))
						apps = parseSoftUpdates(context, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apps;
	}
	

	public List<SoftItem> parseSoftUpdates(Context context, String result) {
		List<SoftItem> apps = new ArrayList<SoftItem>();
		JsonWrapper json = new JsonWrapper(result);
		if (json.isError()) {
			return apps;
		} else {
			
			if ("0".equals(json.getString("ret"))) {
				return apps;
			}
			
			Map<String,SoftItem> softcaches=SoftCache.getInstance(MyApp.getInstance()).getSoftItems();
			JsonWrapper jsonwrapper = new JsonWrapper(json.getString("apklist").toString());
			if (jsonwrapper.isArray()) {
				JSONArray array = jsonwrapper.getArray();
					MyApp.getInstance().pendingItems.clear();
					for (int i = 0; i < array.length(); i++) {

						try {
							JSONObject obj = array.getJSONObject(i);
							if (!obj.isNull("softversion")
									&& !obj.isNull("productid")) {
								SoftItem item = SoftItem
										.obtain((String) obj.get("productid"));

								item.setVersion((String) obj.get("productid"));
								if (!obj.isNull("iconurl"))
									item.setDesc((String) obj.get("iconurl"));
								if (!obj.isNull("apkname"))
									item.setChannel((String) obj.get("apkname"));
								if (!obj.isNull("apksize"))
									item.setSize(""+obj.get("apksize"));
								if (!obj.isNull("signmd5"))
									item.setChangelog((String) obj
											.get("signmd5"));
								if (!obj.isNull("markettype"))
									item.setUserId(obj.getString("markettype"));

								if (!obj.isNull("downurl"))
									item.setSource(obj.getString("downurl"));

								item.setAppName(softcaches.get(
										item.getChannel()).getAppName());

								item.setUpdateInfo(softcaches.get(
										item.getChannel()).getUpdateInfo());
								if (!obj.isNull("softversion"))
									item.setFilePath((String) obj
											.get("softversion"));

								item.setEnabled(AppUtils.checkSignature(item,appContext)); // 检查

								DownloadTask2 task = SoftCache.getInstance(
										context).getCachedTask(
										item.getVersion());
								if (task != null
										&& "6".equals(task.getStatus())) {
									DownloadManager.getInstance(context)
											.cancelDownload(task, false);

								}

								if (((String) obj.get("softversion"))
										.equals(PreferenceHelper.getInstance(
												appContext).getValue(
												"IGNORE_"
														+ (String) obj
																.get("apkname")))) {
									MyApp.getInstance().pendingItems.add(item);
								} else {
									apps.add(item);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			}
		}
		return apps;
	}
	
}
