/*
 * Shows a list of apps taken from SoftCache, plus a header that shows how many remote items can be
 * restored. On resume the fragment registers itself with DownloadManager, and on destroy it clears
 * that registration. When the inherited items list is empty, loadData builds the list on a
 * background thread and then posts the view updates to MyApp.mainHandler. filterItems refreshes
 * the header and drops one package from the adapter, and tapping the header opens
 * UnInstalledManagerActivity.
 */
package com.evletix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.ShowAppsAdapter;
import com.evletix.activity.UnInstalledManagerActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.SoftCache;
import com.evletix.util.NetworkUtil;
import com.evletix.model.SoftItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装应用列表界面
 */
@SuppressLint("ValidFragment")
public class SysInstalledFragment extends BaseFragment implements View.OnClickListener{
	String TAG = "InstalledFragment";
	View rootView;
	private Context context;
	private RelativeLayout loadingLayout;
	private RelativeLayout failLayout;
	private ListView listView;
	private TextView netErrText;
	private Button netErrButton;
	private ShowAppsAdapter installedAdapter;
	private boolean isLoading = false;
	/**
	 * Holds the remote item list from SoftCache, which is separate from the list on screen; only
	 * its size is used, to show or hide the restore header and to fill its tip text.
	 */
	private List<SoftItem> installedItems;
	private RelativeLayout restoreHeadView;
	private TextView restoreTipText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The context comes from getActivity here, because onAttach in this class does not store
    	// it.
    	context = this.getActivity();
		// The layout is inflated only once per instance, and bindViews then looks every view up
		// from that layout.
		if(rootView == null) {
			rootView = View.inflate(context, R.layout.fragment_first_layout, null);
		}
		bindViews(rootView);	
      
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // Returns the view built in onCreate instead of inflating one into the container.
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
      
    }

    @Override
    public void onDestroy() {
    	// Clears the registration made in onResume before the fragment goes away.
    	DownloadManager.getInstance(context).clearSysInstalledFragment();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again on every resume, so DownloadManager holds whichever instance resumed
        // last.
        DownloadManager.getInstance(context).setSysInstalledFragment(this);
      
        // Once data exists, a resume only refreshes the restore header and the adapter; a full
        // load runs only when the list is still empty.
        if(items != null && items.size() > 0){
        	installedItems = SoftCache.getInstance(context).getRemoteSoftItemList();
            if (installedItems != null && installedItems.size() > 0) {
            	restoreHeadView.setVisibility(RelativeLayout.VISIBLE);
            	restoreTipText.setText("有" + installedItems.size() + "款应用可以还原");
            } else {
            	restoreHeadView.setVisibility(RelativeLayout.GONE);
            }
            if(installedAdapter != null) installedAdapter.notifyDataSetChanged();   
        } else {
            loadData();
        }    
    }
    
    @Override
    public void loadData() {
		// isLoading guards against starting a second load thread while one is running; it is
		// cleared only on the main thread after the load finishes.
		if((items == null || items.size() <= 0) && !isLoading) {
			// The flag is set before the thread starts, so a call from onResume or the retry
			// button during a load returns at the guard.
			isLoading = true;

			if (context != null) {
				// A null loadingLayout means the views were never bound; bindViews reads rootView,
				// so rootView must already exist.
				if (loadingLayout == null) {
					bindViews(rootView);
				}
				loadingLayout.setVisibility(View.VISIBLE);
				failLayout.setVisibility(View.GONE);

				new Thread() {
					public void run() {
						// Runs off the main thread; loadInstalledItems also refreshes
						// installedItems, which setupRestoreHeader reads later on the main thread.
						items = loadInstalledItems();						
						
						MyApp.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								isLoading = false;
								loadingLayout.setVisibility(View.GONE);
								// When nothing loaded, the fail layout with a settings button
								// appears only if there is no network; otherwise only the text is
								// changed, and the fail layout stays hidden as set before the
								// load.
								if (items == null || items.size() == 0) {
									if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
										netErrText.setText(R.string.no_network);
										netErrButton.setText("设置网络");
										failLayout.setVisibility(View.VISIBLE);
									} else {
										netErrText.setText("暂无应用");
										netErrText.setVisibility(View.VISIBLE);
									}
								} else {
									listView.setVisibility(View.VISIBLE);
									setupRestoreHeader();
									// The adapter is created on the first successful load; later
									// loads give the same adapter the new list and notify it.
									if (installedAdapter == null) {
										installedAdapter = new ShowAppsAdapter(context, listView);
										installedAdapter.setSoftItems(items);
										
										listView.setAdapter(installedAdapter); // 最后添加adapter
									} else {
										installedAdapter.setSoftItems(items);
										installedAdapter.notifyDataSetChanged();
									}
								}
							}
						});
					}
				}.start();
			}
		}

	};
	
	/*加载已安装的应用列表*/
	public List loadInstalledItems()
	{		
		// Copies every cached item that is not selected and whose channel does not contain
		// "android"; for example, of three items, one selected and one with an "android" channel,
		// only the third is kept; a null cache list gives an empty result.
		List<SoftItem> itemlist = SoftCache.getInstance(context).getSoftItemList();
		List<SoftItem> LoadInstalledItemlist = new ArrayList<SoftItem>();
		
		if (itemlist != null) {			
			for (SoftItem item : itemlist) {
				// 不显示系统应用
				if (!item.isSelected() && !item.getChannel().contains("android")) {
					//已安装应用的列表
					LoadInstalledItemlist.add(item);
				}
			}
		}
		
		// Side effect: refreshes the restore count while still on the loading thread.
		installedItems = SoftCache.getInstance(context).getRemoteSoftItemList();

		return LoadInstalledItemlist;
	}


	/**
	 * Looks views up from the rootView field, not from the argument, so rootView must be set
	 * first.
	 */
	public void bindViews(View view) {
		loadingLayout = (RelativeLayout)rootView.findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) rootView.findViewById(R.id.faillay);
		listView = (ListView)rootView.findViewById(R.id.mainlist_lv);

		netErrButton = (Button) rootView.findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);
		netErrText = (TextView) rootView.findViewById(R.id.net_err_text);
		restoreHeadView = (RelativeLayout) rootView.findViewById(R.id.resotre_headview_rl);
		restoreTipText = (TextView) rootView.findViewById(R.id.restore_tip_tv);
	}

	@Override
	public void onClick(View v) {
	    switch(v.getId()) {
	
		case R.id.net_err_button:
			// With no network the button opens Wi-Fi settings; otherwise it retries, and loadData
			// only proceeds if the list is empty and no load is running.
			if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				loadData();
			}
			break;
		}
	}
    
    public void filterItems(String pkgName)
	{
	   // Re-reads the restore list so the header count matches the cache after a change.
	   installedItems = SoftCache.getInstance(context).getRemoteSoftItemList();
       if (installedItems != null && installedItems.size() > 0) {
            this.restoreHeadView.setVisibility(RelativeLayout.VISIBLE);
            restoreTipText.setText("有" + installedItems.size() + "款应用可以还原");
       } else {
           // The header is hidden only while the list has no header views attached.
           if(listView.getHeaderViewsCount() == 0)
                this.restoreHeadView.setVisibility(RelativeLayout.GONE);
       }
	   // Does nothing until the first successful load has created the adapter.
	   if(installedAdapter != null) installedAdapter.removeItem(pkgName);

	}
    
    /**
     * Shows or hides the header from the current count and sets a click listener that opens
     * UnInstalledManagerActivity; it runs after each successful load, so the listener is replaced
     * each time.
     */
    public View setupRestoreHeader() {
         if (installedItems != null && installedItems.size() > 0) {
        	restoreHeadView.setVisibility(RelativeLayout.VISIBLE);
        	restoreTipText.setText("有" + installedItems.size() + "款应用可以还原");
         } else {
        	restoreHeadView.setVisibility(RelativeLayout.GONE);
         }
            restoreHeadView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UnInstalledManagerActivity.class);
                    context.startActivity(intent);
                }
            });
        return restoreHeadView;
    }

}
