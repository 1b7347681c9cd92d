/*
 * Shows a single list of items fetched for the enterType and content extras, with a loading panel,
 * a failure panel with a retry button, and the list itself. initFragment starts a worker thread
 * only when nothing is loaded and no load is running; it calls getListData for page 0 and posts
 * the result to the main thread, where a FindListAdapter is attached. A footer and a ScrollLoader
 * are added only for four enterType values. onResume registers the activity with DownloadManager
 * and reloads when the list is empty.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.FindListAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.Date;
import java.util.List;

public class SpecialActivity extends BaseSoftActivity implements View.OnClickListener {

	private RelativeLayout loadingLayout;
	private ListView listView;
	private RelativeLayout failLayout;
	private Button retryButton;
	private TextView errorText;
	private RelativeLayout emptyLayout;
	private RelativeLayout titleLayout;
	/**
	 * Set when a load starts and cleared on the main thread when it ends; it stops onCreate and
	 * onResume, which both call initFragment, from starting two threads.
	 */
	private boolean loading = false;
	private ActivityStack pageHelper;
	private String tag = "SpecialActivity";
	private View headerView;
	String titleName = "";
	String enterType = "";
	String content = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		pageHelper = ActivityStack.getInstance(this);
		pageHelper.register(tag, this);
		setContentView(R.layout.fragment_first_layout);
		context = this;
		Intent intent = getIntent();
		titleName = intent.getStringExtra("titleName");
		enterType = intent.getStringExtra("enterType");
		content = intent.getStringExtra("content");
		initCommonTitleView(titleName);
		initWaitDialog();
		// The first load starts here; the onResume that follows starts no second thread because
		// loading is already true.
		initFragment();
		final RelativeLayout rL = (RelativeLayout) findViewById(R.id.special_rl);
		if (rL != null) {
			rL.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean res = false;
					Date _FirstTouch = null;
					switch (event.getAction()) {
					// Returning true for ACTION_DOWN makes the view keep receiving the rest of the
					// gesture; other actions return false.
					case MotionEvent.ACTION_DOWN:
						_FirstTouch = new Date();
						res = true;
						break;
					case MotionEvent.ACTION_UP:
						Date _SecondTouch = new Date();
						if (_SecondTouch != null && _FirstTouch != null) {
							if (_SecondTouch.getTime() - _FirstTouch.getTime() > 2000) {
								// a long press is not handled
							}
						}
						break;
					default:
						break;
					}
					return res;
				}
			});
		}
	}

	private void initWaitDialog() {
		titleLayout = (RelativeLayout) findViewById(R.id.main_title_lay);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		listView = (ListView) findViewById(R.id.mainlist_lv);
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.net_err_text);
		titleLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void initFragment() {
		if (listData == null || listData.size() <= 0) {
			if (!loading) {
				loading = true;
				loadingLayout.setVisibility(View.VISIBLE);
				failLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				new Thread() {
					public void run() {
						// Resets the base class page counter so that the first page is requested.
						pageIndex = 0;
						listData = getListData(pageIndex);
						MyApp.mainHandler.post(new Runnable() {
							public void run() {
								loading = false;
								loadingLayout.setVisibility(View.GONE);
								// A null or empty result shows the failure panel, with text chosen
								// by whether the network is reachable; the list stays hidden.
								if (listData == null || listData.size() == 0) {
									/* 网络不可用的时候显示的内容 */
									if (!NetworkUtil.isNetworkAvailable(MyApp
											.getInstance())) {
										errorText.setText(R.string.no_network);
										retryButton.setText("设置网络");
									} else {
										errorText
												.setText(R.string.getdata_failure);
										retryButton.setText("刷新");
									}
									failLayout.setVisibility(View.VISIBLE);
									return;
								} else {
									listView.setVisibility(View.VISIBLE);
									adapter = new FindListAdapter(context,
											listData, "13", enterType);
									((FindListAdapter) adapter)
											.setListView(listView);
									// Only these four entry types get a footer and a scroll
									// listener; other lists get neither.
									if ("F5-2".equals(enterType)
											|| "F3-2".equals(enterType)
											|| "F7-2".equals(enterType)
											|| "F2-1".equals(enterType)) {
										listView.addFooterView(initFooterView(MyApp
												.getInstance()));
										listView.setOnScrollListener(new ScrollLoader(
												adapter));
									}
									listView.setAdapter(adapter);
								}
							}
						});

					}
				}.start();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List getListData(int pageIndex) {
		List list = null;
		try {

			// F2-1, a null enterType or an empty one loads the special list; any other type loads
			// the find list with the content extra. Both ask for 26 items per page, and any
			// exception leaves the result null.
			if ("F2-1".equals(enterType)
					|| enterType == null || ("").equals(enterType))
				list = MarketApi.getInstance(context).fetchSpecialList(context,
						pageIndex, 26);
			else {
				list = MarketApi.getInstance(this).getFindList(this, enterType,
						content, pageIndex, 26);
			}

		} catch (Exception e) {
			// a failed request is treated as no data
		}
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		DownloadManager.getInstance(context).setSpecialActivity(this);
		MainActivity.marketType = "400";
		if (listData != null && listData.size() > 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			initFragment();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DownloadManager.getInstance(context).clearSpecialActivity();
		super.onDestroy();
	}

	/**
	 * Does nothing until a successful load has created the adapter.
	 */
	public void updateItem(String pkgName, String status, int type) {
		if (adapter != null) {
			adapter.updateStatus(pkgName, status, type);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// Without a network the button opens Wi-Fi settings; otherwise it retries, which
			// initFragment ignores if a list is already shown or a load is running.
			boolean networkAvailable = NetworkUtil.isNetworkAvailable(MyApp
					.getInstance());
			if (!networkAvailable) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
				break;
			}
			initFragment();
			break;

		default:
			break;
		}
	}

}
