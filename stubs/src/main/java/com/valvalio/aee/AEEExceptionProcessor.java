// Stand-in for the AEE platform's exception processor: writes what a job or caller threw to the log.
package com.valvalio.aee;

import org.apache.log4j.Logger;

public final class AEEExceptionProcessor {

	private static final Logger LOG = Logger.getLogger(AEEExceptionProcessor.class);

	private AEEExceptionProcessor() {
	}

	public static void process(Throwable e) {
		LOG.error(e.getMessage(), e);
	}
}
