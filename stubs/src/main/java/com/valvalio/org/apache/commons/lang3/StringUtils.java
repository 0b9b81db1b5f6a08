// Stand-in for the platform's relocated copy of commons-lang3 StringUtils; hands on to commons-lang3.
package com.valvalio.org.apache.commons.lang3;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isEmpty(cs);
	}

	public static boolean isBlank(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isBlank(cs);
	}

	public static boolean isNotBlank(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
	}
}
