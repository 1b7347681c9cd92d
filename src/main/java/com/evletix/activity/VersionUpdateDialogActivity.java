/*
 * Shows a dialog-style screen that offers an app update. Version data comes from the launching
 * intent or is fetched on a worker thread, then the screen switches from the loading panel to
 * either the no-update panel or the update panel. When the record has a non-empty screenshot and
 * title, the update panel is filled and MarketApi starts an automatic download. The update button
 * goes through actionHandler, which starts a download, cancels it, or installs an APK already on
 * disk, while sendProgressMessage feeds download codes to progressHandler on the main thread. A
 * title of "2" blocks closing by back key or outside touch, and makes the exit and cancel paths
 * end the whole app.
 */
package com.evletix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.model.AppInfo2;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.Task;

public class VersionUpdateDialogActivity extends Activity {
	private ActivityStack versionManager;
	private TextView versionText, progressPercentText, emptyText,
			pleaseUpdateTip;
	private Button knownButton, exitButton, updateButton;
	LinearLayout pleaseUpdateLayout, noUpdateLayout;
	RelativeLayout loadingLayout, progressLayout;
	ProgressBar progressBar;
	private AppInfo2 versionInfo = null;
	String tag = "VersionUpdateDialogActivity";
	/**
	 * Static, so one value is shared by every instance and outlives any one dialog. actionHandler
	 * flips it between starting and cancelling, and progressHandler reads it to decide whether to
	 * close or toast.
	 */
	public static boolean isDownloading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is registered under the same tag twice, once through the instance got with
		// this activity and once through the one got with the application. onDestroy unregisters
		// only through versionManager.
		versionManager = ActivityStack.getInstance(this);
		versionManager.register(tag, VersionUpdateDialogActivity.this);
		setContentView(R.layout.new_updateversion_manager);
		ActivityStack.getInstance(MyApp.getInstance()).
		register(tag, VersionUpdateDialogActivity.this);
		// Reset here because the static flag may still be true from an earlier dialog, which would
		// make the first press of the update button take the cancel branch.
		isDownloading = false;
		
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		noUpdateLayout = (LinearLayout) findViewById(R.id.no_update_rl);
		knownButton = (Button) findViewById(R.id.known_btn);
		knownButton.setOnClickListener(new ButtonClickListener());

		pleaseUpdateLayout = (LinearLayout) findViewById(R.id.please_update_rl);
		exitButton = (Button) findViewById(R.id.btn_dialog_exit);
		// Hidden until showVersionInfo finds no record, finds a local APK, or sees a title of "1".
		exitButton.setVisibility(View.GONE);
		exitButton.setOnClickListener(new ButtonClickListener());
		versionText = (TextView) findViewById(R.id.new_old_version_tv);
		emptyText = (TextView)findViewById(R.id.empty);
		updateButton = (Button) findViewById(R.id.update_btn);
		updateButton.setOnClickListener(new ButtonClickListener());
		progressLayout = (RelativeLayout) findViewById(R.id.update_progress_rl);
		progressBar = (ProgressBar) findViewById(R.id.update_progressbar);
		progressPercentText = (TextView) findViewById(R.id.progress_percent_tv);
		pleaseUpdateTip = (TextView) findViewById(R.id.please_update_tip);

		// A record passed in with a null or empty screenshot is handled like no record, so fresh
		// data is fetched. Only a record with a screenshot is shown straight away.
		if (getIntent().getSerializableExtra("versionitem") != null) {
			versionInfo = (AppInfo2) getIntent().getExtras()
					.getSerializable("versionitem");
			if (versionInfo != null  
			        && (versionInfo.getScreenshot()==null || "".equals(versionInfo.getScreenshot()))) {
				loadVersionInfo();
			} else {
				showVersionInfo();
			}
		} else {
			loadVersionInfo();
		}
		
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		MarketApi.getInstance(this).setUpdateDialog(this);
	}

	/**
	 * Runs the check on a plain thread so the blocking call stays off the main thread. If
	 * checkVersion throws, versionInfo keeps its earlier value, which is null or the intent's
	 * record. If it returns null, versionInfo becomes null. The display step is posted back to the
	 * main thread as a Task through callbackHandler.
	 */
	private void loadVersionInfo() {
		new Thread() {
			@Override
			public void run() {
				try {
					versionInfo = MarketApi.checkVersion(MyApp.getInstance(), 
					        "1");
				} catch (Exception ex) {
				}
				Message msg = callbackHandler.obtainMessage(0, new Task() {
					@Override
					public void execute() {
						showVersionInfo();
					}
				});
				callbackHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Three separate checks pick the panel. No record shows the no-update panel with the exit
	 * button. A record with no screenshot falls back to a local APK. A record with a screenshot
	 * and a non-empty title fills the update panel. A record with a screenshot but an empty title
	 * matches none of them, so only the loading panel is hidden.
	 */
	private void showVersionInfo() {
		loadingLayout.setVisibility(View.GONE);
		if (versionInfo == null ) {
			pleaseUpdateLayout.setVisibility(View.GONE);
			noUpdateLayout.setVisibility(View.VISIBLE);
			exitButton.setVisibility(View.VISIBLE);
		}
		// An empty screenshot means the server result carries no update, so only a previously
		// downloaded APK can be offered here; without one the no-update panel shows.
		if (versionInfo != null  
                && (versionInfo.getScreenshot()==null || "".equals(versionInfo.getScreenshot()))) {
			//检查本地是否有更新、
			String apkpath = AppUtils.getEvletixUpdateApk();
			if(apkpath != null && !"apkpath".equals(apkpath)){
				noUpdateLayout.setVisibility(View.GONE);
				pleaseUpdateLayout.setVisibility(View.VISIBLE);
				exitButton.setVisibility(View.VISIBLE);
				String versionname = AppUtils.getVersionName(MyApp.getInstance()
						.getPackageName());
				// Joins the installed version name and the version read from the stored APK file,
				// with "\r \r" between them.
				versionText.setText(getResources().getString(R.string.now_version)
						+ versionname + "\r " + "\r" 
						+ getResources().getString(R.string.new_version)
						+ AppUtils.getApkVersionName(apkpath));
				versionText.setVisibility(View.VISIBLE);
			} else {
				pleaseUpdateLayout.setVisibility(View.GONE);
				noUpdateLayout.setVisibility(View.VISIBLE);
			}
		}
		 
		if (versionInfo != null && versionInfo.getScreenshot() != null 
		        && !"".equals(versionInfo.getScreenshot())
		        && !"".equals(versionInfo.getTitle())) {
			// Only title "1" reveals the exit button here. Any other title, including "2", leaves
			// it hidden.
			if ("1".equals(versionInfo.getTitle())) {
				exitButton.setVisibility(View.VISIBLE);
			}
			noUpdateLayout.setVisibility(View.GONE);
			pleaseUpdateLayout.setVisibility(View.VISIBLE);
			String versionname = AppUtils.getVersionName(MyApp.getInstance()
					.getPackageName());

			// In this branch the new version comes from the record's author field and the tip text
			// from its size field.
			versionText.setText(getResources().getString(R.string.now_version)
					+ versionname + "\r " + "\r"
					+ getResources().getString(R.string.new_version)
					+ versionInfo.getAuthor());
			versionText.setVisibility(View.INVISIBLE);
			pleaseUpdateTip.setText(versionInfo.getSize());
			
			// The download starts as soon as the update panel shows. The manual path in
			// actionHandler instead calls downloadUpdate with two false flags.
			MarketApi.getInstance(MyApp.getInstance()).autoDownloadUpdate(versionInfo); 
		} 
		
	}

	private void onDownloadStarted() {
	}

	/**
	 * Built as a field initializer, so it belongs to the main thread's looper. It runs the Task
	 * carried in msg.obj and ignores a message with no object.
	 */
	Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Task t = (Task) msg.obj;
			if (t != null) {
				t.execute();
			}
		}
	};

	/**
	 * progress is the what code: 0 resets, 1 shows progressnum, 2 marks completion and 3 marks
	 * failure. Because the message goes through progressHandler, any thread may call this. For
	 * example, (1, info, 42) sets the bar to 42 and the text to "42%".
	 */
	public void sendProgressMessage(int progress, String info, int progressnum) {
		Message m = new Message();
		Bundle data = new Bundle();
		data.putInt("progressnum", progressnum);
		data.putString("downloadmsg", info);
		m.setData(data);
		m.what = progress;
		progressHandler.sendMessage(m);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		versionManager.unregister(tag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (versionInfo == null
					|| (versionInfo != null && !"2".equals(versionInfo.getTitle()))) {
				MarketApi.UPDATE_IN_PROGRESS = true;
				this.finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN	
				&& isTouchOutside(VersionUpdateDialogActivity.this, event)) {
			if (versionInfo == null
					|| (versionInfo != null && !"2".equals(versionInfo
							.getTitle()))) {
				MarketApi.UPDATE_IN_PROGRESS = true;
				this.finish();
			}
			result = true;
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	/**
	 * The event coordinates are relative to this window, so a point is outside when it lies beyond
	 * the decor view by more than the window touch slop. For example, with slop 16 and width 600,
	 * x=610 counts as inside and x=617 as outside.
	 */
	private boolean isTouchOutside(Activity activity, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
		View decorView = activity.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	/**
	 * When AppUtils reports no usable APK path, the button toggles. The first press starts a
	 * manual download and relabels the button. A press while isDownloading clears the flag and
	 * closes the dialog, or for title "2" finishes every registered activity and exits the
	 * process. When an APK path is found, it is installed instead.
	 */
	final private Handler actionHandler = new Handler() {
		public void handleMessage(Message msg) {
			String apkpath = AppUtils.getEvletixUpdateApk();
			if (apkpath == null || "".equals(apkpath)
					|| "apkpath".equals(apkpath)) {
				if (!isDownloading) {
					updateButton.setText(getResources().getString(
							R.string.zm_down_cancel));
					isDownloading = true;
					emptyText.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					MarketApi.getInstance(MyApp.getInstance()).downloadUpdate(versionInfo, false, false);
					onDownloadStarted();
				} else {
					isDownloading = false;
					MarketApi.UPDATE_IN_PROGRESS = true;
					if (versionInfo != null
							&& "2".equals(versionInfo.getTitle())) {
						//退出应用
						ActivityStack.getInstance(MyApp.getInstance())
						        .finishAll();
						System.exit(0);
					} else {
						VersionUpdateDialogActivity.this
						        .finish();
					}
				}
			} else {
				AppUtils.installApk(MyApp.getInstance(), apkpath);
			}
		}
	};

	/**
	 * One listener class serves all three buttons and dispatches on the view id.
	 */
	public class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();

			switch (v.getId()) {
			case R.id.known_btn:
				// This button closes the dialog whatever the title is, even "2".
				MarketApi.UPDATE_IN_PROGRESS = true;
				VersionUpdateDialogActivity.this.finish();
				break;
			case R.id.update_btn:
				Message msg = Message.obtain();
				actionHandler.sendMessage(msg);
				break;
			case R.id.btn_dialog_exit:
				if (versionInfo != null
						&& "2".equals(versionInfo.getTitle())) {
					ActivityStack.getInstance(MyApp.getInstance()).
					        finishAll();
					System.exit(0);
				} else {
					MarketApi.UPDATE_IN_PROGRESS = true;
					VersionUpdateDialogActivity.this.finish();
				}
				break;
			}
		}
	}

	/**
	 * Code 2 hides the progress views, relabels the button for installing, and closes the dialog
	 * only when this screen started the download. Code 3 shows a toast only during an active
	 * download, then clears isDownloading so the next press starts over.
	 */
	Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String info = b.getString("downloadmsg");
			int progress = b.getInt("progressnum");
			switch (msg.what) {
			case 0:
				progressBar.setProgress(0);
				progressPercentText.setText("0%");
				break;
			case 1:
				progressBar.setProgress(progress);
				progressPercentText.setText(progress + "%");
				break;
			case 2:
				progressBar.setVisibility(View.GONE);
				progressPercentText.setVisibility(View.GONE);
				updateButton.setText(getResources().getString(
						R.string.zm_install));
				if (isDownloading) {
					VersionUpdateDialogActivity.this.finish();
				}
				break;
			case 3:
				if (isDownloading) {
					AppUtils.showToast(VersionUpdateDialogActivity.this,
							MyApp.getInstance().getResources().getString(
									R.string.downloadfail));
				}
				updateButton.setText(getResources().getString(
						R.string.zm_down_retry));
				isDownloading = false;
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
	  super.onResume();
	  // Paired with onPause so the analytics agent can track this screen's session.
	  MobclickAgent.onResume(this);
	}
    @Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
