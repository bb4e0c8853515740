package com.talroto.donkeybus.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Host set-up: on a phone each start of the app is a new process, and the timers an app leaves running end with it.
 * Here all tests share one JVM, so when a test finishes the timer threads its app started (the home page's update
 * check, the bus position service) are stopped, lest they post into the next test's app.
 */
public class StopLeftTimers extends RunListener {
	@Override
	@SuppressWarnings({ "deprecation", "removal" })
	public void testFinished(Description description) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			ClassLoader loader = thread.getContextClassLoader();
			if (thread.getName().startsWith("Timer-") && loader != null
					&& loader.getClass().getName().contains("SandboxClassLoader")) {
				thread.stop();
			}
		}
	}
}
