/*
 * Lists downloadable task apps fetched from MarketApi, with loading, failure and list states.
 * initFragment fetches page 0 on a background thread and stores it in the inherited listData. It
 * then sends a Task through handler, and the Task's execute() shows either the failure layout,
 * with text and button chosen by network state, or the list with a SoftListAdapter5 and a
 * ScrollLoader for further pages. isLoading stops a second initFragment from starting while one is
 * running. onResume hands the activity to DownloadManager and onDestroy clears it, and updateItem
 * forwards status changes to the adapter.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftListAdapter5;
import com.evletix.manager.DownloadManager;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.Task;

import java.util.List;

public class TaskDownloadActivity extends BaseSoftActivity implements
        View.OnClickListener {
    private Button retryButton;
    private ListView listView;
    private TextView errorText;
    RelativeLayout failLayout;
    /**
     * Set before the worker starts and cleared only inside the Task's execute(), so a retry or an
     * onResume during a fetch returns early.
     */
    private boolean isLoading = false;
    RelativeLayout loadingLayout;
    RelativeLayout successLayout;
    String tag = "TaskDownloadActivity";
    private ActivityStack listenerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_activity);
        context = TaskDownloadActivity.this;
        listenerManager = ActivityStack.getInstance(context);
        listenerManager.register(tag, TaskDownloadActivity.this);
        setContentView(R.layout.second_activity);
        initCommonTitleView(getResources().getString(R.string.task_down_title));
        initWaitDialog();
        initFragment();
    }

    private void initWaitDialog() {
        loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) findViewById(R.id.faillay);
        successLayout = (RelativeLayout) findViewById(R.id.successlay);
        listView = (ListView) findViewById(R.id.new_lv);
        retryButton = (Button) findViewById(R.id.net_err_button);
        retryButton.setOnClickListener(this);
        errorText = (TextView) findViewById(R.id.net_err_text);
    }

    /**
     * Any exception is swallowed and yields null, which initFragment shows as the failure state.
     * type is the page index passed in by the caller.
     */
    @Override
    public List<SoftItem> getListData(int type) {
        List<SoftItem> list = null;
        try {
            list = MarketApi.getInstance(TaskDownloadActivity.this).getTaskDownList(
                    context, type, 26);
        } catch (Exception e) {
        }
        return list;
    }

    @Override
    public void initFragment() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                // Always reloads from the first page, resetting any paging done by
                // ScrollLoader.
                pageIndex = 0;
                listData = getListData(pageIndex);
                // The Task is handed to handler as the message object; all view updates happen in
                // its execute().
                Message message = handler.obtainMessage(0, new Task() {

                    @Override
                    public void execute() {
                        isLoading = false;
                        loadingLayout.setVisibility(View.GONE);
                        // An empty list is treated the same as a failed fetch.
                        if (listData == null || listData.size() == 0) {
                            // Without network the button reads "设置网络", and with network it reads
                            // "刷新"; onClick decides again at click time which action to take.
                            if (!NetworkUtil.isNetworkAvailable(context)) {
                                errorText.setText(R.string.no_network);
                                retryButton.setText("设置网络");

                            } else {
                                errorText.setText(R.string.getdata_failure);
                                retryButton.setText("刷新");
                            }
                            failLayout.setVisibility(View.VISIBLE);
                           return ;
                        }

                        successLayout.setVisibility(View.VISIBLE);
                        adapter = new SoftListAdapter5(listData, listView,
                                context, "37",false);
                        listView.addFooterView(initFooterView(context));
                        listView.setAdapter(adapter);
                        listView.setOnScrollListener(new ScrollLoader(
                                adapter));
                    }

                });
                handler.sendMessage(message);

            }
        }.start();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.net_err_button:
            // The check is repeated on click, so the action follows the current network state
            // rather than the label. No network opens Wi-Fi settings; otherwise the list is
            // fetched again.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                Intent i5 = new Intent(Settings.ACTION_WIFI_SETTINGS);
                context.startActivity(i5);
            } else {
                initFragment();
            }
            break;
        }
    }
    public void updateItem(String softId, String fileName, int status) {
        if (adapter != null) {
            adapter.updateStatus(softId, fileName, status);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        DownloadManager.getInstance(context).setTaskDownloadActivity(this);
        // A loaded list only needs a redraw, for example to show statuses that changed while
        // paused. A null or empty list triggers a full reload, which isLoading blocks while
        // onCreate's fetch is still running.
        if (listData != null && listData.size() > 0) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            initFragment();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the setTaskDownloadActivity call made in onResume.
        DownloadManager.getInstance(context).clearTaskDownloadActivity();
        super.onDestroy();
    }
}
