// Stand-in for the AEE platform's block-loader event generator: a bounded queue that a loader
// fills and whose events are handed out by generate().
package com.valvalio.aee.eventgenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import com.valvalio.aee.core.EventGenerator;

public class BlockLoaderEventGenerator extends EventGenerator {

	private final int queueSize;
	private final BlockingQueue<Object> queue;

	public BlockLoaderEventGenerator(int queueSize) {
		this.queueSize = queueSize;
		this.queue = new ArrayBlockingQueue<Object>(queueSize);
	}

	public BlockingQueue<Object> getQueue() {
		return queue;
	}

	public int getQueueSize() {
		return queueSize;
	}

	/** Takes up to max queued events. */
	public List<Object> take(int max) {
		List<Object> events = new ArrayList<Object>();
		queue.drainTo(events, max);
		return events;
	}

	public Object[] generate() {
		List<Object> events = take(queueSize);
		return events.isEmpty() ? null : events.toArray();
	}
}
