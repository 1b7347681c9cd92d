/*
 * Shows a category screen: a list of category groups with an optional grid of apps as the list
 * header. loadData fetches the "A1003" app module and the "801" category list on a worker thread.
 * On the main thread it then builds the header grid and a SortAdapter, or shows the fail layout,
 * whose button opens Wi-Fi settings or retries. The loading, fail and success layouts are switched
 * so that the loading view gives way to either success or failure. onCreate also writes the screen
 * width into static MarketApi fields.
 */
package com.evletix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.AppGridAdapter;
import com.evletix.adapter.SortAdapter;
import com.evletix.application.MyApp;
import com.evletix.model.AppInfo;
import com.evletix.model.ItemGroup;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SortAppFragment extends BaseFragment implements OnClickListener,
        OnScrollListener {

    private static int pageWidth = 80;
    private static int columnCount = 1;
    /**
     * Public and static, so shared beyond this instance; each successful load sets it to false.
     */
    public static boolean dataReady = false;

    View rootView;
    ListView listView;
    View headView;
    GridView headGrid;
    RelativeLayout loadingLayout;
    RelativeLayout failLayout;
    RelativeLayout successLayout;
    Context context;
    View unusedView;
    String TAG = "AppSortFragment";
    SortAdapter sortAdapter;
    public int scrollState;
    /**
     * Half the app count, rounded down; initHeadView turns it into the header grid height.
     */
    int headColumns = 0;
    List<AppInfo> appList;
    private List<ItemGroup> sortList;
    /**
     * Ensures the header view is added to the list at most once across reloads.
     */
    private boolean headAdded = false;
    private Button retryButton;
    private TextView errorText;

    /**
     * Set while a request is running so that repeated loadData calls return at once; cleared on
     * the main thread when the request ends.
     */
    private boolean loadingFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context was set by onAttach, which runs before onCreate.
        rootView = View.inflate(context, R.layout.sort_activity, null);
        initViews();
        // Stores the display width in pixels in MarketApi.FAIL_COUNT and a quarter of it in
        // QUARTER_WIDTH, e.g. 1080 gives 270; both are static, so the last value written is seen
        // everywhere.
        MarketApi.FAIL_COUNT = getActivity().getWindowManager()
                .getDefaultDisplay().getWidth();
        MarketApi.QUARTER_WIDTH = MarketApi.FAIL_COUNT / 4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.net_err_button:
            // 检测网络
            if (!NetworkUtil.isNetworkAvailable(context)) {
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

    // 请求应用列表
    public List<AppInfo> loadAppList() {
        // Returns null when the request throws, the map is null, or it has no A1003 entry.
        List<String> modules = new ArrayList<String>();
        modules.add("A1003");

        try {
            Map<String, List<AppInfo>> map = MarketApi.getInstance(context)
                    .getAdvertiseList(context, modules);
            if (map != null) {
                return map.get("A1003");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 请求分类列表
    public List<ItemGroup> loadSortList() {
        return MarketApi.getInstance(context).getCategoryList(
                context, "801", 0, TAG);
    }

    @Override
    public void loadData() {
        // Returns only when both lists are present; a screen that got categories but no apps loads
        // again on the next call.
        if (sortList != null && sortList.size() > 0 && appList != null
                && appList.size() > 0) {
            return;
        }

        if (loadingFlag) {
            return;
        }
        loadingFlag = true;
        if (context == null) {
            context = this.getActivity();
        }
        if (context != null) {
            if (rootView == null) {
                rootView = View.inflate(context, R.layout.sort_activity, null);
                initViews();
            }
            loadingLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
            new Thread() {
                public void run() {
                    // The two requests run one after the other on the same thread, and the UI
                    // changes only after both return.
                    appList = loadAppList();
                    sortList = loadSortList();
                    MyApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingFlag = false;
                            loadingLayout.setVisibility(View.GONE);

                            // Only the category list decides success; a missing or empty app list
                            // just hides the grid.
                            if (sortList != null && sortList.size() != 0) {
                                dataReady = false;
                                successLayout.setVisibility(View.VISIBLE);
                                if (appList != null) {
                                    // Example: 7 apps give headColumns 3; with no app list the
                                    // previous value is kept.
                                    headColumns = appList.size() / 2;
                                }
                                // A new header view is inflated on every success, but it is added
                                // to the list only once, while sortAdapter is still null, which is
                                // before the first setAdapter.
                                initHeadView();
                                if (appList != null && appList.size() != 0) {
                                    if (!headAdded) {
                                        if (sortAdapter == null) {
                                            listView.addHeaderView(headView);
                                        }
                                        headAdded = true;
                                    }
                                    headGrid.setVisibility(View.VISIBLE);
                                    appGridAdapter = new AppGridAdapter(context,
                                            appList, "A1003");
                                    headGrid.setAdapter(appGridAdapter);
                                } else {
                                    headGrid.setVisibility(View.GONE);
                                }
                                // Adapters are rebuilt on each successful load rather than
                                // updated.
                                sortAdapter = new SortAdapter(context, sortList,
                                        listView, TAG);
                                listView.setAdapter(sortAdapter);
                            } else {
                                // The message and button label depend on the network state now;
                                // onClick checks again before acting.
                                if (!NetworkUtil.isNetworkAvailable(context)) {
                                    errorText
                                            .setText(R.string.no_network);
                                    retryButton
                                            .setText("设置网络");
                                } else {
                                    errorText
                                            .setText("获取数据失败");
                                    retryButton.setText("刷新");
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
     * Also puts the screen into its loading state as soon as the views are bound.
     */
    public void initViews() {
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) rootView.findViewById(R.id.faillay);
        successLayout = (RelativeLayout) rootView.findViewById(R.id.successlay);
        listView = (ListView) rootView.findViewById(R.id.new_lv);
        retryButton = (Button) rootView.findViewById(R.id.net_err_button);
        retryButton.setOnClickListener(this);
        errorText = (TextView) rootView.findViewById(R.id.net_err_text);
        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
    }

    AppGridAdapter appGridAdapter = null;

    /**
     * Height in pixels is densityDpi × headColumns × 75 / 240, multiplied before dividing to limit
     * integer loss: densityDpi 480 with headColumns 3 gives 480 × 225 / 240 = 450.
     */
    protected View initHeadView() {
        headView = View.inflate(context, R.layout.sort_app_head_view,
                null);
        headGrid = (GridView) headView.findViewById(R.id.sort_head_gd);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        int densityDpi = dm.densityDpi;
        int H = densityDpi * (headColumns * 75) / 240;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, H);
        headGrid.setLayoutParams(params);
        return headView;
    }

    /**
     * Sums each item view's measured height and halves it after adding 5, e.g. four items of 100
     * give (400 + 5) / 2 = 202; with no adapter the grid is left unchanged.
     */
    public void adjustGridHeight(GridView gridView)// 调用此方法调整gridView高度
    {
        ListAdapter adapter = gridView.getAdapter(); // 得到gridView的适配器
        if (adapter != null) {

            int height = 0; // 初始化高度
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, gridView);
                // 将全部子view的高度进行累加
                height += listItem.getMeasuredHeight();
            }
            height = (height + 5) / 2;
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    height);
            gridView.setLayoutParams(params);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Neither scroll callback changes any state.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_FLING:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only while no categories are held; loadData itself also ignores the call when a
        // load is running or both lists are present.
        if (sortList == null || sortList.size() <= 0) {
            loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
