// Stand-in for the platform's Oracle connection pool: a NEW H2 connection (Oracle mode) per call
// for a route named in db.cfg (`route=<JDBC URL>`), auto-commit off; null for an unknown route.
// As Oracle's driver does, closing the connection commits what is still pending. The Oracle
// functions and procedures that the given SQL uses and H2 lacks are registered as H2 aliases.
package com.valvalio.aee.common.sp;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.h2.api.Interval;
import org.h2.value.Value;
import org.h2.value.ValueToObjectConverter;

import com.valvalio.aee.platform.Settings;

public class DataBaseConnectionProvider implements IServiceProvider {

	/** Column names that H2 reserves and Oracle does not. */
	public static final String NON_KEYWORDS = "MONTH,DAY,YEAR,HOUR,MINUTE,SECOND,VALUE,KEY";

	private static final String[] ALIASES = {
		"TO_NUMBER FOR \"com.valvalio.aee.common.sp.DataBaseConnectionProvider.toNumber\"",
		"P_DCL_TRUNCATETABLE FOR \"com.valvalio.aee.common.sp.DataBaseConnectionProvider.truncateTable\"",
	};

	public Object getService(String route) {
		String url = route == null ? null : Settings.load("db.cfg").getProperty(route);
		if (url == null) {
			return null;
		}
		try {
			// the database stays open between connections: H2 reopening a file database while another
			// connection joins it can leave that one without Oracle mode (then SYSDATE is "not found")
			String u = url.trim();
			Connection conn = DriverManager.getConnection(u.contains("DB_CLOSE_DELAY") ? u : u + ";DB_CLOSE_DELAY=-1", "sa", "");
			try (Statement st = conn.createStatement()) {
				st.execute("SET NON_KEYWORDS " + NON_KEYWORDS);
				for (String alias : ALIASES) {
					st.execute("CREATE ALIAS IF NOT EXISTS " + alias);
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

	/** The database procedure P_DCL_TRUNCATETABLE: empties the named table. */
	public static void truncateTable(Connection conn, String table, String resultCode, String resultInfo)
			throws Exception {
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("DELETE FROM " + table);
		}
	}
}
