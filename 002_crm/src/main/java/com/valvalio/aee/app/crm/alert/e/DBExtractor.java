/*
 * Runs one configured query in onStart, keeps every result row in memory, then hands the rows out
 * in order through hasNext and next. onStart must come first; before it rows is empty and hasNext
 * is false.
 */
package com.valvalio.aee.app.crm.alert.e;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.sql.ResultSetTool;
import com.valvalio.aee.etl.job.IBusinessObject;
import com.valvalio.aee.etl.o.MapRecord;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Extract from a database: reads the rows of selectSQL in onStart and hands them out one at a time as
 * MapRecords. The operate values reach selectSQL only through ${...} in the rule's XML.
 */
public class DBExtractor extends AbstractExtractor
{
	/**
	 * 数据库连接池名称
	 */
	protected String database = null;
	/**
	 * 数据获取SQL语句
	 */
	protected String selectSQL = null;

	private Logger log = Logger.getLogger(DBExtractor.class);

	/**
	 * Replaced whole by each onStart; index points at the next row to hand out.
	 */
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	private int index = 0;

	public void onStart() throws Exception
	{
		// Both settings must be non-empty, and the check runs before any connection is taken.
		if (database == null || database.length() == 0 || selectSQL == null
				|| selectSQL.length() == 0)
		{
			String msg = "database and selectSQL can not null.";
			log.error(msg);
			throw new Exception(msg);
		}
		if (log.isDebugEnabled())
		{
			log.debug("database\t\t:" + database);
			log.debug("selectSQL\t:" + selectSQL);
		}
		IServiceProvider sp = ServiceProviderManager.getInstance()
				.getServiceProvider("DataBaseConnection");
		// The connection is picked by the database name through the "DataBaseConnection" service
		// provider.
		Connection conn = (Connection) sp.getService(database);
		if (conn == null)
		{
			String msg = "can not get connection " + database;
			log.error(msg);
			throw new Exception(msg);
		}
		try
		{
			PreparedByNameStatement stmt = new PreparedByNameStatement(conn,
					selectSQL);
			rows = ResultSetTool.rs2ListMap(stmt.executeQuery());
			stmt.close();
			// Reset so that a repeated onStart starts again from the first row of the new result.
			index = 0;
		} finally
		{
			// In finally, so the connection is closed even when the query throws.
			conn.close();
		}
	}

	public boolean hasNext()
	{
		return index < rows.size();
	}

	public IBusinessObject next()
	{
		MapRecord mr = new MapRecord();
		// Callers must check hasNext first; index moves on only after the row at it is read.
		mr.putAll(rows.get(index++));
		return mr;
	}
}
