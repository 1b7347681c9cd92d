/*
 * Checks SoftItem's Parcelable round trip. An item obtained by id is pooled, so reading it back
 * from a parcel returns that same pooled object with the parcel's values restored. An item built
 * with new has no id and comes back as a separate copy.
 */
package com.evletix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftItemTest {

	/**
	 * Writes the item, runs afterWrite before anything is read, then reads from the start. The
	 * parcel is recycled even when reading throws.
	 */
	private static SoftItem roundTrip(SoftItem item, Runnable afterWrite) {
		Parcel parcel = Parcel.obtain();
		try {
			item.writeToParcel(parcel, 0);
			// Running afterWrite here lets a test change the item after it was written, to prove
			// the read restores the written values.
			afterWrite.run();
			parcel.setDataPosition(0);
			return SoftItem.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Test
	public void parcelRoundTripGivesBackTheOneItemOfItsIdWithItsFields() {
		final SoftItem item = SoftItem.obtain("1001");
		item.setVersion("1001");
		item.setChannel("com.example.game");
		item.setAppName("Game");
		item.setScore("3");

		// the item changes after it was written; the parcel's values come back on the same object
		SoftItem back = roundTrip(item, new Runnable() {
			public void run() {
				item.setAppName("changed");
			}
		});
		// Reading back returns the same object that obtain("1001") pools, and the name is "Game"
		// again despite the change made after writing.
		assertSame(item, back);
		assertSame(item, SoftItem.obtain("1001"));
		assertEquals("Game", back.getAppName());
		assertEquals("com.example.game", back.getChannel());
		assertEquals("3", back.getScore());

		// an installed app has no id: it comes back as a copy of its own
		SoftItem installed = new SoftItem();
		installed.setChannel("com.example.tool");
		installed.setVersionCode(7);
		SoftItem copy = roundTrip(installed, new Runnable() {
			public void run() {
			}
		});
		// An item with no id is not pooled, so reading it gives a new object that has the written
		// channel and version code.
		assertNotSame(installed, copy);
		assertEquals("com.example.tool", copy.getChannel());
		assertEquals(Integer.valueOf(7), copy.getVersionCode());
	}
}
