/*
 * Lists software rows under section headers in two modes: plain SoftItem entries grouped by cover
 * URL, or TextCache wrappers grouped by title when setCheckable(true). getView recycles rows
 * through a SoftViewHolder tag, refreshes the icon when the recycled row showed another one, and
 * shows a header only where the group changes. It records the row under a channel-and-label key,
 * then bindSoftItem fills the texts, download button and click handling. updateStatus uses those
 * keys to forward download progress to rows still showing the item, and refreshVisible and
 * onItemVisible re-request icons for rows on screen.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.model.TextCache;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;
import java.util.List;

public class GroupedSoftListAdapter extends SoftBaseAdapter {
    View.OnClickListener clickListener;
    /**
     * Maps "channel_label" keys to the row view last bound for them. A recycled view can sit under
     * several keys, so lookups recheck the holder's current item.
     */
    HashMap<String, View> viewsByKey = new HashMap<String, View>();
    /**
     * Maps each bound item's channel to its version.
     */
    HashMap<String, String> softIdByKey = new HashMap<String, String>();
    int selectedIndex = 0;
    String source;
    private String pageName;
    private String sourceName;
    private String keyword;
    private int lastIndex = -1;
    private String module = "";
    /**
     * When true, entries are TextCache wrappers, and getView takes both the SoftItem and the
     * header title from them.
     */
    boolean grouped = false;
    private String[] lines = null;
    private String headline = "";
    private LayoutInflater inflater;
    private String rawText;
    private String extra;
    public GroupedSoftListAdapter(Context context, String module,
                                  String content, String extra) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        downloadManager = SoftCache.getInstance(this.context);
        this.module = module;
        // Content is split on newline characters. A null content leaves lines null.
        this.lines = content == null ? null : content.split("\n");
        this.rawText = content;
        this.extra = extra;
    }

    @Override
    public void onSearchText(String text) {
        this.headline = text;
    }

    @Override
    public void onFilterChanged(String text) {
        this.keyword = text;
    }

    @Override
    public void onCategoryChanged(String text) {
        this.sourceName = text;
    }

    @Override
    public void onSortChanged(String source) {
        this.pageName = source;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void setCheckable(boolean checkable) {
        this.grouped = checkable;
    }

    @Override
    public void setItems(List list) {
        this.items = list;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SoftItem item;
        TextCache cache=null;
        // The cast depends on the mode matching the list contents: grouped mode needs TextCache
        // entries and plain mode needs SoftItem entries, or a ClassCastException follows.
        if(grouped){
            cache=(TextCache)getItem(position);
            item=cache.getSoftItem();
        }else{
            item=(SoftItem) getItem(position);
        }
        SoftViewHolder holder = null;
        if (convertView == null) {
            holder = new SoftViewHolder();
            convertView = View.inflate(context, R.layout.soft_item_head_layout, null);
            bindViews(holder, convertView);

        } else {
            holder = (SoftViewHolder) convertView.getTag();
            // A recycled row keeps its previous icon key in the ImageView tag, and the icon is
            // refreshed only when that key differs from this item's desc.
            if (holder.overlayIcon.getTag() != null) {
                String tagIcon = "" + holder.overlayIcon.getTag();
                if (null != item && item.getDesc() != null) {
                    if (!tagIcon.equals(item.getDesc())) {

                        Bitmap temp = ImageLoader.getInstance(context)
                                .getBitmap("http://" + item.getDesc());

                        if (null != temp) {
                            holder.overlayIcon.setImageBitmap(temp);
                        } else {
                            // 如果没命中，则先设置默认图片，然后启动后台线程去下载
                            holder.overlayIcon
                                    .setImageResource(R.drawable.list_icon_shape);
                            // Recording the new key lets a later rebind of the same item skip the
                            // reload at the check above.
                            holder.overlayIcon.setTag(item.getDesc());
                            ImageLoader.getInstance(context).displayImageOrPlaceholder(
                                    item.getDesc(), holder.overlayIcon);
                        }
                    }
                }
            }
        }
        if(grouped==true){
            if(item!=null&&cache.getTitle()!=null){
            // Since position != 0 already means position > 0, the header is hidden exactly when
            // this is not the first row and its title equals the previous entry's. For titles A,
            // A, B, headers show at rows 0 and 2, and row 1 has none.
            if( position!=0 && (position <=0||cache.getTitle().equals(
                    ((TextCache)getItem(position-1)).getTitle()))){
                holder.headerLayout.setVisibility(View.GONE);
            }else{
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.nameText.setText(cache.getTitle());
            }

            }else{
                // Entries without a title get no header.
                holder.headerLayout.setVisibility(View.GONE);
            }
        }else {
            if (item != null && item.getCoverUrl() != null) {
                // This is the same rule applied to cover URLs: for URLs X, Y, Y, headers show at
                // rows 0 and 1 only.
                if (position != 0 && (position <= 0 || (item.getCoverUrl().equals(
                        ((SoftItem) getItem(position - 1)).getCoverUrl())))) {
                    holder.headerLayout.setVisibility(View.GONE);
                } else {
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    holder.nameText.setText(item.getCoverUrl());
                }
            }else{
                holder.headerLayout.setVisibility(View.GONE);
            }
        }
        // cache is only assigned in grouped mode; otherwise the label part of the key is empty.
        viewsByKey.put(item.getChannel()+"_"+(cache == null ? "" : cache.getLabel()), convertView);
        softIdByKey.put(item.getChannel(), item.getVersion());
        bindSoftItem(item, holder, position);
        return convertView;
    }

    /**
     * 绑定软件数据项到界面
     */
    public void bindSoftItem(SoftItem item, SoftViewHolder holder, int position) {

        // Status is taken from the shared SoftCache before bindState reads it at the end of this
        // method.
        downloadManager.assignStatus(item);

        holder.currentItem = item;
        holder.currentItem.setVersion(item.getVersion());
        holder.infoText1.setText(item.getAppName());

        // Items without a desc keep whatever icon and tag the recycled row already had.
        if (null != item.getDesc()) {

            // Only a fresh row with no tag loads here, because recycled rows were handled in
            // getView. The tag is then set in both cases.
            if (holder.overlayIcon.getTag() == null) {
                holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
                holder.overlayIcon.setTag(item.getDesc());
                ImageLoader.getInstance(context).displayImageOrPlaceholder(
                        item.getDesc(), holder.overlayIcon);
            }

            holder.overlayIcon.setTag(item.getDesc());

        }
        holder.ratingIcon.setVisibility(View.GONE);

        holder.actionText.setTag(item);

        holder.infoText2.setText(item.getSize());
        holder.infoText3.setText(item.getPrice());
        holder.versionText.setText(item.getFlag());

        // 绑定下载按钮
        DownloadClickListener listener = new DownloadClickListener(context,
                item, "", "1");

        holder.actionText.setOnClickListener(listener);
        bindState(item, holder, "");
        HeadSoftClickListener clickListener = new HeadSoftClickListener();

        // setData's parameters are (item, position, sequence), so source is stored as the position
        // extra and the row index goes into the sequence field, which onClick does not put in the
        // intent.
        clickListener.setData(item, source, position + "");

        holder.leftLayout.setOnClickListener(clickListener);
    }

    /**
     * 搜索相应软件的界面
     */

    private SoftViewHolder findHolder(String downloadUrl, String key) {
        // Returns the holder only while the view stored under key still shows an item whose
        // version or channel equals downloadUrl. A view recycled for another item yields null.
        View v = viewsByKey.get(key);
        if (null != v) {
            SoftViewHolder holder = (SoftViewHolder) v.getTag();
            if (null != holder) {

                if (holder.currentItem.getVersion().equals(downloadUrl)
                        || holder.currentItem.getChannel()
                        .equals(downloadUrl)) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * 更新软件的下载状态
     */

    @Override
    public void updateStatus(String status, String url, int progress) {
        // Keys have the form "channel_label", so startsWith(url + "_") selects rows whose channel
        // is url. For url "c1", the keys "c1_" and "c1_new" match but "c10_" does not.
        if (viewsByKey.size() != 0) {
            for (String key : viewsByKey.keySet()) {
                if (key.startsWith(url + "_")) {
                    SoftViewHolder holder = findHolder(url, key);
                    if (null != holder
                            && (holder.currentItem.getVersion().equals(url)
                            || holder.currentItem.getChannel().equals(url))) {

                        // Progress reaches the row through its holder's downloadHandler as a
                        // MODE_FIRST message carrying softId, status and process.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        Logger.logDebug("downloadNotifyL softId=" + url);
                        data.putString("softId", url);
                        data.putString("status", status);
                        data.putInt("process", progress);
                        msg.setData(data);
                        msg.what = MarketApi.MODE_FIRST;
                        holder.downloadHandler.sendMessage(msg);
                        // continue moves on to other keys for the same item, but a matching key
                        // whose view no longer shows the item ends the whole update. Whether later
                        // keys are reached therefore depends on HashMap iteration order.
                        continue;
                    }
                    // 找不到对应界面时停止查找
                    return;
                }
            }
        }
    }

    public class HeadSoftClickListener implements View.OnClickListener {

        private SoftItem item;
        private String sequence;
        private String position;

        public void setData(SoftItem item, String position, String sequence) {
            this.item = item;
            this.sequence = sequence;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The intent carries the item as a parcelable, a fixed sequenceId string and the
            // stored position value.
            Intent intent = new Intent(context, SoftInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("softItem", item);
            bundle.putString("sequenceId", "sequenceId+CountCfg.SOURCE_LIST");
            bundle.putString("position", position);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * 绑定控件
     */

    public void bindViews(SoftViewHolder holder, View convertView) {
        // The holder is stored as the row tag last, and getView's recycle path and onItemVisible
        // read it back.
        holder.headerLayout = (RelativeLayout) convertView
                .findViewById(R.id.headline_layout_rl);
        holder.nameText = (TextView) convertView.findViewById(R.id.listhead_tv);
        holder.leftLayout = (RelativeLayout) convertView
                .findViewById(R.id.new_item_body);
        holder.rightLayout = (RelativeLayout) convertView
                .findViewById(R.id.new_right_rl);
        holder.overlayFrame = (FrameLayout) convertView
                .findViewById(R.id.new_left_fl);
        holder.overlayIcon = (ImageView) convertView
                .findViewById(R.id.new_soft_icon);
        holder.ratingIcon = (ImageView) convertView
                .findViewById(R.id.ic_offical);
        holder.infoText1 = (TextView) convertView
                .findViewById(R.id.new_soft_name);
        holder.infoText2 = (TextView) convertView
                .findViewById(R.id.new_soft_size);
        holder.infoText3 = (TextView) convertView
                .findViewById(R.id.new_soft_downloadnum);
        holder.mainProgress = (ProgressBar) convertView
                .findViewById(R.id.new_download_progress);
        holder.actionText = (TextView) convertView
                .findViewById(R.id.new_pog_btn);
        holder.versionText = (TextView) convertView
                .findViewById(R.id.new_softr_indr);
        // Each newly inflated row gets its own progress drawable.
        holder.mainProgress.setProgressDrawable(context.getResources()
                .getDrawable(R.drawable.probar_download_style));
        convertView.setTag(holder);
    }

    /**
     * 下面两个函数用于图片显示
     */
    @Override
    public void refreshVisible() {
        // Both ends are inclusive, so visible rows 10 to 14 produce five onItemVisible calls.
        int startIndex = listView.getFirstVisiblePosition();
        int lastIndex = listView.getLastVisiblePosition();
        for (int i = startIndex; i <= lastIndex; i++) {
            onItemVisible(i);
        }
    }

    /**
     * 将当前可见的几个项的图标加载
     */
    @Override
    public void onItemVisible(int index) {
        // The child index works out to index minus the first visible position: with first = 5 and
        // index = 7 it is child 2. Index 0 returns early, so the first list row is never refreshed
        // here.
        int loadIndex = index - 1;

        if (loadIndex < 0) {
            return;
        }
        View view = listView.getChildAt(loadIndex
                - (listView.getFirstVisiblePosition() - 1));

        if (view != null && view.getTag() != null) {
            SoftViewHolder holder = (SoftViewHolder) view.getTag();

            // Rows without an icon key are left unchanged.
            if (holder.overlayIcon.getTag() != null) {
                String key = "" + holder.overlayIcon.getTag();
                ImageLoader.getInstance(context).displayImageOrPlaceholder(key,
                        holder.overlayIcon);
            }
        }
    }
}
