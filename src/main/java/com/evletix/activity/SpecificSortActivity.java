/*
 * Shows a list of apps or content items for the category or topic passed in the intent extras,
 * optionally topped by a picture header and, for two enter types, a footer with scroll paging.
 * onCreate binds views and calls initWaitDialog, which reads the extras and then initFragment.
 * initFragment fetches page 0 on a worker thread through getListData and sends a Task through
 * handler that swaps the loading, fail and success layouts, picks the adapter and adds the header.
 * onNewIntent clears the list, header and footer and runs the same path again, and onResume
 * reloads whenever no data is held. DownloadManager holds this activity between onResume and
 * onDestroy, and refreshAdapter passes package status and progress on to the adapter.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.FindListAdapter;
import com.evletix.adapter.SoftListAdapter5;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.Task;

import java.util.List;
import java.util.Map;

public class SpecificSortActivity extends BaseSoftActivity implements
		View.OnClickListener {
	private ListView listView;
	private Button errorButton;
	private TextView errorText;
	private ActivityStack tracker;
	private String pageId;
	RelativeLayout loadingLayout, failLayout, successLayout;
	private AppItem sortItem = null;
	/**
	 * Never changed here, so getSpecialAppList always receives "0" as the category id.
	 */
	private String categoryId = "0";
	/**
	 * Guards initFragment against overlapping loads: it is set true when a load starts and set
	 * false only inside the posted Task, so a retry click or onResume that arrives mid-load does
	 * nothing.
	 */
	private boolean loading = false;
	private String source = "";

	private String position = "";
	private String contentId = "";
	private String logTag = "SpecificSortActivity";
	private String enterMarketType = null;
	private String listFormat = null;
	/**
	 * Only a default: when extras exist, initWaitDialog overwrites it, and Bundle.getString gives
	 * null if "mallId" is absent.
	 */
	private String mallId = MyApp.defaultUpdateType;
	String titleName = "";
	String enterType = "";
	String content = "";
	String pictureUrl = "";
	String memo = "";
	/**
	 * Recomputed by every bindHeader call; it becomes false when the header image URL for the
	 * chosen enter type is empty, and the header is then not added.
	 */
	boolean showHeader = true;
	/**
	 * Static, so shared by every instance. bindHeader reads detailText, imageUrl, subtitle and
	 * author, the header click reads webUrl, and initFragment copies categoryName into sortItem.
	 */
	public static String detailText = "";
	public static String categoryName = "";
	public static String imageUrl = "";
	public static String webUrl = "";
	public static String subtitle = "";
	public static String author = "";

	protected View headerView;
	private View sortFooterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_activity);
		// context must be set before initFragment, because the worker thread and the Task both use
		// it.
		context = this;
		tracker = ActivityStack.getInstance(this);
		tracker.register(logTag, this);
		bindViews();
		initWaitDialog();

	}

	private void initWaitDialog() {
		// Every extra missing from the bundle becomes null. content is the query key for the list,
		// pictureUrl is the header image and memo is the header text.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			sortItem = (AppItem) bundle.getSerializable("softsort");
			source = bundle.getString("msource");
			position = bundle.getString("mposition");
			contentId = bundle.getString("contentId");// 获得contentId
			enterMarketType = bundle.getString("entermarkettype");
			listFormat = bundle.getString("listformat");
			mallId = bundle.getString("mallId");
			pageId = bundle.getString("pageId");
			/**
			 * 获取传过来的标题和content
			 */
			titleName = bundle.getString("titleName");
			enterType = bundle.getString("enterType");
			content = bundle.getString("content");
			pictureUrl = bundle.getString("pictureurl");
			memo = bundle.getString("memo");
			// The title comes from titleName first; when a sortItem was passed, its summary
			// replaces that title below.
			initCommonTitleView(titleName);// 设置标题

			if (sortItem != null) {
				if (sortItem.getTitle() != null) {
					content = sortItem.getTitle();
				}

				if (sortItem.getSize() != null) {
					pictureUrl = sortItem.getSize();
				}

				if (sortItem.getUrl() != null) {
					memo = sortItem.getUrl();
				}

				initCommonTitleView(sortItem.getSummary());// 设置标题
			}
		}

		// Runs even when there are no extras, so the list is always requested using the field
		// defaults.
		initFragment();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// The new intent must be stored so that initWaitDialog reads its extras and not the old
		// ones.
		setIntent(intent);
		// The old header and footer are detached before reloading; without this, each new intent
		// would stack one more header or footer on the ListView.
		listData = null;
		if (headerView != null) {
			listView.removeHeaderView(headerView);
		}
		headerView = null;
		if (sortFooterView != null) {
			listView.removeFooterView(sortFooterView);
		}
		sortFooterView = null;
		initWaitDialog();
	}

	private void bindViews() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		listView = (ListView) findViewById(R.id.new_lv);
		errorButton = (Button) findViewById(R.id.net_err_button);
		errorButton.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// With no network the button opens the Wi-Fi settings screen; otherwise it retries the
			// load, which the loading flag ignores if a load is still running.
			if (!NetworkUtil.isNetworkAvailable(this)) {
				startActivity(new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS));
			} else {
				initFragment();
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("sortItem", sortItem);
	}

	@Override
	public void initFragment() {
		if (!loading) {
			loading = true;
			loadingLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					// A full reload always starts from the first page; later pages come only
					// through the scroll loader.
					pageIndex = 0;
					listData = getListData(pageIndex);
					// When a market type is given, the static categoryName is copied into
					// sortItem's size field.
					if (enterMarketType != null && !"".equals(enterMarketType)) {
						sortItem.setSize(categoryName);
					}
					// The UI changes are wrapped in a Task and sent through handler instead of
					// touching views from this worker thread.
					Message msg = handler.obtainMessage(0, new Task() {

						@Override
						public void execute() {
							// 处理UI
							loading = false;
							loadingLayout.setVisibility(View.GONE);
							// A null result, which getListData returns on any exception, counts as
							// failure just like an empty list; the error text then depends on
							// whether a network is available.
							if (listData == null || listData.size() == 0) {
								if (!NetworkUtil.isNetworkAvailable(context)) {
									errorText.setText(R.string.no_network);
									errorButton.setText("设置网络");
								} else {
									errorText.setText(R.string.getdata_failure);
									errorButton.setText("刷新");
								}
								failLayout.setVisibility(View.VISIBLE);
							} else {
								successLayout.setVisibility(View.VISIBLE);
								// This uses the same enterType test as getListData and bindHeader:
								// null, empty or "F2-2" picks SoftListAdapter5, and every other
								// value picks FindListAdapter.
								if ("F2-2".equals(enterType) || enterType == null || "".equals(enterType)) {
									adapter = new SoftListAdapter5(listData,
											listView, SpecificSortActivity.this,
											"14", false);
								} else {
									adapter = new FindListAdapter(context,
											listData, "14",
											enterType);
									adapter.setListView(listView);
								}

								// bindHeader must run before the showHeader check, because it
								// inflates headerView and decides showHeader.
								bindHeader();
								if (showHeader)
									listView.addHeaderView(headerView, null,
											false);
								// Only these two enter types get a footer and a scroll listener
								// that loads more pages.
								if ("F6-3".equals(enterType)
										|| "F4-1".equals(enterType)) {
									sortFooterView = initFooterView(SpecificSortActivity.this);
									listView.addFooterView(sortFooterView);
									listView.setOnScrollListener(new ScrollLoader(
											adapter));
								}
								listView.setAdapter(adapter);
							}
						}
					});
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	@Override
	public List getListData(int pageIndex) {
		List softsList = null;
		try {
			Map listmap = null;
			if (enterMarketType != null && !"".equals(enterMarketType)) {

				listmap = MarketApi.getInstance(context)
						.getPageTempletData(context, enterMarketType, "3",
								sortItem.getTitle(), pageIndex, 26, "", mallId,
								pageId, source, position, contentId);
				softsList = (List) listmap.get("3");
			} else {
				if ("F2-2".equals(enterType) || enterType == null || "".equals(enterType)) {

					softsList = MarketApi.getInstance(this)
							.getSpecialAppList(this, content, categoryId,
									pageIndex, 26, source, position, contentId);
				} else {
					softsList = MarketApi.getInstance(this).getFindList(this,
							enterType, content, pageIndex, 26);
				}
			}
		} catch (Exception e) {

		}
		return softsList;
	}

	private void bindHeader() {
		showHeader = true;
		headerView = LayoutInflater.from(this).inflate(
				R.layout.specialhead_layout, null);
		ImageView headImg = (ImageView) headerView
				.findViewById(R.id.specical_head_img);
		TextView detailTv = (TextView) headerView
				.findViewById(R.id.specical_detail);
		LinearLayout rlTitle = (LinearLayout) headerView
				.findViewById(R.id.rl_title);
		TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_stitle);
		TextView tvAuthor = (TextView) headerView.findViewById(R.id.tv_sauthor);

		// The header image is set to 182 dp, converted to pixels; at density 2.0 that gives 364
		// px.
		int dip = (int) (182 * context.getResources().getDisplayMetrics().density);

		ViewGroup.LayoutParams lp = headImg.getLayoutParams();
		lp.height = dip;
		headImg.setLayoutParams(lp);// 修改高度

		// 点击跳转的监听器
		SpecificSortActivity.WebLinkClickListener clickListener = new SpecificSortActivity.WebLinkClickListener();
		// Each branch puts in a placeholder drawable, loads the URL that fits its enter type and
		// hides the header when that URL is empty. Any enterType not matched below keeps
		// showHeader true, so the inflated header is added unchanged.
		if ("F2-2".equals(enterType) || enterType == null || "".equals(enterType)) {
			headImg.setImageResource(R.drawable.list_icon_shape);
			if (!"".equals(pictureUrl) && pictureUrl != null) {
				ImageLoader.getInstance(SpecificSortActivity.this)
						.displayImageOrPlaceholder(pictureUrl, headImg);
				// The URL is kept as the view tag alongside the image request.
				headImg.setTag(pictureUrl);
			} else {
				showHeader = false;
			}

			// The detail text falls back in order: the memo, then the static detailText, and if
			// both are empty the view is hidden.
			if (!"".equals(memo) && memo != null) {
				detailTv.setText(memo);
			} else if (!"".equals(detailText)) {
				detailTv.setText(detailText);
			} else {
				detailTv.setVisibility(View.GONE);
			}

		} else if ("F6-3".equals(enterType)) {
			headImg.setImageResource(R.drawable.list_icon_shape);
			if (imageUrl != null && !"".equals(imageUrl)) {
				ImageLoader.getInstance(SpecificSortActivity.this)
						.displayImageOrPlaceholder(imageUrl, headImg);
				headImg.setTag(imageUrl);
			} else {
				showHeader = false;
			}

			detailTv.setVisibility(View.GONE);
			clickListener.setTitle("新闻");
			headImg.setOnClickListener(clickListener);

		} else if ("F4-1".equals(enterType)) {
			headImg.setImageResource(R.drawable.list_icon_shape);
			// In this branch the tag is set before the URL is checked, so it may be null or empty.
			headImg.setTag(imageUrl);
			if (imageUrl != null && !"".equals(imageUrl)) {
				ImageLoader.getInstance(SpecificSortActivity.this)
						.displayImageOrPlaceholder(imageUrl, headImg);
			} else {
				showHeader = false;
			}
			// Only this branch shows the title row, filled from the static subtitle and author.
			rlTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(subtitle);
			tvAuthor.setText(author);
			detailTv.setText(detailText);
			clickListener.setTitle("漫画");
			headImg.setOnClickListener(clickListener);

		} else if ("F2-3".equals(enterType)) {
			headImg.setImageResource(R.drawable.list_icon_shape);
			if (!"".equals(pictureUrl) && pictureUrl != null) {
				ImageLoader.getInstance(SpecificSortActivity.this)
						.displayImageOrPlaceholder(pictureUrl, headImg);
				headImg.setTag(pictureUrl);
			} else {
				showHeader = false;
			}
			detailTv.setVisibility(View.GONE);
		}

	}

	/**
	 * Opens WebviewToShowActivity with the static webUrl and the title given to setTitle; the
	 * click does nothing when webUrl is the empty string.
	 */
	private class WebLinkClickListener implements View.OnClickListener {

		String title;

		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public void onClick(View v) {
			if (!"".equals(webUrl)) {
				Intent intent = new Intent();
				intent.setClass(context, WebviewToShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("showurl", webUrl);
				bundle.putString("titlename", title);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes this activity from DownloadManager, which onResume registered it with.
		DownloadManager.getInstance(context).clearSpecificSortActivity();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Registers this activity with DownloadManager on every resume, then either refreshes the
		// shown rows or reloads. After onNewIntent, the reload here is ignored because loading is
		// already true.
		DownloadManager.getInstance(context).setSpecificSortActivity(this);
		super.onResume();
		if (listData != null && listData.size() > 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			initFragment();
		}
	}

	/**
	 * Status updates are dropped while no adapter exists yet, that is, before the first successful
	 * load.
	 */
	public void refreshAdapter(String packagename, String status, int progress) {
		if (adapter != null) {
			adapter.updateStatus(packagename, status, progress);
		}
	}
}
