// Stand-in for the AEE platform's map helpers over the flat "a.b.c" settings maps.
package com.valvalio.aee.common.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapTools {

	private MapTools() {
	}

	/** A new map of the entries under "key.", the prefix taken off. */
	public static Map<String, String> getSub(Map<String, String> map, String key) {
		Map<String, String> sub = new LinkedHashMap<String, String>();
		String prefix = key + ".";
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				sub.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return sub;
	}

	/** The keys one level below the root (the map's first key), in the map's order. */
	public static String[] getSubKeys(Map<String, String> map) {
		List<String> keys = new ArrayList<String>();
		if (!map.isEmpty()) {
			String prefix = map.keySet().iterator().next() + ".";
			for (String k : map.keySet()) {
				if (k.startsWith(prefix) && k.indexOf('.', prefix.length()) < 0) {
					keys.add(k);
				}
			}
		}
		return keys.toArray(new String[0]);
	}

	public static Map<String, String> addPrefix(Map<String, String> map, String prefix) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			result.put(prefix + "." + e.getKey(), e.getValue());
		}
		return result;
	}

	public static String mapToString(Map<String, String> map) {
		return String.valueOf(map);
	}
}
