/*
 * Writes a log row for each alert job run to a log database through configured SQL. After the
 * PREPARE step it checks the connection, then runs the prepare and begin statements. After FINISH
 * it runs the end statement with result code 0. On an exception raised outside PREPARE it runs the
 * end statement with code -1 and the stack trace. Every statement gets its named parameters from
 * the operate date, month, alert type, subtype and rule id fields.
 */
package com.valvalio.aee.app.crm.alert.plugin;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJob;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.IWorkerPlugin;
import com.valvalio.aee.etl.o.MapRecord;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * 输出告警的统计信息,调度开始,结束,异常等信息
 * 
 */
public class LogPlugin implements IWorkerPlugin {

	/**
	 * Service name passed to the DataBaseConnection provider; every statement opens its own
	 * connection under this name.
	 */
	private String logDB = null;

	private String logPrepareSQL = null;
	private String logBeginSQL = null;
	private String logEndSQL = null;
	private Logger log = Logger.getLogger(LogPlugin.class);

	protected String operateDate = null;
	protected String operateMonth = null;
	protected String alertType = null;
	protected String alertStype = null;
	protected String ruleID = null;

	public String getLogDB() {
		return logDB;
	}

	public void setLogDB(String logDB) {
		this.logDB = logDB;
	}

	public void setLogPrepareSQL(String logPrepareSQL) {
		this.logPrepareSQL = logPrepareSQL;
	}

	public String getLogBeginSQL() {
		return logBeginSQL;
	}

	public void setLogBeginSQL(String logBeginSQL) {
		this.logBeginSQL = logBeginSQL;
	}

	public String getLogEndSQL() {
		return logEndSQL;
	}

	public void setLogEndSQL(String logEndSQL) {
		this.logEndSQL = logEndSQL;
	}

	public LogPlugin() {
		super();
	}

	public void before(IJob.JOB_STEP s, IJobSession ctx) throws Exception {

	}

	public void after(IJob.JOB_STEP s, IJobSession ctx) throws Exception {
		// Every other step passes through without touching the database.
		if (s != IJob.JOB_STEP.PREPARE && s != IJob.JOB_STEP.FINISH) {
			return;
		}
		IServiceProvider sp = ServiceProviderManager.getInstance()
				.getServiceProvider("DataBaseConnection");
		Connection conn = (Connection) sp.getService(logDB);
		// A missing connection fails the step with an exception instead of skipping the log.
		if (conn == null) {
			String msg = "can not get connection " + logDB;
			log.error(msg);
			throw new Exception(msg);
		}
		// only used to check that the log database is reachable
		conn.close();
		if (s == IJob.JOB_STEP.PREPARE) {
			doDatabaseUpdate(logPrepareSQL, null);
			doDatabaseUpdate(logBeginSQL, null);
		} else if (s == IJob.JOB_STEP.FINISH) {
			MapRecord other = new MapRecord();
			other.put("RESULT_CODE", "0");
			other.put("RESULT_INFO", "OK.");
			doDatabaseUpdate(logEndSQL, other);
		}
	}

	/**
	 * Opens a fresh connection, binds the common fields plus any extra values by name, executes,
	 * commits and closes the connection even on failure.
	 */
	public void doDatabaseUpdate(String sql, MapRecord other) throws Exception {
		IServiceProvider sp = ServiceProviderManager.getInstance()
				.getServiceProvider("DataBaseConnection");
		Connection conn = (Connection) sp.getService(logDB);
		try {
			PreparedByNameStatement stmt = new PreparedByNameStatement(conn,
					sql);
			MapRecord param = new MapRecord();
			param.put("OPERATE_DATE", operateDate);
			param.put("OPERATE_MONTH", operateMonth);
			param.put("ALERT_TYPE", alertType);
			param.put("ALERT_STYPE", alertStype);
			param.put("RULE_ID", ruleID);
			// Extras are added after the common fields, so a key with the same name replaces the
			// common value.
			if (other != null) {
				param.putAll(other);
			}
			stmt.setValueByMap(param);
			stmt.execute();
			stmt.close();
			conn.commit();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	public void onException(IJobSession ctx, Exception e) {
		// A failure while the job is still in PREPARE writes no end row.
		if (ctx.getJob().getCurrentState() == IJob.JOB_STEP.PREPARE) {
			return;
		}
		MapRecord other = new MapRecord();
		other.put("RESULT_CODE", "-1");
		other.put("RESULT_INFO", ExceptionUtils.getExceptionStack(e));
		// Errors while logging are caught and only written to the logger, so onException never
		// throws.
		try {
			doDatabaseUpdate(logEndSQL, other);
		} catch (Exception ee) {
			log.error(ExceptionUtils.getExceptionStack(ee));
		}
	}

}
