/*
 * Lists SoftItem entries that can be restored, and each row offers a restore button in place of
 * the download controls. Tapping the button opens a confirmation dialog. On confirm, a background
 * task runs a shell script through InstallHelper that remounts /system, copies a .3bk backup from
 * MarketApi.SYSTEM_DIR back to an .apk under /system/app, and then deletes the backup. On success
 * the reboot prompt is shown and the item is removed from SoftCache and from the list, and an
 * empty-state text replaces the content once no items remain.
 */
package com.evletix.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.install.InstallHelper;
import com.evletix.install.InstallResult;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoftListAdapter extends BaseAdapter{
    
    /**
     * setItems replaces this reference with the caller's list.
     */
    private List<SoftItem> softItems = new ArrayList<SoftItem>();
    
    private Context context;
    private LayoutInflater inflater;
    HashMap<String, View> itemViews = new HashMap<String, View>();
    private TextView emptyTip;
    private RelativeLayout contentLayout;
    private ListView listView;
    
    public SoftListAdapter(Context context,ListView listView,TextView emptyTip,RelativeLayout contentLayout) {
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        this.emptyTip  = emptyTip;
        this.contentLayout = contentLayout;
    }
    
    public void setItems(List items) {
    	 this.softItems = items;
    }

    @Override
    public int getCount() {
        return softItems.size();
    }

    @Override
    public Object getItem(int position) {
        return softItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SoftItem item = (SoftItem) getItem(position);
        ViewHolder holder = null;
        // A recycled row reuses the holder stored as its tag, and a new row gets one from
        // initHolder.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.showapps_list_item, null);
            initHolder(holder, convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindItem(item, holder, position);
        return convertView;
    }
    
    /**
     * Uses the same row layout resource as SoftAdapter, here with the uninstall caution text made
     * visible.
     */
    public void initHolder(ViewHolder holder,View convertView) {
        holder.itemBody = (RelativeLayout) convertView.findViewById(R.id.new_item_body);
        holder.middleRl = (RelativeLayout) convertView.findViewById(R.id.new_middle_rl);
        holder.rightRl = (RelativeLayout) convertView.findViewById(R.id.new_right_rl);
        holder.leftFl = (FrameLayout) convertView.findViewById(R.id.new_left_fl);
        holder.icon = (ImageView) convertView.findViewById(R.id.new_soft_icon);
        holder.nameText = (TextView) convertView.findViewById(R.id.new_soft_name);
        holder.sizeText = (TextView) convertView.findViewById(R.id.new_soft_size);
        holder.downloadNumText = (TextView) convertView.findViewById(R.id.new_soft_downloadnum);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.new_download_progress);
        holder.actionBtn = (TextView) convertView.findViewById(R.id.new_pog_btn);
        holder.selector = (ImageView) convertView.findViewById(R.id.show_selector);
        holder.selector.setVisibility(View.VISIBLE);
        holder.uninstallTip = (TextView) convertView.findViewById(R.id.uninstall_careful_tip);
        holder.uninstallTip.setVisibility(View.VISIBLE);
        convertView.setTag(holder);
    }
    
    public void bindItem(final SoftItem item,final ViewHolder holder,final int position) {
        holder.item = item;
        // The selector made visible in initHolder is hidden again on every bind.
        holder.selector.setVisibility(View.GONE);
        holder.nameText.setText(item.getAppName());
        holder.icon.setImageDrawable(item.getIconDrawable());
        // The icon comes from the item's own drawable, with the channel kept as its tag.
        holder.icon.setTag(item.getChannel());
        holder.actionBtn.setText(MyApp.getInstance().getResources().getString(R.string.zm_restore));
        // Progress is fixed at 100 for every row.
        holder.progressBar.setProgress(100);
        holder.actionBtn.setOnClickListener(new UninstallClickListener(item));
        holder.nameText.setText(item.getAppName());
        item.getUpdateInfo();
        holder.sizeText.setVisibility(View.GONE);
        // Shows the item's size after the label and a full-width colon.
        holder.downloadNumText.setText(MyApp.getInstance().getResources().getString(R.string.soft_info_bytes)+"："+item.getSize());
    }
    
    /**
     * Returns true when the position is at or past the middle of the visible range. For example,
     * first 4 and last 9 give half = 4 + 6 / 2 = 7, so positions 7 and above return true. Returns
     * false when first and last visible positions are equal.
     */
    public boolean isNearlyVisible(int position) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        
        if(firstVisible == lastVisible) {
            return false;
        } else {
            int half = firstVisible + (lastVisible - firstVisible + 1) / 2;
            if(half > position) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    public void removeItem(String channel) {
        // The item is removed from SoftCache first. The list changes only when the cache returns
        // an item, and that object is then removed from softItems by equals.
        SoftItem item = SoftCache.getInstance(context).removeRemoteSoftItem(channel);
        if(item != null) {
            softItems.remove(item);
            // When the list becomes empty, the switch to the empty-state text is posted to
            // MyApp.mainHandler, so those view changes run on that handler's thread.
            if(softItems.size() <= 0) {
                MyApp.getInstance();
                MyApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyTip.setText("暂无应用");
                        contentLayout.setVisibility(View.GONE);
                        emptyTip.setVisibility(View.VISIBLE);
                        
                    }
                });
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Widget references for one row, created once per inflated view and kept as its tag. item is
     * the entry last bound to the row.
     */
    class ViewHolder {
        SoftItem item;
        public RelativeLayout itemBody;
        public RelativeLayout middleRl;
        public RelativeLayout rightRl;
        public FrameLayout leftFl;
        public ImageView icon;
        public ImageView selector;
        public TextView nameText;
        public TextView sizeText;
        public TextView downloadNumText;
        public ProgressBar progressBar;
        public TextView actionBtn;
        public TextView uninstallTip;
    }
    
	private final static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
		task.execute(params);
	}
    
    protected void confirmRestore(final SoftItem item) {
        // OK closes the dialog and moves all restore work off the calling thread onto MyApp's
        // executor.
        final Dialog dialog = new Dialog(context, R.style.my_dialog);
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.uninstalltip_layout, null);
        dialog.setContentView(view);
        TextView title = (TextView) view.findViewById(R.id.tv1);
        title.setText("点击还原系统预装的应用之后需要重启手机才能正常使用");
        View view2 = view.findViewById(R.id.tv2);
        view2.setVisibility(View.GONE);
        TextView okBtn = (TextView) view.findViewById(R.id.okbtn);
        TextView cancelBtn = (TextView) view.findViewById(R.id.cancel_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                MyApp.getInstance().executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The status field holds the backup's file name, possibly with a path.
                        // Only the part after the last slash is kept, so "a/b/Foo.apk" becomes
                        // "Foo.apk".
                        String name = item.getStatus();
                        if(name.contains("/")) {
                            String[] array = name.split("/");
                            name = array[array.length - 1];
                        }
                        if(name != null && !"".equals(name)) {
                            String pre;
                            // Removes the extension: "Foo.apk" gives pre "Foo", which names both
                            // the backup "Foo.3bk" in MarketApi.SYSTEM_DIR and the target
                            // /system/app/Foo.apk.
                            pre = name.substring(0, name.lastIndexOf("."));
                            
                            String oriPath = MarketApi.SYSTEM_DIR + pre + ".3bk";
                            String copyUninstallCommand = "cat " + oriPath + " > " + "/system/app/" + pre + ".apk";
                            String chmodCommand = "chmod 644 " + "/system/app/" + pre + ".apk";
                            String deleteOriCommand = "rm " + oriPath;
                            // Order matters: /system is remounted before the copy, permissions are
                            // set on the new file, data is synced, and the backup is deleted only
                            // after the sync and only if the copy succeeded.
                            final String script = "mount -o remount /system" + "\n" 
                                    + copyUninstallCommand + " && (" + chmodCommand + "; sync system; " + deleteOriCommand + ")\n";
                            // The shell call runs in doInBackground, and onPostExecute then
                            // chooses between the reboot prompt and a failure toast.
                            executeTask(new AsyncTask<Void, Void, InstallResult>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }

                                @Override
                                protected InstallResult doInBackground(
                                        Void... params_) {
                                    return InstallHelper.getInstance().runShell(script);
                                }

                                @Override
                                protected void onPostExecute(InstallResult result) {
                                    if(result.isSuccess()) {
                                        // Any exception from showRebootTip is caught and ignored,
                                        // so removeItem still runs and the restored item leaves
                                        // the list.
                                        MyApp.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showRebootTip();
                                                }catch(Exception e){
                                                    
                                                }
                                                removeItem(item.getChannel());
                                            }
                                        });
                                    }else {
                                        AppUtils.showToast(context, "还原失败");
                                    }
                                    super.onPostExecute(result);
                                }

                            }, new Void[0]);
                        }
                    
                        
                    }
                });
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    
    
    /**
     * Created per row with that row's item, so each button opens the confirmation for its own
     * entry.
     */
    class UninstallClickListener implements View.OnClickListener {
        private SoftItem item;
        public UninstallClickListener(SoftItem item_) {
            this.item = item_;
        }
        @Override
        public void onClick(View v) {
            confirmRestore(item);
        }
    }
    //确认个重启的程序
    protected void showRebootTip() {
        // Uses the same dialog layout as confirmRestore. Confirming runs a script on MyApp's
        // executor that remounts /system and then reboots, and the script's result is not read.
        final Dialog dialog = new Dialog(context, R.style.my_dialog);
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.uninstalltip_layout, null);
        dialog.setContentView(view);
        TextView title = (TextView) view.findViewById(R.id.tv1);
        title.setText("还需要重启手机实现还原，是否现在重启？");
        View view2 = view.findViewById(R.id.tv2);
        view2.setVisibility(View.GONE);
        TextView okBtn = (TextView) view.findViewById(R.id.okbtn);
        TextView cancelBtn = (TextView) view.findViewById(R.id.cancel_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                MyApp.getInstance().executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder installCommandBuilder = new StringBuilder();
                        installCommandBuilder.append("mount -o remount /system").append("\n");
                        installCommandBuilder.append("reboot").append("\n");
                        String installCommand = installCommandBuilder.toString();
                        InstallHelper.getInstance().runShell(installCommand);
                    }
                });
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

}
