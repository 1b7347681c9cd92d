/*
 * Lists apps for one of several list kinds chosen by intent extras, fetching the first page off
 * the main thread. onCreate copies the extras into fields, and initFragment runs getListData for
 * page 0 on a new thread and posts the result to MyApp.mainHandler, which picks an adapter and
 * shows either the list or a failure panel. While resumed, the activity is registered with
 * DownloadManager so download progress reaches notifyDownloadStatus and the adapter; onDestroy
 * unregisters it. onNewIntent finishes this instance and starts a fresh one with the extras
 * copied.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.GroupedSoftListAdapter;
import com.evletix.adapter.SoftBaseAdapter;
import com.evletix.adapter.SoftListAdapter5;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.List;
import java.util.Map;

public class AdSoftListActivity extends BaseSoftActivity implements View.OnClickListener {

	RelativeLayout loadingLayout,failLayout,successLayout;
	String titleName;
	String listName;
	private ListView listView;
	private SoftBaseAdapter softListAdapter;
	String logTag="AdSoftListActivity";
	private List<SoftItem> softList=null;
	private Button netErrButton;
	private TextView netErrText;
	String cateName="";
	String cateId="";
	/**
	 * Set and cleared only on the main thread; it stops initFragment from starting a second fetch
	 * while one is running, for example when onCreate starts a load and the following onResume
	 * still sees softList as null.
	 */
	private boolean loading = false;
	private String madSourceCode;
	private String listType = "";//2代表广告列表
	private Map<String,List> groupedSoftMap = null;
	private List<SoftItem> softItems = null;
	private List<String> keys = null;
	private Map<String,List<SoftItem>> softGroups = null;
	private List<Integer> positions = null;
	private String listFormat;
	private ActivityStack statsHelper;
	private String enterMarketType = null;
	private String templetId = null;
	private String mSource,mPosition,contentId;
	private String mallId,pageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adsoftlist_activity);
		context=this;
		statsHelper = ActivityStack.getInstance(context);
		statsHelper.register(logTag, this);
		Bundle bundle=this.getIntent().getExtras();
		// With no extras, only the views are set up; onResume later calls initFragment, which uses
		// loadingLayout.
		if (bundle==null){
			initViews();
			return;
		}
		
		listType = bundle.getString("listtype");
		if("2".equals(listType)){
			listName = bundle.getString("listname");
			madSourceCode = bundle.getString("madSourceCode");
			// For ad lists ("2") the title is listname; every other kind uses titleName and also
			// keeps the category name and id that getListData needs.
			initCommonTitleView(listName);
		}else{
			titleName = bundle.getString("titleName");
			cateName = bundle.getString("cateName");
			cateId = bundle.getString("cateId");
			initCommonTitleView(titleName);
		}
		
		listFormat = bundle.getString("listformat");
		mSource = bundle.getString("msource");
		mPosition = bundle.getString("mposition");
		contentId = bundle.getString("contentId");
		enterMarketType = bundle.getString("entermarkettype");
		templetId = bundle.getString("templetId");
		mallId = bundle.getString("mallId");
		pageId = bundle.getString("pageId");
		initViews();
		initFragment();
	}
	
	private void initViews() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		listView = (ListView) findViewById(R.id.new_lv);
		netErrButton = (Button) findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);
		netErrText = (TextView) findViewById(R.id.net_err_text);
	}

	@Override
	public List getListData(int pageIndex){
		List dataList = null;
		try {
			// A non-empty entermarkettype overrides the listType dispatch: the template call
			// returns a map, and the list stored under listType is taken. Otherwise only "2", "6"
			// and "SOFTINFO" fetch anything. Any other listType leaves dataList null, as does any
			// exception, and the caller then shows the failure panel. Every branch asks for pages
			// of 26 items.
			if(enterMarketType != null && !"".equals(enterMarketType)){
				dataList = MarketApi.getInstance(context).getPageTempletData(context, enterMarketType, listType, templetId, pageIndex, 26, "", mallId, pageId,mSource,mPosition,contentId).get(listType);
			}else{
				if("2".equals(listType)){
					dataList = MarketApi.getInstance(this).getAdAppList(this, madSourceCode, pageIndex, 26,mSource,mPosition,contentId);
				}else if ("6".equals(listType)) {
					dataList = MarketApi.getInstance(context).getCategoryAppList(context, cateId, pageIndex, 26,
							"广告分类",mSource,mPosition,contentId,"6", "");
				}else if ("SOFTINFO".equals(listType)) {
					MarketApi.getInstance(context);
					dataList = MarketApi.searchBigApps(context, cateName, pageIndex, 26, "4", "1", "","");
				}
			}
		} catch (Exception e) {
		}

		return dataList;
	}

	@Override
	public void initFragment() {
		if (!loading) {
			loading = true;
			loadingLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);

			new Thread() {
				public void run() 
				{
					// pageIndex is reset here, so every call restarts the list at the first page.
					pageIndex = 0;
					softList=getListData(pageIndex);
					MyApp.mainHandler.post(new Runnable() 
					{
						@Override
						public void run() {
							loading = false;
							loadingLayout.setVisibility(View.GONE);
							if(null!=softList&&softList.size()!=0){
								successLayout.setVisibility(View.VISIBLE);
								listView.setVisibility(View.VISIBLE);
								// List kinds "9" and "10" use the grouped adapter; "10" also
								// passes entermarkettype, mallId, templetId and pageId, in that
								// order, to its search, sort, category and filter hooks. All other
								// kinds use SoftListAdapter5.
								if("9".equals(listType) ||"10".equals(listType) ){
									softListAdapter = new GroupedSoftListAdapter(context, "3", listFormat,mSource);
									if("10".equals(listType)){
										softListAdapter.onSearchText(enterMarketType);
										softListAdapter.onSortChanged(mallId);
										softListAdapter.onCategoryChanged(templetId);
										softListAdapter.onFilterChanged(pageId);
									}
									softListAdapter.setCheckable(true);
									softListAdapter.setItems(softList);
									softListAdapter.setListView(listView);
								}else{
									softListAdapter = new SoftListAdapter5(softList,listView, AdSoftListActivity.this ,mSource, false);
								}

								// The footer is added before setAdapter, which older Android
								// releases require for ListView footers.
								listView.addFooterView(initFooterView(AdSoftListActivity.this));
								listView.setAdapter(softListAdapter);
								listView.setOnScrollListener(AdSoftListActivity.this.new ScrollLoader(softListAdapter));
							}else{
								// The failure text and button label depend on connectivity at load
								// time; onClick checks connectivity again when the button is
								// pressed.
								if (!NetworkUtil.isNetworkAvailable(context)) {
									netErrText.setText(R.string.no_network);
									netErrButton.setText("设置网络");
								} else {
									netErrText.setText(R.string.getdata_failure);
									netErrButton.setText("刷新");
								}
								failLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}.start();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.net_err_button: {
			// With no network the button opens Wi-Fi settings; with one it retries the load, and
			// initFragment ignores the retry if a load is already running.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				initFragment();
			}
		}
			break;

		default:
			break;
		}
	}

	/**
	 * A new intent restarts the activity with a rebuilt bundle. listformat, mallId and pageId are
	 * copied into it from the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The extras are read into fields before finish() because the relaunch below rebuilds its
		// bundle from them; an ad list ("2") carries madSourceCode and listname, and any other
		// kind carries titleName, cateName and cateId.
		Bundle bundle=intent.getExtras();
		listType = bundle.getString("listtype");
		if("2".equals(listType)){
			listName = bundle.getString("listname");
			madSourceCode = bundle.getString("madSourceCode");
		}else{
			titleName = bundle.getString("titleName");
			cateName = bundle.getString("cateName");
			cateId = bundle.getString("cateId");
		}
		mSource = bundle.getString("msource");
		mPosition = bundle.getString("mposition");
		contentId = bundle.getString("contentId");
		enterMarketType = bundle.getString("entermarkettype");
		templetId = bundle.getString("templetId");
		finish();
		Intent newIntent = new Intent(context, AdSoftListActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("listtype", listType);
		if("2".equals(listType)){
			mBundle.putString("madSourceCode", madSourceCode);
			mBundle.putString("listname", listName);
		}else{
			mBundle.putString("titleName", titleName);
			mBundle.putString("cateName", cateName);
			mBundle.putString("cateId", cateId);
		}
		mBundle.putString("msource", mSource);
		mBundle.putString("mposition", mPosition);
		mBundle.putString("contentId", contentId);			
		mBundle.putString("entermarkettype", enterMarketType);
		mBundle.putString("templetId", templetId);			
		mBundle.putString("listformat", bundle.getString("listformat"));
		mBundle.putString("mallId", bundle.getString("mallId"));
		mBundle.putString("pageId", bundle.getString("pageId"));
		newIntent.putExtras(mBundle);
		this.startActivity(newIntent);
	}

	/**
	 * Called with download progress while this activity is registered with DownloadManager; it
	 * does nothing until a successful load has created an adapter.
	 */
	public void notifyDownloadStatus(String action,String softId,int process){
		if(softListAdapter!=null){
			softListAdapter.updateStatus(action, softId,process);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		DownloadManager.getInstance(context).setAdSoftListActivity(this);
		// With data already shown, only a redraw is needed so rows reflect download changes made
		// elsewhere; with no data, the load is retried on each resume.
		if (softList!=null&&softList.size()>0) {
			if (softListAdapter!=null) {
				softListAdapter.notifyDataSetChanged();
			}
		} else {
			this.initFragment();
		}
		
	}

	@Override
	protected void onDestroy() {
		DownloadManager.getInstance(context).clearAdSoftListActivity();
		super.onDestroy();
	}

	
	

}
