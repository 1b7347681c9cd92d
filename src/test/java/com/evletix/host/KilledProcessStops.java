package com.evletix.host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.locks.LockSupport;

/**
 * On a device, killProcess(myPid()) ends the process: the call never returns and nothing after it
 * runs. The host can't end its JVM, so the calling thread stops there for good instead. Given only
 * to the tests that need it (@Config(shadows = ...)): a test that kills from the main thread would
 * hang.
 */
@Implements(Process.class)
public class KilledProcessStops extends ShadowProcess {

	@Implementation
	protected static void killProcess(int pid) {
		// Records the kill first, so ShadowProcess.wasKilled reports it while this thread is
		// parked.
		ShadowProcess.killProcess(pid);
		// Only a kill of this process stops the caller; park can return spuriously, so it parks
		// again.
		while (pid == Process.myPid()) {
			LockSupport.park();
		}
	}
}
