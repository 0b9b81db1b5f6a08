// Stand-in for the AEE platform's date formatting helper; hands on to commons-lang3.
package com.valvalio.aee.common.util;

import java.util.Date;

public final class DateFormatUtils {

	private DateFormatUtils() {
	}

	public static String format(Date date, String pattern) {
		return org.apache.commons.lang3.time.DateFormatUtils.format(date, pattern);
	}
}
