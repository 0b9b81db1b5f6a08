// Stand-in for the AEE platform's service base class: a named service whose @PlatformServiceMethod
// methods the console calls as <ServiceName>.<method>.
package com.valvalio.aee.platform.service;

public abstract class AbstractPlatformService {

	/** The class name without its "Service" ending, e.g. C2BService gives C2B. */
	public String getServiceName() {
		return getClass().getSimpleName().replaceAll("Service$", "");
	}

	public abstract String getServiceDescription();

	public void start() {
	}
}
