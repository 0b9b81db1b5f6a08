// Stand-in for the AEE platform's union generator: takes events from its sub-generators by weight
// (up to `weight` events of each per round) into one gateway queue and hands them out from there.
package com.valvalio.aee.eventgenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import com.valvalio.aee.core.EventGenerator;

public class UnionBlockQueueEventGenerator extends EventGenerator {

	private final int queueSize;
	private final BlockingQueue<Object> queue;
	private final Map<String, BlockLoaderEventGenerator> subGenerators = new LinkedHashMap<String, BlockLoaderEventGenerator>();
	private final Map<String, Integer> weights = new LinkedHashMap<String, Integer>();

	public UnionBlockQueueEventGenerator(int queueSize) {
		this.queueSize = queueSize;
		this.queue = new ArrayBlockingQueue<Object>(queueSize);
	}

	public synchronized void addSubGenerator(String key, BlockLoaderEventGenerator generator, int weight) {
		subGenerators.put(key, generator);
		weights.put(key, Math.max(1, weight));
	}

	public Map<String, BlockLoaderEventGenerator> getAllSubGenerator() {
		return subGenerators;
	}

	public BlockingQueue<Object> getQueue() {
		return queue;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public synchronized Object[] generate() {
		for (Map.Entry<String, BlockLoaderEventGenerator> e : subGenerators.entrySet()) {
			int room = queue.remainingCapacity();
			if (room > 0) {
				queue.addAll(e.getValue().take(Math.min(room, weights.get(e.getKey()))));
			}
		}
		List<Object> events = new ArrayList<Object>();
		queue.drainTo(events);
		return events.isEmpty() ? null : events.toArray();
	}
}
