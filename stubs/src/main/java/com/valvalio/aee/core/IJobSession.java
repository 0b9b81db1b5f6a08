// Stand-in for the AEE platform's job session: one run of a job, with the object handed to it.
package com.valvalio.aee.core;

public interface IJobSession {

	Object getPackagedObject();

	void packageObject(Object o);

	Worker getWorker();

	IJob getJob();
}
