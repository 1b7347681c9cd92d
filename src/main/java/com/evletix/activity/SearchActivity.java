/*
 * Runs a keyword search screen that switches one layout among three views: a default list of
 * promoted apps, a list of history entries or server suggestions, and a view pager of results.
 * Text edits drive the switch: the TextWatcher picks history mode when offline and suggestion mode
 * when online. Background threads post their results back through MyApp.mainHandler before any
 * view is touched. Search history lives in the shared list MarketApi.PENDING_URLS, which is filled
 * from PreferenceHelper at creation and written back in onDestroy. doSearch records the keyword in
 * currentKeyword, which loadSoftResults later reads together with marketType and marketPrefix.
 */
package com.evletix.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SearchHistoryAdapter;
import com.evletix.adapter.SearchResultAdapter;
import com.evletix.application.MyApp;
import com.evletix.fragment.MyFpAdapter;
import com.evletix.fragment.SearchResultFragment;
import com.evletix.manager.DownloadManager;
import com.evletix.model.AppInfo;
import com.evletix.model.ItemGroup;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.FileManager;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.view.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends MainBaseFragmentActivity {
	private static final String TAG = "SearchActivity";
	/**
	 * Initial keyword from Intent
	 */
	private String initialKeyword = "";
	/**
	 * Last page returned by loadSoftResults, also exposed through getSoftResults; it is left
	 * unchanged when a request throws.
	 */
	private List<SoftItem> softResults = new ArrayList<SoftItem>();
	/**
	 * When set, the next onTextChanged call clears it and runs doSearch instead of filtering
	 * history or fetching suggestions; being public static, it can be set without an instance.
	 */
	public static boolean suppressTextChange = false;
	/**
	 * Server suggestions for the typed text; each fetchSuggestions thread replaces the whole list,
	 * then filterSuggestions prunes it in place.
	 */
	private List<String> suggestions = new ArrayList<String>();

	/**
	 * One adapter serves both history and suggestions. The first beforeTextChanged call creates it
	 * with whichever list that call passes, and later paths swap the data with setHistory.
	 */
	private SearchHistoryAdapter suggestAdapter;

	List<ItemGroup> itemList = new ArrayList<ItemGroup>();
	/**
	 * Static, so it is reachable without an activity instance; every listener here reads the
	 * current query from it.
	 */
	public static AutoCompleteTextView searchEditText;
	/**
	 * Keyword of the latest search. doSearch compares it with the box text to skip repeat loads,
	 * onTextChanged resets it to empty, and loadSoftResults sends it to the server.
	 */
	private String currentKeyword = "";
	private ListView historyList;
	private ListView defaultList;

	private FrameLayout frameContainer;

	private View historyFooter;

	private RelativeLayout historyHeader;
	private RelativeLayout searchResultLayout;
	private ProgressBar loadProgressBar;
	/**
	 * True once results for currentKeyword are on screen; false makes doSearch reload even for an
	 * unchanged keyword.
	 */
	boolean resultLoaded = false;
	boolean searching = false;

	private Map<String, List<AppInfo>> resultMap;

	/**
	 * 热门TOP
	 */
	public List<AppInfo> hotApps;

	/**
	 * 今日新品
	 */
	public List<AppInfo> newApps;

	private List<List<AppInfo>> gridRows;

	private SearchResultAdapter gridAdapter;

	private ImageView deleteButton;

	private Button searchButton;
	/**
	 * Market type from the Intent, "0" when absent; onCreate derives marketPrefix from it, and
	 * each search request sends both.
	 */
	private String marketType = "0";
	private String marketPrefix = "";
	/**
	 * True while the list shows saved history (offline), false while it shows server suggestions.
	 */
	private boolean showingHistory = true;
	public boolean resultShown = false;
	String defaultValue = "0";

	InputMethodManager inputMethodManager;
	MyFpAdapter pagerAdapter;
	RadioGroup navigationGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance(this).register(TAG, this);
		setContentView(R.layout.activity_search);
		hostContext = this;
		Map<String, String> marketMap = new HashMap<String, String>();
		marketMap.put("200", "SH");
		marketMap.put("300", "SC");
		marketMap.put("400", "SS");
		marketMap.put("500", "SM");
		this.initialKeyword = this.getIntent().getStringExtra("keyword");
		if (initialKeyword == null) {
			initialKeyword = "";
		}
		marketType = getIntent().getStringExtra("markettype");
		if (marketType == null) {
			marketType = "0";
		}
		// Known types map to fixed prefixes, "0" gives an empty prefix, and any other type is
		// prefixed with S. For example, "300" becomes "SC" and "700" becomes "S700".
		marketPrefix = marketMap.get(marketType);
		if (marketPrefix == null) {
			if ("0".equals(marketType)) {
				marketPrefix = "";
			} else {
				marketPrefix = "S" + marketType;
			}
		}
		initViews();
	}

	void initViews() {
		historyFooter = this.getLayoutInflater().inflate(
				R.layout.search_history_button, null);
		historyHeader = (RelativeLayout) historyFooter
				.findViewById(R.id.item_bodyh);
		// Clicking the footer wipes history both in memory and in preferences, then returns to the
		// default list.
		historyHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MarketApi.PENDING_URLS.clear();
				suggestAdapter.notifyDataSetChanged();
				searchResultLayout.setVisibility(View.GONE);
				historyList.setVisibility(View.GONE);
				defaultList.setVisibility(View.VISIBLE);
				PreferenceHelper.getInstance(SearchActivity.this)
						.clearSearchHistory();
			}
		});

		searchResultLayout = (RelativeLayout) findViewById(R.id.search_lrl);
		loadProgressBar = (ProgressBar) findViewById(R.id.new_load_progressBar);
		searchButton = (Button) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(new ButtonClickListener());
		historyList = (ListView) this.findViewById(R.id.search_history_lv);
		defaultList = (ListView) this.findViewById(R.id.search_default_lv);
		searchEditText = (AutoCompleteTextView) this
				.findViewById(R.id.tab_top_et);
		deleteButton = (ImageView) this.findViewById(R.id.search_delete);
		viewPager = (MyViewPager) this.findViewById(R.id.sort_vPager);
		navigationGroup = (RadioGroup) this.findViewById(R.id.navigation);
		viewPager.setOnPageChangeListener(this);
		// Keeps two pages on each side of the current one alive in the pager.
		viewPager.setOffscreenPageLimit(2);

		historyList.addFooterView(historyFooter);
		historyList.setOnScrollListener(null);
		hotApps = new ArrayList<AppInfo>();
		newApps = new ArrayList<AppInfo>();
		// Fills MarketApi.PENDING_URLS from preferences before any text change can read it.
		loadSearchHistory();

		searchEditText.setOnClickListener(new ButtonClickListener());
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action runs a search; returning false leaves the
				// event to the default handling as well.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					doSearch();

				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// A non-empty box shows the clear icon; an empty one drops back to the default
				// list and hides results, history and the progress bar.
				if (!"".equals(searchEditText.getText().toString())) {
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.setOnClickListener(new ButtonClickListener());
				} else {
					loadProgressBar.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					defaultList.setVisibility(View.VISIBLE);
					searchResultLayout.setVisibility(View.GONE);
					historyList.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

				// Every edit hides the result tabs and pager and marks results as not shown, then
				// picks history or suggestion mode by network state.
				navigationGroup.setVisibility(View.GONE);
				viewPager.setVisibility(View.GONE);
				resultShown = false;
				if (!NetworkUtil.isNetworkAvailable(hostContext)) {
					historyFooter.setVisibility(View.VISIBLE);
					showingHistory = true;
					if (MarketApi.PENDING_URLS != null
							&& MarketApi.PENDING_URLS.size() > 0) {
						// The adapter is built only if it does not exist yet, so later edits keep
						// the list it was created with.
						if (suggestAdapter == null) {
							suggestAdapter = new SearchHistoryAdapter(SearchActivity.this, historyList, MarketApi.PENDING_URLS, showingHistory);
						}
						resultLoaded = false;
						historyList.setAdapter(suggestAdapter);
					}

				} else {
					showingHistory = false;
					if (suggestAdapter == null) {
						suggestAdapter = new SearchHistoryAdapter(SearchActivity.this, historyList, suggestions, showingHistory);
					}
					historyList.setAdapter(suggestAdapter);
				}
			}

			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				// Resetting currentKeyword to empty means the next doSearch always reloads, even
				// for the same text.
				searching = false;
				String keyword = "";
				currentKeyword = "";
				if (suppressTextChange) {
					suppressTextChange = false;
					doSearch();
				} else {
					// History mode filters the saved entries locally; suggestion mode asks the
					// server with the full text of the box.
					if (showingHistory) {
						if (suggestAdapter != null) {
							suggestAdapter.getFilter().filter(charSequence);
							suggestAdapter.setShowDelete(true);
							suggestAdapter.setHistory(MarketApi.PENDING_URLS);
							suggestAdapter.notifyDataSetChanged();
						}
						// The history list is shown only when there is at least one saved entry.
						if (MarketApi.PENDING_URLS != null
								&& MarketApi.PENDING_URLS.size() > 0) {
							defaultList.setVisibility(View.GONE);
							searchResultLayout.setVisibility(View.VISIBLE);
							historyList.setVisibility(View.VISIBLE);
						}
					} else {
						keyword = searchEditText.getText().toString();
						fetchSuggestions(charSequence, keyword);
					}
				}
			}
		});
	}

	/**
	 * Loads the two promoted lists on a worker thread, then builds the default grid on the main
	 * thread. The progress bar stays visible until that post runs, and nothing is bound to
	 * defaultList unless both lists come back non-empty.
	 */
	private void loadDefaultApps() {
		loadProgressBar.setVisibility(View.VISIBLE);
		defaultList.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				resultMap = loadAppsByCodes();
				if (resultMap != null && resultMap.size() > 0) {
					// A missing key leaves hotApps or newApps null, which makes onResume retry the
					// load.
					hotApps = resultMap.get("A1005");
					newApps = resultMap.get("A1006");
				}
				MyApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loadProgressBar.setVisibility(View.GONE);
						historyList.setVisibility(View.GONE);
						searchResultLayout.setVisibility(View.GONE);
						defaultList.setVisibility(View.VISIBLE);
						if (hotApps != null && hotApps.size() > 0
								&& newApps != null && newApps.size() > 0) {
							// hotApps is cut into rows of four, with at most four rows, and
							// leftovers are dropped. With 18 apps grCount is 4 and 16 are shown;
							// with 10 apps it is 2 and 8 are shown.
							int grCount = hotApps.size() / 4;
							if (grCount > 4) {
								grCount = 4;
							}
							gridRows = new ArrayList<List<AppInfo>>();
							for (int i = 0; i < grCount; i++) {
								List<AppInfo> rows = new ArrayList<AppInfo>();
								for (int j = 0; j < 4; j++) {
									rows.add(hotApps.get(i * 4 + j));
								}
								gridRows.add(rows);
							}
							// Pads newApps to four by repeating entries. One item gains three
							// copies of itself across the next two checks, [a, b] becomes [a, b,
							// a, b], and [a, b, c] becomes [a, b, c, a].
							if (newApps.size() < 4) {
								int addcount = newApps.size();
								if (1 == addcount) {
									newApps.add(newApps.get(0));
								}

								if (1 == addcount) {
									newApps.add(newApps.get(0));
									newApps.add(newApps.get(0));
								}

								if (2 == addcount) {
									newApps.add(newApps.get(0));
									newApps.add(newApps.get(1));
								}
								if (3 == addcount) {
									newApps.add(newApps.get(0));
								}
							}

							gridAdapter = new SearchResultAdapter(hostContext);
							gridAdapter.setData(gridRows, newApps);
							gridAdapter.setListView(defaultList);
							defaultList.setAdapter(gridAdapter);
							gridAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Splits the stored history on ';' and appends each non-blank entry not already present, so
	 * "a;;b;a" adds a and b once each.
	 */
	void loadSearchHistory() {
		String history = PreferenceHelper.getInstance(
				SearchActivity.this).getSearchHistory();
		if (!history.equals("") && history.length() > 0) {
			String[] hist = history.split(";");
			for (int i = 0; i < hist.length; i++) {
				if (!containsHistory(hist[i]) && hist[i].trim().length() > 0) {
					MarketApi.PENDING_URLS.add(hist[i]);
				}
			}
		}
	}

	/**
	 * Queries suggestions on a new thread and updates views on the main thread. Overlapping calls
	 * each overwrite the suggestions field, and the views follow whichever post runs last.
	 */
	public void fetchSuggestions(final CharSequence charSequence, final String keyword) {
		new Thread() {
			public void run() {
				suggestions = querySuggestions(keyword);
				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						if (suggestions != null && suggestions.size() > 0) {
							filterSuggestions(keyword);
						}
						// With no suggestions, falls back to filtering history. The list shows
						// only when history is non-empty and the keyword is not empty.
						if (suggestions == null || suggestions.size() == 0) {
							if (suggestAdapter != null) {
								suggestAdapter.setShowDelete(true);
								suggestAdapter.getFilter().filter(charSequence);
							}
							if (MarketApi.PENDING_URLS != null
									&& MarketApi.PENDING_URLS.size() > 0
									&& !"".equals(keyword)) {
								defaultList.setVisibility(View.GONE);
								searchResultLayout.setVisibility(View.VISIBLE);
								historyList.setVisibility(View.VISIBLE);
								historyFooter.setVisibility(View.VISIBLE);
							} else {
								defaultList.setVisibility(View.VISIBLE);
								searchResultLayout.setVisibility(View.GONE);
								historyList.setVisibility(View.GONE);
								historyFooter.setVisibility(View.GONE);
							}
						} else {
							// Suggestions replace the adapter's data with setShowDelete(false),
							// unlike the history paths, which pass true, and the history footer is
							// hidden.
							defaultList.setVisibility(View.GONE);
							searchResultLayout.setVisibility(View.VISIBLE);
							historyList.setVisibility(View.VISIBLE);
							historyFooter.setVisibility(View.GONE);
							if (suggestAdapter != null) {
								suggestAdapter.setHistory(suggestions);
								suggestAdapter.setShowDelete(false);
								suggestAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}.start();

	}

	/**
	 * Removes in place every suggestion that lacks any character of the typed text; character
	 * order is ignored. For "ab", "cab" stays and "acd" goes because it has no b. An empty keyword
	 * removes nothing.
	 */
	public void filterSuggestions(String charSequence) {
		char[] keyword = charSequence.toCharArray();
		List<String> result = new ArrayList<String>();
		for (String suggest : suggestions) {
			for (char c : keyword) {
				if (!suggest.contains(String.valueOf(c))) {
					result.add(suggest);
					break;
				}
			}
		}
		suggestions.removeAll(result);
	}

	/**
	 * Requests the two promoted lists by code; returns null when the call throws.
	 */
	public Map<String, List<AppInfo>> loadAppsByCodes() {
		List<String> ads = new ArrayList<String>();
		ads.add("A1005");
		ads.add("A1006");
		Map<String, List<AppInfo>> map = null;
		try {
			map = MarketApi.getInstance(this).getAdvertiseList(this, ads);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Exact, case-sensitive match against each entry of MarketApi.PENDING_URLS.
	 */
	boolean containsHistory(String history) {
		boolean startsWith = false;
		for (int i = 0; i < MarketApi.PENDING_URLS.size(); i++) {
			String hist = MarketApi.PENDING_URLS.get(i);
			if (hist.equals(history)) {
				startsWith = true;
				break;
			}
		}
		return startsWith;
	}

	/**
	 * An empty box falls back to initialKeyword and writes it into the box; if the result is still
	 * blank, a toast is shown and the box is cleared. Otherwise the keyword enters history in
	 * memory and in preferences. The result pager is rebuilt only when the keyword changed or
	 * results are not loaded.
	 */
	public void doSearch() {
		AppUtils.uploadTaskAsync(hostContext, "3", "1", "", "");
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String keyword = searchEditText.getText().toString();
		if ("".equals(keyword)) {
			keyword = initialKeyword;
			searchEditText.setText(keyword);
			searchEditText.setSelection(keyword.length());
		}
		if (keyword.trim().length() > 0) {
			if (!containsHistory(searchEditText.getText().toString().trim())) {
				MarketApi.PENDING_URLS.add(keyword);
			}
			PreferenceHelper.getInstance(SearchActivity.this)
					.addSearchHistory(keyword);
			if (!currentKeyword.equals(keyword) || !resultLoaded) {
				currentKeyword = keyword;
				loadProgressBar.setVisibility(View.VISIBLE);
				searching = true;
				historyList.setVisibility(View.GONE);
				historyFooter.setVisibility(View.GONE);
				// The executor task only posts back to the main thread, where the box is checked
				// again. If the text no longer matches currentKeyword, the pager is left as it is
				// and resultLoaded becomes false.
				MyApp.getInstance().executor.execute(new Runnable() {
					public void run() {
						MyApp.getInstance();
						MyApp.mainHandler.post(new Runnable() {
							public void run() {
								String text = searchEditText.getText().toString();
								if (!currentKeyword.equals(text)) {
									resultLoaded = false;
								} else {
									resultLoaded = true;
									resultShown = true;
									loadProgressBar.setVisibility(View.GONE);
									navigationGroup.setVisibility(View.VISIBLE);
									searchResultLayout
											.setVisibility(View.VISIBLE);
									historyList.setVisibility(View.GONE);
									defaultList.setVisibility(View.GONE);
									viewPager.setVisibility(View.VISIBLE);
									searching = false;
									// The pager gets a single result fragment, and selectTab(0)
									// shows it.
									initTabs(hostContext, 1);
									fragments = new ArrayList<>();
									fragments.add(SearchResultFragment.newInstance("0"));
									pagerAdapter = new MyFpAdapter(
											getSupportFragmentManager());
									pagerAdapter.setFragments(fragments);
									viewPager.setAdapter(pagerAdapter);
									selectTab(0);
								}
							}
						});
					}
				});
			}
		} else {
			AppUtils.showToast(this, "请输入内容");
			searchEditText.setText("");
		}

	}

	/**
	 * Fetches one page of 26 results for currentKeyword with the market type and prefix. On
	 * failure the exception is logged and the previous page is returned.
	 */
	protected List loadSoftResults(int pageNumber) {
		try {
			
			softResults = MarketApi.getInstance(this).searchBigApps(
					this,
					currentKeyword,
					pageNumber,
					26,
					"4",
					"1",
					marketType, marketPrefix);
		} catch (Exception e) {
			e.printStackTrace();
			FileManager.logException("SearchActivity_line:271", e);
		}
		return softResults;
	}

	/**
	 * Returns null when the request throws, which fetchSuggestions treats like an empty result.
	 */
	public List<String> querySuggestions(String keyword) {
		List<String> suggestions = null;
		try {
			suggestions = MarketApi.getInstance(hostContext).getSearchKeys(
					hostContext, keyword, 0, 26, "SearchActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return suggestions;
	}

	@Override
	public void clearSelection() {

	}

	public List getSoftResults() {
		return softResults;
	}

	public String getCurrentKeyword() {
		return currentKeyword;
	}

	public String getMarketPrefix() {
		return marketPrefix;
	}

	public String getMarketType() {
		return marketType;
	}

	public Boolean isResultShown() {
		return resultShown;
	}

	public void setResultShown(boolean flag) {
		resultShown = flag;
	}

	@Override
	public boolean isTabsEnabled() {
		return false;
	}

	@Override
	protected void onResume() {
		// Loads the promoted lists only while hotApps is null or empty, so resuming with data
		// already loaded skips the request.
		if (hotApps == null || (hotApps != null && hotApps.size() <= 0)) {
			loadDefaultApps();
		}
		searchEditText.setHint(initialKeyword);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Writes each non-blank history entry back through addSearchHistory before teardown.
		for (int i = 0; i < MarketApi.PENDING_URLS.size(); i++) {
			if (MarketApi.PENDING_URLS.get(i).trim().length() > 0) {
				PreferenceHelper
						.getInstance(this)
						.addSearchHistory(MarketApi.PENDING_URLS.get(i));
			}
		}
		ActivityStack.getInstance(this).unregister(TAG);
		// Clears the five search-result fragment references held by DownloadManager.
		DownloadManager.getInstance(hostContext).clearSearchResultFragment();
		DownloadManager.getInstance(hostContext).clearSearchResultFragment2();
		DownloadManager.getInstance(hostContext).clearSearchResultFragment3();
		DownloadManager.getInstance(hostContext).clearSearchResultFragment4();
		DownloadManager.getInstance(hostContext).clearSearchResultFragment5();
		super.onDestroy();
	}

	/**
	 * Shared by the search button, the clear icon and the search box; a click from any other id,
	 * including the box, does nothing.
	 */
	class ButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_btn:
				doSearch();
				break;
			case R.id.search_delete: {
				// Clearing the text fires the watcher's empty branch, which restores the default
				// list.
				searchEditText.setText("");
			}
				break;
			default:
				break;
			}
		}
	}

	class ItemClickListener implements View.OnClickListener {

		private AppInfo item;

		public ItemClickListener(AppInfo softItem) {
			this.item = softItem;
		}

		public void onClick(View v) {
			AppUtils.openAd(hostContext, item, 0, "");
		}
	}

	/**
	 * Its View parameter matches the signature Android requires for a click handler named in a
	 * layout's onClick attribute.
	 */
	public void goback(View view) {
		finish();
	}
}
