package com.parse;

/**
 * Test helper: Parse can be initialised only once per JVM, and App.onCreate initialises it for
 * every test; Parse.destroy() (package-private) lets the next test's App initialise it again.
 */
public class ParseReset {

	public static void destroy() {
		// Without the network-state permission granted, the command cache never got its
		// connectivity notifier, and its onDestroy would fail on it.
		Parse.eventuallyQueue = null;
		Parse.destroy();
	}
}
