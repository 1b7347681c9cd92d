/*
 * Shows the software list from SoftCache's remote list and reloads it each time the activity
 * resumes. onCreate registers with ActivityStack under TAG, which onDestroy removes, and binds the
 * views. initFragment fetches the list through initWaitDialog on a background thread and posts the
 * result to MyApp.mainHandler. An empty result shows either the no-network failure layout or a
 * "暂无应用" message. A non-empty result fills a SoftListAdapter that is created once and refilled on
 * later loads.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftListAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.Logger;
import com.evletix.util.NetworkUtil;

import java.util.List;

public class UnInstalledManagerActivity extends BaseSoftActivity implements
        View.OnClickListener {

    public static final String TAG = UnInstalledManagerActivity.class
            .getSimpleName();
    private RelativeLayout loadingLayout;
    private TextView errorText;
    private Button retryButton;
    private TextView emptyText;
    private ListView listView;
    private RelativeLayout successLayout;
    private RelativeLayout failLayout;
    private SoftListAdapter softListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance(this).register(TAG, this);
        context = UnInstalledManagerActivity.this;
        setContentView(R.layout.manage_layout);
        initCommonTitleView(getString(R.string.installedmanage));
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
    protected void onResume() {
        // initFragment runs before super.onResume on every resume, including the first one after
        // onCreate, so the list is fetched again each time the user returns.
        initFragment();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance(this).unregister(TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.net_err_button:
            // The network check uses the application instance rather than this activity.
            if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                Intent i5 = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                context.startActivity(i5);
            } else {
                initFragment();
            }
            break;
        }
    }

    @Override
    public void initFragment() {

        // All state views except the loading layout are hidden before the fetch, so a reload
        // starts from the loading state.
        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        new Thread() {

            @Override
            public void run() {
                // Runs SoftCache's remote list lookup off the main thread and keeps the result in
                // the inherited listData.
                listData = initWaitDialog();
                // A null list from SoftCache is logged as size 0 here and is handled on the main
                // thread below.
                Logger.logDebug("test", "list " + (listData == null ? 0 : listData.size()));
                MyApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                        if (listData == null || listData.size() == 0) {
                            // With network, an empty list is not a failure: the fail layout stays
                            // hidden and only the empty text is shown.
                            if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                                errorText.setText(R.string.no_network);
                                retryButton.setText("设置网络");
                                failLayout.setVisibility(View.VISIBLE);
                            } else {
                                emptyText.setText("暂无应用");
                                emptyText.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        successLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        // The adapter is built once with emptyText and successLayout. Later loads
                        // only replace its items and notify, so the ListView keeps the same
                        // adapter.
                        if (softListAdapter == null) {
                            softListAdapter = new SoftListAdapter(context, listView,
                                    emptyText, successLayout);
                            softListAdapter.setItems(listData);
                            listView.setAdapter(softListAdapter);
                        } else {
                            softListAdapter.setItems(listData);
                            softListAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * Returns SoftCache's remote list for context, which may be null. It is called from the worker
     * thread in initFragment.
     */
    public List<SoftItem> initWaitDialog() {
        return SoftCache.getInstance(context).getRemoteSoftItemList();
    }

}
