package com.evletix.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** The device's external storage is mounted, as on a phone with an SD card. */
@Implements(Environment.class)
public class MountedExternalStorage extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		// MEDIA_MOUNTED means readable and writable, unlike MEDIA_MOUNTED_READ_ONLY.
		return Environment.MEDIA_MOUNTED;
	}
}
