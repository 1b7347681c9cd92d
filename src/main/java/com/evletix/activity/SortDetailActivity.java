/*
 * Lists the apps of one category under a grid of its subcategories, in one of two modes chosen in
 * onCreate: a template mode when the "listtype" extra is present, and otherwise a category mode
 * using "cateId", "selectedId" and "selectedName". initFragment loads the categories and the first
 * page of apps on a worker thread and posts the result to the main handler, which builds the grid
 * once and a new list adapter. reloadData fetches only the apps again, for the current
 * selectedCategoryId. The static selectedCategoryId and selectedName hold the current selection
 * and are reset on each create.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.evletix.util.MarketApi;
import com.evletix.util.ModuleIds;
import com.evletix.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SortDetailActivity extends BaseSoftActivity implements
		View.OnClickListener {
	private List<SoftItem> softItems;
	GridView headGrid;
	ListView listView;
	SoftListAdapter2 mAdapter;
	SoftListAdapter5 tAdapter;
	RelativeLayout loadLayout;
	RelativeLayout footerLayout;
	RelativeLayout failLayout;
	RelativeLayout netReasyLayout;
	RelativeLayout emptyLayout;
	View tittleView;
	CategoryGridAdapter sortAdapter;
	/**
	 * Number of four-column rows in the head grid, rounded up; updateHeadHeight sizes the grid
	 * from it.
	 */
	int gridRows;
	public String source;
	public String sourcePosition;
	public int page;
	List<ItemGroup> categories;
	String listTypeName;
	String tag = "SortDetailActivity";
	String categoryName = "";
	/**
	 * 软件一级分类ID
	 */
	String categoryId = "";
	/**
	 * Filled only on the first successful load, so later initFragment runs keep the grid that
	 * already exists.
	 */
	List<ItemGroup> headCategories = new ArrayList<ItemGroup>();
	private boolean isLoading = false;
	/**
	 * True when categoryId equals MarketApi.REQUEST_TYPE_804; the adapter built in initFragment
	 * then gets setMarkAsRead(true).
	 */
	boolean isSpecialCategory = false;
	public static String selectedCategoryId = "";
	public static String selectedName = "";
	private Button netErrButton;
	private TextView netErrText;
	private String listType;
	private String templetId;
	private String enterMarketType;
	private ActivityStack tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_detail_activity);
		context = this;
		tracker = ActivityStack.getInstance(this);
		tracker.register(tag, this);
		Intent intent = getIntent();
		// The statics are shared by all instances, so they are cleared before reading extras;
		// template mode does not set them, and a value from an earlier instance would otherwise
		// remain.
		selectedCategoryId = "";
		selectedName = "";
		if (intent.getStringExtra("listtype") != null) {
			listType = intent.getStringExtra("listtype");
			templetId = intent.getStringExtra("templetId");
			enterMarketType = intent.getStringExtra("entermarkettype");
		} else {
			categoryId = intent.getStringExtra("cateId");
			selectedCategoryId = intent.getStringExtra("selectedId");
			selectedName = intent.getStringExtra("selectedName");
		}
		categoryName = intent.getStringExtra("cateName");
		source = intent.getStringExtra("msource");
		sourcePosition = intent.getStringExtra("mposition");
		MarketApi.getInstance(context);
		if (MarketApi.REQUEST_TYPE_804.equals(categoryId)) {
			isSpecialCategory = true;
		}
		initWaitDialog();
		initCommonTitleView(categoryName);
	}

	public void initWaitDialog() {
		loadLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		netReasyLayout = (RelativeLayout) findViewById(R.id.successlay);
		headGrid = (GridView) findViewById(R.id.sort_detail_head_layout);
		listView = (ListView) findViewById(R.id.new_lv);
		emptyLayout = (RelativeLayout) findViewById(R.id.ll_no_date);
		footerLayout = (RelativeLayout) findViewById(R.id.ll_blew_loading);
		netErrButton = (Button) findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);
		netErrText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// Without network the button opens Wi-Fi settings; with network it reruns the full
			// load.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				initFragment();
			}
			break;
		default:
			break;
		}
	}

	public ItemGroup createAllCategory() {
		ItemGroup item = new ItemGroup();
		item.setValue("全部");
		// The key is the first-level id itself rather than a subcategory id, so this entry stands
		// for the whole category.
		item.setKey(categoryId);
		return item;
	}

	public List<ItemGroup> loadCategories(String id) {
		return MarketApi.getInstance(context).getCategoryList(context, id, 1,
				tag);
	}

	@Override
	public List<SoftItem> getListData(int page) {
		// List type "8" goes through the page template; every other case asks for the category app
		// list of selectedCategoryId, 26 per page.
		return ("8".equals(listType))?loadTempletData(page):MarketApi.getInstance(context).getCategoryAppList(
				context, selectedCategoryId, page, 26, selectedName,
				source, sourcePosition, selectedCategoryId, "6", "");
	}

	/**
	 * List type "8": the page template gives the categories, kept in categories, and the apps of
	 * the selected one. Returns null when the request fails.
	 */
	@SuppressWarnings("unchecked")
	private List<SoftItem> loadTempletData(int page) {
		try {
			@SuppressWarnings("rawtypes")
			HashMap<String, List> data = MarketApi.getInstance(context).getPageTempletData(context,
					enterMarketType, listType, templetId, page, 26, selectedCategoryId, null, null,
					source, sourcePosition, null);
			// If the response lacks the listType key, categories keeps its previous value.
			if (data.containsKey(listType)) {
				categories = data.get(listType);
			}
			// A null data map throws inside the try and so also gives null.
			return data.get(ModuleIds.CATEGORY_APPS);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void initFragment() {
		loadLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// Paging state is reset for a fresh list; the fetch itself uses the page field,
				// which starts at 0 and is set back to 0 only in reloadData.
				canLoadMore = true;
				pageIndex = 0;
				if("8".equals(listType)){
					softItems = getListData(page);
				}else{
					// Categories are fetched before the apps, but the app request uses whatever
					// selectedCategoryId holds at this moment; the default from the categories is
					// only set later on the main thread.
					categories = loadCategories(categoryId);
					softItems = getListData(page);
				}
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						loadLayout.setVisibility(View.GONE);
						// An empty category list counts as a failure.
						if (categories == null || categories.size() == 0
								|| softItems == null || softItems.size() == 0) {
							netReasyLayout.setVisibility(View.GONE);
							failLayout.setVisibility(View.VISIBLE);
							if (!NetworkUtil.isNetworkAvailable(context)) {
								netErrText.setText(R.string.no_network);
								netErrButton.setText("设置网络");
							} else {
								netErrText.setText(R.string.getdata_failure);
								netErrButton.setText("刷新");
							}
							return;
						}
						if (headCategories == null
								|| headCategories.size() == 0) {
							if(!"8".equals(listType)){
							// Only category mode puts the all-category entry first; template
							// categories are used as returned.
							headCategories.add(createAllCategory());
							}
							headCategories.addAll(categories);
							// Rounds up to whole rows of four: 1 + 9 = 10 entries gives 10 / 4 = 2
							// with remainder 2, so 3 rows.
							gridRows = headCategories.size() / 4;
							if (headCategories.size() % 4 > 0) {
								gridRows++;
							}
							updateHeadHeight();
							if (selectedCategoryId == null
									|| "".equals(selectedCategoryId)) {
								// With no selection from the intent, defaults to the first real
								// category rather than the all-category entry.
								selectedCategoryId = categories.get(0)
										.getKey();
							}
							sortAdapter = new CategoryGridAdapter(context,
									headCategories, categoryName,
									selectedCategoryId, false, tag);
							headGrid.setAdapter(sortAdapter);
						}
						netReasyLayout.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						if (softItems == null || softItems.size() <= 0) {
							// 暂无数据
							netReasyLayout.setVisibility(View.VISIBLE);
							failLayout.setVisibility(View.GONE);
							listView.setVisibility(View.GONE);
							emptyLayout.setVisibility(View.VISIBLE);
						} else {
							// A new adapter is built on each successful full load and replaces any
							// earlier one along with its scroll listener.
							tAdapter = new SoftListAdapter5(
									softItems, listView, context,
									listTypeName, false);
							if (isSpecialCategory) {
								tAdapter.setMarkAsRead(true);
							}
							// The footer is added once; later successful loads keep it.
							if (listView.getFooterViewsCount() == 0)
							listView.addFooterView(initFooterView(MyApp
									.getInstance()));
							listView.setAdapter(tAdapter);
							listView.setOnScrollListener(new ScrollLoader(
									tAdapter));
						}
					}
				});
			}
		}.start();
	}

	public void updateHeadHeight() {
		int densityDpi = 0;
		DisplayMetrics dm = new DisplayMetrics();
		((SortDetailActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		densityDpi = dm.densityDpi;
		// Integer math that multiplies before dividing: 3 rows at densityDpi 480 give 3 * 53 * 480
		// / 240 + 5 = 323 pixels, and at 160 dpi 25440 / 240 + 5 = 111.
		ViewGroup.LayoutParams params = headGrid.getLayoutParams();

		int height = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getHeight();
		// 按行数和屏幕密度计算分类表格高度
		params.height = (gridRows
				* 53 * densityDpi / 240)
				+ 5;
		headGrid.setLayoutParams(params);

	}

	/**
	 * Fetches page 0 of apps again for the current selectedCategoryId, leaving the categories and
	 * the head grid as they are, with footerLayout shown as progress; source is handed to the
	 * adapter once the data arrives.
	 */
	public void reloadData(final String source) {
		footerLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		failLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				page = 0;
				canLoadMore = true;
				pageIndex = 0;
				softItems = getListData(page);
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						footerLayout.setVisibility(View.GONE);
						// Unlike initFragment, an empty result while the network is up shows the
						// empty layout rather than the failure screen.
						if (softItems == null || softItems.size() == 0) {
							if (!NetworkUtil.isNetworkAvailable(context)) {
								netReasyLayout.setVisibility(View.GONE);
								failLayout.setVisibility(View.VISIBLE);
								netErrText.setText(R.string.no_network);
								netErrButton.setText("设置网络");
							} else {
								netReasyLayout.setVisibility(View.VISIBLE);
								failLayout.setVisibility(View.GONE);
								listView.setVisibility(View.GONE);
								emptyLayout.setVisibility(View.VISIBLE);
							}
							return;
						}
						// The adapter exists unless no full load has succeeded yet; the footer is
						// only added together with a newly created adapter.
						if (tAdapter == null) {
							tAdapter = new SoftListAdapter5(softItems,
									listView,  context, listTypeName,
									false);
							listView.addFooterView(initFooterView(MyApp
									.getInstance()));
							listView.setAdapter(tAdapter);
							listView.setOnScrollListener(new ScrollLoader(
									tAdapter));
						}
						netReasyLayout.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						failLayout.setVisibility(View.GONE);
						tAdapter.setItems(softItems);
						tAdapter.setSource(source);
						tAdapter.notifyDataSetChanged();
						// Scrolls back to the first item after the items have been replaced.
						listView.setSelection(0);
					}

				});
			}
		}.start();
	}

	@Override
	public void onResume() {
		// Registered here and cleared in onDestroy, so DownloadManager refers to this activity
		// only while it exists.
		DownloadManager.getInstance(context).setSortDetailActivity(this);
		super.onResume();
		// With data present the adapter is only redrawn; after a failed or missing load, the full
		// load is retried.
		if (softItems != null && softItems.size() > 0) {
			if (tAdapter != null) {
				tAdapter.notifyDataSetChanged();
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
		DownloadManager.getInstance(context).clearSortDetailActivity();
		super.onDestroy();
	}

	public void applyFilter(String status, String downed, int sortType) {
		// Does nothing until a list adapter exists.
		if (tAdapter != null) {
			tAdapter.updateStatus(status, downed, sortType);
		}
	}
}
