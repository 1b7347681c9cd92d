/*
 * Hosts two swipeable fragment pages, games first and apps second, linked to a tab group, inside a
 * parent MainActivity whose sliding menu it switches. It registers itself in ActivityStack under
 * its tag on create and unregisters on destroy.
 */
package com.evletix.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.evletix.R;
import com.evletix.fragment.MyFpAdapter;
import com.evletix.fragment.SortAppFragment;
import com.evletix.fragment.SortGameFragment;
import com.evletix.util.ActivityStack;
import com.evletix.view.MyViewPager;

public class SortActivity extends MainBaseFragmentActivity {
	MainActivity mainActivity;
	Context context;
	private ActivityStack tracker;
	private MyFpAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "SortActivity";
		tracker = ActivityStack.getInstance(this);
		tracker.register(tag, this);
		setContentView(R.layout.sort_viewpager);
		context = this;
		// getParent must be a MainActivity, because clearSelection uses its sliding menu.
		mainActivity = (MainActivity) getParent();
		viewPager = (MyViewPager) findViewById(R.id.sort_vPager);
		tabGroup = (RadioGroup) findViewById(R.id.navigation);
		initTabs(SortActivity.this, 2);
		fragments.add(new SortGameFragment());
		fragments.add(new SortAppFragment());
		pagerAdapter = new MyFpAdapter(getSupportFragmentManager());
		pagerAdapter.setFragments(fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// A limit of 2 keeps both pages alive while switching between them.
		viewPager.setOffscreenPageLimit(2);
		selectTab(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		tag = "SortActivity";
		// Set on every resume, so the shared static matches this screen each time it comes back to
		// the front.
		MainActivity.marketType = "300";
	}

	@Override
	protected void onDestroy() {
		tracker.unregister(tag);
		super.onDestroy();
	}

	@Override
	public void clearSelection() {
		// The sliding menu stays usable only while the first page is shown.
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
