/*
 * Shows the full list of earning tasks with loading, failure and success layouts, built on a base
 * activity that provides listData, pageIndex, handler and context. initFragment fetches the tasks
 * on a worker thread and passes a Task to the inherited handler, which sets up the adapter or the
 * error layout. A loading flag lets only one fetch run at a time. onResume reloads the list when
 * the stored user differs from the one read in onCreate; otherwise it copies app states from
 * MyApp.appStates into the cached tasks. The error button opens Wi-Fi settings when offline and
 * retries otherwise.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.UserTaskAdapter;
import com.evletix.application.MyApp;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.Task;
import com.evletix.model.ConfigInfo;
import com.evletix.model.PersonInfo;

import java.util.List;

public class UserTaskActivity extends BaseSoftActivity implements
		OnClickListener {
	private TextView netErrText;
	private Button netErrButton;
	RelativeLayout loadingLayout;
	RelativeLayout failLayout;
	RelativeLayout successLayout;
	/**
	 * Set before a fetch starts and cleared inside the Task, so calls to initFragment made in
	 * between do nothing.
	 */
	private boolean loading = false;
	private ActivityStack registry;
	private String tag = "UserTaskActivity";
	private UserTaskAdapter listAdapter = null;
	private ListView listView;
	private PersonInfo currentUser;
	private PersonInfo initialUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		registry = ActivityStack.getInstance(this);
		registry.register(tag, this);
		setContentView(R.layout.second_activity);
		initCommonTitleView(getResources().getString(
				R.string.user_maketask_title));
		// The layouts must be bound before initFragment, which makes them visible or hides them at
		// once.
		initWaitDialog();
		initFragment();
		initialUser = PreferenceHelper.getInstance(context).loadUser(context);
	}

	private void initWaitDialog() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		listView = (ListView) findViewById(R.id.new_lv);
		netErrButton = (Button) findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);
		netErrText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public void initFragment() {
		if (!loading) {
			this.loading = true;
			loadingLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					// pageIndex is reset to 0, but getListData here ignores it and always fetches
					// the whole task list.
					pageIndex = 0;
					listData = getListData(pageIndex);
					// The view changes are wrapped in a Task and sent as message 0 to the
					// inherited handler, instead of touching views from this worker thread.
					Message message = handler.obtainMessage(0, new Task() {

						@Override
						public void execute() {
							loading = false;
							loadingLayout.setVisibility(View.GONE);
							if (listData != null && listData.size() != 0) {
								successLayout.setVisibility(View.VISIBLE);
								listAdapter = new UserTaskAdapter(context,
										listData, tag);
								listView.setAdapter(listAdapter);
							} else {
								// An empty or null result is reported as "no network" when
								// offline, and as a data failure otherwise; the button label
								// matches what a tap will do.
								if (!NetworkUtil.isNetworkAvailable(context)) {
									netErrText.setText(R.string.no_network);
									netErrButton.setText("设置网络");
								} else {
									netErrText
											.setText(R.string.getdata_failure);
									netErrButton.setText("刷新");
								}
								failLayout.setVisibility(View.VISIBLE);
							}
						}
					});
					handler.sendMessage(message);
				}
			}.start();
		}
	}

	// 点击做任务按钮
	public void doTask(View view) {
		AppUtils.showToast(context, "做任务");
	}
	
	@Override
	public List<ConfigInfo> getListData(int pageIndex) {
		List<ConfigInfo> taskList = null;
		try {
			taskList = MarketApi.getInstance(context).getTaskList(context);
		} catch (Exception e) {

		}
		return taskList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from the activity registry under the same tag it used in onCreate.
		registry.unregister(tag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentUser = PreferenceHelper.getInstance(context).loadUser(context);
		// A stored user with an id that differs from the onCreate snapshot causes a full reload of
		// the list.
		if (currentUser != null 
				&& currentUser.getUserId() != null
				&& currentUser.isDifferentUser(initialUser)) {
			// 若登录信息发生变更,重新刷新任务列表
			initFragment();
		} else {
			if (listData != null && listData.size() != 0) {
				if(MyApp.appStates != null && MyApp.appStates.size()>0){
					for(int i = 0;i<listData.size();i++){
						// For each cached task whose md5 has an entry in MyApp.appStates, the
						// entry's icon URL field is copied into the task's remark.
						ConfigInfo info = (ConfigInfo) listData.get(i);
						// A task whose md5 has no entry in appStates keeps its current remark.
						if (MyApp.appStates.get(info.getMd5()) != null) {
							info.setRemark(MyApp.appStates.get(info.getMd5()).getIconUrl());
						}
					}
					if(listData != null && listAdapter != null){
						listAdapter.notifyDataSetChanged();
					}
				}
			} else {
				// No cached data means a reload; just after onCreate the loading flag turns this
				// call into a no-op while the first fetch is still running.
				initFragment();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.net_err_button:
			// Offline, the tap opens the system Wi-Fi settings; online, it retries the fetch.
			if (!NetworkUtil.isNetworkAvailable(this)) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			} else {
				initFragment();
			}
			break;
		default:
			break;
		}
	}
}
