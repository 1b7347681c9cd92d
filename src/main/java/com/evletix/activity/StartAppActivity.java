/*
 * Launch screen of the app. On the first run it shows a tips panel whose start button works only
 * once the agreement checkbox is ticked, with a link that opens the agreement panel. After
 * agreeing, or on any later run, showStartup shows the splash image, checks the version and may
 * start the CDN proxy in the background, then after 500 ms opens MainActivity or warns about low
 * storage. Each launch also calls addShortcut, which creates a launcher shortcut only once, and
 * sets up Umeng push 5 s later, tagging the device model until one add succeeds. State is shared
 * through PreferenceHelper keys and through pushAgent, which the delayed push setup assigns and
 * AddTagTask and registerCallback read.
 */
package com.evletix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mato.sdk.proxy.Proxy;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.model.PersonInfo;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.DeviceInfo;
import com.evletix.util.FileManager;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import java.util.List;

public class StartAppActivity extends Activity {
	private ImageView iconView;
	private Button startButton, exitButton;
	private RelativeLayout tipsLayout, agreementLayout;
	private CheckBox agreeCheck;
	/**
	 * Time the splash stays up before the storage check and the move to MainActivity.
	 */
	private final static long SPLASH_DELAY_MS = 500;
	private Dialog dialog;
	private ActivityStack tracker;
	String logTag = "StartAppActivity";
	/**
	 * Assigned only inside initPush's delayed runnable; AddTagTask and registerCallback use it
	 * afterwards.
	 */
	private PushAgent pushAgent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("yumldd", "------StartAppActivity------onCreate()------"
				+ System.currentTimeMillis());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidtostart_layout);
		iconView = (ImageView) findViewById(R.id.starticon);
		startButton = (Button) findViewById(R.id.iv_start_appstore);
		tipsLayout = (RelativeLayout) findViewById(R.id.tips_rl);
		agreementLayout = (RelativeLayout) findViewById(R.id.showagreement_rl);
		tracker = ActivityStack.getInstance(this);
		tracker.register(logTag, this);
		// The first-enter flag picks between the agreement tips and going straight to the splash.
		if (Boolean.valueOf(PreferenceHelper.getInstance(MyApp.getInstance())
				.isFirstEnter())) {
			iconView.setVisibility(View.GONE);
			tipsLayout.setVisibility(View.VISIBLE);
			agreementLayout.setVisibility(View.GONE);
			startButton = (Button) findViewById(R.id.iv_start_appstore);
			tipsLayout = (RelativeLayout) findViewById(R.id.tips_rl);
			agreementLayout = (RelativeLayout) findViewById(R.id.showagreement_rl);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// agreeCheck is assigned further down in onCreate, before any click can reach
					// this listener.
					if (agreeCheck.isChecked()) {
						// The flag is cleared so that the next launch skips the tips and goes
						// straight to showStartup.
						PreferenceHelper.getInstance(MyApp.getInstance())
								.setFirstEnter(false);
						showStartup();
						reportAgreed("1");
					} else {
						AppUtils.showToast(StartAppActivity.this, "请先阅读并同意用户协议");
					}
				}
			});
			exitButton = (Button) findViewById(R.id.guid_exit_btn);
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			TextView mTV2 = (TextView) findViewById(R.id.guide_select_tv2);
			mTV2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			mTV2.setOnClickListener(new AgreementClickListener());
			agreeCheck = (CheckBox) findViewById(R.id.agree_check);
		} else {
			showStartup();
		}
		// These run on every launch in both branches; addShortcut itself acts only the first time.
		addShortcut();
		// 注册push
		initPush();
	}

	/**
	 * 退出开机画面，打开应用首页
	 */
	public void openMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 显示开机画面,连接MatoServer
	 */
	public void showStartup() {
		// Switches from the tips or agreement panel to the splash image.
		iconView.setVisibility(View.VISIBLE);
		tipsLayout.setVisibility(View.GONE);
		agreementLayout.setVisibility(View.GONE);

		// 加载本地存储的开机画面
		if (AppUtils.fileExists("/data/data/com.evletix/files/startup")) {
			Drawable drawable = Drawable
					.createFromPath("/data/data/com.evletix/files/startup");
			if (drawable != null) {
				iconView.setBackgroundDrawable(drawable);
			} else {
				iconView.setBackgroundResource(R.drawable.startup);
			}
		} else {
			iconView.setBackgroundResource(R.drawable.startup);
		}

		PersonInfo.loadInstance();

		new Thread() {
			@Override
			public void run() {
				try {
					// The version check runs on this worker thread. The proxy is then started on
					// the main handler, and only when the "cdnsdkused" preference equals "1". An
					// exception is printed and does not stop the splash timer below.
					MarketApi.checkVersion(StartAppActivity.this, "0");
					MyApp.getInstance().mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if ("1".equals(PreferenceHelper.getInstance(
									MyApp.getInstance())
									.getValueWithDefault("cdnsdkused",
											MyApp.getInstance()))) {
								Proxy.supportWebview(MyApp.getInstance());
								Proxy.start(MyApp.getInstance());
								Logger.logDebug("yuml",
										"*************cdnsdkused*************");
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		// 延时直接进入市场,存储空间不足时提示
		MyApp.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppUtils.hasEnoughStorage()) {
					openMain();
				} else {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							StartAppActivity.this);
					dialogBuilder.setTitle(R.string.warm_prompt);
					dialogBuilder.setMessage("空间不足,请释放一些存储空间并重试");
					dialogBuilder.setPositiveButton(R.string.start_mang_app,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_MAIN);
									intent.setClassName("com.android.settings",
											"com.android.settings.ManageApplications");
									StartAppActivity.this
											.startActivity(intent);
									finish();
								}
							});
					dialogBuilder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					// The dialog cannot be dismissed by touch or cancel, and the key listener
					// swallows back and search, so only its two buttons close it.
					dialogBuilder.setCancelable(false);
					Dialog dialog = dialogBuilder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									|| keyCode == KeyEvent.KEYCODE_BACK) {
								return true;
							} else {
								return false;
							}
						}
					});
				}
			}
		}, SPLASH_DELAY_MS);
	}

	/**
	 * Runs only while "App_isfirstin" is empty. The key is marked before the shortcut check, so a
	 * later launch never tries again, even if the broadcast made no shortcut.
	 */
	public void addShortcut() {
		if ("".equals(PreferenceHelper.getInstance(MyApp.getInstance())
				.getValue("App_isfirstin"))) {
			PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
					"App_isfirstin", "haveDone");
			if (!hasShortcut(this, getString(R.string.app_name))) {
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				// 快捷方式名称
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						getString(R.string.app_name));
				// Asks the launcher not to create a second shortcut with the same name.
				shortcut.putExtra("duplicate", false); // 不允许重复创建
				Parcelable icon = Intent.ShortcutIconResource.fromContext(
						this, R.drawable.ic_launcher);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
				// The shortcut launches this splash activity.
				Intent intent = new Intent(this, StartAppActivity.class);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				sendBroadcast(shortcut);
			}
		}
	}

	/**
	 * 检查是否已经添加快捷方式
	 * 
	 * @param context
	 * @param name
	 *            快捷方式名
	 * @return
	 */
	public boolean hasShortcut(Activity context, String name) {
		// Queries the favorites table of the launcher provider that is found by its settings
		// permission. It returns true only when at least one row is titled with the trimmed app
		// name, and it closes the cursor on both paths.
		boolean result = false;
		String uriStr = "content://"
				+ findLauncherAuthority(
						context,
						"com.android.launcher.permission.READ_SETTINGS")
				+ "/favorites?notify=true";
		Uri CONTENT_URI = Uri.parse(uriStr);
		final String AUTHORITY_QUERY = getString(R.string.app_name).trim();
		final Cursor c = context.getContentResolver().query(CONTENT_URI,
				new String[] { "title", "iconResource" }, "title=?",
				new String[] { AUTHORITY_QUERY }, null);
		if (c != null && c.moveToFirst()) {
			c.close();
			result = true;
		} else if (c != null) {
			c.close();
		}
		return result;
	}

	/**
	 * find the Authority from the permission text.
	 * 
	 * @param context
	 *            a context.
	 * @param permission
	 *            the permission to look for.
	 * @return the Authority or null if not present or no GET_PROVIDERS flag.
	 */
	@SuppressWarnings("deprecation")
	private String findLauncherAuthority(final Context context,
			final String permission) {
		// Scans every installed package's providers and returns the authority of the first one
		// whose read or write permission equals the given string, or null if none match. For
		// example, a provider with readPermission "com.android.launcher.permission.READ_SETTINGS"
		// and authority "x.settings" yields "x.settings".
		String ret = null;
		if (permission != null) {
			List<PackageInfo> packInfos = context.getPackageManager()
					.getInstalledPackages(PackageManager.GET_PROVIDERS);

			if (packInfos != null) {
				for (final PackageInfo info : packInfos) {
					final ProviderInfo[] providers = info.providers;
					if (providers != null) {
						for (final ProviderInfo provider : providers) {
							if (permission.equals(provider.readPermission)) {
								return provider.authority;
							}
							if (permission.equals(provider.writePermission)) {
								return provider.authority;
							}
						}
					}
				}
			}
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the user cannot leave the splash or the tips this way; the exit
		// button calls finish instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Balances the register call in onCreate.
		tracker.unregister(logTag);
		super.onDestroy();
	}

	/**
	 * Sends "1" for agreed or "0" for declined on a worker thread; a failure is only printed.
	 */
	private void reportAgreed(final String isAgree) {
		new Thread() {
			@Override
			public void run() {
				try {
					MarketApi.getInstance(MyApp.getInstance()).reportAgreementCount(MyApp.getInstance(), isAgree);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	class AgreementClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Replaces the tips with the full agreement panel and attaches its two buttons on each
			// click of the link.
			tipsLayout.setVisibility(View.GONE);
			agreementLayout.setVisibility(View.VISIBLE);
			Button agreeButton = (Button) findViewById(R.id.agree_deal_btn);
			Button cancelButton = (Button) findViewById(R.id.cancel_btn);
			agreeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Agreeing here ticks the checkbox and has the same effect as the start
					// button: it clears the first-enter flag, shows the splash and reports "1".
					agreeCheck.setChecked(true);
					PreferenceHelper.getInstance(MyApp.getInstance())
							.setFirstEnter(false);
					agreementLayout.setVisibility(View.GONE);
					tipsLayout.setVisibility(View.VISIBLE);
					showStartup();
					reportAgreed("1");
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining returns to the tips without clearing the flag, so the agreement is
					// shown again on the next launch.
					agreementLayout.setVisibility(View.GONE);
					tipsLayout.setVisibility(View.VISIBLE);
					reportAgreed("0");
				}
			});
		}
	}

	public void initPush() {
		// The thread only posts a delayed runnable; the push setup itself runs on the main handler
		// 5000 ms later.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyApp.getInstance().mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pushAgent = PushAgent.getInstance(StartAppActivity.this);
						pushAgent.onAppStart();
						pushAgent.enable(registerCallback);
						if (pushAgent.isEnabled()) {
							Logger.logDebug("umpush", "umpush开启了");
						}
						Logger.logDebug("umpush", "device_token " + UmengRegistrar
								.getRegistrationId(StartAppActivity.this));
						String isAdded = PreferenceHelper.getInstance(
								MyApp.getInstance()).getValue("ISADDED");
						Logger.logDebug("umpush_isaddedtag", isAdded);
						// The model is added as a push tag only while "ISADDED" is empty;
						// handleResult sets it to "ok" after a successful add, which stops later
						// attempts.
						if ("".equals(isAdded)) {
							String tagString = DeviceInfo.peekInstance()
									.getModel();
							if (!"".equals(tagString)) {
								new AddTagTask(tagString).execute();
							}
						}
					}
				}, 5000);
			}
		}).start();
	}

	/**
	 * Splits the comma-separated tag, so "a,b" becomes two tags. addTags runs off the main thread
	 * through doInBackground, and onPostExecute hands its string result to handleResult on the
	 * main thread.
	 */
	class AddTagTask extends AsyncTask<Void, Void, String> {
		String[] tags;
		String tag;

		public AddTagTask(String tag) {
			this.tag = tag;
			tags = tag.split(",");
		}

		protected String addTags(Void... params) {
			String result = null;
			try {
				com.umeng.message.tag.TagManager.Result r = pushAgent
						.getTagManager().add(tags);
				Logger.logDebug("startappact_addtag", r.toString());
				result = r.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// 处理添加返回结果
			handleResult(result);
		}

		protected void handleResult(String result) {
			// Success is judged by the result's string form containing "ok"; a null result from an
			// exception leaves the preference empty, so the next launch tries again.
			if (result != null && result.contains("ok")) {
				PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
						"ISADDED", "ok");
				Logger.logDebug("addtag", result);
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			return addTags(params);
		}

	}

	/**
	 * Once push registration finishes, writes the enabled flag, the registration flag and the
	 * device token to a log file and to the debug log.
	 */
	public IUmengRegisterCallback registerCallback = new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String s) {
			String log = String.format(
					"enabled:%s  isRegistered:%s  DeviceToken:%s",
					pushAgent.isEnabled(), pushAgent.isRegistered(),
					pushAgent.getRegistrationId());
			FileManager.writeLog("umgbgb", log);
			Logger.logDebug("gbumpush", log);
		}
	};
}
