// Stand-in for the service framework's global configuration: the properties of global.cfg.
package com.valvalio.common.config;

import com.valvalio.aee.platform.Settings;

public final class GlobalCfg {

	private GlobalCfg() {
	}

	/** The value of key in global.cfg, or null when it is not set. */
	public static String getProperty(String key) {
		return Settings.load("global.cfg").getProperty(key);
	}
}
