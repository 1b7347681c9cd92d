/*
 * Drives the entertainment tab and its PK screens under Robolectric against the stub market server
 * from MarketTest, checking what the views show and which screens clicks start. openTab launches
 * and settles the tab before returning, so callers can read the feed adapter and the PK header at
 * once. openEntry finds a feed entry by the type string its SoftDetail keeps in getUpdateTime,
 * clicks the matching half of its row and returns the intent nextStarted gives back. The vote test
 * depends on call order: its second and third launches see the count, and the CLICKEDPKS
 * preference, that the first vote left behind. installSharingApp and withText are static and
 * package-visible, so the other screen tests reuse them.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.adapter.YuleAdapter;
import com.evletix.model.SoftDetail;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

/** The entertainment tab: its feed rows, the PK header, the PK ranking and the PK request. */
@RunWith(RobolectricTestRunner.class)
public class RecreationTest extends MarketTest {

	/**
	 * Each call launches a new instance, and later calls in the same test read whatever server and
	 * preference state earlier calls left.
	 */
	private RecreationActivity openTab() throws Exception {
		RecreationActivity tab = launch(RecreationActivity.class, new Intent(app, RecreationActivity.class));
		// Settling for 2000 ms before returning lets callers read the adapter rows and header
		// texts straight away.
		settle(2000);
		return tab;
	}

	/** A chat app on the device that takes shared text, so the system share sheet has a target. */
	static void installSharingApp(android.content.Context context) {
		// Robolectric's package manager resolves no intents unless they are registered, so without
		// this ResolveInfo for ACTION_SEND of text/plain the share has no target. The share test
		// later checks that the chooser's inner intent is pinned to this package.
		ResolveInfo sharer = new ResolveInfo();
		sharer.activityInfo = new ActivityInfo();
		sharer.activityInfo.packageName = "com.example.chat";
		sharer.activityInfo.name = "com.example.chat.Share";
		shadowOf(context.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
	}

	/** The visible view under root that shows text, or null. */
	static View withText(View root, String text) {
		// The search is depth-first in child order, and the first match wins. isShown needs the
		// view and all its ancestors to be visible, so hidden copies of the same text are skipped.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return root;
		}
		// A non-TextView leaf, or a group with no match below it, falls through to null.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the half (R.id.yule_item1 or yule_item2) of the feed row that shows the entry of this type. */
	private Intent openEntry(RecreationActivity tab, String type, Class<? extends android.app.Activity> screen) {
		// The entry type sits in the SoftDetail's updateTime field, for example "F2-2". The scan
		// goes row by row, then half by half.
		YuleAdapter feed = (YuleAdapter) tab.adapter;
		ListView list = (ListView) tab.findViewById(R.id.mainlist_lv);
		for (int row = 0; row < feed.getCount(); row++) {
			for (int half = 0; half < feed.getItemAt(row).getItems().size(); half++) {
				if (type.equals(feed.getItemAt(row).getItems().get(half).getUpdateTime())) {
					// The row is built fresh from the adapter rather than taken from the
					// ListView's children, so the click works even for rows that are not laid out.
					// Half 0 maps to yule_item1, and any other index maps to yule_item2.
					View view = feed.getView(row, null, list);
					view.findViewById(half == 0 ? R.id.yule_item1 : R.id.yule_item2).performClick();
					return nextStarted(screen);
				}
			}
		}
		// No click happens when no entry has that type, so a caller that reads extras from the
		// result gets a NullPointerException.
		return null;
	}

	@Test
	public void feedShowsEveryKindOfEntryAndEachOpensItsScreen() throws Exception {
		RecreationActivity tab = openTab();
		YuleAdapter feed = (YuleAdapter) tab.adapter;
		Set<String> kinds = new TreeSet<String>();
		for (int row = 0; row < feed.getCount(); row++) {
			for (SoftDetail entry : feed.getItemAt(row).getItems()) {
				// Only the first two characters are kept, so "F2-1" and "F2-2" both count as F2.
				// The TreeSet sorts the kinds, which keeps the string compared below independent
				// of feed order.
				kinds.add(entry.getUpdateTime().substring(0, 2));
			}
		}
		assertEquals("[F1, F2, F3, F4, F5, F6, F7, F8]", kinds.toString());
		ListView list = (ListView) tab.findViewById(R.id.mainlist_lv);
		assertNotNull(withText(list, "御剑江湖"));

		// Each opened entry is checked by one extra of the intent it started: the parcelled
		// SoftItem's name, the enterType, the content id, or the title.
		assertEquals("御剑江湖", openEntry(tab, "F1-1", SoftInfoActivity.class).getExtras()
				.<com.evletix.model.SoftItem>getParcelable("softItem").getAppName());
		assertEquals("F2-1", openEntry(tab, "F2-1", SpecialActivity.class).getStringExtra("enterType"));
		assertEquals("3003", openEntry(tab, "F2-2", SpecificSortActivity.class).getStringExtra("content"));
		assertEquals("精美壁纸", openEntry(tab, "F7-1", WallpagerSortActivity.class).getStringExtra("titleName"));
		Intent news = openEntry(tab, "F6-1", WebviewToShowActivity.class);
		// Only the prefix is compared, so anything after the news page path does not affect the
		// check.
		assertTrue(news.getStringExtra("showurl").startsWith(server.getBaseUrl() + "page/news/6004.html"));
	}

	@Test
	public void voteRaisesTheCountOnceAndTheVotedPkStaysLocked() throws Exception {
		RecreationActivity tab = openTab();
		View header = tab.findViewById(R.id.ll_PK);
		TextView count = (TextView) header.findViewById(R.id.title_two);
		// The left bar's text and its drawable level agree. 57% becomes level 5700 on the 0 to
		// 10000 scale that Android drawable levels use.
		assertEquals("224人参与", count.getText().toString());
		assertFalse(header.findViewById(R.id.pktwo_name_mallname_one).isShown());
		View leftBar = header.findViewById(R.id.pkpercent);
		assertEquals("57%", ((TextView) leftBar.findViewById(R.id.percentTv)).getText().toString());
		ImageView bar = (ImageView) leftBar.findViewById(R.id.percentIv_yellow);
		assertTrue(bar.isShown());
		assertEquals(5700, bar.getDrawable().getLevel());

		// The support button is the plusiv inside pktwo_plusone_one, the first side's plus-one
		// block.
		View support = header.findViewById(R.id.pktwo_plusone_one).findViewById(R.id.plusiv);
		support.performClick();
		settle(1500);
		// One click raises the count by exactly one, from 224 to 225, and makes the button
		// unclickable.
		assertEquals("225人参与", count.getText().toString());
		assertFalse(support.isClickable());

		// A fresh launch reads back 225, and the other side's button (pktwo_plusone_two) is
		// unclickable too. So once either side has a vote, the whole PK stays locked.
		RecreationActivity again = openTab();
		View header2 = again.findViewById(R.id.ll_PK);
		assertEquals("225人参与", ((TextView) header2.findViewById(R.id.title_two)).getText().toString());
		assertFalse(header2.findViewById(R.id.pktwo_plusone_two).findViewById(R.id.plusiv).isClickable());

		// The server keeps one vote per device: with the local record gone, a new vote is refused.
		PreferenceHelper.getInstance(app).putValue("CLICKEDPKS", "");
		RecreationActivity third = openTab();
		third.findViewById(R.id.ll_PK).findViewById(R.id.pktwo_plusone_two).findViewById(R.id.plusiv).performClick();
		settle(1500);
		// The refused vote shows this toast and leaves the count at 225.
		assertEquals("点赞异常", ShadowToast.getTextOfLatestToast());
		assertEquals("225人参与", ((TextView) third.findViewById(R.id.title_two)).getText().toString());
	}

	@Test
	public void headerStepsToTheNextPkSharesItAndOpensItsPages() throws Exception {
		installSharingApp(app);
		MarketApi.checkVersion(app, "0");
		RecreationActivity tab = openTab();
		View header = tab.findViewById(R.id.ll_PK);
		// The step button is found by its text, not by an id. After settling, title_one shows the
		// next PK's title.
		withText(header, "换一个").performClick();
		settle(300);
		assertEquals("仙侠对决", ((TextView) header.findViewById(R.id.title_one)).getText().toString());

		header.findViewById(R.id.pk_sharetv).performClick();
		// getNextStartedActivity pops the application shadow's queue, so the chooser has to be
		// read before anything else starts. Its EXTRA_INTENT holds the send intent.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.chat", shared.getPackage());
		// The shared text is the PK title, one space, then the share page url with pkid 7002.
		assertEquals("仙侠对决 " + server.getBaseUrl() + "page/share/pk2.html?pkid=7002",
				shared.getStringExtra(Intent.EXTRA_TEXT));
		// The share is counted only after this pause and resume, and then exactly once, under P2.
		tab.onPause();
		tab.onResume();
		settle(500);
		assertEquals(1, server.reportCount("P2"));

		// pk_showtwoil opens PK 7002's review page in the web screen with its own title. The
		// button labelled with the ranking text opens PkBangActivity.
		header.findViewById(R.id.pk_showtwoil).performClick();
		Intent review = nextStarted(WebviewToShowActivity.class);
		assertEquals(server.getBaseUrl() + "page/pk/7002.html", review.getStringExtra("showurl"));
		assertEquals("麻辣点评", review.getStringExtra("titlename"));
		withText(header, "PK榜").performClick();
		assertNotNull(nextStarted(PkBangActivity.class));
	}

	@Test
	public void rankingListsThePksAndItsRequestPanelSlidesAway() throws Exception {
		PkBangActivity bang = launch(PkBangActivity.class, new Intent(app, PkBangActivity.class));
		settle(1500);
		ListView list = (ListView) bang.findViewById(R.id.new_lv);
		// The ranking shows four PKs. Clicking the download button of a freshly built first row is
		// recorded once by the server as queryDown.
		assertEquals(4, bang.adapter.getCount());
		assertNotNull(withText(list, "音乐播放器之争"));
		View row = bang.adapter.getView(0, null, list);
		row.findViewById(R.id.downbtn_one).performClick();
		settle(1000);
		assertEquals(1, server.reportCount("queryDown"));

		View panel = bang.findViewById(R.id.requestpk);
		assertTrue(panel.isShown());
		// Both events share the down time t. The first move goes 20 px up (y 400 to 380) with 2 px
		// of sideways drift, and the panel ends up GONE. The later move back to y 400, 900 ms
		// after the down, makes it VISIBLE again.
		long t = android.os.SystemClock.uptimeMillis();
		bang.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		bang.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 102, 380, 0));
		settle(600);
		assertEquals(View.GONE, panel.getVisibility());
		bang.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, 102, 400, 0));
		settle(600);
		assertEquals(View.VISIBLE, panel.getVisibility());

		bang.findViewById(R.id.tv_startpk).performClick();
		assertNotNull(nextStarted(StartPkActivity.class));
	}

	/** The live timer threads that rotate the PK rows' tag texts (and any other java.util.Timer). */
	private static long tickers() {
		// Counts every live thread whose name starts with Timer-, which is how java.util.Timer
		// names its threads by default. Timers from elsewhere in the JVM count too, so tests
		// compare before and after rather than absolute numbers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void theRankingsTagTickersStopOnceItIsClosed() throws Exception {
		long before = tickers();
		ActivityController<PkBangActivity> bang =
				Robolectric.buildActivity(PkBangActivity.class, new Intent(app, PkBangActivity.class)).setup();
		settle(1500);
		// setup runs the lifecycle through resume, and once the rankings load, at least one more
		// Timer thread is alive.
		assertTrue(tickers() > before);

		bang.pause().stop().destroy();
		// Timer threads may end some time after the screen is destroyed. The loop polls in 100 ms
		// steps for up to 7000 ms, and the assert fails only if the count never falls back to its
		// starting value.
		for (int waited = 0; waited < 7000 && tickers() > before; waited += 100) {
			settle(100);
		}
		assertTrue(tickers() <= before);
	}

	@Test
	public void pkRequestWithAnEmptyFieldSendsNothing() throws Exception {
		StartPkActivity request = launch(StartPkActivity.class, new Intent(app, StartPkActivity.class));
		View submit = request.findViewById(R.id.tv_submit);
		// Validation goes in order: contact first, then content. Each empty field gets its own
		// toast, and pkFeedBack stays at 0 until both are filled.
		submit.performClick();
		settle(300);
		assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) request.findViewById(R.id.et_contactway)).setText("13800138000");
		submit.performClick();
		settle(300);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.reportCount("pkFeedBack"));

		((EditText) request.findViewById(R.id.et_whichone_to_join)).setText("天气通");
		submit.performClick();
		settle(1000);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.reportCount("pkFeedBack"));
		// A successful submission shows the success toast and finishes the screen.
		assertTrue(request.isFinishing());
	}
}
