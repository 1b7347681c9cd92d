/*
 * Lists wallpapers for one selection, with a grid of category items above the list when a category
 * id arrives in the intent. initWaitDialog loads both on a worker thread and posts a Task to the
 * inherited handler, which chooses between the failure, no-data and list views. refreshData
 * reloads only the list and posts back through the application's main handler. onResume starts a
 * load whenever no wallpapers are held, so returning to the screen retries a failed load. Fields
 * such as listData, handler, context, canLoadMore and pageIndex are inherited from
 * BaseSoftActivity.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.CategoryGridAdapter;
import com.evletix.adapter.WallpaperListAdapter;
import com.evletix.application.MyApp;
import com.evletix.model.ItemGroup;
import com.evletix.model.SoftRecord;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.Task;

import java.util.ArrayList;
import java.util.List;

public class WallpagerListActivity extends BaseSoftActivity implements View.OnClickListener {

	public String categoryName;
	public String categoryId;
	public String selectedId;
	public String selectedName;
	public String source;
	public String position;
	RelativeLayout loadingLayout, failLayout, successLayout, noDataLayout, loadingMoreLayout;
	GridView headGridView;
	/**
	 * pageCount holds the number of grid rows used to size the grid. currentPage is reset to 0 by
	 * each full load.
	 */
	int currentPage, pageCount;
	CategoryGridAdapter gridAdapter;
	WallpaperListAdapter listAdapter;
	String tag = "WallpagerListActivity";
	private ListView listView;
	private Button retryButton;
	private TextView errorText;
	private List<SoftRecord> dataList = null;
	private boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance(this).register("WallpagerListActivity", this);
		context = this;
		setContentView(R.layout.sort_detail_activity);
		categoryName = getIntent().getStringExtra("cateName");
		categoryId = getIntent().getStringExtra("cateId");
		selectedId = getIntent().getStringExtra("selectedId");
		selectedName = getIntent().getStringExtra("selectedName");
		source = getIntent().getStringExtra("msource");
		position = getIntent().getStringExtra("mposition");
		initViews();

		// Without a category id, the title shows the selected name instead of the category name.
		if (categoryId == null || "".equals(categoryId)) {
			initCommonTitleView(selectedName);
		} else {
			initCommonTitleView(categoryName);
		}
	}

	private void initViews() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (RelativeLayout) findViewById(R.id.successlay);

		headGridView = (GridView) findViewById(R.id.sort_detail_head_layout);
		listView = (ListView) findViewById(R.id.new_lv);
		noDataLayout = (RelativeLayout) findViewById(R.id.ll_no_date);
		loadingMoreLayout = (RelativeLayout) findViewById(R.id.ll_blew_loading);
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Without a network this opens the Wi-Fi settings screen. Otherwise it reruns the full
		// load.
		case R.id.net_err_button: {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Intent function = new Intent("android.settings.WIFI_SETTINGS");
				startActivity(function);
			} else {
				initFragment();
			}
			break;
		}
		}
	}

	@Override
	public void initFragment() {
		initWaitDialog();
	}

	public void initWaitDialog() {
		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// Starts from an empty list so a screen with no category id reads as having no
				// categories rather than keeping stale ones.
				listData = new ArrayList<ItemGroup>();
				if (categoryId != null && !"".equals(categoryId)) {
					listData = queryCategoryItems(categoryId);
				}
				currentPage = 0;
				dataList = getListData(currentPage);
				Message msg = handler.obtainMessage(0, new Task() {

					@Override
					public void execute() {
						// The Task runs on the handler's thread after both blocking queries have
						// finished, so the view changes happen there and not on the worker.
						isLoading = false;
						loadingLayout.setVisibility(View.GONE);
						// The failure view is shown only when neither the categories nor the
						// wallpapers loaded.
						if ((listData == null || listData.size() == 0)
								&& (dataList == null || dataList.size() == 0)) {
							if (!NetworkUtil.isNetworkAvailable(context)) {
								errorText.setText(R.string.no_network);
								retryButton.setText("设置网络");
							} else {
								errorText.setText(R.string.getdata_failure);
								retryButton.setText("刷新");
							}
							failLayout.setVisibility(View.VISIBLE);
						} else {
							successLayout.setVisibility(View.VISIBLE);

							if (categoryId != null && !"".equals(categoryId) && listData != null) {
								// rows of four items in the head grid
								pageCount = listData.size() / 4;
								// A partial row still needs space. For example, 9 items give 9/4 =
								// 2 rows plus 1 for the remainder, so 3 rows.
								if (listData.size() % 4 > 0) {
									pageCount += 1;
								}
								adjustGridHeight();
								gridAdapter = new CategoryGridAdapter(context, listData,
										categoryName, selectedId, true, tag);
								headGridView.setAdapter(gridAdapter);
							}

							if (dataList != null && dataList.size() > 0) {

								// The adapter, footer and scroll loader are set up only once.
								// Later loads swap the items, since each addFooterView call would
								// add another footer.
								if (listAdapter == null) {
									listAdapter = new WallpaperListAdapter(WallpagerListActivity.this, dataList, "33");
									listAdapter.setListView(listView);
									listView.addFooterView(initFooterView(WallpagerListActivity.this));
									listView.setAdapter(listAdapter);
									listView.setOnScrollListener(new ScrollLoader(listAdapter));
								} else {
									listAdapter.setItems(dataList);
									listAdapter.notifyDataSetChanged();
								}
								noDataLayout.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							} else {
								// The categories loaded but no wallpapers did, so the grid stays
								// visible above the no-data view.
								successLayout.setVisibility(View.VISIBLE);
								failLayout.setVisibility(View.GONE);
								listView.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Resets paging through canLoadMore and pageIndex, then reloads the page held in currentPage.
	 * On success the list scrolls to the top and selectedPosition is passed to the adapter's
	 * setPosition.
	 */
	public void refreshData(final String selectedPosition) {
		loadingMoreLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		failLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				canLoadMore = true;
				pageIndex = 0;
				dataList = getListData(currentPage);
				MyApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loadingMoreLayout.setVisibility(View.GONE);
						// With no network the failure panel shows and the list is skipped. With a
						// network the result is taken as genuinely empty.
						if (dataList == null || dataList.size() == 0) {
							if (!NetworkUtil.isNetworkAvailable(context)) {
								successLayout.setVisibility(View.GONE);
								failLayout.setVisibility(View.VISIBLE);
								errorText.setText(R.string.no_network);
								retryButton.setText("设置网络");
								return;
							} else {
								successLayout.setVisibility(View.VISIBLE);
								failLayout.setVisibility(View.GONE);
								listView.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
								return;
							}
						} else {
							if (listAdapter == null) {
								listAdapter = new WallpaperListAdapter(WallpagerListActivity.this, dataList, "33");
								listAdapter.setListView(listView);
								listView.addFooterView(initFooterView(WallpagerListActivity.this));
								listView.setAdapter(listAdapter);
								listView.setOnScrollListener(new ScrollLoader(listAdapter));
							}
							failLayout.setVisibility(View.GONE);
							successLayout.setVisibility(View.VISIBLE);
							listView.setVisibility(View.VISIBLE);
							listAdapter.setItems(dataList);
							listAdapter.setPosition(selectedPosition);
							listAdapter.notifyDataSetChanged();
							listView.setSelection(0);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The grid height is the row count times 53, scaled from 240 dpi, plus 5. For example, 3 rows
	 * at 480 dpi give 3*53*480/240 + 5 = 323. context must already hold this activity, as onCreate
	 * sets it.
	 */
	public void adjustGridHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		((WallpagerListActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;
		ViewGroup.LayoutParams params = headGridView.getLayoutParams();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int previewHeight = wm.getDefaultDisplay().getHeight();
		params.height = pageCount * 53 * densityDpi / 240 + 5;

		headGridView.setLayoutParams(params);
	}

	public List<ItemGroup> queryCategoryItems(String category) {
		return MarketApi.getInstance(context).getCategoryList(context, category, 1, tag);
	}

	@Override
	public List<SoftRecord> getListData(int pageIndex) {
		List<SoftRecord> dataList = null;
		try {
			dataList = MarketApi.getInstance(WallpagerListActivity.this).getWallPaperList(context, selectedId, pageIndex,
					26, selectedName, source, position, selectedId, "6", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataList;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This covers both the first start and a return after a load that produced nothing.
		if (dataList == null || dataList.size() <= 0) {
			initFragment();
		}
	}
}
