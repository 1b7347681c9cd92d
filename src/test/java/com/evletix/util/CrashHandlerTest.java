/*
 * Runs a thread that throws and lets no one catch it, then uses Robolectric's shadows to check
 * that the process was marked killed and that the error log holds the exception with its stack.
 */
package com.evletix.util;

import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.util.Log;

import com.evletix.host.KilledProcessStops;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** An exception no one catches is written, with its stack, to the error log before the process ends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KilledProcessStops.class)
public class CrashHandlerTest {

	@Test
	public void anUncaughtExceptionIsLoggedWithItsStackThenTheProcessIsKilled() throws Exception {
		Thread worker = new Thread("worker") {
			@Override
			public void run() {
				throw new IllegalStateException("boom");
			}
		};
		worker.start();
		worker.join();
		// Polls up to 100 times, 20 ms apart (about two seconds), because join returning does not
		// by itself show that the kill has happened yet.
		for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
			Thread.sleep(20);
		}

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowLog.LogItem logged = ShadowLog.getLogsForTag("error").get(0);
		assertTrue(logged.type == Log.ERROR && logged.msg.startsWith("java.lang.IllegalStateException: boom"));
		// CrashHandlerTest$1 is the anonymous worker thread, so its run frame must appear in the
		// logged stack.
		assertTrue(logged.msg.contains("at com.evletix.util.CrashHandlerTest$1.run("));
	}
}
