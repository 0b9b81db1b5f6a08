// Stand-in for the AEE platform's job session of one run.
package com.valvalio.aee.core;

public class JobSession implements IJobSession {

	private final Worker worker;
	private final IJob job;
	private Object packagedObject;

	public JobSession(Worker worker, IJob job, Object packagedObject) {
		this.worker = worker;
		this.job = job;
		this.packagedObject = packagedObject;
	}

	public Object getPackagedObject() {
		return packagedObject;
	}

	public void packageObject(Object o) {
		packagedObject = o;
	}

	public Worker getWorker() {
		return worker;
	}

	public IJob getJob() {
		return job;
	}
}
