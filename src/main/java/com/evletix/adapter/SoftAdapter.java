/*
 * Backs a ListView of SoftItem rows that carry update and management actions. getView inflates a
 * row or reuses one, records it in lookup maps keyed by the item's version and channel, and
 * bindItem fills in the texts, icon, option-row state and click handlers. At most one row's
 * options panel is open at a time: expandedViews tracks it and toggleOptions enforces it. Download
 * events arrive through updateStatus, which finds the row's holder with findHolder and forwards
 * the event as a Message to that holder's downloadHandler. Ignoring an item moves it from MyApp's
 * installedItems to pendingItems and refreshes the update bar, the count text and the badge.
 */
package com.evletix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoftAdapter extends SoftBaseAdapter{
    
    /**
     * Rows shown by this adapter. setItems replaces this reference with the caller's list, so
     * getCount and getItem read that list directly.
     */
    private List<SoftItem> updateItems = new ArrayList<SoftItem>();
    /**
     * The last row view bound for each item version, written on every getView call. An entry can
     * point at a view that has since been rebound to another item, and findHolder checks for this.
     */
    HashMap<String, View> views = new HashMap<String, View>();
    /**
     * Maps an item's channel to its version, so findHolder can reach a row by either id.
     */
    HashMap<String, String> softKeyMap = new HashMap<String, String>();
    /**
     * Holds the options panel and the selector arrow of the expanded row, keyed by item version.
     * After any toggleOptions call it has at most one entry, and it is empty when no row is
     * expanded.
     */
    Map<String,View[]> expandedViews = new HashMap<String, View[]>();
    /**
     * Lets the anonymous listeners below reach this adapter, since inside them this names the
     * listener.
     */
    SoftAdapter self;
    private LayoutInflater inflater;
    TextView updateTip;
    RelativeLayout updateBar;
    private RelativeLayout updateLayout;
    private TextView updateCountTip;
    private TextView badgeView;
    ListView updateListView;
    
    
    private ImageView unusedIcon;
    private LinearLayout optionsLayoutUnused;
    private View popupView;
    private PopupWindow popupWindow;
    /**
     * Item map taken from SoftCache at construction. bindItem makes the same SoftCache lookup
     * again for each row.
     */
    Map<String, SoftItem> softMap;
    
    public SoftAdapter(Context context,RelativeLayout updateLayout,TextView updateCountTip,RelativeLayout updateBar,TextView updateTip2,TextView badgeView,ListView updateListView) {
        this.context = context;
        this.self = this;
        this.inflater = LayoutInflater.from(context);
        this.updateTip = updateTip2;
        this.updateBar = updateBar;
        this.updateLayout = updateLayout;
        this.updateCountTip = updateCountTip;
        this.badgeView = badgeView;
        this.updateListView = updateListView;
        // downloadManager is inherited from SoftBaseAdapter and is assigned the SoftCache instance
        // here.
        downloadManager= SoftCache.getInstance(context);
        softMap = SoftCache.getInstance(MyApp.getInstance()).getSoftItems();
    }
    
    
  
    
    @Override
    public int getCount() {
        return updateItems.size();
    }

    @Override
    public Object getItem(int position) {
        return updateItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setItems(List items) {
        updateItems = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SoftItem item = (SoftItem) getItem(position);
        SoftViewHolder holder = null;
        // A new row gets a holder from initViewHolder, and its icon is left to bindItem. A
        // recycled row has its icon re-pointed in the else branch, because bindItem only sets the
        // icon when the tag is null.
        if(convertView == null) {
            holder = new SoftViewHolder();
            convertView = inflater.inflate(R.layout.showapps_list_item, null);
            initViewHolder(holder, convertView);
        } else {
            holder = (SoftViewHolder) convertView.getTag();
            // With no desc, the icon comes from the cached image for the item's channel, and the
            // tag records that channel.
            if (item.getDesc()==null||"".equals(item.getDesc())) {
                ImageLoader.getInstance(context).showCachedImage(item.getChannel(), holder.overlayIcon);
                holder.overlayIcon.setTag(item.getChannel());
            }else {
                // Only an already tagged icon is updated. If the tag differs from desc, the bitmap
                // held by getBitmap is used when present. Otherwise the list_icon_shape
                // placeholder is shown and the image is requested.
                if (holder.overlayIcon.getTag()!=null) {
                    if (item.getDesc()!=null&&!"".equals(item.getDesc()) && !(""+holder.overlayIcon.getTag()).equals(item.getDesc())) {
                        Bitmap b= ImageLoader.getInstance(context).getBitmap(item.getDesc());
                        if (b!=null) {
                            holder.overlayIcon.setImageBitmap(b);
                            holder.overlayIcon.setTag(item.getDesc());
                        }else {
                            holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
                            holder.overlayIcon.setTag(item.getDesc());
                            ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getDesc(), holder.overlayIcon);
                        }
                    }else {
                        // The tag already equals desc, but the placeholder is still set and the
                        // image requested again.
                        holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
                        holder.overlayIcon.setTag(item.getDesc());
                        ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getDesc(), holder.overlayIcon);
                    }
                }
            }
        }
        // The row is registered under its version, and the channel-to-version link is stored,
        // before binding, so status updates can find it.
        views.put(item.getVersion(), convertView);
        softKeyMap.put(item.getChannel(),item.getVersion());
        bindItem(item, holder, position);
        return convertView;
    }
    
    /**
     * Looks up each row widget once and stores the holder as the view's tag. getView reads the tag
     * back on reuse, so it must be set before the view is first returned.
     */
    public void initViewHolder(SoftViewHolder holder,View convertView) {
        holder.itemBody = (RelativeLayout) convertView.findViewById(R.id.new_item_body);
        holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.new_right_rl);
        holder.overlayFrame = (FrameLayout) convertView.findViewById(R.id.new_left_fl);
        holder.overlayIcon = (ImageView) convertView.findViewById(R.id.new_soft_icon);
        holder.infoText1 = (TextView) convertView.findViewById(R.id.new_soft_name);
        holder.infoText2 = (TextView) convertView.findViewById(R.id.new_soft_size);
        holder.infoText3 = (TextView) convertView.findViewById(R.id.new_soft_downloadnum);
        holder.mainProgress = (ProgressBar) convertView.findViewById(R.id.new_download_progress);
        holder.actionText = (TextView) convertView.findViewById(R.id.new_pog_btn);
        holder.infoText4 = (TextView) convertView.findViewById(R.id.signdiftip);
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.show_selector);
        holder.thumbnail.setVisibility(View.VISIBLE);
        holder.optionsLayout = (LinearLayout) convertView.findViewById(R.id.showapps_opts);
        holder.rowFive = (LinearLayout) convertView.findViewById(R.id.showapps_opt_zero);
        holder.rowFive.setVisibility(View.VISIBLE);
        holder.rowSix = (LinearLayout) convertView.findViewById(R.id.showapps_opt_three);
        holder.rowSix.setVisibility(View.VISIBLE);
        holder.rowSeven = (LinearLayout) convertView.findViewById(R.id.showapps_opt_four);
        holder.rowSeven.setVisibility(View.VISIBLE);
        convertView.setTag(holder);
    }
    
    public void bindItem(final SoftItem item,final SoftViewHolder holder,final int position) {
        // currentItem lets toggleOptions and findHolder tell which item a possibly recycled row
        // now shows.
        holder.currentItem = item;
        
        // True only for freshly inflated rows, because getView tags the icon of a recycled row
        // before calling here.
        if (holder.overlayIcon.getTag()==null) {
            if (item.getDesc()==null||"".equals(item.getDesc())) {
                ImageLoader.getInstance(context).showCachedImage(item.getChannel(), holder.overlayIcon);
                holder.overlayIcon.setTag(item.getChannel());
            }else {
                    holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
                    holder.overlayIcon.setTag(item.getDesc());
                    if (item.getDesc()!=null) {
                        ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getDesc(), holder.overlayIcon);
                    }
                }
        }
        
       
        holder.infoText1.setText(item.getAppName());
        // infoText4 is visible only for items that are not enabled.
        if (!item.isEnabled()) {
            holder.infoText4.setVisibility(View.VISIBLE);
        }else {
            holder.infoText4.setVisibility(View.GONE);
        }
        // Restores the expanded or collapsed look from expandedViews, since a recycled row may
        // still show the other state.
        if (expandedViews.get(item.getVersion())==null) {
            holder.optionsLayout.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.pop_selector);
        }else {
            holder.optionsLayout.setVisibility(View.VISIBLE);
            holder.thumbnail.setImageResource(R.drawable.popselector_up);
        }
        
        holder.rowFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               try {
                   // A userId of "200" goes through AppUtils.openOrDownloadApp with "16". Other
                   // items are launched by channel. Any exception shows the start-failure toast.
                   if (item.getUserId()!=null&&"200".equals(item.getUserId())) {
                       AppUtils.openOrDownloadApp(context, item, "16");
                   }else {
                       AppUtils.launchApp(item.getChannel());
                   }
               }catch(Exception e) {
                   e.printStackTrace();
                   AppUtils.showToast(context, MyApp.getInstance().getResources().getString(R.string.app_start_fail));
               }
            }   
        });
      
        holder.rowSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's download is paused before the uninstall confirmation appears, and
                // cancelling the dialog does not resume it.
                DownloadManager.getInstance(context).pauseDownload(item.getVersion());
                AlertDialog alertDialog = new AlertDialog.Builder(context)  
                .setMessage(MyApp.getInstance().getResources().getString(R.string.uninstall_tip))  
                .setPositiveButton(MyApp.getInstance().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {  
                    
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                        AppUtils.uninstallApp(context,item.getChannel());
                    }  
                }).setNegativeButton(MyApp.getInstance().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                          
                    }  
                })  
                .create();
                // Without an Activity context the dialog has no window token of its own, so its
                // window is given the system alert type.
                if (!(context instanceof Activity)) {
                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                alertDialog.show();  
            
            }
        });
       
        holder.rowSeven.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles this row's panel, then drops the listener so the same row cannot ignore
				// its item twice until bindItem sets a new listener.
				toggleOptions(holder,position);
				holder.rowSeven.setOnClickListener(null);
				// Saves the ignored item's filePath in preferences under "IGNORE_" followed by its
				// channel.
				PreferenceHelper.getInstance(context).putValue("IGNORE_"+item.getChannel(), item.getFilePath());
                MyApp.getInstance().installedItems.remove(item);
                MyApp.getInstance().pendingItems.add(item);
                // With no installed items left, the update layout and bar are hidden and the count
                // text shows a fixed no-updates message. Otherwise the bar shows the summed update
                // size, or is hidden when the sum is "0".
                if (MyApp.getInstance().installedItems.size()==0) {
                    updateLayout.setVisibility(View.GONE);
                    updateCountTip.setText("暂无更新");
                    updateCountTip.setVisibility(View.VISIBLE);
                    self.notifyDataSetChanged();
                    updateBar.setVisibility(View.GONE);
                }else {
                    String up = AppUtils.sumUpdateSizeMb(MyApp.getInstance().installedItems,context);
                    if ("0".equals(up)) {
                        updateBar.setVisibility(View.GONE);
                    }else {
                        updateTip.setText(MyApp.getInstance().getResources().getString(R.string.onceupdateneed)+ up);
                        updateBar.setVisibility(View.VISIBLE);
                    }
                }
                // The badge then shows the grown pendingItems count.
                updateBadge();
                self.notifyDataSetChanged();
			}
		});
        holder.thumbnail.setVisibility(View.VISIBLE);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOptions(holder, position);
			}
		});
        holder.actionText.setTag(item);
        // The same location code goes to the DownloadClickListener and to bindState.
        String local = "18";
        DownloadClickListener dl = new DownloadClickListener(context, item, local,"1");
        holder.actionText.setOnClickListener(dl);
        // The "current" info comes from the cached item for this channel, not from the row's own
        // item. It is null when the channel has no cached entry.
        SoftItem uitem = SoftCache.getInstance(MyApp.getInstance()).getSoftItems().get(item.getChannel());
        String updateInfo = uitem!=null?uitem.getUpdateInfo():null;
        updateInfo = (updateInfo !=null&&updateInfo.length()>6)?updateInfo.substring(0, 6)+"...":updateInfo;
        holder.infoText2.setText(item.getFilePath());
        holder.infoText3.setText(MyApp.getInstance().getResources().getString(R.string.current)+updateInfo);
        bindState(item, holder, local);
        
    }
    
    /**
     * Collapses every other expanded row, then flips this one. After the clear, expandedViews
     * holds this row only if it was just opened, so bindItem can restore that state after the row
     * is recycled.
     */
    public void toggleOptions(final SoftViewHolder holder,int position) {
        for(Map.Entry<String, View[]> entry : expandedViews.entrySet()) {
            // This row's own entry is skipped, so the flip below still sees its current
            // visibility.
            if(!entry.getKey().equals(holder.currentItem.getVersion())) {
                if(((LinearLayout)entry.getValue()[0]).getVisibility() == View.VISIBLE) {
                    ((LinearLayout)entry.getValue()[0]).setVisibility(View.GONE);
                    ((ImageView)entry.getValue()[1]).setImageResource(R.drawable.pop_selector);
                }
            }
        }
        expandedViews.clear();
        if(holder.optionsLayout.getVisibility() == View.GONE) {
            holder.thumbnail.setImageResource(R.drawable.popselector_up);
            holder.optionsLayout.setVisibility(View.VISIBLE);
            expandedViews.put(holder.currentItem.getVersion(), new View[]{holder.optionsLayout,holder.thumbnail});
        } else {
            holder.thumbnail.setImageResource(R.drawable.pop_selector);
            holder.optionsLayout.setVisibility(View.GONE);
        }
        // Selecting a row near the bottom scrolls it up so the panel can show. For example, with
        // last visible 12, position 11 gives 12 - 11 = 1 and is selected.
        if(isNearBottom(position)) {
            updateListView.setSelection(position);
        }
    }
    
     /**
      * Shows the pendingItems count on the badge and hides the badge when the count is zero.
      * Nothing changes when the list is null.
      */
     public void updateBadge() {
        if (MyApp.getInstance().pendingItems!=null) {
            if (MyApp.getInstance().pendingItems.size()<=0) {
                badgeView.setVisibility(View.GONE);
            }else {
                badgeView.setText(""+MyApp.getInstance().pendingItems.size());
                badgeView.setVisibility(View.VISIBLE);
            }
        }
    }
     
     /**
      * Returns false when first and last visible positions are equal. Otherwise returns true when
      * lastVisible - position is at most 1, which also covers positions past the last. For
      * example, with last 9, positions 8, 9 and 12 give true and position 7 gives false.
      */
     public boolean isNearBottom(int position) {
         int firstVisible = updateListView.getFirstVisiblePosition();
         int lastVisible = updateListView.getLastVisiblePosition();
         
         if(firstVisible == lastVisible) {
             return false;
         } else {
             if(lastVisible - position <= 1) {
                 return true;
             } else {
                 return false;
             }
         }
     }
     
     @Override
     public void refreshVisible() {
         int firstVisible = updateListView.getFirstVisiblePosition();
         int lastVisible = updateListView.getLastVisiblePosition();
         // Both ends of the visible range are inclusive.
         for(int i = firstVisible; i <= lastVisible; i++) {
             onItemVisible(i);
         }
     }
     
     @Override
     public void onItemVisible(int position) {
         // Converts the position to a child index. Because both sides subtract one, the index
         // equals position - firstVisible: first 5 and position 8 give target 7, start 4 and child
         // 3. Position 0 is skipped.
         int targetPosition = position - 1;
         if(targetPosition >= 0) {
             int start = updateListView.getFirstVisiblePosition() - 1;
             int index = targetPosition - start;
             View current = updateListView.getChildAt(index);
             if(current != null) {
                 if(current.getTag() != null) {
                     SoftViewHolder holder = (SoftViewHolder) current.getTag();
                     if (holder.overlayIcon.getTag()!=null) {
                         // Re-requests the icon from whatever string its tag holds, which is
                         // either a desc or a channel, as set in getView and bindItem.
                         String url = ""+holder.overlayIcon.getTag();
                         ImageLoader.getInstance(context).displayImageOrPlaceholder(url,holder.overlayIcon);
                     }
                 }
             }
         }
     }
    /**
     * Treats softId first as a version key, then as a channel through softKeyMap. The holder is
     * returned only if its current item still matches by version or channel, because the recorded
     * view may have been rebound to another item.
     */
    private SoftViewHolder findHolder(String softId) {
        View currentView = views.get(softId);
        if (currentView==null) {
            String version = softKeyMap.get(softId);
            if (version!=null) {
                currentView = views.get(version);
            }
            
        }
        if(currentView != null) {
            SoftViewHolder holder = (SoftViewHolder) currentView.getTag();
            if(holder != null && (holder.currentItem.getVersion().equals(softId) || holder.currentItem.getChannel().equals(softId))){
                return holder;
            }
        } 
        return null;
    }
    
    @Override
    public void updateStatus(String action, String softId, int downProgress) {
        // Nothing is done until getView has recorded at least one row.
        if (views.size()==0) {
            return;
        }
        // Action "8" redraws the whole list. Any other action goes to the matching row, and
        // actions "5" and "10" also recompute the update bar from installedItems.
        if ("8".equals(action)) {
            self.notifyDataSetChanged();
        }else {
            final SoftViewHolder holder = findHolder(softId);
            if(holder == null
                    || !(holder.currentItem.getVersion().equals(softId) || holder.currentItem.getChannel().equals(softId))) {
                return;
            }
            if ("5".equals(action)||"10".equals(action)) {
                String up2 = AppUtils.sumUpdateSizeMb(MyApp.getInstance().installedItems,context);
                if ("0".equals(up2)) {
                    updateBar.setVisibility(View.GONE);
                }else {
                    updateTip.setText(MyApp.getInstance().getResources().getString(R.string.onceupdateneed)+ up2);
                    updateBar.setVisibility(View.VISIBLE);
                }
            }
            // The event reaches the row's downloadHandler as a Message with what set to
            // MarketApi.MODE_FIRST and the softId, status and process values in its Bundle.
            Message message = new Message();
            final Bundle bundle = new Bundle();
            Logger.logDebug("downloadNotifyL softId="+softId);
            bundle.putString("softId", softId);
            bundle.putString("status", action);
            bundle.putInt("process", downProgress);
            message.setData(bundle);
            message.what = MarketApi.MODE_FIRST;
            holder.downloadHandler.sendMessage(message);
        }
    }
}
