// Stand-in for the AEE platform itself and its start: `AEEPlatform <conf folder> <worker file>...`
// reads the settings folder, builds and runs the workers of the worker files, and reads commands on
// standard input: `<ServiceName>.<method>` calls a service method, `stop` stops the workers and ends.
package com.valvalio.aee.platform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.valvalio.aee.common.conf.MapTools;
import com.valvalio.aee.common.conf.util.XMLInputStreamParser;
import com.valvalio.aee.common.stringobject.ObjectBuilder;
import com.valvalio.aee.core.EventGenerator;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.annotation.PlatformServiceMethod;
import com.valvalio.aee.platform.service.AbstractPlatformService;
import com.valvalio.aee.worker.EventDrivenThreadPoolWorker;
import com.valvalio.aee.worker.OnceWorker;

public class AEEPlatform {

	private static final AEEPlatform INSTANCE = new AEEPlatform();
	private final Logger logger = Logger.getLogger("AEE");
	private final Map<String, AbstractPlatformService> services = new ConcurrentHashMap<String, AbstractPlatformService>();

	public static AEEPlatform getInstance() {
		return INSTANCE;
	}

	public Logger getLogger() {
		return logger;
	}

	public void installService(AbstractPlatformService service) {
		services.put(service.getServiceName(), service);
	}

	/** Calls `<ServiceName>.<method>` and gives the map it returns. */
	public Object callService(String command) throws Exception {
		int dot = command.indexOf('.');
		AbstractPlatformService service = dot < 0 ? null : services.get(command.substring(0, dot));
		if (service == null) {
			throw new IllegalArgumentException("no such service: " + command);
		}
		Method m = service.getClass().getMethod(command.substring(dot + 1));
		if (!m.isAnnotationPresent(PlatformServiceMethod.class)) {
			throw new IllegalArgumentException("not a service method: " + command);
		}
		return m.invoke(service);
	}

	/**
	 * Builds a worker from a worker file: the root element names the worker class; its child
	 * `job` the job class and, as attributes, the job's properties; its child `generator` the
	 * event generator of an event-driven worker.
	 */
	public static Worker buildWorker(String xml) throws Exception {
		Map<String, String> props = XMLInputStreamParser.parseString(xml);
		String root = props.keySet().iterator().next();
		Map<String, String> config = MapTools.getSub(props, root);
		Worker worker = ObjectBuilder.build(Worker.class, props.get(root), config);
		worker.setConfig(config);
		if (config.get("job") != null) {
			worker.setJob(ObjectBuilder.build(Job.class, config.get("job"), MapTools.getSub(config, "job")));
		}
		if (config.get("generator") != null) {
			((EventDrivenThreadPoolWorker) worker).setEventGenerator(ObjectBuilder.build(EventGenerator.class,
					config.get("generator"), MapTools.getSub(config, "generator")));
		}
		return worker;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: AEEPlatform <conf folder> <worker file>...");
			System.exit(2);
		}
		System.setProperty("aee.conf", args[0]);
		List<Worker> workers = new ArrayList<Worker>();
		boolean onlyOnce = true;
		for (int i = 1; i < args.length; i++) {
			Worker w = buildWorker(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
			onlyOnce &= w instanceof OnceWorker;
			workers.add(w);
		}
		List<Thread> starts = new ArrayList<Thread>();
		for (Worker w : workers) {
			Thread t = new Thread(w::start, "start-" + w.getName());
			t.start();
			starts.add(t);
		}
		if (onlyOnce) {
			for (Thread t : starts) {
				t.join();
			}
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			try {
				Object result = getInstance().callService(line.trim());
				System.out.println(result instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) result) : result);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		if (line == null) {
			// no console: run until the process is ended
			Thread.currentThread().join();
		}
		for (Worker w : workers) {
			w.stop();
		}
		// a job that never looks at its worker's state is ended with the process after a while
		Thread joiner = new Thread(() -> {
			try {
				for (Worker w : workers) {
					w.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		joiner.setDaemon(true);
		joiner.start();
		joiner.join(30000);
		System.exit(0);
	}
}
