/*
 * Shows category groups, each as a row with a coloured title, an icon and up to six sub-category
 * labels, and opens a detail screen when one is tapped. getView reuses rows through a
 * SortViewHolder kept as the view tag and reloads the icon on reuse. bindView then copies the
 * group's fields into adapter-level fields and fills the row from them. Both click listeners build
 * a Bundle with the category, source and position, and start a wallpaper activity when the
 * category id equals MarketApi.PLATFORM_TYPE, or SortDetailActivity otherwise.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SortDetailActivity;
import com.evletix.activity.WallpagerListActivity;
import com.evletix.activity.WallpagerSortActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.ImageLoader;
import com.evletix.model.ItemEntry;
import com.evletix.model.ItemGroup;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.List;

public class SortAdapter extends BaseAdapter {

    private Context    context;

    private ListView listView;

    private List<ItemGroup>    items;

    View itemView ;

    /**
     * These fields are shared by all rows. bindView overwrites them from the current group, and
     * when the group is null they keep the previous row's values. They are read during the same
     * bind and copied into the listeners it creates.
     */
    String title=null;

    String iconUrl=null;

    String cateId = null;

    String color = null;

    List<ItemEntry> subItems = null;

    /**
     * Overwritten for each label. Each label keeps its own instance, and this field ends up
     * holding only the last one.
     */
    SortItemClickListener itemClickListener;
    /**
     * Passed through unchanged as "msource" in both click paths.
     */
    private String source;
    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    public SortAdapter(Context context, List<ItemGroup> items, ListView listView,String source) {
        this.context = context;
        this.items = items;
        this.listView = listView;
        this.source=source;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for positions at or past the end. Example: with 3 groups, position 3 gives
     * null.
     */
    public ItemGroup getModel(int position) {
        return position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SortViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.sort_lv_ct, null);
            holder = new SortViewHolder();
            initViewHolder(holder, convertView);
        } else {
            holder = (SortViewHolder) convertView.getTag();

            if(holder.iconView.getTag()!=null){
                String itemUrl=""+holder.iconView.getTag();
                if(!itemUrl.equals(getModel(position).getExtra())){
                    Bitmap bitmap = ImageLoader.getInstance(context).getBitmap(
                            "http://"+getModel(position).getExtra());
                    if (bitmap != null) {
                        holder.iconView.setImageBitmap(bitmap);
                    } else {
                        holder.iconView.setImageResource(R.drawable.list_icon_shape);
                        // iconUrl still holds the previously bound group's value here, because
                        // bindView has not run yet. The tag is set again in bindView once iconUrl
                        // has been updated.
                        holder.iconView.setTag(iconUrl);
                        ImageLoader.getInstance(context).displayImageOrPlaceholder(getModel(position).getExtra(), holder.iconView);
                    }
                }else{
                    holder.iconView.setImageResource(R.drawable.list_icon_shape);
                    holder.iconView.setTag(iconUrl);
                    ImageLoader.getInstance(context).displayImageOrPlaceholder(getModel(position).getExtra(), holder.iconView);
                }
            }
        }
        // getModel can return null. bindView then keeps the shared fields from the previous row.
        bindView(getModel(position), holder,position);
        return convertView;
    }

    public void bindView(ItemGroup item, SortViewHolder holder,int position) {
        if (item != null) {
            title= item.getValue();
            color = item.getSubtitle();
            iconUrl=item.getExtra();
            cateId=item.getKey();
            subItems=item.getItems();
        }

        // The title is shown as an HTML font tag. Example: colour "#ff0000" and title "Games" give
        // "<font color=#ff0000>Games</font> ".
        holder.titleView.setText(Html.fromHtml(
                "<font color=" + color + ">" + title + "</font> "));
        holder.titleView.setTag(title);
        // A new row has no icon tag, so its first image load happens here. Reused rows were
        // already handled in getView.
        if(holder.iconView.getTag()==null){
            holder.iconView.setImageResource(R.drawable.list_icon_shape);
            holder.iconView.setTag(iconUrl);
            ImageLoader.getInstance(context).displayImageOrPlaceholder(iconUrl, holder.iconView);
        }
        holder.iconView.setTag(iconUrl);
        holder.container.setOnClickListener(new SortHeadClickListener(
                title, cateId,position));

        // Fills six fixed label slots. Example: with 4 sub-items, slots 0 to 3 show values that
        // are not null, and slots 4 and 5 are blanked, lose their listener and get the selector
        // background. A sub-item whose value is null is blanked the same way.
        for(int i=0;i<6;i++){
            if(i<subItems.size()){
                if(subItems.get(i).getValue()!=null){
                    holder.textViews.get(i).setText(subItems.get(i).getValue());
                    itemClickListener = new SortItemClickListener();
                    itemClickListener.setData(subItems.get(i), position, cateId, title);
                    holder.textViews.get(i).setOnClickListener(itemClickListener);
                }else{
                    holder.textViews.get(i).setText(" ");
                    holder.textViews.get(i).setOnClickListener(null);
                    holder.textViews.get(i).setBackgroundResource(R.drawable.layout_selector);
                }
            }else{
                holder.textViews.get(i).setText(" ");
                holder.textViews.get(i).setOnClickListener(null);
                holder.textViews.get(i).setBackgroundResource(R.drawable.layout_selector);
            }
        }
    }

    void initViewHolder(SortViewHolder holder, View convertView) {
        holder.container=(FrameLayout)convertView.findViewById(R.id.sort_lv_ll);
        holder.titleView= (TextView)convertView.findViewById(R.id.sort_lv_head_tv);
        holder.iconView=(ImageView)convertView.findViewById(R.id.sort_lv_head_iv);

        holder.rowLayout0=(LinearLayout)convertView.findViewById(R.id.sort_list_layout0);
        holder.rowLayout1=(LinearLayout)convertView.findViewById(R.id.sort_list_layout1);
        holder.rowLayout2=(LinearLayout)convertView.findViewById(R.id.sort_list_layout2);

        holder.item1View=(TextView)convertView.findViewById(R.id.sort_head_item_tv1);
        holder.item2View=(TextView)convertView.findViewById(R.id.sort_head_item_tv2);
        holder.item3View=(TextView)convertView.findViewById(R.id.sort_head_item_tv3);
        holder.item4View=(TextView)convertView.findViewById(R.id.sort_head_item_tv4);
        holder.item5View=(TextView)convertView.findViewById(R.id.sort_head_item_tv5);
        holder.item6View=(TextView)convertView.findViewById(R.id.sort_head_item_tv6);

        // The list order, tv1 to tv6, is what lets bindView match slot i to sub-item i.
        holder.textViews=new ArrayList<TextView>();
        holder.textViews.add(holder.item1View);
        holder.textViews.add(holder.item2View);
        holder.textViews.add(holder.item3View);
        holder.textViews.add(holder.item4View);
        holder.textViews.add(holder.item5View);
        holder.textViews.add(holder.item6View);




        convertView.setTag(holder);
    }

    class SortViewHolder {
        public FrameLayout container;
        public GridView gridView;
        public TextView titleView;
        public ImageView iconView;
        public TextView item1View;
        public TextView item2View;
        public TextView item3View;
        public TextView item4View;
        public TextView item5View;
        public TextView item6View;
        public  LinearLayout rowLayout0;
        public  LinearLayout rowLayout1;
        public  LinearLayout rowLayout2;
        public View dividerView;
        public List<TextView> textViews =null;
    }

    /**
     * setData must be called before a click, because the fields are empty until then. bindView
     * does this for each label it fills.
     */
    public class SortItemClickListener implements View.OnClickListener {
        String cateId ;
        String cateName;
        private ItemEntry item;
        int position;


        public void setData(ItemEntry item, int position, String cateId, String cateName) {
            this.item = item;
            this.position = position;
            this.cateName = cateName;
            this.cateId = cateId;
        }


        @Override
        public void onClick(View v) {
            // The Intent is built and startActivity is called on an executor thread, not the main
            // thread.
            MyApp.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    // 线程池方式
                    Intent intent = new Intent();
                    Bundle data = new Bundle();
                    data.putString("cateId",cateId);
                    data.putString("cateName", cateName);
                    data.putString("selectedName", item.getValue());
                    // This selectedId is replaced in both branches below.
                    data.putString("selectedId", String.valueOf(item.getKey()));
                    data.putString("msource", source);
                    data.putString("mposition",position+"");

                    /*
                     * 跳转壁纸页面
                     */
                    MarketApi.getInstance(context);
                    if (cateId.equals(MarketApi.PLATFORM_TYPE)) {
                        // In the wallpaper branch the id comes from the entry's name field, not
                        // its key.
                        data.putString("selectedId", item.getName());// 壁纸的ID放在name字段里面
                        intent.putExtras(data);
                        intent.setClass(context, WallpagerListActivity.class);
                    } else {
                        data.putString("selectedId", item.getKey());
                        intent.putExtras(data);
                        intent.setClass(context, SortDetailActivity.class);
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Sort各标题的点击事件
     */
    class SortHeadClickListener implements View.OnClickListener {
        /**
         * Built with the group's title and key. The category itself is sent as both the selected
         * id and the selected name.
         */
        private String cateName ;
        private String cateId ;

        int  position;

        public SortHeadClickListener(String cateName, String cateId,int position) {
            this.cateName = cateName;
            this.cateId = cateId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The new thread only posts to the main handler, so the Intent is built and the
            // activity is started on the main thread.
            new Thread() {
                @Override
                public void run() {
                    MyApp.getInstance().mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            Bundle data = new Bundle();

                            data.putString("cateName", cateName);
                            data.putString("cateId", cateId);
                            data.putString("selectedId", cateId);
                            data.putString("selectedName", cateName);
                            data.putString("msource", source);
                            data.putString("mposition", position+"");
                            intent.putExtras(data);

                            MarketApi.getInstance(context);
                            // The comparison is made on the constant, so a null cateId goes to
                            // SortDetailActivity instead of throwing.
                            if (MarketApi.PLATFORM_TYPE.equals(cateId)) {
                                intent.setClass(context,
                                        WallpagerSortActivity.class); // 跳转到壁纸页面
                            } else {
                                intent.setClass(context,
                                        SortDetailActivity.class);
                            }
                            context.startActivity(intent);

                        }
                    });
                }
            }.start();
        }
    }
}
