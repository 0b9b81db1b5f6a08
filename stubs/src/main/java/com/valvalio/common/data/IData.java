// Stand-in for the service framework's data row: a map of names to values.
package com.valvalio.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {

	/** The value as text, or null when the name has no value. */
	String getString(String name);

	/** The value as text, or defaultValue when the name has no value. */
	String getString(String name, String defaultValue);
}
