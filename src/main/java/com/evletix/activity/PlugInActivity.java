/*
 * Shows a list of downloadable tools. A background thread fetches the first page, and the main
 * handler then switches among the loading, failure, empty and list layouts. Download progress
 * comes back in through updateItem. onResume registers this screen with DownloadManager and starts
 * the first load, and onDestroy clears that registration so progress callbacks stop reaching a
 * destroyed screen. The retry button opens Wi-Fi settings when offline and otherwise reruns the
 * load.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftListAdapter5;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.util.ActivityStack;
import com.evletix.util.NetworkUtil;
import com.evletix.model.SoftItem;

import java.util.List;

public class PlugInActivity extends BaseSoftActivity implements View.OnClickListener {

	private ListView listView;
	private List<SoftItem> softItems;
	private ActivityStack registry;

	private RelativeLayout loadingLayout;
	private RelativeLayout failLayout;
	private RelativeLayout successLayout;
	private RelativeLayout noPluginLayout;
	private RelativeLayout onceUpdateLayout;

	String tag = "PlugInActivity";

	private TextView titleText;
	private Button retryButton;
	private TextView errorText;

	int extraCount;

	public int pageIndex2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycollect_activity);
		context = this;
		registry = ActivityStack.getInstance(this);
		registry.register(tag, this);
		initWaitDialog();
	}

	/**
	 * Binds every layout and view that initFragment later toggles. It has to run before the first
	 * load, so onCreate calls it before onResume can start initFragment.
	 */
	public void initWaitDialog() {

		loadingLayout = (RelativeLayout) this.findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) this.findViewById(R.id.faillay);
		successLayout = (RelativeLayout) this.findViewById(R.id.successlay);
		noPluginLayout = (RelativeLayout) this.findViewById(R.id.noplugin);
		listView = (ListView) this.findViewById(R.id.new_lv);

		titleText = (TextView) this.findViewById(R.id.title_search_titleTv);
		titleText.setText("实用工具");

		retryButton = (Button) this.findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);

		errorText = (TextView) this.findViewById(R.id.net_err_text);

		onceUpdateLayout = (RelativeLayout) findViewById(R.id.new_onceupdate);
		onceUpdateLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:

			if (!NetworkUtil.isConnected(context)) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				initFragment();
			}
			break;
		}

	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initFragment() {

		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);

		// The fetch runs off the main thread, and every view change is posted to
		// MyApp.mainHandler. The inherited listData field carries the result from the worker
		// thread to the posted runnable.
		new Thread() {
			public void run() {
				listData = getListData(pageIndex2);
				MyApp.mainHandler.post(new Runnable() {
					public void run() {

						loadingLayout.setVisibility(View.GONE);

						// A null list means the fetch failed, while an empty list means it
						// succeeded with nothing to show. When offline, the error text and button
						// label change so the retry button reads as a network-settings action,
						// which matches what onClick does.
						if (listData == null) {

							if (!NetworkUtil.isConnected(context)) {
								errorText.setText(R.string.no_network);
								retryButton.setText("设置网络");
							}
							successLayout.setVisibility(View.GONE);
							noPluginLayout.setVisibility(View.GONE);
							failLayout.setVisibility(View.VISIBLE);

						} else if (listData.size() == 0) {
							successLayout.setVisibility(View.GONE);
							noPluginLayout.setVisibility(View.VISIBLE);

						} else {

							successLayout.setVisibility(View.VISIBLE);
							softItems = listData;
							// The adapter goes into the inherited adapter field so that updateItem
							// and onResume can reach it, and ScrollLoader gets the same instance.
							adapter = new SoftListAdapter5(softItems, listView, context, "16", true);
							listView.addFooterView(initFooterView(MyApp.getInstance()));
							listView.setAdapter(adapter);
							listView.setOnScrollListener(new ScrollLoader(adapter));

						}

					}

				});
			}
		}.start();
	}

	@Override
	public void onResume() {
		DownloadManager.getInstance(context).setPlugInActivity(this);
		super.onResume();
		// After a successful load, softItems holds the list, so returning to this screen only
		// redraws the rows instead of fetching again.
		if (softItems != null && softItems.size() > 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else {
			initFragment();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DownloadManager.getInstance(context).clearPlugInActivity();
		super.onDestroy();
	}

	/**
	 * Takes a package name, status and progress value. It is ignored until the list has loaded and
	 * an adapter exists.
	 */
	public void updateItem(String packageName, String status, int progress) {

		if (adapter != null) {
			adapter.updateStatus(packageName, status, progress);
		}

	}
}
