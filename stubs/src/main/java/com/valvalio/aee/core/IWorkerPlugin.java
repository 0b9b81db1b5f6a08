// Stand-in for the AEE platform's worker plugin: called around each step of a job run.
package com.valvalio.aee.core;

public interface IWorkerPlugin {

	void before(IJob.JOB_STEP s, IJobSession ctx) throws Exception;

	void after(IJob.JOB_STEP s, IJobSession ctx) throws Exception;

	void onException(IJobSession ctx, Exception e);
}
