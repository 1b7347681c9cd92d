/*
 * Shows a paged, grouped app list whose sections come from a category map that MarketApi returns,
 * with sort and filter keys fixed at construction. loadData calls loadCategoryPage for page 0 on a
 * background thread, which fills the header groups, the main items and the code1501 list. Then, on
 * the main thread, it picks the current category, builds the header from the ViewPager, and
 * attaches a GroupedSoftListAdapter, a scroll listener and a loading footer. loadPage fetches
 * later pages of 26 items for the current category. The fragment registers with MarketApi between
 * resume and pause, and with DownloadManager between resume and destroy.
 */
package com.evletix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.GroupedSoftListAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.util.EventCodes;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.model.AppInfo;
import com.evletix.model.TextCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class ThirdListFragment extends BaseFragment implements View.OnClickListener{
	String TAG = "ThirdListFragment";
	View rootView;
    private Context context;
    private RelativeLayout loadingLayout;
    private RelativeLayout failLayout;
    private ListView listView;
    private TextView netErrText;
    private Button netErrButton;
    private boolean isLoading = false;
    /**
     * Static, so every instance shares one pager, and each call to newInstance replaces it.
     */
    private static ViewPager viewPager;
    String sourceId;
    String typeId;
	private View headerView;

	/**
	 * sourceId comes from MyApp.defaultUpdateType and typeId is fixed at "34"; both are passed to
	 * every MarketApi request and to the adapter as its sort and filter keys.
	 */
	public ThirdListFragment()
	{
		MyApp.getInstance();
		sourceId = MyApp.defaultUpdateType;
	    typeId = "34";
	}
	
	private GroupedSoftListAdapter groupedAdapter;
	/**
	 * Header sections keyed by code1001, code1101 and code1002, rebuilt from each category map.
	 */
	private Map<String, List<AppInfo>> groupedItems = null;
	/**
	 * The raw map from the last category request; splitCategories always reads this field.
	 */
	private Map<String, List> categoryMap=null;
	private List<String> categoryKeys=null;
	private Map<String, List<TextCache>> groupedMap=null;
	private List<Integer> firstIds=null;
	private List<Integer> secondIds=null;
	/**
	 * Set after each load by the category checks in loadData; loadPage uses it to choose which
	 * list to fetch, and it stays empty when none of the checked codes are present.
	 */
	private String currentCategory="";
	/**
	 * Holds the code1501 list from the category map.
	 */
	private List<AppInfo> itemList=null;
	
	/**
	 * The pager is stored in the static field instead of on the new instance.
	 */
	public static ThirdListFragment newInstance(ViewPager pager)
	{
		ThirdListFragment tf = new ThirdListFragment();
		viewPager = pager;
		return tf;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this.getActivity();
        if(rootView == null) {
            rootView = View.inflate(context, R.layout.fragment_first_layout, null);
        }
        bindViews(rootView);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so context is available even before onCreate replaces it
        // with getActivity.
        context = activity;
    }
    
    @Override
    public void onDestroy() {
    	DownloadManager.getInstance(context).clearThirdListFragment();
    	// the static pager would otherwise keep the closed screen's views
    	viewPager = null;
    	super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
    	// Unregisters on pause, so MarketApi holds this fragment only while it is resumed.
    	MarketApi.getInstance(MyApp.getInstance()).clearThirdListFragment();
    	super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        MarketApi.getInstance(MyApp.getInstance()).setThirdListFragment(this);
        DownloadManager.getInstance(context).setThirdListFragment(this);
        
        // When items exist, a resume only notifies the adapter, which is null until a load has
        // succeeded.
        if(items != null && items.size() > 0){
        	if(groupedAdapter != null) groupedAdapter.notifyDataSetChanged();
        } else {
            // A load still in progress keeps the flag set, so no second load starts here.
            loadData();
        }        
    }

    @Override
    public void loadData() {
    	// The guard reloads when either categoryMap or items is empty.
    	if((categoryMap == null || categoryMap.size() <= 0 || items == null || items.size() <= 0) && !isLoading) {
            isLoading = true;
            if(context == null) context = getActivity();
            if(context != null) {
            if (context != null) {
                if (rootView == null) {
                    rootView = View.inflate(context, R.layout.fragment_first_layout, null);
                }
                if (loadingLayout == null) {
                    bindViews(rootView);
                }
                loadingLayout.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);

                new Thread() {
                    public void run() {
                        // page is inherited; it is reset so the category request always starts at
                        // the first page.
                        page = 0;
                        loadCategoryPage(page);
                        
                        MyApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                loadingLayout.setVisibility(View.GONE);
                                
                                // Each later check overrides the earlier ones, so the priority is
                                // code1501, then code1203, code1202 and code1201; a map with
                                // code1201 and code1202 ends with code1202.
                                if(categoryMap != null)
                                {
                                	if(categoryMap.containsKey(EventCodes.code1201))
                                    {                              		
                                    	currentCategory = EventCodes.code1201;
                                    }
                                	
                                	if(categoryMap.containsKey(EventCodes.code1202))
                                	{	
                                		currentCategory = EventCodes.code1202;
                                	}
                                	
                                	if(categoryMap.containsKey(EventCodes.code1203))
                                	{	
                                		currentCategory = EventCodes.code1203;
                                	}
                                	
                                	if(categoryMap.containsKey(EventCodes.code1501))
                                	{	
                                		currentCategory = EventCodes.code1501;
                                	}
                                }
                                
                                // The failure text and button label depend on the network, and
                                // onClick chooses the button's action by the same check.
                                if (items == null || items.size() == 0) {
                                    if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
                                        netErrText.setText(R.string.no_network);
                                        netErrButton.setText("设置网络");
                                    } else {
                                        netErrText.setText(R.string.getdata_failure);
                                        netErrButton.setText("刷新");
                                    }
                                    failLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // The header is rebuilt only when header groups were parsed;
                                    // without them headerView keeps its previous value.
                                    if(groupedItems != null)
                                        headerView = createHeaderView(context, groupedItems, viewPager, sourceId, typeId);
                                    listView.setVisibility(View.VISIBLE);
                                    // The header is added before setAdapter, which older Android
                                    // versions require; this branch adds a header and a footer on
                                    // each successful load.
                                    listView.addHeaderView(headerView);
                                    // A new adapter is created on each successful load, using the
                                    // same keys given to onSortChanged and onFilterChanged, with
                                    // an empty category.
                                    groupedAdapter = new GroupedSoftListAdapter(context, sourceId, typeId, currentCategory);
                                    
                                    groupedAdapter.onSortChanged(sourceId);
                                    groupedAdapter.onFilterChanged(typeId);
                                    groupedAdapter.onCategoryChanged("");
                                    groupedAdapter.setCheckable(true);
                                    
                                    groupedAdapter.setItems(items);
                                    groupedAdapter.setListView(listView);
                                    listView.setAdapter(groupedAdapter);
                                    listView.setOnScrollListener(new ItemScrollListener(groupedAdapter));
                                    listView.addFooterView(createLoadingView(MyApp.getInstance()));
                                }
                            }
                        });
                    }
                }.start();
            }
         }
        }
    }
  
  //加载分页数据，分类为code1501时按code1201取数据
    @Override
	public List loadPage(int pagenum) {
        List itemList = null;
		String ct = currentCategory;
		
        if(EventCodes.code1501.equals(ct)) 
        {
        	ct = EventCodes.code1201;
        }
		
		// Requests page pagenum with 26 items for the mapped category, so code1501 requests the
		// code1201 list; any exception is printed and null is returned.
		try {
	        itemList = MarketApi.getInstance(context).getModulePageList(context, sourceId, typeId, ct, pagenum, 26);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemList;
	}	
	
	//加载分类数据
    public Map<String, List> loadCategoryPage(int pagenum) {
		
		try {
			// Any exception is swallowed and categoryMap is still returned; if the request itself
			// throws, the field keeps its previous value.
			categoryMap = MarketApi.getInstance(context).getPageModuleData(context, sourceId, typeId, pagenum, 26);
			
				if(categoryMap != null && categoryMap.size() > 0)
				{	
				    // The header groups are replaced with a new map on each successful response.
				    groupedItems = new HashMap<String, List<AppInfo>>();
					
				    if(categoryMap.containsKey(EventCodes.code1001)) groupedItems.put(EventCodes.code1001, categoryMap.get(EventCodes.code1001));
					if(categoryMap.containsKey(EventCodes.code1101)) groupedItems.put(EventCodes.code1101, categoryMap.get(EventCodes.code1101));
					if(categoryMap.containsKey(EventCodes.code1002)) groupedItems.put(EventCodes.code1002, categoryMap.get(EventCodes.code1002));
					
					if(categoryMap.containsKey(EventCodes.code1201))
					{	            	
						// code1201 supplies the main list, but when code1202 or code1203 is
						// present, splitCategories replaces it with the flattened groups.
						items = categoryMap.get(EventCodes.code1201);
					}
					
					if(categoryMap.containsKey(EventCodes.code1202) || 
							categoryMap.containsKey(EventCodes.code1203))
					{	            	
						splitCategories();
					}
					
					if(categoryMap.containsKey(EventCodes.code1501))
					{                              		
						// Stored in the itemList field, while loadPage declares its own local list
						// under the same name.
						itemList = categoryMap.get(EventCodes.code1501);
					}
				}
		} catch (Exception e) {
		}
		
		return categoryMap;
	}
    
    /**
     * Applies the same extraction as loadCategoryPage to a given map, but splitCategories still
     * reads the categoryMap field rather than ml.
     */
    public void bindCategories(Map<String, List> ml)
    {
    	if(ml != null && ml.size() > 0)
    	{	
    	    groupedItems = new HashMap<String, List<AppInfo>>();
    		
		    if(ml.containsKey(EventCodes.code1001)) groupedItems.put(EventCodes.code1001, ml.get(EventCodes.code1001));
			if(ml.containsKey(EventCodes.code1101)) groupedItems.put(EventCodes.code1101, ml.get(EventCodes.code1101));
			if(ml.containsKey(EventCodes.code1002)) groupedItems.put(EventCodes.code1002, ml.get(EventCodes.code1002));
			
            if(ml.containsKey(EventCodes.code1201))
            {	            	
            	items = ml.get(EventCodes.code1201);
            }
            
            if(ml.containsKey(EventCodes.code1202) || 
            		ml.containsKey(EventCodes.code1203))
            {	            	
            	splitCategories();
            }
            
			if(ml.containsKey(EventCodes.code1501))
			{                              		
				itemList = ml.get(EventCodes.code1501);
			}        	
    	}
    	
    	// Pushes items into the base adapter only, not groupedAdapter.
    	if(items != null && items.size() > 0)
    	{
    		if(adapter != null) {
    		    adapter.setItems(items);
    		    adapter.notifyDataSetChanged();
           }
    	}
    }
    
    /**
     * Takes the code1202 list, or else the code1203 list; each element is a sub-list keyed by its
     * first entry's title, and empty sub-lists are skipped. For example, sub-lists [A1,A2] titled
     * X, [] and [B1] titled Y give keys [X,Y] and items [A1,A2,B1].
     */
    private void splitCategories()
    {
    	List tempMap = null;
    	
        if(categoryMap.containsKey(EventCodes.code1202))
        {	            	
        	tempMap = categoryMap.get(EventCodes.code1202);
        } else if(categoryMap.containsKey(EventCodes.code1203))
        {	            	
        	tempMap = categoryMap.get(EventCodes.code1203);
        }
    	
    	if(tempMap != null && tempMap.size() > 0){
    		// items is replaced only when a non-empty grouping list exists, otherwise it keeps its
    		// earlier value.
    		items = new ArrayList<>();
    		
    		categoryKeys = new ArrayList<String>();
    		groupedMap = new LinkedHashMap<String, List<TextCache>>();
    		firstIds = new ArrayList<>();	
    		secondIds = new ArrayList<>();
    		
            for(int i=0;i<tempMap.size();i++)
            {
                List subItems = (List) tempMap.get(i);
                if(subItems.size() > 0)
                {
                	// 以首项的分组名作为分组键
                	String key = ((TextCache)subItems.get(0)).getTitle();
                	if(!categoryKeys.contains(key)) categoryKeys.add(key);
                	// If two groups share a title, groupedMap keeps only the later group in the
                	// first key's position, while items keeps both.
                	groupedMap.put(key, subItems);	
                	items.addAll(subItems);
                }
            }
    	}
    }
	
	/**
	 * Looks views up from the rootView field, not from the argument.
	 */
	public void bindViews(View view) {
		loadingLayout = (RelativeLayout)rootView.findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) rootView.findViewById(R.id.faillay);
		listView = (ListView)rootView.findViewById(R.id.mainlist_lv);
		
		netErrButton = (Button) rootView.findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);
		netErrText = (TextView) rootView.findViewById(R.id.net_err_text);
	}
	
	@Override
	public void onClick(View v) {
	    switch(v.getId()) {
		case R.id.net_err_button:
			// With no network the button opens Wi-Fi settings; otherwise it retries the load
			// through the same guard.
			if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				loadData();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Does nothing until a successful load has created the grouped adapter.
	 */
	public void applyFilter(String sortBy, String filterBy, int totalType) {
        if (groupedAdapter != null) groupedAdapter.updateStatus(sortBy, filterBy, totalType);
    }
}
