/*
 * Hosts three list fragments in a pager with matching radio-button tabs inside a parent
 * MainActivity. On resume it sets MainActivity.marketType to "200" and relabels the tabs. The
 * parent is kept in a static field so that clearSelection can turn the parent's sliding menu on
 * only while the first page is showing. Creating the screen also starts an update check through
 * MarketApi.
 */
package com.evletix.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.fragment.FirstListFragment;
import com.evletix.fragment.MyFpAdapter;
import com.evletix.fragment.SecondListFragment;
import com.evletix.fragment.ThirdListFragment;
import com.evletix.model.AppItem;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.view.MyViewPager;

import java.util.Date;

public class RecommendActivity extends MainBaseFragmentActivity {

	/**
	 * Static, so it points at the parent of the most recently created instance.
	 */
	static MainActivity mainActivity;
	private MyFpAdapter pagerAdapter;
	AppItem mainState;

	Animation exitAnimation;

	Animation enterAnimation;

	Context context;

	public boolean initialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostContext = this;
		setContentView(R.layout.recommend_viewpager);

		context = this;

		mainActivity = (MainActivity) this.getParent();

		viewPager = (MyViewPager) findViewById(R.id.sort_vPager);

		tabGroup = (RadioGroup) findViewById(R.id.navigation);

		// 初始化Tab按钮
		initTabs(context, 3);

		// 分别为ViewPager添加3个子页面
		fragments.add(FirstListFragment.newInstance(viewPager));
		fragments.add(SecondListFragment.newInstance(viewPager));
		fragments.add(ThirdListFragment.newInstance(viewPager));

		/*
		 * 初始化ViewPager
		 */
		pagerAdapter = new MyFpAdapter(getSupportFragmentManager());

		pagerAdapter.setFragments(fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// With three pages, a limit of 3 keeps every fragment alive while the user swipes between
		// them.
		viewPager.setOffscreenPageLimit(3);

		// 初始化选中第一个按钮
		selectTab(0);
		refreshData();

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.recommend_rl);
		if (rl != null) {
			rl.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean flag = true;
					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						new Date();
						break;

					case MotionEvent.ACTION_UP:

						Date c = new Date();
						long downTime = 0L;
						long upTime = c.getTime();
						if (downTime != 0 && ((upTime - downTime) > 2000)) {
							break;
						}

					default:
						flag = false;
						break;
					}
					return flag;
				}
			});

		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	};

	@Override
	protected void onResume() {
		MobclickAgent.onResume(hostContext);
		MainActivity.marketType = "200";
		if (tabGroup != null) {
			MyApp.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					tabButton1.setText("精品推荐");
					tabButton2.setText("新品上架");
					tabButton3.setText("装机必备");
				}
			});
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Runs once, from onCreate. When offline, MarketApi only calls notifyUpdate; when online, it
	 * calls checkUpdateAndNotify instead.
	 */
	private void refreshData() {
		if (!NetworkUtil.isConnected(MyApp.getInstance())) {
			MarketApi.getInstance(MyApp.getInstance()).notifyUpdate();
		} else {
			MarketApi.getInstance(MyApp.getInstance()).checkUpdateAndNotify();
		}

	}

	@Override
	public void clearSelection() {
		if (isTabsEnabled()) {
			mainActivity.mSlidingMenu.setMenuEnabled(true);
		} else {
			mainActivity.mSlidingMenu.setMenuEnabled(false);
		}
	}

	@Override
	public boolean isTabsEnabled() {

		return viewPager.getCurrentItem() == 0;
	}
}
