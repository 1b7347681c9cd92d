/*
 * Exposes methods to JavaScript running in a WebView page, so the page can open app detail
 * screens, start or resume app downloads, share, copy text, open the exchange screen, request
 * login and close the hosting activity. A download request builds a SoftItem from the page's
 * string arguments and looks up a cached DownloadTask2 in SoftCache. It then settles on a status
 * string, reports that status back through WebviewToShowActivity.Download_Notify and hands the
 * item to DownloadManager. softItem, downloadRecord and errorMessage are instance fields that each
 * call overwrites, so later dialog callbacks see the values of the most recent request. Sharing
 * and login go through the ShareListener, which setSsdListener must supply before those methods
 * run.
 */
package com.evletix.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ListView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.activity.UserExchangeActivity;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.adapter.SoftAdapter2;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class DownLoadJavascript {
	private ShareListener listener;
	private String lastUrl = null;
	private Context context;
	private SoftItem softItem;
	/**
	 * Cached task for the version of the last downloadapp call, or null when SoftCache has none;
	 * the status 5 and status 6 branches read it.
	 */
	private DownloadTask2 downloadRecord;
	/**
	 * Set to a reinstall message when no launch intent is found, and kept for later calls on this
	 * instance.
	 */
	String errorMessage;
	String title;
	String sourceCode;
	/**
	 * Static, so a code set by the two-argument constructor is shared by every instance.
	 */
	public static String  appCode = null;
	/**
	 * With this constructor sourceCode stays null, and that null is what downloadapp passes to
	 * DownloadManager.startDownload.
	 */
	public DownLoadJavascript(Context conext) {
		this.context = conext;
	}
	/**
	 * Sets the shared appCode and gives sourceCode the value passed to every startDownload and
	 * restartDownload call.
	 */
	public DownLoadJavascript(Context conext,String code) {
		this.context = conext;
		appCode = code;
		softItem = softItem ;
		sourceCode="36";
	}


	@JavascriptInterface
	public void initDownload(String version,String channel) {
		// Lets SoftCache assign a status to the item obtained for this version, then reports the
		// item's score to the page with the channel and an empty flag.
		SoftItem item = SoftItem.obtain(version);
		item.setVersion(version);
		item.setChannel(channel);
		SoftCache.getInstance(MyApp.getInstance()).assignStatus(item);
		Logger.logDebug("ggg","init " + channel + "|" + item.getScore());
		WebviewToShowActivity.Download_Notify(item.getScore(), channel, "");
	}

	/**
	 * 软件详细
	 * @param version 版本
	 * @param score 软件Score
	 */
	@JavascriptInterface
	public void tosoftdetail(String version, String channel,String desc, String score,String appName, String size, String price,String updateInfo,String categoryId,String sourceCode,String outflag,
	        String tagline) {
		Logger.logDebug("jsbridge", "---DownLoadJavascript- downloadapp--");
		// Copies the page's strings into a SoftItem obtained for the version and opens
		// SoftInfoActivity with it as a parcelable extra, with empty sequenceId and position.
		softItem = SoftItem.obtain(version);
		softItem.setVersion(version);
		softItem.setChannel(channel);
		softItem.setDesc(desc);
		softItem.setScore(score);
		softItem.setAppName(appName);
		softItem.setPrice(price);
		softItem.setSize(size);

		softItem.setSource(sourceCode);
		softItem.setUpdateInfo(updateInfo);
		softItem.setCategoryId(categoryId);
		softItem.setTagline(tagline);
		Intent intent = new Intent(context,
				SoftInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("softItem", softItem);
		bundle.putString("sequenceId", "");
		bundle.putString("position","");
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	/**软件下载
	 * @param version 版本
	 * @param score 软件Score
	 */
	@JavascriptInterface
	public void downloadapp(String version, String channel,String desc, String score,String appName, String size, String price,String updateInfo,String categoryId,String sourceCode,String outflag,
			String tagline) {
		Logger.logDebug("test", "---DownLoadJavascript- downloadapp--");
		softItem = SoftItem.obtain(version);
		softItem.setVersion(version);
		softItem.setChannel(channel);
		softItem.setDesc(desc);
		softItem.setScore(score);
		softItem.setAppName(appName);
		softItem.setPrice(price);
		softItem.setSize(size);

		softItem.setSource(sourceCode);
		softItem.setUpdateInfo(updateInfo);
		softItem.setCategoryId(categoryId);
		softItem.setTagline(tagline);
		// status starts as the score argument and is then replaced in order: by the cached task's
		// status when a task exists, then by 6 when SoftCache holds the channel, so the last
		// applicable source wins.
		String status = softItem.getScore();

		// Both the item status and the cached task's extra info get 4 in front of outflag; for
		// example, outflag 1 gives 41.
		softItem.setStatus("4"+outflag);
		downloadRecord = SoftCache.getInstance(MyApp.getInstance()).getCachedTask(
				softItem.getVersion());
		if (downloadRecord != null) {
			downloadRecord.setExtraInfo("4"+outflag);
			status = downloadRecord.getStatus();

		}
		SoftCache.getInstance(context);
		
		// When the channel is held, the page is not notified here; the status 6 branch notifies it
		// only if a launch intent exists.
		if(SoftCache.containsSoftItem(channel)){
			
			status = "6";
		}else{
			WebviewToShowActivity.Download_Notify(status, channel, outflag);
		}

		// A null status means neither the score nor a cached task supplied one, so a fresh
		// download starts.
		if (status ==null) {
			if(softItem!=null){
			DownloadManager.getInstance(context).startDownload(softItem,this.sourceCode,"1");	
			}
		}else if ("2".equals(status)
				|| "3".equals(status)) {
			// no action for these states
		} else if ("0".equals(status)) {
			if(softItem!=null){
			DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,this.sourceCode,"1");
			AppUtils.showToast(context,"请到下载管理中查看");
			
			}
		} else if ("6".equals(status)) {
			// 程序如果不存在。弹出框 点击后 马上启动程序
			try {
				Intent intent=new Intent();
								
				PackageManager pm = MyApp.getInstance().getPackageManager();
				// channel is used as the package name; a null launch intent is turned into
				// ActivityNotFoundException so the catch below chooses between downloading and
				// installing.
				Intent appIntent =pm.getLaunchIntentForPackage(softItem.getChannel());
				if(appIntent == null){
					errorMessage="应用已被卸载，重新下载中";
					throw new ActivityNotFoundException();
				}else{
				WebviewToShowActivity.Download_Notify(status, softItem.getChannel(), outflag);
				return;
				}

			} catch (ActivityNotFoundException e) {
				if (errorMessage == null || errorMessage.equals("")) {
					errorMessage = context.getResources().getString(R.string.startDowloadText);
					errorMessage=errorMessage+softItem.getAppName();
				}
				// The cached task's status picks the action: null, 7 or 0 retry the download with
				// a toast, 3 only shows the start-download text, 5 installs from the path held in
				// the task's icon URL field, and anything else retries.
				if(downloadRecord != null){
					if(downloadRecord.getStatus() ==null || "7".equals(downloadRecord.getStatus()) ||  "0".equals(downloadRecord.getStatus())){
						AppUtils.showToast(MyApp.getInstance(), errorMessage);
						DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,this.sourceCode,"1");
					}else if("3".equals(downloadRecord.getStatus())){
						AppUtils.showToast(MyApp.getInstance(), MyApp.getInstance().getResources().getString(R.string.startDowloadText));
					}else if("5".equals(downloadRecord.getStatus())){
						DownloadManager.getInstance(MyApp.getInstance()).installApk(downloadRecord.getIconUrl(), false);
					}else{
						AppUtils.showToast(MyApp.getInstance(), errorMessage);
						DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,this.sourceCode,"1");
					}
				}else{
					AppUtils.showToast(MyApp.getInstance(), errorMessage);
					DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,this.sourceCode,"1");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if("4".equals(status)){
			// Resumes the existing cached task instead of creating a new one.
			DownloadManager.getInstance(MyApp.getInstance()).restartDownload(downloadRecord,this.sourceCode);
			AppUtils.showToast(context,"请到下载管理中查看");
		}else if ("5".equals(status)) {//文件不存在。弹出框重新下载
			DownloadManager downloadManager = DownloadManager.getInstance(MyApp.getInstance());
			if(downloadRecord != null){
				// The task's icon URL field is checked as the downloaded file's path; if the file
				// exists nothing happens, and if it is missing the user is asked before
				// downloading again.
				if(!AppUtils.fileExists(downloadRecord.getIconUrl())){
					// Built on the application context and given the system-alert window type,
					// since no activity is passed in; the positive button reads softItem when
					// clicked, so a later downloadapp call changes what it downloads.
					AlertDialog dialog = new AlertDialog.Builder(MyApp.getInstance()).setMessage("文件不存在，是否重新下载?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadManager.startDownload(DownLoadJavascript.this.softItem,DownLoadJavascript.this.sourceCode,"1");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).create();
				 	dialog.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
				}
			}else{
				// With no cached task there is no file to check, so the download starts directly.
				if(softItem!=null){
				downloadManager.startDownload(softItem,this.sourceCode,"1");
				}
			}
			
		}else if("1".equals(status)){
		
			DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,this.sourceCode,"1");
		}else{
		
			DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,this.sourceCode,"1");
		}
	}
	
	/**
	 * Shows the item's related apps in a bottom-anchored list dialog; context must be an Activity
	 * because its window manager is used for the display metrics.
	 */
	public void showOpenDialog(final SoftItem dataIntent) {
		final Dialog dialog = new Dialog(context,
				R.style.my_dialog);
		LayoutInflater layoutInflater = LayoutInflater.from(MyApp
				.getInstance());
		View view = layoutInflater.inflate(R.layout.ebook_opentip, null);
		dialog.setContentView(view);
		ImageView closeIv = (ImageView) view.findViewById(R.id.close_iv);
		closeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.cancel();
			}
		});
		ListView listView = (ListView) view.findViewById(R.id.openapp_lv);
		SoftAdapter2 openAppAdapter = new SoftAdapter2(
				dataIntent.getRelatedItems(),
				context, dialog);
		listView.setAdapter(openAppAdapter);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);
		// The height in pixels is the density times 80 dp per related item plus 43 dp; for
		// example, density 2 with 3 items gives 2 × (240 + 43) = 566.
		int dialogheight = (int) (metrics.density * (80
				* (dataIntent.getRelatedItems().size()) + 43));
		// Applied after show so that the window already exists when the width and height are set.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, dialogheight);

	}

	public void setSsdListener(ShareListener listener) {
		this.listener = listener;
	}

	/** 通知android客户端进行分享，分享图标，标题，内容。 */
	@JavascriptInterface
	public void shareapp(String version, String appName, String iconUrl,
			String mtCocde, String ad_Id, String ucode) {
		// 需要通知客户端的数据：分享图标，标题，内容。
		Map<String, String> temp = new HashMap<String, String>();

		temp.put("iconurl", iconUrl.startsWith("http://") || iconUrl.startsWith("https://") ? iconUrl : "http://"
				+ iconUrl);
		temp.put("sharetitle", appName);// 分享的标题
		temp.put("sharecontent", "这个软件真心不错，都快被玩坏了...");// 分享的内容
		String shareUrl = PreferenceHelper.getInstance(context).getValue("SHAREURL");
		// An empty stored SHAREURL falls back to a built-in base that ends in a question mark,
		// because code= is appended directly; a stored base needs the same ending.
		shareUrl = "".equals(shareUrl) ? "http://g1.appstore.example:1088/appStore/info/app.jsp?" : shareUrl;
		shareUrl += "code=" + version;
		shareUrl += "&mtcode=" + mtCocde;
		shareUrl += "&micode=" + context.getResources().getString(R.string.marketid);
		// The result reads base + code=version&mtcode=…&micode=market id&dcode=stored device
		// id&ucode=….
		shareUrl += "&dcode="
				+ PreferenceHelper.getInstance(context).getValue("DEVICEID");
		shareUrl += "&ucode=" + ucode;
		temp.put("targeturl", shareUrl);
		temp.put("ad_id", ad_Id);// 分享对应的ad_Id

		temp.put("ucode", ucode);
		// The listener must have been set through setSsdListener first, or this call fails.
		listener.shareAppDialog(temp); // 发起分享
	}

	@JavascriptInterface
	public void shareapp(String shareurl, String imgUrl, String shareContent) {
		// 需要通知客户端的数据：分享图标，标题，内容。
		Map<String, String> temp = new HashMap<String, String>();

		// Null and empty image URLs both become an empty icon entry.
		if (imgUrl == null || "".equals(imgUrl)) {
			temp.put("iconurl", "");
		} else {
			temp.put("iconurl", imgUrl);
		}
		if (shareContent == null || "".equals(shareContent)) {
			// Empty content falls back to the app name followed by a fixed invitation suffix.
			shareContent = MyApp.getInstance().getResources().getString(
					R.string.app_name)
					+ "邀您共享...";
		}
		temp.put("sharecontent", shareContent);// 分享的内容
		String shareUrl = PreferenceHelper
				.getInstance(context).getValue("SHAREURL");
		// The page's URL is passed as given, with no added query parameters and no title entry.
		temp.put("targeturl", shareurl);
		listener.shareAppDialog(temp); // 发起分享
	}

	public interface ShareListener {
		public void shareAppDialog(Map<String, String> temp);
		public void requestLogin();
	}

	@JavascriptInterface
	public void backToMarker() {
		((Activity) context).finish();
	}

	@JavascriptInterface
	public void toExchangeMarket() {
		Intent intent = new Intent(context, UserExchangeActivity.class);
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void viewCopy(String copyText) {
		// A null text shows the failure toast; an empty string is still copied.
		if (copyText != null) {
			ClipboardManager clip = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE); // 取得系统剪切板ClipboardManager
			clip.setText(copyText);
			AppUtils.showToast(MyApp.getInstance(), "兑换码已经复制到粘贴板");

		} else {
			AppUtils.showToast(MyApp.getInstance(), "复制失败");
		}
	}
	
	@JavascriptInterface
	public void requestLogin(){
		// Forwards to the listener, so setSsdListener must have been called first.
		listener.requestLogin();
	}
	
}
