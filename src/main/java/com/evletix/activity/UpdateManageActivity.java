/*
 * Shows installed apps that have updates. It reads and fills the shared MyApp.installedItems,
 * loading it on a background thread only when it is null or empty, and builds a SoftAdapter on the
 * main thread through MyApp.mainHandler. onResume syncs the adapter, pending count and total size
 * again from that same list. The one-tap update matches each item against SoftCache's cached
 * tasks, hands it to DownloadManager, and holds disabled items back for one confirmation dialog.
 * While the activity exists, DownloadManager holds it and can call onItemStateChanged to update a
 * row.
 */
package com.evletix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateManageActivity extends BaseSoftActivity implements
View.OnClickListener {

	public static final String TAG = UpdateManageActivity.class
			.getSimpleName();

	private ListView listView;
	private SoftAdapter softAdapter;

	private RelativeLayout onceUpdateLayout, successLayout, failLayout,
			loadingLayout;
	private TextView onceUpdateSize;
	private TextView onceUpdateButton;
	private TextView titleView;

	private TextView updateCount;
	private Button netErrButton;
	private TextView netErrText, loadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance(this).register(TAG, this);
		context = this;
		setContentView(R.layout.update_manage_layout);
		// initViews must run before initFragment, which at once changes the visibility of the
		// views it binds; otherwise those fields would still be null.
		initViews();
		initFragment();
	}

	private void initViews() {
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		titleView = (TextView) findViewById(R.id.title_search_titleTv);
		titleView.setText(getString(R.string.updatemanage));
		updateCount = (TextView) findViewById(R.id.updatecount);
		onceUpdateLayout = (RelativeLayout) findViewById(R.id.new_onceupdate);
		onceUpdateSize = (TextView) findViewById(R.id.onceupdatesize);
		onceUpdateButton = (TextView) findViewById(R.id.onceupdate);
		ColorStateList csl = getResources().getColorStateList(
				R.color.oncedown_text_selector);
		onceUpdateButton.setTextColor(csl);
		onceUpdateButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.new_lv);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		netErrButton = (Button) findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);
		netErrText = (TextView) findViewById(R.id.net_err_text);
		loadingText = (TextView) findViewById(R.id.new_load_tv);

	}

	@Override
	public void gosearch(View view) {
		startActivity(new Intent(context, IgnoreUpdateActivity.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// Offline, the button opens Wi-Fi settings. Online, it reruns initFragment, which
			// fetches again only if installedItems is still null or empty.
			if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				initFragment();
			}
			break;

		case R.id.onceupdate:
			if (!NetworkUtil.isNetworkAvailable(context)) {
				AppUtils.showToast(context, "网络连接失败");
			} else {
				List<SoftItem> itemList = MyApp.getInstance().installedItems;
				// Disabled items wait for one confirmation after the walk, each with the last
				// argument it would have been started with.
				final Map<SoftItem, String> unconfirmed = new LinkedHashMap<SoftItem, String>();
				// Each item is matched to a cached DownloadTask2 by its version string. With no
				// task, it is started with last argument "1". With a task in status "4" or "1", it
				// is started with "". Any other status is skipped and not logged. Enabled items
				// start at once; disabled ones wait in the map.
				for (SoftItem item : itemList) {
					DownloadTask2 task = SoftCache.getInstance(context).getCachedTasks()
							.get(item.getVersion());
					if (task == null) {
						if (!item.isEnabled()) {
							unconfirmed.put(item, "1");
						} else {
							DownloadManager.getInstance(context)
									.startDownload(item, "", "1");
						}
						// This is logged as queued even when the item waits for confirmation and
						// the user may still cancel.
						Logger.logDebug("onceupdate", item.getAppName()
								+ "已加入更新队列");
					} else if ("4".equals(task.getStatus())
							|| "1".equals(task.getStatus())) {

						if (!item.isEnabled()) {
							unconfirmed.put(item, "");
						} else {
							DownloadManager.getInstance(context)
									.startDownload(item, "", "");
						}
						Logger.logDebug("onceupdate", item.getAppName()
								+ "已加入更新队列");
					}
				}
				// One dialog asks for all disabled items; "继续" starts each of them.
				if (!unconfirmed.isEmpty()) {
					new AlertDialog.Builder(context)
							.setTitle(getString(R.string.updatetitle))
							.setMessage(
									getString(R.string.signdif_tip))
							.setPositiveButton(
									"继续",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Starts follow list order because LinkedHashMap
											// iterates in insertion order; an item put twice keeps
											// only its later argument. Cancel starts none of them,
											// though enabled items from the same tap have already
											// started.
											for (Map.Entry<SoftItem, String> entry : unconfirmed.entrySet()) {
												DownloadManager
														.getInstance(
																context)
														.startDownload(
																entry.getKey(), "",
																entry.getValue());
											}
										}
									})
							.setNegativeButton(
									"取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create().show();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Lets DownloadManager route state changes to onItemStateChanged; onDestroy clears this
		// link again.
		DownloadManager.getInstance(context).setUpdateManageActivity(this);
		// Only an empty, non-null list gets the no-updates text here; a null list is left to
		// initFragment's result handling.
		if (MyApp.getInstance().installedItems != null
				&& MyApp.getInstance().installedItems.size() == 0) {
			onceUpdateLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			loadingText.setText("暂无更新");
			loadingText.setVisibility(View.VISIBLE);
		}
		// softAdapter exists only after initFragment's posted block has run, so this refresh is
		// skipped until then; afterwards each resume re-reads installedItems.
		if (softAdapter != null && MyApp.getInstance().installedItems != null) {
			if (MyApp.getInstance().installedItems.size() > 0) {
				loadingLayout.setVisibility(View.GONE);
				failLayout.setVisibility(View.GONE);
				successLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				loadingText.setVisibility(View.VISIBLE);

			}
			softAdapter.setItems(MyApp.getInstance().installedItems);
			softAdapter.notifyDataSetChanged();
			refreshUpdateCount();
			String sizeMb = AppUtils.sumUpdateSizeMb(
					MyApp.getInstance().installedItems, context);
			// Unlike the first load, an empty size string also hides the one-tap bar; only a value
			// other than "0" or "" shows the need text followed by that value.
			if ("0".equals(sizeMb) || "".equals(sizeMb)) {
				onceUpdateLayout.setVisibility(View.GONE);
			} else {
				onceUpdateSize.setText(MyApp.getInstance().getResources()
						.getString(R.string.onceupdateneed) + sizeMb);
				onceUpdateLayout.setVisibility(View.VISIBLE);
			}
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		DownloadManager.getInstance(context).clearUpdateManageActivity();
		ActivityStack.getInstance(this).unregister(TAG);
		super.onDestroy();
	}

	@Override
	public void initFragment() {
		// Before the load, the loading layout is shown and the failure layout, empty text and
		// count badge are hidden; the posted block then shows the ones that apply.
		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		loadingText.setVisibility(View.GONE);
		updateCount.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {

				// A non-empty installedItems from an earlier load is reused, so a retry after a
				// null or empty result fetches again but one after a filled list does not.
				if (MyApp.getInstance().installedItems == null
						|| MyApp.getInstance().installedItems.size() <= 0) {
					MyApp.getInstance().installedItems = MarketApi.getInstance(
							MyApp.getInstance()).requestSoftUpdates(
							MyApp.getInstance(), TAG);
				}
				// Pending items are pruned on this background thread before the block is posted,
				// so refreshUpdateCount there counts the pruned list.
				initWaitDialog();

				MyApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The adapter is created and attached on the main thread here. It is
						// attached again below when the list has items.
						softAdapter = new SoftAdapter(context, successLayout, loadingText,
								onceUpdateLayout, onceUpdateSize, updateCount, listView);
						listView.setAdapter(softAdapter);
						softAdapter.setItems(MyApp.getInstance().installedItems);
						loadingLayout.setVisibility(View.GONE);
						refreshUpdateCount();
						// A null list shows the failure layout only when no network is available;
						// an empty list shows the no-updates text; otherwise the size bar and list
						// are shown and the adapter is attached.
						if (MyApp.getInstance().installedItems == null) {
							if (!NetworkUtil
									.isNetworkAvailable(MyApp.getInstance())) {
								netErrText.setText(R.string.no_network);
								netErrButton.setText("设置网络");
								failLayout.setVisibility(View.VISIBLE);
							}
						} else if (MyApp.getInstance().installedItems.size() == 0) {
							loadingText.setText("暂无更新");
							loadingText.setVisibility(View.VISIBLE);
						} else {

							String sizeMb = AppUtils.sumUpdateSizeMb(
									MyApp.getInstance().installedItems, context);
							if ("0".equals(sizeMb)) {
								onceUpdateLayout.setVisibility(View.GONE);
							} else {
								onceUpdateSize.setText(MyApp.getInstance()
										.getResources()
										.getString(R.string.onceupdateneed)
										+ sizeMb);
								onceUpdateLayout.setVisibility(View.VISIBLE);
							}
							successLayout.setVisibility(View.VISIBLE);
							listView.setVisibility(View.VISIBLE);
							softAdapter.setListView(listView);
							softAdapter.setItems(MyApp.getInstance().installedItems);
							listView.setAdapter(softAdapter);
						}
					}
				});
			}
		}.start();

	}

	/**
	 * Drops pending items whose channel is not in SoftCache. Removal goes through the iterator
	 * so the walk stays valid.
	 */
	public void initWaitDialog() {
		Iterator<SoftItem> it = MyApp.getInstance().pendingItems.iterator();
		while (it.hasNext()) {
			SoftItem item = it.next();
			// The returned instance is not used; the membership test below is a static call.
			SoftCache.getInstance(context);
			if (!SoftCache.containsSoftItem(item.getChannel())) {
				it.remove();
			}
		}
	}

	/**
	 * The badge shows the size of pendingItems; for example, three pending items show "3". Zero
	 * hides it, and a null list leaves the badge unchanged.
	 */
	public void refreshUpdateCount() {
		if (MyApp.getInstance().pendingItems != null) {
			if (MyApp.getInstance().pendingItems.size() <= 0) {
				updateCount.setVisibility(View.GONE);
			} else {
				updateCount.setText(MyApp.getInstance().pendingItems.size()
						+ "");
				updateCount.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called with a row's state change; before the adapter exists, the change is dropped.
	 */
	public void onItemStateChanged(String packageName,
			String version, int code) {
		if (softAdapter != null) {
			softAdapter.updateStatus(packageName, version, code);
		}
	}

}
