/*
 * Covers topic screens, the landing lists that ads open by jump type, the main screen's ad
 * overlay, and a channel row whose picture loads from a slow server. SCREENS maps each jump type
 * to the activity a click must start. opened makes the click through AppUtils from the host
 * activity, records the type in jumpTypes, and returns the intent only for list-type targets. The
 * ad test then opens one screen for each distinct kind of those intents. host and jumpTypes are
 * instance fields filled only by the ad test, and the image test runs its own local HTTP server to
 * show that a row is built before its picture arrives.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.adapter.FindListAdapter;
import com.evletix.model.AppItem;
import com.evletix.model.AppInfo;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import com.sun.net.httpserver.HttpServer;

import marketstub.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Topics, the ad landing lists that ads open by their jump type, and the main screen's ad overlay. */
@RunWith(RobolectricTestRunner.class)
public class TopicAndAdTest extends MarketTest {

	/**
	 * Jump type 4 has no entry here, because opened checks it as an ACTION_VIEW of a news page
	 * before looking in this map. Types 2, 6, 9 and 10 all land on AdSoftListActivity.
	 */
	private static final Map<String, Class<? extends Activity>> SCREENS = new HashMap<String, Class<? extends Activity>>();
	static {
		SCREENS.put("1", SoftInfoActivity.class);
		SCREENS.put("2", AdSoftListActivity.class);
		SCREENS.put("3", SpecificSortActivity.class);
		SCREENS.put("5", WebviewToShowActivity.class);
		SCREENS.put("6", AdSoftListActivity.class);
		SCREENS.put("7", AdWallpagerListActivity.class);
		SCREENS.put("8", SortDetailOnAdActivity.class);
		SCREENS.put("9", AdSoftListActivity.class);
		SCREENS.put("10", AdSoftListActivity.class);
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		T screen = launch(type, intent);
		settle(800);
		return screen;
	}

	@Test
	public void topicListOpensATopicWithItsHeaderMemoAndApps() throws Exception {
		Intent topics = new Intent(app, SpecialActivity.class).putExtra("titleName", "精选专题")
				.putExtra("enterType", "F2-1").putExtra("content", "");
		SpecialActivity list = open(SpecialActivity.class, topics);
		ListView rows = (ListView) list.findViewById(R.id.mainlist_lv);
		// The topic list has four rows, and clicking the first opens that topic's detail screen.
		assertEquals(4, list.adapter.getCount());
		assertNotNull(RecreationTest.withText(rows, "效率神器"));

		rows.getChildAt(0).performClick();
		SpecificSortActivity topic = open(SpecificSortActivity.class, nextStarted(SpecificSortActivity.class));
		assertEquals("暑期必玩游戏", ((TextView) topic.findViewById(R.id.title_search_titleTv)).getText().toString());
		ListView apps = (ListView) topic.findViewById(R.id.new_lv);
		// The topic screen adds one header view, holding the memo text and the banner, above five
		// apps.
		assertEquals(1, apps.getHeaderViewsCount());
		assertEquals(5, topic.adapter.getCount());
		assertNotNull(RecreationTest.withText(apps, "御剑江湖"));
		assertEquals("假期里最值得玩的几款游戏。", ((TextView) apps.findViewById(R.id.specical_detail)).getText().toString());
		ImageView head = (ImageView) apps.findViewById(R.id.specical_head_img);
		assertTrue(head.isShown());
		// The banner's tag holds its image url. Only the path end is compared, because the host
		// comes from the server's base url.
		assertTrue(String.valueOf(head.getTag()).endsWith("/files/img/banner/special3001.png"));
	}

	@Test
	public void adsOfEveryJumpTypeOpenTheirScreensAndTheListsShowTheirApps() throws Exception {
		MarketApi api = MarketApi.getInstance(app);
		// openAd and openMallAd start activities from host, so it has to be set before opened
		// runs. The starts are then read from the application shadow.
		host = Robolectric.setupActivity(Activity.class);
		List<Intent> lists = new ArrayList<Intent>();
		// Ads come from two sources: the ad positions A1001 and A1002, and modules 1001, 1002 and
		// 1101 of mall pages 32 and 33. A module missing from a page adds nothing.
		for (List<AppInfo> ads : api.getAdvertiseList(app, Arrays.asList("A1001", "A1002")).values()) {
			for (AppInfo ad : ads) {
				lists.add(opened(ad, false));
			}
		}
		for (String page : new String[] { "32", "33" }) {
			Map<String, List> modules = api.getPageModuleData(app, "7", page, 0, 10);
			for (String module : new String[] { "1001", "1002", "1101" }) {
				for (Object ad : modules.containsKey(module) ? modules.get(module) : new ArrayList<Object>()) {
					lists.add(opened((AppInfo) ad, true));
				}
			}
		}
		// TreeSet sorts strings lexicographically, so "10" falls between "1" and "2". All ten
		// types, 1 through 10, must have been clicked.
		assertEquals("[1, 10, 2, 3, 4, 5, 6, 7, 8, 9]", jumpTypes.toString());

		// each kind of landing list once: by ad source, category, wallpapers, template groups, tag search
		lists.add(new Intent(app, AdSoftListActivity.class).putExtra("listtype", "SOFTINFO")
				.putExtra("cateName", "跑酷").putExtra("titleName", "跑酷"));
		List<String> shown = new ArrayList<String>();
		for (Intent intent : lists) {
			// kind joins the class name, the listtype and whether entermarkettype is present.
			// Intents to the same screen that differ in either extra therefore count as different
			// lists, and null intents are skipped.
			String kind = intent == null ? null : intent.getComponent().getClassName() + intent.getStringExtra("listtype")
					+ (intent.getStringExtra("entermarkettype") != null);
			if (kind != null && !shown.contains(kind)) {
				shown.add(kind);
				BaseSoftActivity screen = (BaseSoftActivity) open(
						(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				ListView list = (ListView) screen.findViewById(R.id.new_lv);
				// Each distinct kind is opened once, and its list must be shown with more than one
				// item. The intent's uri is the failure message.
				assertTrue(intent.toUri(0), list.isShown() && list.getAdapter().getCount() > 1);
			}
		}
		// There must be exactly nine distinct kinds, counting the tag search list built by hand
		// above.
		assertEquals(9, shown.size());
	}

	@Test
	public void adListStartedWithoutExtrasShowsItsFailureLayoutWithRefresh() throws Exception {
		AdSoftListActivity list = open(AdSoftListActivity.class, new Intent(app, AdSoftListActivity.class));
		View fail = list.findViewById(R.id.faillay);
		assertTrue(fail.isShown());
		// Without extras the list shows its failure layout with the loading layout gone. Refresh
		// turns loading on at once, and after settling the failure layout is back.
		assertEquals(View.GONE, list.findViewById(R.id.loadinglay).getVisibility());
		assertEquals("获取数据失败，请稍后重试", ((TextView) list.findViewById(R.id.net_err_text)).getText().toString());
		TextView refresh = (TextView) list.findViewById(R.id.net_err_button);
		assertEquals("刷新", refresh.getText().toString());
		refresh.performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.loadinglay).getVisibility());
		settle(800);
		assertTrue(fail.isShown());
	}

	/**
	 * The activity that opened starts ads from. It is set by the ad test alone.
	 */
	private Activity host;
	/**
	 * Every jump type that opened has seen, kept sorted for the string check.
	 */
	private Set<String> jumpTypes = new TreeSet<String>();

	/** Opens the ad as a click does; returns the landing list it started, or null for another screen. */
	private Intent opened(AppInfo ad, boolean mall) {
		// Mall ads go through openMallAd with page arguments 7 and 32 and source SY, and other ads
		// through openAd with A1.
		if (mall) {
			AppUtils.openMallAd(host, ad, 0, "7", "32", "SY");
		} else {
			AppUtils.openAd(host, ad, 0, "A1");
		}
		// This pops one start from the application shadow's queue, so each call of opened must
		// consume exactly one started activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		String type = ad.getJumpType();
		jumpTypes.add(type);
		if ("4".equals(type)) {
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertTrue(started.getDataString().startsWith(server.getBaseUrl() + "page/news/"));
			return null;
		}
		assertEquals(type, SCREENS.get(type).getName(), started.getComponent().getClassName());
		// Only these five types land on a list and are returned for opening. The assert message
		// above names the jump type when the started class is wrong.
		return Arrays.asList("2", "6", "7", "9", "10").contains(type) ? started : null;
	}

	@Test
	public void mainAdOverlayShowsAndOnceClosedStaysAwayForTheDay() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle(4000);
		View overlay = main.findViewById(R.id.rl_ad);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		main.findViewById(R.id.pkad_close).performClick();
		// Closing the overlay hides it at once, and a later launch keeps it hidden.
		assertEquals(View.GONE, overlay.getVisibility());

		MainActivity later = launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle(4000);
		assertEquals(View.GONE, later.findViewById(R.id.rl_ad).getVisibility());

		// With an older close time stored in ISCLOSEAD_DATE, the next launch shows the overlay
		// again.
		PreferenceHelper.getInstance(app).putValue("ISCLOSEAD_DATE", "20000101235959");
		MainActivity nextDay = launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle(4000);
		assertEquals(View.VISIBLE, nextDay.findViewById(R.id.rl_ad).getVisibility());
		nextDay.findViewById(R.id.pkad_img).performClick();
		Intent page = nextStarted(WebviewToShowActivity.class);
		assertEquals("1", page.getStringExtra("showtitle"));
		// Clicking the overlay image opens activity page 3302 in the web screen with showtitle
		// "1".
		assertEquals(server.getBaseUrl() + "page/activity/3302.html", page.getStringExtra("showurl"));
	}

	@Test
	public void aChannelRowShowsItsTextAtOnceAndItsPictureOnceItIsIn() throws Exception {
		byte[] png = MarketServer.class.getResourceAsStream("/marketstub/pic.png").readAllBytes();
		// Port 0 lets the OS choose a free port, which is read back through getAddress. Every
		// request sleeps 3000 ms before it answers with the png.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		slow.start();
		try {
			AppItem channel = new AppItem();
			// The channel's url field holds HTML: bold text followed by an img tag that points at
			// the slow server.
			channel.setUrl("<b>碎片时间</b>也能玩<img src=\"http://127.0.0.1:" + slow.getAddress().getPort() + "/pic.png\">");
			Activity screen = Robolectric.setupActivity(Activity.class);
			long start = System.currentTimeMillis();
			View row = new FindListAdapter(screen, new ArrayList<AppItem>(List.of(channel)), "13", "F2-3")
					.getView(0, null, new ListView(screen));
			// getView must return in under 2000 ms although the image takes 3000 ms, so the row is
			// built before the picture arrives.
			assertTrue(System.currentTimeMillis() - start < 2000);
			TextView text = (TextView) row.findViewById(R.id.specical_onetitle);
			// The markup is stripped, so the plain text comes first and startsWith is enough. The
			// assert message shows the actual text.
			assertTrue(text.getText().toString(), text.getText().toString().startsWith("碎片时间也能玩"));

			// After 5000 ms the text holds exactly one ImageSpan, and its drawable carries a
			// decoded bitmap.
			settle(5000);
			ImageSpan[] pictures = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
			assertEquals(1, pictures.length);
			assertNotNull(((BitmapDrawable) pictures[0].getDrawable()).getBitmap());
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges, and runs even when
			// an assertion fails.
			slow.stop(0);
		}
	}
}
