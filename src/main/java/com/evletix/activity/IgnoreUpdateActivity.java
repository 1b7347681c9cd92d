/*
 * Shows the apps held in MyApp's pendingItems list under the ignored-updates title. onCreate
 * registers with ActivityStack, stores the inherited context, looks up the views and calls
 * initFragment. initFragment shows the loading layout, reads the list on a worker thread and posts
 * to MyApp.mainHandler. On the main thread it then either attaches a ShowAppsAdapter2 or shows the
 * empty-list text.
 */
package com.evletix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.ShowAppsAdapter2;
import com.evletix.application.MyApp;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;

import java.util.List;

public class IgnoreUpdateActivity extends BaseSoftActivity implements
		OnClickListener {
	private TextView onceUpdateSizeView;
	private TextView onceUpdateView;
	private RelativeLayout onceUpdateLayout;
	private RelativeLayout successLayout;
	private RelativeLayout loadingLayout;
	private RelativeLayout failLayout;
	private TextView emptyTextView;
	private Button retryButton;
	private TextView errorTextView;
	private ListView listView;
	private ShowAppsAdapter2 ignoredAdapter;
	public static final String TAG = IgnoreUpdateActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance(this).register(TAG, this);
		context = this;
		setContentView(R.layout.manage_layout);
		initCommonTitleView(getString(R.string.ignoreupdatemanage));
		initWaitDialog();
		initFragment();
	}

	private void initWaitDialog() {
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		onceUpdateLayout = (RelativeLayout) findViewById(R.id.new_onceupdate);
		onceUpdateSizeView = (TextView) findViewById(R.id.onceupdatesize);
		onceUpdateView = (TextView) findViewById(R.id.onceupdate);
		// The one-click update button is hidden on this screen.
		onceUpdateView.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.new_lv);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		errorTextView = (TextView) findViewById(R.id.net_err_text);
		emptyTextView = (TextView) findViewById(R.id.new_load_tv);
		emptyTextView.setText("暂无忽略更新的软件");
	}

	@Override
	public void onClick(View v) {
		// No ids are handled, so the retry button registered above does nothing when tapped.
		switch (v.getId()) {
		default:
			break;
		}
	}

	List<SoftItem> softItems;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance(this).unregister(TAG);
		super.onDestroy();
	}

	@Override
	public void initFragment() {
		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		emptyTextView.setVisibility(View.GONE);
		successLayout.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				// The field gets the same list object that MyApp holds; nothing is loaded or
				// copied here.
				softItems = MyApp.getInstance().pendingItems;
				MyApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						// A null or empty list shows the empty text and leaves successLayout
						// hidden.
						if (softItems != null && softItems.size() > 0) {
							successLayout.setVisibility(View.VISIBLE);
							ignoredAdapter = new ShowAppsAdapter2(context,
									softItems, emptyTextView, successLayout);
							listView.setAdapter(ignoredAdapter);
						} else {
							emptyTextView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();

	}

}
