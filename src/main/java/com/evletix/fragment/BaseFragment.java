/*
 * Base for the home-tab list fragments: it pages a list through a load-more footer and builds a
 * header from a map of AppInfo lists keyed by event codes. An ItemScrollListener records the last
 * visible position. When the list goes idle at its end while canLoadMore is set, it starts a
 * LoadMoreTask, which calls the subclass's loadPage(page + 1) off the main thread and appends the
 * rows to the shared adapter. createHeaderView shows each header section only when its code is in
 * the map, and every bound item opens through AppUtils.openMallAd with its index, section code,
 * source and channel. The gallery also gets a thread that pages it right until autoScroll is
 * cleared or onDestroy sets destroyed.
 */
package com.evletix.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.GalleryAdapter;
import com.evletix.adapter.SoftBaseAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadExecutor;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo;
import com.evletix.util.AppUtils;
import com.evletix.util.EventCodes;
import com.evletix.util.NetworkUtil;
import com.evletix.view.GalleryFlow;
import com.evletix.view.IndicationDotList;

import java.util.List;
import java.util.Map;


/**
 * 首页Tab中fragment的基类
 * */
public abstract class BaseFragment extends Fragment{
	/**
	 * Created in the constructor with no Looper argument, so it posts to the thread that built the
	 * fragment; bindTabs uses it to bring downloaded icons back to the views.
	 */
	protected Handler handler;

	public List items;

	protected List extraItems;

	/**
	 * Shared by the scroll listener (which assigns it), LoadMoreTask and updateItems; it must be
	 * set before any scroll event arrives.
	 */
	public  SoftBaseAdapter adapter;

	/**
	 * firstVisibleItem + visibleItemCount from the last onScroll; it reaches adapter.getCount()
	 * once the final row is on screen.
	 */
	protected int lastVisibleIndex;

	/**
	 * Gate that keeps one page request at a time: cleared when a LoadMoreTask starts, set again on
	 * a successful page or when the device is offline.
	 */
	protected boolean canLoadMore = true;

	/**
	 * Index of the last page loaded; only a non-empty result advances it.
	 */
	public int page;
	
	/**
	 * Footer shown only while a LoadMoreTask runs; inflated once and reused.
	 */
	protected View loadingView;

	private GalleryFlow gallery;

	private IndicationDotList indicatorDots;

	private RelativeLayout adLayout;


	private ImageView headImageOne;

	private ImageView headImageTwo;

	private ImageView headImageThree;

	private ImageView headImageFour;

	private RelativeLayout bottomLayout;

	private LinearLayout columnOne;

	private LinearLayout columnTwo;

	private LinearLayout columnThree;

	private LinearLayout columnFour;

	private TextView columnTextOne;

	private TextView columnTextTwo;

	private TextView columnTextThree;

	private TextView columnTextFour;

	private RadioButton tabRadio1;
	
	private RadioButton tabRadio2;
	
	private RadioButton tabRadio3;
	
	private RadioButton tabRadio4;

	/**
	 * Milliseconds the auto-scroll thread sleeps, both before its first step and between steps
	 * (5000 = 5 s).
	 */
	private long autoScrollDelay = 5000;

	/**
	 * Read by the auto-scroll thread on each pass; clearing it ends the loop.
	 */
	public boolean autoScroll;

	/**
	 * Set in onDestroy so the auto-scroll thread stops after its current pass.
	 */
	private boolean destroyed;

	private int scrollIndex;

	public  static boolean loading = false;

	TextView loadingText;

	ProgressBar loadingProgress;

	/**
	 * Layout params of the footer's text and progress bar, captured in createLoadingView.
	 */
	RelativeLayout.LayoutParams textParams;

	RelativeLayout.LayoutParams progressParams;


	/**
	 * Builds the handler on the calling thread and turns auto-scroll on.
	 */
	public BaseFragment() {
		handler = new Handler();
		this.autoScroll = true;
		destroyed = false;
	}

	/**
	 * Initialises the same state as the no-argument constructor.
	 */
	public BaseFragment(int viewPagerId) {
		handler = new Handler();
		this.autoScroll = true;
		destroyed = false;
	}

	/**
	 * Hook for subclasses returning the rows of one page; it runs inside doInBackground. The
	 * default null is handled like an empty page.
	 */
	protected List loadPage(int pageIndex) {
		return null;
	}



	/**
	 * Loads the next page off the main thread; the result handling is in onPageLoaded.
	 */
	class LoadMoreTask extends AsyncTask<Void, Void, List> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Footer is shown and the gate closed before the work starts, so idle events during
			// the load cannot start a second task.
			loadingView.setVisibility(View.VISIBLE);
			canLoadMore = false;
		}



		@Override
		protected List doInBackground(Void... params) {
			return this.loadNextPage(params);
		}

		protected void onPostExecute(List result) {
			this.onPageLoaded(result);
		}

		protected List loadNextPage(Void... params) {
			// page itself is not advanced here, so a request that returns nothing is retried for
			// the same page number.
			return loadPage(page + 1);
		}

		protected void onPageLoaded(List result) {
			super.onPostExecute(result);
			loadingView.setVisibility(View.INVISIBLE);
			// Three outcomes. Rows returned: page goes up, and loading stays enabled only if
			// addItems reports true. No rows while offline: the gate reopens so a later idle
			// scroll retries. No rows while online: treated as the end of the list. Example: page
			// 2, loadPage(3) gives 20 rows, page becomes 3.
			if (result != null && result.size() > 0) {
				page++;
				if (adapter.addItems(result)) {
					// Posted through MyApp.mainHandler rather than called directly, so the visible
					// rows refresh on a later pass of that handler after the items were added.
					MyApp.mainHandler.post(new Runnable() {

						@Override
						public void run() {
							adapter.refreshVisible();
						}
					});
					canLoadMore = true;
				} else {
					canLoadMore = false;
				}
			} else if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
				canLoadMore = true;
			} else {
				canLoadMore =false;
			}
		}
	}
	
	
	/**
	 * Inflates the footer only on the first call, but re-reads its children and their params every
	 * time. It returns the view hidden so it appears only during a load.
	 */
	protected View createLoadingView(Context context) {
		if (loadingView == null) {
			loadingView = View.inflate(context, R.layout.list_loading_gif,
                    null);
        }
		loadingText = (TextView) loadingView.findViewById(R.id.tv1);
		loadingProgress = (ProgressBar) loadingView.findViewById(R.id.gf_loading);
		textParams = (RelativeLayout.LayoutParams) loadingText.getLayoutParams();
		progressParams = (RelativeLayout.LayoutParams) loadingProgress.getLayoutParams();

		loadingView.setVisibility(View.INVISIBLE);
		return loadingView;
	}

	
	
	/**
	 * 更新数据
	 */
	public void updateItems(List list) {
		// Null or empty lists and a missing adapter are ignored; unlike LoadMoreTask this neither
		// moves page nor touches canLoadMore, and it notifies the adapter directly.
		if (list != null && list.size() > 0 && adapter != null) {
			adapter.addItems(list);
			adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Creating one installs its adapter into the fragment and reopens the load gate, so each new
	 * listener starts pagination fresh.
	 */
	class ItemScrollListener implements AbsListView.OnScrollListener {
		public ItemScrollListener(SoftBaseAdapter adapter) {
			canLoadMore = true;
			BaseFragment.this.adapter = adapter;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Example: rows 10 to 19 visible of 20 gives 10 + 10 = 20 ≥ 20, so the next page
				// starts if none is in flight; refreshVisible runs on every idle either way.
				if (lastVisibleIndex >= adapter.getCount() && canLoadMore) {
					new LoadMoreTask().execute();
				}
				adapter.refreshVisible();
				break;
			default:
				break;
			}

		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
		}

	}

	/**
	 * Subclasses' initial load of their content.
	 */
	public abstract void loadData();


	/**
	 * Inflates a new header each call and rebinds the shared header fields to it. The map must be
	 * non-null; viewPager is handed to the gallery, and source and channel go to every click
	 * listener created below.
	 */
	protected View createHeaderView(final Context context, final Map<String, List<AppInfo>> map, ViewPager viewPager, final String source, final String channel) {
		View header = LayoutInflater.from(context).inflate(R.layout.showhome_head, null);
		gallery = (GalleryFlow) header.findViewById(R.id.galleryFlow);
		gallery.setViewPager(viewPager);
		indicatorDots = (IndicationDotList) header.findViewById(R.id.index_indication);
		indicatorDots.setVisibility(View.GONE);
		adLayout = (RelativeLayout) header.findViewById(R.id.advertisement_head);
		headImageOne = (ImageView) header.findViewById(R.id.head_img_one);
		headImageTwo = (ImageView) header.findViewById(R.id.head_img_two);
		headImageThree = (ImageView) header.findViewById(R.id.head_img_three);
		headImageFour = (ImageView) header.findViewById(R.id.head_img_four);
		adLayout.setVisibility(View.GONE);
		
		bottomLayout = (RelativeLayout) header.findViewById(R.id.lay2);
		columnTextOne = (TextView) header.findViewById(R.id.cloumn_tv_one);
		columnTextTwo = (TextView) header.findViewById(R.id.cloumn_tv_two);
		columnTextThree = (TextView) header.findViewById(R.id.cloumn_tv_three);
		columnTextFour = (TextView) header.findViewById(R.id.cloumn_tv_four);
		columnOne = (LinearLayout) header.findViewById(R.id.cloumn_rl_one);
		columnTwo = (LinearLayout) header.findViewById(R.id.cloumn_rl_two);
		columnThree = (LinearLayout) header.findViewById(R.id.cloumn_rl_three);
		columnFour = (LinearLayout) header.findViewById(R.id.cloumn_rl_four);
		
		// Sections by code: code1001 drives the gallery and its dots, code1101 the column row,
		// code1002 the four head images; an absent code hides its section.
		if(map.containsKey(EventCodes.code1001)){
			gallery.setVisibility(View.VISIBLE);
			indicatorDots.setVisibility(View.VISIBLE);
			bindGallery(EventCodes.code1001, map.get(EventCodes.code1001), source, channel, context);
		}else{
			gallery.setVisibility(View.GONE);
			indicatorDots.setVisibility(View.GONE);
		}
		
		if(map.containsKey(EventCodes.code1101)){
			bottomLayout.setVisibility(View.VISIBLE);
			bindColumns(EventCodes.code1101, map.get(EventCodes.code1101), source, channel, context);
		}else{
			bottomLayout.setVisibility(View.GONE);
		}

		if(map.containsKey(EventCodes.code1002)){
			 adLayout.setVisibility(View.VISIBLE);
			 bindHeadImages(EventCodes.code1002, map.get(EventCodes.code1002), source, channel, context);
		}else{
			adLayout.setVisibility(View.GONE);
		}
		
		return header;
	}

	/**
	 * Binds at most the first four entries, one per column cell; extra entries are ignored and
	 * cells past the list size are left as the layout had them. Each entry's getChannel() value is
	 * the view tag and the ImageLoader key, and getSource() is the label. Example: 3 entries bind
	 * columns one to three.
	 */
	private void bindColumns(String code, final List<AppInfo> list, String source, String channel, Context context){
		if(list != null && list.size() > 0){
			if(list.size() > 0){
				columnOne.setTag(list.get(0).getChannel());
				ImageLoader.getInstance(context).setBackgroundImage(list.get(0).getChannel(), columnOne);
				columnTextOne.setText(list.get(0).getSource());
				columnOne.setOnClickListener(new ItemClickListener(list.get(0),0,code, source, channel, context));
				columnOne.setVisibility(View.VISIBLE);
			}
			if(list.size() > 1){
				columnTwo.setTag(list.get(1).getChannel());
				ImageLoader.getInstance(context).setBackgroundImage(list.get(1).getChannel(), columnTwo);
				columnTextTwo.setText(list.get(1).getSource());
				columnTwo.setOnClickListener(new ItemClickListener(list.get(1),1,code, source, channel, context));
				columnTwo.setVisibility(View.VISIBLE);
			}
			if(list.size() > 2){
				columnThree.setTag(list.get(2).getChannel());
				ImageLoader.getInstance(context).setBackgroundImage(list.get(2).getChannel(), columnThree);
				columnTextThree.setText(list.get(2).getSource());
				columnThree.setOnClickListener(new ItemClickListener(list.get(2),2,code, source, channel, context));
				columnThree.setVisibility(View.VISIBLE);
			}
			if(list.size() > 3){
				columnFour.setTag(list.get(3).getChannel());
				ImageLoader.getInstance(context).setBackgroundImage(list.get(3).getChannel(), columnFour);
				columnTextFour.setText(list.get(3).getSource());
				columnFour.setOnClickListener(new ItemClickListener(list.get(3),3,code, source, channel, context));
				columnFour.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void bindTabs(String code, final List<AppInfo> list, String source, String channel, Context context){
		if(list != null && list.size() >= 4){
			tabRadio1.setOnClickListener(new ItemClickListener(list.get(0),0,code, source, channel, context));
			tabRadio2.setOnClickListener(new ItemClickListener(list.get(1),1,code, source, channel, context));
			tabRadio3.setOnClickListener(new ItemClickListener(list.get(2),2,code, source, channel, context));
			tabRadio4.setOnClickListener(new ItemClickListener(list.get(3),3,code, source, channel, context));
			
			tabRadio1.setText(list.get(0).getSource());
			tabRadio2.setText(list.get(1).getSource());
			tabRadio3.setText(list.get(2).getSource());
			tabRadio4.setText(list.get(3).getSource());
			
			// Used only for its intrinsic width and height, which every downloaded icon is scaled
			// to.
			final BitmapDrawable icon = (BitmapDrawable)MyApp.getInstance().getResources().getDrawable(R.drawable.neck_nav_icon_game);
			DownloadExecutor.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					Bitmap bitmap1 = ImageLoader.getInstance(MyApp.getInstance()).downloadBitmap("http://"+list.get(0).getChannel());
					Bitmap bitmap2 = ImageLoader.getInstance(MyApp.getInstance()).downloadBitmap("http://"+list.get(1).getChannel());
					Bitmap bitmap3 = ImageLoader.getInstance(MyApp.getInstance()).downloadBitmap("http://"+list.get(2).getChannel());
					Bitmap bitmap4 = ImageLoader.getInstance(MyApp.getInstance()).downloadBitmap("http://"+list.get(3).getChannel());
					// Views are updated on the handler's thread, not on the executor thread that
					// did the downloads.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(bitmap1 != null){
								Bitmap resizeImage = Bitmap.createScaledBitmap(bitmap1, icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), true);
								BitmapDrawable bd = new BitmapDrawable(resizeImage);
								// Draws the scaled bitmap at the screen's density, so it shows at
								// the reference icon's size.
								bd.setTargetDensity(MyApp.getInstance().getResources().getDisplayMetrics());
								tabRadio1.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
							}
							if(bitmap2 != null){
								Bitmap resizeImage = Bitmap.createScaledBitmap(bitmap2, icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), true);
								BitmapDrawable bd = new BitmapDrawable(resizeImage);
								bd.setTargetDensity(MyApp.getInstance().getResources().getDisplayMetrics());
								tabRadio2.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
							}
							if(bitmap3 != null){
								Bitmap resizeImage = Bitmap.createScaledBitmap(bitmap3, icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), true);
								BitmapDrawable bd = new BitmapDrawable(resizeImage);
								bd.setTargetDensity(MyApp.getInstance().getResources().getDisplayMetrics());
								tabRadio3.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
							}
							if(bitmap4 != null){
								Bitmap resizeImage = Bitmap.createScaledBitmap(bitmap4, icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), true);
								BitmapDrawable bd = new BitmapDrawable(resizeImage);
								bd.setTargetDensity(MyApp.getInstance().getResources().getDisplayMetrics());
								tabRadio4.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
							}
						}
					});
					
				}
			});
		}
	}

	/**
	 * Same four-slot binding as bindColumns, but into ImageViews through
	 * displayImageOrPlaceholder, with no label and no visibility change.
	 */
	private void bindHeadImages(String code, final List<AppInfo> list, String source, String channel, Context context){ 
		if(list != null && list.size() > 0){
			if(list.size() > 0){
				headImageOne.setTag(list.get(0).getChannel());
				ImageLoader.getInstance(context).displayImageOrPlaceholder(list.get(0).getChannel(), headImageOne);
				headImageOne.setOnClickListener(new ItemClickListener(list.get(0),0,code, source, channel, context));
			}
			if(list.size() > 1){
				headImageTwo.setTag(list.get(1).getChannel());
				ImageLoader.getInstance(context).displayImageOrPlaceholder(list.get(1).getChannel(), headImageTwo);
				headImageTwo.setOnClickListener(new ItemClickListener(list.get(1),1,code, source, channel, context));
			}
			if(list.size() > 2){
				headImageThree.setTag(list.get(2).getChannel());
				ImageLoader.getInstance(context).displayImageOrPlaceholder(list.get(2).getChannel(), headImageThree);
				headImageThree.setOnClickListener(new ItemClickListener(list.get(2),2,code, source, channel, context));
			}
			if(list.size() > 3){
				headImageFour.setTag(list.get(3).getChannel());
				ImageLoader.getInstance(context).displayImageOrPlaceholder(list.get(3).getChannel(), headImageFour);
				headImageFour.setOnClickListener(new ItemClickListener(list.get(3),3,code, source, channel, context));
			}
		}
	}
	
	
	/**
	 * Captures the item and its context at bind time. position is the item's index within its
	 * section list, and section is the event code of that section.
	 */
	class ItemClickListener implements View.OnClickListener{
		private int position;
		private AppInfo item;
		private String section;//应用展示的区域
		private String source;//入口来源
		private String channel; //入口渠道
		private Context context;
		public ItemClickListener(AppInfo item, int position,String section, String source, String channel, Context context){
			this.item = item;
			this.position = position;
			this.section = section;
			this.context = context;
			this.source = source;
			this.channel = channel;
		}
		@Override
		public void onClick(View v) {
			AppUtils.openMallAd(context, item, position, source, channel, section);
		}
	}

	private void bindGallery(String code, final List<AppInfo> list, final String source, final String channel, final Context context) {
		final GalleryAdapter adapter = new GalleryAdapter(context);
		adapter.setItems(list);
		indicatorDots.setCount(list.size());
		adapter.setIndicatorDots(indicatorDots);
		adapter.setGallery(gallery);
		gallery.setAdapter(adapter);
		// Starts far from position 0 so the gallery can also be moved left; positions map back to
		// entries by modulo. Example: 5 items start at 500, and 500 % 5 = 0 selects the first
		// item.
		gallery.setSelection(list.size() * 100);
		gallery
				.setOnItemSelectedListener(adapter.getItemSelectedListener());
		gallery.setSoundEffectsEnabled(false);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: 5 items, position 503 gives index 3, the fourth entry.
				int index = position % list.size();
				AppInfo item = list.get(index);
				AppUtils.openMallAd(context, item, index, source, channel, code);
			}
		});

		// 自动轮播：每隔一轮等待 autoScrollDelay 后向右翻一页
		new Thread(){
			// press flips on each pass, so only every second pass sleeps. After the first wait the
			// order is post, sleep, post, post, sleep, post, post and so on. An interrupted sleep
			// skips that pass's post and leaves press true, so the next pass sleeps again.
			@Override
			public void run() {
				boolean press = false;
				try{
					Thread.sleep(autoScrollDelay);
				}catch(Exception e){
				}
				while(autoScroll && !destroyed){
					if(press){
						try{
							Thread.sleep(autoScrollDelay);
							press = false;
						}catch(Exception e){
							continue;
						}
					}else{
						press = true;
					}
					try{
						// A key event is posted to the main thread for the gallery, and exceptions
						// are swallowed so the loop keeps running.
						MyApp.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try{
									// Sends the gallery a right-arrow key-down, the same input a
									// D-pad right press gives it.
									gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
								}catch(Exception e){
								}
							}
						});
					}catch(Exception e){
					}
				}
			}
		}.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the auto-scroll loop at its next check.
		destroyed = true;
	}

	

}
