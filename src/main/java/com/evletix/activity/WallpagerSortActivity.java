/*
 * Shows a wallpaper category list in one ListView through a WallpaperPairAdapter. When enterType
 * is "F7-1", the list comes from getFindList instead. initWaitDialog only binds views and runs in
 * onCreate, before onResume calls initFragment. initFragment loads on a worker thread and posts to
 * the application's main handler to show either the failure panel or the list. The retry button
 * opens Wi-Fi settings when there is no network and otherwise loads again.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.WallpaperPairAdapter;
import com.evletix.application.MyApp;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.List;

public class WallpagerSortActivity extends BaseSoftActivity implements View.OnClickListener {
	Context activityContext;
	public int currentPage;
	public List dataList;
	private String categoryName;
	private String categoryId;
	private String selectedId;
	private String selectedName;
	private String source;
	private String position;
	String enterType;
	View footerView;
	View headerView;
	String tag = "WallpagerSortActivity";

	ListView listView;
	WallpaperPairAdapter listAdapter;
	private Button retryButton;
	private TextView errorText;
	
	RelativeLayout loadingLayout, failLayout, successLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance(this).register(tag, WallpagerSortActivity.this);
		activityContext = this;
		setContentView(R.layout.second_activity);
		if(getIntent().getStringExtra("cateName") != null){
			categoryName = getIntent().getStringExtra("cateName");
		}
		categoryId = getIntent().getStringExtra("cateId");
		selectedId = getIntent().getStringExtra("selectedId");
		selectedName = getIntent().getStringExtra("selectedName");
		source = getIntent().getStringExtra("msource");
		position = getIntent().getStringExtra("mposition");
		// A titleName extra overrides cateName for the screen title.
		if(getIntent().getStringExtra("titleName") != null){
			categoryName = getIntent().getStringExtra("titleName");
		}
		enterType = getIntent().getStringExtra("enterType");
		// A non-empty enterType replaces categoryId, which is passed on to the adapter.
		if (enterType != null && !"".equals(enterType)) {
			categoryId = enterType;
		}
		
		initWaitDialog();
		initCommonTitleView(categoryName);
	}

	@Override
	public void initFragment() {
		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		successLayout.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				dataList = getListData(currentPage);
				MyApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						if (dataList == null || dataList.size() == 0) {
							if (!NetworkUtil.isNetworkAvailable(activityContext)) {
								errorText.setText(R.string.no_network);
								retryButton.setText("设置网络");
							} else {
								errorText.setText(R.string.getdata_failure);
								retryButton.setText("刷新");
							}
							failLayout.setVisibility(View.VISIBLE);
							return;
						}
						
						successLayout.setVisibility(View.VISIBLE);
						// A new adapter is built on every successful load instead of reusing the
						// old one.
						listAdapter = new WallpaperPairAdapter(dataList, listView, 
						        activityContext, categoryName, categoryId, "33");
						listView.setAdapter(listAdapter);
				    }
				});
			}
		}.start();
	}

	@Override
	public List getListData(int pageIndex) {
		List dataList = null;
		// For "F7-1" this fetches 26 items from offset 0. An exception leaves the result null,
		// which initFragment shows as the failure panel. pageIndex is not used by either branch.
		if ("F7-1".equals(enterType)) {
			try {
				dataList = MarketApi.getInstance(WallpagerSortActivity.this).getFindList(this, enterType, "", 0, 26);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dataList = MarketApi.getInstance(activityContext).getWallPaperCateList(activityContext);
		}
		return dataList;
	}

	public void initWaitDialog() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		listView = (ListView) findViewById(R.id.new_lv);
		
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// adapter here is the inherited field, not listAdapter. With no data held, this call also
		// makes the first load.
		if (dataList != null && dataList.size() > 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			initFragment();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Intent function = new Intent("android.settings.WIFI_SETTINGS");
				startActivity(function);
			} else {
				initFragment();
			}
			break;
		}
	}

}
