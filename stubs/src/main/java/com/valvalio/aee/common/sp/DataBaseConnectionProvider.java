// Stand-in for the platform's Oracle connection pool: a NEW H2 connection (Oracle mode) per call
// for a route named in db.cfg (`route=<JDBC URL>`), auto-commit off; null for an unknown route.
// As Oracle's driver does, closing the connection commits what is still pending. The Oracle
// functions and procedures that the given SQL uses and H2 lacks, or reads more strictly than
// Oracle (TO_DATE), are registered as H2 aliases.
package com.valvalio.aee.common.sp;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Interval;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.mode.ToDateParser;
import org.h2.util.JSR310Utils;
import org.h2.value.Value;
import org.h2.value.ValueToObjectConverter;

import com.valvalio.aee.platform.Settings;

public class DataBaseConnectionProvider implements IServiceProvider {

	/** Column names that H2 reserves and Oracle does not. */
	public static final String NON_KEYWORDS = "MONTH,DAY,YEAR,HOUR,MINUTE,SECOND,VALUE,KEY";

	private static final String[] ALIASES = {
		"TO_NUMBER DETERMINISTIC FOR \"com.valvalio.aee.common.sp.DataBaseConnectionProvider.toNumber\"",
		"TO_DATE DETERMINISTIC FOR \"com.valvalio.aee.common.sp.DataBaseConnectionProvider.toDate\"",
		"P_DCL_TRUNCATETABLE FOR \"com.valvalio.aee.common.sp.DataBaseConnectionProvider.truncateTable\"",
	};

	/**
	 * Added to a URL that does not name them. The database stays open between connections: H2
	 * reopening a file database while another connection joins it can leave that one without
	 * Oracle mode (then SYSDATE is "not found"). As Oracle's, a commit is stored at once and the
	 * database outlives the client process, so ending the process never closes it under a job
	 * that is still running. The TO_DATE alias stands for H2's own, also when the database is
	 * opened again.
	 */
	private static final String[] URL_SETTINGS = { "DB_CLOSE_DELAY=-1", "DB_CLOSE_ON_EXIT=FALSE", "WRITE_DELAY=0",
		"BUILTIN_ALIAS_OVERRIDE=TRUE" };

	public Object getService(String route) {
		String url = route == null ? null : Settings.load("db.cfg").getProperty(route);
		if (url == null) {
			return null;
		}
		try {
			String u = url.trim();
			for (String setting : URL_SETTINGS) {
				u = u.contains(setting.substring(0, setting.indexOf('='))) ? u : u + ";" + setting;
			}
			Connection conn = DriverManager.getConnection(u, "sa", "");
			try (Statement st = conn.createStatement()) {
				st.execute("SET NON_KEYWORDS " + NON_KEYWORDS);
				// one connection at a time: first connections of a new database would race to create them
				synchronized (ALIASES) {
					for (String alias : ALIASES) {
						st.execute("CREATE ALIAS IF NOT EXISTS " + alias);
					}
				}
			}
			conn.setAutoCommit(false);
			return Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
					(proxy, m, args) -> {
						if (m.getName().equals("close") && !conn.isClosed() && !conn.getAutoCommit()) {
							conn.commit();
						}
						try {
							return m.invoke(conn, args);
						} catch (java.lang.reflect.InvocationTargetException e) {
							throw e.getCause();
						}
					});
		} catch (Exception e) {
			org.apache.log4j.Logger.getLogger(getClass()).error("can not connect route " + route, e);
			return null;
		}
	}

	/** Oracle's TO_NUMBER: of a text, a number, or a date difference (an interval, as days). */
	public static BigDecimal toNumber(Value value) {
		// a Value parameter: H2 can't hand text or intervals to an Object parameter
		Object v = ValueToObjectConverter.valueToDefaultObject(value, null, true);
		if (v == null) {
			return null;
		}
		if (v instanceof Interval) {
			Interval i = (Interval) v;
			BigDecimal seconds = BigDecimal.valueOf(i.getDays() * 86400L + i.getHours() * 3600L
					+ i.getMinutes() * 60L + i.getSeconds());
			seconds = seconds.add(BigDecimal.valueOf(i.getNanosOfSecond(), 9));
			BigDecimal days = seconds.divide(BigDecimal.valueOf(86400), 10, java.math.RoundingMode.HALF_UP);
			return i.isNegative() ? days.negate() : days;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		return new BigDecimal(v.toString().trim());
	}

	/**
	 * Oracle's TO_DATE: as Oracle does, a text of digits alone may leave out the punctuation of
	 * the format, and a text may leave out fields at the end of the format (they count as 0).
	 */
	public static LocalDateTime toDate(Connection conn, String text, String format) throws Exception {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		String f = format;
		if (f != null && t.matches("\\d+")) {
			f = f.replaceAll("\\W", "");
		} else if (f != null && t.matches("[\\d\\W]+")) {
			// as many fields of the format as the text has numbers
			Matcher m = Pattern.compile("(\\W*[A-Za-z]+\\d*){1," + t.split("\\D+").length + "}").matcher(f);
			f = m.lookingAt() ? m.group() : f;
		}
		SessionLocal session = (SessionLocal) conn.unwrap(JdbcConnection.class).getSession();
		return JSR310Utils.valueToLocalDateTime(ToDateParser.toDate(session, t, f), session);
	}

	/** The database procedure P_DCL_TRUNCATETABLE: empties the named table. */
	public static void truncateTable(Connection conn, String table, String resultCode, String resultInfo)
			throws Exception {
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("DELETE FROM " + table);
		}
	}
}
