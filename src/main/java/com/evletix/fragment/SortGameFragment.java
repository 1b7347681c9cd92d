/*
 * Shows a game category screen: a list of category groups with an optional grid of games as the
 * list header. loadData fetches the "A1002" game module and the "802" category list on a worker
 * thread. On the main thread it then builds the header grid and a SortAdapter, or shows the fail
 * layout, whose button opens Wi-Fi settings or retries. The header grid has a fixed height derived
 * from screen density, not from the number of games.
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

public class SortGameFragment extends BaseFragment implements OnClickListener,
        OnScrollListener {

    private static int pageWidth = 40;
    private static int columnCount = 1;
    /**
     * Public and static, so shared beyond this instance; each successful load sets it to false.
     */
    public static boolean reserved = false;

    View rootView;
    ListView listView;
    View headView;
    GridView headGrid;
    RelativeLayout loadingLayout;
    RelativeLayout failLayout;
    RelativeLayout successLayout;
    Context context;
    View unusedView;
    String TAG = "SortGameFragment";
    SortAdapter sortAdapter;
    public int scrollState;
    List<AppInfo> gameList;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context was set by onAttach, which runs before onCreate.
        rootView = View.inflate(context, R.layout.sort_activity, null);
        initViews();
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

    /**
     * Returns null when the request throws, the map is null, or it has no A1002 entry.
     */
    public List<AppInfo> loadGameList() {
        List<String> modules = new ArrayList<String>();
        modules.add("A1002");

        try {
            Map<String, List<AppInfo>> map = MarketApi.getInstance(context)
                    .getAdvertiseList(context, modules);
            if (map != null) {
                return map.get("A1002");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 请求分类列表
    public List<ItemGroup> loadSortList() {
        return MarketApi.getInstance(context).getCategoryList(
                context, "802", 0, TAG);
    }

    @Override
    public void loadData() {
        // Returns only when both lists are present; a screen that got categories but no games
        // loads again on the next call.
        if (sortList != null && sortList.size() > 0 && gameList != null
                && gameList.size() > 0) {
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
                    gameList = loadGameList();
                    sortList = loadSortList();
                    MyApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingFlag = false;
                            loadingLayout.setVisibility(View.GONE);
                            // Only the category list decides success; a missing or empty game list
                            // just hides the grid.
                            if (sortList != null && sortList.size() != 0) {
                                reserved = false;
                                successLayout.setVisibility(View.VISIBLE);

                                // A new header view is inflated on every success, but it is added
                                // to the list only once, while sortAdapter is still null, which is
                                // before the first setAdapter.
                                initHeadView();
                                if (gameList != null && gameList.size() != 0) {
                                    if (!headAdded) {
                                        if (sortAdapter == null) {
                                            listView.addHeaderView(headView);
                                        }
                                        headAdded = true;
                                    }
                                    headGrid.setVisibility(View.VISIBLE);
                                    gameGridAdapter = new AppGridAdapter(
                                            context, gameList, "A1002");
                                    headGrid.setAdapter(gameGridAdapter);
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
     * Only binds views; layout visibility is left as inflated until loadData sets it.
     */
    public void initViews() {
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) rootView.findViewById(R.id.faillay);
        successLayout = (RelativeLayout) rootView.findViewById(R.id.successlay);
        listView = (ListView) rootView.findViewById(R.id.new_lv);
        retryButton = (Button) rootView.findViewById(R.id.net_err_button);
        retryButton.setOnClickListener(this);
        errorText = (TextView) rootView.findViewById(R.id.net_err_text);
    }

    AppGridAdapter gameGridAdapter;

    /**
     * Height in pixels is densityDpi × 232 / 240 + 3, e.g. densityDpi 480 gives 464 + 3 = 467;
     * padding values are raw pixels.
     */
    protected View initHeadView() {
        headView = View.inflate(context, R.layout.sort_game_head_view,
                null);
        headGrid = (GridView) headView.findViewById(R.id.sort_head_gd);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        int densityDpi = dm.densityDpi;
        int H = densityDpi * 232 / 240 + 3;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, H);
        headGrid.setPadding(10, 5, 10, 10);
        headGrid.setLayoutParams(params);
        return headView;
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // loadData runs before super.onResume here; it reloads only while no categories are held
        // and ignores the call during a running load.
        if (sortList == null || sortList.size() <= 0) {
            loadData();
        }
        super.onResume();
    }
}
