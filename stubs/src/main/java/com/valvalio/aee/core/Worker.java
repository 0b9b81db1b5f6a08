// Stand-in for the AEE platform's worker: runs its job through the steps, with its plugin around them.
package com.valvalio.aee.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valvalio.aee.common.conf.MapTools;

public abstract class Worker {

	protected final Logger logger = Logger.getLogger(getClass());
	private String name;
	private Job job;
	private IWorkerPlugin plugin;
	private Map<String, String> config = new HashMap<String, String>();
	private boolean initialized = false;

	protected Worker(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public void setPlugin(IWorkerPlugin plugin) {
		this.plugin = plugin;
	}

	/** The worker's settings; the job's own sit under the prefix "job". */
	public void setConfig(Map<String, String> config) {
		this.config = config == null ? new HashMap<String, String>() : config;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	/** Starts the worker; it ends by itself or when stopped. */
	public abstract void start();

	public abstract void stop();

	/** Waits until the worker has ended. */
	public abstract void join() throws InterruptedException;

	protected synchronized void initialize() {
		if (!initialized) {
			initialized = true;
			job.initializeJob(MapTools.getSub(config, "job"));
		}
	}

	protected void finalizeJob() {
		job.finalizeJob();
	}

	/** One run of the job: prepare, execute, finish; dealException when a step throws. */
	protected void runOnce(Object packagedObject) {
		initialize();
		JobSession session = new JobSession(this, job, packagedObject);
		try {
			if (step(IJob.JOB_STEP.PREPARE, session)) {
				step(IJob.JOB_STEP.EXECUTE, session);
				step(IJob.JOB_STEP.FINISH, session);
			}
		} catch (Exception e) {
			if (plugin != null) {
				plugin.onException(session, e);
			}
			job.dealException(session, e);
		}
	}

	private boolean step(IJob.JOB_STEP s, JobSession session) throws Exception {
		job.setCurrentState(s);
		if (plugin != null) {
			plugin.before(s, session);
		}
		boolean goOn = true;
		if (s == IJob.JOB_STEP.PREPARE) {
			goOn = job.prepare(session);
		} else if (s == IJob.JOB_STEP.EXECUTE) {
			job.execute(session);
		} else {
			job.finish(session);
		}
		if (plugin != null) {
			plugin.after(s, session);
		}
		return goOn;
	}
}
