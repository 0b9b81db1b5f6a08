/*
 * Polls database queries, marks each fetched row, and hands the rows to configured service callers
 * on a thread pool. For each item id under items, start builds a config item, a caller holding the
 * item's param map, and a bounded queue registered by workId and weight in one union generator. It
 * then builds a pool worker whose CallJob takes the generator's events, installs and starts
 * MWCWorkerService, and starts one loader thread per item. Each queued event is an array of item,
 * caller and row. Loaders and pool share the volatile running flag, which stop clears.
 */
package com.valvalio.aee.app.mwci;

import com.valvalio.aee.AEEExceptionProcessor;
import com.valvalio.aee.common.conf.MapTools;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.sql.ResultSetTool;
import com.valvalio.aee.common.stringobject.ObjectBuilder;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.eventgenerator.BlockLoaderEventGenerator;
import com.valvalio.aee.eventgenerator.UnionBlockQueueEventGenerator;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.platform.service.stat.StatManager;
import com.valvalio.aee.worker.EventDrivenThreadPoolWorker;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * MWC工作者：每个配置项（worker文件中items下的一个元素，属性为MWCConfItem的属性）
 * 按selectSQL轮询database，用updateSQL标记取到的每条记录并提交，再把记录放入该项的队列；
 * 所有队列按workId放在一个UnionBlockQueueEventGenerator中（权重queueWeight），
 * 由一个EventDrivenThreadPoolWorker逐条交给该项的服务调用者（serviceCallClass）。
 * The worker's own properties (threadCount, queueSize, idleTime) go to that pool worker.
 */
public class MWCWorker extends Worker {

	/**
	 * These lists are filled only by start. Before start, join finds no loaders and a null pool
	 * and returns at once.
	 */
	private final List<MWCConfItem> items = new ArrayList<MWCConfItem>();
	private final List<Thread> loaders = new ArrayList<Thread>();
	private EventDrivenThreadPoolWorker worker = null;
	/**
	 * Written by stop on one thread and read by every loader and sleep loop, hence volatile.
	 */
	private volatile boolean running = false;

	public MWCWorker() {
		super("mwc");
	}

	public EventDrivenThreadPoolWorker getEventDrivenThreadPoolWorker() {
		return worker;
	}

	public void start() {
		try {
			// Keys under items look like id.attribute, and the part before the first dot groups
			// them: t.workId and t.database both give t. The LinkedHashSet drops duplicates and
			// keeps first-seen order.
			Map<String, String> conf = MapTools.getSub(getConfig(), "items");
			Set<String> ids = new LinkedHashSet<String>();
			for (String key : conf.keySet()) {
				ids.add(key.split("\\.")[0]);
			}
			// The union capacity is ten per item and at least 1, so three items give 30.
			UnionBlockQueueEventGenerator generator = new UnionBlockQueueEventGenerator(Math.max(1, ids.size() * 10));
			for (String id : ids) {
				MWCConfItem item = ObjectBuilder.build(MWCConfItem.class, MWCConfItem.class.getName(), MapTools.getSub(conf, id));
				// A missing workId falls back to the element name, which is then the generator key
				// and the loader thread's name suffix.
				if (item.getWorkId() == null) {
					item.setWorkId(id);
				}
				// Each item gets its own caller instance, loaded by class name and given the
				// item's param map.
				AbstractServiceCaller caller = ObjectBuilder.build(AbstractServiceCaller.class, item.getServiceCallClass(), null);
				caller.setAllParam(item.getParamMap());
				// A queueLength below 1 is raised to 1.
				BlockLoaderEventGenerator queue = new BlockLoaderEventGenerator(Math.max(1, item.getQueueLength()));
				generator.addSubGenerator(item.getWorkId(), queue, item.getQueueWeight());
				items.add(item);
				// Threads are only created here; they start after the pool is running.
				loaders.add(new Thread(() -> load(item, caller, queue), "mwc-" + item.getWorkId()));
			}
			// The pool is built from this worker's own config, so threadCount and the other worker
			// attributes apply to it.
			worker = ObjectBuilder.build(EventDrivenThreadPoolWorker.class, EventDrivenThreadPoolWorker.class.getName(), getConfig());
			worker.setJob(new CallJob());
			worker.setEventGenerator(generator);

			MWCWorkerService service = new MWCWorkerService(this);
			AEEPlatform.getInstance().installService(service);
			service.start();

			// running must be true before the loaders start, or their while loops would exit at
			// once.
			running = true;
			worker.start();
			for (Thread t : loaders) {
				t.start();
			}
		} catch (Exception e) {
			// Errors during start go to the exception processor and are not rethrown, so start
			// itself does not throw.
			AEEExceptionProcessor.process(e);
		}
	}

	public void stop() {
		// Loaders notice the cleared flag within about 100 ms in their offer and sleep waits, or
		// after a fetch in progress finishes. The threads are not interrupted.
		running = false;
		if (worker != null) {
			worker.stop();
		}
	}

	public void join() throws InterruptedException {
		// Loaders are joined first, and each ends once running is false.
		for (Thread t : loaders) {
			t.join();
		}
		if (worker != null) {
			worker.join();
		}
	}

	/** 轮询一个配置项：取数、标记、入队；空轮询之间按sleepStrategy等待。 */
	private void load(MWCConfItem item, AbstractServiceCaller caller, BlockLoaderEventGenerator queue) {
		// Counts consecutive empty polls to pick the sleepStrategy step, and is reset after any
		// non-empty fetch.
		int empty = 0;
		while (running) {
			List<Map<String, String>> rows = fetch(item);
			// An empty list also results from a missing connection or a failed query, so those
			// cases wait too.
			if (rows.isEmpty()) {
				sleep(item.getSleepStrategy(), empty++);
				continue;
			}
			empty = 0;
			for (Map<String, String> row : rows) {
				// Each offer waits up to 100 ms and is retried while running. After stop, the
				// remaining rows of this fetch are not queued.
				try {
					// 队列满时等待，停止时不再等待
					while (running && !queue.getQueue().offer(new Object[] { item, caller, row }, 100, TimeUnit.MILLISECONDS)) {
					}
				} catch (InterruptedException e) {
					// An interrupt ends the loader thread.
					return;
				}
			}
		}
	}

	/** selectSQL取数，每条记录用updateSQL标记（记录的列作:NAME绑定），提交后返回；标记失败的记录报错并略过。 */
	private List<Map<String, String>> fetch(MWCConfItem item) {
		// Connections come from the DataBaseConnection provider, keyed by the item's database
		// route.
		Connection conn = (Connection) ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection")
				.getService(item.getDatabase());
		if (conn == null) {
			error("database:" + item.getDatabase() + " can not get connection");
			return Collections.emptyList();
		}
		try {
			// All selected rows are read before any update runs.
			PreparedByNameStatement select = new PreparedByNameStatement(conn, item.getSelectSQL());
			List<Map<String, String>> rows = ResultSetTool.rs2ListMap(select.executeQuery());
			select.close();
			// Without an updateSQL the rows are returned unmarked.
			if (item.getUpdateSQL() != null && item.getUpdateSQL().trim().length() > 0) {
				PreparedByNameStatement update = new PreparedByNameStatement(conn, item.getUpdateSQL());
				for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext();) {
					try {
						// Each row's columns bind the :NAME placeholders, so with WHERE ID = :ID
						// the row {ID=2} updates ID 2. A row whose update throws is removed from
						// the list and never queued; the test expects it to stay unmarked.
						update.setValueByMap(it.next());
						update.executeUpdate();
					} catch (Exception e) {
						AEEExceptionProcessor.process(e);
						it.remove();
					}
				}
				update.close();
			}
			// One commit covers all marks. If it throws, the catch returns an empty list, so no
			// row is queued.
			conn.commit();
			return rows;
		} catch (Exception e) {
			AEEExceptionProcessor.process(e);
			return Collections.emptyList();
		} finally {
			// Once the connection has been obtained, it is closed on both the success and the
			// failure path.
			try {
				conn.close();
			} catch (Exception e) {
				AEEExceptionProcessor.process(e);
			}
		}
	}

	/**
	 * sleepStrategy：逗号分隔的毫秒数，第n次连续空轮询等待第n个值（超出取最后一个），空时1000。
	 * For example "1000,5000" waits 1 s after the first empty poll and 5 s after each further one.
	 */
	private void sleep(String sleepStrategy, int emptyPolls) {
		// A null or blank sleepStrategy gives a single 1000 ms step.
		String[] steps = (sleepStrategy == null || sleepStrategy.trim().length() == 0) ? new String[] { "1000" }
				: sleepStrategy.split(",");
		// The step index is min(emptyPolls, steps - 1). With "1000,5000", the first empty poll
		// (count 0) waits 1000 and every later one waits 5000.
		long end = System.currentTimeMillis() + Long.parseLong(steps[Math.min(emptyPolls, steps.length - 1)].trim());
		// Waiting in 100 ms slices lets stop cut the wait short.
		while (running && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void error(String message) {
		AEEPlatform.getInstance().getLogger().error(message);
	}

	/** 对一条记录调用其配置项的服务，计入jobcallcnt和jobcallavgtime。 */
	private static class CallJob extends Job {
		public void execute(IJobSession session) throws Exception {
			// The event is the array queued by load: item, caller and row, in that order.
			Object[] event = (Object[]) session.getPackagedObject();
			MWCConfItem item = (MWCConfItem) event[0];
			long start = System.currentTimeMillis();
			// Call failures are reported but not rethrown, so the pool goes on with the next
			// event. The counter and timer are updated either way.
			try {
				((AbstractServiceCaller) event[1]).callService(item.getServiceURI(), event[2]);
			} catch (Exception e) {
				AEEExceptionProcessor.process(e);
			} finally {
				StatManager.getCounter("jobcallcnt").increase();
				StatManager.getTimer("jobcallavgtime").record(System.currentTimeMillis() - start);
			}
		}
	}
}
