/*
 * Lists the gifts the logged-in user has exchanged. onResume loads the saved user through
 * PreferenceHelper, then either starts initFragment or, when there is no user id, asks the user to
 * log in. initFragment fetches one page from MarketApi on a worker thread. On the main thread it
 * then shows the failure layout, an empty message, or the list with a footer and a ScrollLoader.
 */
package com.evletix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.GiftAdapter;
import com.evletix.application.MyApp;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.model.GiftItem;
import com.evletix.model.PersonInfo;

import java.util.List;

public class MyGiftActivity extends BaseSoftActivity implements View.OnClickListener {

	private ActivityStack activityTracker; 
	private String unusedTextB;
	private String unusedTextC;
	private String unusedTextD;
	private String unusedTextE;
	private String unusedTextF;
	private String unusedTextG;
	
	private Button retryButton;//重试按钮
	private TextView errorText;//错误描述
	private TextView emptyTv;
	private PersonInfo userInfo;
	RelativeLayout loadingLayout; // 正在加载
	RelativeLayout failLayout;  // 加载失败
	RelativeLayout successLayout;  // 加载成功
	View topView,bottomView;
	ListView listView;
	GiftAdapter giftAdapter;
	Context activityContext;
	/**
	 * Null until a fetch returns; after a fetch, null means failure and an empty list means there
	 * are no gifts.
	 */
	public List<GiftItem> gifts;
	String tipText;
	/**
	 * Starts at 0 and is passed to getListData by initFragment.
	 */
	public int offset=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activityContext = this;
		this.activityTracker = ActivityStack.getInstance(this);
		activityTracker.register("MyGiftActivity", this);
		this.setContentView(R.layout.second_activity);
		this.initWaitDialog();		
	}
		
	public void initWaitDialog() {
		this.loadingLayout = (RelativeLayout) this.findViewById(R.id.loadinglay);		
		this.failLayout = (RelativeLayout) this.findViewById(R.id.faillay);
		this.successLayout=(RelativeLayout) this.findViewById(R.id.successlay);
		this.listView = (ListView) this.findViewById(R.id.new_lv);
		this.retryButton = (Button) this.findViewById(R.id.net_err_button);
		this.retryButton.setOnClickListener(this);
        this.errorText=(TextView) this.findViewById(R.id.net_err_text);
        this.initCommonTitleView("我的礼品");
		this.emptyTv = (TextView) this.findViewById(R.id.new_load_tv);
		this.emptyTv.setText("暂无礼品");
	}
	
	@Override
	public void initFragment() {
		

		// Hides every result view, including the empty message, so that a retry starts from the
		// loading state alone.
		this.loadingLayout.setVisibility(View.VISIBLE);
		this.failLayout.setVisibility(View.GONE);
		this.successLayout.setVisibility(View.GONE); 
		this.emptyTv.setVisibility(View.GONE);
		new Thread() {
			public void run() {
			   gifts= getListData(offset);													
				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						// For a null result, the network is checked at that moment to pick the
						// message: with no network the button leads to network settings, otherwise
						// it offers a refresh.
						if (gifts == null) {
							if (!NetworkUtil.isNetworkAvailable(activityContext)){
								errorText.setText(R.string.no_network);
								retryButton.setText("设置网络");
							}else{
								errorText.setText(R.string.getdata_failure);
								retryButton.setText("刷新");
							}
												
							failLayout.setVisibility(View.VISIBLE);
						} else if (gifts.size() == 0) {
							
							emptyTv.setVisibility(View.VISIBLE);
							
						}  else {							
							successLayout.setVisibility(View.VISIBLE);
							// The adapter, the footer and the scroll listener are attached on a
							// non-empty load; onResume starts that load only while no gifts are
							// held.
							giftAdapter= new GiftAdapter(
									activityContext, gifts, listView);
							listView.addFooterView(initFooterView(MyApp
	                                .getInstance()));	
							listView.setAdapter(giftAdapter);							
							listView.setOnScrollListener(new ScrollLoader(
									giftAdapter));
					       						
						}
					}
				});
			}
		}.start();	
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// With no network, the retry button opens Wi-Fi settings; with a network, it reloads.
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				this.startActivity(intent);
			} else {
				this.initFragment();
			}
			break;
		}
	}
	
	@Override
	public List<GiftItem> getListData(int offset){
		// Requests a page of 26 gifts starting at offset.
		return  MarketApi.getInstance(activityContext).getExchangeGiftList(activityContext, offset, 26, null);
	}
	// 登录提示
	public void showLoginDialog() {
		// Builds a two-button dialog: confirming opens LoginActivity, and cancelling only closes
		// the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setMessage("您尚未登录，请先登录！");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(activityContext,LoginActivity.class);
				activityContext.startActivity(intent);

			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog logon = builder.create();
		logon.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Loads only while no gifts are held; once a list is shown, resuming just redraws it.
		if(this.gifts==null || this.gifts.size()<=0){
			PersonInfo info = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
			// A user counts as logged in only with a non-null, non-empty user id; otherwise the
			// login dialog appears on each resume until gifts are loaded.
			if (info != null && info.getUserId() != null && !"".equals(info.getUserId())) {
				this.initFragment();
			}else{
				showLoginDialog();
			}
			
		}else if(this.giftAdapter!=null){
			this.giftAdapter.notifyDataSetChanged();
		}


	}
}
