// Stand-in for the AEE platform's configuration values: the properties of global.cfg.
package com.valvalio.aee.common.conf;

import com.valvalio.aee.platform.Settings;

public final class Configuration {

	private Configuration() {
	}

	/** The value of key in global.cfg, or null when it is not set. */
	public static String getValue(String key) {
		return Settings.load("global.cfg").getProperty(key);
	}
}
