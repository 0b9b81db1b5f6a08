// Stand-in for the AEE platform's string helper; hands on to commons-lang3.
package com.valvalio.aee.common.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isBlank(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isBlank(cs);
	}

	public static boolean isNotBlank(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(cs);
	}

	public static int indexOf(CharSequence seq, CharSequence searchSeq) {
		return org.apache.commons.lang3.StringUtils.indexOf(seq, searchSeq);
	}

	public static String replace(String text, String searchString, String replacement) {
		return org.apache.commons.lang3.StringUtils.replace(text, searchString, replacement);
	}
}
