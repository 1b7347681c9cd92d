/*
 * Decides what a tap on an app's action button does. It first works out the app's download state,
 * then hands the matching step to DownloadManager: start, pause, resume, install, launch the
 * installed app, or first ask the user to confirm. The state comes from the item's score field,
 * from a DownloadTask2 held in SoftCache under the item's version, or from the task passed in. An
 * installing task that has left the cache counts as downloaded. Each path that starts or restarts
 * a download checks NetworkUtil first and shows a toast instead when offline.
 */
package com.evletix.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.evletix.R;
import com.evletix.adapter.SoftAdapter2;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

/**
 * Built either from a SoftItem or from a DownloadTask2, so at construction exactly one of item and
 * task is set, and onClick branches on which one it is.
 */
public class DownloadClickListener implements View.OnClickListener {

	/**
	 * Toast text for the launch-failure fallback. Because it is a field, a message set on an
	 * earlier click stays for later ones; only a null or empty value is replaced by the default
	 * download text.
	 */
	String errorMessage;
	private SoftItem item;
	/**
	 * In item mode this is overwritten on each click by the SoftCache entry for item.getVersion(),
	 * except when the item is updatable, so it can be null even in item mode.
	 */
	private DownloadTask2 task;
	Context context;
	/**
	 * Passed through to DownloadManager; the value "18" also turns on the signature-mismatch
	 * prompts and forces a re-download of installed apps.
	 */
	String actionCode;
	String fromPage;

	public DownloadClickListener(Context context, SoftItem item1,
			String actionCode1, String fromPage1) {
		item = item1;
		task = null;
		this.context = context;
		actionCode = actionCode1;
		fromPage = fromPage1;
	}

	/**
	 * Task mode: fromPage is left null, so any startDownload reached from this listener passes a
	 * null page.
	 */
	public DownloadClickListener(Context context, DownloadTask2 t,
			String actionCode1) {
		task = t;
		item = null;
		this.context = context;
		actionCode = actionCode1;
	}

	@Override
	public void onClick(View v) {
		Logger.logDebug("gbpause", "downlistener 开始");
		// Only item mode can take this shortcut, and an item with a null app type falls through to
		// the normal state handling.
		if (item != null) {
			if (item.getAppType() != null) {
				MarketApi.getInstance(context);
				if (MarketApi.CHANNEL_CODE_21.equals(item.getAppType())) {

					// With a null app list the dialog would have nothing to show, so a data-error
					// toast appears instead.
					if (item.getAppList() != null) {
						showOpenAppDialog(item);
					} else {
						AppUtils.showToast(context, "网络数据有误");
					}
					return;
				}
			}
		}
		String status = null;
		if (item == null) {
			status = task.getStatus();
			// An installing task that is no longer in the cache is treated as downloaded, so a click
			// installs it or, when the file is gone, offers a fresh download.
			if (DownloadTask2.STATE_INSTALLING.equals(status)) {
				if (!SoftCache.getInstance(context).hasTask(
						task.getId())) {
					status = DownloadTask2.STATE_DOWNLOADED;
				}
			}
		} else {
			// For an item, the score field carries the state. An updatable item skips the cache
			// lookup; otherwise the cached task's status wins when one exists.
			status = item.getScore();
			if (!DownloadTask2.STATE_UPDATABLE.equals(status)) {
				// Cached tasks are keyed by item.getVersion(), the same value
				// DownloadTask2.fromSoftItem stores as the task id.
				task = SoftCache.getInstance(context).getCachedTask(item.getVersion());
				if (task != null)
					status = task.getStatus();
				// An item whose own score says installing but that has no cached task is also
				// treated as downloaded; the null check covers that case.
				if (DownloadTask2.STATE_INSTALLING.equals(status)) {
					if (task == null || !SoftCache.getInstance(context).hasTask(
							task.getId())) {
						status = DownloadTask2.STATE_DOWNLOADED;
					}
				}
			}
		}
		// Status is null when the item has no score and no cached task; in task mode a null status
		// leads to no action.
		if (status == null) {
			if (item != null) {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					AppUtils.showToast(context, "暂无网络");
				} else {
					DownloadManager.getInstance(context).startDownload(item,
							actionCode, fromPage);

				}
			}
		} else {
			Logger.logDebug("sigb", "通知了(dl):"
					+ status);
			// Waiting and installing clicks do nothing apart from logging.
			if (DownloadTask2.STATE_WAITING.equals(status)
					|| DownloadTask2.STATE_INSTALLING.equals(status)) {
				Logger.logDebug("gbpause", "downlistener waitting");
			} else if (DownloadTask2.STATE_DOWNLOADING.equals(status)) {
				Logger.logDebug("gbpause", "downlistener running");
				// Pausing needs a task id. A downloading status taken from an item score with no
				// cached task has no id, so the click does nothing.
				if (task != null && task.getId() != null) {
					DownloadManager.getInstance(context).pauseDownload(
							task.getId());
				}
			} else if (DownloadTask2.STATE_IDLE.equals(status)
					|| DownloadTask2.STATE_UPDATABLE.equals(status)) {
				Logger.logDebug("gbpause", "downlistener do");
				if (item != null) {
					DownloadManager.getInstance(context).refreshMainUi(true);
					// An updatable item, or an action code "18" item, whose signature differs asks for
					// confirmation before downloading.
					if ((DownloadTask2.STATE_UPDATABLE.equals(status) && !item
							.isSameSignature())
							|| ("18".equals(actionCode) && !item
									.isSameSignature())) {
						// The positive button checks the network again when it is pressed, because
						// the dialog can stay open while connectivity changes.
						new AlertDialog.Builder(context)
								.setTitle(R.string.update_to_install_title)
								.setMessage(R.string.signdif_tip)
								.setPositiveButton("继续",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												if (!NetworkUtil
														.isNetworkAvailable(context)) {
													AppUtils
															.showToast(
																	context,
																	"暂无网络");
												} else {
													DownloadManager.getInstance(context).startDownload(item, actionCode, fromPage);
												}

											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create().show();
					} else {
						// Idle items, and updatable items whose signature matches, download
						// straight away without a prompt.
						if (!NetworkUtil.isNetworkAvailable(context)) {
							AppUtils.showToast(context, "暂无网络");
						} else {
							DownloadManager.getInstance(context).startDownload(item, actionCode, fromPage);
						}
					}

				}

			} else if (DownloadTask2.STATE_PAUSED.equals(status)) {
				Logger.logDebug("gbpause", "downlistener pause");
				if (!NetworkUtil.isNetworkAvailable(context)) {
					AppUtils.showToast(context, "暂无网络");
				} else {
					// Resuming passes the existing task to restartDownload rather than starting
					// from the item, so it also works in task mode.
					DownloadManager.getInstance(context).restartDownload(task,
						actionCode);
				}
			} else if (DownloadTask2.STATE_INSTALLED.equals(status)) {
				// Fills in a missing package name from the task so the launch intent can be built.
				// This dereferences both item and task, so it runs only when both are present.
				if (item != null && task != null
						&& (item.getChannel() == null || "".equals(item.getChannel())))
					item.setChannel(task.getPackageName());
				// This try routes launch failures, including the ActivityNotFoundException thrown
				// on purpose below, into a download-or-install fallback.
				try {
					// With action code "18" an installed app is downloaded again, after a
					// confirmation when its signature differs.
					if ("18".equals(actionCode)
							&& !item.isSameSignature()) {
						new AlertDialog.Builder(context)
								.setTitle(R.string.update_to_install_title)
								.setMessage(R.string.signdif_tip)
								.setPositiveButton("继续",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												if (!NetworkUtil
														.isNetworkAvailable(context)) {
													AppUtils
															.showToast(
																	context,
																	"暂无网络");
												} else {
													DownloadManager.getInstance(
															context).startDownload(
															item, actionCode,
															fromPage);
												}
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create().show();

					} else if ("18".equals(actionCode)) {
						if (!NetworkUtil.isNetworkAvailable(context)) {
							AppUtils.showToast(context, "暂无网络");
						} else {
							DownloadManager.getInstance(context)
									.startDownload(item, actionCode, fromPage);
						}
					} else {
						MarketApi.getInstance(context);
						if (MarketApi.CHANNEL_CODE_21.equals(item.getAppType())) {

							if (item.getAppList() != null) {
								showOpenAppDialog(item);
							} else {
								AppUtils.showToast(context, "网络数据有误");
							}
						} else {
							Intent intent = new Intent();
							PackageManager pckManager = context.getPackageManager();
							// The package name is item.getChannel(), filled from the task above
							// when empty. A null intent means no launchable activity was found for
							// that package.
							intent = pckManager.getLaunchIntentForPackage(item.getChannel());
							if (intent == null) {
								// User id "200" hands the item to AppUtils.openOrDownloadApp with
								// code "16". Any other value sets the reinstall message and
								// throws, so that the catch below downloads the app again.
								if (item.getUserId() != null
										&& "200".equals(item.getUserId())) {
									AppUtils.openOrDownloadApp(context, item,
											"16");
								} else {
									errorMessage = "应用已被卸载，重新下载中";
									throw new ActivityNotFoundException();
								}
							}
							// A summary of "1" adds the signed-in user's id and name, plus this
							// market's id and version name, as extras for the launched app.
							if (item.getSummary() != null && "1".equals(item.getSummary())) {
								intent.putExtra("userID", PersonInfo
										.getInstance(context).getUserId());
								intent.putExtra("userAccount",
										PersonInfo.getInstance(context)
												.getUserName());
								intent.putExtra("markId",
										context.getString(R.string.marketid));
								intent.putExtra("versionName",
										context.getString(R.string.versionName));
							}
							// FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity
							// context. The other two flags reuse the app's existing task rather
							// than stacking a new activity on it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							context.startActivity(intent);
						}
					}
				} catch (ActivityNotFoundException e) {
					// Example: with no earlier message, the toast reads the startDowloadText
					// string followed directly by item.getAppName().
					if (errorMessage == null || errorMessage.equals(""))
						errorMessage = context.getResources().getString(
								R.string.startDowloadText)
								+ item.getAppName();
					// With a task, the task's own status picks the fallback: null, failed or idle
					// restarts the download; downloading only shows a toast; downloaded installs
					// the saved APK; anything else downloads again.
					if (task != null) {
						if (task.getStatus() == null
								|| DownloadTask2.STATE_FAILED
										.equals(task.getStatus())
								|| DownloadTask2.STATE_IDLE.equals(task
										.getStatus())) {
							if (!NetworkUtil.isNetworkAvailable(context)) {
								AppUtils.showToast(context, "暂无网络");
							} else {
								AppUtils.showToast(context, errorMessage);
								DownloadManager.getInstance(context)
										.startDownload(item, actionCode,
												fromPage);
							}
						} else if (DownloadTask2.STATE_DOWNLOADING.equals(task
								.getStatus())) {
							AppUtils.showToast(context, context.getResources()
									.getString(R.string.startDowloadText));
						} else if (DownloadTask2.STATE_DOWNLOADED
								.equals(task.getStatus())) {
							// For tasks, iconUrl holds the downloaded APK path, as the
							// downloaded branch also shows.
							DownloadManager.getInstance(context).installApk(
									task.getIconUrl(), false);
						} else {
							if (!NetworkUtil.isNetworkAvailable(context)) {
								AppUtils.showToast(context, "暂无网络");
							} else {
								AppUtils.showToast(context, errorMessage);
								DownloadManager.getInstance(context)
										.startDownload(item, actionCode,
												fromPage);
							}
						}
					} else {
						// Without a task, the download starts with an empty page string instead of
						// fromPage.
						if (!NetworkUtil.isNetworkAvailable(context)) {
							AppUtils.showToast(context, "暂无网络");
						} else {
							AppUtils.showToast(context, errorMessage);
							DownloadManager.getInstance(context)
									.startDownload(item, actionCode, "");
						}
					}
				} catch (Exception e) {
					// Any other exception from the launch or dialog code is printed, and the click
					// then has no further effect.
					e.printStackTrace();
				}
			} else if (DownloadTask2.STATE_DOWNLOADED.equals(status)) {
				final DownloadManager downloadManager = DownloadManager
						.getInstance(context);
				// Only a task knows the APK path; with a downloaded status but no task, the item
				// is downloaded again in the else branch.
				if (task != null) {
					String apkPath = task.getIconUrl();
					boolean fileExist = AppUtils.fileExists(apkPath);
					if (!fileExist) {
						final AlertDialog dialog = new AlertDialog.Builder(
								context)
								.setMessage("文件不存在，是否重新下载?")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The retry prefers the item so that actionCode and
												// fromPage are passed on; in task mode the same task
												// object is queued again.
												if (item != null) {
													if (!NetworkUtil
															.isNetworkAvailable(context)) {
														AppUtils
																.showToast(
																		context,
																		"暂无网络");
													} else {
														downloadManager
																.startDownload(
																		item,
																		actionCode,
																		fromPage);
													}
												} else if (task != null) {
													if (!NetworkUtil
															.isNetworkAvailable(context)) {
														AppUtils
																.showToast(
																		context,
																		"暂无网络");
													} else {
														downloadManager
																.enqueueDownload(task);
													}
												}
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create();
						// A dialog on a non-Activity context has no window token, so its window
						// type is raised to a system alert. This must happen after create() and
						// before show().
						Window dialogWindow = dialog.getWindow();
						if (!(context instanceof Activity))
							dialogWindow
									.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						dialog.show();
					} else {
						// This prompt needs action code "18", a differing signature and
						// SoftCache.containsSoftItem true for the package. In that case the user
						// is offered an uninstall instead of the install, since Android rejects an
						// update signed with a different key.
						if ("18".equals(actionCode)
								&& item != null
								&& !item.isSameSignature()
								&& SoftCache.containsSoftItem(item
										.getChannel())) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.update_to_install_title)
									.setMessage(R.string.signdif_tip)
									.setPositiveButton("卸载",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// ACTION_DELETE with a package: URI opens the system
													// uninstall screen for item.getChannel().
													Uri uri = Uri
															.parse("package:"
																	+ item
																			.getChannel());
													Intent intent = new Intent(
															Intent.ACTION_DELETE,
															uri);
													context.startActivity(intent);
												}
											})
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}).create().show();
						} else {
							// 文件都存在：点击安装
							downloadManager.installApk(apkPath, false);
						}
					}
				} else {
					if (item != null) {
						if (!NetworkUtil.isNetworkAvailable(context)) {
							AppUtils.showToast(context, "暂无网络");
						} else {
							downloadManager.startDownload(item, actionCode,
									fromPage);
						}
					}
				}
			} else if (DownloadTask2.STATE_DOWNLOAD_FAILED.equals(status)) {
				// A failed download resumes from its task, the same way a paused one does.
				if (!NetworkUtil.isNetworkAvailable(context)) {
					AppUtils.showToast(context, "暂无网络");
				} else {
					DownloadManager.getInstance(context).restartDownload(task,
						actionCode);
				}
			} else {
				// Any other status, such as uninstalled or failed, starts a fresh download from
				// the item.
				if (!NetworkUtil.isNetworkAvailable(context)) {
					AppUtils.showToast(context, "暂无网络");
				} else {
					DownloadManager.getInstance(context).startDownload(item,
							actionCode, fromPage);
				}
			}
		}
	}

	/**
	 * 显示打开应用列表弹框
	 */
	public void showOpenAppDialog(SoftItem item) {
		// Requires context to be an Activity, because the sizing step below casts it to read the
		// display metrics.
		final Dialog dialog = new Dialog(context, R.style.my_dialog);
		View view = LayoutInflater.from(context).inflate(
				R.layout.ebook_opentip, null);

		dialog.setContentView(view);
		ImageView closeIv = (ImageView) view.findViewById(R.id.close_iv);
		closeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.cancel();
			}
		});

		ListView openAppLv = (ListView) view.findViewById(R.id.openapp_lv);

		SoftAdapter2 adapter = new SoftAdapter2(item.getAppList(), context,dialog);
		openAppLv.setAdapter(adapter);

		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		// Anchors the list to the bottom edge of the screen; closing is possible through the close
		// icon or by touching outside.
		window.setGravity(Gravity.BOTTOM);

		dialog.show();

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Height is 43dp plus 80dp per listed app, converted to pixels. For example, 3 apps at
		// density 2.0 give 2.0 × (43 + 240) = 566. A width of -1 is MATCH_PARENT.
		int ftHeight = (int) (dm.density * (43 + item.getAppList().size() * 80));
		window.setLayout(-1, ftHeight);
	}
}
