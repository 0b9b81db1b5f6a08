// Stand-in for the AEE platform's result set helper: rows as maps of text.
package com.valvalio.aee.common.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ResultSetTool {

	private ResultSetTool() {
	}

	/** One mutable map a row, keyed by the column labels; SQL NULL as null, dates as yyyy-MM-dd HH:mm:ss,
	 * numbers without trailing zeros. */
	public static List<Map<String, String>> rs2ListMap(ResultSet rs) throws SQLException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		ResultSetMetaData md = rs.getMetaData();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		while (rs.next()) {
			Map<String, String> row = new HashMap<String, String>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Object v = rs.getObject(i);
				if (v instanceof java.util.Date || v instanceof java.time.temporal.Temporal) {
					row.put(md.getColumnLabel(i), fmt.format(rs.getTimestamp(i)));
				} else if (v instanceof java.math.BigDecimal) {
					// numbers as Oracle gives them: 150, 1.5
					row.put(md.getColumnLabel(i), ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString());
				} else {
					row.put(md.getColumnLabel(i), v == null ? null : rs.getString(i));
				}
			}
			list.add(row);
		}
		rs.close();
		return list;
	}
}
