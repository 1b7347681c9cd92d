package com.evletix.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's wallpaper: keeps the home-screen image last set. Robolectric 4.18.1's own
 * WallpaperManager shadow names android.app.wallpaper.WallpaperDescription, which SDK 35 lacks, so
 * with it WallpaperManager can't even load.
 */
@Implements(WallpaperManager.class)
public class KeptWallpaper {
	/**
	 * Static, so every WallpaperManager's shadow sees the same image; reset() clears it between
	 * tests.
	 */
	private static Bitmap home;

	@Implementation
	protected int setBitmap(Bitmap image, Rect visibleCropHint, boolean allowBackup, int which) {
		// Only a set that includes the home screen is kept; a lock-screen-only set leaves it
		// unchanged.
		if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
			home = image;
		}
		// Any nonzero id, since setBitmap answers 0 on failure.
		return 1;
	}

	/** The home-screen image last set, or null. */
	public Bitmap getHomeBitmap() {
		return home;
	}

	@Resetter
	public static void reset() {
		home = null;
	}
}
