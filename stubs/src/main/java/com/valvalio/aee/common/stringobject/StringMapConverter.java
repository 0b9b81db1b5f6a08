// Stand-in for the AEE platform's converter of map texts such as {k=v,k2="text, with commas"}
// into a Map<String,String>.
package com.valvalio.aee.common.stringobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringMapConverter {

	/**
	 * Reads k=v pairs separated by commas, inside optional braces. A value in double quotes may
	 * hold commas, braces and \" or \\ escapes (so it may itself be such a text); an unquoted value
	 * runs to the next comma outside braces and is trimmed. Blank text gives an empty map.
	 */
	public Map<String, String> wrapFromString(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.trim().length() == 0) {
			return map;
		}
		String s = text.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				if (s.substring(i).trim().length() == 0) {
					break;
				}
				throw new IllegalArgumentException("no '=' after " + s.substring(i) + " in: " + text);
			}
			String key = s.substring(i, eq).trim();
			i = eq + 1;
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			StringBuilder value = new StringBuilder();
			if (i < s.length() && s.charAt(i) == '"') {
				i++;
				while (i < s.length() && s.charAt(i) != '"') {
					char c = s.charAt(i++);
					if (c == '\\' && i < s.length()) {
						c = s.charAt(i++);
					}
					value.append(c);
				}
				if (i >= s.length()) {
					throw new IllegalArgumentException("unclosed quote after " + key + "= in: " + text);
				}
				i++;
				while (i < s.length() && s.charAt(i) != ',') {
					i++;
				}
				map.put(key, value.toString());
			} else {
				int depth = 0;
				while (i < s.length() && (depth > 0 || s.charAt(i) != ',')) {
					char c = s.charAt(i++);
					depth += c == '{' ? 1 : c == '}' ? -1 : 0;
					value.append(c);
				}
				map.put(key, value.toString().trim());
			}
			i++;
		}
		return map;
	}
}
