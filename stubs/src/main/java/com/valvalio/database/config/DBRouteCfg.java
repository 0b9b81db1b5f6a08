// Stand-in for the service framework's database route configuration: dbroute.properties.
package com.valvalio.database.config;

import com.valvalio.aee.platform.Settings;

public final class DBRouteCfg {

	private DBRouteCfg() {
	}

	/** Property route.group.&lt;name&gt;, or null when it is not set. */
	public static String getGroup(String name) {
		return Settings.load("dbroute.properties").getProperty("route.group." + name);
	}

	/** Property route.&lt;group&gt;.&lt;key&gt;, or null when it is not set. */
	public static String getRoute(String group, String key) {
		return Settings.load("dbroute.properties").getProperty("route." + group + "." + key);
	}
}
