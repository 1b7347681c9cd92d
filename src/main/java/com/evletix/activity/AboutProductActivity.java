/*
 * Shows the about page: a version line built from the package version name plus an optional
 * company suffix, two text entries that open bundled help and agreement pages in
 * DealandHelpActivity, and two underlined rows that open the address shown in their own text in an
 * external viewer. onCreate registers the page with ActivityStack under pageName before building
 * views, and the resume and pause hooks report each visible span to the Umeng MobclickAgent.
 */
package com.evletix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.util.ActivityStack;
import com.evletix.util.PreferenceHelper;

public class AboutProductActivity extends Activity 
{
	private TextView helpTv;

	private TextView agreementTv;

	private TextView netDetailTv;

	private TextView weiboDetailTv;

	private TextView appVersionTv;
	
	private ActivityStack statsHelper;
	
	private String pageName = "AboutProductActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_product_layout);
		statsHelper = ActivityStack.getInstance(this);
		statsHelper.register(pageName, this);
		TextView titleTv = ((TextView)findViewById(R.id.title_search_titleTv));
		titleTv.setText(getString(R.string.about_product));
		initViews();

	}

	private void initViews() {
		appVersionTv = (TextView) findViewById(R.id.app_version_tv);
		try 
		{
			PackageInfo pkinfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			// The company suffix is added with an underscore only when it is non-empty:
			// versionName "2.1" with company "abc" gives the prefix plus "2.1_abc", while a null
			// or "" company gives the prefix plus "2.1".
			String company = PreferenceHelper.getInstance(this).getAppCompany();
			if(company!= null && !"".equals(company)){
				company = "_"+company;
			} else {
				company = "";
			}
			appVersionTv.setText(getResources().getString(R.string.versionName_tv)+pkinfo.versionName+company);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// If the package lookup fails, the version text keeps whatever the layout set, and the
			// rest of initViews still runs.
			e.printStackTrace();
		}

		helpTv = (TextView) findViewById(R.id.help_tv);
		helpTv.setOnClickListener(new HelpClickListener());

		agreementTv = (TextView) findViewById(R.id.agreement_tv);
		agreementTv.setOnClickListener(new DealClickListener());

		RelativeLayout netDetailLayout = (RelativeLayout) findViewById(R.id.net_rl);
		netDetailTv = (TextView) findViewById(R.id.net_detail_tv);
		netDetailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		// The whole row is clickable, not just its text; the link opened is read from the
		// displayed text at click time, so changing that text in the layout changes the target.
		netDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(netDetailTv.getText().toString());// 将字符串转化成uri
				intent.setData(content_url);
				startActivity(intent);
			}
		});

		RelativeLayout weiboDetailLayout = (RelativeLayout) findViewById(R.id.weibo_rl);
		weiboDetailTv = (TextView) findViewById(R.id.weibo_detail_tv);
		weiboDetailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		weiboDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(weiboDetailTv.getText().toString());// 将字符串转化成uri
				intent.setData(content_url);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 关闭当前页面
	 * @param view
	 */
	public void goback(View view){
		this.finish();
	}
	
	/**
	 * 进入搜索页面
	 * @param view
	 */
	public void gosearch(View view){
		// Starts SearchActivity on top of this page, which stays in the back stack underneath.
		Intent intent = new Intent(this,SearchActivity.class);
		this.startActivity(intent);
	}
	

	/**
	 * Both listeners open DealandHelpActivity with a showurl asset path and a showtype tag; they
	 * differ only in the asset file and the tag value, deal or help.
	 */
	class DealClickListener implements View.OnClickListener {// 用户协议
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutProductActivity.this,DealandHelpActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("showurl", "file:///android_asset/android_store_deal.html");
			bundle.putString("showtype", "deal");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	class HelpClickListener implements View.OnClickListener {// 使用帮助
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutProductActivity.this,DealandHelpActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("showurl", "file:///android_asset/android_store_help.html");
			bundle.putString("showtype", "help");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		// Each onResume report is paired with the onPause report below, so the analytics library
		// can time this page.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

}
