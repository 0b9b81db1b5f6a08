/*
 * Runs SQL on a database connection picked by route name, through the service provider registered
 * as DataBaseConnection. Each call gets its own connection and binds named parameters from a map
 * with PreparedByNameStatement. It closes the statement and connection in finally. Queries return
 * row maps or delimited text lines. Updates split their SQL on semicolons, run each piece in
 * order, commit once, and on any exception roll back and rethrow.
 */
package com.valvalio.aee.app.crm.common;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.sql.ResultSetTool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Dao {
	protected IServiceProvider isp;

	public Dao() {
		super();
		isp = ServiceProviderManager.getInstance().getServiceProvider(
				"DataBaseConnection");
	}

	/**
	 * Returns null for blank SQL, otherwise one map per row as built by ResultSetTool.rs2ListMap.
	 * A missing connection throws here, while the update methods return 0.
	 */
	public List<Map<String, String>> doDatabaseQueryByRoute(String sql,
			Map<String, String> arg, String route) throws Exception {
		if (sql == null || sql.trim().length() == 0)
			return null;

		Connection conn = (Connection) isp.getService(route);
		PreparedByNameStatement stmt = null;

		try {
			if (conn == null) {
				throw new Exception("can not get database connection for : "
						+ route);
			}

			stmt = new PreparedByNameStatement(conn, sql);
			stmt.setValueByMap(arg);
			ResultSet rs = stmt.executeQuery();
			List<Map<String, String>> list = ResultSetTool.rs2ListMap(rs);

			// Nulling stmt after closing stops finally from closing it again; finally still closes
			// it when executeQuery or the conversion throws.
			stmt.close();
			stmt = null;

			return list;
		} finally {

			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}

	}

	/**
	 * 将2条SQL一起提交事务
	 */
	public int doDatabaseUpdateByRouteTest(String sql1, String sql2,
			Map<String, String> arg, String route) throws Exception {
		// Ends as the count from the last non-blank piece run, not a sum; 0 when sql1 is blank or
		// no connection is available.
		int cnt = 0;

		if (sql1 == null || sql1.trim().length() == 0)
			return cnt;

		Connection conn = (Connection) isp.getService(route);
		PreparedByNameStatement stmt = null;

		try {
			if (conn == null)
				return cnt;

			/*
			 * 执行第一个SQL
			 */
			StringTokenizer st = new StringTokenizer(sql1, ";", false);
			// Pieces from sql1 and then sql2 run in turn on one connection with the same arg map;
			// 'A; ;B' runs A and B and skips the blank piece.
			while (st.hasMoreElements()) {
				String tempSql = st.nextToken();
				if (tempSql != null && tempSql.trim().length() > 0) {
					stmt = new PreparedByNameStatement(conn, tempSql);
					stmt.setValueByMap(arg);

					cnt = stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
			}

			/*
			 * 执行第2个SQL
			 */
			StringTokenizer st2 = new StringTokenizer(sql2, ";", false);
			while (st2.hasMoreElements()) {
				String tempSql = st2.nextToken();
				if (tempSql != null && tempSql.trim().length() > 0) {
					stmt = new PreparedByNameStatement(conn, tempSql);
					stmt.setValueByMap(arg);

					cnt = stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
			}

			// One commit after both scripts, so an exception in any piece reaches the rollback
			// before anything here is committed.
			conn.commit();
		} catch (Exception e) {
			// conn cannot be null here, since a null connection returns before any statement runs.
			conn.rollback();
			throw e;
		} finally {

			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();

		}

		return cnt;
	}

	public int doDatabaseUpdateByRoute(String sql, Map<String, String> arg,
			String route) throws Exception {

		int cnt = 0;

		if (sql == null || sql.trim().length() == 0)
			return cnt;

		Connection conn = (Connection) isp.getService(route);
		PreparedByNameStatement stmt = null;

		try {
			if (conn == null)
				return cnt;

			// For example 'DELETE ...;INSERT ...' runs as two statements, then commits once.
			StringTokenizer st = new StringTokenizer(sql, ";", false);
			while (st.hasMoreElements()) {
				String tempSql = st.nextToken();

				if (tempSql != null && tempSql.trim().length() > 0) {
					stmt = new PreparedByNameStatement(conn, tempSql);
					stmt.setValueByMap(arg);

					cnt = stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
			}

			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {

			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();

		}

		return cnt;

	}

	/**
	 * 返回查询的行
	 */
	public List<String> doDbQueryForCTB(String sql, Map<String, String> arg,
			String route) throws Exception {

		if (sql == null || sql.trim().length() == 0)
			return null;

		// Separator goes between the columns of a line, never after the last one.
		byte[] bytes = { 0x19 };
		String seprator = new String(bytes);

		List<String> lines = new ArrayList<String>();
		Connection conn = (Connection) isp.getService(route);

		PreparedByNameStatement stmt = null;

		try {
			if (conn == null)
				throw new Exception("there is no database named " + route
						+ " in db.cfg, please add the conf seg in db.cfg");

			stmt = new PreparedByNameStatement(conn, sql);
			stmt.setValueByMap(arg);
			ResultSet rs = stmt.executeQuery();

			int colCount = 0;
			if (null != rs) {
				String tempValue = null;
				StringBuilder sb = new StringBuilder();
				// A row of x, null, y becomes x, an empty field and y joined by two separators,
				// plus a trailing newline. Each value is trimmed and loses its newlines and
				// carriage returns, so a row stays on one line.
				colCount = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					for (int i = 0; i < colCount; i++) {
						tempValue = rs.getString(i + 1);
						if (null == tempValue) {
							tempValue = "";
						}
						tempValue = tempValue.trim();

						tempValue = tempValue.replaceAll("\n", "");
						tempValue = tempValue.replaceAll("\r", "");
						sb.append(tempValue);

						if (i < colCount - 1) {
							sb.append(seprator);
						}
					}
					sb.append("\n");
					lines.add(sb.toString());
					sb.delete(0, sb.length());

				}
			}
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}

		// An empty list, not null, when no rows match.
		return lines;
	}
}
