package com.evletix.host;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's file systems: 8 GB each, 4 GB of it free (Robolectric's own StatFs reports none). */
@Implements(StatFs.class)
public class RoomyStorage {
	private static final int BLOCK_SIZE = 4096;
	/**
	 * 2 * 1024 * 1024 blocks of 4096 bytes is 8 GiB; half free is 4 GiB.
	 */
	private static final int BLOCKS = 2 * 1024 * 1024;

	/**
	 * Empty: the path is never looked up, so every path reports the same sizes.
	 */
	@Implementation
	protected void __constructor__(String path) {
	}

	@Implementation
	protected int getBlockSize() {
		return BLOCK_SIZE;
	}

	@Implementation
	protected int getBlockCount() {
		return BLOCKS;
	}

	@Implementation
	protected int getAvailableBlocks() {
		return BLOCKS / 2;
	}
}
