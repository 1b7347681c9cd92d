/*
 * Shows the SoftCache entries whose isSelected flag is set, in a list backed by SoftListAdapter3.
 * onResume registers the fragment with DownloadManager and calls loadData while items is empty.
 * loadData filters the cache on a background thread and applies the result on the main thread,
 * reusing the adapter once it exists. onDestroy drops the registration, and applyFilter lets
 * callers remove one package from the shown list.
 */
package com.evletix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.SoftListAdapter3;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This is the InstalledFragment
 *
 */
@SuppressLint("ValidFragment")
public class InstalledFragment extends BaseFragment implements OnClickListener {

    String TAG = "InstalledFragment";


    // UI
    private RelativeLayout loadingLayout;
    private RelativeLayout failLayout;
    private ListView listView;
    private Button errorButton;
    private TextView errorText;

    // the context
    private Context context;

    /**
     * Set when loadData starts its thread and cleared in the posted main-thread callback, so a
     * second load is skipped while one runs.
     */
    private boolean isLoading = false;

    /**
     * the root view for this fragment
     */
    View rootView;

    SoftListAdapter3 listAdapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The root view uses the same layout as the first list screen and is inflated once; initViews
     * must follow because loadData relies on the views it looks up.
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
        super.onAttach(activity);
    }


    @Override
    public void onDestroy() {
        DownloadManager.getInstance(context).clearInstalledFragment();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Registration happens on every resume; data loads only when items is empty, otherwise the
     * existing list is only redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        DownloadManager.getInstance(context).setInstalledFragment(this);
        if (items != null && items.size() > 0) {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else {
            loadData();
        }
    }

    @Override
    public void loadData() {
        // A retry after an empty result runs again, because items is then empty.
        if (items != null && items.size() > 0) {
            return;
        }
        if (isLoading) {
            return;
        }
        isLoading = true;

        // The context is set only in onCreate (from getActivity) and not in onAttach, so if
        // onCreate had no activity this method does nothing and isLoading stays true.
        if (context != null) {
            if (loadingLayout == null) {
                initViews(rootView);
            }
            loadingLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.GONE);


            // The cache scan runs off the main thread; items is assigned there and read in the
            // posted runnable.
            new Thread() {
                @Override
                public void run() {
                    items = loadInstalledApps();
                    MyApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            loadingLayout.setVisibility(View.GONE);
                            // loadInstalledApps never returns null, so in practice this tests only
                            // whether anything was selected.
                            if (items != null && items.size() != 0) {
                                listView.setVisibility(View.VISIBLE);
                                // The adapter is created once; later loads hand it the new list
                                // and redraw.
                                if (listAdapter == null) {

                                    listAdapter = new SoftListAdapter3(context, listView);
                                    listAdapter.setItems(items);
                                    listView.setAdapter(listAdapter);
                                } else {
                                    listAdapter.setItems(items);
                                    listAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // A missing connection picks the no-network message and shows the
                                // fail layout; with a connection only the error text is made
                                // visible.
                                if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                                    errorText.setText(R.string.no_network);
                                    errorButton.setText("设置网络");
                                    failLayout.setVisibility(View.VISIBLE);
                                } else {
                                    errorText.setText("暂无应用");
                                    errorText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }.start();

        }
    }

    /**
     * Keeps only entries whose isSelected() is true, in cache order; a null cache list gives an
     * empty list, never null. For example, three cached entries with only the second selected give
     * a one-element list.
     */
    public List loadInstalledApps() {
        List<SoftItem> allSoftItems = SoftCache.getInstance(context).getSoftItemList();
        List<SoftItem> list = new ArrayList<SoftItem>();
        if (allSoftItems != null) {
            for (SoftItem item : allSoftItems) {
                if (item.isSelected()) {
                    list.add(item);
                }
            }
        }

        return list;
    }


    /**
     * Lookups go through rootView rather than the argument, so rootView must already be inflated.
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

    /**
     * Without a network the button opens Wi-Fi settings; otherwise it calls loadData, which
     * returns at once while items is non-empty.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.net_err_button:
                if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_WIFI_SETTINGS);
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
     * Removes the entry for packageName from the shown list through the adapter; before the first
     * successful load there is no adapter and the call is ignored.
     */
    public void applyFilter(String packageName) {
        if (listAdapter != null) {
            listAdapter.removeItem(packageName);
        }
    }

}
