/*
 * Hosts two tab pages, installed apps and system apps, in a ViewPager with a RadioGroup tab bar.
 * It relies on fields from MainBaseFragmentActivity: viewPager, tabGroup, the tab buttons and the
 * fragments list. These must be assigned before initTabs and selectTab run.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.fragment.InstalledFragment;
import com.evletix.fragment.MyFpAdapter;
import com.evletix.fragment.SysInstalledFragment;
import com.evletix.util.ActivityStack;
import com.evletix.view.MyViewPager;

public class InstalledManagerActivity extends MainBaseFragmentActivity{
	public static final String TAG = InstalledManagerActivity.class.getSimpleName();
	private MyFpAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.neck_twoframent_layout);
		ActivityStack.getInstance(this).register(TAG, this);
		hostContext = this;
		
		TextView titleView = (TextView) findViewById(R.id.title_search_titleTv);
		titleView.setText(R.string.installedmanage);

		viewPager = (MyViewPager) findViewById(R.id.sort_vPager);
		tabGroup = (RadioGroup) findViewById(R.id.navigation);
		// initTabs runs only after viewPager and tabGroup are assigned, and the tab labels can
		// only be set once it has created the buttons.
		initTabs(this, 2);

		tabButton1.setText(R.string.soft_installed_text);
		tabButton2.setText(R.string.system_app_sort);

		// The order of the fragments matches the tab order: page 0 is the installed list and page
		// 1 is the system list.
		fragments.add(new InstalledFragment());
		fragments.add(new SysInstalledFragment());

		pagerAdapter = new MyFpAdapter(getSupportFragmentManager());
		pagerAdapter.setFragments(fragments);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// A limit of 2 keeps both pages alive, so switching tabs does not recreate them.
		viewPager.setOffscreenPageLimit(2);
		// The first tab is selected on open.
		selectTab(0);
	}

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
	public boolean isTabsEnabled() {
		return false;
	}

	@Override
	public void clearSelection() {
	}

	public void goback(View v) {
		finish();
	}

	public void gosearch(View v) {
		Intent searchIntent = new Intent(InstalledManagerActivity.this,
				SearchActivity.class);
		startActivity(searchIntent);

	}
}
