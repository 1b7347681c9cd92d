/*
 * Checks LoginOptionAdapter's rows on a bare Robolectric activity. A plain account row shows its
 * text and the delete icon, and tapping its text sends a message to the given handler. The
 * clear-history row hides the icon.
 */
package com.evletix.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evletix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginOptionAdapterTest {

	@Test
	public void rowTapReportsIndexAndClearRowHasNoDeleteIcon() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Message> seen = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies each message, because a dispatched message is recycled after
				// handleMessage returns.
				seen.add(Message.obtain(msg));
			}
		};
		LoginOptionAdapter adapter = new LoginOptionAdapter(activity, handler,
				new ArrayList<String>(Arrays.asList("alice01", "清除历史记录")));
		FrameLayout parent = new FrameLayout(activity);

		View first = adapter.getView(0, null, parent);
		TextView title = (TextView) first.findViewById(R.id.item_text);
		assertEquals("alice01", title.getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.search_delete).getVisibility());
		title.performClick();
		// Delivers the handler's queued message, so seen is filled before it is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, seen.size());
		// what is 1 for a row tap, and selIndex carries the row's position, 0 for the first row.
		assertEquals(1, seen.get(0).what);
		assertEquals(0, seen.get(0).getData().getInt("selIndex"));

		// The second entry is the clear-history text, and its row hides the delete icon.
		View clear = adapter.getView(1, null, parent);
		assertEquals(View.GONE, clear.findViewById(R.id.search_delete).getVisibility());
	}
}
