// Stand-in for the AEE platform's job contract: the steps a worker runs a job through.
package com.valvalio.aee.core;

import java.util.Map;

public interface IJob {

	enum JOB_STEP { INITIALIZE, PREPARE, EXECUTE, FINISH, FINALIZE }

	void initializeJob(Map<String, String> config);

	boolean prepare(IJobSession session) throws Exception;

	void execute(IJobSession session) throws Exception;

	void finish(IJobSession session) throws Exception;

	void dealException(IJobSession session, Exception e);

	void finalizeJob();

	JOB_STEP getCurrentState();
}
