// Stand-in for the AEE platform's event-driven worker: takes events from its EventGenerator and
// runs the job once per event on a thread pool (`threadCount` threads, a queue of `queueSize`),
// the event as the session's packaged object; waits `idleTime` ms when the generator has none.
package com.valvalio.aee.worker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.valvalio.aee.core.EventGenerator;
import com.valvalio.aee.core.Worker;

public class EventDrivenThreadPoolWorker extends Worker {

	private int threadCount = 2;
	private int queueSize = 100;
	private long idleTime = 1000;
	private EventGenerator eventGenerator;
	private ThreadPoolExecutor pool;
	private Thread dispatcher;
	private volatile boolean running = false;

	public EventDrivenThreadPoolWorker() {
		super("eventdriven");
	}

	public void setEventGenerator(EventGenerator eventGenerator) {
		this.eventGenerator = eventGenerator;
	}

	public EventGenerator getEventGenerator() {
		return eventGenerator;
	}

	public String getCoreThreadSizeInfo() {
		return Integer.toString(pool == null ? threadCount : pool.getCorePoolSize());
	}

	public String getActiveThreadSizeInfo() {
		return Integer.toString(pool == null ? 0 : pool.getActiveCount());
	}

	public String getQueueSizeInfo() {
		return (pool == null ? 0 : pool.getQueue().size()) + "/" + queueSize;
	}

	public void start() {
		initialize();
		running = true;
		pool = new ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize), (r, p) -> {
					try {
						p.getQueue().put(r);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				});
		dispatcher = new Thread(() -> {
			while (running) {
				Object[] events = eventGenerator.generate();
				if (events == null || events.length == 0) {
					pause();
					continue;
				}
				for (Object event : events) {
					pool.execute(() -> runOnce(event));
				}
			}
		}, getName());
		dispatcher.start();
	}

	private void pause() {
		long end = System.currentTimeMillis() + idleTime;
		while (running && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.min(100, idleTime));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Stops taking events, lets the queued ones run, and finalizes the job. */
	public void stop() {
		running = false;
	}

	public void join() throws InterruptedException {
		if (dispatcher != null) {
			dispatcher.join();
			pool.shutdown();
			pool.awaitTermination(1, TimeUnit.MINUTES);
			finalizeJob();
			dispatcher = null;
		}
	}
}
