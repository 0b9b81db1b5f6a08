// Stand-in for the AEE platform's daemon worker: runs its job again and again on its own thread
// until it is stopped, waiting `interval` milliseconds between runs.
package com.valvalio.aee.worker;

import com.valvalio.aee.core.Worker;

public class DaemonWorker extends Worker {

	public static final int STATE_RUN = 1;
	public static final int STATE_STOP = 2;

	private volatile int state = STATE_RUN;
	private long interval = 1000;
	private Thread thread;

	public DaemonWorker() {
		super("daemon");
	}

	public int getState() {
		return state;
	}

	public void start() {
		thread = new Thread(() -> {
			while (state != STATE_STOP) {
				runOnce(null);
				pause(interval);
			}
			finalizeJob();
		}, getName());
		thread.start();
	}

	public void stop() {
		state = STATE_STOP;
	}

	/** Waits up to millis, or less when the worker is stopped meanwhile. */
	private void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (state != STATE_STOP && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.min(100, millis));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void join() throws InterruptedException {
		if (thread != null) {
			thread.join();
		}
	}
}
