/*
 * Shows the user's exchange records. Page 0 is fetched on a background thread and shown through an
 * ExchangeAdapter, with a footer and a ScrollLoader for later pages. The result returns as a Task
 * in a handler message, and isLoading keeps another load from starting until that Task runs. A
 * failed or empty fetch shows a failure layout whose button opens Wi-Fi settings when offline and
 * reloads otherwise.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.ExchangeAdapter;
import com.evletix.application.MyApp;
import com.evletix.model.UserInfo;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.Task;

import java.util.List;

/**
 * 用户兑换
 * 
 */
public class UserExchangeActivity extends BaseSoftActivity implements View.OnClickListener{

	RelativeLayout loadingLayout,failLayout,successLayout;
	private ListView listView; // 下方listView
	private Button retryButton; // 失败重新获取数据按钮
	private TextView netErrText; // 网络不可用

	private ActivityStack messageCenter;
	private boolean isLoading = false; // 正在载入数据标识

	private String tag = "UserExchangeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		messageCenter = ActivityStack.getInstance(this);
		messageCenter.register(tag, this);
		setContentView(R.layout.second_activity);
		initCommonTitleView(getResources().getString(R.string.user_exchange_tv));
		// initWaitDialog only binds views; it must come before initFragment, which changes their
		// visibility.
		initWaitDialog();
		initFragment();
	}

	private void initWaitDialog() {
		loadingLayout=(RelativeLayout) findViewById(R.id.loadinglay);
		failLayout=(RelativeLayout) findViewById(R.id.faillay);
		successLayout=(RelativeLayout) findViewById(R.id.successlay);
		listView = (ListView) findViewById(R.id.new_lv);
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		netErrText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public void initFragment() {
		/**
		 * 防止多次读取列表数据
		 */
		if (!isLoading) {
			isLoading = true;
			// 开启等待对话框
			loadingLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					// pageIndex and listData are inherited fields, written on this thread and read
					// later inside the Task.
					pageIndex = 0;
					listData = getListData(pageIndex);
					Message msg = handler.obtainMessage(0, new Task() {
						@Override
						public void execute() {
							//关闭等待对话框
							isLoading = false;
							loadingLayout.setVisibility(View.GONE);
							// getListData returns null on any exception, so errors and empty pages
							// both reach this branch; the message and button text differ only by
							// whether a network is available.
							if (listData == null || listData.size() == 0) {
								if (!NetworkUtil.isNetworkAvailable(context)) {
									netErrText.setText(R.string.no_network);
									retryButton.setText("设置网络");
								} else {
									netErrText.setText(R.string.getdata_failure);
									retryButton.setText("刷新");// 重新获取数据
								}
								failLayout.setVisibility(View.VISIBLE);
								return;
							} else {
								//获取到数据
								successLayout.setVisibility(View.VISIBLE);
								adapter = new ExchangeAdapter(context, listData,tag);
								adapter.setListView(listView);
								listView.setAdapter(adapter);
								listView.addFooterView(initFooterView(MyApp.getInstance()));
								listView.setOnScrollListener(new ScrollLoader(adapter));
							}
						}
					});
					handler.sendMessage(msg);
				}
			}.start();

		}

	}

	@Override
	public List<UserInfo> getListData(int pageIndex) {
		List<UserInfo> listdata = null;
		try {
			// Any exception is swallowed, and the caller gets null, the same as no data.
			listdata = MarketApi.getInstance(context).getExchangeList(context,
					pageIndex, 26);

		} catch (Exception e) {
		}
		return listdata;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageCenter.unregister(tag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, which has already started a load; while that load runs,
		// isLoading makes this call do nothing. Later resumes reload only if no data was got.
		if(listData==null || listData.size()==0){
			initFragment();
		}else if(adapter!=null) {
			// 页面返回时刷新列表
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			} else {
				initFragment();
			}
			break;

		default: 
			break;
		}

	}
}
