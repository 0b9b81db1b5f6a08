// Stand-in for the AEE platform's job base class: default steps, and the step a worker is in.
package com.valvalio.aee.core;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Job implements IJob {

	private volatile JOB_STEP currentState = JOB_STEP.INITIALIZE;

	public void initializeJob(Map<String, String> config) {
	}

	public boolean prepare(IJobSession session) throws Exception {
		return true;
	}

	public void finish(IJobSession session) throws Exception {
	}

	public void dealException(IJobSession session, Exception e) {
		Logger.getLogger(getClass()).error("job step " + currentState + " failed", e);
	}

	public void finalizeJob() {
	}

	public void log(String message) {
		Logger.getLogger(getClass()).info(message);
	}

	public JOB_STEP getCurrentState() {
		return currentState;
	}

	void setCurrentState(JOB_STEP state) {
		currentState = state;
	}
}
