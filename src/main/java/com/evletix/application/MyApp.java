/*
 * Application subclass that holds process-wide state in static fields, exposes itself as a
 * singleton, and routes push messages and notification taps. onCreate gets the push agent,
 * installs the crash handler, reads the device key into channelId and stores the instance, then
 * registers two handlers. The message handler runs on the main thread and acts on the custom JSON
 * payload: type "5" starts or resumes a background download, and type "7" saves update info. The
 * click handler dispatches on "type" to launch the app, start or resume downloads, open web,
 * update, task, message or topic screens, or fire a plugin action intent. Download work goes
 * through SoftCache, which looks tasks up by version, plus DownloadManager and FileDao.
 */
package com.evletix.application;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.evletix.R;
import com.evletix.activity.DownloadManageActivity;
import com.evletix.activity.MyMessageActivity;
import com.evletix.activity.SpecialActivity;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.activity.StartAppActivity;
import com.evletix.activity.UpdateManageActivity;
import com.evletix.activity.UserTaskActivity;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.download.FileDao;
import com.evletix.http.JsonWrapper;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.model.ConfigInfo;
import com.evletix.model.SoftItem;
import com.evletix.model.PersonInfo;
import com.evletix.util.AppUtils;
import com.evletix.util.CrashHandler;
import com.evletix.util.FileManager;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 */
	public static Handler mainHandler = new Handler();
	
	public static boolean ready = false;
	
	/**
	 * Set only in onCreate; getInstance returns null before that.
	 */
	private static MyApp instance;
	
	public static  boolean debugEnabled = false; 

	public static String channelId = null;

	public static boolean pendingRestart = false;
	
	public static boolean pushEnabled = false;
	
	public static boolean downloadPaused = false;
	
	public static String defaultUpdateType = "7";
	
	public static boolean networkReady = false;
	
	public static boolean shuttingDown = false;

	public static Map<String,ConfigInfo> appStates = new HashMap<String,ConfigInfo>();
	
	public static Map<SoftItem,Boolean> itemFlags = new HashMap<SoftItem,Boolean>();
	
	public static int counter = 0;
	
	public static MyApp getInstance(){
		return instance;
	}
	/**
	 * A cached pool creates threads on demand and reuses idle ones, with no upper bound.
	 */
	public ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * GloableReceiver removes entries from this list when a package is uninstalled.
	 */
	public List<SoftItem> installedItems = new ArrayList<SoftItem>();
	public List<SoftItem> pendingItems = new ArrayList<SoftItem>();
	
	private PushAgent pushAgent; 

	@Override
	public void onCreate() {
		super.onCreate();
		pushAgent = PushAgent.getInstance(this);
		// The crash handler is installed before the remaining setup, so failures later in onCreate
		// reach it.
		CrashHandler.getInstance().init(this);
		
		// getDeviceKey receives this context directly, so it runs before the singleton reference
		// is set.
		channelId = MarketApi.getDeviceKey(this);
		
		
		
		// The handlers registered below call getInstance when messages arrive, which is after this
		// assignment.
		instance = this;
		
		UmengMessageHandler messageHandler = new UmengMessageHandler(){
		    @Override
		    public void dealWithCustomMessage(final Context context, final UMessage message){
		        // Posting to the main looper makes the parsing and download calls below run on the
		        // main thread, whichever thread delivers the message.
		        new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The click is tracked for every custom message, before the payload is
                        // validated.
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(message);
                        JsonWrapper jsonWrapper = new JsonWrapper(message.custom);
                        // Payloads the wrapper flags as invalid are dropped without logging.
                        if(jsonWrapper.isInvalid()){
                            return;
                        }
                        try {
                            JSONObject object = jsonWrapper.toJsonObject();
                            if (object.isNull("type")) {
                                FileManager.writeLog("umpush_type", "empty");
                            } else {
                                String type = object.getString("type");
                                //后台预下载
                                if("5".equals(type)){
                                    if(object.isNull("id")){
                                        FileManager.writeLog("umpush_id_5", "empty");
                                    }else{
                                        String iswifi;
                                        if(object.isNull("iswifi")){
                                            // A missing "iswifi" defaults to "1", and the value is
                                            // appended after the id in the status strings below.
                                            iswifi = "1";
                                        }else{
                                            iswifi=object.getString("iswifi");
                                        }
                                        String id = object.getString("id");
                                        // getJSONObject throws when "apklist" is absent; the catch
                                        // below logs the exception and nothing is downloaded.
                                        JSONObject apkList = object.getJSONObject("apklist");
                                        SoftItem softItem = MarketApi.getInstance(MyApp.getInstance()).parseSoftItem(apkList);
                                        if(softItem != null){
                                            // Cached tasks are keyed by the item's version value.
                                            DownloadTask2 task = SoftCache.getInstance(instance).getCachedTask(softItem.getVersion());
                                            if(task == null){
                                                if(softItem.getDesc() != null && !"".equals(softItem.getDesc())){
                                                    softItem.setDesc(softItem.getDesc().startsWith("http://") ? softItem.getDesc().substring(7) : softItem.getDesc());
                                                }
                                                // With id "42" and iswifi "1" the status becomes
                                                // "0_421".
                                                softItem.setStatus("0_"+id+iswifi);
                                                DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,"","1");
                                            }else{
                                                // An existing task gets the same suffix with prefix
                                                // "3_", for example "3_421", and the record is saved
                                                // through FileDao before any restart.
                                                task.setExtraInfo("3_"+id+iswifi);
                                                FileDao.getInstance(MyApp.getInstance()).updateFile(task);
                                                // Status "1" is re-queued and "4" restarted; any
                                                // other status only has its extra info updated.
                                                if("1".equals(task.getStatus())){
                                                    DownloadManager.getInstance(MyApp.getInstance()).enqueueDownload(task);
                                                }else if("4".equals(task.getStatus())){
                                                    DownloadManager.getInstance(MyApp.getInstance()).restartDownload(task,"");
                                                }
                                            }
                                        }
                                    }
                                }else if("7".equals(object.get("type"))){
                                    // Each getString throws if its field is absent, so a partial
                                    // payload saves nothing and ends in the catch below.
                                    String softid = object.getString("softid");
                                    String updatestatus = object.getString("updatestatus");
                                    String newversion = object.getString("newversion");
                                    String newversioncode = object.getString("newversioncode");
                                    String memo = object.getString("memo");
                                    String apkurl = object.getString("apkurl");
                                    MarketApi.getInstance(instance).saveUpdateInfo(softid, updatestatus, newversion, newversioncode, memo, apkurl);
                                }
                            }
                        }catch (Exception e){
                            FileManager.logException("myapp->UmengNotificationClickHandler", e);
                            Logger.logDebug("push",e.getMessage());
                        }
                    }
		        });
		    }

		    @Override
		    public Notification getNotification(Context context, UMessage msg) {
		    	return super.getNotification(context, msg);
		    }
		};
		pushAgent.setMessageHandler(messageHandler);
		
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
		    @Override
		    public void dealWithCustomAction(Context context, UMessage message) {
		    	// Runs when the user taps a push notification and validates the custom payload the
		    	// same way as the message handler.
		    	JsonWrapper jsonWrapper = new JsonWrapper(message.custom);
		    	if(jsonWrapper.isInvalid()){
		    		return ;
		    	}
		    	try {
		    		JSONObject jsonObject = jsonWrapper.toJsonObject();
		    		if(jsonObject.isNull("type")){
		    			FileManager.writeLog("umpush_type", "empty");
		    		}else{
		    			String type = jsonObject.getString("type");
		    			//打开应用市场
	    				if("1".equals(type)){
	    					try {
	    						// launchApp throws NameNotFoundException when the package is not
	    						// found, in which case StartAppActivity opens instead.
	    						AppUtils.launchApp("com.evletix");
	    					} catch (PackageManager.NameNotFoundException e) {
	    						Intent intent = new Intent(MyApp.getInstance(),StartAppActivity.class);
	    						// FLAG_ACTIVITY_NEW_TASK is required because the activity is
	    						// started from the application context, not from an activity.
	    						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    						MyApp.getInstance().startActivity(intent);
	    					}
	    					
	    					//下载
	    				}else if("2".equals(type)){
	    					if(jsonObject.isNull("apk")){
	    						FileManager.writeLog("umpush_apk", "empty");
	    					}else{
	    						JSONObject apkmessage = jsonObject.getJSONObject("apk");
	    						SoftItem softItem = MarketApi.getInstance(MyApp.getInstance()).parseSoftItem(apkmessage);
	    						SoftCache.getInstance(instance);
	    						// An item whose channel value is already in the installed cache
	    						// produces a toast and no download.
	    						if(softItem != null && SoftCache.containsSoftItem(softItem.getChannel())){
	    							AppUtils.showToast(MyApp.getInstance(), "该应用已安装！");
	    							return ;
	    						}
	    						// Set only in the status "5" path, which has already opened the
	    						// download screen, so the screen is not started a second time
	    						// below.
	    						boolean isinstalled = false;
	    						if(softItem != null){
	    							if(softItem.getDesc() != null && !"".equals(softItem.getDesc())){
	    								softItem.setDesc(softItem.getDesc().startsWith("http://") ? softItem.getDesc().substring(7) : softItem.getDesc());
	    							}
	    							
	    							DownloadTask2 task = SoftCache.getInstance(instance).getCachedTask(softItem.getVersion());
	    							if(task != null){
	    								String status = task.getStatus();
	    								// A cached task with a null status ends the handler
	    								// without opening any screen.
	    								if(status == null){
	    				    				return ;
	    				    			}
	    				    			if("5".equals(status)){
	    				    				Intent intent = new Intent(MyApp.getInstance(),DownloadManageActivity.class);
	    				    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				    				MyApp.getInstance().startActivity(intent);
	    				    				isinstalled = true;
		    								AppUtils.installApk(instance, task.getIconUrl());
	    				    			}else if("4".equals(status)){
	    				    				DownloadManager.getInstance(instance).restartDownload(task,"");
	    				    			}else if("1".equals(status)){
	    				    				DownloadManager.getInstance(MyApp.getInstance()).enqueueDownload(task);
	    				    			}
	    							}else{
	    								// With no cached task, a new download starts with the same
	    								// arguments used for type "5".
	    								DownloadManager.getInstance(MyApp.getInstance()).startDownload(softItem,"","1");
	    							}
	    						}
	    						if(!isinstalled){
	    							Intent intent = new Intent(MyApp.getInstance(),DownloadManageActivity.class);
	    							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    							MyApp.getInstance().startActivity(intent);
	    						}
	    					}
	    					
	    				}else if("3".equals(type)){
	    					if(jsonObject.isNull("url")){
	    						FileManager.writeLog("umpush_url", "empty");
	    					}else{
	    						String url = jsonObject.getString("url");
	    						Intent intent = new Intent(MyApp.getInstance(),WebviewToShowActivity.class);
	    						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    						intent.putExtra("showurl", url);
	    						intent.putExtra("titlename", message.title);
	    						MyApp.getInstance().startActivity(intent);
	    					}
	    					//更新
	    				}else if("4".equals(type)){
	    					Intent intent = new Intent(MyApp.getInstance(),UpdateManageActivity.class);
	    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					MyApp.getInstance().startActivity(intent);
	    					//任务下载
	    				}else if("6".equals(type)){
	    					// At least one of "id" and "softid" must be present; optString yields
	    					// "" for a missing one, and the "" checks below then skip that
	    					// criterion.
	    					if(jsonObject.isNull("id") && jsonObject.isNull("softid")){
	    						FileManager.writeLog("umpush_id", "empty");
	    					}else{
	    						String id = jsonObject.optString("id");
	    						String softid = jsonObject.optString("softid");
	    						// Every cached task is visited; each task with non-empty extra
	    						// info either matches and is acted on or shows the toast, so one
	    						// tap can show the toast several times.
	    						Set<Entry<String,DownloadTask2>> entrySet = SoftCache.getInstance(MyApp.getInstance()).getCachedTasks().entrySet();
	    						Iterator<Entry<String,DownloadTask2>> iterator = entrySet.iterator();
	    						while(iterator.hasNext()){
	    							Entry<String,DownloadTask2> entry= iterator.next();
	    							DownloadTask2 task = entry.getValue();
	    							if(task != null&& !"".equals(task.getExtraInfo())){
	    								Logger.logDebug("gbgbd", id+" "+task.getTitle());
	    								String extrainfo = task.getExtraInfo();
	    								// The id match drops the two-character prefix and the last
	    								// character of the extra info, so "3_421" yields "42"; a
	    								// softid match compares the task id directly.
	    								if((!"".equals(id) && id.equals(extrainfo.substring(2, extrainfo.length()-1)))||(!"".equals(softid) && task.getId().equals(softid))){
	    									// A status "5" task is re-tagged, saved, and the
	    									// download screen and installer are opened.
	    									if("5".equals(task.getStatus())){
	    										task.setExtraInfo("3_"+id);
	    										FileDao.getInstance(MyApp.getInstance()).updateFile(task);
	    										Intent intent = new Intent(MyApp.getInstance(),DownloadManageActivity.class);
	    										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    										MyApp.getInstance().startActivity(intent);
	    										AppUtils.installApk(MyApp.getInstance(), task.getIconUrl());
	    									}else{
	    										Logger.logDebug("gbgbd", id+"未完成");
	    										 task.setExtraInfo("3_"+id);
	    										FileDao.getInstance(MyApp.getInstance()).updateFile(task);
	    										// Status "3" is not touched; "1" and "2" are
	    										// re-queued and "4" is restarted, and the download
	    										// screen opens in every case.
	    										if(!"3".equals(task.getStatus())){
	    											if("1".equals(task.getStatus())){
	    												DownloadManager.getInstance(MyApp.getInstance()).enqueueDownload(task);
	    											}else if("4".equals(task.getStatus())){
	    												DownloadManager.getInstance(MyApp.getInstance()).restartDownload(task,"");
	    											}else if("2".equals(task.getStatus())){
	    												DownloadManager.getInstance(MyApp.getInstance()).enqueueDownload(task);
	    											}
	    										}
	    										Logger.logDebug("gbgbd", id+"未完成");
	    										
	    										Intent intent = new Intent(MyApp.getInstance(),DownloadManageActivity.class);
	    										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    										MyApp.getInstance().startActivity(intent);
	    									}
	    								}else{
	    									
	    									AppUtils.showToast(instance, "暂无下载");
	    								}
	    							}
	    						}
	    					}
	    				}else if("8".equals(type)){
	    					Intent intent = new Intent(MyApp.getInstance(),UserTaskActivity.class);
	    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					MyApp.getInstance().startActivity(intent);
	    				}else if("9".equals(type)){
	    					// The intent has only an action, the "pname" value, and carries the
	    					// user id, user name, market id and version name; when nothing handles
	    					// it, startActivity throws and a toast is shown.
	    					if(!jsonObject.isNull("pname")){
	    						try {
	    							String pname = jsonObject.getString("pname");
	    							Intent intent = new Intent();
	    							intent.setAction(pname);
	    							Bundle bundle = new Bundle();
	    							bundle.putString("userID", PersonInfo.getInstance(MyApp.instance).getUserId());
	    							bundle.putString("userAccount", PersonInfo.getInstance(MyApp.instance).getUserName());
	    							bundle.putString("markId", MyApp.instance.getString(R.string.marketid));
	    							bundle.putString("versionName", MyApp.instance.getString(R.string.versionName));
									intent.putExtras(bundle);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									MyApp.instance.startActivity(intent);
								} catch (Exception e) {
									AppUtils.showToast(MyApp.instance, "插件未安装");
								}
	    					}
	    				}
	    				else if("10".equals(type)){
	    					Intent intent = new Intent(MyApp.getInstance(),MyMessageActivity.class);
	    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					MyApp.getInstance().startActivity(intent);
	    				}else if("11".equals(type)){
	    					Intent intent = new Intent(MyApp.getInstance(),SpecialActivity.class);
	    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					intent.putExtra("titleName","专题列表");
	    					intent.putExtra("enterType","F2-1");
	    					MyApp.getInstance().startActivity(intent);
	    				}else if("12".equals(type)){
	    					Intent intent = new Intent(MyApp.getInstance(),SpecificSortActivity.class);
	    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					intent.putExtra("titleName", "专题");
	    					// Without an id the topic screen opens in "F2-1" mode; with one it
	    					// gets "F2-3" plus content and picture URL, and getString throws if
	    					// "pictureurl" is missing.
	    					if(jsonObject.isNull("id")){
	    						intent.putExtra("enterType","F2-1");
	    					}else{
	    						intent.putExtra("enterType","F2-3");
	    						intent.putExtra("content", jsonObject.getString("id"));
	    						intent.putExtra("pictureurl", jsonObject.getString("pictureurl"));
	    					}
	    					MyApp.getInstance().startActivity(intent);
	    				}else if("13".equals(type)){
	    					Intent intent = new Intent(MyApp.getInstance(),SpecificSortActivity.class);
	    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					intent.putExtra("titleName", "专题");
	    					// Same as type "12", but with an id it uses "F2-2" and also requires
	    					// "memo".
	    					if(jsonObject.isNull("id")){
	    						intent.putExtra("enterType","F2-1");
	    					}else{
	    						intent.putExtra("enterType","F2-2");
	    						intent.putExtra("content", jsonObject.getString("id"));
	    						intent.putExtra("pictureurl", jsonObject.getString("pictureurl"));
	    						intent.putExtra("memo", jsonObject.getString("memo"));
	    					}
	    					MyApp.getInstance().startActivity(intent);
	    				}
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		            FileManager.logException("myapp->UmengNotificationClickHandler", e);
		    	}
		    }
		};
		pushAgent.setNotificationClickHandler(notificationClickHandler);
	}

}
