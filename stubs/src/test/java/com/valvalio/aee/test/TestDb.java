package com.valvalio.aee.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.ResultSetTool;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;

/**
 * The tests' one database helper: fresh in-memory H2 databases (Oracle mode) for the routes a test
 * names, each loaded with the given schema scripts from the class path, and the settings files of
 * a temporary configuration folder.
 */
public final class TestDb {

	private static File conf;

	private TestDb() {
	}

	/** Empties each route's database and runs the scripts (class path resources) on it. */
	public static void setUp(String[] scripts, String... routes) throws Exception {
		if (conf == null) {
			conf = Files.createTempDirectory("aee-conf").toFile();
		}
		System.setProperty("aee.conf", conf.getPath());
		for (File f : conf.listFiles()) {
			f.delete();
		}
		for (String route : routes) {
			setting("db.cfg", route, "jdbc:h2:mem:" + route + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
			try (Connection c = connect(route); Statement st = c.createStatement()) {
				st.execute("DROP ALL OBJECTS");
				for (String script : scripts) {
					st.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
				}
			}
		}
	}

	/** Sets one key of a settings file (db.cfg, global.cfg, dbroute.properties). */
	public static void setting(String file, String key, String value) throws Exception {
		Properties p = new Properties();
		File f = new File(conf, file);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		p.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	public static Connection connect(String route) {
		return (Connection) ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection").getService(route);
	}

	/** Runs one statement with positional values and commits. */
	public static int update(String route, String sql, Object... values) throws Exception {
		try (Connection c = connect(route); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}
	}

	public static List<Map<String, String>> query(String route, String sql, Object... values) throws Exception {
		try (Connection c = connect(route); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ResultSetTool.rs2ListMap(ps.executeQuery());
		}
	}

	/** The first column of each row, joined by spaces; the error's text while the query fails. */
	public static String col(String route, String sql, Object... values) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> row : query(route, sql, values)) {
				sb.append(' ').append(row.values().iterator().next());
			}
			return sb.toString().trim();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** The number of rows the query gives; -1 while it fails. */
	public static int count(String route, String sql, Object... values) {
		try {
			return query(route, sql, values).size();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Waits (at most ten seconds) until the condition holds; false when it never did. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Builds and starts the worker, waits for the condition, then always stops and joins it; false when it never held. */
	public static boolean runUntil(String workerXml, BooleanSupplier condition) throws Exception {
		Worker w = AEEPlatform.buildWorker(workerXml);
		w.start();
		try {
			return waitFor(condition);
		} finally {
			w.stop();
			w.join();
		}
	}
}
