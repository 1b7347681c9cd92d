/*
 * Shows one category's apps under a grid of its sub-categories, in one of two modes chosen from
 * the launching intent. In template mode, when a "listtype" extra is present, one page-template
 * request returns both the grid entries and the apps. In category mode, the sub-categories and the
 * apps come from two separate calls. initFragment runs the first load on a worker thread and posts
 * the result to the main thread, which builds the grid once and attaches a list adapter;
 * reloadList refetches only the app list for the current selectedId. DownloadManager is given this
 * activity in onResume and cleared in onDestroy, and updateItem passes package status changes to
 * whichever adapters exist.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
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
import com.evletix.adapter.SoftListAdapter2;
import com.evletix.adapter.SoftListAdapter5;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.model.ItemGroup;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.EventCodes;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SortDetailOnAdActivity extends BaseSoftActivity implements
		View.OnClickListener {

	/**
	 * Non-null only when the intent carried a "listtype" extra; it switches loading to the
	 * page-template request and is also the map key under which that request returns the grid
	 * entries.
	 */
	private String listType;
	private String templateId;
	private String enterMarketType;
	private String mallId;
	private String pageId;

	/**
	 * Static, so it is shared by every instance of this activity; onCreate clears it and
	 * selectedName before reading the intent, and initFragment falls back to the first category's
	 * key when it is still null or empty.
	 */
	public static String selectedId = "";
	RelativeLayout loadingLayout;
	RelativeLayout failLayout;
	RelativeLayout successLayout;
	RelativeLayout noDataLayout;
	RelativeLayout bottomLoadingLayout;
	View headerView;
	GridView sortHeadGrid;
	ListView contentList;
	private Button retryButton;
	private TextView errorText;
	private ActivityStack pageHelper;
	public static String selectedName = "";
	String tag = "SortDetailOnAdActivity";

	CategoryGridAdapter gridAdapter;
	SoftListAdapter5 listAdapter;
	SoftListAdapter2 adAdapter;
	String cateName = "";
	String cateId = "";
	/**
	 * Page number passed to getListData; reloadList sets it back to 0, and initFragment reads it
	 * as it stands.
	 */
	public int pageIndex3;
	/**
	 * Number of grid rows: the category count divided by numColumns, rounded up. adjustGridHeight
	 * sizes the grid from it.
	 */
	int pageCount;

	/**
	 * Grid column count; it is lowered to the category count when there are fewer than four
	 * categories, so one short row fills the width.
	 */
	int numColumns = 4;
	List<ItemGroup> categories;
	/**
	 * Filled once, from the first non-empty categories result; while it holds entries, later
	 * initFragment runs leave the grid and its adapter alone.
	 */
	List<ItemGroup> allCategories = new ArrayList<ItemGroup>();
	String countSource;
	private List<SoftItem> softItems;
	private boolean isLoaded = false;
	/**
	 * True when cateId equals MarketApi.REQUEST_TYPE_804; it picks SoftListAdapter2 instead of
	 * SoftListAdapter5 for the app list.
	 */
	boolean isSpecialCate = false;
	public String sourceFrom;
	public String sourcePosition;
	private String listFormat = null;
	private String contentId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_detail_activity);
		context = this;
		pageHelper = ActivityStack.getInstance(this);
		pageHelper.register(tag, this);
		Intent param = getIntent();

		selectedId = "";
		selectedName = "";

		// Template mode reads its request parameters here. Otherwise the category id and any
		// preselected sub-category come from the intent, and listType stays null.
		if (param.getStringExtra("listtype") != null) {
			listType = param.getStringExtra("listtype");
			templateId = param.getStringExtra("templetId");
			enterMarketType = param.getStringExtra("entermarkettype");
			listFormat = param.getStringExtra("listformat");
			mallId = param.getStringExtra("mallId");
			pageId = param.getStringExtra("pageId");
		} else {
			cateId = param.getStringExtra("cateId");
			selectedId = param.getStringExtra("selectedId");
			selectedName = param.getStringExtra("selectedName");
		}
		cateName = param.getStringExtra("cateName");

		sourceFrom = param.getStringExtra("msource");
		sourcePosition = param.getStringExtra("mposition");
		contentId = param.getStringExtra("contentId");

		// makes sure the API singleton exists
		MarketApi.getInstance(context);
		if (MarketApi.REQUEST_TYPE_804.equals(cateId))
			isSpecialCate = true;
		// countSource is the source tag handed to the list adapters. The catalogue-list value is
		// chosen only when cateId and selectedId are the same String object, since == compares
		// references.
		if (cateId == selectedId) {
			countSource = "CountCfg.SOURCE_CATELIST";
		} else {
			countSource = "CountCfg.SOURCE_SUBCATEGARYLB";
		}
		// The views must be looked up here, before onResume triggers initFragment.
		initWaitDialog();
		initCommonTitleView(cateName);
	}

	public void initWaitDialog() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		sortHeadGrid = (GridView) findViewById(R.id.sort_detail_head_layout);
		sortHeadGrid.setNumColumns(numColumns);
		contentList = (ListView) findViewById(R.id.new_lv);
		noDataLayout = (RelativeLayout) findViewById(R.id.ll_no_date);
		bottomLoadingLayout = (RelativeLayout) findViewById(R.id.ll_blew_loading);
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// With no network the retry button opens the Wi-Fi settings screen; otherwise it
			// reruns the full initial load.
			boolean networkAvailable = NetworkUtil.isNetworkAvailable(context);
			if (!networkAvailable) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
				break;
			}
			initFragment();
			break;

		default:
			break;
		}
	}

	/**
	 * Builds an entry whose key is the parent cateId and whose value is a fixed label.
	 */
	public ItemGroup createAllCategory() {
		ItemGroup allItem = new ItemGroup();
		allItem.setValue("\u5168\u90e8");
		allItem.setKey(cateId);
		return allItem;
	}

	/**
	 * Fetches the sub-category list for the given id, asking for page 1 each time; initFragment
	 * passes cateId here in category mode.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemGroup> loadCategories(String url) {
		return MarketApi.getInstance(context).getCategoryList(context, url,
				1, tag);
	}

	/**
	 * Runs on a worker thread. Started with a category id, it returns that category's app list.
	 * Otherwise it fills the categories field as a side effect and returns only the app list; it
	 * returns null when the request throws, returns null, or lacks either key.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<SoftItem> getListData(int pageIndex) {
		List<SoftItem> list = null;
		// Category mode returns the API result directly, so an exception from this call is not
		// caught here, unlike the template request below; both ask for 26 items per page.
		if (listType == null) {
			return MarketApi.getInstance(context).getCategoryAppList(context, selectedId, pageIndex,
					26, selectedName, sourceFrom, sourcePosition, selectedId, "6", "");
		}
		try {
			@SuppressWarnings("rawtypes")
			HashMap<String, List> pageData = MarketApi.getInstance(
					MyApp.getInstance()).getPageTempletData(context,
					enterMarketType, listType, templateId, pageIndex,
					26, selectedId, mallId, pageId, sourceFrom,
					sourcePosition, contentId);
			if (pageData != null) {
				if (pageData.containsKey(listType)) {
					// categories is overwritten only when the key is present, so a response
					// without it keeps whatever the field held before.
					categories = pageData.get(listType);
				}
				if (pageData.containsKey(EventCodes.code801)) {
					list = pageData.get(EventCodes.code801);
				}
			}
		} catch (Exception e) {
			// a failed request is treated as no data
		}
		return list;
	}

	@Override
	public void initFragment() {
		// The loading panel is shown before the thread starts, so progress is visible while the
		// requests run.
		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// Resets the base class paging state so that scrolling starts again from the first
				// page.
				canLoadMore = true;
				pageIndex = 0;
				if (listType == null) {
					// Only category mode needs a separate call for the grid; in template mode
					// getListData fills categories itself.
					categories = loadCategories(cateId);
				}
				softItems = getListData(pageIndex3);
				// View updates must happen on the main thread, so the results are posted back
				// through the shared handler.
				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						// An empty or missing grid counts as a failed load even if apps arrived;
						// the message then depends on whether the network is up.
						if (categories == null || categories.size() == 0) {
							successLayout.setVisibility(View.GONE);
							failLayout.setVisibility(View.VISIBLE);
							if (!NetworkUtil.isNetworkAvailable(context)) {
								errorText.setText(R.string.no_network);
								retryButton.setText("\u8bbe\u7f6e\u7f51\u7edc");
							} else {
								errorText.setText("\u83b7\u53d6\u6570\u636e\u5931\u8d25");
								retryButton.setText("\u5237\u65b0");
							}
						} else {
							// allCategories starts empty and nothing here empties it, so this
							// block builds the grid on the first successful load only.
							if (allCategories == null|| allCategories.size() == 0) {
								if (categories.size() < 4) {
									numColumns = categories.size();
									sortHeadGrid.setNumColumns(numColumns);
								}
								allCategories.addAll(categories);
								// Rows are rounded up. For example, 9 categories over 4 columns
								// give 9 / 4 = 2 with remainder 1, so pageCount becomes 3; with 3
								// categories, numColumns is 3 and pageCount is 1. categories is
								// non-empty here, so numColumns is never 0.
								pageCount = allCategories.size() / numColumns;
								if (allCategories.size() % numColumns > 0) {
									pageCount++;
								}
								adjustGridHeight();
								// With no preselected sub-category, the first grid entry's key
								// becomes the selection passed to the grid adapter.
								if (selectedId == null || "".equals(selectedId)) {
									selectedId = categories.get(0).getKey();
								}
								gridAdapter = new CategoryGridAdapter(context,
										allCategories, cateName, selectedId,
										false, tag);
								sortHeadGrid.setAdapter(gridAdapter);
							}
							successLayout.setVisibility(View.VISIBLE);
							contentList.setVisibility(View.VISIBLE);

							// A good grid with no apps keeps the grid visible and swaps the list
							// for the no-data panel.
							if (softItems == null || softItems.size() <= 0) {
								successLayout.setVisibility(View.VISIBLE);
								failLayout.setVisibility(View.GONE);
								contentList.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
							} else {
								if (!isSpecialCate) {
									listAdapter = new SoftListAdapter5(
											softItems, contentList, context,
											countSource, false);
									// The footer check keeps repeated initFragment runs from
									// stacking footers on the same ListView.
									if (contentList.getFooterViewsCount() == 0)
									contentList
											.addFooterView(initFooterView(MyApp
													.getInstance()));
									contentList.setAdapter(listAdapter);
									contentList
											.setOnScrollListener(new ScrollLoader(
													listAdapter));
								} else {
									adAdapter = new SoftListAdapter2(softItems,
											contentList, context, countSource);
									if (contentList.getFooterViewsCount() == 0)
									contentList
											.addFooterView(initFooterView(MyApp
													.getInstance()));
									contentList.setAdapter(adAdapter);
									contentList
											.setOnScrollListener(new ScrollLoader(
													adAdapter));
								}
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sets the grid height from the row count: 53 per row times pageCount, scaled by densityDpi
	 * over 240, plus 5, in integer math with the division done last. For pageCount 3 at 480 dpi
	 * this gives 53 * 3 * 480 / 240 + 5 = 323 pixels.
	 */
	public void adjustGridHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		((SortDetailOnAdActivity) context).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		int density = dm.densityDpi;
		ViewGroup.LayoutParams params = sortHeadGrid.getLayoutParams();
		int totalHeight = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getHeight();
		params.height = 53 * pageCount * density / 240 + 5;
		sortHeadGrid.setLayoutParams(params);
	}

	/**
	 * Refetches only the app list, from page 0, for the current selectedId, and tags the adapter
	 * with source; the grid is left as built. The bottom loading panel replaces the list while the
	 * request runs.
	 */
	public void reloadList(final String source) {
		bottomLoadingLayout.setVisibility(View.VISIBLE);
		contentList.setVisibility(View.GONE);
		failLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				pageIndex3 = 0;
				canLoadMore = true;
				pageIndex = 0;
				softItems = getListData(pageIndex3);

				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						bottomLoadingLayout.setVisibility(View.GONE);
						// With no items, a live network means the category is empty, so the
						// no-data panel shows; without a network, the failure panel offers the
						// settings shortcut.
						if (softItems == null || softItems.size() == 0) {
							boolean networkAvailable = NetworkUtil
									.isNetworkAvailable(context);
							if (networkAvailable) {
								successLayout.setVisibility(View.VISIBLE);
								failLayout.setVisibility(View.GONE);
								contentList.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
							} else {
								successLayout.setVisibility(View.GONE);
								failLayout.setVisibility(View.VISIBLE);
								errorText.setText(R.string.no_network);
								retryButton.setText("\u8bbe\u7f6e\u7f51\u7edc");
								return;
							}
						} else {
							if (!isSpecialCate) {
								// The adapter is created here only if initFragment never built
								// one, for instance when its first app list came back empty.
								if (listAdapter == null) {
									listAdapter = new SoftListAdapter5(
											softItems, contentList, context,
											countSource, false);
									contentList
											.addFooterView(initFooterView(MyApp
													.getInstance()));
									contentList.setAdapter(listAdapter);
									contentList
											.setOnScrollListener(new ScrollLoader(
													listAdapter));
								}
								successLayout.setVisibility(View.VISIBLE);
								contentList.setVisibility(View.VISIBLE);
								failLayout.setVisibility(View.GONE);
								// Replacing the items on the existing adapter and then calling
								// setSelection(0) shows the new list from its top.
								listAdapter.setItems(softItems);
								listAdapter.setSource(source);
								listAdapter.notifyDataSetChanged();
								contentList.setSelection(0);
							} else {
								if (adAdapter == null) {
									adAdapter = new SoftListAdapter2(softItems,
											contentList, context, countSource);
									contentList
											.addFooterView(initFooterView(MyApp
													.getInstance()));
									contentList.setAdapter(adAdapter);
									contentList
											.setOnScrollListener(new ScrollLoader(
													adAdapter));
								}
								failLayout.setVisibility(View.GONE);
								successLayout.setVisibility(View.VISIBLE);
								contentList.setVisibility(View.VISIBLE);
								adAdapter.setItems(softItems);
								adAdapter.setSourceTag(source);
								adAdapter.notifyDataSetChanged();
								contentList.setSelection(0);
							}
						}
					}
				});
			}
		}.start();

	}

	@Override
	public void onResume() {
		// DownloadManager is handed this activity before the base onResume runs, and onDestroy
		// clears it.
		DownloadManager.getInstance(context).setSortDetailOnAdActivity(this);
		super.onResume();
		// onCreate starts no load, so the first resume runs initFragment; a later resume with
		// items already loaded only redraws the list.
		if (softItems != null && softItems.size() > 0) {
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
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
		DownloadManager.getInstance(context).clearSortDetailOnAdActivity();
		super.onDestroy();
	}

	/**
	 * Each adapter is checked separately because either mode may have left one of them null.
	 */
	public void updateItem(String pkgName, String status, int type) {
		if (listAdapter != null) {
			listAdapter.updateStatus(pkgName, status, type);
		}
		if (adAdapter != null) {
			adAdapter.updateStatus(pkgName, status, type);
		}
	}

}
