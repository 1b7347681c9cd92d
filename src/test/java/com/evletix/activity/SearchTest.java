/*
 * Tests the search screen. open() clears the static MarketApi.PENDING_URLS and launches the screen
 * either with keyword and markettype extras or with none. Text is typed into the static
 * SearchActivity.searchEditText, which drives suggestions, the history list and the searches.
 * Searches run through the search button or the IME search action. Results are checked through the
 * lists on screen, the ";"-joined search history in PreferenceHelper, PENDING_URLS and the
 * server's bigSearch report count.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.model.SoftItem;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search: the hot and new grid, suggestions, the history in preferences, results and the empty state. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends MarketTest {

	/** Opens the screen as MainActivity does (keyword = the hint shown, markettype), or as a title bar does (no extras). */
	private SearchActivity open(String hint) throws Exception {
		// PENDING_URLS is static and so outlives each test; clearing it first lets later
		// assertions compare it with an exact list.
		MarketApi.PENDING_URLS.clear();
		Intent intent = new Intent(app, SearchActivity.class);
		if (hint != null) {
			intent.putExtra("keyword", hint).putExtra("markettype", "200");
		}
		SearchActivity search = launch(SearchActivity.class, intent);
		settle(1500);
		return search;
	}

	/**
	 * Lists adapter items by name. A SoftItem gives its app name, any other non-null item is cast
	 * to String, and null items are skipped. An item that is neither a SoftItem nor a String
	 * throws ClassCastException.
	 */
	private static List<String> shown(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null) {
				texts.add(item instanceof SoftItem ? ((SoftItem) item).getAppName() : (String) item);
			}
		}
		return texts;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsHotAndNewAppsAndTypingShowsSuggestionsThatSearchWhenTapped() throws Exception {
		// Grid row 0 shows 好看视频 in its first cell and 极速跑酷王 in its fifth. Tapping the first cell
		// opens that app's info screen.
		SearchActivity search = open(null);
		ListView grid = (ListView) search.findViewById(R.id.search_default_lv);
		assertEquals("好看视频", text(grid.getChildAt(0), R.id.search_tv1));
		assertEquals("极速跑酷王", text(grid.getChildAt(0), R.id.search_tv5));
		grid.getChildAt(0).findViewById(R.id.search_tv1).performClick();
		assertEquals("好看视频", ((SoftItem) nextStarted(SoftInfoActivity.class).getParcelableExtra("softItem")).getAppName());

		// Typing "音" replaces the grid with a suggestions list holding "音乐" and "悦听音乐".
		SearchActivity.searchEditText.setText("音");
		settle(1500);
		ListView suggestions = (ListView) search.findViewById(R.id.search_history_lv);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(Arrays.asList("音乐", "悦听音乐"), shown(suggestions));

		// Tapping the second suggestion puts it in the edit text and searches for it. The result
		// list holds only 悦听音乐.
		suggestions.getChildAt(1).performClick();
		settle(2000);
		assertEquals("悦听音乐", SearchActivity.searchEditText.getText().toString());
		assertEquals(Arrays.asList("悦听音乐"), shown((ListView) search.findViewById(R.id.new_lv)));
	}

	@Test
	public void searchingListsTheMatchingAppsAndKeepsTheKeywordInTheHistory() throws Exception {
		// The hint "手" is passed as the keyword extra. Pressing search with the box left as it is
		// searches for the hint, which then appears in the edit text.
		SearchActivity search = open("手");
		search.findViewById(R.id.search_btn).performClick();
		settle(2000);
		assertEquals("手", SearchActivity.searchEditText.getText().toString());
		ListView results = (ListView) search.findViewById(R.id.new_lv);
		assertEquals(Arrays.asList("手机清理大师", "手电筒", "比价助手"), shown(results));
		// Three matches; row 1's button reads "下载", and tapping the row opens 手电筒's info screen.
		assertEquals("下载", text(results.getChildAt(1), R.id.new_pog_btn));
		results.getChildAt(1).performClick();
		assertEquals("手电筒", ((SoftItem) nextStarted(SoftInfoActivity.class).getExtras().getParcelable("softItem")).getAppName());

		// One search leaves PENDING_URLS as ["手"] and the stored history as ";手", plus one
		// bigSearch report.
		assertEquals(Arrays.asList("手"), MarketApi.PENDING_URLS);
		assertEquals(";手", PreferenceHelper.getInstance(app).getSearchHistory());
		assertEquals(1, server.reportCount("bigSearch"));
	}

	@Test
	public void clearingTheHistoryEmptiesItAndItsStore() throws Exception {
		// Two keywords are stored beforehand, and the history shows them in the order they were
		// added.
		PreferenceHelper.getInstance(app).addSearchHistory("音乐");
		PreferenceHelper.getInstance(app).addSearchHistory("公交");
		SearchActivity search = open(null);
		// A keyword with no suggestion shows the history instead, with its clear footer.
		SearchActivity.searchEditText.setText("zz");
		settle(1500);
		ListView history = (ListView) search.findViewById(R.id.search_history_lv);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(Arrays.asList("音乐", "公交"), shown(history));

		// The clear footer hides the history and brings back the grid. It also empties both
		// PENDING_URLS and the stored history, which becomes "".
		View footer = search.findViewById(R.id.item_bodyh);
		assertTrue(footer.isShown());
		footer.performClick();
		assertEquals(View.GONE, history.getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_default_lv).getVisibility());
		assertTrue(MarketApi.PENDING_URLS.isEmpty());
		assertEquals("", PreferenceHelper.getInstance(app).getSearchHistory());
	}

	@Test
	public void anEmptyOrBlankKeywordSendsNoRequest() throws Exception {
		SearchActivity search = open(null);
		// An empty and an all-space keyword each give the "请输入内容" toast and leave the edit text at
		// "".
		for (String typed : new String[] { "", "   " }) {
			SearchActivity.searchEditText.setText(typed);
			search.findViewById(R.id.search_btn).performClick();
			settle(1000);
			assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
			assertEquals("", SearchActivity.searchEditText.getText().toString());
		}
		// No search ran: the results pager stays GONE, no bigSearch report was sent and
		// PENDING_URLS is still empty.
		assertEquals(View.GONE, search.findViewById(R.id.sort_vPager).getVisibility());
		assertEquals(0, server.reportCount("bigSearch"));
		assertTrue(MarketApi.PENDING_URLS.isEmpty());
	}

	@Test
	public void aKeywordWithNoMatchShowsTheEmptyState() throws Exception {
		SearchActivity search = open(null);
		SearchActivity.searchEditText.setText("不存在的应用");
		// The IME search action starts a search just like the button does. One bigSearch is
		// reported, the no-data layout shows and successlay hides.
		SearchActivity.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle(2000);
		assertEquals(1, server.reportCount("bigSearch"));
		assertEquals(View.VISIBLE, search.findViewById(R.id.ll_nodata).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.successlay).getVisibility());
	}
}
