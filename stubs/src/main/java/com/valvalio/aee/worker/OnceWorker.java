// Stand-in for the AEE platform's once-worker: runs its job once, on the calling thread.
package com.valvalio.aee.worker;

import com.valvalio.aee.core.Worker;

public class OnceWorker extends Worker {

	public OnceWorker() {
		this("once");
	}

	public OnceWorker(String name) {
		super(name);
	}

	/** Initializes the job, runs it once with the given packaged object, and finalizes it. */
	public void runJob(Object packagedObject) {
		try {
			runOnce(packagedObject);
		} finally {
			finalizeJob();
		}
	}

	public void start() {
		runJob(null);
	}

	public void stop() {
	}

	public void join() {
	}
}
