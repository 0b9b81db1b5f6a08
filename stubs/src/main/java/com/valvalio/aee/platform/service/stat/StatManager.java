// Stand-in for the AEE platform's statistics: named counters and timers shared by the whole process.
package com.valvalio.aee.platform.service.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class StatManager {

	private static final Map<String, Counter> COUNTERS = new ConcurrentHashMap<String, Counter>();
	private static final Map<String, Timer> TIMERS = new ConcurrentHashMap<String, Timer>();

	private StatManager() {
	}

	public static Counter getCounter(String name) {
		return COUNTERS.computeIfAbsent(name, n -> new Counter());
	}

	public static Timer getTimer(String name) {
		return TIMERS.computeIfAbsent(name, n -> new Timer());
	}

	public static class Counter {
		private final AtomicLong total = new AtomicLong();

		public void increase() {
			total.incrementAndGet();
		}

		public long getTotalCount() {
			return total.get();
		}
	}

	/** Its value is the average of the times recorded, in milliseconds. */
	public static class Timer {
		private long count;
		private long sum;

		public synchronized void record(long millis) {
			count++;
			sum += millis;
		}

		public synchronized long getValue() {
			return count == 0 ? 0 : sum / count;
		}
	}
}
