/*
 * Looks up extra rows for each business object with SQL and hands them, with the original object,
 * to a transformer. onStart checks the configuration, fills the operate values into the SQL,
 * resolves month and date offset placeholders and starts the transformer. get then runs the SQL
 * once per map record on its own connection. One row becomes a MapRecord, several rows a
 * ListMapRecord; a failure or a non-MapRecord input passes null to the transformer instead.
 */
package com.valvalio.aee.app.crm.alert.q;

import com.valvalio.aee.app.crm.alert.bo.ListMapRecord;
import com.valvalio.aee.app.crm.alert.t.ITransformer;
import com.valvalio.aee.app.crm.alert.t.SimpleMergeTransformer;
import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.sql.ResultSetTool;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.common.util.text.StrSubstitutor;
import com.valvalio.aee.etl.job.IBusinessObject;
import com.valvalio.aee.etl.o.MapRecord;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * 范例 select a.key1,a.key2,b.cust_id as cust_id,b.val1 as val1 
 * 
 */
public class DBQuery extends AbstractQuery {

	protected String database = null;
	protected String selectSQL = null;
	protected String operateDate = null;
	protected String operateMonth = null;
	protected String alertType = null;
	protected String alertStype = null;
	protected ITransformer transformer = null;

	private Logger log = Logger.getLogger(DBQuery.class);

	/**
	 * Filled in onStart and bound in get after each record's own values.
	 */
	private MapRecord param = new MapRecord();

	/**
	 * Substitutes the operate parameters into selectSQL and resolves
	 * ${OPERATE_MONTH+-n} and ${OPERATE_DATE+-n} offsets to concrete values.
	 */
	public void onStart() throws Exception {
		// A missing database name or SQL stops startup before anything is substituted.
		if (database == null || database.length() == 0 || selectSQL == null
				|| selectSQL.length() == 0) {
			String msg = "database and selectSQL can not null.";
			log.error(msg);
			throw new Exception(msg);
		}

		if (log.isDebugEnabled()) {
			log.debug("database\t\t:" + database);
			log.debug("selectSQL\t:" + selectSQL);
		}

		param.put("OPERATE_DATE", operateDate);
		param.put("OPERATE_MONTH", operateMonth);
		param.put("ALERT_TYPE", alertType);
		param.put("ALERT_STYPE", alertStype);

		// The loops below resolve any ${OPERATE_MONTH...} or ${OPERATE_DATE...} placeholders that
		// remain after this substitution.
		String value = StrSubstitutor.replace(selectSQL, param);
		try {
			// Repeats until no month placeholder remains; each replace rewrites every identical
			// occurrence at once.
			while (true) {
				int index = value.indexOf("${OPERATE_MONTH");
				if (index < 0) {
					break;
				}
				int endIndex = value.indexOf("}", index);
				String placeholder = value.substring(index, endIndex + 1);
				// Skips the 15 characters of "${OPERATE_MONTH". A placeholder with no offset would
				// leave an empty string here and fail to parse.
				String offset = value.substring(index + 15, endIndex).trim();

				// Whitespace around the sign is removed, so "- 2" becomes "-2" and "+1" becomes
				// "1".
				if (offset.startsWith("-")) {
					offset = "-" + offset.substring(1).trim();
				} else if (offset.startsWith("+")) {
					offset = offset.substring(1).trim();
				}
				int add_month = new Integer(offset).intValue();

				SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
				Date baseDate = df.parse(operateMonth);
				Calendar cal = Calendar.getInstance();
				cal.setTime(baseDate);
				// Calendar rolls over years, so an offset of +1 from a December month yields
				// January of the next year.
				cal.add(Calendar.MONTH, add_month);
				value = value.replace(placeholder, df.format(cal.getTime()));
			}

			// Same pattern for days: operateDate is read as yyyyMMdd, and 14 characters of
			// "${OPERATE_DATE" are skipped.
			while (true) {
				int index = value.indexOf("${OPERATE_DATE");
				if (index < 0) {
					break;
				}
				int endIndex = value.indexOf("}", index);
				String placeholder = value.substring(index, endIndex + 1);
				String offset = value.substring(index + 14, endIndex).trim();

				if (offset.startsWith("-")) {
					offset = "-" + offset.substring(1).trim();
				} else if (offset.startsWith("+")) {
					offset = offset.substring(1).trim();
				}
				int add_day = new Integer(offset).intValue();

				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				Date baseDate = df.parse(operateDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(baseDate);
				cal.add(Calendar.DATE, add_day);
				value = value.replace(placeholder, df.format(cal.getTime()));
			}

			// Assigned only after both loops succeed. On any parse error, selectSQL keeps its
			// original text and startup fails.
			selectSQL = value;
		} catch (Exception e) {
			log.error(ExceptionUtils.getExceptionStack(e));
			throw e;
		}

		if (log.isDebugEnabled()) {
			log.debug("after selectSQL\t:" + selectSQL);
		}

		// The transformer is started only after the SQL is final.
		if (transformer == null) {
			transformer = new SimpleMergeTransformer();
		}
		transformer.onStart();
	}

	public IBusinessObject get(IBusinessObject orgBo) {
		// A null input returns null without calling the transformer.
		if (orgBo == null) {
			log.error("input bo can not null.");
			return null;
		}

		IServiceProvider sp = ServiceProviderManager.getInstance()
				.getServiceProvider("DataBaseConnection");
		Connection conn = (Connection) sp.getService(database);
		if (conn == null) {
			log.error("can not get connection " + database);
			return null;
		}

		PreparedByNameStatement stmt = null;
		try {
			// Only a MapRecord input runs the query; any other type falls through to the final
			// trans with a null result.
			if (orgBo instanceof MapRecord) {
				stmt = new PreparedByNameStatement(
						conn, selectSQL);
				MapRecord mr = (MapRecord) orgBo;
				// Record values are bound first, then the fixed operate and alert parameters.
				stmt.setValueByMap(mr);
				stmt.setValueByMap(param);
				List<Map<String, String>> list = ResultSetTool.rs2ListMap(stmt
						.executeQuery());
				stmt.close();
				// Cleared so the finally block does not close it a second time.
				stmt = null;
				// No rows returns null directly, without calling the transformer, unlike the
				// failure paths.
				if (list == null || list.size() == 0) {
					return null;
				}
				
				if (list.size()>1){
					ListMapRecord values = new ListMapRecord();
					values.addAll(list);
					return trans(values, orgBo);
				}				
				MapRecord value = new MapRecord();
				value.putAll(list.get(0));
				return trans(value, orgBo);
			}
		} catch (Exception e) {
			log.error(ExceptionUtils.getExceptionStack(e));
			// On a query failure the transformer still runs, with a null result.
			return trans(null, orgBo);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.error(ExceptionUtils.getExceptionStack(e));
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					log.error(ExceptionUtils.getExceptionStack(e));
				}
			}
		}
		return trans(null, orgBo);
	}

	/**
	 * Relies on onStart having set the transformer; called before onStart, it throws
	 * NullPointerException.
	 */
	public IBusinessObject trans(IBusinessObject resultBo,
			IBusinessObject orgBo) {
		return transformer.trans(resultBo, orgBo);
	}

	public void onEnd() throws Exception {
		transformer.onEnd();
	}

}
