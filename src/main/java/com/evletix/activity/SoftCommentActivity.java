/*
 * Shows the paged comment list of the app passed in the "softItem" extra, and sends the comment
 * button either to login or to writing a comment. Each resume runs initFragment, which fetches
 * page 0 on a worker thread and posts back to the main handler to choose the loading, failure,
 * empty or list view. When the list stops scrolling at its end, a LoadMoreTask is started; it
 * fetches pageIndex + 1 and appends the page through the adapter. The scroll callbacks and that
 * task share canLoadMore, pageIndex, visibleEnd and footerView. The comment button only goes on
 * when the app's channel is a key in SoftCache's item map and a stored user has a non-empty id.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.CommentAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.SoftCache;
import com.evletix.model.ItemCache;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.FileManager;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class SoftCommentActivity extends BaseSoftActivity implements
		View.OnClickListener, android.widget.AbsListView.OnScrollListener {
	public static ItemCache selectedComment = null;
	LinearLayout emptyLayout;
	LinearLayout contentLayout;
	LinearLayout successLayout;
	private SoftItem softItem;
	RelativeLayout loadingLayout;
	RelativeLayout failLayout;
	private TextView noCommentText;
	private TextView titleText;
	ListView commentListView;
	CommentAdapter commentAdapter;

	Button commentButton;
	LinearLayout headerLayout;
	LinearLayout firstLayout;
	LinearLayout secondLayout;
	LinearLayout thirdLayout;
	LinearLayout footerLayout;
	String tag = "SoftCommentActivity";
	String position;
	Context mContext;
	/**
	 * Holds only page 0, because later pages go straight into the adapter, so the size check in
	 * onScrollStateChanged refers to the first page; null means the request failed.
	 */
	private List<ItemCache> comments;
	Button netErrButton;
	private TextView netErrText;
	/**
	 * Reloaded from PreferenceHelper on every comment-button click, so a login made in the
	 * meantime is picked up.
	 */
	private PersonInfo currentUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_comment_activity);
		mContext = this;
		Intent intent = getIntent();
		softItem = intent.getParcelableExtra("softItem");
		position = intent.getStringExtra("position");
		// initWaitDialog reads softItem for the title and the channel check, so the extra must
		// already be read; the data load itself is left to onResume.
		initWaitDialog();
	}

	@Override
	public void initFragment() {
        clearState();
       
		loadingLayout.setVisibility(View.VISIBLE);
		successLayout.setVisibility(View.GONE);
		failLayout.setVisibility(View.GONE);
		noCommentText.setVisibility(View.GONE);

		new Thread() {
			@Override
			public void run() {
				try {
					// Every full reload restarts paging at 0, so the next LoadMoreTask asks for
					// page 1.
					pageIndex=0;
					comments = getListData(pageIndex);
				} catch (Exception e) {
					FileManager.writeLog(tag+"getSoftCommentList-->", e.getMessage());
					e.printStackTrace();
				}

				// Views are touched only on the main thread, and comments is read there after the
				// worker has assigned it.
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						successLayout.setVisibility(View.VISIBLE);
						//注释（1.获取数据为空 并且 没有网络状态；2.获取数据为空 并且 网络可用）
						if (comments == null) {
							// A null result is shown as a failure; the network check only picks
							// the message and whether the button opens settings or retries (see
							// onClick).
							if (!NetworkUtil.isNetworkAvailable(mContext)) {
								netErrText.setText(R.string.no_network);
								netErrButton.setText("设置网络");
							} else {
								netErrText.setText(R.string.getdata_failure);
								netErrButton.setText("刷新");
							}
							failLayout.setVisibility(View.VISIBLE);
						} else if (comments.size() == 0) {
							successLayout.setVisibility(View.VISIBLE);
							noCommentText.setVisibility(View.VISIBLE);
							commentListView.setVisibility(View.GONE);
						} else {
							successLayout.setVisibility(View.VISIBLE);
							commentListView.setVisibility(View.VISIBLE);
							refreshAdapter();
						}
					}
				});

			}
		}.start();
	}

	private void clearState() {
	}

	private void refreshAdapter() {
		// The adapter is created once, on the first non-empty load; later reloads, such as on each
		// resume, only swap its items.
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(mContext, comments,
					commentListView, softItem, tag);
			commentListView.setAdapter(commentAdapter);
		}
		commentAdapter.setItems(comments);
		commentAdapter.notifyDataSetChanged();
	}

	@Override
	public List<ItemCache> getListData(int page) {
		List<ItemCache> list = null;
		try {
			MarketApi.getInstance(mContext);
			// Pages hold 26 comments, and the same 26 is the threshold in onScrollStateChanged for
			// deciding that more pages may exist; any exception becomes null, which callers treat
			// as a failure.
			list = MarketApi.getComments(mContext, softItem, page, 26);
		} catch (Exception e) {
			FileManager.logException(tag + "_getListData_" + "151 line", e);
			list = null;
		}
		return list;
	}

	public void initWaitDialog() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (LinearLayout) findViewById(R.id.successlay);
		titleText = (TextView) findViewById(R.id.title_search_titleTv);
		titleText.setText(softItem.getAppName());
		commentListView = (ListView) findViewById(R.id.comment_lv);
		commentListView.setOnScrollListener(this);
		// The footer is added once and kept hidden; LoadMoreTask shows it only while a page is
		// loading.
		commentListView.addFooterView(initFooterView(MyApp.getInstance()));
		footerView.setVisibility(View.GONE);
		commentButton = (Button) findViewById(R.id.comment_btn);
		commentButton.setOnClickListener(this);
		netErrButton = (Button) findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);
		netErrText = (TextView) findViewById(R.id.net_err_text);
		noCommentText = (TextView) findViewById(R.id.no_comment);
		// The button text reflects whether the channel is in SoftCache's map at creation time;
		// onClick checks the map again on each click.
		if(!SoftCache.getInstance(MyApp.getInstance()).getSoftItems().containsKey(softItem.getChannel())){
			commentButton.setText(getString(R.string.after_install_comment));
		}else{
			commentButton.setText(getString(R.string.i_comment));
		}
	}

	@Override
	public void goback(View v) {
		// Both ways of leaving, goback and onDestroy, set networkReady back to true.
		MyApp.getInstance().networkReady = true;
		finish();
	}

	@Override
	public void onDestroy() {
		MyApp.getInstance().networkReady = true;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Reloads page 0 on every resume, including the return from the settings, login or comment
		// screens this activity starts.
		initFragment();
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.net_err_button:
			// Without network the button opens Wi-Fi settings; with network it reruns the full
			// load.
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
				mContext.startActivity(intent);
			} else {
				initFragment();
			}
			break;
		case R.id.comment_btn:
			if(!SoftCache.getInstance(MyApp.getInstance()).getSoftItems().containsKey(softItem.getChannel())){
				AppUtils.showToast(mContext, "请先安装该应用后评论");
				return;
			}
			currentUser = PreferenceHelper.getInstance(MyApp.getInstance())
					.loadUser(MyApp.getInstance());	
			// A missing user, a null id or an empty id all lead to LoginActivity instead of the
			// comment screen.
			if(currentUser==null||currentUser.getUserId()==null||"".equals(currentUser.getUserId())){
				AppUtils.showToast(mContext, "请先进行登录");
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
			}else{
				Intent intent = new Intent(mContext, MyCommentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("softItem", softItem);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	class LoadMoreTask extends AsyncTask<Void, Void, List> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			footerView.setVisibility(View.VISIBLE);
			// Cleared before the request, so further idle scroll events start no second task while
			// this one runs.
			canLoadMore = false;
		}

		@Override
		protected List doInBackground(Void... params) {
			return loadNextPage(params);
		}

		@Override
		protected void onPostExecute(List result) {
			handleNextPage(result);
		}

		protected List loadNextPage(Void... params) {
			// Reads pageIndex + 1 without changing pageIndex; the counter only moves forward in
			// handleNextPage once a non-empty page arrives.
			return getListData(pageIndex + 1);
		}

		@SuppressWarnings("unchecked")
		protected void handleNextPage(List newEntries) {
			super.onPostExecute(newEntries);
			footerView.setVisibility(View.GONE);
			// Example: after page 0, a 26-item page 1 sets pageIndex to 1, so the next task asks
			// for page 2; canLoadMore then follows what addEntries returns.
			if ((newEntries != null) && (newEntries.size() > 0)) {
				pageIndex++;
				if (commentAdapter.addEntries(newEntries)) {
					canLoadMore = true;
				} else {
					canLoadMore = false;
				}
			} else {
				// If the page is empty or failed and there is no network, loading stays enabled so
				// a later scroll retries; with network it is taken as the end of the list.
				if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
					canLoadMore = true;
				} else {
					canLoadMore = false;
				}

			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index just past the last visible row; ListView's visible count includes the footer when
		// it is on screen.
		visibleEnd = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			// 正在飞速滚动时
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 停止滚动时
			if ((visibleEnd >= commentAdapter.getCount()) && (canLoadMore)
					&& (comments != null) && (comments.size() >= 26)) {
				LoadMoreTask loadTask = new LoadMoreTask();
				loadTask.execute();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// 正在触摸滚动时
			break;
		}
	}
}
