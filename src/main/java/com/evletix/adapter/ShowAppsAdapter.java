/*
 * Shows installed apps as rows with an uninstall button, and removes a chosen system app through
 * root after the user confirms. getView inflates a row or reuses one, initViewHolder stores the
 * row's child views in a holder kept as the view tag, and bindView fills that holder from a
 * SoftItem and attaches an UninstallClickListener. A tap checks root first, then
 * showUninstallDialog asks for confirmation, calls moveSystemApp, copies a backup and runs the
 * uninstall on the app executor, posting backup cleanup to the main handler. removeItem drops a
 * row once SoftCache no longer holds its package.
 */
package com.evletix.adapter;

import android.app.Dialog;
import android.content.Context;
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
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 软件详情 安装和卸载列表展示
 *
 */

public class ShowAppsAdapter extends BaseAdapter {
    /**
     * Backing list for the rows. setSoftItems stores the caller's list itself, so the remove in
     * removeItem also changes that caller's list.
     */
    private List<SoftItem> softItems = new ArrayList<SoftItem>();
    private Context context;
    private ListView listView;
    private LayoutInflater inflater;

    HashMap<String, View> viewCache = new HashMap<String, View>();

    public ShowAppsAdapter(Context context, ListView listView) {
        super();
        this.context = context;
        this.listView = listView;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must do so before the list shows the new
     * items.
     */
    public void setSoftItems(List ItemList) {
        softItems = ItemList;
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
        SoftItem softItem = (SoftItem) getItem(position);
        ShowAppsViewHolder showAppsViewHolder;

        // A null convertView means a new row, which is inflated and given a holder as its tag. A
        // recycled row already carries that tag, so the tag must be set in initViewHolder or the
        // cast below fails.
        if (convertView == null) {
            showAppsViewHolder = new ShowAppsViewHolder();
            convertView = inflater.inflate(R.layout.showapps_list_item, null);
            initViewHolder(showAppsViewHolder, convertView);
        } else {
            showAppsViewHolder = (ShowAppsViewHolder) convertView.getTag();
        }

        bindView(softItem, showAppsViewHolder, position);
        return convertView;
    }

    public void initViewHolder(ShowAppsViewHolder holder, View convertView) {
        holder.bodyLayout = (RelativeLayout) convertView
                .findViewById(R.id.new_item_body);
        holder.middleLayout = (RelativeLayout) convertView
                .findViewById(R.id.new_middle_rl);
        holder.rightLayout = (RelativeLayout) convertView
                .findViewById(R.id.new_right_rl);
        holder.leftContainer = (FrameLayout) convertView
                .findViewById(R.id.new_left_fl);
        holder.iconView = (ImageView) convertView
                .findViewById(R.id.new_soft_icon);
        holder.nameView = (TextView) convertView
                .findViewById(R.id.new_soft_name);
        holder.sizeView = (TextView) convertView
                .findViewById(R.id.new_soft_size);
        holder.downloadNumView = (TextView) convertView
                .findViewById(R.id.new_soft_downloadnum);
        holder.progressBar = (ProgressBar) convertView
                .findViewById(R.id.new_download_progress);
        holder.actionButton = (TextView) convertView
                .findViewById(R.id.new_pog_btn);
        holder.selectorView = (ImageView) convertView
                .findViewById(R.id.show_selector);

        // Made visible when the row is created, but bindView hides it again on every bind, so a
        // bound row never shows it. The careful tip stays visible.
        holder.selectorView.setVisibility(View.VISIBLE);

        holder.carefulTipView = (TextView) convertView
                .findViewById(R.id.uninstall_careful_tip);
        holder.carefulTipView.setVisibility(View.VISIBLE);
        convertView.setTag(holder);
    }

    public void bindView(SoftItem softItem, ShowAppsViewHolder holder,
                         int position) {
        holder.softItem = softItem;

        holder.selectorView.setVisibility(View.GONE);

        holder.nameView.setText(softItem.getAppName());

        // The icon is looked up by the item's channel, and the same channel is then stored as the
        // icon's tag.
        ImageLoader.getInstance(context).showCachedImage(softItem.getChannel(),
                holder.iconView);
        holder.iconView.setTag(softItem.getChannel());

        holder.actionButton.setText(MyApp.getInstance().getResources()
                .getString(R.string.zm_down_uninstall));
        // Set to 100, the ProgressBar's default maximum, so the bar reads full on every row.
        holder.progressBar.setProgress(100);
        // A new listener on each bind means a recycled row acts on the item it shows now, not on
        // the one it showed before.
        holder.actionButton.setOnClickListener(new UninstallClickListener(
                softItem));
        holder.nameView.setText(softItem.getAppName());
        String version = softItem.getUpdateInfo();
        // sizeView shows the version taken from getUpdateInfo, and downloadNumView shows the size,
        // so each view's content does not match its name.
        holder.sizeView.setText(MyApp.getInstance().getResources()
                .getString(R.string.soft_info_version) + version);
        holder.downloadNumView.setText(MyApp.getInstance().getResources()
                .getString(R.string.soft_info_bytes)
                + "："
                + softItem.getSize());

    }

    /**
     * Returns true for any index at or past the middle of the visible range, and this includes
     * indices beyond the last visible row. Example: first=10 and last=19 give middle = 10 + 10/2 =
     * 15, so 15 and above return true and 14 returns false. When first equals last, the result is
     * always false.
     */
    public boolean isItemVisible(int index) {
        boolean visible = false;

        // get the first and last visible positions of the listview
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        // only if we have an valid list with more than 1 items
        if (first != last) {
            // get the index on the middle position
            // This is: first + (total visible items on screen) / 2
            int middle = first + (last - first + 1) / 2;

            visible = middle <= index;
        }

        return visible;
    }

    /**
     * Removes the entry only when SoftCache no longer contains the package and the list still
     * holds a matching item. In any other case nothing changes and the list is not redrawn.
     */
    public void removeItem(String packageName) {
        boolean exists = SoftCache.getInstance(context).containsSoftItem(packageName);
        SoftItem oldItem = AppUtils.findSoftItemByPackage(packageName, softItems);
        if (!exists && oldItem != null) {
            softItems.remove(oldItem);
            notifyDataSetChanged();
        }

    }

    /**
     * Holds a row's child views so binding does not repeat findViewById. softItem records the item
     * the row was last bound to.
     */
    class ShowAppsViewHolder {
        public RelativeLayout bodyLayout;
        public RelativeLayout middleLayout;
        public RelativeLayout rightLayout;
        public FrameLayout leftContainer;
        public ImageView iconView;
        public ImageView selectorView;
        public TextView nameView;
        public TextView sizeView;
        public TextView downloadNumView;
        public ProgressBar progressBar;
        public TextView actionButton;
        public TextView carefulTipView;
        SoftItem softItem;
    }

    /**
     * Builds and shows the confirmation dialog. Only the OK button starts the uninstall, and
     * cancel just closes the dialog.
     */
    protected void showUninstallDialog(final SoftItem softItem) {
        final Dialog dialog = new Dialog(this.context, R.style.my_dialog);

        View dialog_view = LayoutInflater.from(this.context).inflate(
                R.layout.uninstalltip_layout, null);
        dialog.setContentView(dialog_view);

        TextView okBtn = (TextView) dialog_view.findViewById(R.id.okbtn);
        TextView cancel_btn = (TextView) dialog_view
                .findViewById(R.id.cancel_btn);

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
                // getStatus is treated as a file path, and only its last segment is kept. Example:
                // "a/b/Foo.apk" becomes "Foo.apk".
                String fileName = softItem.getStatus();
                if (fileName.contains("/")) {
                    String[] strs = fileName.split("/");
                    fileName = strs[strs.length - 1];
                }

                // An empty file name ends the click with no action.
                if (fileName == null || "".equals(fileName)) {
                    return;
                }

                final String systemApkName = "/system/app/" + fileName;
                String temp = "/data/app/" + fileName;
                // Drops the extension, so "Foo.apk" becomes "Foo". A name with no dot makes
                // substring throw here, before the try block is reached.
                String temp2 = fileName.substring(0, fileName.lastIndexOf("."));
                // 系统应用的备份文件
                final String str = MarketApi.SYSTEM_DIR+temp2 + ".3bk";
                try {
                    // The boolean result decides the path. True goes on to copy and uninstall, and
                    // false shows the no-root toast.
                    boolean mount = InstallHelper.getInstance().moveSystemApp(
                            systemApkName, temp);
                    Logger.logDebug("sysuninstall", "uninstallSystemApp:____isroot:"
                            + mount);
                    if (mount) {
                        // The backup is copied before the uninstall starts. It is kept when the
                        // uninstall succeeds and deleted when it fails.
                        AppUtils.copyFile(systemApkName, str);

                        // Runs the uninstall on the app executor so the dialog's click handler
                        // returns without waiting for it.
                        MyApp.getInstance().executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                final InstallResult result = InstallHelper
                                        .getInstance().runUninstall(
                                                systemApkName);
                                Logger.logDebug("sysuninstall",
                                        "uninstallSystemApp:"
                                                + result.getOutput() + "__:"
                                                + result.isSuccess());
                                // Only a successful uninstall passes the item's channel to
                                // removePackage.
                                if (result.isSuccess()) {
                                    InstallHelper.getInstance().removePackage(
                                            softItem.getChannel());
                                }
                                // Backup cleanup is posted to the main handler, so it runs on the
                                // main thread after the result is known.
                                MyApp.getInstance().mainHandler
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!result.isSuccess()) {
                                                    AppUtils.deleteRecursively(str);
                                                }
                                            }
                                        });
                            }
                        });
                    } else {
                        AppUtils.showToast(context, "手机未获取root权限,无法使用");
                    }
                    dialog.cancel();
                } catch (Exception e) {
                    AppUtils.showToast(context, "手机没有权限,无法使用");
                }
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }

        });

        dialog.show();
    }

    /**
     * Captures the item at bind time. isRooted is checked before any dialog is shown, so devices
     * without root only get a toast.
     */
    class UninstallClickListener implements View.OnClickListener {
        private SoftItem softItem;

        public UninstallClickListener(SoftItem softItem) {
            this.softItem = softItem;
        }

        @Override
        public void onClick(View v) {
            if (!InstallHelper.getInstance().isRooted()) {
                AppUtils.showToast(context, "手机未获取root权限,无法使用");
                return;
            }
            showUninstallDialog(softItem);
        }
    }
}
