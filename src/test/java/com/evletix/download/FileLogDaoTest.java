/*
 * Checks that FileLogDao stores per-thread progress for a task id as a map from thread number to
 * count, which can then be read back, replaced and deleted.
 */
package com.evletix.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileLogDaoTest {

	@Test
	public void threadProgressIsWrittenReadUpdatedAndDeleted() {
		FileLogDao dao = new FileLogDao(RuntimeEnvironment.getApplication());
		Map<Integer, Integer> progress = new HashMap<Integer, Integer>();
		progress.put(1, 100);
		progress.put(2, 0);
		// Thread 2 is stored at 0 so that a zero value has to survive the round trip too.
		dao.insertLog("42", progress);
		assertEquals(progress, dao.getThreadProgress("42"));

		progress.put(2, 512);
		dao.updateLog("42", progress);
		// After updating, thread 2 must read 512 rather than the 0 first inserted, so an update
		// replaces values and does not add rows.
		assertEquals(Integer.valueOf(512), dao.getThreadProgress("42").get(2));
		// An id that was never logged gives an empty map, not null.
		assertTrue(dao.getThreadProgress("7").isEmpty());

		dao.deleteLog("42");
		// Deleting removes every thread's row for the id, so the read falls back to the empty map.
		assertTrue(dao.getThreadProgress("42").isEmpty());
	}
}
