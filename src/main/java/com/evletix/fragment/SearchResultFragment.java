/*
 * Shows one page of search results for the keyword held by SearchActivity, with the kind of search
 * chosen by a type code passed in the arguments. onResume registers the fragment with
 * DownloadManager in the slot for its type code. While no results are held, it copies the query
 * from the activity through readArguments and calls loadData. loadData runs loadPage on a
 * background thread and switches among loading, fail, empty and result layouts on the main thread.
 * updateItem passes download status changes on to the adapter.
 */
package com.evletix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SearchActivity;
import com.evletix.adapter.AppGridAdapter;
import com.evletix.adapter.SoftListAdapter4;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.model.SoftItem;
import com.evletix.util.FileManager;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.List;

public class SearchResultFragment extends BaseFragment implements
        OnClickListener, OnScrollListener {

    // 正在加载列表数据
    public static boolean loadingFlag = false;

    /**
     * Static key under which newInstance stores the type code and every later read looks it up.
     */
    private static String typeKey = "";

    /**
     * Null until a load finishes; a null or empty list makes onResume load again.
     */
    public List<SoftItem> resultList;

    SearchActivity searchActivity;

    String keyword;

    String filterA;

    String filterB;

    private Button errorButton;
    private TextView errorText;


    RelativeLayout loadingLayout;

    RelativeLayout failLayout;

    RelativeLayout successLayout;

    RelativeLayout emptyLayout;

    View unusedView;
    View rootView;

    View footerView;

    ListView listView;

    SoftListAdapter4 listAdapter;

    Context context;

    public int pageIndex;

    String TAG = "SearchResultFragment";

    private boolean isLoading = false;

    AppGridAdapter sortAdapter = null;

    /**
     * Unused here; paging is driven by ItemScrollListener.
     */
    Boolean hasMore = false;


    /**
     * create a new instance
     */

    public static SearchResultFragment newInstance(String typeCode) {
        // Type code "0" selects the large-app search; any other code is sent to the small-app
        // search as its type.
        SearchResultFragment f = new SearchResultFragment();

        Bundle args = new Bundle();
        args.putString(typeKey, typeCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resultList is cleared so the first onResume always loads.
        resultList = null;

        // context was set in onAttach, which runs before onCreate, so the inflater gets the
        // activity.
        rootView = View.inflate(context, R.layout.sort_activity, null);

        // The cast requires the host to be a SearchActivity; readArguments reads the query from
        // it.
        searchActivity = (SearchActivity) getActivity();

        initViews();


        // MarketApi.FAIL_COUNT gets the display width in pixels and QUARTER_WIDTH a quarter of it,
        // for example 1080 and 270.
        MarketApi.FAIL_COUNT = getActivity().getWindowManager()
                .getDefaultDisplay().getWidth();
        MarketApi.QUARTER_WIDTH = MarketApi.FAIL_COUNT / 4;
    }

    /**
     * Copies the current results, keyword and both filters from the activity and resets paging to
     * page 0; isLoading is cleared so the loadData call that follows is not skipped.
     */
    public void readArguments() {
        resultList = searchActivity.getSoftResults();
        keyword = searchActivity.getCurrentKeyword();
        filterA = searchActivity.getMarketPrefix();
        filterB = searchActivity.getMarketType();
        page = 0;
        isLoading = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.net_err_button:
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    Intent intent = new Intent(
                            Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);
                } else {
                    loadData();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Requests page `page` with 26 items. Type code "0" uses searchBigApps with the fixed values
     * "4" and "1"; any other code uses searchSmallApps with the code itself. filterB and filterA
     * are passed in that order to both. An exception is logged to file and gives null, which
     * loadData shows as the fail layout.
     */
    @Override
    protected List loadPage(int page) {
        List pageList = null;
        try {
            Logger.logDebug("test", "pageIndex" + page + " Type_code " + getArguments().getString(typeKey));

            if ("0".equals(getArguments().getString(typeKey))) {
                pageList = MarketApi.getInstance(context).searchBigApps(context,
                        keyword, page, 26,
                        "4", "1", filterB,
                        filterA);
            }
            else {
                pageList = MarketApi.getInstance(context).searchSmallApps(context,
                        keyword, page, 26,
                        getArguments().getString(typeKey),
                        "1", filterB, filterA);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileManager.logException(TAG + "_line:271", e);
        }
        return pageList;
    }

    @Override
    public void loadData() {
        // isLoading is cleared once a load finishes (and by readArguments), so retries through
        // onClick can run again.
        if (isLoading) {
            return;
        }
        isLoading = true;

        if (context == null) {
            context = this.getActivity();
        }
        if (context != null) {
            if (rootView == null) {
                rootView = View.inflate(context, R.layout.sort_activity, null);
                initViews();
            }
            // All result layouts are hidden while loading, so only the one the callback picks is
            // visible afterwards.
            loadingLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    // resultList is replaced by the fetched page, so the list copied in
                    // readArguments is overwritten.
                    resultList = loadPage(page);
                    MyApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            loadingLayout.setVisibility(View.GONE);

                            // Null from loadPage means the request failed; the network state picks
                            // the message, and onClick then retries or opens Wi-Fi settings.
                            if (resultList == null) {
                                if (!NetworkUtil.isNetworkAvailable(context)) {
                                    errorText.setText(R.string.no_network);
                                    errorButton.setText("设置网络");
                                } else {
                                    errorText.setText("获取数据失败");
                                    errorButton.setText("刷新");
                                }
                                failLayout.setVisibility(View.VISIBLE);
                            } else if (resultList.size() <= 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                loadingFlag = false;
                                successLayout.setVisibility(View.VISIBLE);
                                // The adapter is created once and given the new list on later
                                // loads.
                                if (listAdapter == null) {
                                    listAdapter = new SoftListAdapter4(
                                            context, resultList, "", "");
                                }
                                listAdapter.setItems(resultList);
                                listAdapter.setListView(listView);
                                listView.addFooterView(createLoadingView(MyApp.getInstance()));
                                listView.setAdapter(listAdapter);
                                // Paging on scroll is handled by ItemScrollListener, not by this
                                // fragment's own scroll callbacks.
                                listView.setOnScrollListener(new ItemScrollListener(listAdapter));

                            }
                        }
                    });
                }
            }.start();

        }

    }


    /**
     * rootView must already be inflated; the screen starts in the loading state with the fail
     * layout hidden.
     */
    public void initViews() {
        loadingLayout = (RelativeLayout) rootView
                .findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) rootView
                .findViewById(R.id.faillay);
        successLayout = (RelativeLayout) rootView.findViewById(R.id.successlay);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.ll_nodata);

        listView = (ListView) rootView.findViewById(R.id.new_lv);

        errorButton = (Button) rootView.findViewById(R.id.net_err_button);
        errorButton.setOnClickListener(this);
        errorText = (TextView) rootView.findViewById(R.id.net_err_text);


        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);


    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a touch-scroll case exists, and it does nothing.
        switch (scrollState) {

            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // 正在滚动 拖拽滚屏
                break;
        }
    }


    @Override
    public void onResume() {
        // Each of "0", "801" and MarketApi.REQUEST_TYPE_802 to REQUEST_TYPE_804 has its own
        // DownloadManager setter; any other code registers nothing.
        if ("0".equals(getArguments().getString(typeKey))) {
            DownloadManager.getInstance(context).setSearchResultFragment(this);
        } else {
            MarketApi.getInstance(context);
            if ("801".equals(getArguments().getString(typeKey))) {
                DownloadManager.getInstance(context).setSearchResultFragment2(this);
            } else {
                MarketApi.getInstance(context);
                if (MarketApi.REQUEST_TYPE_802.equals(getArguments().getString(typeKey))) {
                    DownloadManager.getInstance(context).setSearchResultFragment3(this);
                } else {
                    MarketApi.getInstance(context);
                    if (MarketApi.REQUEST_TYPE_803.equals(getArguments().getString(typeKey))) {
                        DownloadManager.getInstance(context).setSearchResultFragment4(this);
                    } else {
                        MarketApi.getInstance(context);
                        if (MarketApi.REQUEST_TYPE_804.equals(getArguments().getString(typeKey))) {
                            DownloadManager.getInstance(context).setSearchResultFragment5(this);
                        }
                    }
                }
            }
        }

        super.onResume();
        // Loads only when no results are held, so returning to a filled page keeps it;
        // readArguments runs first so the query is current and isLoading is cleared.
        if (resultList == null || resultList.size() <= 0) {
            readArguments();
            loadData();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void updateItem(String packageName, String item, int status) {
        // Forwards a package's status change to the adapter; ignored until results have been shown
        // once.
        if (listAdapter != null) {
            listAdapter.updateStatus(packageName, item, status);
        }

    }

}
