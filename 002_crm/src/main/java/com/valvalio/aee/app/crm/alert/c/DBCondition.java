/*
 * Decides whether a scheduled job should fire by checking whether a configured SQL query returns
 * any row, and leaves to subclasses, through trans, what that answer means. onStart must run
 * before ready. It checks that the pool name and SQL are set, loads the business date, business
 * month and alert type values into param, and rewrites selectSQL with those values and with any
 * month or day offsets resolved. ready then runs the rewritten SQL on a connection from the
 * DataBaseConnection service provider, binds param by name, and passes trans whether a first row
 * exists.
 */
package com.valvalio.aee.app.crm.alert.c;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.common.util.text.StrSubstitutor;
import com.valvalio.aee.etl.o.MapRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 定时作业触发条件判断，数据库为空或者不为空触发
 */
public abstract class DBCondition extends AbstractCondition
{
	/**
	 * 数据库连接池名称
	 */
	protected String database = null;
	/**
	 * 数据获取SQL语句
	 */
	protected String selectSQL = null;
	/**
	 * 业务日期输入格式：yyyyMMdd
	 */
	protected String operateDate = null;
	/**
	 * Business month in yyyyMM form; it is the base that month offset placeholders count from.
	 */
	protected String operateMonth = null;

	protected String alertType = null;
	protected String alertStype = null;

	private Logger log = Logger.getLogger(DBCondition.class);

	/**
	 * Named values filled by onStart, used first for text substitution in the SQL and later for
	 * binding statement parameters in ready.
	 */
	@SuppressWarnings("unchecked")
	private MapRecord param = new MapRecord();

	@SuppressWarnings("unchecked")
	public void onStart() throws Exception
	{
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
		param.put("OPERATE_DATE", this.operateDate);
		param.put("OPERATE_MONTH", this.operateMonth);
		param.put("ALERT_TYPE", this.alertType);
		param.put("ALERT_STYPE", this.alertStype);

		// Plain placeholders are filled from param first; offset forms such as ${OPERATE_MONTH-1}
		// that are still in the text are resolved by the two loops below.
		String value = StrSubstitutor.replace(selectSQL, param);
		while (true)
		{
			// Each pass resolves one month-offset placeholder, and replace swaps every identical
			// copy of it, so the loop ends once none are left.
			int index = value.indexOf("${OPERATE_MONTH");
			if (index < 0)
				break;
			int endIndex = value.indexOf("}", index);
			String placeholder = value.substring(index, endIndex + 1);
			// Adding 15 skips the characters of ${OPERATE_MONTH, so ${OPERATE_MONTH - 2} yields "-
			// 2", which becomes -2, and "+ 3" yields 3; an empty or non-numeric offset makes
			// parseInt throw out of onStart.
			String offset = value.substring(index + 15, endIndex).trim();
			if (offset.startsWith("-"))
				offset = "-" + offset.substring(1).trim();
			else if (offset.startsWith("+"))
				offset = offset.substring(1).trim();
			int add_month = Integer.parseInt(offset);
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			Date baseDate = df.parse(param.get("OPERATE_MONTH"));
			Calendar cal = Calendar.getInstance();
			cal.setTime(baseDate);
			// Calendar carries over into the year, so December plus one month formats as January
			// of the following year.
			cal.add(Calendar.MONTH, add_month);
			value = value.replace(placeholder, df.format(cal.getTime()));
		}
		while (true)
		{
			int index = value.indexOf("${OPERATE_DATE");
			if (index < 0)
				break;
			int endIndex = value.indexOf("}", index);
			String placeholder = value.substring(index, endIndex + 1);
			// Adding 14 skips ${OPERATE_DATE; the offset is counted in days from operateDate, and
			// month and year ends roll over.
			String offset = value.substring(index + 14, endIndex).trim();
			if (offset.startsWith("-"))
				offset = "-" + offset.substring(1).trim();
			else if (offset.startsWith("+"))
				offset = offset.substring(1).trim();
			int add_day = Integer.parseInt(offset);
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			Date baseDate = df.parse(param.get("OPERATE_DATE"));
			Calendar cal = Calendar.getInstance();
			cal.setTime(baseDate);
			cal.add(Calendar.DATE, add_day);
			value = value.replace(placeholder, df.format(cal.getTime()));
		}
		// Overwritten in place, so ready runs the fully resolved text.
		selectSQL = value;
		if (log.isDebugEnabled())
		{
			log.debug("after selectSQL\t:" + selectSQL);
		}
	}

	public boolean ready()
	{
		IServiceProvider sp = ServiceProviderManager.getInstance()
				.getServiceProvider("DataBaseConnection");
		Connection conn = (Connection) sp.getService(database);
		if (conn == null)
		{
			log.error("can not get connection " + database);
			return false;
		}
		PreparedByNameStatement stmt = null;
		try
		{
			boolean flag = false;
			stmt = new PreparedByNameStatement(conn,
					selectSQL);
			// Only whether a first row exists matters, so the driver is asked for one row at a
			// time.
			stmt.setFetchSize(1);
			// Named parameters in the SQL are bound by name from param.
			stmt.setValueByMap(param);
			ResultSet rs = stmt.executeQuery();
			// Whether a row exists is passed to trans, which turns it into the readiness result.
			if (rs.next())
			{
				flag = trans(true);
			} else
			{
				flag = trans(false);
			}
			rs.close();
			stmt.close();
			// Cleared so that the finally block does not close the statement a second time.
			stmt = null;
			return flag;
		} catch (Exception e)
		{
			// Any failure while preparing, binding or running the query is logged, and ready
			// reports not ready.
			log.error(ExceptionUtils.getExceptionStack(e));
			return false;
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception e)
				{
					log.error(ExceptionUtils.getExceptionStack(e));
				}
			}
			// The connection is closed on every path once it has been obtained, so each call to
			// ready asks the provider again.
			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
					log.error(ExceptionUtils.getExceptionStack(e));
				}
			}
		}
	}

	public abstract boolean trans(boolean flag);

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getName()).append("\n");
		sb.append("operateDate\t\t:").append(operateDate).append("\n");
		sb.append("operateMonth\t\t:").append(operateMonth).append("\n");
		sb.append("alertType\t\t:").append(alertType).append("\n");
		sb.append("alertStype\t\t:").append(alertStype).append("\n");
		sb.append("database\t\t\t:").append(database).append("\n");
		sb.append("selectSQL\t\t:").append(selectSQL).append("\n");
		return sb.toString();
	}
}
