// Stand-in for the AEE platform's exception helper; hands on to commons-lang3.
package com.valvalio.aee.common.util;

public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/** The stack trace of t as text, its causes included. */
	public static String getExceptionStack(Throwable t) {
		return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
	}
}
