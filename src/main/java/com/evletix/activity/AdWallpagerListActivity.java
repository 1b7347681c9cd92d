/*
 * Shows a paged list of wallpaper records for the category named in the launching intent. onCreate
 * reads the intent extras. onResume calls initFragment while no data is held. initFragment fetches
 * page 0 on a worker thread and passes a Task to the inherited handler, so the loading, failure
 * and list layouts are switched on the main thread. getListData chooses between two MarketApi
 * requests, and the base class's ScrollLoader uses the same method to fetch later pages.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.WallpaperListAdapter;
import com.evletix.model.SoftRecord;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.Task;

import java.util.List;
import java.util.Map;

public class AdWallpagerListActivity extends BaseSoftActivity implements OnClickListener {
    String tag = "AdWallpagerListActivity";

    public String msource;
    public String position;
    /**
     * Stops initFragment from starting a second fetch; it is set before the thread starts and
     * cleared only inside the posted Task.
     */
    private boolean loading = false;

    RelativeLayout loadingLayout;
    RelativeLayout failLayout;
    RelativeLayout successLayout;

    private Button retryButton;
    private ListView listView;
    private ActivityStack tracker;
    public String selectedId;
    public String selectedName;

    private TextView netErrorText;
    private String enterMarketType = null;

    private String mallId;
    private String pageId;
    private String contentId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ActivityStack.getInstance(this);
        tracker.register(tag, this);
        context = this;
        setContentView(R.layout.second_activity);
        // Each extra missing from the intent leaves its field null; the "" default of contentId is
        // replaced by the read below.
        selectedId = this.getIntent().getStringExtra("selectedId");
        selectedName = this.getIntent().getStringExtra("selectedName");
        msource = this.getIntent().getStringExtra("msource");
        position = this.getIntent().getStringExtra("mposition");
        enterMarketType = this.getIntent().getStringExtra("entermarkettype");

        mallId = this.getIntent().getStringExtra("mallId");
        pageId = this.getIntent().getStringExtra("pageId");
        contentId = this.getIntent().getStringExtra("contentId");


        // Must follow setContentView, because the title view and wait dialog are looked up in the
        // inflated layout.
        this.initCommonTitleView(selectedName);
        findViews();
    }

    private void findViews() {
        this.loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
        this.failLayout = (RelativeLayout) findViewById(R.id.faillay);

        this.successLayout = (RelativeLayout) findViewById(R.id.successlay);
        listView = (ListView) findViewById(R.id.new_lv);
        retryButton = (Button) findViewById(R.id.net_err_button);
        retryButton.setOnClickListener(this);
        netErrorText = (TextView) findViewById(R.id.net_err_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.net_err_button:

                // The retry button has two roles: offline it opens Wi-Fi settings, matching the
                // "设置网络" label set on failure; online it reruns the first-page load.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                } else {
                    initFragment();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void initFragment() {
        if (loading) {
            return;
        }
        loading = true;
        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);

        // The network request runs off the main thread; pageIndex is reset to 0 so that
        // LoadMoreTask next asks for page 1.
        new Thread() {
            public void run() {
                pageIndex = 0;
                listData = getListData(pageIndex);
                // obtainMessage stores the Task in msg.obj, which the base handler casts and
                // executes on the main thread, so all view changes below happen there.
                Message msg = handler.obtainMessage(0, new Task() {
                    public void execute() {

                        loading = false;

                        loadingLayout.setVisibility(View.GONE);
                        // A null list (any exception in getListData) and an empty list both count
                        // as failure; the message then depends on whether the device is online.
                        if (listData == null || listData.size() == 0) {
                            if (!NetworkUtil.isNetworkAvailable(context)) {
                                netErrorText.setText(R.string.no_network);
                                retryButton.setText("设置网络");
                            } else {
                                netErrorText.setText(R.string.getdata_failure);
                                retryButton.setText("刷新");
                            }
                            failLayout.setVisibility(View.VISIBLE);
                        } else {
                            successLayout.setVisibility(View.VISIBLE);
                            adapter = new WallpaperListAdapter(AdWallpagerListActivity.this, listData, msource);
                            adapter.setListView(listView);
                            // The footer is added before setAdapter; initFooterView inflates it
                            // once and hides it until LoadMoreTask shows it.
                            listView.addFooterView(initFooterView(context));
                            listView.setAdapter(adapter);
                            // Creating the ScrollLoader also sets canLoadMore to true and stores
                            // this adapter in the base class field used for paging.
                            listView.setOnScrollListener(new ScrollLoader(adapter));
                        }

                    }
                });
                handler.sendMessage(msg);
            }
        }.start();
    }


    @Override
    @SuppressWarnings("unchecked")
    public List<SoftRecord> getListData(int index) {
        List<SoftRecord> list = null;
        try {
            // A non-empty enterMarketType selects the page-template request. Its result map is
            // read under the key "7", the same string passed as the second argument. Both branches
            // request 26 records for the given page index.
            if (enterMarketType != null && !"".equals(enterMarketType)) {
                Map map = MarketApi.getInstance(context).getPageTempletData(context, enterMarketType,
                        "7", selectedId, index, 26, "", mallId,
                        pageId, msource, position, contentId);
                list = (List<SoftRecord>) map.get("7");
            } else {
                list = MarketApi.getInstance(this).getWallPaperList(context, selectedId, index, 26,
                        selectedName, msource, position, selectedId, "6", "");
            }
        } catch (Exception e) {
        }
        return list;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when nothing is loaded, so returning from Wi-Fi settings after a failure
        // retries while a filled list is kept.
        if (listData == null || listData.size() == 0) {
            initFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call made in onCreate.
        tracker.unregister(tag);
    }
}
