/*
 * Backs a list of AppItem rows for several pages, with pageCode choosing the row layout, how items
 * map to rows and what a tap opens. getView inflates a layout, a bind*Views method keeps its
 * widgets in a SoftViewHolder stored as the view's tag, and a bind* method fills the row; pages
 * F7-2 and F4-1 pack six or three items per row, which getCount and their binders account for.
 * Image slots keep their last image key in the ImageView tag to compare on reuse. Download rows
 * register their view and slot in three maps that updateStatus reads.
 */
package com.evletix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.AppItem;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;
import java.util.List;

/**
 * Relies on fields inherited from SoftBaseAdapter (items, downloadManager, listView) and on its
 * bindState, and overrides its onItemVisible and updateStatus hooks.
 */
public class FindListAdapter extends com.evletix.adapter.SoftBaseAdapter {

	private LayoutInflater inflater;

	/**
	 * Used to start every activity and, in the image and wallpaper code, cast to Activity to reach
	 * the window manager, so the adapter expects an Activity here.
	 */
	private Context adapterContext;

	/**
	 * Selects the layout and binder in getView and the counting rule in getCount, so it must be
	 * one of the codes those methods test, such as "F2-1" or "F7-2".
	 */
	private String pageCode;

	/**
	 * Handed unchanged to SoftInfoActivity by each SoftInfoClickListener.
	 */
	private String sequenceId;

	/**
	 * Keeps listdata itself, not a copy, so every later call reads the caller's list as it is at
	 * that moment.
	 */
	public FindListAdapter(Context context, List<AppItem> listdata,
			String sequenceId, String pageCode) {
		adapterContext = context;
		inflater = LayoutInflater.from(context);
		this.pageCode = pageCode;
		this.items = listdata;
		this.sequenceId = sequenceId;
		// The SoftCache that bindNewsItem and bindSoftListItem call assignStatus on before each
		// bindState call.
		downloadManager = SoftCache.getInstance(adapterContext);
	}

	@Override
	public Object getItem(int i) {
		// Same result as getItemAt, so an out-of-range index gives null rather than an exception.
		return getItemAt(i);
	}

	/**
	 * Gives null instead of throwing for an index outside the list: with five items, indexes 5 and
	 * -1 both return null. The grid binders check the index against items.size() before asking for
	 * their extra slots.
	 */
	public AppItem getItemAt(int i) {
		AppItem s = null;
		if (i < items.size() && i > -1) {
			s = (AppItem) items.get(i);
		}
		return s;
	}

	@Override
	public long getItemId(int i) {
		// The id follows the row position, not the item.
		return i;
	}

	/**
	 * Works in two phases: a new view gets its layout and holder for the page code, while a reused
	 * view gets its holder back from the tag and, on four list pages, has its main image
	 * refreshed; then the page's binder fills the row. On F7-2 and F4-1 i is a grid row index, so
	 * item is only used by the list-style pages and the grid binders look up their own items from
	 * i.
	 */
	@Override
	public View getView(final int i, View view, ViewGroup viewgroup) {
		AppItem item = getItemAt(i);
		SoftViewHolder holder;
		// No view to recycle: each branch inflates with a null parent, and the bind*Views call
		// stores the holder as the tag that the reuse path reads back.
		if (view == null) {
			holder = new SoftViewHolder();
			// F2-1, F5-2, F3-2 and F6-3 are all bound by bindSpecialViews, so their layouts must
			// share the widget ids it looks up.
			if ("F2-1".equals(pageCode)) {
				view = inflater.inflate(R.layout.find_specialitem_layout, null);
				bindSpecialViews(holder, view);
			} else if ("F5-2".equals(pageCode)) {
				view = inflater.inflate(R.layout.find_strategy_layout, null);
				bindSpecialViews(holder, view);
			} else if ("F3-2".equals(pageCode)) {
				view = inflater.inflate(R.layout.find_specialitem_layout, null);
				bindSpecialViews(holder, view);
			} else if ("F2-3".equals(pageCode)) {
				// F2-3 uses the layout with four related-download slots, bound by
				// bindChannelViews.
				view = inflater.inflate(R.layout.find_specialitem_word_layout,
						null);
				bindChannelViews(holder, view);
			} else if ("F6-3".equals(pageCode)) {
				view = inflater.inflate(R.layout.find_news_list_layout, null);
				bindSpecialViews(holder, view);
			} else if ("F7-2".equals(pageCode)) {
				// F7-2 and F4-1 use grid layouts of six and three image cells per row.
				view = inflater.inflate(R.layout.find_beautychannel_wallpager_list,
						null);
				bindWallpaperViews(holder, view);
			} else if ("F4-1".equals(pageCode)) {
				view = inflater.inflate(R.layout.find_map_list_layout, null);
				bindMapViews(holder, view);
			}
		} else {
			if ("F7-2".equals(pageCode) && "F4-1".equals(pageCode) && "F3-2".equals(pageCode)) {
				holder = null;
			}else{
				// The holder carries the widgets found when the view was first inflated, so no
				// findViewById runs on reuse.
				holder = (SoftViewHolder) view.getTag();
				// On these four pages the main image is refreshed here with getSize as its key;
				// F3-2, F7-2 and F4-1 refresh their images further down.
				if ("F2-1".equals(pageCode) || "F5-2".equals(pageCode) || "F2-3".equals(pageCode) || "F6-3".equals(pageCode)) {
				if (holder.sideIcon1.getTag() != null) {
					if (!("" + holder.sideIcon1.getTag()).equals(item.getSize())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap("http://" + item.getSize());
						if (bmp != null) {
							holder.sideIcon1.setImageBitmap(bmp);
						} else {
							holder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
							if(item.getSize() != null){
								ImageLoader.getInstance(adapterContext)
										.displayImageOrPlaceholder(item.getSize(), holder.sideIcon1);
							}
						}
					} else {
						// When the key matches, the placeholder is still set and the same key is
						// requested again.
						holder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
						if(item.getSize() != null){
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(item.getSize(), holder.sideIcon1);
						}
					}
				}
				// Records the key just requested so the next reuse of this view can compare
				// against it.
				holder.sideIcon1.setTag(item.getSize());
				}
			}
		}

		// Second phase: F5-2, F3-2 and F6-3 first refresh an image by the same tag comparison,
		// keyed on getMd5, then each page's binder fills the row.
		if ("F2-1".equals(pageCode)) {
			bindSpecialItem(item, holder, i);
		} else if ("F5-2".equals(pageCode)) {
			// arrowIcon is only refreshed here once it has a tag; a fresh view's first load
			// happens in bindStrategyItem.
			if (holder.arrowIcon.getTag() != null) {
				if (!("" + holder.arrowIcon.getTag())
						.equals(item.getMd5())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext)
							.getBitmap("http://" + item.getMd5());
					if (bmp != null) {
						holder.arrowIcon.setImageBitmap(bmp);
					} else {
						holder.arrowIcon.setImageResource(R.drawable.list_icon_shape_bg);
						if(item.getMd5() != null){
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(item.getMd5(),
											holder.arrowIcon);
						}
					}
				} else {
					holder.arrowIcon.setImageResource(R.drawable.list_icon_shape_bg);
					if(item.getMd5() != null){
						ImageLoader.getInstance(adapterContext)
								.displayImageOrPlaceholder(item.getMd5(),
										holder.arrowIcon);
					}
				}
			}
			// Runs after the refresh above; it starts its own arrowIcon load only when the tag is
			// still null.
			bindStrategyItem(item, holder, i);
		} else if ("F3-2".equals(pageCode)) {
			// Images and status maps are only touched when the item carries a SoftItem; rows
			// without one go straight to bindNewsItem.
			if (item.getSoftItem() != null) {
				if (holder.sideIcon1.getTag() != null) {
					if (!("" + holder.sideIcon1.getTag())
							.equals(item.getMd5())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap("http://" + item.getMd5());
						if (bmp != null) {
							holder.sideIcon1.setImageBitmap(bmp);
						} else {
							holder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
							if(item.getMd5() != null){
								ImageLoader.getInstance(adapterContext)
										.displayImageOrPlaceholder(item.getMd5(),
												holder.sideIcon1);
							}
						}
					} else {
						holder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
						if(item.getMd5() != null){
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(item.getMd5(),
											holder.sideIcon1);
						}
					}
					holder.sideIcon1.setTag(item.getMd5());
				}
				// The SoftItem is registered under its version, with its channel mapped to that
				// version, so updateStatus can find this row by either id. Slot code "0" matches
				// none of the slot branches in updateStatus, which leaves the holder's single
				// download widgets from bindSpecialViews in place.
				SoftItem newItem = item.getSoftItem();
				if (newItem.getVersion() != null
						&& newItem.getChannel() != null) {
					viewsBySoftId.put(newItem.getVersion(), view);
					idLookup.put(newItem.getChannel(), newItem.getVersion());
					positionBySoftId.put(newItem.getVersion(), "0");
				}
			}

			// Runs for every F3-2 row and shows or hides the download area by itself.
			bindNewsItem(item, holder, i);
		} else if ("F2-3".equals(pageCode)) {
			// view is passed along so the related slots can register this row in the status maps.
			bindSoftListItem(item, holder, view, i);
		} else if ("F6-3".equals(pageCode)) {
			// Unlike F5-2, an arrowIcon without a tag is loaded here directly, because bindMapItem
			// loads no image.
			if (holder.arrowIcon.getTag() != null) {
				if (!("" + holder.arrowIcon.getTag()).equals(item.getMd5())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext)
							.getBitmap("http://" + item.getMd5());
					if (bmp != null) {
						holder.arrowIcon.setImageBitmap(bmp);
					} else {
						holder.arrowIcon.setImageResource(R.drawable.list_icon_shape_bg);
						if(item.getMd5() != null){
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(item.getMd5(),
											holder.arrowIcon);
						}
					}
				} else {
					holder.arrowIcon.setImageResource(R.drawable.list_icon_shape_bg);
					if(item.getMd5() != null){
						ImageLoader.getInstance(adapterContext)
								.displayImageOrPlaceholder(item.getMd5(),
										holder.arrowIcon);
					}
				}
			} else {
				if(item.getMd5() != null){
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(item.getMd5(),
									holder.arrowIcon);
				}
			}
			// The tag is set in every case, so the next reuse compares against this key.
			holder.arrowIcon.setTag(item.getMd5());
			// F6-3 rows are filled by bindMapItem, which sets text and a tap handler only.
			bindMapItem(item, holder, i);
		} else if ("F7-2".equals(pageCode)) {
			// For the grid pages i is a row index; each grid binder takes the holder from the
			// view's tag.
			bindWallpaperRow(view, holder, i);
		} else if ("F4-1".equals(pageCode)) {
			bindMapRow(view, holder, i);
		}
		return view;
	}

	private void bindSpecialItem(AppItem item, SoftViewHolder holder,
			int position) {
		// currentTask records which item the holder now shows; bindSoftListItem's worker uses the
		// same field to detect a rebound row.
		holder.currentTask = item;
		// The flag icon shows only when getAuthor is exactly "1"; null or any other value hides
		// it.
		if("1".equals(item.getAuthor())){
			holder.arrowIcon.setVisibility(View.VISIBLE);
		}else{
			holder.arrowIcon.setVisibility(View.GONE);
		}
		// A new listener per bind captures this item and position, so a reused row opens the item
		// it now shows.
		SpecificSortClickListener listener = new SpecificSortClickListener();
		listener.setData(item, position + "");
		holder.bottomLeft.setOnClickListener(listener);
		
		// Fields map to widgets by slot, not by name: summary goes to the title, url to the detail
		// line and name to the date line.
		holder.titleText.setText(item.getSummary());
		holder.sizeText.setText(item.getUrl());
		holder.sizeText.setSingleLine(true);
		holder.percentText.setText(item.getName());
		// Only a view whose image tag is still null starts a load here; reused views were handled
		// in getView.
		if (holder.sideIcon1.getTag() == null) {
			holder.sideIcon1.setTag(item.getSize());
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
					item.getSize(), holder.sideIcon1);
		}
		holder.sideIcon1.setTag(item.getSize());
	}

	private void bindStrategyItem(AppItem item, SoftViewHolder holder,
			int position) {
		holder.currentTask = item;

		// Fills an F5-2 row: description as title, summary and url as the two text lines, getSize
		// for the side image and getMd5 for arrowIcon.
		holder.titleText.setText(item.getDescription());
		holder.percentText.setText(item.getSummary());
		holder.sizeText.setText(item.getUrl());
		if (holder.sideIcon1.getTag() == null) {
			holder.sideIcon1.setTag(item.getSize());
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
					item.getSize(), holder.sideIcon1);
		}
		if (holder.arrowIcon.getTag() == null) {
			holder.arrowIcon.setTag(item.getSize());
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
					item.getMd5(), holder.arrowIcon);
		}
		holder.arrowIcon.setTag(item.getMd5());
		
		// Taps open getDate in a web view with a fixed title.
		GuideClickListener listener = new GuideClickListener();
		listener.setData(item);
		holder.bottomLeft.setOnClickListener(listener);
	}

	private void bindNewsItem(AppItem item, SoftViewHolder holder, final int i) {
		holder.currentTask = item;
		// The download area shows only for a free item that carries a SoftItem; assignStatus runs
		// on that SoftItem before bindState, and the button gets a DownloadClickListener with the
		// row index and "1".
		if (item.isFree() && item.getSoftItem() != null) {
			downloadManager.assignStatus(item.getSoftItem());
			holder.currentItem = item.getSoftItem();
			holder.bottomRight.setVisibility(View.VISIBLE);
			bindState(item.getSoftItem(), holder, "");
			DownloadClickListener listener = new DownloadClickListener(
					adapterContext, item.getSoftItem(), i + "", "1");
			holder.actionText.setOnClickListener(listener);
			holder.actionText.setTag(item.getSoftItem());
		} else {
			holder.bottomRight.setVisibility(View.GONE);
		}
		// The flag icon and the date line are hidden on this page whatever the item holds.
		holder.arrowIcon.setVisibility(View.GONE);
		holder.percentText.setVisibility(View.GONE);

		holder.titleText.setText(item.getSummary());
		holder.sizeText.setText(item.getUrl());
		// Two lines here, unlike the single line bindSpecialItem sets on the same widget.
		holder.sizeText.setLines(2);
		// Concatenation turns a null tag into "null", so a fresh view differs from any real key
		// and loads; a reused view with the same key skips the request.
		if (!("" + holder.sideIcon1.getTag()).equals(item.getMd5())) {
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
					item.getMd5(), holder.sideIcon1);
		}
		holder.sideIcon1.setTag(item.getMd5());
		// Tapping bottomLeft opens getDate with the summary as title; nothing happens when getDate
		// is null.
		ItemWebClickListener WebListener = new ItemWebClickListener();
		WebListener.setData(item);
		holder.bottomLeft.setOnClickListener(WebListener);
	}

	private void bindMapItem(AppItem item, SoftViewHolder holder, int positon) {
		holder.currentTask = item;
		// A null summary or url skips its setText; taps open getDate with a fixed news title.
		if (item.getSummary() != null) {
			holder.titleText.setText(item.getSummary());
		}
		if (item.getUrl() != null) {
			holder.percentText.setText(item.getUrl());
		}
		NewsClickListener NewsListener = new NewsClickListener();
		NewsListener.setData(item);
		holder.bottomLeft.setOnClickListener(NewsListener);
	}

	/**
	 * Fills an F2-3 row: rich url text with inline images, then up to four related SoftItems, each
	 * in a slot with icon, name, flag, progress bar and button. view is the row itself, registered
	 * in the status maps so updateStatus can reach these slots later.
	 */
	private void bindSoftListItem(final AppItem appItem,
			final SoftViewHolder softViewHolder, View view, int i) {
		softViewHolder.currentTask = appItem;
		// This first pass has no ImageGetter, so the text shows at once without its images; the
		// worker below parses it again with imageGetter.
		softViewHolder.titleText.setText(Html.fromHtml(appItem.getUrl(),
				null, null));
		// The inline images are downloaded off the UI thread; the text gets them once they are in.
		new Thread() {
			public void run() {
				final Spanned text = Html.fromHtml(appItem.getUrl(), imageGetter, null);
				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						// The holder may have been rebound to another item while the images
						// loaded; comparing currentTask by identity drops a stale result instead
						// of writing it into a reused row.
						if (softViewHolder.currentTask == appItem) {
							softViewHolder.titleText.setText(text);
						}
					}
				});
			}
		}.start();
		// LinkMovementMethod makes the links in the Html text respond to taps.
		softViewHolder.titleText.setMovementMethod(LinkMovementMethod
				.getInstance());

		// No related items hides both slot rows and all four slots.
		if (appItem.getRelated() == null || appItem.getRelated().size() == 0) {
			softViewHolder.rowEight.setVisibility(View.GONE);
			softViewHolder.rowNine.setVisibility(View.GONE);
			softViewHolder.footerRow1.setVisibility(View.GONE);
			softViewHolder.footerRow2.setVisibility(View.GONE);
			softViewHolder.footerRow3.setVisibility(View.GONE);
			softViewHolder.footerRow4.setVisibility(View.GONE);
		} else {
			// rowEight holds slots one and two, rowNine slots three and four. Example: three
			// related items show rowEight with both slots and rowNine with slot three, while slot
			// four is hidden; with more than four items only the first four are shown.
			int co = appItem.getRelated().size();
			// Fewer than three items hides the second row up front; slot three's branch below
			// hides it as well.
			if (co < 3) {
				softViewHolder.rowNine.setVisibility(View.GONE);
			}
			// A null entry hides its slot even when the count covers it.
			if (co > 0 && appItem.getRelated().get(0) != null) {
				softViewHolder.rowEight.setVisibility(View.VISIBLE);
				softViewHolder.footerRow1.setVisibility(View.VISIBLE);
				SoftItem item = appItem.getRelated().get(0);
				downloadManager.assignStatus(item);
				softViewHolder.itemOne = item;
				softViewHolder.currentItem = softViewHolder.itemOne;
				// Slot one is registered with code "1", which updateStatus maps back to
				// progressBar1 and detailText11; the same row view is stored for every filled
				// slot.
				if (item.getVersion() != null && item.getChannel() != null) {
					viewsBySoftId.put(item.getVersion(), view);
					idLookup.put(item.getChannel(), item.getVersion());
					positionBySoftId.put(item.getVersion(), "1");
				}

				// Same tag comparison as in getView, except that a matching key reloads nothing
				// and a null tag loads straight away.
				if (softViewHolder.badgeIcon1.getTag() != null) {
					if (!("" + softViewHolder.badgeIcon1.getTag())
							.equals(item.getDesc())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap("http://" + item.getDesc());
						if (bmp != null) {
							softViewHolder.badgeIcon1.setImageBitmap(bmp);
						} else {
							softViewHolder.badgeIcon1.setImageResource(R.drawable.list_icon_shape_bg);
							if(item.getDesc() != null){
								ImageLoader
										.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												item.getDesc(),
												softViewHolder.badgeIcon1);
							}
						}
					}
				} else {
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(item.getDesc(),
									softViewHolder.badgeIcon1);
				}
				// Stores the key for the next comparison, even when it is null.
				softViewHolder.badgeIcon1.setTag(item.getDesc());
				if (item.getAppName() != null) {
					softViewHolder.detailText7.setText(item.getAppName());
				}
				if (item.getFlag() != null) {
					softViewHolder.detailText15.setText(item.getFlag());
				}
				// mainProgress and actionText are pointed at this slot's widgets before
				// bindState, which binds through these fields, so the order matters; after the
				// loop they point at the last filled slot.
				softViewHolder.mainProgress = softViewHolder.progressBar1;
				softViewHolder.actionText = softViewHolder.detailText11;
				bindState(item, softViewHolder, "");
				DownloadClickListener listener = new DownloadClickListener(
						adapterContext, item, "" + i, "1");
				// Each slot's button gets its own DownloadClickListener bound to this slot's item
				// and the row index.
				softViewHolder.detailText11.setOnClickListener(listener);
				SoftInfoClickListener softInfoListener = new SoftInfoClickListener();
				// The position given to SoftInfoActivity is zero-based ("0" to "3"), unlike the
				// one-based slot codes kept in positionBySoftId.
				softInfoListener.setData(item, sequenceId, "0");
				softViewHolder.footerRow1.setOnClickListener(softInfoListener);

			} else {
				softViewHolder.footerRow1.setVisibility(View.GONE);
			}

			// Slot two repeats slot one's steps with code "2", badgeIcon2, progressBar2 and
			// detailText12.
			if (co > 1 && appItem.getRelated().get(1) != null) {
				softViewHolder.rowEight.setVisibility(View.VISIBLE);
				softViewHolder.footerRow2.setVisibility(View.VISIBLE);
				SoftItem item = appItem.getRelated().get(1);
				downloadManager.assignStatus(item);
				softViewHolder.itemTwo = item;
				softViewHolder.currentItem = softViewHolder.itemTwo;
				if (item.getVersion() != null && item.getChannel() != null) {
					viewsBySoftId.put(item.getVersion(), view);
					idLookup.put(item.getChannel(), item.getVersion());
					positionBySoftId.put(item.getVersion(), "2");
				}
				if (softViewHolder.badgeIcon2.getTag() != null) {
					if (!("" + softViewHolder.badgeIcon2.getTag())
							.equals(item.getDesc())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap("http://" + item.getDesc());
						if (bmp != null) {
							softViewHolder.badgeIcon2.setImageBitmap(bmp);
						} else {
							softViewHolder.badgeIcon2.setImageResource(R.drawable.list_icon_shape_bg);
							if(item.getDesc() != null){
								ImageLoader
										.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												item.getDesc(),
												softViewHolder.badgeIcon2);
							}
						}
					}
				} else {
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(item.getDesc(),
									softViewHolder.badgeIcon2);
				}
				softViewHolder.badgeIcon2.setTag(item.getDesc());
				if (item.getAppName() != null) {
					softViewHolder.detailText8.setText(item.getAppName());
				}
				if (item.getFlag() != null) {
					softViewHolder.detailText16.setText(item.getFlag());
				}
				softViewHolder.mainProgress = softViewHolder.progressBar2;
				softViewHolder.actionText = softViewHolder.detailText12;
				bindState(item, softViewHolder, "");
				DownloadClickListener listener = new DownloadClickListener(
						adapterContext, item, "" + i, "1");
				softViewHolder.detailText12.setOnClickListener(listener);
				SoftInfoClickListener softInfoListener = new SoftInfoClickListener();
				softInfoListener.setData(item, sequenceId, "1");
				softViewHolder.footerRow2.setOnClickListener(softInfoListener);
			} else {
				softViewHolder.footerRow2.setVisibility(View.GONE);
			}

			// Slot three also shows rowNine and registers code "3" with progressBar3 and
			// detailText13.
			if (co > 2 && appItem.getRelated().get(2) != null) {
				softViewHolder.rowNine.setVisibility(View.VISIBLE);
				softViewHolder.footerRow3.setVisibility(View.VISIBLE);
				SoftItem item = appItem.getRelated().get(2);
				downloadManager.assignStatus(item);
				softViewHolder.itemThree = item;
				softViewHolder.currentItem = softViewHolder.itemThree;
				if (item.getVersion() != null && item.getChannel() != null) {
					viewsBySoftId.put(item.getVersion(), view);
					idLookup.put(item.getChannel(), item.getVersion());
					positionBySoftId.put(item.getVersion(), "3");
				}
				if (softViewHolder.badgeIcon3.getTag() != null) {
					if (!("" + softViewHolder.badgeIcon3.getTag())
							.equals(item.getDesc())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap("http://" + item.getDesc());
						if (bmp != null) {
							softViewHolder.badgeIcon3.setImageBitmap(bmp);
						} else {
							softViewHolder.badgeIcon3.setImageResource(R.drawable.list_icon_shape_bg);
							if(item.getDesc() != null){
								ImageLoader
										.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												item.getDesc(),
												softViewHolder.badgeIcon3);
							}
						}
					}
				} else {
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(item.getDesc(),
									softViewHolder.badgeIcon3);
				}
				softViewHolder.badgeIcon3.setTag(item.getDesc());
				if (item.getAppName() != null) {
					softViewHolder.detailText9.setText(item.getAppName());
				}
				if (item.getFlag() != null) {
					softViewHolder.detailText17.setText(item.getFlag());
				}
				softViewHolder.mainProgress = softViewHolder.progressBar3;
				softViewHolder.actionText = softViewHolder.detailText13;
				bindState(item, softViewHolder, "");
				DownloadClickListener listener = new DownloadClickListener(
						adapterContext, item, "" + i, "1");
				softViewHolder.detailText13.setOnClickListener(listener);
				SoftInfoClickListener softInfoListener = new SoftInfoClickListener();
				softInfoListener.setData(item, sequenceId, "2");
				softViewHolder.footerRow3.setOnClickListener(softInfoListener);
			} else {
				// rowNine is hidden here; slot four's branch makes it visible again only when a
				// fourth non-null item exists.
				softViewHolder.rowNine.setVisibility(View.GONE);
				softViewHolder.footerRow3.setVisibility(View.GONE);
			}

			// Slot four registers code "4" and uses badgeIcon4, progressBar4 and detailText14.
			if (co > 3 && appItem.getRelated().get(3) != null) {
				softViewHolder.rowNine.setVisibility(View.VISIBLE);
				softViewHolder.footerRow4.setVisibility(View.VISIBLE);
				SoftItem item = appItem.getRelated().get(3);
				downloadManager.assignStatus(item);
				softViewHolder.itemFour = item;
				softViewHolder.currentItem = softViewHolder.itemFour;
				if (item.getVersion() != null && item.getChannel() != null) {
					viewsBySoftId.put(item.getVersion(), view);
					idLookup.put(item.getChannel(), item.getVersion());
					positionBySoftId.put(item.getVersion(), "4");
				}
				if (softViewHolder.badgeIcon4.getTag() != null) {
					if (!("" + softViewHolder.badgeIcon4.getTag())
							.equals(item.getDesc())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap("http://" + item.getDesc());
						if (bmp != null) {
							softViewHolder.badgeIcon4.setImageBitmap(bmp);
						} else {
							softViewHolder.badgeIcon4.setImageResource(R.drawable.list_icon_shape_bg);
							if(item.getDesc() != null){
								ImageLoader
										.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												item.getDesc(),
												softViewHolder.badgeIcon4);
							}
						}
					}
				} else {
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(item.getDesc(),
									softViewHolder.badgeIcon4);
				}
				softViewHolder.badgeIcon4.setTag(item.getDesc());
				if (item.getAppName() != null) {
					softViewHolder.detailText10.setText(item.getAppName());
				}
				if (item.getFlag() != null) {
					softViewHolder.detailText18.setText(item.getFlag());
				}
				softViewHolder.mainProgress = softViewHolder.progressBar4;

				softViewHolder.actionText = softViewHolder.detailText14;
				bindState(item, softViewHolder, "");
				DownloadClickListener listener = new DownloadClickListener(
						adapterContext, item, "" + i, "1");
				softViewHolder.detailText14.setOnClickListener(listener);
				SoftInfoClickListener softInfoListener = new SoftInfoClickListener();
				softInfoListener.setData(item, sequenceId, "3");
				softViewHolder.footerRow4.setOnClickListener(softInfoListener);
			} else {
				softViewHolder.footerRow4.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Counts rows, not items, for the grid pages: F7-2 rounds up to rows of six and F4-1 to rows
	 * of three. Example: 13 items give 13 / 6 = 2 remainder 1, so 3 rows on F7-2, and 13 / 3 = 4
	 * remainder 1, so 5 rows on F4-1. Other pages have one row per item.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if ("F7-2".equals(pageCode)) {
			if (items != null) {
				if (items.size() % 6 == 0) {
					count = items.size() / 6;
				} else {
					count = items.size() / 6 + 1;
				}
			}
		}else if ("F4-1".equals(pageCode)) {
            if (items != null) {
                if (items.size() % 3 == 0) {
                    count = items.size() / 3;
                } else {
                    count = items.size() / 3 + 1;
                }
            }
        } else {
			count = items.size();
		}
		return count;
	}

	/**
	 * Only imageGetter writes this field; getDrawable is synchronized, so two workers do not
	 * interleave their writes and reads of it.
	 */
	Drawable drawable = null;
	/**
	 * Loads inline images for the Html text in bindSoftListItem. downloadBitmap runs on the
	 * calling thread, a worker that bindSoftListItem starts; one image loads at a time.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public synchronized Drawable getDrawable(String source) {
			int width = 0;
			int height2 = 0;
			Bitmap bm = null;
			bm = ImageLoader.getInstance(adapterContext).downloadBitmap(source);
			drawable = new BitmapDrawable(bm);

			if (drawable != null) {
				// The box is the full screen width by two fifths of it, from getImageRect.
				Rect rect = getImageRect(adapterContext);
				width = rect.width();
				height2 = rect.height();
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				double ww = w / width;
				double hh = h / height2;

				// res is the larger of the width and height ratios, raised to at least 1. Example:
				// a 2160x400 image in a 1080x432 box gives ratios 2 and about 0.93, so res is 2.
				double res = ww > hh ? ww : hh;

				if (res < 1) {
					res = 1;
				}
				int rw = (int) (drawable.getIntrinsicWidth() / res);
				int rh = (int) (drawable.getIntrinsicHeight() / res);

				// adapterContext must be an Activity; any other Context makes this cast throw.
				WindowManager wm = ((Activity) adapterContext).getWindowManager();
				float density = adapterContext.getResources().getDisplayMetrics().density;
				// The bounds are taken from the screen width less 20dp: the image fills the middle
				// four sixths of it, and its height follows the image's own aspect ratio.
				int rw2 = wm.getDefaultDisplay().getWidth() - (int) (20 * density);
				double rr = ((double) drawable.getIntrinsicHeight()) / (double) drawable.getIntrinsicWidth();
				int margin = (rw2 - rw2 / 6 * 4) / 2;
				// Example: 1080px at density 3 gives 1080 - 60 = 1020 and a sixth of 170, so left
				// 170 and right 850; a 400x300 image has ratio 0.75 and bottom (int)(0.75 * 680) =
				// 510.
				drawable.setBounds(rw2 / 6 * 1, 0, rw2 / 6 * 5, (int) (rr * (rw2  / 6 * 4))); 
			}
			return drawable;
		}
	};

	/**
	 * Returns a box of the full display width and two fifths of that width as height: 1080px wide
	 * gives 1080x432. The cast requires an Activity context.
	 */
	public Rect getImageRect(Context context) {
		WindowManager wm = ((Activity) context).getWindowManager();
		int w = wm.getDefaultDisplay().getWidth();
		int h = (w * 2) / 5;
		return new Rect(0, 0, w, h);
	}

	/**
	 * Opens SoftInfoActivity for one related SoftItem, passing it as a Parcelable with a sequence
	 * id and slot position; its sequenceId field shadows the adapter's and holds what setData
	 * received, so setData must run before a click.
	 */
	public class SoftInfoClickListener implements View.OnClickListener {
		private SoftItem softItem;

		private String sequenceId;

		private String position;

		public void setData(SoftItem downloadItem, String sequenceId,
				String position) {
			this.softItem = downloadItem;
			this.sequenceId = sequenceId;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(adapterContext, SoftInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("softItem", softItem);
			bundle.putString("sequenceId", sequenceId);
			bundle.putString("position", position);
			intent.putExtras(bundle);
			adapterContext.startActivity(intent);
		}

	}

	/**
	 * Fills one F7-2 row from items position*6 to position*6+5; row 2 shows items 12 to 17. The
	 * first slot has no size check, because getCount only creates rows that have a first item;
	 * slots two to six each check their index first.
	 */
	private void bindWallpaperRow(View view, SoftViewHolder holder, int position) {

		AppItem item = getItemAt(position * 6);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) adapterContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// The holder is taken from the view's tag, the same object getView put there.
		if (view != null) {
			holder = (SoftViewHolder) view.getTag();
			// The first slot's key comes from getLanguage; slots two to five use getPlatform and
			// slot six getLanguage again.
			if (holder.sideIcon1.getTag() != null) {
				if (!("" + holder.sideIcon1.getTag()).equals(item
						.getLanguage())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext).getBitmap(
							"http://" + item.getLanguage());
					if (bmp != null) {
						holder.sideIcon1.setImageBitmap(bmp);
					} else {
						holder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
						if (item.getLanguage() != null) {
							holder.sideIcon1.setTag(item.getLanguage());
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											item.getLanguage(),
											holder.sideIcon1);
						}
					}
				} else {
					holder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
					if (item.getLanguage() != null) {
						holder.sideIcon1.setTag(item.getLanguage());
						ImageLoader.getInstance(adapterContext)
								.displayImageOrPlaceholder(item.getLanguage(),
										holder.sideIcon1);
					}
				}
			}
		}
		
		// A fresh view has no tag yet, so it loads here, setting the tag before the request.
		if (holder.sideIcon1.getTag() == null) {
			if(item.getLanguage() != null){
				holder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
				holder.sideIcon1.setTag(item.getLanguage());
				ImageLoader.getInstance(adapterContext)
						.displayImageOrPlaceholder(item.getLanguage(),
								holder.sideIcon1);
			}
		}
		// Slot heights are fixed dp values converted with the display density: 183dp for the first
		// and sixth image, 89dp for the four in between. At density 2 that is 366px and 178px.
		ViewGroup.LayoutParams layoutParams = holder.sideIcon1.getLayoutParams();
		float density = adapterContext.getResources().getDisplayMetrics().density;
		layoutParams.height = (int) (183 * density);
		holder.sideIcon1.setLayoutParams(layoutParams);
		// Each slot's listener carries its item and that item's absolute index as text.
		WallpaperClickListener listener = new WallpaperClickListener();
		listener.setData(item, "" + position * 6);
		holder.sideIcon1.setOnClickListener(listener);

		// Slots two and three only proceed when their index is below items.size(); otherwise their
		// widgets are not touched.
		if (position * 6 + 1 < items.size()) {
			if (view != null) {
				holder = (SoftViewHolder) view.getTag();
				if (holder.sideIcon2.getTag() != null) {
					if (!("" + holder.sideIcon2.getTag())
							.equals(getItemAt(position * 6 + 1).getPlatform())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap(
										"http://"
												+ getItemAt(position * 6 + 1)
														.getPlatform());
						if (bmp != null) {
							holder.sideIcon2.setImageBitmap(bmp);
						} else {
							holder.sideIcon2.setImageResource(R.drawable.list_icon_shape);
							if (getItemAt(position * 6 + 1).getPlatform() != null) {
								holder.sideIcon2.setTag(getItemAt(
										position * 6 + 1).getPlatform());
								ImageLoader.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												getItemAt(position * 6 + 1)
														.getPlatform(),
												holder.sideIcon2);
							}
						}
					} else {
						holder.sideIcon2.setImageResource(R.drawable.list_icon_shape);
						if (getItemAt(position * 6 + 1).getPlatform() != null) {
							holder.sideIcon2.setTag(getItemAt(position * 6 + 1)
									.getPlatform());
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											getItemAt(position * 6 + 1)
													.getPlatform(),
											holder.sideIcon2);
						}
					}
				}
			}
			if (holder.sideIcon2.getTag() == null) {
				if(getItemAt(position * 6 + 1).getPlatform() != null){
					holder.sideIcon2.setImageResource(R.drawable.list_icon_shape_bg);
					holder.sideIcon2.setTag(getItemAt(position * 6 + 1)
							.getPlatform());
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(
									getItemAt(position * 6 + 1).getPlatform(),
									holder.sideIcon2);
				}
			}
			ViewGroup.LayoutParams layoutParams2 = holder.sideIcon2.getLayoutParams();
			layoutParams2.height = (int) (89 * density);
			holder.sideIcon2.setLayoutParams(layoutParams2);

			WallpaperClickListener listener2 = new WallpaperClickListener();
			listener2.setData(getItemAt(position * 6 + 1), "" + (position * 6 + 1));
			holder.sideIcon2.setOnClickListener(listener2);
		}

		if (position * 6 + 2 < items.size()) {
			if (view != null) {
				holder = (SoftViewHolder) view.getTag();
				if (holder.sideIcon3.getTag() != null) {
					if (!("" + holder.sideIcon3.getTag())
							.equals(getItemAt(position * 6 + 2).getPlatform())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap(
										"http://"
												+ getItemAt(position * 6 + 2)
														.getPlatform());
						if (bmp != null) {
							holder.sideIcon3.setImageBitmap(bmp);
						} else {
							holder.sideIcon3.setImageResource(R.drawable.list_icon_shape);
							if (getItemAt(position * 6 + 2).getPlatform() != null) {
								holder.sideIcon3.setTag(getItemAt(
										position * 6 + 2).getPlatform());
								ImageLoader.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												getItemAt(position * 6 + 2)
														.getPlatform(),
												holder.sideIcon3);
							}
						}
					} else {
						holder.sideIcon3.setImageResource(R.drawable.list_icon_shape);
						if (getItemAt(position * 6 + 2).getPlatform() != null) {
							holder.sideIcon3.setTag(getItemAt(position * 6 + 2)
									.getPlatform());
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											getItemAt(position * 6 + 2)
													.getPlatform(),
											holder.sideIcon3);
						}
					}
				}
			}
			if (holder.sideIcon3.getTag() == null) {
				if(getItemAt(position * 6 + 2).getPlatform() != null){
					holder.sideIcon3.setImageResource(R.drawable.list_icon_shape_bg);
					holder.sideIcon3.setTag(getItemAt(position * 6 + 2)
							.getPlatform());
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(
									getItemAt(position * 6 + 2).getPlatform(),
									holder.sideIcon3);
				}
			}
			ViewGroup.LayoutParams layoutParams3 = holder.sideIcon3.getLayoutParams();
			layoutParams3.height = (int) (89 * density);
			holder.sideIcon3.setLayoutParams(layoutParams3);

			WallpaperClickListener listener3 = new WallpaperClickListener();
			listener3.setData(getItemAt(position * 6 + 2), "" + (position * 6 + 2));
			holder.sideIcon3.setOnClickListener(listener3);
		}

		// rowTwo holds slots four to six and shows only when the row has a fourth item; with 15
		// items, row 2 covers items 12 to 14 and 15 < 15 fails, so it is hidden.
		if (position * 6 + 3 < items.size()) {
			holder.rowTwo.setVisibility(View.VISIBLE);
			if (view != null) {
				holder = (SoftViewHolder) view.getTag();
				if (holder.sideIcon4.getTag() != null) {
					if (!("" + holder.sideIcon4.getTag())
							.equals(getItemAt(position * 6 + 3).getPlatform())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap(
										"http://"
												+ getItemAt(position * 6 + 3)
														.getPlatform());
						if (bmp != null) {
							holder.sideIcon4.setImageBitmap(bmp);
						} else {
							holder.sideIcon4.setImageResource(R.drawable.list_icon_shape);
							if (getItemAt(position * 6 + 3).getPlatform() != null) {
								holder.sideIcon4.setTag(getItemAt(
										position * 6 + 3).getPlatform());
								ImageLoader.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												getItemAt(position * 6 + 3)
														.getPlatform(),
												holder.sideIcon4);
							}
						}
					} else {
						holder.sideIcon4.setImageResource(R.drawable.list_icon_shape);
						if (getItemAt(position * 6 + 3).getPlatform() != null) {
							holder.sideIcon4.setTag(getItemAt(position * 6 + 3)
									.getPlatform());
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											getItemAt(position * 6 + 3)
													.getPlatform(),
											holder.sideIcon4);
						}
					}
				}
			}
			if (holder.sideIcon4.getTag() == null) {
				if(getItemAt(position * 6 + 3).getPlatform() != null){
					holder.sideIcon4.setImageResource(R.drawable.list_icon_shape);
					holder.sideIcon4.setTag(getItemAt(position * 6 + 3)
							.getPlatform());
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(
									getItemAt(position * 6 + 3).getPlatform(),
									holder.sideIcon4);
				}
			}
			ViewGroup.LayoutParams layoutParams4 = holder.sideIcon4.getLayoutParams();
			layoutParams4.height = (int) (89 * density);
			holder.sideIcon4.setLayoutParams(layoutParams4);

			WallpaperClickListener listener4 = new WallpaperClickListener();
			listener4.setData(getItemAt(position * 6 + 3), "" + (position * 6 + 3));
			holder.sideIcon4.setOnClickListener(listener4);

		} else {
			holder.rowTwo.setVisibility(View.GONE);
		}

		// Slot five is the holder's iconView, keyed on getPlatform.
		if (position * 6 + 4 < items.size()) {
			if (view != null) {
				holder = (SoftViewHolder) view.getTag();
				if (holder.iconView.getTag() != null) {
					if (!("" + holder.iconView.getTag())
							.equals(getItemAt(position * 6 + 4).getPlatform())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap(
										"http://"
												+ getItemAt(position * 6 + 4)
														.getPlatform());
						if (bmp != null) {
							holder.iconView.setImageBitmap(bmp);
						} else {
							holder.iconView.setImageResource(R.drawable.list_icon_shape);
							if (getItemAt(position * 6 + 4).getPlatform() != null) {
								holder.iconView.setTag(getItemAt(
										position * 6 + 4).getPlatform());
								ImageLoader.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												getItemAt(position * 6 + 4)
														.getPlatform(),
												holder.iconView);
							}
						}
					} else {
						holder.iconView.setImageResource(R.drawable.list_icon_shape);
						if (getItemAt(position * 6 + 4).getPlatform() != null) {
							holder.iconView.setTag(getItemAt(position * 6 + 4)
									.getPlatform());
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											getItemAt(position * 6 + 4)
													.getPlatform(),
											holder.iconView);
						}
					}
				}
			}
			if (holder.iconView.getTag() == null) {
				if(getItemAt(position * 6 + 4).getPlatform() != null){
					holder.iconView.setImageResource(R.drawable.list_icon_shape);
					holder.iconView.setTag(getItemAt(position * 6 + 4)
							.getPlatform());
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(
									getItemAt(position * 6 + 4).getPlatform(),
									holder.iconView);
				}
			}
			ViewGroup.LayoutParams layoutParams5 = holder.iconView.getLayoutParams();
			layoutParams5.height = (int) (89 * density);
			holder.iconView.setLayoutParams(layoutParams5);

			WallpaperClickListener listener5 = new WallpaperClickListener();
			listener5.setData(getItemAt(position * 6 + 4), "" + (position * 6 + 4));
			holder.iconView.setOnClickListener(listener5);
		}

		// Slot six is the holder's statusIcon, keyed on getLanguage and 183dp tall like the first
		// slot.
		if (position * 6 + 5 < items.size()) {
			if (view != null) {
				holder = (SoftViewHolder) view.getTag();
				if (holder.statusIcon.getTag() != null) {
					if (!("" + holder.statusIcon.getTag())
							.equals(getItemAt(position * 6 + 5).getLanguage())) {
						Bitmap bmp = ImageLoader.getInstance(adapterContext)
								.getBitmap(
										"http://"
												+ getItemAt(position * 6 + 5)
														.getLanguage());
						if (bmp != null) {
							holder.statusIcon.setImageBitmap(bmp);
						} else {
							holder.statusIcon.setImageResource(R.drawable.list_icon_shape);
							if (getItemAt(position * 6 + 5).getLanguage() != null) {
								holder.statusIcon.setTag(getItemAt(
										position * 6 + 5).getLanguage());
								ImageLoader.getInstance(adapterContext)
										.displayImageOrPlaceholder(
												getItemAt(position * 6 + 5)
														.getLanguage(),
												holder.statusIcon);
							}
						}
					} else {
						holder.statusIcon.setImageResource(R.drawable.list_icon_shape);
						if (getItemAt(position * 6 + 5).getLanguage() != null) {
							holder.statusIcon.setTag(getItemAt(position * 6 + 5)
									.getLanguage());
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											getItemAt(position * 6 + 5)
													.getLanguage(),
											holder.statusIcon);
						}
					}
				}
			}
			if (holder.statusIcon.getTag() == null) {
				if(getItemAt(position * 6 + 5).getLanguage() != null){
					holder.statusIcon.setImageResource(R.drawable.list_icon_shape);
					holder.statusIcon.setTag(getItemAt(position * 6 + 5)
							.getLanguage());
					ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(
									getItemAt(position * 6 + 5).getLanguage(),
									holder.statusIcon);
				}
			}
			ViewGroup.LayoutParams layoutParams6 = holder.statusIcon.getLayoutParams();
			layoutParams6.height = (int) (183 * density);
			holder.statusIcon.setLayoutParams(layoutParams6);

			WallpaperClickListener listener6 = new WallpaperClickListener();
			listener6.setData(getItemAt(position * 6 + 5), "" + (position * 6 + 5));
			holder.statusIcon.setOnClickListener(listener6);

		}

	}

	/**
	 * Fills one F4-1 row from items position*3 to position*3+2; each cell shows an image keyed on
	 * getSize, the summary and the category, and a tap opens getDate in a web view. Example: with
	 * 13 items, row 4 holds only item 12, so the second and third cells become invisible.
	 */
	private void bindMapRow(View view, SoftViewHolder holder, int position) {
		SoftViewHolder rowHolder = (SoftViewHolder) view.getTag();
		AppItem item = getItemAt(position * 3);
		// Same tag comparison as elsewhere: a matching key is left alone and a null tag loads
		// directly.
		if (rowHolder.sideIcon1.getTag() != null) {
			if (!("" + rowHolder.sideIcon1.getTag()).equals(item.getSize())) {
				Bitmap bmp = ImageLoader.getInstance(adapterContext).getBitmap(
						"http://" + item.getSize());
				if (bmp != null) {
					rowHolder.sideIcon1.setImageBitmap(bmp);
				} else {
					rowHolder.sideIcon1.setImageResource(R.drawable.list_icon_shape_bg);
					if (item.getSize() != null) {
						ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
								item.getSize(), rowHolder.sideIcon1);
					}
				}
			}
		} else {
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
					item.getSize(), rowHolder.sideIcon1);
		}
		rowHolder.sideIcon1.setTag(item.getSize());
		rowHolder.labelOne.setText(item.getSummary());
		rowHolder.labelFour.setText(item.getCategory());
		WebViewClickListener listener = new WebViewClickListener();
		listener.setData(item, "" + position * 3);
		rowHolder.sideIcon1.setOnClickListener(listener);
		if (position * 3 + 1 < items.size()) {
			rowHolder.rowTwo.setVisibility(View.VISIBLE);
			if (rowHolder.sideIcon2.getTag() != null) {
				if (!("" + rowHolder.sideIcon2.getTag()).equals(getItemAt(
						position * 3 + 1).getSize())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext).getBitmap(
							"http://"
									+ getItemAt(position * 3 + 1).getSize());
					if (bmp != null) {
						rowHolder.sideIcon2.setImageBitmap(bmp);
					} else {
						rowHolder.sideIcon2.setImageResource(R.drawable.list_icon_shape);
						if (getItemAt(position * 3 + 1).getSize() != null) {
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											getItemAt(position * 3 + 1)
													.getSize(),
											rowHolder.sideIcon2);
						}
					}
				}
			} else {
				ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
						getItemAt(position * 3 + 1).getSize(),
						rowHolder.sideIcon2);
			}

			rowHolder.sideIcon2.setTag(getItemAt(position * 3 + 1).getSize());
			rowHolder.labelTwo.setText(getItemAt(position * 3 + 1).getSummary());
			rowHolder.labelFive.setText(getItemAt(position * 3 + 1).getCategory());
			WebViewClickListener listener2 = new WebViewClickListener();
			listener2.setData(getItemAt(position * 3 + 1), "" + (position * 3 + 1));
			rowHolder.sideIcon2.setOnClickListener(listener2);
		} else {
			// INVISIBLE rather than GONE keeps the column width, so a short last row stays aligned
			// with full rows; the row is made visible again when the view is recycled for a full
			// row.
			rowHolder.rowTwo.setVisibility(View.INVISIBLE);
		}
		// The third cell repeats the second's steps and is also hidden with INVISIBLE.
		if (position * 3 + 2 < items.size()) {
			rowHolder.rowThree.setVisibility(View.VISIBLE);
			if (rowHolder.sideIcon3.getTag() != null) {
				if (!(rowHolder.sideIcon3.getTag() + "")
						.equals(getItemAt(position * 3 + 2).getSize())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext).getBitmap(
							"http://"
									+ getItemAt(position * 3 + 2).getSize());
					if (bmp != null) {
						rowHolder.sideIcon3.setImageBitmap(bmp);
					} else {
						rowHolder.sideIcon3.setImageResource(R.drawable.list_icon_shape);
						if (getItemAt(position * 3 + 2).getSize() != null) {
							ImageLoader.getInstance(adapterContext)
									.displayImageOrPlaceholder(
											getItemAt(position * 3 + 2)
													.getSize(),
											rowHolder.sideIcon3);
						}
					}
				}
			} else {
				ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
						getItemAt(position * 3 + 2).getSize(),
						rowHolder.sideIcon3);
			}

			rowHolder.sideIcon3.setTag(getItemAt(position * 3 + 2).getSize());
			rowHolder.labelThree.setText(getItemAt(position * 3 + 2).getSummary());
			rowHolder.labelSix.setText(getItemAt(position * 3 + 2).getCategory());
			WebViewClickListener listener3 = new WebViewClickListener();
			listener3.setData(getItemAt(position * 3 + 2), "" + (position * 3 + 2));
			rowHolder.sideIcon3.setOnClickListener(listener3);
		} else {
			rowHolder.rowThree.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens getDate in WebviewToShowActivity under "showurl", titled with the summary under
	 * "titlename"; a null getDate makes the tap do nothing.
	 */
	private class ItemWebClickListener implements View.OnClickListener {

		private AppItem item;

		private String tag;

		public void setData(AppItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (item.getDate() != null) {
				Intent intent = new Intent(adapterContext,
						WebviewToShowActivity.class);
				Bundle bundle = new Bundle();
				String url = item.getDate();
				bundle.putString("showurl", url);
				bundle.putString("titlename", item.getSummary());
				intent.putExtras(bundle);
				adapterContext.startActivity(intent);
			}
		}

	}

	/**
	 * Same as ItemWebClickListener but with a fixed news title instead of the summary.
	 */
	private class NewsClickListener implements View.OnClickListener {

		private AppItem item;
		private String tag;

		public void setData(AppItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (item.getDate() != null) {
				Intent intent = new Intent(adapterContext,
						WebviewToShowActivity.class);
				Bundle bundle = new Bundle();
				String url = item.getDate();
				bundle.putString("showurl", url);
				bundle.putString("titlename", "新闻");
				intent.putExtras(bundle);
				adapterContext.startActivity(intent);
			}
		}

	}

	/**
	 * Same as NewsClickListener with another fixed title; used by F5-2 rows.
	 */
	private class GuideClickListener implements View.OnClickListener {
		private AppItem item;
		private String tag;

		public void setData(AppItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (item.getDate() != null) {
				Intent intent = new Intent(adapterContext,
						WebviewToShowActivity.class);
				Bundle bundle = new Bundle();
				String url = item.getDate();
				bundle.putString("showurl", url);
				bundle.putString("titlename", "攻略");
				intent.putExtras(bundle);
				adapterContext.startActivity(intent);
			}
		}

	}

	/**
	 * Opens WallpaperDetailActivity with the summary as title, getDownloadUrl as image URL and
	 * getDate as download URL.
	 */
	private class WallpaperClickListener implements View.OnClickListener {

		private AppItem item;

		private String position;

		public void setData(AppItem item, String mposition) {
			this.item = item;
			this.position = mposition;
		}

		@Override
		public void onClick(View v) {

			// The intent is built against the application context but started from adapterContext; no
			// null check, so item must be set by setData before a click.
			Intent intent = new Intent(MyApp.getInstance(),
					com.evletix.activity.WallpaperDetailActivity.class);
			intent.putExtra("WallTitle", item.getSummary());
			intent.putExtra("WallImageUrl", item.getDownloadUrl());
			intent.putExtra("WallDownUrl", item.getDate());
			adapterContext.startActivity(intent);
		}

	}

	/**
	 * Used by the F4-1 cells; opens getDate titled with the summary and does nothing when getDate
	 * is null.
	 */
	private class WebViewClickListener implements View.OnClickListener {

		private AppItem item;

		private String position;

		public void setData(AppItem item, String position) {
			this.item = item;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (item.getDate() != null) {
				Intent intent = new Intent(adapterContext,
						WebviewToShowActivity.class);
				Bundle bundle = new Bundle();
				String url = item.getDate();
				bundle.putString("showurl", url);
				bundle.putString("titlename", item.getSummary());
				intent.putExtras(bundle);
				adapterContext.startActivity(intent);
			}
		}

	}

	/**
	 * Looks up one row's widgets and stores the holder as the view's tag, which getView and
	 * onItemVisible read back. findViewById returns null for an id the layout lacks, so each
	 * layout bound here must contain every id its page's binder uses.
	 */
	public void bindSpecialViews(SoftViewHolder softViewHolder, View view) {

		softViewHolder.bottomLeft = (RelativeLayout) view
				.findViewById(R.id.specical_item_rl);
		softViewHolder.sideIcon1 = (ImageView) view
				.findViewById(R.id.specical_head_img);
		softViewHolder.titleText = (TextView) view
				.findViewById(R.id.specical_onetitle);
		softViewHolder.sizeText = (TextView) view
				.findViewById(R.id.specical_detail);
		softViewHolder.percentText = (TextView) view
				.findViewById(R.id.specical_date);

		softViewHolder.arrowIcon = (ImageView) view
				.findViewById(R.id.new_specical_flag);

		softViewHolder.bottomRight = (RelativeLayout) view
				.findViewById(R.id.new_right_rl);
		// The row's single progress bar and button, which bindState uses for F3-2 rows and which
		// stay in place for status updates with slot code "0".
		softViewHolder.mainProgress = (ProgressBar) view
				.findViewById(R.id.new_download_progress);
		softViewHolder.actionText = (TextView) view
				.findViewById(R.id.new_pog_btn);
		view.setTag(softViewHolder);
	}

	/**
	 * Binds the F2-3 layout: the shared header widgets plus four download slots, each a frame,
	 * icon, name, progress bar, button and flag text; rowEight and rowNine wrap slots one and two,
	 * and three and four.
	 */
	public void bindChannelViews(SoftViewHolder softViewHolder, View view) {

		softViewHolder.bottomLeft = (RelativeLayout) view
				.findViewById(R.id.specical_item_rl);
		softViewHolder.sideIcon1 = (ImageView) view
				.findViewById(R.id.specical_head_img);
		softViewHolder.titleText = (TextView) view
				.findViewById(R.id.specical_onetitle);
		softViewHolder.sizeText = (TextView) view
				.findViewById(R.id.specical_detail);

		softViewHolder.percentText = (TextView) view
				.findViewById(R.id.specical_date);
		softViewHolder.arrowIcon = (ImageView) view
				.findViewById(R.id.new_specical_flag);

		softViewHolder.rowEight = (LinearLayout) view
				.findViewById(R.id.down_ll_1);
		softViewHolder.footerRow1 = (LinearLayout) view
				.findViewById(R.id.ll_channel_item1);
		softViewHolder.badgeIcon1 = (ImageView) view
				.findViewById(R.id.im_channel_icon1);
		softViewHolder.detailText7 = (TextView) view
				.findViewById(R.id.tv_channel1_name);
		softViewHolder.progressBar1 = (ProgressBar) view
				.findViewById(R.id.new_download_progress1);
		softViewHolder.detailText11 = (TextView) view
				.findViewById(R.id.new_pog_btn1);
		softViewHolder.detailText15 = (TextView) view
				.findViewById(R.id.tv_channel1);

		softViewHolder.footerRow2 = (LinearLayout) view
				.findViewById(R.id.ll_channel_item2);
		softViewHolder.badgeIcon2 = (ImageView) view
				.findViewById(R.id.im_channel_icon2);
		softViewHolder.detailText8 = (TextView) view
				.findViewById(R.id.tv_channel2_name);
		softViewHolder.progressBar2 = (ProgressBar) view
				.findViewById(R.id.new_download_progress2);
		softViewHolder.detailText12 = (TextView) view
				.findViewById(R.id.new_pog_btn2);
		softViewHolder.detailText16 = (TextView) view
				.findViewById(R.id.tv_channel2);

		softViewHolder.rowNine = (LinearLayout) view
				.findViewById(R.id.down_ll_2);
		softViewHolder.footerRow3 = (LinearLayout) view
				.findViewById(R.id.ll_channel_item3);
		softViewHolder.badgeIcon3 = (ImageView) view
				.findViewById(R.id.im_channel_icon3);
		softViewHolder.detailText9 = (TextView) view
				.findViewById(R.id.tv_channel3_name);
		softViewHolder.progressBar3 = (ProgressBar) view
				.findViewById(R.id.new_download_progress3);
		softViewHolder.detailText13 = (TextView) view
				.findViewById(R.id.new_pog_btn3);
		softViewHolder.detailText17 = (TextView) view
				.findViewById(R.id.tv_channel3);

		softViewHolder.footerRow4 = (LinearLayout) view
				.findViewById(R.id.ll_channel_item4);
		softViewHolder.badgeIcon4 = (ImageView) view
				.findViewById(R.id.im_channel_icon4);
		softViewHolder.detailText10 = (TextView) view
				.findViewById(R.id.tv_channel4_name);
		softViewHolder.progressBar4 = (ProgressBar) view
				.findViewById(R.id.new_download_progress4);
		softViewHolder.detailText14 = (TextView) view
				.findViewById(R.id.new_pog_btn4);
		softViewHolder.detailText18 = (TextView) view
				.findViewById(R.id.tv_channel4);

		view.setTag(softViewHolder);
	}

	/**
	 * Six image slots in two lines of three; iconView and statusIcon are slots five and six.
	 */
	public void bindWallpaperViews(SoftViewHolder softViewHolder, View view) {

		softViewHolder.rowOne = (LinearLayout) view
				.findViewById(R.id.ll_first_line);
		softViewHolder.sideIcon1 = (ImageView) view
				.findViewById(R.id.find_wallpage1);
		softViewHolder.sideIcon2 = (ImageView) view
				.findViewById(R.id.find_wallpage2);
		softViewHolder.sideIcon3 = (ImageView) view
				.findViewById(R.id.find_wallpage3);
		softViewHolder.rowTwo = (LinearLayout) view
				.findViewById(R.id.ll_second_line);
		softViewHolder.sideIcon4 = (ImageView) view
				.findViewById(R.id.find_wallpage4);
		softViewHolder.iconView = (ImageView) view
				.findViewById(R.id.find_wallpage5);
		softViewHolder.statusIcon = (ImageView) view
				.findViewById(R.id.find_wallpage6);
		view.setTag(softViewHolder);
	}

	/**
	 * Three cells, each an image, a name label and a number label; rowTwo and rowThree wrap the
	 * second and third cells so bindMapRow can hide them.
	 */
	public void bindMapViews(SoftViewHolder softViewHolder, View view) {
		softViewHolder.rowOne = (LinearLayout) view
				.findViewById(R.id.ll_first_line);
		softViewHolder.sideIcon1 = (ImageView) view
				.findViewById(R.id.find_wallpage1);
		softViewHolder.labelOne = (TextView) view
				.findViewById(R.id.tv_find_map_name1);
		softViewHolder.labelFour = (TextView) view
				.findViewById(R.id.tv_find_map_number1);
		softViewHolder.rowTwo = (LinearLayout) view
				.findViewById(R.id.ll_second_line);
		softViewHolder.sideIcon2 = (ImageView) view
				.findViewById(R.id.find_wallpage2);
		softViewHolder.labelTwo = (TextView) view
				.findViewById(R.id.tv_find_map_name2);
		softViewHolder.labelFive = (TextView) view
				.findViewById(R.id.tv_find_map_number2);
		softViewHolder.rowThree = (LinearLayout) view
				.findViewById(R.id.ll_third_line);
		softViewHolder.sideIcon3 = (ImageView) view
				.findViewById(R.id.find_wallpage3);
		softViewHolder.labelThree = (TextView) view
				.findViewById(R.id.tv_find_map_name3);
		softViewHolder.labelSix = (TextView) view
				.findViewById(R.id.tv_find_map_number3);
		view.setTag(softViewHolder);
	}

	/**
	 * Reloads the side image of a row that came into view, using the key kept in its tag. The
	 * child index works out to position minus the first visible position: position 10 with first
	 * visible 7 gives 10 - 1 - 6 = 3. Position 0 is skipped, and a row without a holder or image
	 * key is left alone.
	 */
	@Override
	protected void onItemVisible(int position) {
		if (position - 1 >= 0) {
			int horizontalCount = 1;
			int mPosition = position - horizontalCount
					- (listView.getFirstVisiblePosition() - 2 + 1);
			View mView = listView.getChildAt(mPosition);
			if (mView != null && mView.getTag() != null) {
				SoftViewHolder softHolder = (SoftViewHolder) mView.getTag();
				if (softHolder.sideIcon1.getTag() != null) {
					String itemid = "" + softHolder.sideIcon1.getTag();
					ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
							itemid, softHolder.sideIcon1);
				}

			}

		}
	}

	/**
	 * Opens SpecificSortActivity for an F2-1 item, passing the item as Serializable plus its
	 * title, summary, image key and url under several keys; a null item does nothing and any
	 * exception is only printed.
	 */
	private class SpecificSortClickListener implements View.OnClickListener {

		private AppItem item;

		private String position;

		public void setData(AppItem item, String position) {
			this.item = item;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(adapterContext, SpecificSortActivity.class);
			Bundle bundle;
			try {
				if (item != null) {
					bundle = new Bundle();
					bundle.putSerializable("softsort", item);
					bundle.putString("msource", "SPL");
					bundle.putString("mposition", position);
					bundle.putString("contentId", item.getTitle());
					// Defaults to "F2-2" and becomes "F2-3" only when getShowType is "2"; a null
					// or other show type keeps "F2-2".
					String enterType = "F2-2";
					if (item.getShowType() != null) {
						if ("2".equals(item.getShowType())) {
							enterType = "F2-3";
						} else {
							enterType = "F2-2";
						}
					}
					bundle.putString("enterType", enterType);
					bundle.putString("titleName", item.getSummary());
					bundle.putString("content", item.getTitle());
					bundle.putString("pictureurl", item.getSize());
					bundle.putString("memo", item.getUrl());
					intent.putExtras(bundle);
					adapterContext.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Maps a SoftItem version to the row view showing it; one F2-3 row appears under the version
	 * of each of its filled slots, and a later bind of the same version replaces the entry.
	 */
	HashMap<String, View> viewsBySoftId = new HashMap<String, View>();
	/**
	 * Maps a SoftItem channel to its version, so a status arriving under the channel id can still
	 * find the version key.
	 */
	HashMap<String, String> idLookup = new HashMap<String, String>();
	/**
	 * Maps a version to its slot code: "0" for an F3-2 row's single download, "1" to "4" for the
	 * F2-3 slots.
	 */
	HashMap<String, String> positionBySoftId = new HashMap<String, String>();

	/**
	 * Finds the row showing softId, first as a version and then as a channel through idLookup,
	 * points currentItem at the slot named by mposition, and returns the holder only when that
	 * item's version or channel equals softId; otherwise null, so a view reused for other items
	 * gets no update.
	 */
	private SoftViewHolder findHolder(String softId, String mposition) {
		View v = viewsBySoftId.get(softId);
		if (v == null) {
			String systemDownloadId = idLookup.get(softId);
			v = viewsBySoftId.get(systemDownloadId);
		}
		if (v != null) {
			SoftViewHolder holder = (SoftViewHolder) v.getTag();
			if (holder != null) {
				// Code "0" matches no branch, so currentItem stays as bindNewsItem set it.
				if ("1".equals(mposition)) {
					holder.currentItem = holder.itemOne;
				} else if ("2".equals(mposition)) {
					holder.currentItem = holder.itemTwo;
				} else if ("3".equals(mposition)) {
					holder.currentItem = holder.itemThree;
				} else if ("4".equals(mposition)) {
					holder.currentItem = holder.itemFour;
				}
				if (holder.currentItem != null && (holder.currentItem.getVersion().equals(softId)
						|| holder.currentItem.getChannel().equals(softId))) {
					return holder;
				}

			}
		}
		return null;
	}

	/**
	 * Resolves the slot code by version or through idLookup, finds the holder, repoints
	 * currentItem, mainProgress and actionText at that slot, and sends the status, id and progress
	 * to the holder's downloadHandler with what set to MarketApi.MODE_FIRST.
	 */
	@Override
	public void updateStatus(String status, String softId, int process) {
		// An empty map means no download row has been bound yet, so nothing is looked up.
		if (viewsBySoftId.size() != 0) {
			String mposition = positionBySoftId.get(softId);
			if (mposition == null) {
				String systemDownloadId = idLookup.get(softId);
				if (systemDownloadId != null) {
					mposition = positionBySoftId.get(systemDownloadId);
				}
			}
			if (mposition != null) {
				SoftViewHolder holder = findHolder(softId, mposition);
				// A null holder means the row now shows other items or was never registered.
				if (holder == null) {
					return;
				}
				// Must agree with the slot codes written in bindSoftListItem: "2" selects itemTwo,
				// progressBar2 and detailText12, and so on.
				if ("1".equals(mposition)) {
					holder.currentItem = holder.itemOne;
					holder.mainProgress = holder.progressBar1;
					holder.actionText = holder.detailText11;
				} else if ("2".equals(mposition)) {
					holder.currentItem = holder.itemTwo;
					holder.mainProgress = holder.progressBar2;
					holder.actionText = holder.detailText12;
				} else if ("3".equals(mposition)) {
					holder.currentItem = holder.itemThree;
					holder.mainProgress = holder.progressBar3;
					holder.actionText = holder.detailText13;
				} else if ("4".equals(mposition)) {
					holder.currentItem = holder.itemFour;
					holder.mainProgress = holder.progressBar4;
					holder.actionText = holder.detailText14;
				}
				if (holder != null
						&& (holder.currentItem.getVersion().equals(softId) || holder.currentItem
								.getChannel().equals(softId))) {
					Logger.logDebug("downstatus", "twosoftid_: "
							+ holder.currentItem.getVersion() + "   " + softId);
					// getIconUrlLarge is read as the channel type and compared with the two
					// MarketApi channel codes.
					String type = holder.currentItem.getIconUrlLarge();
					boolean isFree = false;
					// types "21" and "11" switch the button to a read action on status "6"
					MarketApi.getInstance(adapterContext);
					if (MarketApi.CHANNEL_CODE_21.equals(type)) {
						isFree = true;
					} else {
						MarketApi.getInstance(adapterContext);
						if (MarketApi.CHANNEL_CODE_11.equals(type)) {
							isFree = true;
						}
					}

					if ("6".equals(status) && isFree) {
						holder.actionText.setText("阅读");
					}
					// The message carries softId, status and process in its data Bundle and is
					// sent after the holder's slot fields were set above.
					Message msg = new Message();
					Bundle b = new Bundle();
					Logger.logDebug("downloadNotifyL softId=" + softId);
					b.putString("softId", softId);
					b.putString("status", status);
					b.putInt("process", process);
					msg.setData(b);
					msg.what = MarketApi.MODE_FIRST;
					holder.downloadHandler.sendMessage(msg);
				}
			}
		}
	}
}
