/*
 * Base for list screens that load data in pages. Subclasses implement initFragment and override
 * getListData(index); the version here returns null. ScrollLoader records the last visible
 * position, and when scrolling stops at the end while canLoadMore is true, it starts LoadMoreTask,
 * which fetches page pageIndex+1 in the background and appends it to the adapter. The handler
 * executes any Task sent as a message object, so worker threads can hand UI work to the main
 * thread. listData, pageIndex, canLoadMore, adapter and the footer are shared between a subclass's
 * first load and these paging helpers.
 */
package com.evletix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.adapter.SoftBaseAdapter;
import com.evletix.application.MyApp;
import com.evletix.util.NetworkUtil;
import com.evletix.util.Task;

import java.util.List;

public abstract class BaseSoftActivity extends Activity {
	protected List listData;
	/**
	 * pageIndex and canLoadMore belong to each instance, so a load on one screen does not
	 * affect paging on another.
	 */
	protected int pageIndex = 0;

	public static boolean isIdle = false;
	protected TextView titleView;
	protected Dialog waitDialog;
	private Builder dialogBuilder;
	public SoftBaseAdapter adapter;
	public Context context;
	protected boolean canLoadMore = true;
	protected View footerView;
	TextView footerText;
	ProgressBar footerProgress;
	RelativeLayout.LayoutParams footerTextParams;
	RelativeLayout.LayoutParams footerProgressParams;
	protected int visibleEnd;
	/**
	 * Created with the activity on the main thread, so each Task runs there; a message with a null
	 * obj is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Task task = (Task) msg.obj;
			if (task != null) {
				task.execute();
			}
		}
	};

	public BaseSoftActivity() {
	}

	public BaseSoftActivity(int unused) {
	}

	/**
	 * Call after setContentView, since it looks up the title view by id and also builds the wait
	 * dialog.
	 */
	protected void initCommonTitleView(String titleString) {
		titleView = (TextView) this.findViewById(R.id.title_search_titleTv);
		titleView.setText(titleString);
		initWaitDialog();
	}

	private void initWaitDialog() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(null);
		dialogBuilder.setTitle(R.string.please_wait);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.waitting_layout, null);
		dialogBuilder.setView(view);
		waitDialog = dialogBuilder.create();
		waitDialog.setCanceledOnTouchOutside(false);
	}

	public void goback(View view) {
		finish();
	}

	public void gosearch(View view) {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Reports to analytics with the context field, which a subclass must assign in onCreate
		// before the first resume.
		MobclickAgent.onResume(context);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(context);
		super.onPause();
	}

	/**
	 * Appends and refreshes only when an adapter exists and the list is non-empty.
	 */
	public void notifyMy(List addlist) {
		if (adapter != null) {
			if (addlist != null && addlist.size() > 0) {
				adapter.addItems(addlist);
				adapter.notifyDataSetChanged();
			}
		}
	}

	public abstract void initFragment();

	public class ScrollLoader implements OnScrollListener {

		/**
		 * Writes the outer fields, so installing a new ScrollLoader reopens paging and replaces
		 * the adapter used by LoadMoreTask.
		 */
		public ScrollLoader(SoftBaseAdapter ad) {
			canLoadMore = true;
			adapter = ad;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_FLING:
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:

				// visibleEnd comes from onScroll and counts the footer row. With 26 data items,
				// first visible 20 and 7 rows visible, visibleEnd is 27 ≥ 26, so a load starts.
				if (visibleEnd >= adapter.getCount() && canLoadMore) {
					LoadMoreTask task = new LoadMoreTask();
					task.execute();
				}
				adapter.refreshVisible();
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleEnd = firstVisibleItem + visibleItemCount;
		}

	}

	class LoadMoreTask extends AsyncTask<Void, Void, List> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			footerView.setVisibility(View.VISIBLE);
			// Runs on the main thread before the background work, so further idle scroll events
			// cannot start a second task while this one runs.
			canLoadMore = false;
		}

		@Override
		protected List doInBackground(Void... v2) {
			return loadNextPage();
		}

		protected List loadNextPage() {
			// pageIndex changes only after a non-empty result, so a failed page is requested again
			// with the same index.
			return getListData(pageIndex + 1);
		}

		@Override
		protected void onPostExecute(List result) {
			onLoadResult(result);
		}

		protected void onLoadResult(List result) {
			super.onPostExecute(result);
			footerView.setVisibility(View.GONE);
			// On data, the page counter advances, and the boolean returned by addItems decides
			// whether paging stays open; refreshVisible is posted so it runs after this update
			// finishes.
			if (result != null && result.size() > 0) {
				pageIndex++;
				boolean addMore = adapter.addItems(result);
				if (addMore) {
					MyApp.mainHandler.post(new Runnable() {

						@Override
						public void run() {
							adapter.refreshVisible();
						}

					});

					canLoadMore = true;
				} else {
					canLoadMore = false;
				}
			} else {
				// without network, scrolling to the end may retry later
				if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
					canLoadMore = true;
				} else {
					canLoadMore = false;
				}
			}
		}
	}

	/**
	 * Inflates the footer only on the first call; later calls re-read its children and hide it
	 * again. It must exist before LoadMoreTask runs, since onPreExecute shows it.
	 */
	protected View initFooterView(Context context) {
		if (footerView == null)
			footerView = View.inflate(context, R.layout.list_loading_gif, null);
		footerText = (TextView) footerView.findViewById(R.id.tv1);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.gf_loading);
		footerTextParams = (RelativeLayout.LayoutParams) footerText
				.getLayoutParams();
		footerProgressParams = (RelativeLayout.LayoutParams) footerProgress
				.getLayoutParams();
		footerView.setVisibility(View.GONE);
		return footerView;
	}

	/**
	 * Default with no data; a subclass that does not override it sees every load as empty.
	 */
	protected List getListData(int index) {
		return null;
	}

}
