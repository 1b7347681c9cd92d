/*
 * Shows a settings screen where four check boxes mirror stored flags and a row clears the cache
 * after confirmation. initWaitDialog copies the flags from the default SharedPreferences into the
 * boxes. onCheckedChanged writes the no-picture, auto-download and delete-package flags back
 * through PreferenceHelper as "1" or "0". The auto-install box uses a click listener instead;
 * turning it on needs root and unchecks the box when that fails. Cache clearing runs behind a wait
 * dialog and then reloads the boxes.
 */
package com.evletix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.install.InstallHelper;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppConfig;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import java.lang.reflect.Field;

/**
 * 程序设置类，包括：
 * </p>
 * 1.无图模式设置 </br>
 * 2.自动下载设置 </br>
 * 3.删除安装包设置 </br>
 * 4.自动安装设置 </br>
 * 5.清理缓存设置
 */
public class SetActivity extends BaseSoftActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * The boxes map to the keys noshowpic, autodownload, isdelapk and AppConfig.autoInstall.
     */
    private CheckBox nopicCheckBox;
    private CheckBox autoDownloadCheckBox;
    private CheckBox deleteApkCheckBox;
    private CheckBox autoInstallCheckBox;
    private RelativeLayout clearCacheLayout;
    private TextView installPathText;

    /**
     * Key under which this screen registers with ActivityStack.
     */
    private String tag = "SetActivity";
    private ActivityStack listenerRegistry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_set);
        listenerRegistry = ActivityStack.getInstance(this);
        listenerRegistry.register(tag, this);
        context = this;
        initCommonTitleView(getString(R.string.menu_set));
        nopicCheckBox = (CheckBox) findViewById(R.id.nopic_cb);
        autoDownloadCheckBox = (CheckBox) findViewById(R.id.auto_download);
        deleteApkCheckBox = (CheckBox) findViewById(R.id.savebao_cb);
        autoInstallCheckBox = (CheckBox) findViewById(R.id.auto_install);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.clear_rl);
        installPathText = (TextView) findViewById(R.id.savebao_des);
        installPathText.setText("下载安装包地址：" + MarketApi.DOWNLOAD_DIR + " 或者 "
                + "应用缓存");
        // Runs before any check listener is attached, so filling the boxes here writes nothing
        // back to preferences.
        initWaitDialog();
        nopicCheckBox.setOnCheckedChangeListener(this);
        autoDownloadCheckBox.setOnCheckedChangeListener(this);
        // Toggles from the stored value rather than the box state. Any value other than "1" tries
        // to enable, which needs root and a successful enableAutoInstall; either failure unchecks
        // the box, and only the second also stores "0". A stored "1" simply stores "0".
        autoInstallCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String configValue = PreferenceHelper.getInstance(
                        SetActivity.this).getValue(AppConfig.autoInstall);
                if (!"1".equals(configValue)) {
                    if (!InstallHelper.getInstance().hasRootPermission()) {
                        AppUtils.showToast(context, "root权限获取失败");
                        autoInstallCheckBox.setChecked(false);
                    } else {
                        if (InstallHelper.getInstance().enableAutoInstall()) {

                            PreferenceHelper.getInstance(SetActivity.this)
                                    .putValue(AppConfig.autoInstall, "1");
                        } else {
                            AppUtils.showToast(context, "开启失败");
                            PreferenceHelper.getInstance(SetActivity.this)
                                    .putValue(AppConfig.autoInstall, "0");
                            autoInstallCheckBox.setChecked(false);
                        }
                    }
                } else {
                    PreferenceHelper.getInstance(SetActivity.this).putValue(
                            AppConfig.autoInstall, "0");
                }
            }
        });
        deleteApkCheckBox.setOnCheckedChangeListener(this);
        clearCacheLayout.setOnClickListener(new ClearCacheListener());
    }

    /**
     * Sets the check boxes from stored flags and creates no dialog. No-picture is checked only for
     * "1", while the other three are checked for anything but "0"; a missing key takes the
     * AppConfig default first.
     */
    private void initWaitDialog() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(MyApp.getInstance());
        String showFlag = sharedPreferences.getString("noshowpic",
                AppConfig.defaultFlagL);
        String autoFlag = sharedPreferences.getString("autodownload",
                AppConfig.defaultFlagM);
        String nApkFlag = sharedPreferences.getString("isdelapk",
                AppConfig.defaultFlagN);
        String autoInstallConfig = sharedPreferences.getString(AppConfig.autoInstall,
                AppConfig.defaultFlagP);

        // When this runs again after a cache clear, the listeners are attached, so any box whose
        // state changes writes its value back.
        if ("1".equals(showFlag)) {
            this.nopicCheckBox.setChecked(true);
        } else {
            this.nopicCheckBox.setChecked(false);
        }
        if ("0".equals(autoFlag)) {
            this.autoDownloadCheckBox.setChecked(false);
        } else {
            this.autoDownloadCheckBox.setChecked(true);
        }
        if ("0".equals(nApkFlag)) {
            this.deleteApkCheckBox.setChecked(false);
        } else {
            this.deleteApkCheckBox.setChecked(true);
        }
        if ("0".equals(autoInstallConfig)) {
            this.autoInstallCheckBox.setChecked(false);
        } else {
            this.autoInstallCheckBox.setChecked(true);
        }

    }

    @Override
    public void initFragment() {

    }

    /**
     * Stores "1" for checked and "0" for unchecked under the key of the box that changed;
     * auto-install is not handled here.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.nopic_cb) {
            if (isChecked) {
                PreferenceHelper.getInstance(this).putValue("noshowpic", "1");

            } else {
                PreferenceHelper.getInstance(this).putValue("noshowpic", "0");
            }
        }
        if (buttonView.getId() == R.id.auto_download) {
            if (isChecked) {
                PreferenceHelper.getInstance(this).putValue("autodownload", "1");
            } else {
                PreferenceHelper.getInstance(this).putValue("autodownload", "0");
            }
        }
        if (buttonView.getId() == R.id.savebao_cb) {
            if (isChecked) {
                PreferenceHelper.getInstance(this).putValue("isdelapk",
                        "1");
            } else {
                PreferenceHelper.getInstance(this).putValue("isdelapk",
                        "0");
            }
        }

    }


    /**
     * Clears the cache at once, without confirmation, when given the clear row.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.clear_rl) {
            PreferenceHelper.getInstance(this).clearCache();
        }
    }

    /**
     * </p> ClearCacheListener.清理缓存 </p>
     */
    class ClearCacheListener implements View.OnClickListener {

        /**
         * Asks for confirmation first; only the positive button starts the clear.
         */
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(SetActivity.this);
            builder.setMessage(R.string.delete_cache_tip);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    builder.create().cancel();
                    // The wait dialog is shown before the worker starts and stays up until the
                    // worker cancels it.
                    waitDialog.show();
                    try {
                        // Reflects on the dialog's superclass; if the field is absent, the
                        // exception is printed and the flow goes on.
                        Field field = waitDialog.getClass().getSuperclass()
                                .getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // 将mShowing变量设为false，表示对话框已关闭
                        field.set(waitDialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cache clearing runs off the main thread; the wait dialog is closed
                    // whatever the result.
                    new Thread() {
                        public void run() {
                            try {
                                // On success, the cancel of the wait dialog is delayed by 200 ms.
                                boolean b = PreferenceHelper.getInstance(SetActivity.this)
                                        .clearCache();
                                if (b) {
                                    Thread.sleep(200);
                                }
                                    try {
                                        Field field = waitDialog.getClass()
                                                .getSuperclass()
                                                .getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        // 将mShowing变量设为true，表示对话框正在显示
                                        field.set(waitDialog, true);
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                    waitDialog.cancel();
                                if (b) {
                                    // The toast uses the application context, while the boxes are
                                    // reloaded through the main handler because they are views.
                                    AppUtils.showToast(MyApp.getInstance(), "清除成功");
                                    MyApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initWaitDialog();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        };
                    }.start();
                }

            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the prompt and leaves the cache untouched.
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

}
