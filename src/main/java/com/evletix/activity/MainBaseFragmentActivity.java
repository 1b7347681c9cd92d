/*
 * Base for fragment screens with up to five radio-button tabs kept in step with a ViewPager.
 * initTabs must run after the content view is set, since it looks up the group and buttons that
 * selectTab and onClick use. A subclass must also set viewPager, with a MyFpAdapter, before paging
 * starts. A tab click maps its view id to an index and calls selectTab, which checks the button
 * and moves the pager. A swipe calls clearSelection and selectTab, then asks that page's fragment
 * to load its data.
 */
package com.evletix.activity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.fragment.BaseFragment;
import com.evletix.fragment.MyFpAdapter;

import java.util.ArrayList;

/**
 * 带5个Tab可变的Activity的基类
 */
public abstract class MainBaseFragmentActivity extends FragmentActivity
		implements ViewPager.OnPageChangeListener, View.OnClickListener {
	protected Context hostContext;
	public ListView menuList;

	// 可以有多个Fragment
	public ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
	public ViewPager viewPager;
	public RadioGroup tabGroup;
	public RadioButton tabButton1;
	public RadioButton tabButton2;
	// 第3个Tab不一定有
	public RadioButton tabButton3;
	// 第4个Tab不一定有
	public RadioButton tabButton4;
	// 第5个Tab不一定有
	public RadioButton tabButton5;
	public String[] titles = null;
	public String tag;

	public abstract void clearSelection();

	/**
	 * 初始化顶部tab
	 */
	protected void initTabs(Context context, int tabCount) {
		hostContext = context;
		tabGroup = (RadioGroup) findViewById(R.id.navigation);
		tabButton1 = (RadioButton) findViewById(R.id.neck_title1);
		tabButton2 = (RadioButton) findViewById(R.id.neck_title2);
		tabButton3 = (RadioButton) findViewById(R.id.neck_title3);
		// Buttons 4 and 5 are looked up only for counts above 3 and 4, so they stay null on
		// smaller tab bars.
		if (tabCount > 3) {
			tabButton4 = (RadioButton) findViewById(R.id.neck_title4);
		}
		if (tabCount > 4) {
			tabButton5 = (RadioButton) findViewById(R.id.neck_title5);
		}
		// A count of 0 or 1 hides the whole group. A count of 2 shows the first two buttons. A
		// count of 3 or more shows three, plus the fourth and fifth when the count is above 3 and
		// 4.
		if (tabCount == 0) {
			tabGroup.setVisibility(View.GONE);
		} else if (tabCount == 1) {
			tabButton1.setOnClickListener(null);
			tabButton2.setOnClickListener(null);
			tabButton3.setOnClickListener(null);
			tabGroup.setVisibility(View.GONE);
			tabButton1.setVisibility(View.GONE);
			tabButton2.setVisibility(View.GONE);
			tabButton3.setVisibility(View.GONE);
		} else if (tabCount == 2) {
			tabButton1.setOnClickListener(this);
			tabButton2.setOnClickListener(this);
			tabButton3.setOnClickListener(null);
			tabGroup.setVisibility(View.VISIBLE);
			tabButton1.setVisibility(View.VISIBLE);
			tabButton2.setVisibility(View.VISIBLE);
			tabButton3.setVisibility(View.GONE);
		} else {
			tabButton1.setOnClickListener(this);
			tabButton2.setOnClickListener(this);
			tabButton3.setOnClickListener(this);
			tabGroup.setVisibility(View.VISIBLE);
			tabButton1.setVisibility(View.VISIBLE);
			tabButton2.setVisibility(View.VISIBLE);
			tabButton3.setVisibility(View.VISIBLE);
			if (tabCount > 3) {
				tabButton4.setOnClickListener(this);
				tabButton4.setVisibility(View.VISIBLE);
			}
			if (tabCount > 4) {
				tabButton5.setOnClickListener(this);
				tabButton5.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int index) {
		this.clearSelection();
		this.selectTab(index);
		// The pager's adapter is assumed to be a MyFpAdapter. The static loading flag is set
		// before that page's fragment is asked to load.
		MyFpAdapter myFpAdapter = (MyFpAdapter) viewPager.getAdapter();
		BaseFragment baseFragment = (BaseFragment) myFpAdapter.getItem(index);
		if (baseFragment != null) {
			BaseFragment.loading = true;
			baseFragment.loadData();
		}
	}

	public int getTabViewId(int i) {
		int viewId = R.id.neck_title1;
		// Indexes 0 to 4 map to the five tab ids. Any other index falls back to the first tab's
		// id.
		switch (i) {
		case 0:
			viewId = R.id.neck_title1;
			break;
		case 1:
			viewId = R.id.neck_title2;
			break;
		case 2:
			viewId = R.id.neck_title3;
			break;
		case 3:
			viewId = R.id.neck_title4;
			break;
		case 4:
			viewId = R.id.neck_title5;
			break;
		}
		return viewId;
	}

	public void selectTab(int i) {
		// Index 5 checks the first tab, through the fallback in getTabViewId, while the pager
		// moves to item 5. Any index outside 0 to 5 does nothing.
		switch (i) {
		case 0:
			tabGroup.check(getTabViewId(i));
			viewPager.setCurrentItem(i);
			break;
		case 1:
			tabGroup.check(getTabViewId(i));
			viewPager.setCurrentItem(i);
			break;
		case 2:
			tabGroup.check(getTabViewId(i));
			viewPager.setCurrentItem(i);
			break;
		case 3:
			tabGroup.check(getTabViewId(i));
			viewPager.setCurrentItem(i);
			break;
		case 4:
			tabGroup.check(getTabViewId(i));
			viewPager.setCurrentItem(i);
			break;
		case 5:
			tabGroup.check(getTabViewId(i));
			viewPager.setCurrentItem(i);
			break;
		}
	}

	@Override
	public void onClick(View v) {

		// Each tab's view id maps to its zero-based page index.
		switch (v.getId()) {
		case R.id.neck_title1:
			selectTab(0);
			break;
		case R.id.neck_title2:
			selectTab(1);
			break;
		case R.id.neck_title3:
			selectTab(2);
			break;
		case R.id.neck_title4:
			selectTab(3);
			break;
		case R.id.neck_title5:
			selectTab(4);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session is opened and closed in step with the activity's resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public abstract boolean isTabsEnabled();

}
