// Stand-in for the AEE platform's procedure call with named binds, e.g. "P(:a,:b,:c)": the binds
// that autoMap is given go in, the others as NULL (the database stand-in has no out parameters, so
// execute returns no out values).
package com.valvalio.aee.common.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PrepareByNameProcedure {

	private final PreparedByNameStatement stmt;

	public PrepareByNameProcedure(Connection conn, String call) throws SQLException {
		stmt = new PreparedByNameStatement(conn, "CALL " + call);
	}

	public void autoMap(Map<String, String> params) {
		stmt.setValueByMap(params);
	}

	public Map<String, String> execute() throws SQLException {
		stmt.execute();
		return new HashMap<String, String>();
	}

	public void close() throws SQLException {
		stmt.close();
	}
}
