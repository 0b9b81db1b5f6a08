package com.valvalio.aee.app.crm.gtm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import com.valvalio.aee.core.IJob;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.IWorkerPlugin;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.service.client.request.Wade3ClientRequest;

/**
 * Runs a gtm job on a once-worker and records the remote calls (the router stand-ins' log lines).
 * The remote service's own work, which the looping jobs wait for, is played by statements run on
 * each call with its log line as their one value.
 */
final class Gtm {

	static final List<String> CALLS = new CopyOnWriteArrayList<String>();

	private static volatile String[] onCall = {};

	static {
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if (!e.getLoggerName().equals(ServiceFactory.class.getName())
						&& !e.getLoggerName().equals(Wade3ClientRequest.class.getName())) {
					return;
				}
				CALLS.add(String.valueOf(e.getMessage()));
				try {
					for (int i = 1; i < onCall.length; i++) {
						TestDb.update(onCall[0], onCall[i], String.valueOf(e.getMessage()));
					}
				} catch (Exception x) {
					throw new IllegalStateException(x);
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	private Gtm() {
	}

	/** Forgets the calls; each later call runs the given statements (route first) with its log line. */
	static void reset(String... routeAndStatements) {
		CALLS.clear();
		onCall = routeAndStatements;
	}

	/** Runs the job with the given attributes once; gives the exception of a failed run, else null. */
	static Exception run(String job) throws Exception {
		Worker w = AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
				+ Gtm.class.getPackage().getName() + "." + job + "/></worker>");
		Exception[] failed = new Exception[1];
		w.setPlugin(new IWorkerPlugin() {
			public void before(IJob.JOB_STEP s, IJobSession ctx) {
			}

			public void after(IJob.JOB_STEP s, IJobSession ctx) {
			}

			public void onException(IJobSession ctx, Exception e) {
				failed[0] = e;
			}
		});
		w.start();
		return failed[0];
	}
}
