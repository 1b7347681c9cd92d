/*
 * Shows the user's favorite apps and lets them download or update all of them at once. Each
 * onResume registers the screen with DownloadManager and calls initFragment. initFragment fetches
 * the list from MarketApi on a worker thread, then on the main thread picks the failure, empty or
 * list layout and fills in the one-tap update bar. The one-tap button walks the loaded
 * collectItems to start or re-queue downloads, and DownloadManager reports progress back through
 * updateItemState.
 */
package com.evletix.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftItemAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.model.SoftItem;

import java.util.List;

public class MyCollectActivity extends BaseSoftActivity implements View.OnClickListener {	
	private Button retryButton;//重试按钮
	private TextView errorText;//错误描述
	RelativeLayout loadingLayout; // 正在加载
	RelativeLayout failLayout;  // 加载失败
	RelativeLayout successLayout;  // 加载成功
	RelativeLayout onceUpdateLayout;
	TextView onceUpdateSizeTv;
	View topView,bottomView;
	ListView listView;
	TextView titleTv,emptyTv,onceUpdateButton;
	ImageView imageView;
	private ActivityStack activityTracker; 
	TextView tipText;
	SoftItemAdapter collectAdapter;
	/**
	 * Null until the first fetch returns; after a fetch, null means failure and an empty list
	 * means there are no favorites.
	 */
	private List<SoftItem> collectItems;//收藏列表
	String TAG = "MyCollectActivity";
	public RelativeLayout noCollectLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		this.activityTracker = ActivityStack.getInstance(this);
		activityTracker.register(TAG, this);
		this.setContentView(R.layout.mycollect_activity);
		this.initWaitDialog();				
	}

	public void initWaitDialog() {
		this.loadingLayout = (RelativeLayout) this.findViewById(R.id.loadinglay);		
		this.failLayout = (RelativeLayout) this.findViewById(R.id.faillay);
		this.noCollectLayout=(RelativeLayout) this.findViewById(R.id.nocollect);
		this.successLayout=(RelativeLayout) this.findViewById(R.id.successlay);
	    titleTv=(TextView) this.findViewById(R.id.title_search_titleTv);
		this.listView = (ListView) this.findViewById(R.id.new_lv);
		this.onceUpdateLayout=(RelativeLayout) this.findViewById(R.id.new_onceupdate);
		this.onceUpdateSizeTv=(TextView) this.findViewById(R.id.onceupdatesize);
		onceUpdateButton=(TextView) this.findViewById(R.id.onceupdate);
		 ColorStateList csl=getResources().getColorStateList(R.color.oncedown_text_selector);
		 onceUpdateButton.setTextColor(csl);
		titleTv.setText("我的收藏");
		onceUpdateButton.setOnClickListener(this);
		this.retryButton = (Button) this.findViewById(R.id.net_err_button);
		this.retryButton.setOnClickListener(this);
        this.errorText=(TextView) this.findViewById(R.id.net_err_text);
        findViewById(R.id.enter_btn).setOnClickListener(this);
         
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// With no network, the retry button opens Wi-Fi settings; with a network, it reloads
			// the list.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				this.initFragment();
			}
			break;
		case R.id.enter_btn:
			this.finish();
			MyApp.pendingRestart = true;
			break;
			case R.id.onceupdate:// 一键更新
				if (!NetworkUtil.isNetworkAvailable(context)) {
					AppUtils.showToast(context, "网络连接失败");
				} else {
					// Uses collectItems from the last load. Cached tasks are looked up by the
					// item's getVersion value, and the status is read from getScore. With no
					// cached task, a new download starts unless the status is "6" or "5". With a
					// cached task, statuses "6", "5" and "3" are skipped, "0" first resets the
					// task's error code to 0, and the rest are re-enqueued. For example, an item
					// with status "0" is reset and enqueued if it has a task, and starts a fresh
					// download if it has none.
					for (SoftItem item : collectItems) {
						DownloadTask2 task = SoftCache.getInstance(context)
								.getCachedTasks().get(item.getVersion());
						String status = item.getScore();
						if (task == null) {
							if (!"6".equals(status) && !"5".equals(status)) {
								DownloadManager.getInstance(context)
										.startDownload(item,
												"",
												"1");
							}
						} else {
							if ("6".equals(status) || "5".equals(status)
									|| "3".equals(status)) {
								continue;
							} else if ("0".equals(status)) {
								task.setErrorCode(0);
							}
							DownloadManager.getInstance(context).enqueueDownload(task);
						}
					}
					// With no network, this break is never reached and the case falls through to
					// default, which only breaks.
					break;						
			}
		default:
			break;
		}
	}

	@Override
	/**
	 * 初始化收藏列表
	 */
	public void initFragment() {	
		// Runs on every onResume and every retry, so the list is fetched again each time the
		// screen is shown.
		this.loadingLayout.setVisibility(View.VISIBLE);
		this.failLayout.setVisibility(View.GONE);
		this.noCollectLayout.setVisibility(View.GONE); 
		new Thread() {
			public void run() {
				collectItems = loadCollectItems();
				MyApp.getInstance();
				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						if (collectItems == null) {								
							// The error text changes only when the network is down; otherwise the
							// failure layout keeps whatever text it already had.
							if (!NetworkUtil.isNetworkAvailable(context)) {
								errorText.setText(R.string.no_network);
								retryButton.setText("设置网络");
							}												
							successLayout.setVisibility(View.GONE);
							noCollectLayout.setVisibility(View.GONE);
							failLayout.setVisibility(View.VISIBLE);
						} else {
							if (collectItems.size() == 0) {												   							    
									successLayout.setVisibility(View.GONE);
									noCollectLayout.setVisibility(View.VISIBLE);
						}else {  							  
							successLayout.setVisibility(View.VISIBLE);
							// The adapter is created once and afterwards handed the new list, so
							// repeated reloads reuse it.
							if (collectAdapter== null){
							    collectAdapter = new SoftItemAdapter(
										collectItems, listView, context,onceUpdateSizeTv,onceUpdateLayout, "17");
								listView.setAdapter(collectAdapter);
							}else {
								
								collectAdapter.setItems(collectItems);
								collectAdapter.notifyDataSetChanged();
							}							
							// A total of "0" hides the one-tap update bar; any other value is
							// shown after the oncedownloadneed string.
							String s = AppUtils.sumDownloadSizeMb(
									collectItems, context);
							if ("0".equals(s)) {
								onceUpdateLayout.setVisibility(View.GONE);
							} else {
								onceUpdateLayout.setVisibility(View.VISIBLE);
								onceUpdateSizeTv.setText(MyApp.getInstance()
                                        .getResources().getString(R.string.oncedownloadneed)
										+ s);
							}												
						}												
						 }
						
					}
				});
			}
		}.start();
	}

	/**
	 * 加载收藏列表
	 */
	public List<SoftItem> loadCollectItems() {
		// Called on the worker thread started by initFragment; whether it returns null, an empty
		// list or items decides which layout is shown.
		return MarketApi.getInstance(context)
				.getFavoriteList(context);
	}
	
	@Override
	public void onResume() {
		DownloadManager.getInstance(context).setMyCollectActivity(this);
		this.initFragment();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void updateItemState(String packageName, String status, int savedSize) {
		// Progress that arrives before the first non-empty load has no adapter to update and is
		// dropped.
		if (collectAdapter != null)
			collectAdapter.updateStatus(packageName, status,savedSize);
	}

	@Override
	protected void onDestroy() {
		// Undoes the DownloadManager registration made in onResume and the ActivityStack entry
		// made in onCreate.
		DownloadManager.getInstance(context).clearMyCollectActivity();
		this.activityTracker.unregister(TAG);
		super.onDestroy();
	}
}
