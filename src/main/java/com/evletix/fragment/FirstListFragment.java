/*
 * Builds a list screen whose first page of data comes from MarketApi.getPageModuleData as a map of
 * lists keyed by EventCodes values. loadData fetches that map on a background thread through
 * loadAllTabs. loadAllTabs sorts the entries into pageMap, tabMap, items, extraList and, when
 * grouped data is present, the group fields that splitTabLists fills. The list, header and footer
 * are then built on the main thread. onResume registers the fragment with MarketApi and
 * DownloadManager, and onPause and onDestroy drop those registrations. Later pages go through
 * loadPage, which asks for the tab held in selectedTab.
 */
package com.evletix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftListAdapter5;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.model.AppInfo;
import com.evletix.model.TextCache;
import com.evletix.util.EventCodes;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class FirstListFragment extends BaseFragment implements OnClickListener {

    String TAG = "FirstListFragment";

    // the context
    private Context context;

    private boolean isLoading = false;

    /**
     * header view of the list
     */
    private View headerView;

    /**
     * Static, so one pager is shared by every instance: each newInstance call replaces it, and it
     * is passed to createHeaderView when the header is built.
     */
    private static ViewPager viewPager;

    /**
     * Raw result of the last getPageModuleData call; while it holds a non-empty map, onResume and
     * loadData skip loading.
     */
    private Map<String, List> pageMap = null;

    /**
     * Holds only the code1001, code1101 and code1002 lists from the page map, and the header view
     * is built from it.
     */
    private Map<String, List<AppInfo>> tabMap = null;


    /**
     * Insertion-ordered, so iterating it follows the order in which group names were first put
     * into it.
     */
    private Map<String, List<TextCache>> groupMap = null;

    private List<AppInfo> extraList = null;

    private List<String> groupKeys = null;

    private List<Integer> groupStartIndexes = null;

    private List<Integer> groupEndIndexes = null;

    /**
     * Tab id sent by loadPage; it stays empty until a load finishes with pageMap holding one of
     * the four codes checked in loadData.
     */
    private String selectedTab = "";

    // UI
    private RelativeLayout loadingLayout;
    private RelativeLayout failLayout;
    private ListView listView;
    private Button errorButton;
    private TextView errorText;

    /**
     * the root view for this fragment
     */
    View rootView;

    SoftListAdapter5 listAdapter;

    String channelId;

    String sortCode;

    /**
     * Each instance starts with the app-wide default update type as its channel and sort code
     * "32"; both are sent on every MarketApi request made here.
     */
    public FirstListFragment() {
        channelId = MyApp.getInstance().defaultUpdateType;
        sortCode = "32";
    }

    /**
     * create a new instance
     */

    public static FirstListFragment newInstance(ViewPager pager) {
        // Only the pager is stored, statically; nothing is put into the fragment's arguments.
        FirstListFragment f = new FirstListFragment();
        viewPager = pager;
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The root view is inflated once here and returned unchanged by onCreateView, so initViews can
     * look up the child views before onCreateView is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.fragment_first_layout, null);
        }
        initViews(rootView);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
    }


    @Override
    public void onDestroy() {
        DownloadManager.getInstance(context).clearFirstListFragment();
        // the static pager would otherwise keep the closed screen's views
        viewPager = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only the MarketApi registration is dropped on pause; the DownloadManager one stays until
     * onDestroy.
     */
    @Override
    public void onPause() {
        MarketApi.getInstance(MyApp.getInstance()).clearFirstListFragment();
        super.onPause();
    }

    /**
     * Registration is renewed on every resume; a non-empty pageMap means the data is already
     * loaded, so only a redraw is asked for, otherwise a fresh load starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        MarketApi.getInstance(MyApp.getInstance()).setFirstListFragment(this);
        DownloadManager.getInstance(context).setFirstListFragment(this);
        if (pageMap != null && pageMap.size() > 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            loadData();
        }
    }

    /**
     * Runs at most one load at a time: isLoading is set here and cleared only on the main thread
     * once the fetch ends, or by the retry button.
     */
    @Override
    public void loadData() {
        // nothing to do when data is already loaded
        if (pageMap != null && pageMap.size() > 0) {
            return;
        }
        if (isLoading) {
            return;
        }
        isLoading = true;

        if (context == null) {
            context = getActivity();
        }
        if (context != null) {
            if (rootView == null) {
                rootView = View.inflate(context, R.layout.fragment_first_layout, null);
            }
            if (loadingLayout == null) {
                initViews(rootView);
            }
            loadingLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.GONE);


            // Network work runs off the main thread; page is reset to 0 so loadAllTabs always
            // fetches the first page.
            new Thread() {
                @Override
                public void run() {
                    page = 0;
                    loadAllTabs(page);
                    // Views may only be touched on the main thread, so the result is applied
                    // through MyApp.mainHandler.
                    MyApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            loadingLayout.setVisibility(View.GONE);
                            // The checks run in order and each match overwrites the last, so the
                            // last present code wins: with code1201 and code1202 both present
                            // selectedTab becomes code1202, and code1501 wins over all three.
                            if (pageMap != null) {
                                if (pageMap.containsKey(EventCodes.code1201)) {
                                    selectedTab = EventCodes.code1201;
                                }
                                if (pageMap.containsKey(EventCodes.code1202)) {
                                    selectedTab = EventCodes.code1202;
                                }
                                if (pageMap.containsKey(EventCodes.code1203)) {
                                    selectedTab = EventCodes.code1203;
                                }
                                if (pageMap.containsKey(EventCodes.code1501)) {
                                    selectedTab = EventCodes.code1501;
                                }

                            }

                            // items comes from code1201 or from splitTabLists; when it is missing
                            // or empty, the fail layout is shown instead of the list.
                            if (items != null && items.size() != 0) {
                                if (tabMap != null) {
                                    headerView = createHeaderView(context, tabMap,
                                            viewPager, channelId, sortCode);
                                }
                                listView.setVisibility(View.VISIBLE);
                                // The header and footer are added before setAdapter, an order
                                // ListView requires on older platform releases.
                                listView.addHeaderView(headerView);

                                listAdapter = new SoftListAdapter5(items, listView, context, "", false);
                                listView.addFooterView(createLoadingView(MyApp.getInstance()));
                                listView.setAdapter(listAdapter);
                                listView.setOnScrollListener(new ItemScrollListener(listAdapter));
                            } else {
                                // The network state only chooses the message and button text;
                                // onClick checks it again to decide between opening Wi-Fi settings
                                // and retrying.
                                if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                                    errorText.setText(R.string.no_network);
                                    errorButton.setText("设置网络");
                                } else {
                                    errorText.setText(R.string.getdata_failure);
                                    errorButton.setText("刷新");
                                }
                                failLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }.start();

        }
    }


    /**
     * Requests page `page` with 26 items for the tab in selectedTab; any exception is printed and
     * null is returned, so callers must handle null.
     */
    @Override
    public List loadPage(int page) {
        List pageList = null;
        String tabId = selectedTab;
        try {
            pageList = MarketApi.getInstance(context).getModulePageList(context,
                    channelId, sortCode, tabId, page, 26);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pageList;
    }


    /**
     * load data for all tabs in first page
     *
     * @return the loaded page map
     */
    public Map<String, List> loadAllTabs(int page) {
        // Fetches page `page` of all modules at 26 items each. An exception is swallowed, and if
        // getPageModuleData itself throws, pageMap keeps its old value; the method returns
        // pageMap, not the local result.
        Map<String, List> tabs = null;
        try {
            tabs = MarketApi.getInstance(context).getPageModuleData(context,
                    channelId, sortCode, page, 26);
            // pageMap is replaced even by a null or empty response, which makes the next onResume
            // call loadData again.
            pageMap = tabs;
            if (tabs != null && tabs.size() > 0) {
                tabMap = new HashMap<String, List<AppInfo>>();
                if (tabs.containsKey(EventCodes.code1001)) {
                    tabMap.put(EventCodes.code1001,
                            tabs.get(EventCodes.code1001));
                }
                if (tabs.containsKey(EventCodes.code1101)) {
                    tabMap.put(EventCodes.code1101,
                            tabs.get(EventCodes.code1101));
                }
                if (tabs.containsKey(EventCodes.code1002)) {
                    tabMap.put(EventCodes.code1002,
                            tabs.get(EventCodes.code1002));
                }
                // When code1202 or code1203 is also present, splitTabLists below replaces this
                // items list with the grouped entries.
                if (tabs.containsKey(EventCodes.code1201)) {
                    items = tabs.get(EventCodes.code1201);
                }
                if (tabs.containsKey(EventCodes.code1202) || tabs.containsKey(EventCodes.code1203)) {
                    // group mode
                    splitTabLists();
                }
                if (tabs.containsKey(EventCodes.code1501)) {
                    extraList = tabs.get(EventCodes.code1501);
                }
            }
        } catch (Exception e) {
        }
        return pageMap;
    }

    /**
     * apply the given page data to this fragment
     */

    public void showTabs(Map<String, List> tabs) {
        // Fills tabMap, items and extraList from the given map in the same way as loadAllTabs, but
        // leaves pageMap unchanged, and splitTabLists still reads pageMap rather than tabs.
        if (tabs != null && tabs.size() > 0) {
            tabMap = new HashMap<String, List<AppInfo>>();
            if (tabs.containsKey(EventCodes.code1001)) {
                tabMap.put(EventCodes.code1001, tabs.get(EventCodes.code1001));
            }
            if (tabs.containsKey(EventCodes.code1101)) {
                tabMap.put(EventCodes.code1101, tabs.get(EventCodes.code1101));
            }
            if (tabs.containsKey(EventCodes.code1002)) {
                tabMap.put(EventCodes.code1002, tabs.get(EventCodes.code1002));
            }

            if (tabs.containsKey(EventCodes.code1201)) {
                items = tabs.get(EventCodes.code1201);
            }

            if (tabs.containsKey(EventCodes.code1202) || tabs.containsKey(EventCodes.code1203)) {
                // group mode
                splitTabLists();
            }
            if (tabs.containsKey(EventCodes.code1501)) {
                extraList = tabs.get(EventCodes.code1501);
            }
        }
        // The adapter is refreshed only for a non-empty items list; the header built from tabMap
        // is not rebuilt.
        if (items != null && items.size() > 0) {
            if (adapter != null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * split a list to groups
     */
    private void splitTabLists() {
        // Each element of the code1202 list, or the code1203 list if code1202 is absent, is itself
        // a list of TextCache entries, and the first entry's title names the group. For groups [a,
        // b] titled X and [c] titled Y, groupKeys becomes [X, Y], groupMap maps X to [a, b] and Y
        // to [c], and items becomes [a, b, c].
        List list = null;
        if (pageMap.containsKey(EventCodes.code1202)) {
            list = pageMap.get(EventCodes.code1202);
        } else if (pageMap.containsKey(EventCodes.code1203)) {
            list = pageMap.get(EventCodes.code1203);
        }

        if (list != null) {
            if (list.size() > 0) {
                items = new ArrayList<AppInfo>();
                groupKeys = new ArrayList<String>();
                groupMap = new LinkedHashMap<String, List<TextCache>>();
                groupStartIndexes = new ArrayList<Integer>();
                groupEndIndexes = new ArrayList<Integer>();
                for (int i = 0; i < list.size(); i++) {
                    List<TextCache> groupList = (List<TextCache>) list.get(i);
                    // Empty groups are skipped, since they have no first entry to take a title
                    // from.
                    if (groupList.size() > 0) {
                        TextCache tempTextCache = groupList.get(0);
                        String key = tempTextCache.getTitle();
                        // Keys with the same group name are listed once, but groupMap keeps only
                        // the last group for that key, while items still gets every group's
                        // entries.
                        if (!groupKeys.contains(key)) {
                            groupKeys.add(key);
                        }
                        groupMap.put(key, groupList);
                        items.addAll(groupList);
                    }
                }
            }
        }
    }

    /**
     * The view argument is not read; lookups go through rootView, so it must already be inflated.
     */
    public void initViews(View view) {
        loadingLayout = (RelativeLayout) rootView
                .findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) rootView
                .findViewById(R.id.faillay);
        listView = (ListView) rootView.findViewById(R.id.mainlist_lv);
        errorButton = (Button) rootView.findViewById(R.id.net_err_button);
        errorButton.setOnClickListener(this);
        errorText = (TextView) rootView.findViewById(R.id.net_err_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.net_err_button:
                if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);
                } else {
                    // isLoading is cleared first so the retry starts even if an earlier load left
                    // it set.
                    isLoading = false;
                    loadData();
                }
                break;

            default:
                break;
        }
    }


    /**
     * update status of an item
     */
    public void updateItem(String packege, String status, int statusLevel) {
        // Forwards a status change for the package to adapter, and does nothing while adapter is
        // null.
        if (adapter != null) {
            adapter.updateStatus(packege, status, statusLevel);
        }
    }
}
