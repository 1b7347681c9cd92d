/*
 * Runs the app's download queue. Each request becomes a DownloadTask job that waits in a
 * first-in-first-out list, and scheduleDownloadJob moves jobs from that list into a map of running
 * jobs, keyed by download id, while fewer than two are running. Every state change (queued,
 * paused, failed, finished, deleted, removed) is written to the SoftCache status sets and the
 * FileDao record and, when asked, pushed to every registered screen through notifyUiUpdate.
 * Finished APKs are read for their package name and installed either through the root helper or
 * through the system installer. Screens register and unregister through the set/clear pairs, and
 * every caller shares the one instance returned by getInstance.
 */
package com.evletix.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.evletix.R;
import com.evletix.activity.AdSoftListActivity;
import com.evletix.activity.DownloadManageActivity;
import com.evletix.activity.MainActivity;
import com.evletix.activity.ManagerActivity;
import com.evletix.activity.MyCollectActivity;
import com.evletix.activity.PkBangActivity;
import com.evletix.activity.PlugInActivity;
import com.evletix.activity.RecreationActivity;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.activity.SortDetailActivity;
import com.evletix.activity.SortDetailOnAdActivity;
import com.evletix.activity.SpecialActivity;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.activity.TaskDownloadActivity;
import com.evletix.activity.UpdateManageActivity;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.application.MyApp;
import com.evletix.download.FileDao;
import com.evletix.download.FileLogDao;
import com.evletix.install.InstallHelper;
import com.evletix.install.InstallResult;
import com.evletix.fragment.FirstListFragment;
import com.evletix.fragment.InstalledFragment;
import com.evletix.fragment.SearchResultFragment;
import com.evletix.fragment.SecondListFragment;
import com.evletix.fragment.SysInstalledFragment;
import com.evletix.fragment.ThirdListFragment;
import com.evletix.model.SoftItem;
import com.evletix.util.AppConfig;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues, runs and tracks app downloads and notifies the registered screens.
 */
public class DownloadManager {
    // Instance and threading components
    private static DownloadManager instance;
    private String downloadTag = "DownloadManager";
    // Application handler
    public Handler handler;

    // Fields
    public static ExecutorService threadPool;
    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored. This is
     * the context given to every DownloadTask built here.
     */
    private Context context;
    // UI Activity references for download state notifications
    private InstalledFragment installedFragment;
    private SysInstalledFragment sysInstalledFragment;
    /**
     * Five separate search-result slots, each registered and cleared on its own; notifyUiUpdate
     * keys all of them by id followed by package name.
     */
    private SearchResultFragment searchResultFragment, searchResultFragment2, searchResultFragment3, searchResultFragment4, searchResultFragment5;
    private RecreationActivity recreationActivity;
    private SpecialActivity specialActivity;
    private MainActivity mainActivity;
    private FirstListFragment firstListFragment;
    private SecondListFragment secondListFragment;
    private ThirdListFragment thirdListFragment;
    private SortDetailActivity sortDetailActivity;
    private SortDetailOnAdActivity sortDetailOnAdActivity;
    private DownloadManageActivity downloadManageActivity;
    private UpdateManageActivity updateManageActivity;
    private SoftInfoActivity softInfoActivity;
    private MyCollectActivity myCollectActivity;
    private SpecificSortActivity specificSortActivity;
    private PlugInActivity plugInActivity;
    private PkBangActivity pkBangActivity;
    private AdSoftListActivity adSoftListActivity;
    private TaskDownloadActivity taskDownloadActivity;
    private WebviewToShowActivity webviewToShowActivity;
    private ManagerActivity managerActivity;

    // Download queue management
    private List<DownloadTask> waitingJobs = new ArrayList<DownloadTask>();
    /**
     * Jobs currently started, keyed by download id. scheduleDownloadJob only adds an entry while
     * fewer than two are present, and pause, cancel or the job's finish callback remove it. The
     * waiting list above is served from index 0, so jobs start in the order they were queued.
     */
    private HashMap<String, DownloadTask> runningJobs = new HashMap<String, DownloadTask>();

    // Toast message type constant
    public static final int MSG_TOAST = 1;

    public boolean activeFlag = false;

    /**
     * Shows toast messages posted to it
     */
    private class ToastHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_TOAST is handled here. msg.obj is turned into text with toString, so a
            // message of that kind must carry a non-null obj; other codes go to the base Handler.
            switch (msg.what) {
                case MSG_TOAST:
                    AppUtils.showToast(MyApp.getInstance(), msg.obj.toString());
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Private constructor for singleton pattern
     *
     * @param context Application context
     */
    private DownloadManager(Context context) {
        MyApp.getInstance();
        handler = MyApp.mainHandler;
        // Replaces the static pool with a new ten-thread pool; getInstance builds only one
        // instance, so this runs once.
        threadPool = Executors.newFixedThreadPool(10);
        this.context = context;
    }

    /**
     * Get singleton instance
     */
    public static synchronized DownloadManager getInstance(Context context) {
        // Lazy creation under the class lock, so concurrent first callers still share one
        // instance, and the context of the first caller is the one kept.
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /**
     * Cancel download task by unique id
     *
     * @param uniqueId Unique download id
     */
    public void cancelDownloadById(String uniqueId) {
        // A running job only has its range threads cancelled and its slot freed. Its cache
        // entries, database record and APK file are left in place, unlike the branch below for a
        // job that is not running.
        DownloadTask runningJob = runningJobs.get(uniqueId);
        if (runningJob != null) {
            RangeDownloadThread[] threadPart = runningJob.threads;
            if (threadPart != null) {
                for (int i = 0; i < threadPart.length; i++) {
                    if (threadPart[i] != null) {
                        threadPart[i].cancel();
                    }
                }
            }
            runningJobs.remove(uniqueId);
            // Passing null queues nothing new and only lets the next waiting job start in the
            // freed slot.
            scheduleDownloadJob(null);
        } else {
            // The loop breaks right after the removal, so the for-each iterator is never advanced
            // over the changed list.
            if (waitingJobs != null) {
                for (DownloadTask task : waitingJobs) {
                    if (uniqueId.equals(task.task.getId())) {
                        waitingJobs.remove(task);
                        break;
                    }
                }
            }
            // Clears the id from status sets 1, 2, 4, 5 and 7 and from the task cache, then drops
            // the FileDao record and the FileLogDao log for it.
            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            softCache.removeStatus2Id(uniqueId);
            softCache.removeStatus5Id(uniqueId);
            softCache.removeStatus4Id(uniqueId);
            softCache.removeStatus1Id(uniqueId);
            softCache.removeStatus7Id(uniqueId);
            softCache.removeCached(uniqueId);

            deleteDownloadRecord(uniqueId);
            deleteCacheEntry(uniqueId);

            // Reads the stored record for its APK path and deletes that file when the record is
            // found and the path is non-empty.
            DownloadTask2 download = FileDao.getInstance(MyApp.getInstance()).getFile(uniqueId);
            if (download != null && download.getIconUrl() != null && !"".equals(download.getIconUrl())) {
                deleteApkFile(download.getIconUrl());
            }
        }
    }

    /**
     * Resume all interrupted downloads
     */
    public void resumeInterruptedDownloads() {
        // Walks every cached task. Entries with status "3" or "2" that are neither running nor
        // waiting are queued again through enqueueDownload, which re-checks network, storage and
        // id.
        Map<String, DownloadTask2> tasks =
                SoftCache.getInstance(MyApp.getInstance()).getCachedTasks();
        for (Map.Entry<String, DownloadTask2> entry : tasks.entrySet()) {
            DownloadTask2 task = entry.getValue();
            if (("3".equals(task.getStatus()) || "2".equals(task.getStatus()))
                    && !DownloadManager.getInstance(MyApp.getInstance())
                    .isDownloading(task.getId())) {
                enqueueDownload(task);
            }
            // A second pass by extra-info prefix: "0" with status "1" restarts the task, and "2_"
            // is stripped before restarting, so "2_abc" becomes "abc".
            String extraInfo = task.getExtraInfo();
            if (task != null && !"".equals(extraInfo)) {
                if (extraInfo.startsWith("0") && "1".equals(task.getStatus())) {
                    restartDownload(task, task.getSourceTag());
                }
                if (extraInfo.startsWith("2_")) {
                    task.setExtraInfo(extraInfo.substring(2));
                    restartDownload(task, task.getSourceTag());
                }
            }
        }
    }

    /**
     * Get running jobs map
     *
     * @return HashMap of running jobs
     */
    public HashMap<String, DownloadTask> getRunningJobs() {
        // Returns the live map rather than a copy, so a caller that changes it changes the
        // scheduler's view of what is running.
        return runningJobs;
    }

    /**
     * Delete APK file from storage
     *
     * @param apkFileName APK file path
     */
    public void deleteApkFile(String apkFileName) {
        // Deletes only a regular file; a missing path or a directory is left alone, and the result
        // of delete is not checked.
        File file = new File(apkFileName);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Check if resource is currently downloading
     *
     * @param resId Resource ID to check
     * @return true if downloading, false otherwise
     */
    public boolean isDownloading(String resId) {
        // True for an id that is running or anywhere in the waiting list. Ids are compared with
        // equals on resId, so resId must not be null when the waiting list is non-empty.
        if (runningJobs != null && runningJobs.containsKey(resId)) {
            return true;
        }
        if (waitingJobs != null) {
            for (DownloadTask task : waitingJobs) {
                if (resId.equals(task.task.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Start download from SoftItem
     *
     * @param appItem Soft item to download
     * @param downloadType Type of download
     * @param extraParam Extra parameters
     */
    public synchronized void startDownload(SoftItem appItem, String downloadType, String extraParam) {
        // Builds the task record from the item, then runs the same network, storage and id checks
        // as any other enqueue.
        enqueueDownload(DownloadTask2.fromSoftItem(appItem, downloadType, extraParam));
    }

    /**
     * Add download task to queue
     *
     * @param download
     */
    public synchronized void enqueueDownload(DownloadTask2 download) {
        // Checks run in order: network, storage, id. When offline, only tasks whose extra info
        // starts with "0" are turned back here with a toast; others pass on to the queue.
        if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())
                && download.getExtraInfo().startsWith("0")) {
            AppUtils.showToast(MyApp.getInstance(), "请检查网络");
            return;
        }

        // ensureDownloadPath also writes the target APK path into the task, so it must run before
        // the job is built. The storage toast is skipped for "0"-prefixed tasks.
        if (!ensureDownloadPath(download)) {
            if (!download.getExtraInfo().startsWith("0"))
                AppUtils.showToast(MyApp.getInstance(), "内存不足，请清理后重试");
            return;
        }

        // A null or blank id is rejected; the toast appears only when extra info is empty.
        if (download.getId() == null || download.getId().trim().equals("")) {
            if (download.getExtraInfo().equals("")) {
                AppUtils.showToast(MyApp.getInstance(), "下载异常");
            }
            return;
        }

        // The job is offered to the scheduler first, then the record is set to status "2", cached,
        // inserted into FileDao and shown to the screens. If the id is already running or waiting,
        // the scheduler ignores the new job, but the record is still rewritten.
        scheduleDownloadJob(new DownloadTask(context, download));
        addWaitingTask(download, true);
    }

    /**
     * Pause download by unique ID
     *
     * @param uniqueId Unique download id
     */
    public synchronized void pauseDownload(String uniqueId) {
        // Only running jobs can be paused here; an id that is only waiting stays in the waiting
        // list. Pausing frees a slot, so the next waiting job may start at once.
        Logger.logDebug("gbpause", uniqueId);
        if (uniqueId != null) {
            DownloadTask runningJob = runningJobs.get(uniqueId);
            if (runningJob == null) {
                Logger.logDebug("gbpause", "暂停的任务不在正在正在下载的队列了"); // Task not in download queue
                return;
            }
            RangeDownloadThread[] threadPart = runningJob.threads;
            if (threadPart != null) {
                for (int i = 0; i < threadPart.length; i++) {
                    if (threadPart[i] != null) {
                        Logger.logDebug("gbpause", "停了" + i);
                        threadPart[i].pause();
                    }
                }
            }
            // The entry is removed before rescheduling so that the paused job no longer counts
            // toward the limit of two.
            runningJobs.remove(uniqueId);
            scheduleDownloadJob(null);
        }

    }

    /**
     * Pause all running downloads
     */
    public synchronized void pauseAllDownloads() {
        // Entries are removed through the iterator, since removing from the map directly while
        // iterating over it would throw ConcurrentModificationException.
        if (runningJobs != null) {
            Iterator<Map.Entry<String, DownloadTask>> iterator = runningJobs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DownloadTask> entry = iterator.next();
                DownloadTask runningJob = entry.getValue();
                if (runningJob != null) {
                    RangeDownloadThread[] threadPart = runningJob.threads;
                    if (threadPart != null) {
                        for (int i = 0; i < threadPart.length; i++) {
                            if (threadPart[i] != null) {
                                threadPart[i].pause();
                            }
                        }
                    }
                    iterator.remove();
                }

            }

            // The waiting list is untouched, so this call can start up to two waiting jobs right
            // after every running one was paused.
            scheduleDownloadJob(null);
        }
    }

    /**
     * Cancel ongoing download task
     *
     * @param download Download task to cancel
     * @param updateUi Whether to reset the status and update UI
     */
    public void cancelDownload(DownloadTask2 download, boolean updateUi) {
        // Unlike cancelDownloadById, both branches end in removeTask, which clears the cache,
        // database record, log and APK file for the id.
        Logger.logDebug("下载取消");
        if (download != null) {
            String resId = download.getId();
            if (resId != null) {
                DownloadTask runningJob = runningJobs.get(resId);
                Logger.logDebug("pool", "DownLoadFile---" + runningJob);
                if (runningJob != null) {
                    // The job and each of its range threads are cancelled before its slot is freed
                    // and the next waiting job is started.
                    runningJob.cancel();
                    Logger.logDebug("pool", "DownLoadFile---delete" + runningJob);
                    RangeDownloadThread[] threadPart = runningJob.threads;
                    if (threadPart != null) {
                        for (int i = 0; i < threadPart.length; i++) {
                            if (threadPart[i] != null) {
                                Logger.logDebug("pool", "threads---delete" + i);
                                threadPart[i].cancel();
                            }
                        }
                    }
                    runningJobs.remove(resId);
                    scheduleDownloadJob(null);
                    removeTask(download);
                    // Status "0" is set only when the screens are to be told; otherwise the task's
                    // status field keeps its value.
                    if (updateUi) {
                        download.setStatus("0");
                        notifyUiUpdate(download);
                    }
                } else {
                    // A job that is not running is looked up in the waiting list by id and
                    // dropped, and the loop breaks as soon as it removes one.
                    if (waitingJobs != null) {
                        for (DownloadTask task : waitingJobs) {
                            if (resId.equals(task.task.getId())) {
                                waitingJobs.remove(task);
                                break;
                            }
                        }
                    }
                    removeTask(download);
                    if (updateUi) {
                        download.setStatus("0");
                        notifyUiUpdate(download);
                    }
                }
            }
        }
    }

    /**
     * Handle download failure
     *
     * @param download Failed download task
     * @param reason Failure reason
     * @param updateUi Whether to update UI
     */
    public void onDownloadFailed(DownloadTask2 download, String reason, boolean updateUi) {
        if (download != null) {
            // Moves the id out of status sets 2 and 3 into set 7 and stores the task. It then
            // writes status and error code to FileDao, passing the file size as the progress
            // value.
            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            softCache.removeStatus2Id(resId);
            softCache.removeStatus3Id(resId);
            SoftCache.addStatus7Id(resId);
            SoftCache.putCached(download);

            updateDbProgress(resId, download.getStatus(),
                    download.getErrorCode(), download.getFileSize());
            // pauseDownload stops the range threads and frees the slot; it does nothing when the
            // job has already left the running map.
            pauseDownload(resId);
            if (updateUi) {
                notifyUiUpdate(download);
                // The reason is shown as a toast only when the screens are updated and extra info
                // does not start with "0".
                if (!download.getExtraInfo().startsWith("0")) {
                    AppUtils.showToast(MyApp.getInstance(), reason);
                }
            }
        }
    }

    /**
     * Restart download task
     *
     * @param download Download task to restart
     * @param downloadType Type of download
     */
    public synchronized void restartDownload(DownloadTask2 download, String downloadType) {
        // Unlike enqueueDownload, there is no storage check and the APK path already in the task
        // is reused. When offline, every call shows the toast whatever its extra info.
        Logger.logDebug("item:" + download);
        if (download != null) {
            if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                AppUtils.showToast(MyApp.getInstance(), "请检查网络");
            } else if (download.getId() != null && !download.getId().trim().equals("")) {
                // resumeDownload updates the caches, sets status "2", saves it and notifies the
                // screens. The source tag is replaced only when a new one is given, and the
                // scheduler ignores the job if its id is already queued or running.
                resumeDownload(download, true);
                if (downloadType != null) {
                    download.setSourceTag(downloadType);
                }
                scheduleDownloadJob(new DownloadTask(context, download));
            } else {
                AppUtils.showToast(MyApp.getInstance(), "下载异常");
            }
        }
    }

    /**
     * Resume paused download
     *
     * @param download Download task to resume
     * @param updateUi Whether to update UI
     */
    public void resumeDownload(DownloadTask2 download, boolean updateUi) {

        // Clears status sets 4, 5 and 7, adds set 2 and stores the task in the cache before its
        // status field is changed below.
        SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
        String resId = download.getId();
        softCache.removeStatus5Id(resId);
        softCache.removeStatus4Id(resId);
        softCache.removeStatus7Id(resId);
        SoftCache.addStatus2Id(resId);
        SoftCache.putCached(download);

        Logger.logDebug("resume2running", download.getStatus());
        download.setStatus("2");
        // When the APK file recorded for the task no longer exists, the error code goes back to 0
        // and the FileLogDao log for the id is deleted.
        if (download.getIconUrl() != null
                && !(new File(download.getIconUrl())).exists()) {
            download.setErrorCode(0);
            FileLogDao.getInstance(MyApp.getInstance()).deleteLog(
                    download.getId());
        }
        // Only the status column is written; updateUi controls just the screen notification.
        updateDbField(resId, download.getStatus());
        if (updateUi) {
            notifyUiUpdate(download);
        }
    }

    /**
     * Ensure download directory exists
     *
     * @param task Download task
     * @return true if path is valid, false otherwise
     */
    public boolean ensureDownloadPath(DownloadTask2 task) {
        // Chooses external storage when the SD card is mounted and has at least 20 * 1024 * 1024 =
        // 20,971,520 bytes free. Otherwise it uses the app's internal files directory if that has
        // the same minimum. With neither, it returns false and the task is left unchanged.
        boolean isPathValid = false;
        String resId = task.getId();
        String downloadPath = null;
        if (AppUtils.isSdCardMounted()
                && StorageUtils.getExternalAvailableSize() >= 20 * 1024 * 1024) {
            downloadPath = MarketApi.DOWNLOAD_DIR;
        } else if (StorageUtils.getDataAvailableSize() >= 20 * 1024 * 1024) {
            downloadPath = "/data/data/com.evletix/files/";
        }

        if (downloadPath != null) {
            StringBuilder apkPath = new StringBuilder(downloadPath);

            // If the chosen directory is missing and cannot be created, the internal directory is
            // tried instead, provided it has the same free space; otherwise the same path is tried
            // a second time. A second failure logs an error and returns false.
            File dir = new File(downloadPath);
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                AppUtils.makeWorldReadable(dir.getAbsolutePath());
                if (!created) {
                    if (StorageUtils.getDataAvailableSize() >= 20 * 1024 * 1024)
                        downloadPath = "/data/data/com.evletix/files/";

                    apkPath = new StringBuilder(downloadPath);
                    dir = new File(downloadPath);
                    if (!dir.exists()) {
                        created = dir.mkdirs();
                        AppUtils.makeWorldReadable(dir.getAbsolutePath());
                        if (!created) {
                            Logger.logError("create download folder failed!");
                            return isPathValid;
                        }
                    }
                }
            }

            // The task's icon-url field is overwritten with the APK path: id "42" gives the
            // directory string followed by "ID_42.apk". Other methods read this field back as the
            // file to install or delete.
            task.setIconUrl(apkPath.append("ID_").append(resId)
                    .append(".apk").toString());
            isPathValid = true;
        }

        return isPathValid;
    }

    /**
     * Schedule a download job
     *
     * @param downloadTask Download task to schedule
     */
    public void scheduleDownloadJob(DownloadTask downloadTask) {
        // Works in two steps. A non-null job is appended to the waiting list unless its id is
        // already running or waiting; then, if fewer than two jobs are running, one waiting job is
        // started. Passing null skips the first step, which is how callers fill a freed slot.
        Logger.logDebug("checkDownLoadTask:downLoadFile:" + downloadTask);

        if (downloadTask != null) {
            if (runningJobs.containsKey(downloadTask.task.getId())) {
                return;
            }

            // Ids are compared with equals, so every queued task needs a non-null id;
            // enqueueDownload rejects blank ones before they get here.
            for (DownloadTask task : waitingJobs) {
                if (task.task.getId().equals(downloadTask.task.getId())) {
                    if (downloadTask.getTask().getExtraInfo()
                            .startsWith("0")) {
                        return;
                    }

                    return;
                }
            }
            waitingJobs.add(downloadTask);
        }

        // With one job running and three waiting, the head of the list starts and two stay
        // waiting. With two running, nothing starts until a finish, pause or cancel removes one.
        if (runningJobs.size() < 2 && waitingJobs.size() > 0) {
            DownloadTask job = waitingJobs.get(0);
            waitingJobs.remove(0);
            // A head job whose extra info starts with "0" and ends with "1" is started only when
            // the network type is "WIFI". Otherwise it is taken off the list without starting, and
            // the method recurses to try the next one.
            if (job.task.getExtraInfo().startsWith("0")
                    && job.task.getExtraInfo().endsWith("1")
                    && !"WIFI".equals(NetworkUtil.getNetworkType())) {
                scheduleDownloadJob(null);
                return;
            }
            final String id = job.task.getId();
            // The callback removes the job by the id captured here and then recurses, so each
            // finished job hands its slot to the next waiting one.
            job.start(new DownloadManager.JobCallback() {
                @Override
                public void onJobFinished() {
                    runningJobs.remove(id);
                    scheduleDownloadJob(null);
                }
            });
            runningJobs.put(job.task.getId(), job);
        }
    }

    /**
     * Add task to waiting queue
     *
     * @param download Download task
     * @param updateUi Whether to update UI
     */
    public synchronized void addWaitingTask(DownloadTask2 download,
                                            boolean updateUi) {
        // Sets status "2", adds the id to status set 2, caches the task and inserts it into
        // FileDao. getInstance is called first with its result discarded, then the static
        // SoftCache methods are used.
        if (download != null) {
            download.setStatus("2");
            SoftCache.getInstance(MyApp.getInstance());
            SoftCache.addStatus2Id(download.getId());
            SoftCache.putCached(download);
            FileDao.getInstance(MyApp.getInstance()).insertFile(
                    download);

            Logger.logDebug("DownLoadManager:addNewWattingUI.........close()");
            if (updateUi) {
                notifyUiUpdate(download);
            }
        }

    }

    /**
     * removeDownloadTask
     *
     * @param download DownloadTask2
     * @param updateUi boolean
     */
    public void removeDownloadTask(DownloadTask2 download, boolean updateUi) {
        // Clears status sets 1, 2, 4, 5, 6 and 7, adds the id to set 3, caches the task and
        // updates its FileDao row. The task's own status field is not changed here.
        if (download != null) {

            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            softCache.removeStatus5Id(resId);
            softCache.removeStatus4Id(resId);
            softCache.removeStatus6Id(resId);
            softCache.removeStatus7Id(resId);
            softCache.removeStatus1Id(resId);
            softCache.removeStatus2Id(resId);
            SoftCache.addStatus3Id(resId);
            SoftCache.putCached(download);

            FileDao.getInstance(MyApp.getInstance()).updateFile(download);

            if (updateUi) {
                notifyUiUpdate(download);
            }
        }
    }

    /**
     * Finish download when completed
     *
     * @param download Download task
     */
    public void finishDownload(DownloadTask2 download) {
        // Error code 100 is set first and written to FileDao below, along with the package name
        // read from the downloaded APK. That name replaces the task's package name only when the
        // archive can be parsed.
        if (download != null) {
            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            download.setErrorCode(100);
            softCache.removeStatus3Id(resId);
            SoftCache.addStatus5Id(resId);
            String packageName = getApkPackageName(download.getIconUrl(), MyApp.getInstance());
            if (packageName != null && !"".equals(packageName)) {
                download.setPackageName(packageName);
            }
            SoftCache.putCached(download);

            updateDbProgressDetailed(resId, download.getStatus(),
                    download.getPackageName(), 100, download.getProgress());

            notifyUiUpdate(download);

            // Tasks whose extra info starts with "0" stop after the bookkeeping and the
            // notification; all others go on toward installation.
            if (!download.getExtraInfo().startsWith("0")) {
                // Installation is attempted unless three things hold together: the source tag is
                // "18", the task is not ready, and SoftCache already holds an item for the
                // package. That one case shows the uninstall dialog instead.
                if (!"18".equals(download.getSourceTag()) || download.isReady()
                        || !SoftCache.containsSoftItem(download.getPackageName())) {
                    if (AppUtils.isValidApkFile(download.getIconUrl())) {
                        // With the autoInstall preference at "1", the status becomes "10", is
                        // saved and shown, and the root install runs. Any other value opens the
                        // system installer on the file.
                        if ("1".equals(PreferenceHelper.getInstance(MyApp.getInstance())
                                .getValue(AppConfig.autoInstall))) {
                            download.setStatus("10");
                            updateDbProgressDetailed(resId, download.getStatus(), download.getPackageName(),
                                    100, download.getProgress());
                            notifyUiUpdate(download);
                            installApkAsRoot(download);
                        } else {
                            installApk(download.getIconUrl(), false);
                        }
                    } else {
                        AppUtils.showToast(MyApp.getInstance(),
                                "安装失败，请在下载管理中删除此下载任务，并重新下载");
                    }
                } else {
                    // The dialog is built on the application context, so its window is given
                    // TYPE_SYSTEM_ALERT to be shown without an activity. The positive button opens
                    // the system uninstall screen for the task's package; the negative button only
                    // closes the dialog.
                    AlertDialog.Builder adb = new AlertDialog.Builder(MyApp.getInstance())
                            .setTitle(R.string.update_to_install_title).setMessage(R.string.signdif_tip)
                            .setPositiveButton("卸载", new UninstallListener(download))
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    AlertDialog dialog = adb.create();
                    dialog.getWindow().setType(
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
            }
        }

    }

    /**
     * Mark download as completed
     *
     * @param download Download task
     */
    public void markAsCompleted(DownloadTask2 download) {
        // Moves the id from status set 3 to set 4 and saves status, error code and file size.
        // Unlike finishDownload, it neither reads the APK nor installs it.
        if (download != null) {
            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            softCache.removeStatus3Id(resId);
            SoftCache.addStatus4Id(resId);
            SoftCache.putCached(download);

            updateDbProgress(resId, download.getStatus(),
                    download.getErrorCode(), download.getFileSize());

            notifyUiUpdate(download);
        }
    }

    /**
     * Mark download as deleted
     *
     * @param download Download task
     * @param updateUi Whether to update UI
     */
    public void markAsDeleted(DownloadTask2 download, boolean updateUi) {
        if (download != null) {

            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            // Status "6" goes into the task, status set 6 and the database, and the id's status-5
            // entry is cleared.
            download.setStatus("6");
            softCache.removeStatus5Id(resId);
            SoftCache.addStatus6Id(resId);
            SoftCache.putCached(download);

            updateDbField(resId, "6");
            if (updateUi) {
                Logger.logDebug("gbd", "通知刷新界面");

                notifyUiUpdate(download);
            }

            // The APK file is removed only when the "isdelapk" preference is "1"; the default
            // value comes from AppConfig.defaultFlagN.
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(MyApp.getInstance());
            String isDelApk = sp.getString("isdelapk",
                    AppConfig.defaultFlagN);
            if ("1".equals(isDelApk)) {
                String apkFileName = download.getIconUrl();
                if (apkFileName != null && !"".equals(apkFileName)) {
                    deleteApkFile(apkFileName);
                }
            }
        }
    }

    /**
     * Mark download as stopped
     *
     * @param download Download task
     * @param updateUi Whether to update UI
     */
    public void markAsStopped(DownloadTask2 download, boolean updateUi) {
        if (download != null) {
            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            // Ids in SoftCache's extra set are skipped entirely. installApkAsRoot keeps an id
            // there while its root install runs, so a stop during that install leaves the task
            // alone.
            if (!softCache.isExtraId(resId)) {

                // For source tag "18", the status field and the database keep their values, but
                // status set 6 is still cleared and the task cached.
                if (download.getSourceTag() == null
                        || !download.getSourceTag().equals("18")) {
                    download.setStatus("8");
                }
                softCache.removeStatus6Id(resId);
                SoftCache.putCached(download);

                if (download.getSourceTag() == null
                        || !download.getSourceTag().equals("18"))
                    updateDbField(resId, "8");

                if (updateUi) {
                    notifyUiUpdate(download);
                }
            }
        }
    }

    /**
     * Remove task and delete associated file
     *
     * @param download Download task
     * @param updateUi Whether to update UI
     */
    public void removeTaskAndFile(DownloadTask2 download, boolean updateUi) {
        if (download != null) {

            // Compared with removeTask, this leaves status set 1 and the FileLogDao log in place
            // and does not touch installed items, but it does notify the screens when asked.
            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            softCache.removeStatus5Id(resId);
            softCache.removeStatus4Id(resId);
            softCache.removeStatus7Id(resId);
            softCache.removeStatus2Id(resId);
            softCache.removeStatus3Id(resId);
            softCache.removeCached(resId);
            deleteDownloadRecord(resId);
            // The task must carry a non-null path here, since new File(null) throws
            // NullPointerException.
            deleteApkFile(download.getIconUrl());

            if (updateUi) {
                notifyUiUpdate(download);
            }
        }
    }

    /**
     * Remove task from all queues and caches
     *
     * @param download Download task
     */
    public void removeTask(DownloadTask2 download) {
        if (download != null) {
            // Clears status sets 1 to 5 and 7 and the cached task, then deletes the FileDao
            // record, the FileLogDao log and the APK file. No screen is notified here;
            // cancelDownload notifies afterwards when asked.
            SoftCache softCache = SoftCache.getInstance(MyApp.getInstance());
            String resId = download.getId();
            softCache.removeStatus5Id(resId);
            softCache.removeStatus4Id(resId);
            softCache.removeStatus1Id(resId);
            softCache.removeStatus7Id(resId);
            softCache.removeStatus2Id(resId);
            softCache.removeStatus3Id(resId);
            softCache.removeCached(resId);

            deleteDownloadRecord(resId);
            deleteCacheEntry(resId);
            deleteApkFile(download.getIconUrl());

            // Every installed item whose version string equals the download id gets its score
            // reset to "0".
            if (MyApp.getInstance().installedItems != null) {
                for (SoftItem installedItem : MyApp.getInstance().installedItems) {
                    if (download.getId().equals(installedItem.getVersion())) {
                        installedItem.setScore("0");
                    }
                }
            }
        }
    }

    // Activity reference setters and clearers
    public void setMainActivity(MainActivity main) {
        // Each screen registers through a set call and must call the matching clear, since the
        // singleton keeps the reference until then. notifyUiUpdate calls only the entries that are
        // non-null.
        mainActivity = main;
    }

    public void clearMainActivity() {
        mainActivity = null;
    }

    public void setFirstListFragment(FirstListFragment fragment) {
        firstListFragment = fragment;
    }

    public void clearFirstListFragment() {
        firstListFragment = null;
    }

    public void setSecondListFragment(SecondListFragment fragment) {
        secondListFragment = fragment;
    }

    public void clearSecondListFragment() {
        secondListFragment = null;
    }

    public void setThirdListFragment(ThirdListFragment fragment) {
        thirdListFragment = fragment;
    }

    public void clearThirdListFragment() {
        thirdListFragment = null;
    }

    public void setSortDetailActivity(SortDetailActivity act) {
        sortDetailActivity = act;
    }

    public void clearSortDetailActivity() {
        sortDetailActivity = null;
    }

    public void setSortDetailOnAdActivity(SortDetailOnAdActivity act) {
        sortDetailOnAdActivity = act;
    }

    public void clearSortDetailOnAdActivity() {
        sortDetailOnAdActivity = null;
    }

    public void setDownloadManageActivity(DownloadManageActivity act) {
        downloadManageActivity = act;
    }

    public void clearDownloadManageActivity() {
        downloadManageActivity = null;
    }

    public void setUpdateManageActivity(UpdateManageActivity act) {
        updateManageActivity = act;
    }

    public void clearUpdateManageActivity() {
        updateManageActivity = null;
    }

    public void setSoftInfoActivity(SoftInfoActivity act) {
        softInfoActivity = act;
    }

    public void clearSoftInfoActivity() {
        softInfoActivity = null;
    }

    public void setMyCollectActivity(MyCollectActivity myCollectActivity) {
        this.myCollectActivity = myCollectActivity;
    }

    public void clearMyCollectActivity() {
        this.myCollectActivity = null;
    }

    public void setSpecificSortActivity(SpecificSortActivity specificSortActivity) {
        this.specificSortActivity = specificSortActivity;
    }

    public void clearSpecificSortActivity() {
        this.specificSortActivity = null;
    }

    public void setPlugInActivity(PlugInActivity plugInActivity) {
        this.plugInActivity = plugInActivity;
    }

    public void clearPlugInActivity() {
        this.plugInActivity = null;
    }

    public void setPkBangActivity(PkBangActivity pkBangActivity) {
        this.pkBangActivity = pkBangActivity;
    }

    public void clearPkBangActivity() {
        this.pkBangActivity = null;
    }

    public void setAdSoftListActivity(AdSoftListActivity adSoftListActivity) {
        this.adSoftListActivity = adSoftListActivity;
    }

    public void clearAdSoftListActivity() {
        this.adSoftListActivity = null;
    }

    public void setTaskDownloadActivity(TaskDownloadActivity taskDownloadActivity) {
        this.taskDownloadActivity = taskDownloadActivity;
    }

    public void clearTaskDownloadActivity() {
        this.taskDownloadActivity = null;
    }

    public void setWebviewToShowActivity(WebviewToShowActivity webviewToShowActivity) {
        this.webviewToShowActivity = webviewToShowActivity;
    }

    public void clearWebviewToShowActivity() {
        this.webviewToShowActivity = null;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean getActiveFlag() {
        return this.activeFlag;
    }

    public void setManagerActivity(ManagerActivity managerAct) {
        this.managerActivity = managerAct;
    }

    public void clearManagerActivity() {
        this.managerActivity = null;
    }

    public void setInstalledFragment(InstalledFragment ff) {
        this.installedFragment = ff;
    }

    public void clearInstalledFragment() {
        this.installedFragment = null;
    }

    public void setSysInstalledFragment(SysInstalledFragment ff) {
        this.sysInstalledFragment = ff;
    }

    public void clearSysInstalledFragment() {
        this.sysInstalledFragment = null;
    }

    // Individual SearchResultFragment setters/clearers
    public void setSearchResultFragment(SearchResultFragment ll) { this.searchResultFragment = ll; }
    public void clearSearchResultFragment() { this.searchResultFragment = null; }

    public void setSearchResultFragment2(SearchResultFragment ll) { this.searchResultFragment2 = ll; }
    public void clearSearchResultFragment2() { this.searchResultFragment2 = null; }

    public void setSearchResultFragment3(SearchResultFragment ll) { this.searchResultFragment3 = ll; }
    public void clearSearchResultFragment3() { this.searchResultFragment3 = null; }

    public void setSearchResultFragment4(SearchResultFragment ll) { this.searchResultFragment4 = ll; }
    public void clearSearchResultFragment4() { this.searchResultFragment4 = null; }

    public void setSearchResultFragment5(SearchResultFragment ll) { this.searchResultFragment5 = ll; }
    public void clearSearchResultFragment5() { this.searchResultFragment5 = null; }

    public void setRecreationActivity(RecreationActivity act) { this.recreationActivity = act; }
    public void clearRecreationActivity() { this.recreationActivity = null; }

    public void setSpecialActivity(SpecialActivity nn) { this.specialActivity = nn; }
    public void clearSpecialActivity() { this.specialActivity = null; }

    /**
     * Notify all registered fragments and activities about download state change
     *
     * @param download Download task with updated state
     */
    public void notifyUiUpdate(DownloadTask2 download) {
        // Sends the same change to every registered screen in a fixed order. Most receive status,
        // package name and error code, but the key differs for some screens, as noted below.
        // download must not be null, and its extra info must not be null while a webview screen is
        // registered.
        if (firstListFragment != null) {
            firstListFragment.updateItem(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (secondListFragment != null) {
            secondListFragment.notifyItemChanged(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (thirdListFragment != null) {
            thirdListFragment.applyFilter(download.getStatus(), download.getPackageName(),
                    download.getErrorCode());
        }
        if (sortDetailActivity != null) {
            sortDetailActivity.applyFilter(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (downloadManageActivity != null) {
            Logger.logDebug("gbd", "downloadManageAct不空");
            downloadManageActivity.onDownloadUpdate(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (updateManageActivity != null) {
            updateManageActivity.onItemStateChanged(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (softInfoActivity != null) {
            softInfoActivity.onDownloadStateChanged(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (myCollectActivity != null) {
            myCollectActivity.updateItemState(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        // This screen and specialActivity receive the download id in place of the package name.
        if (specificSortActivity != null) {
            specificSortActivity.refreshAdapter(download.getStatus(),
                    download.getId(), download.getErrorCode());
        }
        if (plugInActivity != null) {
            plugInActivity.updateItem(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (pkBangActivity != null) {
            pkBangActivity.updatePk(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (adSoftListActivity != null) {
            adSoftListActivity.notifyDownloadStatus(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (taskDownloadActivity != null) {
            taskDownloadActivity.updateItem(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        // A "4"-prefixed extra info passes on what follows the first character, so "4abc" gives
        // "abc"; otherwise an empty string is passed. The call is static, so the registered field
        // only decides whether it is made.
        if (webviewToShowActivity != null) {
            if (download.getExtraInfo().startsWith("4")) {
                WebviewToShowActivity.Download_Notify(download.getStatus(),
                        download.getPackageName(), download.getExtraInfo().substring(1));
            } else {
                WebviewToShowActivity.Download_Notify(download.getStatus(),
                        download.getPackageName(), "");
            }
        }
        if (sortDetailOnAdActivity != null) {
            sortDetailOnAdActivity.updateItem(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (managerActivity != null) {
            managerActivity.updateItemState(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        // The two installed-app screens receive only the package name.
        if (installedFragment != null) {
            installedFragment.applyFilter(download.getPackageName());
        }
        if (sysInstalledFragment != null) {
            sysInstalledFragment.filterItems(download.getPackageName());
        }
        // Search results are keyed by id and package name joined with no separator: id "12" and
        // package "com.x" give "12com.x".
        if (searchResultFragment != null) {
            searchResultFragment.updateItem(download.getStatus(),
                    download.getId() + download.getPackageName(), download.getErrorCode());
        }
        if (searchResultFragment2 != null) {
            searchResultFragment2.updateItem(download.getStatus(),
                    download.getId() + download.getPackageName(), download.getErrorCode());
        }
        if (searchResultFragment3 != null) {
            searchResultFragment3.updateItem(download.getStatus(),
                    download.getId() + download.getPackageName(), download.getErrorCode());
        }
        if (searchResultFragment4 != null) {
            searchResultFragment4.updateItem(download.getStatus(),
                    download.getId() + download.getPackageName(), download.getErrorCode());
        }
        if (searchResultFragment5 != null) {
            searchResultFragment5.updateItem(download.getStatus(),
                    download.getId() + download.getPackageName(), download.getErrorCode());
        }
        if (recreationActivity != null) {
            recreationActivity.updateAdapterItem(download.getStatus(),
                    download.getPackageName(), download.getErrorCode());
        }
        if (specialActivity != null) {
            specialActivity.updateItem(download.getStatus(),
                    download.getId(), download.getErrorCode());
        }
        if (specialActivity != null) {
            specialActivity.updateItem(download.getStatus(),
                    download.getId(), download.getErrorCode());
        }
    }

    public void refreshMainUi(boolean refresh) {
        if (managerActivity != null) {
            managerActivity.updateCounts();
        }
        if (mainActivity != null) {
            mainActivity.refreshBadge();
        }
    }

    /**
     * Install APK file to system
     *
     * @param apkFileName APK file path
     * @param updateUi true installs through the root helper, false opens the system installer
     */
    public synchronized void installApk(final String apkFileName, boolean updateUi) {
        // true installs through the root helper on a background task and does nothing when root is
        // not available; false hands the file to the system package installer.
        if (updateUi) {
            if (InstallHelper.getInstance().isRootAvailable()) {
                executeAsync(new AsyncTask<Void, Void, InstallResult>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected InstallResult doInBackground(Void... params) {
                        return InstallHelper.getInstance().install(apkFileName);
                    }

                    @Override
                    protected void onPostExecute(InstallResult result) {
                        showInstallResult(result);
                    }

                    protected void showInstallResult(InstallResult result) {
                        // The first toast shows the raw success flag and both command outputs; the
                        // second shows a short success or failure text.
                        AppUtils.showToast(MyApp.getInstance(), result.isSuccess() + " "
                                + result.getOutput() + " " + result.getErrorOutput());
                        if (result.isSuccess()) {
                            AppUtils.showToast(MyApp.getInstance(),
                                    "安装成功");
                        } else {
                            AppUtils.showToast(MyApp.getInstance(), "安装失败");
                        }
                        super.onPostExecute(result);
                    }
                });
            }
        } else {
            AppUtils.makeWorldReadable("/data/data/com.evletix/files/");
            AppUtils.makeWorldReadable(apkFileName);
            Intent intent = new Intent("android.intent.action.VIEW");
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkFileName),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApp.getInstance().startActivity(intent);
        }

    }

    /**
     * Generic wrapper around AsyncTask.execute, so the caller's parameters pass straight through
     * to doInBackground.
     */
    private static final <T> void executeAsync(AsyncTask<T, ?, ?> task,
                                               T... params) {
        task.execute(params);
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). A path such as a'b becomes 'a'\''b' and reaches the shell as one argument.
     */
    private static String quoteShellArgument(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Install APK as root user
     *
     * @param download Download task
     */
    public synchronized void installApkAsRoot(final DownloadTask2 download) {
        // Id, package name and progress are copied into finals before the background work, because
        // the failure branch rebuilds a task from them. The id goes into SoftCache's extra set so
        // markAsStopped ignores it while the install runs; both outcomes and the no-root branch
        // remove it again.
        final String updateProgressDownloadStatus = download.getId();
        final String updateProgressDownloadPackageName = download.getPackageName();
        final double progress = download.getProgress();
        SoftCache.getInstance(MyApp.getInstance()).addExtraId(updateProgressDownloadStatus);
        final String apkFileName = download.getIconUrl();
        if (InstallHelper.getInstance().isRootAvailable()) {
            // The APK is set to mode 644 through the root helper before the install runs, with its
            // path quoted as one shell argument.
            String chmodCommand = "chmod 644 " + quoteShellArgument(apkFileName);
            InstallHelper.getInstance().runCommand("" + chmodCommand);
            executeAsync(new AsyncTask<Void, Void, InstallResult>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected InstallResult doInBackground(Void... params) {
                    return InstallHelper.getInstance().install(apkFileName);
                }

                @Override
                protected void onPostExecute(InstallResult result) {
                    showInstallResult(result);
                }

                protected void showInstallResult(InstallResult result) {
                    AppUtils.showToast(MyApp.getInstance(),
                            result.isSuccess() + " " + result.getOutput() + " " + result.getErrorOutput());
                    if (result.isSuccess()) {
                        SoftCache.getInstance(MyApp.getInstance()).removeExtraId(updateProgressDownloadStatus);
                        // Reports an analytics event for the successful install before the toast;
                        // the failure branch reports its own event.
                        com.umeng.analytics.MobclickAgent.onEvent(MyApp.getInstance(),
                                "evletix_jmazsucc");
                        AppUtils.showToast(MyApp.getInstance(),
                                "安装成功");
                    } else {
                        SoftCache.getInstance(MyApp.getInstance()).removeExtraId(updateProgressDownloadStatus);
                        // On failure, a fresh task with status "5" and the same id, package and
                        // progress is saved with error code 100 and sent to the screens, replacing
                        // the "10" set by finishDownload.
                        DownloadTask2 updateProgressDownload = new DownloadTask2();
                        updateProgressDownload.setId(updateProgressDownloadStatus);
                        updateProgressDownload.setPackageName(updateProgressDownloadPackageName);
                        updateProgressDownload.setStatus("5");
                        updateProgressDownload.setProgress(progress);
                        updateDbProgressDetailed(updateProgressDownloadStatus, updateProgressDownload.getStatus(),
                                updateProgressDownload.getPackageName(), 100, updateProgressDownload.getProgress());
                        notifyUiUpdate(updateProgressDownload);
                        com.umeng.analytics.MobclickAgent.onEvent(MyApp.getInstance(),
                                "evletix_jmazfail");
                        AppUtils.showToast(MyApp.getInstance(), "安装失败");
                    }
                    super.onPostExecute(result);
                }
            });
        } else {
            // Without root, the task goes to status "5" with error code 100, the screens are told,
            // and the system installer opens on the file instead.
            SoftCache.getInstance(MyApp.getInstance()).removeExtraId(updateProgressDownloadStatus);
            download.setStatus("5");
            updateDbProgressDetailed(updateProgressDownloadStatus, download.getStatus(),
                    updateProgressDownloadPackageName, 100, progress);
            notifyUiUpdate(download);
            installApk(apkFileName, false);
        }
    }

    /**
     * Opens the system uninstall screen through ACTION_DELETE for the package recorded in the
     * task, with FLAG_ACTIVITY_NEW_TASK because it starts from the application context.
     */
    class UninstallListener implements DialogInterface.OnClickListener {
        private DownloadTask2 task;

        public UninstallListener(DownloadTask2 task) {
            this.task = task;
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            Uri packageUri = Uri.parse("package:" + task.getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                    packageUri);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApp.getInstance().startActivity(uninstallIntent);
        }
    }

    /**
     * updateDbProgress
     */
    public void updateDbProgress(String downLoadId, String updateDbDownloadStatus,
                                 int updateDbDownloadErrorCode, double progress) {
        // Wrapper over FileDao that writes status, error code and progress for the id, followed by
        // a debug log line.
        FileDao.getInstance(MyApp.getInstance()).updateProgress(
                downLoadId, updateDbDownloadStatus,
                updateDbDownloadErrorCode, progress);
        Logger.logDebug("DownLoadManager:UpdateDBStatus.........close()");
    }

    /**
     * updateDbProgress
     */
    public void updateDbProgressDetailed(String downLoadId, String updateDbDownloadStatus,
                                         String updateDbDownloadPackageName,
                                         int updateDbDownloadErrorCode, double progress) {
        // Same as updateDbProgress, but also writes the package name; finishDownload and
        // installApkAsRoot pass 100 as the error code.
        FileDao.getInstance(MyApp.getInstance()).updatePackageProgress(
                downLoadId, updateDbDownloadStatus,
                updateDbDownloadPackageName, updateDbDownloadErrorCode, progress);
        Logger.logDebug("DownLoadManager:UpdateDBStatus.........close()");
    }

    /**
     * deleteDownloadRecord
     *
     * @param id String
     */
    public void deleteDownloadRecord(String id) {
        // Deletes the FileDao record for the id; the FileLogDao log is handled separately by
        // deleteCacheEntry.
        FileDao.getInstance(MyApp.getInstance()).deleteFile(id);
    }

    /**
     * deleteCacheEntry
     *
     * @param id String
     */
    public void deleteCacheEntry(String id) {
        // Deletes the FileLogDao log kept for the id, leaving the FileDao record in place.
        FileLogDao.getInstance(MyApp.getInstance()).deleteLog(id);
    }

    /**
     * updateDbField
     *
     * @param id     String
     * @param status String
     */
    public void updateDbField(String id, String status) {
        // Writes only the status column for the id; markAsDeleted, markAsStopped and
        // resumeDownload use it.
        FileDao.getInstance(MyApp.getInstance()).updateStatus(id, status);
        Logger.logDebug("DownLoadManager:UpdateDBStatus.........close()");
    }

    /**
     * updateDbFields
     *
     * @param id
     * @param status
     * @param path
     */
    public void updateDbFields(String id, String status, String path) {
        // Writes status and a new path together for the id in one FileDao call.
        FileDao.getInstance(MyApp.getInstance()).updateStatusAndPath(id,
                status, path);
        Logger.logDebug("DownLoadManager:UpdateDBStatus.........close()");
    }

    /**
     * getApkPackageName
     */
    public String getApkPackageName(String apkPath, Context activity) {
        // Parses the archive at apkPath with PackageManager.getPackageArchiveInfo. A missing or
        // unparseable file gives null, which finishDownload treats as no change to the package
        // name.
        PackageInfo packageInfo = activity.getPackageManager()
                .getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            return packageInfo.applicationInfo.packageName;
        }
        return null;
    }

    /**
     * Callback interface for download job completion
     */
    public interface JobCallback {
        /**
         * A DownloadTask calls this when its job ends; the callback built in scheduleDownloadJob
         * frees the slot and starts the next waiting job.
         */
        public void onJobFinished();
    }
}
