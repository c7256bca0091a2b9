package org.op.tools.threading;

import java.util.concurrent.Semaphore;

/** Acquiring semaphores that gives up once the program shuts down. */
public class SemaphoreTools {
	private static volatile boolean terminated = false;

	/** Takes a permit; false (nothing taken) after terminate or on an interrupt. */
	public static boolean acquire(Semaphore s) {
		if (terminated) {
			return false;
		}
		try {
			s.acquire();
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}

	public static void terminate() {
		terminated = true;
	}
}
