/*
 * Shows the management screen: three entry rows that open the update, download and installed
 * screens, each with a count badge, above a list fetched in the background. onCreate binds the
 * views. Each onResume registers this screen with DownloadManager, recomputes the badges from
 * MyApp's installedItems and the cached download tasks, and then either starts the first fetch or
 * redraws the adapter. The fetch runs on a plain thread and hands its result to the main thread
 * through MyApp.mainHandler, where the loading, failure and success layouts are switched.
 * DownloadManager pushes per-package progress back through updateItemState.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftGridAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.model.SoftItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/***
 * 应用管理，管理下载列表
 *
 */
public class ManagerActivity extends BaseSoftActivity implements View.OnClickListener{

	/**
	 * Key under which this screen is registered in ActivityStack in onCreate and removed from it
	 * in onDestroy.
	 */
	public static final String TAG = ManagerActivity.class.getSimpleName();

	ListView listView;

	SoftGridAdapter softListAdapter;

	TextView downloadCountTv,updateCountTv,installedCountTv;

	LinearLayout updateLayout,downloadLayout,installedLayout;

	SoftItem selectedItem, pendingItem, lastItem;

	RelativeLayout loadingLayout; // 正在加载
	RelativeLayout failLayout; // 加载失败
	RelativeLayout successLayout; // 加载成功
	private Context activityContext;
	/**
	 * Holds the first page once it is loaded; while it is null or empty, onResume and
	 * loadListIfEmpty start a fetch.
	 */
	private List<SoftItem> items = new ArrayList<SoftItem>();
	int updateCount = 0;
	int downloadCount = 0;

	int pageOffset = 0;
	/**
	 * Set on the main thread before the worker starts and cleared in the posted result handler, so
	 * a second onResume during a fetch does not start another thread.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 把当前activity保存到栈中
		ActivityStack.getInstance(this).register(TAG, this);
		activityContext = this;
		this.setContentView(R.layout.activity_manage);
		// Must run after setContentView, because it looks up views inside the inflated layout and
		// shows the loading layout.
		this.initWaitDialog();
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.manager_rl);
		if (layout != null) {
			// Returning true for ACTION_DOWN makes the layout keep receiving the rest of the
			// gesture; ACTION_UP falls into the default branch, so it and every other action
			// return false.
			layout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 只拦截按下事件
					boolean consumed = true;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						new Date();
						break;

					case MotionEvent.ACTION_UP: {
						Date lastClickDate = null;
						Date currentClickDate = new Date();
						if (lastClickDate != null
								&& (currentClickDate.getTime() - lastClickDate
										.getTime() > 2000))
							break;
					}
					default:
						consumed = false;
						break;
					}
					return consumed;
				}
			});
		}
	}

	/***
	 * 初始化控件
	 */
	public void initWaitDialog() {
		loadingLayout = (RelativeLayout) this.findViewById(R.id.loadinglay);

		failLayout = (RelativeLayout) this.findViewById(R.id.faillay);

		updateLayout = (LinearLayout) this.findViewById(R.id.updatell);
		installedLayout = (LinearLayout) this.findViewById(R.id.installedll);
		downloadLayout = (LinearLayout) this.findViewById(R.id.downloadll);
		downloadCountTv = (TextView) this.findViewById(R.id.tv_channel1);
		updateCountTv = (TextView) this.findViewById(R.id.tv_channel2);
		installedCountTv = (TextView) this.findViewById(R.id.tv_channel3);
		successLayout = (RelativeLayout) this.findViewById(R.id.successlay);
		listView = (ListView) this.findViewById(R.id.new_lv);

		this.loadingLayout.setVisibility(View.VISIBLE);
		this.failLayout.setVisibility(View.GONE);

		updateLayout.setOnClickListener(this);
		installedLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
	}

	/**
	 * Starts a background fetch of the first page only when the list is empty and no fetch is
	 * running, and otherwise returns at once. The result is assigned on the worker thread and
	 * inspected on the main thread: null or empty shows the failure layout, and anything else
	 * shows the success layout.
	 */
	public void loadListIfEmpty(){
		if((this.items==null||this.items.size()<=0) &&!this.loading){
			this.loading = true;
			this.loadingLayout.setVisibility(View.VISIBLE);
			this.failLayout.setVisibility(View.GONE);
			this.successLayout.setVisibility(View.GONE);
		}else{
			return;
		}

		new Thread(){
			public void run() {
				pageOffset= 0;
				items = getListData(pageOffset);

				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						loading = false;
						loadingLayout.setVisibility(View.GONE);
						failLayout.setVisibility(View.GONE);

						if(items == null||items.size()==0){
							successLayout.setVisibility(View.GONE);
							failLayout.setVisibility(View.VISIBLE);
						}else{
							successLayout.setVisibility(View.VISIBLE);
							// The adapter, the footer view and the ScrollLoader are attached only
							// on the first non-empty result, so a later load does not add a second
							// footer or scroll listener.
							if (softListAdapter== null){
								softListAdapter = new SoftGridAdapter(activityContext, items,
										listView, "16");
								listView.addFooterView(initFooterView(MyApp.getInstance()));
								listView.setAdapter(softListAdapter);

								listView.setOnScrollListener(new ScrollLoader(
										softListAdapter));
							}

						}

					}});
			}}.start();


	}

	@Override
	protected List<SoftItem> getListData(int pageOffset){
		List<SoftItem> newItem = null;
		try {
			newItem = MarketApi.getInstance(activityContext).fetchPluginList(activityContext, pageOffset, 26);
		} catch (Exception e) {
		}
		return newItem;

	}


	@Override
	public void initFragment() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updatell:
			Intent i1=new Intent(activityContext,UpdateManageActivity.class);
			startActivity(i1);
			break;
		case R.id.downloadll:
			Intent i2=new Intent(activityContext,DownloadManageActivity.class);
			startActivity(i2);
			break;
		case R.id.installedll:
			Intent i3=new Intent(activityContext,InstalledManagerActivity.class);
			startActivity(i3);
			break;
		}
		
	}



	//统计已安装的软件个数
	public synchronized void updateCounts(){

		MyApp.getInstance();
		// All the work, including reading the caches and setting the badge views, is posted to the
		// main thread, so the views are only touched there.
		MyApp.mainHandler.post(new Runnable() {

			public void run() {
				// downloadCount is the number of updates (installedItems holds the update list); its
				// view, tv_channel1, is the updates entry's count, and tv_channel2 the downloads'.
				downloadCount= MyApp.getInstance().installedItems.size();

				//计算升级个数
				updateCount = 0;
				// A task is skipped when its status is "6". With status "8" it counts only if its
				// source tag is "18", and with any other status it always counts; in both cases
				// its extraInfo must not start with "0". For example, the tasks ("6"), ("8", tag
				// "18", extra "1"), ("8", tag "3", extra "1") and ("2", extra "05") give
				// updateCount 1.
				Set<Map.Entry<String, DownloadTask2>> set = SoftCache
						.getInstance(activityContext).getCachedTasks().entrySet();
				for (Iterator<Entry<String, DownloadTask2>> iter = set
						.iterator(); iter.hasNext();) {
					Entry<String, DownloadTask2> entry = iter.next();
					DownloadTask2 task = entry.getValue();
					if ("6".equals(task.getStatus())) {
						continue;
					} else if ("8".equals(task.getStatus())) {
						if ("8".equals(task.getStatus())
								&& task.getSourceTag() != null
								&& task.getSourceTag().equals("18")) {
							if(!task.getExtraInfo().startsWith("0")){
								updateCount++;
							}
						}
					} else {
						if (!task.getExtraInfo().startsWith("0")) {
							updateCount++;
						}
					}
				}
			
				// A count of zero hides the badge instead of showing 0.
				if (downloadCount > 0){
					downloadCountTv.setText(downloadCount+"");
					downloadCountTv.setVisibility(View.VISIBLE);
				}else
					downloadCountTv.setVisibility(View.GONE);
				
				if (updateCount > 0){
					updateCountTv.setText(updateCount+"");
					updateCountTv.setVisibility(View.VISIBLE);
				}else
					updateCountTv.setVisibility(View.GONE);
				
				// The third badge is hidden on every refresh.
				installedCountTv.setVisibility(View.GONE);

			}
		});

	}

	@Override
	protected void onResume() {
		// Lets DownloadManager call updateItemState while this screen is registered; onDestroy
		// clears the reference.
		DownloadManager.getInstance(activityContext).setManagerActivity(this);
		com.umeng.analytics.MobclickAgent.onResume(activityContext);
		MainActivity.marketType="500";

		updateCounts();
		// Only the first visit, or a visit after a failed or empty fetch, starts a new load;
		// otherwise the existing rows are redrawn so that download states changed in the meantime
		// show up.
		if(this.items==null || this.items.size()<=0){
			loadListIfEmpty();
		}else if(softListAdapter!=null){
			softListAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}


	/**
	 * Passes a package's status and saved size to the adapter; calls that arrive before the first
	 * successful load are dropped.
	 */
	public void updateItemState(String packageName, String status, int savedSize) {
		if (softListAdapter != null)
			softListAdapter.updateStatus(packageName, status, savedSize);
		
	}

	@Override
	protected void onDestroy() {
		// Undoes the DownloadManager registration made in onResume and the ActivityStack entry
		// made in onCreate.
		DownloadManager.getInstance(activityContext).clearManagerActivity();
		ActivityStack.getInstance(this).unregister(TAG);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(this);
	}



}
