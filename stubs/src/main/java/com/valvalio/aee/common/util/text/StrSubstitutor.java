// Stand-in for the AEE platform's variable substitution; hands on to commons-text.
package com.valvalio.aee.common.util.text;

import org.apache.commons.text.StringSubstitutor;

import java.util.Map;

public final class StrSubstitutor {

	private StrSubstitutor() {
	}

	/**
	 * Replaces each ${KEY} in source with the map's value. Unknown keys and null values are left
	 * as they stand, and $${ gives a literal ${.
	 */
	public static String replace(String source, Map<String, ?> valueMap) {
		StringSubstitutor s = new StringSubstitutor(valueMap);
		s.setValueDelimiterMatcher(null);
		return s.replace(source);
	}
}
