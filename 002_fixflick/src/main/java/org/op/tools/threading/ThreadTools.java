package org.op.tools.threading;

/** Sleeping that ends early once the program shuts down. */
public class ThreadTools {
	private static volatile boolean terminated = false;

	/** Sleeps the given milliseconds; an interrupt ends the sleep quietly; returns at once after terminate. */
	public static void sleep(int ms) {
		if (terminated || ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	public static void terminate() {
		terminated = true;
	}
}
