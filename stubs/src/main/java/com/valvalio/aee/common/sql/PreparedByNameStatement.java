// Stand-in for the AEE platform's statement with named binds: `:NAME` in the SQL (a colon inside a
// quoted literal is no bind; a name may repeat). A bind right after `SYSDATE +` or `SYSDATE -` is a
// number, as Oracle takes it there. Every bind starts as NULL; SQL with `?` takes
// positional values. SQL exceptions pass through unwrapped. It is a java.sql.Statement, the
// members of that interface handed on to the prepared statement.
package com.valvalio.aee.common.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PreparedByNameStatement implements Statement {

	private static final Pattern AFTER_SYSDATE = Pattern.compile("(?is).*\\bSYSDATE\\s*[-+]\\s*");

	private final String sql;
	private final List<String> names = new ArrayList<String>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final PreparedStatement ps;

	public PreparedByNameStatement(Connection conn, String sql) throws SQLException {
		this.sql = sql;
		this.ps = conn.prepareStatement(parse(sql));
	}

	/** Turns the `:NAME` binds into `?` and notes their names in order. */
	private String parse(String text) {
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			int end = i + 1;
			if (!quoted && c == ':') {
				while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
					end++;
				}
			}
			if (end > i + 1) {
				names.add(text.substring(i + 1, end));
				out.append(AFTER_SYSDATE.matcher(out).matches() ? "CAST(? AS NUMBER)" : "?");
				i = end - 1;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public String getSql() {
		return sql;
	}

	public void setString(String name, String value) {
		values.put(name, value);
	}

	public void setString(int index, String value) throws SQLException {
		ps.setString(index, value);
	}

	/** Sets the binds the map names and ignores its other keys; a null map sets nothing. */
	public void setValueByMap(Map<String, ?> map) {
		if (map != null) {
			for (String name : names) {
				if (map.containsKey(name)) {
					Object v = map.get(name);
					values.put(name, v == null ? null : v.toString());
				}
			}
		}
	}

	private void bind() throws SQLException {
		for (int i = 0; i < names.size(); i++) {
			ps.setObject(i + 1, values.get(names.get(i)));
		}
	}

	public ResultSet executeQuery() throws SQLException {
		bind();
		return ps.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		bind();
		return ps.executeUpdate();
	}

	public boolean execute() throws SQLException {
		bind();
		return ps.execute();
	}

	public void addBatch() throws SQLException {
		bind();
		ps.addBatch();
	}

	public int[] executeBatch() throws SQLException {
		return ps.executeBatch();
	}

	public void clearBatch() throws SQLException {
		ps.clearBatch();
	}

	public void setFetchSize(int rows) throws SQLException {
		ps.setFetchSize(rows);
	}

	public void close() throws SQLException {
		ps.close();
	}

	public boolean execute(String a0) throws SQLException {
		return ps.execute(a0);
	}
	public boolean execute(String a0, String[] a1) throws SQLException {
		return ps.execute(a0, a1);
	}
	public boolean execute(String a0, int a1) throws SQLException {
		return ps.execute(a0, a1);
	}
	public boolean execute(String a0, int[] a1) throws SQLException {
		return ps.execute(a0, a1);
	}
	public void cancel() throws SQLException {
		ps.cancel();
	}
	public ResultSet executeQuery(String a0) throws SQLException {
		return ps.executeQuery(a0);
	}
	public int executeUpdate(String a0, int[] a1) throws SQLException {
		return ps.executeUpdate(a0, a1);
	}
	public int executeUpdate(String a0, int a1) throws SQLException {
		return ps.executeUpdate(a0, a1);
	}
	public int executeUpdate(String a0) throws SQLException {
		return ps.executeUpdate(a0);
	}
	public int executeUpdate(String a0, String[] a1) throws SQLException {
		return ps.executeUpdate(a0, a1);
	}
	public int getMaxFieldSize() throws SQLException {
		return ps.getMaxFieldSize();
	}
	public void setMaxFieldSize(int a0) throws SQLException {
		ps.setMaxFieldSize(a0);
	}
	public int getMaxRows() throws SQLException {
		return ps.getMaxRows();
	}
	public void setMaxRows(int a0) throws SQLException {
		ps.setMaxRows(a0);
	}
	public void setEscapeProcessing(boolean a0) throws SQLException {
		ps.setEscapeProcessing(a0);
	}
	public int getQueryTimeout() throws SQLException {
		return ps.getQueryTimeout();
	}
	public void setQueryTimeout(int a0) throws SQLException {
		ps.setQueryTimeout(a0);
	}
	public SQLWarning getWarnings() throws SQLException {
		return ps.getWarnings();
	}
	public void clearWarnings() throws SQLException {
		ps.clearWarnings();
	}
	public void setCursorName(String a0) throws SQLException {
		ps.setCursorName(a0);
	}
	public ResultSet getResultSet() throws SQLException {
		return ps.getResultSet();
	}
	public int getUpdateCount() throws SQLException {
		return ps.getUpdateCount();
	}
	public boolean getMoreResults(int a0) throws SQLException {
		return ps.getMoreResults(a0);
	}
	public boolean getMoreResults() throws SQLException {
		return ps.getMoreResults();
	}
	public void setFetchDirection(int a0) throws SQLException {
		ps.setFetchDirection(a0);
	}
	public int getFetchDirection() throws SQLException {
		return ps.getFetchDirection();
	}
	public int getFetchSize() throws SQLException {
		return ps.getFetchSize();
	}
	public int getResultSetConcurrency() throws SQLException {
		return ps.getResultSetConcurrency();
	}
	public int getResultSetType() throws SQLException {
		return ps.getResultSetType();
	}
	public void addBatch(String a0) throws SQLException {
		ps.addBatch(a0);
	}
	public Connection getConnection() throws SQLException {
		return ps.getConnection();
	}
	public ResultSet getGeneratedKeys() throws SQLException {
		return ps.getGeneratedKeys();
	}
	public int getResultSetHoldability() throws SQLException {
		return ps.getResultSetHoldability();
	}
	public boolean isClosed() throws SQLException {
		return ps.isClosed();
	}
	public void setPoolable(boolean a0) throws SQLException {
		ps.setPoolable(a0);
	}
	public boolean isPoolable() throws SQLException {
		return ps.isPoolable();
	}
	public void closeOnCompletion() throws SQLException {
		ps.closeOnCompletion();
	}
	public boolean isCloseOnCompletion() throws SQLException {
		return ps.isCloseOnCompletion();
	}
	public <T> T unwrap(Class<T> a0) throws SQLException {
		return ps.unwrap(a0);
	}
	public boolean isWrapperFor(Class<?> a0) throws SQLException {
		return ps.isWrapperFor(a0);
	}

	public String toString() {
		return sql;
	}
}
