/*
 * Shows the user's coin count and a list of gold flow records, and reloads page 0 each time the
 * screen resumes. The fetch runs on a background thread, and the result returns as a Task in a
 * handler message. isLoading blocks overlapping loads until that Task runs. The coin count comes
 * from the stored user in PreferenceHelper, not from the fetched list, so it is shown even when
 * the list is empty or the fetch failed.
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
import com.evletix.adapter.GoldLogAdapter;
import com.evletix.model.ServerAddress;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.Task;

import java.util.List;

/**
 * 用户积分
 * 
 */
public class UserGoldActivity extends BaseSoftActivity implements View.OnClickListener{

	private TextView loadingText;
	RelativeLayout loadingLayout,failLayout,contentLayout;
	private ListView listView; // 下方listView
	private Button retryButton; // 失败重新获取数据按钮
	private TextView netErrText; // 网络不可用
	private TextView coinNumText;// 积分数

	private ActivityStack messageCenter;
	private boolean isLoading = false; // 正在载入数据标识

	private String tag = "UserGoldActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		messageCenter = ActivityStack.getInstance(this);
		messageCenter.register(tag, this);
		setContentView(R.layout.user_gold_layout);
		initCommonTitleView(getResources().getString(R.string.user_coin_tv));
		// No load starts here; onResume, which follows onCreate, starts every load.
		initWaitDialog();
	}

	private void initWaitDialog() {
		loadingLayout=(RelativeLayout) findViewById(R.id.loadinglay);
		failLayout=(RelativeLayout) findViewById(R.id.faillay);
		contentLayout=(RelativeLayout) findViewById(R.id.gold_show_rl);
		listView = (ListView) findViewById(R.id.new_lv);
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		netErrText = (TextView) findViewById(R.id.net_err_text);
		coinNumText = (TextView) findViewById(R.id.user_coinnum_tv);
		loadingText=(TextView) findViewById(R.id.new_load_tv);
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
			contentLayout.setVisibility(View.GONE);
			// The list and empty text are hidden along with the content, because a reload may
			// follow an earlier result that showed them.
			listView.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					pageIndex = 0;
					listData = getListData(pageIndex);
					Message msg = handler.obtainMessage(0, new Task() {
						@Override
						public void execute() {
							//关闭等待对话框
							isLoading = false;
							contentLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
							coinNumText.setText(PreferenceHelper.getInstance(context).loadUser(context).getCoinNum());
							// Empty or null data splits on network state: offline shows the
							// failure layout with a settings button, while online shows the
							// no-records text instead. A fetch error while online, which
							// getListData turns into null, therefore also appears as no records.
							if (listData == null || listData.size() == 0) {
								if (!NetworkUtil.isNetworkAvailable(context)) {
									netErrText.setText(R.string.no_network);
									retryButton.setText("设置网络");
									failLayout.setVisibility(View.VISIBLE);
									loadingText.setVisibility(View.GONE);
								} else {
									loadingText.setText(getResources().getString(R.string.no_golddetail));
									failLayout.setVisibility(View.GONE);
									loadingText.setVisibility(View.VISIBLE);
								}
								return;
							} else {
								//获取到数据
								contentLayout.setVisibility(View.VISIBLE);
								listView.setVisibility(View.VISIBLE);
								// Each successful load builds a new adapter and scroll listener,
								// replacing the ones from the previous load.
								adapter = new GoldLogAdapter(context, listData);
								adapter.setListView(listView);
								// The footer is added once, before setAdapter. onResume reloads
								// each time, so later loads keep the footer already there.
								if (listView.getFooterViewsCount() == 0) {
									listView.addFooterView(initFooterView(context));
								}
								listView.setAdapter(adapter);
								listView.setOnScrollListener(new ScrollLoader(adapter));
							}
						}
					});
					handler.sendMessage(msg);
				}
			}.start();

		}

	}
	
	/**
	 * 跳转到任务界面
	 */
	public void doTask(View v) {
		Intent intent = new Intent(this, UserTaskActivity.class);
		startActivity(intent);
	}

	@Override
	public List<ServerAddress> getListData(int pageIndex) {
		List<ServerAddress> listdata = null;
		try {
			// The exception is printed and null is returned, which the Task handles like an empty
			// list.
			listdata = MarketApi.getInstance(this).getGoldFlows(context,
					pageIndex, 26);

		} catch (Exception e) {
			e.printStackTrace();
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
		// Reloads on every return, for example after doTask has opened UserTaskActivity; if a load
		// is still running, isLoading drops the call.
		initFragment();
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
