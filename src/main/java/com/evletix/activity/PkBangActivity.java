/*
 * Shows a paged PK ranking list with a request banner for starting a new PK. onResume registers
 * the activity with DownloadManager and either redraws the existing adapter or calls initFragment.
 * initFragment fetches page pageIndex on a worker thread and posts the UI update to
 * MyApp.mainHandler. onDestroy undoes both registrations, and updatePk forwards per-item progress
 * to PkListAdapter. dispatchTouchEvent watches vertical drags and plays a banner animation on
 * requestLayout. The requestShown and animating flags are shared with the AnimationListener
 * callbacks.
 */
package com.evletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.PkListAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;

import java.util.List;

/**
 * PK榜页面
 */
public class PkBangActivity extends BaseSoftActivity implements View.OnClickListener,
Animation.AnimationListener{
	
	private static final String TAG = PkBangActivity.class.getSimpleName();
	
	private ListView listView ;
    private RelativeLayout failLayout;
    private RelativeLayout successLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout requestLayout;
    private Button retryButton;
    private TextView loadingText;
    private TextView errorText;
	private TextView startPkText;
	
	/**
	 * requestShown flips as each banner animation starts. animating stays true from then until
	 * onAnimationEnd, and touches are not tracked while it is set.
	 */
	private boolean requestShown = false;
	private boolean animating = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance(this).register(TAG, this);
		context = this;
		setContentView(R.layout.manage_layout); 
		initCommonTitleView(getString(R.string.pkyoushengbang));
		initWaitDialog() ;
	}

	private void initWaitDialog() {
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		listView = (ListView) findViewById(R.id.new_lv);
		requestLayout = (RelativeLayout) findViewById(R.id.requestpk);
		requestLayout.setVisibility(View.VISIBLE) ;
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		retryButton = (Button)findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		errorText = (TextView)findViewById(R.id.net_err_text) ;
		loadingText = (TextView) findViewById(R.id.new_load_tv);
		startPkText = (TextView)findViewById(R.id.tv_startpk) ;
		// Wraps the start-PK text in underline and italic tags so it renders like a link.
		String _startString = "<u><i>"+getString(R.string.startpk)+"</i></u>" ;
		startPkText.setText(Html.fromHtml(_startString));
		startPkText.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// The activity is handed to DownloadManager before any load, so progress updates can reach
		// updatePk.
		DownloadManager.getInstance(context).setPkBangActivity(this) ;
		// A list already in hand is only redrawn. A fetch happens only when listData is null or
		// empty.
		if(listData != null && listData.size() > 0){
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}else{
			initFragment();
		}
		super.onResume();
		
	}
	@Override
	protected void onDestroy() {
		ActivityStack.getInstance(this).unregister(TAG) ;
		DownloadManager.getInstance(context).clearPkBangActivity();
		super.onDestroy();
	}
    @Override
    public void initFragment() {
    	loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        new Thread(){
        	@Override
        	public void run() {
        		// listData is assigned on the worker thread and read inside the posted Runnable.
        		listData = getListData(pageIndex);
        		MyApp.mainHandler.post(new Runnable() {
        			@Override
        			public void run() {
        				loadingLayout.setVisibility(View.GONE);
        				if (listData != null && listData.size() != 0) {
        					successLayout.setVisibility(View.VISIBLE);
        					listView.setVisibility(View.VISIBLE);
        					// The first non-empty load builds the adapter. The footer is added
        					// before setAdapter, the order older ListView versions require. Later
        					// loads only replace the items.
        					if (adapter == null) {
        						adapter = new PkListAdapter(context,listView);
        						adapter.setItems(listData);
        						listView.addFooterView(initFooterView(MyApp
        								.getInstance()));
        						listView.setAdapter(adapter);
        						// ScrollLoader takes over loading further pages as the user
        						// scrolls.
        						listView.setOnScrollListener(new ScrollLoader(adapter));
        					}else {
        						adapter.setItems(listData);
        						adapter.notifyDataSetChanged();
        					}
        				}else {
        					// A null or empty result shows the no-network layout when offline, and
        					// otherwise the "暂无PK" text.
        					if(!NetworkUtil.isNetworkAvailable(MyApp.getInstance())){
        						errorText.setText(R.string.no_network);
        						retryButton.setText("设置网络");
        						failLayout.setVisibility(View.VISIBLE);
        					}else{
        						loadingText.setText("暂无PK");
        						loadingText.setVisibility(View.VISIBLE);
        					}
        				}
        			}
        		});
        	};
        }.start();
    	
    }
	
	@Override
	public List getListData(int page) {
        MarketApi api = MarketApi.getInstance(context);
        // Requests 26 items of the given page, tagged "FROM_PKLIST".
        return api.getPkList(context,page, 26,"FROM_PKLIST");
      }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.net_err_button:
			if(!NetworkUtil.isNetworkAvailable(MyApp.getInstance())){
				Intent wifiIntent = new Intent("android.settings.WIFI_SETTINGS");
				context.startActivity(wifiIntent);
			}else{
				initFragment();
			}
			break;
		case R.id.tv_startpk:
			Intent intent = new Intent(context,StartPkActivity.class) ;
			context.startActivity(intent) ;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Progress updates are dropped until the first successful load has created the adapter.
	 */
	public void updatePk(String uuid,String ID,int percent){
        if(adapter != null){
        	((PkListAdapter)adapter).updateStatus(uuid,ID,percent);
        }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super runs first, so child views get every event whatever the banner logic decides, and
		// the method always returns false.
		super.dispatchTouchEvent(ev) ;
		if(animating)return false; 
	    int action = ev.getAction();  
	    float mCurX = ev.getX();  
        float mCurY = ev.getY();
	    switch (action) {  
            case MotionEvent.ACTION_DOWN:  
            	lastY = mCurY ;
            	lastX = mCurX ;
                break;  
            case MotionEvent.ACTION_UP:
                break;  
            case MotionEvent.ACTION_MOVE:  
            	// Deltas are measured between consecutive move events, because lastX and lastY are
            	// updated on each one. For example, a move from y=300 to y=280 with x changing by
            	// 3 gives dY=20 and dX=3, upward. If requestShown is false, that plays
            	// pk_requestpk_show.
            	float dY = Math.abs(mCurY - lastY);  
                float dX = Math.abs(mCurX - lastX);  
                boolean scrollDown = mCurY > lastY ;
                lastY = mCurY ;
               	lastX = mCurX ;
	            if(dX < 8 && dY > 8 && !requestShown && !scrollDown){
	            	Animation anim = AnimationUtils.loadAnimation(this, R.anim.pk_requestpk_show) ;
	        		anim.setAnimationListener(this);
	        		requestLayout.startAnimation(anim);
	            	requestShown = !requestShown ;
	            	animating = true;
	            }else if(dX < 8 && dY > 8 && requestShown && scrollDown){
	              	Animation anim = AnimationUtils.loadAnimation(this, R.anim.pk_requestpk_out) ;
	            	anim.setAnimationListener(this);
	        		requestLayout.startAnimation(anim);
	            	requestShown = !requestShown;
	            	animating = true ;
	            } 
                break; 
                
            default: break;  
        }  
		return false ;
	}
	
	private float lastX = 0 ;
	private float lastY = 0 ;

	
	@Override
	public void onAnimationEnd(Animation animation) {
		// After the animation that left requestShown true, the banner is hidden. After the other,
		// it stays visible from onAnimationStart.
		if(requestShown){
			requestLayout.setVisibility(View.GONE) ;
		}
		animating = false;		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Every animation starts with the banner visible, so the animation is drawn even if the
		// banner was hidden before.
		requestLayout.setVisibility(View.VISIBLE) ;

		if(requestShown){
		}
	}
	
	
	
	
}
