/*
 * Shows a list screen whose content comes from one paged module request. loadData shows the
 * loading layout and runs loadMap on a worker thread. Back on the main thread it either fills the
 * ListView with a header, the items and a loading footer, or shows the fail layout with a retry
 * button. loadMap and updateList split a result map by EventCodes keys into header data
 * (categoryMap), the main items, and grouped items built by buildGroups. currentCategory is chosen
 * after loading and decides which module loadPage requests. While resumed, the fragment registers
 * itself with MarketApi and DownloadManager, and notifyItemChanged forwards per-app progress to
 * the adapter.
 */
package com.evletix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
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
public class SecondListFragment extends BaseFragment implements
        OnClickListener {
    String TAG = "SecondListFragment";

    // 列表头布局使用的viewpager
    private static ViewPager viewPager;

    /**
     * Set in onAttach, then replaced with getActivity() in onCreate, and again in loadData if
     * still null; used for inflating, requests and starting the settings screen.
     */
    private Context context;
    // 列表主布局
    View rootView;

    // 内容列表主view
    private ListView mainListView;
    // 显示数据加载中的view
    private RelativeLayout loadingLayout;
    // 显示错误信息的view
    private RelativeLayout failLayout;
    // 显示错误提示的信息
    private TextView errorText;
    // 错误提示后重试按钮
    private Button retryButton;
    // 内容列表头布局
    private View headerView;

    /**
     * 内容列表使用的适配器
     */
    SoftListAdapter5 mainAdapter;

    // 列表头布局的数据
    private Map<String, List<AppInfo>> categoryMap = null;

    // 页面加载信号
    private boolean isLoading = false;

    // 网络结果
    private Map<String, List> dataMap = null;

    // 分组标题
    private List<String> categoryNames = null;
    // 按分组标题存放的各组子项
    private Map<String, List<TextCache>> groupedItems = null;
    private List<Integer> groupSizes = null;
    private List<Integer> groupOffsets = null;
    /**
     * Receives the EventCodes.code1501 list in loadMap and updateList.
     */
    private List<AppInfo> categoryItems = null;

    // 当前列表的模块
    private String currentCategory = "";

    /**
     * Both are passed as strings to every MarketApi request here and to createHeaderView; only the
     * constructor assigns them.
     */
    String channel;
    String pageSize;

    /**
     * channel is copied from the application once, so a later change to defaultUpdateType does not
     * reach an existing fragment; pageSize is always "33".
     */
    public SecondListFragment() {
        super();
        this.channel = MyApp.getInstance().defaultUpdateType;
        this.pageSize = "33";
    }

    /**
     * The pager goes into a static field, so it is shared by every instance and replaced by each
     * call; loadData hands it to createHeaderView when the list is built.
     */
    public static SecondListFragment newInstance(ViewPager viewPager) {
        SecondListFragment fragment = new SecondListFragment();
        SecondListFragment.viewPager = viewPager;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The root view is inflated only once and reused, so each onCreateView returns the same
        // view.
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.fragment_first_layout,
                    null);
        }

        // Runs on every onCreate so the view fields point into rootView before any load starts.
        initViews(rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // No inflation here; the view built in onCreate is returned.
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attach comes before onCreate, so context is already set when onCreate replaces it with
        // getActivity().
        this.context = activity;
    }

    @Override
    public void onDestroy() {
        // DownloadManager is released only here, while MarketApi is released on every pause, so
        // between onPause and onDestroy only DownloadManager still holds this fragment.
        DownloadManager.getInstance(context).clearSecondListFragment();
        // the static pager would otherwise keep the closed screen's views
        viewPager = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Registration with MarketApi lasts only while resumed; onResume sets it again.
        MarketApi.getInstance(MyApp.getInstance()).clearSecondListFragment();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both registrations are repeated on every resume, pairing with the releases in onPause
        // and onDestroy.
        MarketApi.getInstance(MyApp.getInstance()).setSecondListFragment(this);
        DownloadManager.getInstance(context).setSecondListFragment(this);
        // With items already present only the list is redrawn; otherwise loadData is called, which
        // starts a fresh request unless one is still running.
        if (items != null && items.size() > 0) {
            // 刷新列表状态
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            loadData();
        }
    }

    /**
     * Does nothing once dataMap holds any entry, and the isLoading flag keeps a second request from
     * starting while one is still running.
     */
    @Override
    public void loadData() {
        // updateList also assigns dataMap, so a result delivered from outside stops later loads as
        // well.
        if (dataMap != null && dataMap.size() > 0) {

        } else {
            if (!isLoading) {
                isLoading = true;
                if (context == null) {
                    context = this.getActivity();
                }
                if (context != null) {
                    if (rootView == null) {
                        rootView = View.inflate(context,
                                R.layout.fragment_first_layout, null);
                        initViews(rootView);
                    }

                    // Covers a rootView whose view fields were never bound, since the layouts are
                    // used right below.
                    if (loadingLayout == null) {
                        initViews(rootView);
                    }
                    loadingLayout.setVisibility(View.VISIBLE);
                    failLayout.setVisibility(View.GONE);
                    // The network call runs on a worker thread, and every view change is posted
                    // back to the main thread through MyApp.mainHandler.
                    new Thread() {
                        public void run() {
                            // page is reset so this first request always asks for page 0.
                            page = 0;
                            loadMap(page);
                            MyApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // isLoading is cleared only here, on the main thread, after
                                    // the request has finished, so a retry can start a new one.
                                    isLoading = false;
                                    loadingLayout.setVisibility(View.GONE);
                                    // Later checks overwrite earlier ones, so the last matching
                                    // key wins: a result holding 1201 and 1202 gives 1202, and any
                                    // result holding 1501 gives 1501.
                                    if (dataMap != null) {
                                        if (dataMap
                                                .containsKey(EventCodes.code1201)) {
                                            currentCategory = EventCodes.code1201;
                                        }
                                        if (dataMap
                                                .containsKey(EventCodes.code1202)) {
                                            currentCategory = EventCodes.code1202;
                                        }
                                        if (dataMap
                                                .containsKey(EventCodes.code1203)) {
                                            currentCategory = EventCodes.code1203;
                                        }
                                        if (dataMap
                                                .containsKey(EventCodes.code1501)) {
                                            currentCategory = EventCodes.code1501;
                                        }
                                    }

                                    // Success depends only on items, filled from 1201 or by
                                    // buildGroups; a result that carries only header modules goes
                                    // to the error branch.
                                    if (items != null && items.size() != 0) {
                                        if (categoryMap != null) {
                                            headerView = createHeaderView(
                                                    context, categoryMap,
                                                    viewPager, channel,
                                                    pageSize);
                                        }

                                        mainListView.setVisibility(View.VISIBLE);
                                        // Header and footer are added before setAdapter, the order
                                        // that older ListView versions require.
                                        mainListView.addHeaderView(headerView);
                                        mainAdapter = new SoftListAdapter5(
                                                items, mainListView, context,
                                                "", false);
                                        mainListView
                                                .addFooterView(createLoadingView(MyApp
                                                        .getInstance()));
                                        mainListView.setAdapter(mainAdapter);
                                        mainListView
                                                .setOnScrollListener(new ItemScrollListener(
                                                        mainAdapter));
                                    } else {
                                        // The message and button label reflect the network state
                                        // at this moment; onClick checks again to choose between
                                        // Wi-Fi settings and a reload.
                                        if (!NetworkUtil
                                                .isNetworkAvailable(MyApp
                                                        .getInstance())) {
                                            errorText
                                                    .setText(R.string.no_network);
                                            retryButton
                                                    .setText("设置网络");
                                        } else {
                                            errorText
                                                    .setText(R.string.getdata_failure);
                                            retryButton.setText("刷新");
                                        }
                                        failLayout.setVisibility(
                                                View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        }

    }

    /**
     * Called with a page number for later pages. A 1501 category is requested as 1201, and any
     * other current category is requested as itself. Returns null when the request throws.
     */
    @SuppressWarnings({ "unused", "rawtypes" })
    @Override
    public List loadPage(int loadPage) {
        List<AppInfo> lst = null;
        try {
            String category = currentCategory;
            if (EventCodes.code1501.equals(currentCategory)) {
                category = EventCodes.code1201;
            }
            lst = MarketApi.getInstance(context).getModulePageList(context,
                    channel, pageSize, category, loadPage, 26);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lst;
    }

    /**
     * When called from loadData it runs on the worker thread and writes fields that the
     * main-thread runnable reads afterwards. Header modules 1001, 1101 and 1002 go into a fresh
     * categoryMap.
     */
    public Map<String, List> loadMap(int page) {
        try {
            dataMap = MarketApi.getInstance(context).getPageModuleData(
                    context, channel, pageSize, page, 26);
            if (dataMap != null && dataMap.size() > 0) {
                categoryMap = new HashMap<String, List<AppInfo>>();
                if (dataMap.containsKey(EventCodes.code1001)) {
                    categoryMap.put(EventCodes.code1001,
                            dataMap.get(EventCodes.code1001));
                }
                if (dataMap.containsKey(EventCodes.code1101)) {
                    categoryMap.put(EventCodes.code1101,
                            dataMap.get(EventCodes.code1101));
                }
                if (dataMap.containsKey(EventCodes.code1002)) {
                    categoryMap.put(EventCodes.code1002,
                            dataMap.get(EventCodes.code1002));
                }
                // Order matters: items is first set from 1201, then buildGroups replaces it
                // whenever 1202 or 1203 yields at least one group.
                if (dataMap.containsKey(EventCodes.code1201)) {
                    items = dataMap.get(EventCodes.code1201);
                }
                // 分组列表
                if (dataMap.containsKey(EventCodes.code1202)
                        || dataMap.containsKey(EventCodes.code1203)) {
                    buildGroups();
                }
                if (dataMap.containsKey(EventCodes.code1501)) {
                    categoryItems = dataMap.get(EventCodes.code1501);
                }
            }
        } catch (Exception e) {
        }
        
        // If the request throws, dataMap keeps its earlier value, null included, and that is
        // returned.
        return dataMap;
    }

    /**
     * Applies a result from outside this class in the same way as loadMap, keeping it as dataMap
     * so that buildGroups reads the new result.
     */
    @SuppressWarnings("unchecked")
    public void updateList(Map<String, List> result) {
        // A null or empty result leaves all state unchanged, but the adapter below is still
        // refreshed if items already exist.
        if (result != null && result.size() > 0) {
            dataMap = result;
            categoryMap = new HashMap<String, List<AppInfo>>();
            if (result.containsKey(EventCodes.code1001)) {
                categoryMap.put(EventCodes.code1001,
                        result.get(EventCodes.code1001));
            }
            if (result.containsKey(EventCodes.code1101)) {
                categoryMap.put(EventCodes.code1101,
                        result.get(EventCodes.code1101));
            }
            if (result.containsKey(EventCodes.code1002)) {
                categoryMap.put(EventCodes.code1002,
                        result.get(EventCodes.code1002));
            }
            if (result.containsKey(EventCodes.code1201)) {
                items = result.get(EventCodes.code1201);
            }
            // 分组列表
            if (result.containsKey(EventCodes.code1202)
                    || result.containsKey(EventCodes.code1203)) {
                buildGroups();
            }
            if (result.containsKey(EventCodes.code1501)) {
                categoryItems = result.get(EventCodes.code1501);
            }
        }

        // Uses the inherited adapter field; nothing is redrawn while it is null.
        if (items != null && items.size() > 0) {
            if (adapter != null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 分组列表
    @SuppressWarnings("unchecked")
    private void buildGroups() {
        // Reads dataMap, so callers must assign it first; 1202 is preferred over 1203 when both
        // exist.
        List<List<TextCache>> arrayLists = null;
        List<TextCache> d = null;
        if (dataMap.containsKey(EventCodes.code1202)) {
            arrayLists = dataMap.get(EventCodes.code1202);
        } else if (dataMap.containsKey(EventCodes.code1203)) {
            arrayLists = dataMap.get(EventCodes.code1203);
        }

        // With no groups, items and the group fields keep their earlier values.
        if (arrayLists != null && arrayLists.size() > 0) {
            this.items = new ArrayList<>();
            this.categoryNames = new ArrayList<String>();
            this.groupedItems = new LinkedHashMap<String, List<TextCache>>();
            this.groupSizes = new ArrayList<Integer>();
            this.groupOffsets = new ArrayList<Integer>();
            // Example: groups [[a, b], [c]] where a and c both have title X give categoryNames
            // [X], groupedItems {X: [c]} and items [a, b, c]; empty groups are skipped.
            for (int i = 0; i < arrayLists.size(); i++) {
                d = arrayLists.get(i);
                if (d.size() > 0) {
                    // A group is keyed by its first item's title.
                    String category = d.get(0).getTitle();

                    if (!this.categoryNames.contains(category)) {
                        this.categoryNames.add(category);
                    }
                    this.groupedItems.put(category, d);
                    this.items.addAll(d);
                }
            }
        }
    }

    /**
     * Lookups use rootView, not the view argument, so rootView must be set before the call.
     */
    public void initViews(View view) {
        loadingLayout = (RelativeLayout) rootView
                .findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) rootView
                .findViewById(R.id.faillay);
        mainListView = (ListView) rootView.findViewById(R.id.mainlist_lv);
        retryButton = (Button) rootView.findViewById(R.id.net_err_button);
        retryButton.setOnClickListener(this);
        errorText = (TextView) rootView.findViewById(R.id.net_err_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Same button for both failures: without a network it opens Wi-Fi settings, otherwise it
        // retries through loadData.
        case R.id.net_err_button:
            // 检测网络
            if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                Intent wifiSettingsIntent = new Intent(
                        Settings.ACTION_WIFI_SETTINGS);
                context.startActivity(wifiSettingsIntent);
            } else {
                // 刷新
                loadData();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Forwards one app's status tag and percent to the adapter; calls made before an adapter
     * exists are dropped.
     */
    public void notifyItemChanged(String appId, String tag, int percent) {
        if (this.adapter != null) {
            this.adapter.updateStatus(appId, tag, percent);
        }
    }
}
