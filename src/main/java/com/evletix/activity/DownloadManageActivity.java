/*
 * Lists the download tasks held in SoftCache and keeps their rows current. On each resume, the
 * activity registers with DownloadManager and reloads. initFragment filters the cached tasks on a
 * worker thread through loadDownloadTasks, then posts to the main handler to show the list, an
 * empty message or a network error. onDownloadUpdate forwards per-task status and size to the
 * adapter once it exists. onDestroy clears the DownloadManager registration and leaves
 * ActivityStack.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.DownloadListAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DownloadManageActivity extends BaseSoftActivity implements OnClickListener {
    public static final String TAG = DownloadManageActivity.class.getSimpleName();
    private List<DownloadTask2> downloadList;
    private DownloadListAdapter downloadAdapter;
    private RelativeLayout successLayout;
    private ListView listView;
    private RelativeLayout loadingLayout;
    private RelativeLayout failLayout;
    private Button retryButton;
    private TextView errorText;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance(DownloadManageActivity.this).register(TAG,
                this);
        context = this;
        this.setContentView(R.layout.manage_layout);
        // Must follow setContentView, since it looks up the title view.
        initCommonTitleView(getString(R.string.downloadmanage));
        initViews();
    }

    private void initViews() {
        successLayout = (RelativeLayout) findViewById(R.id.successlay);
        listView = (ListView) findViewById(R.id.new_lv);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) findViewById(R.id.faillay);
        retryButton = (Button) findViewById(R.id.net_err_button);
        retryButton.setOnClickListener(this);
        errorText = (TextView) findViewById(R.id.net_err_text);
        emptyText = (TextView) findViewById(R.id.new_load_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.net_err_button:
            // Offline, the button opens Wi-Fi settings; online, it reloads the task list.
            if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                Intent wifiSettingsIntent = new Intent(
                        android.provider.Settings.ACTION_WIFI_SETTINGS);
                this.context.startActivity(wifiSettingsIntent);
            } else {
                initFragment();
            }
            break;
        default:
            break;
        }

    }

    @Override
    protected void onResume() {
        // Registers before reloading; unlike the wallpaper list, every resume rebuilds the list,
        // so tasks changed elsewhere appear.
        DownloadManager.getInstance(context).setDownloadManageActivity(this);
        initFragment();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DownloadManager.getInstance(context).clearDownloadManageActivity();
        ActivityStack.getInstance(this).unregister(TAG);
        super.onDestroy();
    }

    @Override
    public void initFragment() {
        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                downloadList = loadDownloadTasks();
                MyApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                        // Tasks come from the local cache, but an empty result while offline still
                        // shows the network error; online it shows only the empty-list text.
                        if (downloadList == null || downloadList.size() == 0) {
                            if (!NetworkUtil
                                    .isNetworkAvailable(MyApp.getInstance())) {
                                errorText.setText(R.string.no_network);
                                retryButton.setText("设置网络");
                                failLayout.setVisibility(View.VISIBLE);
                            } else {
                                emptyText.setText("暂无下载");
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            successLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.VISIBLE);
                            // The adapter is created on the first non-empty load and reused
                            // afterwards, with its list replaced and a change notification.
                            if (downloadAdapter == null) {
                                downloadAdapter = new DownloadListAdapter(context,
                                        successLayout, emptyText);
                                downloadAdapter.setListView(listView);
                                downloadAdapter.setList(downloadList);
                                listView.setAdapter(downloadAdapter);
                            } else {
                                downloadAdapter.setList(downloadList);
                                downloadAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    public List<DownloadTask2> loadDownloadTasks() {
        List<DownloadTask2> taskList = new ArrayList<DownloadTask2>();
        Map<String, DownloadTask2> taskmap = SoftCache.getInstance(context)
                .getCachedTasks();
        for (Entry<String, DownloadTask2> entry : taskmap.entrySet()) {
            DownloadTask2 task = entry.getValue();
            // && binds tighter than ||, so a task is skipped when its package is in SoftCache's
            // items but is neither installed nor pending, or when its status is "6", whatever its
            // package.
            if (SoftCache.getInstance(context).containsSoftItem(
                    task.getPackageName())
                    && AppUtils.findSoftItemByPackage(task.getPackageName(),
                            MyApp.getInstance().installedItems) == null
                    && AppUtils
                            .findSoftItemByPackage(task.getPackageName(),
                                    MyApp.getInstance().pendingItems) == null
                    || "6".equals(task.getStatus())) {
                continue;
            }
            // A status "8" task is kept only if its source tag is "18" and its extra info does not
            // start with "0"; a tag of "5" drops it.
            if ("8".equals(task.getStatus())) {
                if ("8".equals(task.getStatus()) && task.getSourceTag() != null
                        && task.getSourceTag().equals("18")
                        && !task.getExtraInfo().startsWith("0")) {
                    // When the download path names an existing file, the size is refreshed from
                    // disk; otherwise the stored size is kept.
                    if (task.getDownloadUrl() != null
                            && !"".equals(task.getDownloadUrl())
                            && new File(task.getDownloadUrl()).exists()) {
                        task.setFileSize(AppUtils.getFileSize(task
                                .getDownloadUrl()));
                    }
                    taskList.add(task);
                }
            } else if (!task.getExtraInfo().startsWith("0")) {
                if (task.getDownloadUrl() != null
                        && !"".equals(task.getDownloadUrl())
                        && new File(task.getDownloadUrl()).exists()) {
                    task.setFileSize(AppUtils.getFileSize(task
                            .getDownloadUrl()));
                }
                taskList.add(task);
            }
        }
        return taskList;
    }

    /**
     * Ignored until the first non-empty load has created the adapter.
     */
    public void onDownloadUpdate(String downloadId, String status,
            int downloadSize) {
        if (downloadAdapter != null) {
            downloadAdapter.notifyBottomChanged(downloadId, status, downloadSize);
        }
    }
}
