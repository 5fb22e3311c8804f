package com.BelvoBex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a new code, so intents that compare
 * equal (flags 0) do not collapse into one PendingIntent with stale extras. The count starts
 * from the clock, so codes of an earlier run are not reused either.
 */
public final class IdGenerator {

	/**
	 * Seeded with the time in seconds, so a new run starts above the last run's codes unless that
	 * run made more than one code per second.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator() {
	}

	public static int next() {
		return(lastId.incrementAndGet());
	}
}
