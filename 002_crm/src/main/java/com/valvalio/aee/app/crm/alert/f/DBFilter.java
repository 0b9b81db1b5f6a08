/*
 * Decides for each business object whether it should be processed by running a configured SQL
 * query for it, and passes the object when at least one row comes back. onStart must run first. It
 * checks that the pool name and SQL are set, fills param with the business date, business month
 * and alert type values, and rewrites selectSQL with those values and with month or day offsets
 * resolved. filter then gets a connection from the DataBaseConnection provider for each object,
 * binds the object's fields and param by name, and closes the connection afterwards.
 */
package com.valvalio.aee.app.crm.alert.f;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.common.util.text.StrSubstitutor;
import com.valvalio.aee.etl.job.IBusinessObject;
import com.valvalio.aee.etl.o.MapRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Filter 数据库情况过滤器
 */
public class DBFilter extends AbstractFilter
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

	private Logger log = Logger.getLogger(DBFilter.class);

	/**
	 * Job-level values filled by onStart, bound in filter after each record's own values.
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

		// Plain placeholders are filled from param; offset forms that are still in the text are
		// handled by the loops below.
		String value = StrSubstitutor.replace(selectSQL, param);

		// Each pass resolves one month-offset placeholder and replaces every identical copy of it,
		// so the loop stops once none remain.
		while (true)
		{
			int index = value.indexOf("${OPERATE_MONTH");
			if (index < 0)
				break;
			int endIndex = value.indexOf("}", index);
			String placeholder = value.substring(index, endIndex + 1);
			// Adding 15 skips ${OPERATE_MONTH, so ${OPERATE_MONTH - 2} gives -2 and
			// ${OPERATE_MONTH+3} gives 3; a missing number makes parseInt throw out of onStart.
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
			// Adding 14 skips ${OPERATE_DATE, so ${OPERATE_DATE+7} resolves to the day seven days
			// after operateDate.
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
		// The resolved SQL replaces the template, so filter never sees placeholders.
		selectSQL = value;
		if (log.isDebugEnabled())
		{
			log.debug("after selectSQL\t:" + selectSQL);
		}
	}

	public boolean filter(IBusinessObject bo)
	{
		IServiceProvider sp = ServiceProviderManager.getInstance()
				.getServiceProvider("DataBaseConnection");
		// Without a connection, filter returns false for this object; it does the same for any
		// exception below.
		Connection conn = (Connection) sp.getService(database);
		if (conn == null)
		{
			log.error("can not get connection " + database);
			return false;
		}
		try
		{
			boolean flag = false;
			PreparedByNameStatement stmt = new PreparedByNameStatement(conn,
					selectSQL);
			stmt.setFetchSize(1);
			// bo must be a MapRecord; any other type throws ClassCastException, which the catch
			// turns into false.
			MapRecord mr = (MapRecord) bo;
			// The record's fields are bound by name first, then param.
			stmt.setValueByMap(mr);
			stmt.setValueByMap(param);
			ResultSet rs = stmt.executeQuery();
			// A single row is enough to return true; the row's content is not read.
			if (rs.next())
			{
				flag = true;
			}
			rs.close();
			stmt.close();
			return flag;
		} catch (Exception e)
		{
			log.error(ExceptionUtils.getExceptionStack(e));
			return false;
		} finally
		{
			// The connection is closed after every object, so each call to filter asks the
			// provider again.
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
}
