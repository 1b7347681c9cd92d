package com.evletix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evletix.activity.LoginActivity;

import marketstub.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Base of the tests that run the app's screens: each test gets its own market server stand-in,
 * named by the market.server setting, and helpers to let background work finish.
 */
public abstract class MarketTest {
	protected MarketServer server;
	protected Application app;

	/**
	 * The app's singletons keep the first test's application and its state; a test starts from a
	 * fresh install, as each launch of the process would.
	 */
	private static final String[] SINGLETONS = { "com.evletix.util.PreferenceHelper",
			"com.evletix.model.PersonInfo", "com.evletix.util.MarketApi", "com.evletix.manager.SoftCache",
			"com.evletix.manager.DownloadManager", "com.evletix.download.FileDao",
			"com.evletix.download.FileOpenHelper", "com.evletix.download.FileLogDao",
			"com.evletix.util.ActivityStack", "com.evletix.util.DeviceInfo", "com.evletix.manager.ImageLoader" };

	@Before
	public void startServer() throws Exception {
		// Every listed class needs a static field named instance. Otherwise setup throws and every
		// test fails.
		for (String name : SINGLETONS) {
			Field field = Class.forName(name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// SoftItem keeps a static cache map. It is cleared so a test never sees items from an
		// earlier one.
		Field items = Class.forName("com.evletix.model.SoftItem").getDeclaredField("cache");
		items.setAccessible(true);
		((java.util.Map<?, ?>) items.get(null)).clear();
		// Port 0 takes a free port, so concurrent servers never clash.
		server = MarketServer.start(0);
		// Set before any screen starts, because the app reads the server address from this
		// property.
		System.setProperty("market.server", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		System.clearProperty("market.server");
		server.stop();
	}

	/** Lets background threads answer and the main looper run their posts, for about millis. */
	public static void settle(long millis) throws InterruptedException {
		// Each round sleeps 50 ms for background threads, then advances the paused main looper 50
		// ms. A call with 1000 gives 20 rounds.
		for (long waited = 0; waited < millis; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The next activity start asked for whose target is the given class, or null. */
	protected Intent nextStarted(Class<? extends Activity> target) {
		Intent next;
		// Drains the queue. Starts queued before the match are consumed and lost to later calls.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	/** Logs in on the login screen, as a user would. */
	protected void login(String account, String password) throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.action_user_login_account)).setText(account);
		((EditText) login.findViewById(R.id.user_login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		settle(1000);
	}

	/** Starts the activity with the intent as the system would, through onResume. */
	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible in that order.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
