/*
 * Adapter for a list whose rows are SoftList entries; each row shows either one card or a pair of
 * cards, and each card's layout is chosen by the type code its SoftDetail returns from
 * getUpdateTime, such as "F1-1", "F4-", "F6-2" or "F7-". getView binds rows through a ViewHolder
 * that caches the views of all five containers in yule_item_layout. F1-1 download cards register
 * their channel in three shared maps. updateStatus uses those maps to find the row on screen and
 * posts a Message to that row's Handler, which redraws the button and progress bar. Clicks go
 * through ItemClickListener to openItem, which reports the click on a background thread and starts
 * an activity chosen by the type code.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.activity.SpecialActivity;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.activity.WallpagerSortActivity;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftDetail;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftList;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YuleAdapter extends SoftBaseAdapter {

	/**
	 * Built from the constructor's context; inflates yule_item_layout for every new row and for
	 * every row in "kong" mode.
	 */
	private LayoutInflater inflater;
	/**
	 * Maps a SoftItem channel to the root view of the row that last bound that download card.
	 * findHolder reads it to route status updates. A recycled row that binds another download card
	 * adds a new key, and nothing here removes entries.
	 */
	private Map<String, View> itemViews = new HashMap<String, View>();
	/**
	 * Channel to index (0 or 1) of the card inside its row's item list; the download handler uses
	 * it to pick which SoftDetail of a pair row to compare against.
	 */
	private Map<String, Integer> itemSlots = new HashMap<String, Integer>();
	/**
	 * Channel to the ViewHolder slot key (1, 4 or 5) for the card, matching the keys of
	 * actionButtons and progressBars so the handler can redraw the right button.
	 */
	private Map<String, Integer> itemStyles = new HashMap<String, Integer>();

	private Context adapterContext;
	/**
	 * Passed into each DownloadClickListener created while binding; the value "kong" makes getView
	 * return hidden rows.
	 */
	private String sortType;

	/**
	 * Stores the list without setting sortType or assigning the inherited downloadManager.
	 */
	public YuleAdapter(Context context, List<String> data) {
		adapterContext = context;
		inflater = LayoutInflater.from(context);
		this.items = data;
	}

	/**
	 * Assigns the inherited downloadManager the SoftCache instance so updateDownloadState can look
	 * up cached download tasks by version.
	 */
	public YuleAdapter(Context context, List<SoftList> data, String type) {
		adapterContext = context;
		inflater = LayoutInflater.from(context);
		this.items = data;
		this.sortType = type;
		downloadManager = SoftCache.getInstance(adapterContext);
	}

	/**
	 * Affects only rows bound after the call; DownloadClickListener objects already created keep
	 * the value they were given.
	 */
	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	/**
	 * Returns null for a null list or an index outside 0..size-1, e.g. index 5 on a five-item
	 * list. getView dereferences the result, so it must be called with a valid position.
	 */
	public SoftList getItemAt(int index) {
		return (SoftList) (items != null && index < items.size() && index > -1 ? items
				.get(index) : null);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	/**
	 * The position itself serves as id, so ids do not follow items when the list changes order.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// In "kong" mode every call inflates a fresh view and hides it, ignoring convertView, so
		// the list keeps its count but shows nothing.
		if ("kong".equals(sortType)) {
			convertView = inflater.inflate(R.layout.yule_item_layout, null);
			convertView.setVisibility(View.GONE);
			return convertView;
		}
		final SoftList rowItem = getItemAt(position);
		// When true only items.get(0) is read and the single-card layout is used; when false both
		// items.get(0) and items.get(1) are read, so a pair row needs at least two entries.
		boolean isTwoHang = rowItem.isEnabled();
		ViewHolder holder;
		// New view: bindViews looks up all child views and sets the holder as the view's tag so
		// later recycles can fetch it.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.yule_item_layout, null);
			bindViews(holder, convertView);
		} else {
			// Recycled view: the big images get the placeholder and a null tag because
			// loadImageOnce skips any view whose tag is already set; without this reset the card
			// would keep the previous row's picture.
			holder = (ViewHolder) convertView.getTag();
			holder.firstBigImage.setTag(null);
			holder.firstBigImage.setImageResource(R.drawable.list_icon_shape);
			holder.secondBigImage.setTag(null);
			holder.secondBigImage.setImageResource(R.drawable.list_icon_shape);
			if (isTwoHang) {
				// loadImage only acts on views that still carry a tag, so these calls refresh the
				// images left from the previous binding; F6-2 needs at least three screenshots,
				// and other codes refresh the big image from getLanguage().
				String s = rowItem.getItems().get(0).getUpdateTime();
				if ("F6-2".equals(s)) {
					loadImage(holder.newsFirstIcon,
							rowItem.getItems().get(0).getScreenshots().get(0)
									.getValue());
					loadImage(holder.newsSecondIcon,
							rowItem.getItems().get(0).getScreenshots().get(1)
									.getValue());
					loadImage(holder.newsThirdIcon,
							rowItem.getItems().get(0).getScreenshots().get(2)
									.getValue());
				} else {
					loadImage(holder.firstBigImage, rowItem.getItems().get(0)
							.getLanguage());
				}
				// F1-1 additionally refreshes the large memo icon from the app's getDesc(); F5-1
				// refreshes the title image from getSummary().
				if ("F1-1".equals(s)) {
					loadImage(holder.firstMemoBigIcon, rowItem.getItems()
							.get(0).getSoftItem().getDesc());
				} else if (s.startsWith("F5-1")) {
					loadImage(holder.firstTitleImage, rowItem.getItems().get(0)
							.getSummary());
				}
			} else {
				// Pair row: each of the two entries is refreshed on its own; F1-1 uses the
				// software-row icons and F5-1 the small memo icons.
				String s = rowItem.getItems().get(0).getUpdateTime();
				if ("F1-1".equals(s)) {
					loadImage(holder.soft1Icon, rowItem.getItems().get(0)
							.getSoftItem().getDesc());
				} else if (s.startsWith("F5-1")) {
					loadImage(holder.firstMemoSmallIcon, rowItem.getItems()
							.get(0).getSummary());
				} else {
					loadImage(holder.firstBigImage, rowItem.getItems().get(0)
							.getLanguage());
					// For other codes the first big image is loaded and the second big image is
					// put back to its placeholder with a cleared tag.
					holder.secondBigImage.setTag(null);
					holder.secondBigImage
							.setImageResource(R.drawable.list_icon_shape);
				}
				s = rowItem.getItems().get(1).getUpdateTime();
				if ("F1-1".equals(s)) {
					loadImage(holder.soft2Icon, rowItem.getItems().get(1)
							.getSoftItem().getDesc());
				} else if (s.startsWith("F5-1")) {
					loadImage(holder.secondMemoSmallIcon, rowItem.getItems()
							.get(1).getSummary());
				} else {
					loadImage(holder.secondBigImage, rowItem.getItems().get(1)
							.getLanguage());
					// Mirror of the first entry: the second big image is loaded and the first big
					// image is reset to its placeholder.
					holder.firstBigImage.setTag(null);
					holder.firstBigImage
							.setImageResource(R.drawable.list_icon_shape);
				}
			}
		}
		// Refills the slot maps on every bind so the show* methods find the button and bar for
		// activeIndex; putting the same keys again overwrites the old values.
		holder.registerProgressViews();
		// Kept so the download handler and findHolder compare incoming ids against the row this
		// view shows now, not the row it showed before recycling.
		holder.rowItem = rowItem;

		// 是否是一行一个
		if (isTwoHang) {
			bindSingleRow(rowItem, holder, convertView);
		} else {
			bindPairRow(rowItem, holder, convertView);
		}
		return convertView;
	}

	public void loadImage(ImageView imageView, String url) {
		if (imageView.getTag() != null) {
			if (("" + imageView.getTag()).equals(url)) {
				imageView.setImageResource(R.drawable.list_icon_shape_bg);
				imageView.setTag(url);
				ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
						url, imageView);
			} else {
				Bitmap bitmap = ImageLoader.getInstance(adapterContext).getBitmap(
						"http://" + url);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(R.drawable.list_icon_shape_bg);
					imageView.setTag(url);
					ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
							url, imageView);
				}
			}
		}
	}

	/**
	 * The tag acts as a marker that a load was already requested. The first call stores url and
	 * starts the display, and later calls with any url do nothing until the tag is cleared, which
	 * is why getView nulls the big-image tags on recycle.
	 */
	public void loadImageOnce(ImageView imageView, String url) {
		if (imageView.getTag() != null) {
			return;
		}
		imageView.setTag(url);
		ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(url, imageView);
	}

	/**
	 * Starts by hiding the memo title and detail and removing the root click listener so each
	 * branch only shows what it sets. Branches: F1-1 app card with download button, F4- picture
	 * card, F6-2 three-panel news row, and any other code as a plain big-image card.
	 */
	private void bindSingleRow(SoftList rowItem, ViewHolder holder, View rootView) {
		SoftDetail rowInfo = rowItem.getItems().get(0);
		String detail = rowInfo.getUpdateTime();
		holder.firstMemoTitle.setVisibility(View.GONE);
		holder.firstMemoDetail.setVisibility(View.GONE);
		rootView.setOnClickListener(null);

		// F1-1 registers the app's channel with slot 0 and style 1, so updateStatus can later
		// reach this row and redraw firstButton and firstProgress.
		if ("F1-1".equals(detail)) {
			// 推荐
			bindTitle(false, rowInfo, holder, 1);
			loadImageOnce(holder.firstBigImage, rowInfo.getLanguage());
			// 大图标
			SoftItem si = rowInfo.getSoftItem();
			SoftCache.getInstance(adapterContext).assignStatus(si);
			loadImageOnce(holder.firstMemoBigIcon, si.getDesc());
			holder.firstMemoTitle.setText(si.getAppName());
			holder.firstMemoTitle.setVisibility(View.VISIBLE);
			holder.firstMemoDetail.setText(rowInfo.getDownloadUrl());
			holder.firstMemoDetail.setVisibility(View.VISIBLE);
			// The listener owns the click on the download button; the SoftItem tag lets other code
			// read which app the button belongs to.
			DownloadClickListener listener = new DownloadClickListener(
					adapterContext, si, sortType, "1");
			holder.firstButton.setOnClickListener(listener);
			holder.firstButton.setTag(rowInfo.getSoftItem());
			itemViews.put(rowInfo.getSoftItem().getChannel(), rootView);
			holder.firstMemoLeft.setVisibility(View.VISIBLE);
			holder.firstMemoBigIcon.setVisibility(View.VISIBLE);
			holder.firstMemoSmallIcon.setVisibility(View.GONE);
			holder.firstButton.setVisibility(View.VISIBLE);
			holder.firstProgress.setVisibility(View.VISIBLE);
			holder.firstItemView.setVisibility(View.VISIBLE);
			holder.secondItemView.setVisibility(View.GONE);
			holder.newsRow.setVisibility(View.GONE);
			holder.softRow1.setVisibility(View.GONE);
			holder.softRow2.setVisibility(View.GONE);
			// 第一个布局图区监听
			holder.firstItemView.setOnClickListener(new ItemClickListener(
					rowInfo, -1));

			// Status is assigned again right before updateDownloadState reads getDownloadStatus
			// for the initial button label.
			SoftCache.getInstance(adapterContext).assignStatus(rowInfo.getSoftItem());
			// activeIndex must be set before updateDownloadState because every show* method looks
			// up the button and bar by activeIndex; setting it afterwards would draw on the
			// previous slot's button.
			holder.activeIndex = 1;
			updateDownloadState(rowInfo.getSoftItem(), holder, "");
			itemViews.put(rowInfo.getSoftItem().getChannel(), rootView);
			itemSlots.put(rowInfo.getSoftItem().getChannel(), 0);
			itemStyles.put(rowInfo.getSoftItem().getChannel(), 1);
		} else if (detail.startsWith("F4-")) {
			// 图片
			bindTitle(false, rowInfo, holder, 1);
			loadImageOnce(holder.firstBigImage, rowInfo.getLanguage());
			// F4-1 hides the memo title; other F4- codes show getDetail() in it.
			if ("F4-1".equals(detail)) {
				holder.firstMemoTitle.setText("");
				holder.firstMemoTitle.setVisibility(View.GONE);
			} else {
				holder.firstMemoTitle.setText(rowInfo.getDetail());
				holder.firstMemoTitle.setVisibility(View.VISIBLE);
			}
			holder.firstMemoDetail.setText(rowInfo.getDownloadUrl());
			holder.firstMemoDetail.setVisibility(View.VISIBLE);
			holder.firstButton.setText("观看");
			// The button gets a fixed label and a full bar, and its click opens the item through
			// openItem like the card itself.
			holder.firstProgress.setProgress(100);
			holder.firstButton
					.setOnClickListener(new ItemClickListener(rowInfo, -1));
			holder.firstMemoLeft.setVisibility(View.GONE);
			holder.firstButton.setVisibility(View.VISIBLE);
			holder.firstProgress.setVisibility(View.VISIBLE);
			holder.firstItemView.setVisibility(View.VISIBLE);
			holder.secondItemView.setVisibility(View.GONE);
			holder.newsRow.setVisibility(View.GONE);
			holder.softRow1.setVisibility(View.GONE);
			holder.softRow2.setVisibility(View.GONE);
			holder.firstItemView.setOnClickListener(new ItemClickListener(
					rowInfo, -1));
		} else if ("F6-2".equals(detail)) {
			// 新闻
			bindTitle(false, rowInfo, holder, 3);
			// News row requires at least three screenshots; each panel shows the screenshot's key
			// as title and label as memo.
			loadImageOnce(holder.newsFirstIcon, rowInfo.getScreenshots().get(0)
					.getValue());
			loadImageOnce(holder.newsSecondIcon, rowInfo.getScreenshots()
					.get(1).getValue());
			loadImageOnce(holder.newsThirdIcon, rowInfo.getScreenshots().get(2)
					.getValue());
			holder.newsFirstTitle.setText(rowInfo.getScreenshots().get(0)
					.getKey());
			holder.newsSecondTitle.setText(rowInfo.getScreenshots().get(1)
					.getKey());
			holder.newsThirdTitle.setText(rowInfo.getScreenshots().get(2)
					.getKey());
			holder.newsFirstMemo.setText(rowInfo.getScreenshots().get(0)
					.getLabel());
			holder.newsSecondMemo.setText(rowInfo.getScreenshots().get(1)
					.getLabel());
			holder.newsThirdMemo.setText(rowInfo.getScreenshots().get(2)
					.getLabel());

			holder.firstItemView.setVisibility(View.GONE);
			holder.secondItemView.setVisibility(View.GONE);
			holder.newsRow.setVisibility(View.VISIBLE);
			holder.softRow1.setVisibility(View.GONE);
			holder.softRow2.setVisibility(View.GONE);
			// 新闻（大）"三图广告位“监听
			holder.newsFirstView.setOnClickListener(new ItemClickListener(
					rowInfo, 0));
			holder.newsSecondView.setOnClickListener(new ItemClickListener(
					rowInfo, 1));
			holder.newsThirdView.setOnClickListener(new ItemClickListener(
					rowInfo, 2));

		} else {
			// F5-1 uses bindTitle's big mode, showing a title image from getSummary() plus title
			// and date; other codes use the compact header.
			if (detail.startsWith("F5-1")) {
				bindTitle(true, rowInfo, holder, 1);
			} else {
				bindTitle(false, rowInfo, holder, 1);
			}
			loadImageOnce(holder.firstBigImage, rowInfo.getLanguage());
			// F7- codes hide the memo detail; all others show getDownloadUrl() in it.
			if (detail.startsWith("F7-")) {
				holder.firstMemoDetail.setText("");
				holder.firstMemoDetail.setVisibility(View.GONE);
			} else {
				holder.firstMemoDetail.setText(rowInfo.getDownloadUrl());
				holder.firstMemoDetail.setVisibility(View.VISIBLE);
			}
			holder.firstMemoTitle.setVisibility(View.GONE);
			holder.firstMemoLeft.setVisibility(View.GONE);
			// Cards in this branch have no download button or progress bar; the whole card opens
			// the item.
			holder.firstButton.setVisibility(View.GONE);
			holder.firstProgress.setVisibility(View.GONE);
			ItemClickListener listener = new ItemClickListener(rowInfo, -1);
			holder.firstItemView.setOnClickListener(listener);
			holder.firstItemView.setVisibility(View.VISIBLE);
			holder.secondItemView.setVisibility(View.GONE);
			holder.newsRow.setVisibility(View.GONE);
			holder.softRow1.setVisibility(View.GONE);
			holder.softRow2.setVisibility(View.GONE);
		}
		// Single rows hide the divider; bindPairRow shows it.
		holder.divider.setVisibility(View.GONE);
	}

	/**
	 * Hides all five containers and clears the row-level listeners first; each entry's branch then
	 * reveals only its own container, so a code that matches no branch leaves that half of the row
	 * empty.
	 */
	private void bindPairRow(SoftList rowItem, ViewHolder holder, View rootView) {
		holder.divider.setVisibility(View.VISIBLE);
		holder.firstItemView.setVisibility(View.GONE);
		holder.secondItemView.setVisibility(View.GONE);
		holder.newsRow.setVisibility(View.GONE);
		holder.softRow1.setVisibility(View.GONE);
		holder.softRow2.setVisibility(View.GONE);
		rootView.setOnClickListener(null);
		holder.softRow1.setOnClickListener(null);
		holder.softRow2.setOnClickListener(null);
		// First entry: F1-1 goes to softRow1 with style 4 and slot 0; other codes fill
		// firstItemView.
		SoftDetail ni = rowItem.getItems().get(0);
		String s = ni.getUpdateTime();
		holder.firstMemoTitle.setVisibility(View.GONE);
		holder.firstMemoDetail.setVisibility(View.GONE);
		if ("F1-1".equals(s)) {
			// 推荐
			bindTitle(false, ni, holder, 4);
			loadImageOnce(holder.soft1Icon, ni.getSoftItem().getDesc());
			holder.soft1Name.setText(ni.getSoftItem().getAppName());
			holder.soft1Size.setText(ni.getSoftItem().getSize());
			holder.soft1Memo.setText(ni.getDownloadUrl());
			// Same registration as the single F1-1 card, but under style 4 so the handler redraws
			// soft1Button and soft1Progress.
			DownloadClickListener listener = new DownloadClickListener(adapterContext,
					ni.getSoftItem(), sortType, "1");
			holder.soft1Button.setOnClickListener(listener);
			holder.soft1Button.setTag(ni.getSoftItem());
			holder.softRow1.setVisibility(View.VISIBLE);
			holder.soft1Button.setVisibility(View.VISIBLE);
			holder.soft1Progress.setVisibility(View.VISIBLE);
			holder.softRow1.setOnClickListener(new ItemClickListener(ni, -1));

			SoftCache.getInstance(adapterContext).assignStatus(ni.getSoftItem());
			// Set before updateDownloadState so the initial label lands on soft1Button.
			holder.activeIndex = 4;
			updateDownloadState(ni.getSoftItem(), holder, "");
			itemViews.put(ni.getSoftItem().getChannel(), rootView);
			itemSlots.put(ni.getSoftItem().getChannel(), 0);
			itemStyles.put(ni.getSoftItem().getChannel(), 4);
		} else if (s.startsWith("F5-1")) {
			// 攻略
			bindTitle(false, ni, holder, 1);
			loadImageOnce(holder.firstBigImage, ni.getLanguage());
			// F5-1 shows the small memo icon from getSummary() and hides the big one.
			loadImageOnce(holder.firstMemoSmallIcon, ni.getSummary());
			holder.firstMemoTitle.setText(ni.getDetail());
			holder.firstMemoTitle.setVisibility(View.VISIBLE);
			holder.firstMemoDetail.setText(ni.getDownloadUrl());
			holder.firstMemoDetail.setVisibility(View.VISIBLE);
			holder.firstItemView.setVisibility(View.VISIBLE);
			holder.firstMemoLeft.setVisibility(View.VISIBLE);
			holder.firstMemoBigIcon.setVisibility(View.GONE);
			holder.firstMemoSmallIcon.setVisibility(View.VISIBLE);
			holder.firstItemView.setOnClickListener(new ItemClickListener(ni, -1));
		} else if (s.startsWith("F7-") || s.startsWith("F8-")) {
			// 壁纸、铃声
			bindTitle(false, ni, holder, 1);
			// F7- and F8- cards show only the header and big image; memo, button and bar stay
			// hidden.
			loadImageOnce(holder.firstBigImage, ni.getLanguage());
			holder.firstItemView.setVisibility(View.VISIBLE);
			holder.firstMemoLeft.setVisibility(View.GONE);
			holder.firstProgress.setVisibility(View.GONE);
			holder.firstButton.setVisibility(View.GONE);
			holder.firstItemView.setOnClickListener(new ItemClickListener(ni, -1));
		} else if (s.startsWith("F6-") || s.startsWith("F4-")
				|| s.startsWith("F5-2")) {
			// 新闻、图片、攻略
			bindTitle(false, ni, holder, 1);
			loadImageOnce(holder.firstBigImage, ni.getLanguage());
			// F5-2, F4-1 and F6-3 hide the memo title; other F6- and F4- codes show getDetail().
			// F5-1 never reaches here because the earlier branch takes it.
			if (s.startsWith("F5-2") || s.startsWith("F4-1") || "F6-3".equals(s)) {
				holder.firstMemoTitle.setVisibility(View.GONE);
			} else {
				holder.firstMemoTitle.setText(ni.getDetail());
				holder.firstMemoTitle.setVisibility(View.VISIBLE);
			}
			holder.firstMemoDetail.setText(ni.getDownloadUrl());
			holder.firstMemoDetail.setVisibility(View.VISIBLE);
			holder.firstItemView.setVisibility(View.VISIBLE);
			holder.firstMemoLeft.setVisibility(View.GONE);
			holder.firstProgress.setVisibility(View.GONE);
			holder.firstButton.setVisibility(View.GONE);
			holder.firstItemView.setOnClickListener(new ItemClickListener(ni, -1));
		} else if (s.startsWith("F2-") || s.startsWith("F3-")) {
			// 专题,活动
			bindTitle(false, ni, holder, 1);
			loadImageOnce(holder.firstBigImage, ni.getLanguage());
			holder.firstMemoDetail.setText(ni.getDownloadUrl());
			holder.firstMemoDetail.setVisibility(View.VISIBLE);
			holder.firstItemView.setVisibility(View.VISIBLE);
			holder.firstMemoLeft.setVisibility(View.GONE);
			holder.firstProgress.setVisibility(View.GONE);
			holder.firstButton.setVisibility(View.GONE);
			holder.firstMemoTitle.setVisibility(View.GONE);
			// In this first-slot branch the memo title appears only when getDetail() is non-null;
			// the second slot's F2-/F3- branch always hides it.
			if (ni.getDetail() != null) {
				holder.firstMemoTitle.setText(ni.getDetail());
				holder.firstMemoTitle.setVisibility(View.VISIBLE);
			}
			holder.firstItemView.setOnClickListener(new ItemClickListener(ni, -1));
		}
		// Second entry: same code dispatch using second* views, with F1-1 mapped to softRow2,
		// style 5 and slot 1.
		ni = rowItem.getItems().get(1);
		s = ni.getUpdateTime();
		holder.secondMemoTitle.setVisibility(View.GONE);
		holder.secondMemoDetail.setVisibility(View.GONE);
		if ("F1-1".equals(s)) {
			// 推荐
			bindTitle(false, ni, holder, 5);
			loadImageOnce(holder.soft2Icon, ni.getSoftItem().getDesc());
			holder.soft2Name.setText(ni.getSoftItem().getAppName());
			holder.soft2Size.setText(ni.getSoftItem().getSize());
			holder.soft2Memo.setText(ni.getDownloadUrl());
			DownloadClickListener listener = new DownloadClickListener(adapterContext,
					ni.getSoftItem(), sortType, "1");
			holder.soft2Button.setOnClickListener(listener);
			holder.soft2Button.setTag(ni.getSoftItem());
			holder.softRow2.setVisibility(View.VISIBLE);
			holder.soft2Button.setVisibility(View.VISIBLE);
			holder.soft2Progress.setVisibility(View.VISIBLE);
			holder.softRow2.setOnClickListener(new ItemClickListener(ni, -1));

			SoftCache.getInstance(adapterContext).assignStatus(ni.getSoftItem());
			// Set before updateDownloadState so the initial label lands on soft2Button.
			holder.activeIndex = 5;
			updateDownloadState(ni.getSoftItem(), holder, "");
			itemViews.put(ni.getSoftItem().getChannel(), rootView);
			itemSlots.put(ni.getSoftItem().getChannel(), 1);
			itemStyles.put(ni.getSoftItem().getChannel(), 5);
		} else if (s.startsWith("F5-1")) {
			// 攻略
			bindTitle(false, ni, holder, 2);
			loadImageOnce(holder.secondBigImage, ni.getLanguage());
			loadImageOnce(holder.secondMemoSmallIcon, ni.getSummary());
			// Debug output of the detail and summary strings for the second-slot F5-1 card.
			Logger.logDebug("GGG", ni.getDetail() + "    " + ni.getSummary());
			holder.secondMemoTitle.setText(ni.getDetail());
			holder.secondMemoTitle.setVisibility(View.VISIBLE);
			holder.secondMemoDetail.setText(ni.getDownloadUrl());
			holder.secondMemoDetail.setVisibility(View.VISIBLE);
			holder.secondItemView.setVisibility(View.VISIBLE);
			holder.secondMemoLeft.setVisibility(View.VISIBLE);
			holder.secondMemoBigIcon.setVisibility(View.GONE);
			holder.secondMemoSmallIcon.setVisibility(View.VISIBLE);
			holder.secondItemView.setOnClickListener(new ItemClickListener(ni,
					-1));
		} else if (s.startsWith("F7-") || s.startsWith("F8-")) {
			// 壁纸、铃声
			bindTitle(false, ni, holder, 2);
			loadImageOnce(holder.secondBigImage, ni.getLanguage());
			holder.secondItemView.setVisibility(View.VISIBLE);
			holder.secondMemoLeft.setVisibility(View.GONE);
			holder.secondProgress.setVisibility(View.GONE);
			holder.secondButton.setVisibility(View.GONE);
			holder.secondItemView.setOnClickListener(new ItemClickListener(ni, -1));
		} else if (s.startsWith("F6-") || s.startsWith("F4-")
				|| s.startsWith("F5-2")) {
			// 新闻、图片、攻略
			bindTitle(false, ni, holder, 2);
			loadImageOnce(holder.secondBigImage, ni.getLanguage());
			// Same title rule as the first slot: F5-2, F4-1 and F6-3 hide the memo title.
			if (s.startsWith("F5-2") || s.startsWith("F4-1") || "F6-3".equals(s)) {
				holder.secondMemoTitle.setVisibility(View.GONE);
			} else {
				holder.secondMemoTitle.setText(ni.getDetail());
				holder.secondMemoTitle.setVisibility(View.VISIBLE);
			}
			holder.secondMemoDetail.setText(ni.getDownloadUrl());
			holder.secondMemoDetail.setVisibility(View.VISIBLE);
			holder.secondItemView.setVisibility(View.VISIBLE);
			holder.secondMemoLeft.setVisibility(View.GONE);
			holder.secondProgress.setVisibility(View.GONE);
			holder.secondButton.setVisibility(View.GONE);
			holder.secondItemView.setOnClickListener(new ItemClickListener(ni, -1));
		} else if (s.startsWith("F2-") || s.startsWith("F3-")) {
			// 专题,活动
			bindTitle(false, ni, holder, 2);
			loadImageOnce(holder.secondBigImage, ni.getLanguage());
			holder.secondMemoDetail.setText(ni.getDownloadUrl());
			holder.secondMemoDetail.setVisibility(View.VISIBLE);
			holder.secondItemView.setVisibility(View.VISIBLE);
			holder.secondMemoLeft.setVisibility(View.GONE);
			holder.secondProgress.setVisibility(View.GONE);
			holder.secondButton.setVisibility(View.GONE);
			holder.secondMemoTitle.setVisibility(View.GONE);
			holder.secondItemView.setOnClickListener(new ItemClickListener(ni, -1));
		}
	}

	/**
	 * Fills one of five card headers; type picks it (see the comment below). All five title images
	 * are hidden first, then the badge gets getPublisher() as text and a background color looked
	 * up from the code's first two characters, e.g. "F5-1" gives "F5" and yule_gonglue. A code
	 * shorter than two characters or an unknown prefix leaves the badge's previous background.
	 */
	private void bindTitle(boolean isBig, SoftDetail rowInfo, ViewHolder holder,
			int type) {
		// 标题栏，显示角标。第一个布局为type=1,第二个为type=2,新闻广告栏为type=3，软件为type=4,type=5
		Map<String, Integer> color = new HashMap<String, Integer>();
		color.put("F1", R.color.yule_tuijian);
		color.put("F2", R.color.yule_zhuanti);
		color.put("F3", R.color.yule_huodong);
		color.put("F4", R.color.yule_manhua);
		color.put("F5", R.color.yule_gonglue);
		color.put("F6", R.color.yule_xinwen);
		color.put("F7", R.color.yule_bizhi);
		color.put("F8", R.color.yule_lingsheng);
		holder.firstTitleImage.setVisibility(View.GONE);
		holder.secondTitleImage.setVisibility(View.GONE);
		holder.newsTitleImage.setVisibility(View.GONE);
		holder.soft1TitleImage.setVisibility(View.GONE);
		holder.soft2TitleImage.setVisibility(View.GONE);
		// Guards substring against codes shorter than two characters, which would otherwise throw.
		String prefix = rowInfo.getUpdateTime().length() < 2 ? ""
				: rowInfo.getUpdateTime().substring(0, 2);
		switch (type) {
		case 1:
			holder.firstTitleImage.setVisibility(View.GONE);
			if (color.get(prefix) != null) {
				holder.firstBadge.setBackgroundColor(adapterContext.getResources()
						.getColor(color.get(prefix)));
			}
			holder.firstBadge.setText(rowInfo.getPublisher());

			// Big mode loads the title image from getSummary() and shows getDetail() as title and
			// getCategory() as date; only types 1 and 2 offer it.
			if (isBig) {
				loadImageOnce(holder.firstTitleImage, rowInfo.getSummary());
				holder.firstTitleImage.setVisibility(View.VISIBLE);
				holder.firstTitle.setText(rowInfo.getDetail());
				holder.firstTitle.setVisibility(View.VISIBLE);

				holder.firstDate.setText(rowInfo.getCategory());
				holder.firstDate.setVisibility(View.VISIBLE);
			} else {
				showMemo(rowInfo, holder.firstTitleImage, holder.firstTitle,
						holder.firstDate);
			}
			break;
		case 2:
			holder.secondTitleImage.setVisibility(View.GONE);
			if (color.get(prefix) != null) {
				holder.secondBadge.setBackgroundColor(adapterContext.getResources()
						.getColor(color.get(prefix)));
			}
			holder.secondBadge.setText(rowInfo.getPublisher());

			if (isBig) {
				loadImageOnce(holder.secondTitleImage, rowInfo.getSummary());
				holder.secondTitleImage.setVisibility(View.VISIBLE);
				holder.secondTitle.setText(rowInfo.getDetail());
				holder.secondTitle.setVisibility(View.VISIBLE);

				holder.secondDate.setText(rowInfo.getCategory());
				holder.secondDate.setVisibility(View.VISIBLE);
			} else {
				showMemo(rowInfo, holder.secondTitleImage, holder.secondTitle,
						holder.secondDate);
			}
			break;
		case 3:
			holder.newsTitleImage.setVisibility(View.GONE);
			if (color.get(prefix) != null) {
				holder.newsBadge.setBackgroundColor(adapterContext.getResources()
						.getColor(color.get(prefix)));
			}
			holder.newsBadge.setText(rowInfo.getPublisher());

			// News and software headers always use the compact form.
			showMemo(rowInfo, holder.newsTitleImage, holder.newsTitle,
					holder.newsDate);
			break;
		case 4:
			holder.soft1TitleImage.setVisibility(View.GONE);
			if (color.get(prefix) != null) {
				holder.soft1Badge.setBackgroundColor(adapterContext.getResources()
						.getColor(color.get(prefix)));
			}
			holder.soft1Badge.setText(rowInfo.getPublisher());

			showMemo(rowInfo, holder.soft1TitleImage, holder.soft1Title,
					holder.soft1Date);
			break;
		case 5:
			holder.soft2TitleImage.setVisibility(View.GONE);
			if (color.get(prefix) != null) {
				holder.soft2Badge.setBackgroundColor(adapterContext.getResources()
						.getColor(color.get(prefix)));
			}
			holder.soft2Badge.setText(rowInfo.getPublisher());

			showMemo(rowInfo, holder.soft2TitleImage, holder.soft2Title,
					holder.soft2Date);
			break;

		default:
			break;
		}
	}

	/**
	 * Compact header: hides the image and title and shows getVersion() in the date view.
	 */
	public void showMemo(SoftDetail rowInfo, ImageView mm, TextView m1,
			TextView m2) {
		mm.setVisibility(View.GONE);
		m1.setVisibility(View.GONE);
		m2.setText(rowInfo.getVersion());
		m2.setVisibility(View.VISIBLE);
	}

	/**
	 * The five containers reuse the same child ids (yule_title_jiaobiao, new_pog_btn and others),
	 * so each lookup is made on its container rather than on convertView to get that container's
	 * own instance.
	 */
	public void bindViews(ViewHolder holder, View convertView) {
		holder.firstItemView = convertView.findViewById(R.id.yule_item1);
		holder.secondItemView = convertView.findViewById(R.id.yule_item2);
		holder.newsRow = convertView.findViewById(R.id.yule_item3);
		holder.softRow1 = convertView.findViewById(R.id.yule_item4);
		holder.softRow2 = convertView.findViewById(R.id.yule_item5);
		holder.divider = convertView.findViewById(R.id.view1);

		holder.firstBadge = (TextView) holder.firstItemView
				.findViewById(R.id.yule_title_jiaobiao);
		holder.firstTitle = (TextView) holder.firstItemView
				.findViewById(R.id.yule_title_zhubiaotv);
		holder.firstDate = (TextView) holder.firstItemView
				.findViewById(R.id.yule_title_datetv);
		holder.firstTitleImage = (ImageView) holder.firstItemView
				.findViewById(R.id.yule_title_img);
		holder.firstBigImage = (ImageView) holder.firstItemView
				.findViewById(R.id.yule_bigimg);
		holder.firstMemoSmallIcon = (ImageView) holder.firstItemView
				.findViewById(R.id.yule_memo_iconsmall);
		holder.firstMemoBigIcon = (ImageView) holder.firstItemView
				.findViewById(R.id.yule_memo_iconbig);
		holder.firstMemoLeft = (RelativeLayout) holder.firstItemView
				.findViewById(R.id.yule_memo_rlleft);
		holder.firstProgress = (ProgressBar) holder.firstItemView
				.findViewById(R.id.new_download_progress);
		holder.firstButton = (TextView) holder.firstItemView
				.findViewById(R.id.new_pog_btn);
		holder.firstMemoTitle = (TextView) holder.firstItemView
				.findViewById(R.id.yule_memo_title);
		holder.firstMemoSecTitle = (TextView) holder.firstItemView
				.findViewById(R.id.yule_memo_sectitle);
		holder.firstMemoDetail = (TextView) holder.firstItemView
				.findViewById(R.id.yule_memo_memodetail);

		holder.secondBadge = (TextView) holder.secondItemView
				.findViewById(R.id.yule_title_jiaobiao);
		holder.secondTitle = (TextView) holder.secondItemView
				.findViewById(R.id.yule_title_zhubiaotv);
		holder.secondDate = (TextView) holder.secondItemView
				.findViewById(R.id.yule_title_datetv);
		holder.secondTitleImage = (ImageView) holder.secondItemView
				.findViewById(R.id.yule_title_img);
		holder.secondBigImage = (ImageView) holder.secondItemView
				.findViewById(R.id.yule_bigimg);
		holder.secondMemoSmallIcon = (ImageView) holder.secondItemView
				.findViewById(R.id.yule_memo_iconsmall);
		holder.secondMemoBigIcon = (ImageView) holder.secondItemView
				.findViewById(R.id.yule_memo_iconbig);
		holder.secondMemoLeft = (RelativeLayout) holder.secondItemView
				.findViewById(R.id.yule_memo_rlleft);
		holder.secondProgress = (ProgressBar) holder.secondItemView
				.findViewById(R.id.new_download_progress);
		holder.secondButton = (TextView) holder.secondItemView
				.findViewById(R.id.new_pog_btn);
		holder.secondMemoTitle = (TextView) holder.secondItemView
				.findViewById(R.id.yule_memo_title);
		holder.secondMemoSecTitle = (TextView) holder.secondItemView
				.findViewById(R.id.yule_memo_sectitle);
		holder.secondMemoDetail = (TextView) holder.secondItemView
				.findViewById(R.id.yule_memo_memodetail);

		holder.newsFirstView = holder.newsRow
				.findViewById(R.id.yule_news_first);
		holder.newsSecondView = holder.newsRow
				.findViewById(R.id.yule_news_second);
		holder.newsThirdView = holder.newsRow.findViewById(R.id.yule_news_third);
		holder.newsBadge = (TextView) holder.newsRow
				.findViewById(R.id.yule_title_jiaobiao);
		holder.newsTitle = (TextView) holder.newsRow
				.findViewById(R.id.yule_title_zhubiaotv);
		holder.newsDate = (TextView) holder.newsRow
				.findViewById(R.id.yule_title_datetv);
		holder.newsTitleImage = (ImageView) holder.newsRow
				.findViewById(R.id.yule_title_img);
		// The three news panels share child ids, so icons, titles and memos are found inside each
		// panel view.
		holder.newsFirstIcon = (ImageView) holder.newsFirstView
				.findViewById(R.id.yule_news_icon);
		holder.newsSecondIcon = (ImageView) holder.newsSecondView
				.findViewById(R.id.yule_news_icon);
		holder.newsThirdIcon = (ImageView) holder.newsThirdView
				.findViewById(R.id.yule_news_icon);
		holder.newsFirstTitle = (TextView) holder.newsFirstView
				.findViewById(R.id.yule_news_title);
		holder.newsSecondTitle = (TextView) holder.newsSecondView
				.findViewById(R.id.yule_news_title);
		holder.newsThirdTitle = (TextView) holder.newsThirdView
				.findViewById(R.id.yule_news_title);
		holder.newsFirstMemo = (TextView) holder.newsFirstView
				.findViewById(R.id.yule_news_memo);
		holder.newsSecondMemo = (TextView) holder.newsSecondView
				.findViewById(R.id.yule_news_memo);
		holder.newsThirdMemo = (TextView) holder.newsThirdView
				.findViewById(R.id.yule_news_memo);

		holder.soft1Badge = (TextView) holder.softRow1
				.findViewById(R.id.yule_title_jiaobiao);
		holder.soft1Title = (TextView) holder.softRow1
				.findViewById(R.id.yule_title_zhubiaotv);
		holder.soft1Date = (TextView) holder.softRow1
				.findViewById(R.id.yule_title_datetv);
		holder.soft1TitleImage = (ImageView) holder.softRow1
				.findViewById(R.id.yule_title_img);
		holder.soft1Icon = (ImageView) holder.softRow1
				.findViewById(R.id.yule_soft_icon);
		holder.soft1Name = (TextView) holder.softRow1
				.findViewById(R.id.yule_soft_name);
		holder.soft1Size = (TextView) holder.softRow1
				.findViewById(R.id.yule_soft_size);
		holder.soft1Memo = (TextView) holder.softRow1
				.findViewById(R.id.yule_soft_memo);
		holder.soft1Button = (TextView) holder.softRow1
				.findViewById(R.id.new_pog_btn);
		holder.soft1Progress = (ProgressBar) holder.softRow1
				.findViewById(R.id.new_download_progress);

		holder.soft2Badge = (TextView) holder.softRow2
				.findViewById(R.id.yule_title_jiaobiao);
		holder.soft2Title = (TextView) holder.softRow2
				.findViewById(R.id.yule_title_zhubiaotv);
		holder.soft2Date = (TextView) holder.softRow2
				.findViewById(R.id.yule_title_datetv);
		holder.soft2TitleImage = (ImageView) holder.softRow2
				.findViewById(R.id.yule_title_img);
		holder.soft2Icon = (ImageView) holder.softRow2
				.findViewById(R.id.yule_soft_icon);
		holder.soft2Name = (TextView) holder.softRow2
				.findViewById(R.id.yule_soft_name);
		holder.soft2Size = (TextView) holder.softRow2
				.findViewById(R.id.yule_soft_size);
		holder.soft2Memo = (TextView) holder.softRow2
				.findViewById(R.id.yule_soft_memo);
		holder.soft2Button = (TextView) holder.softRow2
				.findViewById(R.id.new_pog_btn);
		holder.soft2Progress = (ProgressBar) holder.softRow2
				.findViewById(R.id.new_download_progress);

		// Tag is set last; getView reads it back on recycle and findHolder reads it from
		// itemViews.
		convertView.setTag(holder);
	}

	/**
	 * Starts from the item's own status; unless it is "9", a cached task for the item's version
	 * overrides it. cansee is true only when getIconUrlLarge() equals one of two MarketApi channel
	 * codes. Statuses "2" or "3" without an active download become "1", "10" not known as an extra
	 * id becomes "5", and the final status picks the show* method, with unknown codes falling to
	 * showDownloadState.
	 */
	public void updateDownloadState(SoftItem item, ViewHolder holder, String type) {
		String status = item.getDownloadStatus();
		DownloadTask2 task = null;
		if (!"9".equals(status)) {
			task = downloadManager.getCachedTask(item.getVersion());
			if (task != null) {
				status = task.getStatus();
			}
		}
		boolean cansee;
		if (item.getIconUrlLarge() != null) {
			String code = item.getIconUrlLarge();
			MarketApi.getInstance(adapterContext);
			if (!MarketApi.CHANNEL_CODE_21.equals(code)) {
				MarketApi.getInstance(adapterContext);
				if (!MarketApi.CHANNEL_CODE_11.equals(code)) {
					cansee = false;
				} else {
					cansee = true;
				}
			} else {
				cansee = true;
			}
		} else {
			cansee = false;
		}
		// A task marked "2" or "3" that DownloadManager is not downloading is treated as "1": the
		// item and task are updated and the task is reported as failed with error code 0.
		if (("3".equals(status) || "2".equals(status))
				&& !DownloadManager.getInstance(MyApp.getInstance()).isDownloading(
						item.getVersion())) {
			// setScore stores the corrected code on the item, the same way the download handler
			// stores each status it receives.
			item.setScore("1");
			status = "1";
			if (task != null) {
				task.setStatus("1");
				task.setErrorCode(0);
				DownloadManager.getInstance(MyApp.getInstance()).onDownloadFailed(task, "",
						false);
			}
		}
		// "10" is kept only for versions SoftCache reports as extra ids; others are shown as "5"
		// with the install label.
		if ("10".equals(status)
				&& !SoftCache.getInstance(MyApp.getInstance()).isExtraId(
						item.getVersion())) {
			item.setScore("5");
			status = "5";
		}
		if ("2".equals(status)) {
			holder.showWaiting(task != null ? task.getErrorCode() : 0);
		} else if (task != null && "3".equals(status)) {
			holder.showPaused(task.getErrorCode());
		} else if ("4".equals(status)) {
			holder.showResuming(task != null ? task.getErrorCode() : 0);
		} else if ("1".equals(status)) {
			holder.showRetrying(task != null ? task.getErrorCode() : 0);
		} else if ("5".equals(status)) {
			holder.showInstall();
		} else if ("10".equals(status)) {
			holder.showInstalling();
		} else if ("6".equals(status)) {
			if (holder != null) {
				holder.showOpen(cansee, type);
			}
		} else if ("7".equals(status)) {
			holder.showFailed();
		} else if ("9".equals(status)) {
			holder.showUpdating();
		} else {
			holder.showDownloadState(cansee, type);
		}
	}

	/**
	 * Inner class, so its Handler reads the adapter's itemStyles and itemSlots. Holds the views of
	 * all five containers, the row it shows, and two maps from slot key (1, 2, 4, 5) to button and
	 * progress bar; activeIndex selects which pair every show* call updates.
	 */
	public class ViewHolder {
		// 保存容器
		View firstItemView;
		View secondItemView;
		View newsRow;
		View softRow1;
		View softRow2;
		View divider;
		// 保存第一行布局控件
		TextView firstBadge;
		TextView firstTitle;
		TextView firstDate;
		ImageView firstTitleImage;
		ImageView firstBigImage;
		ImageView firstMemoSmallIcon;
		ImageView firstMemoBigIcon;
		RelativeLayout firstMemoLeft;
		ProgressBar firstProgress;
		TextView firstButton;
		TextView firstMemoTitle;

		TextView firstMemoSecTitle;
		TextView firstMemoDetail;

		// 保存第二行布局控件
		TextView secondBadge;
		TextView secondTitle;
		TextView secondDate;
		ImageView secondTitleImage;
		ImageView secondBigImage;
		ImageView secondMemoSmallIcon;
		ImageView secondMemoBigIcon;
		RelativeLayout secondMemoLeft;
		ProgressBar secondProgress;
		TextView secondButton;
		TextView secondMemoTitle;

		TextView secondMemoSecTitle;
		TextView secondMemoDetail;

		// 保存新闻（大）布局控件
		View newsFirstView;
		View newsSecondView;
		View newsThirdView;
		TextView newsBadge;
		TextView newsTitle;
		TextView newsDate;
		ImageView newsTitleImage;
		ImageView newsFirstIcon;
		ImageView newsSecondIcon;
		ImageView newsThirdIcon;
		TextView newsFirstTitle;
		TextView newsFirstMemo;
		TextView newsSecondTitle;
		TextView newsSecondMemo;
		TextView newsThirdTitle;
		TextView newsThirdMemo;

		// 软件（小）布局
		TextView soft1Badge;
		TextView soft1Title;
		TextView soft1Date;
		ImageView soft1TitleImage;
		ImageView soft1Icon;
		TextView soft1Name;
		TextView soft1Size;
		TextView soft1Memo;
		TextView soft1Button;
		ProgressBar soft1Progress;

		TextView soft2Badge;
		TextView soft2Title;
		TextView soft2Date;
		ImageView soft2TitleImage;
		ImageView soft2Icon;
		TextView soft2Name;
		TextView soft2Size;
		TextView soft2Memo;
		TextView soft2Button;
		ProgressBar soft2Progress;

		SoftList rowItem;
		/**
		 * Set by the download handler to the SoftItem at the slot a message refers to.
		 */
		SoftItem softItem;

		// 下载管理
		Map<Integer, TextView> actionButtons = new HashMap<Integer, TextView>();
		Map<Integer, ProgressBar> progressBars = new HashMap<Integer, ProgressBar>();
		/**
		 * Must be one of 1, 2, 4 or 5 before any show* call, since those are the only keys
		 * registerProgressViews puts into the maps.
		 */
		int activeIndex = -1;
		/**
		 * Index of the card within the row, copied from itemSlots when a message arrives.
		 */
		int activeSlot = -1;

		void registerProgressViews() {
			actionButtons.put(1, firstButton);
			actionButtons.put(2, secondButton);
			actionButtons.put(4, soft1Button);
			actionButtons.put(5, soft2Button);
			progressBars.put(1, firstProgress);
			progressBars.put(2, secondProgress);
			progressBars.put(4, soft1Progress);
			progressBars.put(5, soft2Progress);
		}

		/**
		 * The no-argument Handler uses the Looper of the thread that creates the holder, which is
		 * the thread calling getView, so status messages redraw views on that thread. It reads
		 * softId, status and process, takes style and slot from the adapter maps, and redraws only
		 * if softId equals the slot's version, channel or version+channel, e.g. "v2" + "c9" gives
		 * "v2c9".
		 */
		public Handler downloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String softId = (String) msg.getData().get("softId");
				String downStatus = (String) msg.getData().get("status");
				Integer process = (Integer) msg.getData().get("process");
				if (itemStyles != null && itemStyles.size() > 0
						&& itemSlots != null && itemSlots.size() > 0) {
					// softId must be a key registered by a bind method, since the Integer lookups
					// are unboxed into int fields.
					activeIndex = itemStyles.get(softId);
					activeSlot = itemSlots.get(softId);
					// Single rows always hold their app at entry 0; pair rows use the slot
					// recorded for this softId.
					if (rowItem.isEnabled()) {
						softItem = rowItem.getItems().get(0).getSoftItem();
					} else {
						softItem = rowItem.getItems().get(activeSlot)
								.getSoftItem();
					}

					if (softItem != null
							&& (softItem.getVersion().equals(softId)
									|| softItem.getChannel().equals(softId) || (softItem
									.getVersion() + softItem.getChannel())
										.equals(softId))) {
						boolean cansee = false;
						if (softItem.getIconUrlLarge() != null) {
							String ss = softItem.getIconUrlLarge();
							if (ss.equals("11") || ss.equals("21")) {
								cansee = true;
							} else {
								cansee = false;
							}
						} else {
							cansee = false;
						}
						Logger.logDebug("取消下载：downStatus：" + downStatus);
						// Only MODE_FIRST messages are handled, which is the what value
						// updateStatus always sets.
						if (msg.what == MarketApi.MODE_FIRST) {
							// Each status code is stored on the item with setScore and drawn with
							// the matching show* method; an unknown code stores "0" and shows the
							// default download label.
							if ("2".equals(downStatus)) {
								softItem.setScore("2");
								showWaiting(process);
							} else if ("3".equals(downStatus)) {
								softItem.setScore("3");
								showPaused(process);
							} else if ("1".equals(downStatus)) {
								softItem.setScore("1");
								showRetrying(process);
							} else if ("5".equals(downStatus)) {
								softItem.setScore("5");
								showInstall();
							} else if ("6".equals(downStatus)) {
								softItem.setScore("6");
								showOpen(cansee, "");
							} else if ("7".equals(downStatus)) {
								softItem.setScore("7");
								showFailed();
							} else if ("4".equals(downStatus)) {
								softItem.setScore("4");
								showResuming(process);
							} else if ("10".equals(downStatus)) {
								softItem.setScore("10");
								showInstalling();
							} else if ("9".equals(downStatus)) {
								softItem.setScore("9");
								showUpdating();
							} else {
								softItem.setScore("0");
								showDownloadState(cansee, "");
							}
						}
					}
				}
			}
		};

		/**
		 * Each show* method sets the primary and secondary progress and the label of the slot
		 * chosen by activeIndex.
		 */
		public void showInstalling() {
			progressBars.get(activeIndex).setProgress(100);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			actionButtons.get(activeIndex).setText("安装中");
		}

		public void showUpdating() {
			progressBars.get(activeIndex).setProgress(100);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			actionButtons.get(activeIndex).setText("更新");
		}

		/**
		 * "18" picks the update label over the download label, then cansee overrides both with the
		 * read label. Example: cansee true and type "18" ends as "阅读", while showOpen with the
		 * same inputs ends as "更新" because it checks type last.
		 */
		public void showDownloadState(boolean cansee, String type) {
			progressBars.get(activeIndex).setProgress(100);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			if ("18".equals(type)) {
				actionButtons.get(activeIndex).setText("更新");
			} else {
				actionButtons.get(activeIndex).setText("下载");
			}
			if (cansee) {
				actionButtons.get(activeIndex).setText("阅读");
			}
		}

		/**
		 * Waiting and paused states show the process value in the primary progress.
		 */
		public void showWaiting(int process) {
			progressBars.get(activeIndex).setProgress(process);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			actionButtons.get(activeIndex).setText("等待");
		}

		public void showPaused(int process) {
			progressBars.get(activeIndex).setProgress(process);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			actionButtons.get(activeIndex).setText("暂停");
		}

		/**
		 * Resume and retry states show the process value in the secondary progress with the
		 * primary at 0.
		 */
		public void showResuming(int process) {
			progressBars.get(activeIndex).setProgress(0);
			progressBars.get(activeIndex).setSecondaryProgress(process);
			actionButtons.get(activeIndex).setText("继续");
		}

		public void showInstall() {
			progressBars.get(activeIndex).setProgress(100);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			actionButtons.get(activeIndex).setText("安装");
		}

		public void showOpen(boolean cansee, String type) {
			progressBars.get(activeIndex).setProgress(100);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			actionButtons.get(activeIndex).setText("打开");
			if (cansee) {
				actionButtons.get(activeIndex).setText("阅读");
			}
			if ("18".equals(type)) {
				actionButtons.get(activeIndex).setText("更新");
			}
		}

		public void showRetrying(int process) {
			progressBars.get(activeIndex).setProgress(0);
			progressBars.get(activeIndex).setSecondaryProgress(process);
			actionButtons.get(activeIndex).setText("重试");
		}

		public void showFailed() {
			progressBars.get(activeIndex).setProgress(0);
			progressBars.get(activeIndex).setSecondaryProgress(0);
			actionButtons.get(activeIndex).setText("失败");
		}
	}

	/**
	 * position is -1 for whole cards and buttons and 0..2 for the news panels; openItem only reads
	 * it for F6-2.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private SoftDetail feedItem;
		private int position;

		public ItemClickListener(SoftDetail feedItem, int position) {
			super();
			this.feedItem = feedItem;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// A click report is uploaded asynchronously before openItem runs, on every click.
			AppUtils.uploadTaskAsync(adapterContext, "2", "1", "", "");
			openItem(feedItem, position);
		}
	}

	/**
	 * A background thread reports the click with an event name picked by the code's first three
	 * characters, e.g. "F5-2" gives "F5-" and "StartyHit"; any exception, including substring on a
	 * code shorter than three characters, is caught and printed. The code then chooses the
	 * activity to start. Several tests call "...".endsWith(type), which is true when type is that
	 * literal or a trailing part of it; the others use equals.
	 */
	public void openItem(SoftDetail rowInfo, int position) {
		final String type = rowInfo.getUpdateTime();
		final SoftDetail feedItem = rowInfo;
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> typemaps = new HashMap<String, String>();
				typemaps.put("F1-", "TuiJianHit");
				typemaps.put("F2-", "SpecialHit");
				typemaps.put("F3-", "ActiveHit");
				typemaps.put("F4-", "PictureHit");
				typemaps.put("F5-", "StartyHit");
				typemaps.put("F6-", "NewHit");
				typemaps.put("F7-", "WallHit");
				typemaps.put("F8-", "SingHit");
				try {
					MarketApi.getInstance(adapterContext).reportUserHabit(adapterContext,
							typemaps.get(type.substring(0, 3)),
							feedItem.getTitle(), "",
							MyApp.getInstance().defaultUpdateType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// App card: opens SoftInfoActivity with the SoftItem as a Parcelable and blank sequence
		// and position extras.
		if ("F1-1".endsWith(type)) {
			Intent it = new Intent(adapterContext, SoftInfoActivity.class);
			Bundle soft = new Bundle();
			soft.putParcelable("softItem", feedItem.getSoftItem());
			soft.putString("sequenceId", "");
			soft.putString("position", "");
			it.putExtras(soft);
			adapterContext.startActivity(it);
		} else if ("F5-2".endsWith(type) || "F3-2".endsWith(type)
				|| "F2-1".equals(type) || "F7-2".equals(type)) {
			Intent it = new Intent(adapterContext, SpecialActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("titleName", feedItem.getPublisher());
			bundle.putString("enterType", feedItem.getUpdateTime());

			bundle.putString("content", feedItem.getPlatform());
			it.putExtras(bundle);
			adapterContext.startActivity(it);
		} else if ("F6-3".endsWith(type) || "F2-3".endsWith(type)
				|| "F2-2".equals(type) || "F4-1".equals(type)) {
			Intent it = new Intent(adapterContext, SpecificSortActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("titleName", feedItem.getPublisher());
			bundle.putString("enterType", feedItem.getUpdateTime());
			bundle.putString("content", feedItem.getPlatform());
			bundle.putString("pictureurl", feedItem.getLanguage());
			bundle.putString("memo", feedItem.getDownloadUrl());
			it.putExtras(bundle);
			adapterContext.startActivity(it);
		} else if ("F7-1".endsWith(type)) {
			Intent it = new Intent(adapterContext, WallpagerSortActivity.class);
			Bundle wallPaperSo = new Bundle();
			// A null or empty publisher falls back to the fixed wallpaper title.
			if (feedItem.getPublisher() == null
					|| "".equals(feedItem.getPublisher())) {
				wallPaperSo.putString("titleName", "壁纸");
			} else {
				wallPaperSo.putString("titleName", feedItem.getPublisher());
			}
			wallPaperSo.putString("enterType", feedItem.getUpdateTime());
			it.putExtras(wallPaperSo);
			adapterContext.startActivity(it);
		} else {
			// Any other code opens WebviewToShowActivity; F6-2 takes the URL from the clicked
			// screenshot's getColor(), using index 0 for a negative position, and others use
			// getPlatform().
			Intent it = new Intent(adapterContext, WebviewToShowActivity.class);
			Bundle bundle = new Bundle();
			if ("F6-2".equals(feedItem.getUpdateTime())) {
				bundle.putString("showurl",
						feedItem.getScreenshots().get(position > -1 ? position : 0).getColor());
				bundle.putString("titlename", "新闻");
			} else if ("F6-1".equals(feedItem.getUpdateTime())) {
				bundle.putString("showurl", feedItem.getPlatform());
				bundle.putString("titlename", "新闻");
			} else if ("F5-1".equals(feedItem.getUpdateTime())) {
				bundle.putString("showurl", feedItem.getPlatform());
				bundle.putString("titlename", "攻略");
			} else if ("F3-1".equals(feedItem.getUpdateTime())) {
				bundle.putString("showurl", feedItem.getPlatform());
				bundle.putString("titlename", "活动");
			} else {
				bundle.putString("showurl", feedItem.getPlatform());
				bundle.putString("titlename", feedItem.getPublisher());
			}
			it.putExtras(bundle);
			adapterContext.startActivity(it);
		}
	}

	/**
	 * Looks up the root view registered for softId and returns its holder only if the row it shows
	 * now still has an F1-1 entry whose version or channel equals softId. This rejects views that
	 * were recycled to display a different row after registration. Single rows check entry 0; pair
	 * rows check entry 0, then entry 1.
	 */
	private ViewHolder findHolder(String softId) {
		View rootView = itemViews.get(softId);
		if (rootView != null) {
			ViewHolder holder = (ViewHolder) rootView.getTag();
			if (holder != null) {
				if (holder.rowItem.isEnabled()) {
					// 一个item有一个应用
					if ("F1-1".equals(holder.rowItem.getItems().get(0)
							.getUpdateTime())
							&& (holder.rowItem.getItems().get(0).getSoftItem()
									.getVersion().equals(softId) || holder.rowItem
									.getItems().get(0).getSoftItem()
									.getChannel().equals(softId))) {
						return holder;
					}
				} else {
					// 一个item有两个应用
					if ("F1-1".equals(holder.rowItem.getItems().get(0)
							.getUpdateTime())
							&& (holder.rowItem.getItems().get(0).getSoftItem()
									.getVersion().equals(softId) || holder.rowItem
									.getItems().get(0).getSoftItem()
									.getChannel().equals(softId))) {
						return holder;
					} else if ("F1-1".equals(holder.rowItem.getItems().get(1)
							.getUpdateTime())
							&& (holder.rowItem.getItems().get(1).getSoftItem()
									.getVersion().equals(softId) || holder.rowItem
									.getItems().get(1).getSoftItem()
									.getChannel().equals(softId))) {
						return holder;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void updateStatus(String status, String downloadId, int process) {
		if (itemViews.size() == 0)
			return;
		ViewHolder holder = findHolder(downloadId);
		if (holder == null)
			return;
		Message msg = new Message();
		Bundle bundle = new Bundle();
		Logger.logDebug("downloadNotifyL softId=" + downloadId);
		bundle.putString("softId", downloadId);
		bundle.putString("status", status);
		bundle.putInt("process", process);
		msg.setData(bundle);
		// The handler ignores any other what value, so this must stay MODE_FIRST.
		msg.what = MarketApi.MODE_FIRST;
		holder.downloadHandler.sendMessage(msg);
	}
}
