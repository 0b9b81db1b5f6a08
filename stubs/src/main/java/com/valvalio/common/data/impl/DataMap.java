// Stand-in for the service framework's data row implementation. Its text form is JSON-like:
// {"K":"v","M":{...},"L":[...]}; parsing also takes K=v pairs and unquoted keys and values.
package com.valvalio.common.data.impl;

import com.valvalio.common.data.IData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap extends LinkedHashMap<String, Object> implements IData {

	private static final long serialVersionUID = 1L;

	public DataMap() {
	}

	/** Parses the text that toString() gives; blank text gives an empty map. */
	public DataMap(String text) {
		if (text != null && text.trim().length() > 0) {
			Object v = parse(text);
			if (!(v instanceof DataMap)) {
				throw new IllegalArgumentException("not a map text: " + text);
			}
			putAll((DataMap) v);
		}
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public String getString(String name, String defaultValue) {
		String v = getString(name);
		return v == null ? defaultValue : v;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	// ---- text form, shared with DatasetList ----

	/** Writes a value: maps as {...}, collections as [...], null as null, anything else as a quoted text. */
	static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/** Parses one value: a map (DataMap), a list (DatasetList), null, or a text (String). */
	static Object parse(String text) {
		int[] pos = { 0 };
		Object v = value(text, pos);
		skip(text, pos);
		if (pos[0] < text.length()) {
			throw error(text, pos, "unexpected text after the value");
		}
		return v;
	}

	private static Object value(String s, int[] pos) {
		skip(s, pos);
		if (pos[0] >= s.length()) {
			throw error(s, pos, "missing value");
		}
		char c = s.charAt(pos[0]);
		if (c == '{') {
			pos[0]++;
			DataMap m = new DataMap();
			skip(s, pos);
			if (peek(s, pos) == '}') {
				pos[0]++;
				return m;
			}
			while (true) {
				skip(s, pos);
				String key = peek(s, pos) == '"' ? quoted(s, pos) : bare(s, pos, ":=").trim();
				skip(s, pos);
				char sep = peek(s, pos);
				if (sep != ':' && sep != '=') {
					throw error(s, pos, "expected ':' or '=' after key " + key);
				}
				pos[0]++;
				m.put(key, value(s, pos));
				if (end(s, pos, '}')) {
					return m;
				}
			}
		}
		if (c == '[') {
			pos[0]++;
			DatasetList l = new DatasetList();
			skip(s, pos);
			if (peek(s, pos) == ']') {
				pos[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, pos));
				if (end(s, pos, ']')) {
					return l;
				}
			}
		}
		if (c == '"') {
			return quoted(s, pos);
		}
		String b = bare(s, pos, ",}]").trim();
		return "null".equals(b) ? null : b;
	}

	/** After a member: true at the closing bracket, false at a comma. */
	private static boolean end(String s, int[] pos, char close) {
		skip(s, pos);
		char c = peek(s, pos);
		pos[0]++;
		if (c == close) {
			return true;
		}
		if (c != ',') {
			pos[0]--;
			throw error(s, pos, "expected ',' or '" + close + "'");
		}
		return false;
	}

	private static String quoted(String s, int[] pos) {
		StringBuilder sb = new StringBuilder();
		pos[0]++;
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\' && pos[0] < s.length()) {
				char e = s.charAt(pos[0]++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
					pos[0] += 4;
					break;
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
		throw error(s, pos, "unclosed quote");
	}

	private static String bare(String s, int[] pos, String stops) {
		int start = pos[0];
		while (pos[0] < s.length() && stops.indexOf(s.charAt(pos[0])) < 0) {
			pos[0]++;
		}
		return s.substring(start, pos[0]);
	}

	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
	}

	private static char peek(String s, int[] pos) {
		return pos[0] < s.length() ? s.charAt(pos[0]) : (char) 0;
	}

	private static IllegalArgumentException error(String s, int[] pos, String what) {
		return new IllegalArgumentException(what + " at " + pos[0] + " in: " + s);
	}
}
