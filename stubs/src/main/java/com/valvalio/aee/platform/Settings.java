// Stand-in for the AEE platform's settings store: reads the settings files (db.cfg, global.cfg,
// dbroute.properties) from the configuration folder, the system property aee.conf (default "conf").
package com.valvalio.aee.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {

	private Settings() {
	}

	public static File confDir() {
		return new File(System.getProperty("aee.conf", "conf"));
	}

	/** The properties of one settings file of the configuration folder; empty when it is missing. */
	public static Properties load(String fileName) {
		Properties p = new Properties();
		File f = new File(confDir(), fileName);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("can not read " + f, e);
			}
		}
		return p;
	}
}
