/*
 * Reacts to system broadcasts for package add, replace and removal, boot, shutdown and
 * connectivity change, and keeps the app's caches, download records and screens in step with them.
 * An install refreshes the installed-software cache, looks up the package's download record
 * through FileDao, marks the matching cached task deleted and reports the install on a background
 * thread; if there is no record, it pushes a placeholder task to the UI instead. A removal stops
 * the matching task, drops the package from the caches and sends UI updates. Shutdown tears the
 * process down, and the first usable network on this receiver object resumes interrupted
 * downloads.
 */
package com.evletix.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import com.evletix.download.FileDao;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;

import java.util.Map;

/**
 * The suppression covers ConnectivityManager.CONNECTIVITY_ACTION, which the platform marks
 * deprecated.
 */
@SuppressWarnings("deprecation")
public class GloableReceiver extends BroadcastReceiver {

    // only the first connectivity change with a network resumes interrupted downloads
    private boolean shouldResumeDownloads = true ;
	@Override
	public void onReceive(Context context, Intent intent) { 
		Logger.logDebug("appinstall", "收到广播");
		  String action = intent.getAction(); 
    	Logger.logDebug("test", "onReceivesss"+action);
        // ACTION_PACKAGE_REPLACED passes this test but matches neither inner branch, so for it
        // only the package name is read.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action) ||Intent.ACTION_PACKAGE_REMOVED.equals(action)){ 
            // The data URI has the form "package:<name>", so for "package:com.example.app" the
            // scheme-specific part is "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart(); 
            if(Intent.ACTION_PACKAGE_ADDED.equals(action)){ 
               //安装 
                SoftCache.getInstance(MyApp.getInstance());
                SoftCache.putSoftItem(packageName, AppUtils.getSoftItem(packageName));
                Logger.logDebug("广播的的参数：" + intent.getDataString());
                // A null map sends control to the else branch; otherwise its "softid" entry keys
                // the cached task lookup.
                Map<String,String> softidAndPath = FileDao.getInstance(context).getSoftIdAndPathByPackage(packageName);
                if(softidAndPath!=null){
                	final String softItemId = softidAndPath.get("softid");
                    DownloadTask2 downitem = SoftCache.getInstance(context).getCachedTask(softItemId);
                    if(downitem != null){
                    	Logger.logDebug("收到了广播，名称：" + downitem.getTitle());
                    	// The task is marked deleted on the receiving thread, before the reporting
                    	// thread starts.
                    	DownloadManager.getInstance(context).markAsDeleted(downitem, true);
                    	final DownloadTask2 dTask = downitem;
                    	new Thread(){
                    		@Override
                    		public void run() {
                    			// Any exception from the check, the report or the analytics event
                    			// is caught and dropped, so a failure only ends this thread.
                    			try {
                    				if(dTask.getId()!=null){
                    					AppUtils.checkTaskDone(MyApp.getInstance(), dTask.getId());
                    				}
                    				MarketApi.getInstance(MyApp.getInstance()).reportDownload(MyApp.getInstance(), dTask, "1");
                    				com.umeng.analytics.MobclickAgent.onEvent(MyApp.getInstance(), "evletix_installed_ev3");
								} catch (Exception e) {
								}
                    		}
                    	}.start();
                    }
                }else{
                	// With no download record, a placeholder task is sent to the UI whose id and
                	// package name are both the package name, with status "6" and error code 100.
                	DownloadTask2 item = new DownloadTask2();
                	item.setId(packageName);
                	item.setStatus("6");
                	item.setPackageName(packageName);
                	item.setErrorCode(100);
                	DownloadManager.getInstance(MyApp.getInstance()).notifyUiUpdate(item);
                }
                // Runs after both install branches, whether or not a record was found.
                DownloadManager.getInstance(MyApp.getInstance()).refreshMainUi(false);
                
            }else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){ 
               //卸载 
                Logger.logDebug("广播的的参数：" + intent.getDataString());
                Map<String,String> softidAndPath = FileDao.getInstance(context).getSoftIdAndPathByPackage(packageName);
                
                if(softidAndPath!=null){
                	String softItemId = softidAndPath.get("softid");
                    DownloadTask2 downitem = SoftCache.getInstance(context).getCachedTask(softItemId);
                    if(downitem != null){
                    Logger.logDebug("signapp", "downitem.getStatus()):"+downitem.getStatus());
                    // Tasks with status "5" are left untouched; getStatus must not be null here.
                    if(!downitem.getStatus().equals("5")){
                    	DownloadManager.getInstance(context).markAsStopped(downitem, true);
                    }
                    }
                }
                
                // Cache removal and the UI updates below run whether or not a download record
                // existed.
                SoftCache.getInstance(context).removeSoftItem(packageName);
                DownloadTask2 item = new DownloadTask2();
                item.setId(packageName);
                item.setPackageName(packageName);
                DownloadManager.getInstance(MyApp.getInstance()).notifyUiUpdate(item);
                // A match in the app's installed list is removed, and a third update is sent that
                // is keyed by that item's version, with status "8" and error code 100.
                SoftItem softItem = AppUtils.findSoftItemByPackage(packageName, MyApp.getInstance().installedItems);
                if(softItem != null){
                	MyApp.getInstance().installedItems.remove(softItem);
                	item = new DownloadTask2();
                	item.setId(softItem.getVersion());
                	item.setStatus("8");
                	item.setErrorCode(100);
                	DownloadManager.getInstance(context).notifyUiUpdate(item);
                }
              //从忽略列表中去掉该包名
                PreferenceHelper.getInstance(context).removeValue("IGNORE_"+packageName);
            }
        }
        
        // Boot completion is only logged.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        	Logger.logDebug("evletix_four", "检测到了开机");
        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
        	MyApp.shuttingDown = false;
        	// Activities are finished and analytics notified first, because killProcess ends the
        	// process and nothing after it runs.
        	ActivityStack.getInstance(MyApp.getInstance()).finishAll();
        	com.umeng.analytics.MobclickAgent.onKillProcess(context);
        	Process.killProcess(Process.myPid());
        } 

        // network available 
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        if (NetworkUtil.isNetworkAvailable(context) && shouldResumeDownloads) { 
        shouldResumeDownloads = false; 
        DownloadManager.getInstance(context).resumeInterruptedDownloads();
        } 
        } 
	}

}
