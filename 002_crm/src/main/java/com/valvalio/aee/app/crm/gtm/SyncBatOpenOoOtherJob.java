/*
 * Copies batch account-opening trades (type '10' rows in tf_bh_trade) into TF_F_USER_OTHERSERV one
 * day at a time. A progress row in TF_M_EXT_NUM, keyed by PARA_ATTR '3999' and the eparchy code,
 * works as a cursor. execute checks that database and eparchy_code are set and then calls sync.
 * sync creates the cursor row if it is absent, reads the last synced day and walks forward day by
 * day until it passes the moment the job object was created. For each day it inserts a 'bt' row
 * for every qualifying user on the database route, then writes that day back to the cursor on the
 * "res" route.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将批量开户业务同步到 TF_F_USER_OTHERSERV 表
 */
public class SyncBatOpenOoOtherJob extends Job {
	/**
	 * Row count of the cursor as returned by selSql; it keeps its previous value when the query
	 * returns no rows, and "0" triggers seeding the cursor.
	 */
	private String COUNT1 = "0";
	/**
	 * Day being synced, held as local midnight after parsing; starts at the cursor value and
	 * advances one day per loop pass.
	 */
	private Date LASTSYNC_DATE = new Date();
	/**
	 * Set when the job object is created and never changed, so it is the fixed upper bound of the
	 * catch-up loop.
	 */
	private Date CURRSYNC_DATE = new Date();
	/**
	 * yyyy-MM-dd text of the day being processed; it is what selSql5 stores back into the cursor.
	 */
	private String LDStr = "";
	/**
	 * Two-digit month taken from LDStr, for example "04" for an April day, matched against
	 * ACCEPT_MONTH.
	 */
	private String MONTHS;
	private String USER_ID;
	private String SERIAL_NUMBER;
	private String CUST_ID;
	private String COUNT2 = "0";
	/**
	 * Parameter map, rebuilt before every statement so that no stale keys leak between queries.
	 */
	private Map map;
	/**
	 * Route name for the trade queries and the TF_F_USER_OTHERSERV reads and writes; execute
	 * rejects a blank value.
	 */
	private String database;
	/**
	 * Selects the cursor row; the value "0730" also switches the trade query to selSql2.
	 */
	private String eparchy_code;

	/**
	 * Counts the cursor rows for this eparchy on the "res" route.
	 */
	String selSql = "SELECT COUNT(1) IV_COUNT1 "
			+ "FROM TF_M_EXT_NUM "
			+ "WHERE PARA_ATTR = '3999' "
			+ " AND EPARCHY_CODE = :eparchy_code";

	/**
	 * Seeds the cursor row with a fixed starting day in PARA_VALUE1, so the first run begins from
	 * that day.
	 */
	String insSql = "INSERT INTO TF_M_EXT_NUM (EPARCHY_CODE, PARA_ATTR, PARA_CODE1, PARA_CODE2, PARA_NAME, "
			+ "PARA_VALUE1, VALID_TAG, REMARK, UPDATE_TIME, UPDATE_STAFF_ID, UPDATE_DEPART_ID) "
			+ "SELECT :eparchy_code, '3999', 'BAT_SYNCBATOPENTOOTHER', :eparchy_code, "
			+ "'\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd\u036c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0775\ufffdOTHERSERV\ufffd\ufffd\u02b1\ufffd\ufffd', '2010-09-12', '0', '', SYSDATE, 'SYNCBAT', '00000' "
			+ "FROM DUAL";

	/**
	 * Reads the cursor as a date; sync parses only its leading yyyy-MM-dd part, because
	 * SimpleDateFormat.parse ignores trailing text.
	 */
	String selParSql = " SELECT TO_DATE(PARA_VALUE1, 'YYYY-MM-DD HH24:MI:SS') IV_LASTSYNC_DATE "
			+ "FROM TF_M_EXT_NUM WHERE PARA_ATTR = '3999' AND EPARCHY_CODE =:eparchy_code";

	/**
	 * Picks batch-opened trades accepted within one day, from 23:59:59 of the previous day
	 * (exclusive) to 23:59:59 of the synced day (inclusive). For example, LASTSYNC_DATE_J
	 * "…-03-04" and LASTSYNC_DATE "…-03-05" give the range (03-04 23:59:59, 03-05 23:59:59].
	 */
	String selSql1 = "Select user_id, serial_number, cust_id "
			+ "From tf_bh_trade a "
			+ "Where trade_type_code = '10' "
			+ "and ACCEPT_MONTH =:MONTHS "
			+ "And ACCEPT_DATE > to_date(:LASTSYNC_DATE_J || ' 23:59:59','YYYY-MM-DD HH24:MI:SS') "
			+ " And ACCEPT_DATE <= to_date(:LASTSYNC_DATE || ' 23:59:59','YYYY-MM-DD HH24:MI:SS') and batch_id is not null";

	/**
	 * Uses the same day window as selSql1 but also accepts trades without a batch id whose
	 * CUST_NAME matches either of two patterns.
	 */
	String selSql2 = "Select user_id, serial_number, cust_id "
			+ "From tf_bh_trade a "
			+ "Where trade_type_code = '10' "
			+ "and ACCEPT_MONTH =:MONTHS "
			+ "And ACCEPT_DATE > to_date(:LASTSYNC_DATE_J || ' 23:59:59','YYYY-MM-DD HH24:MI:SS') "
			+ "And ACCEPT_DATE <= to_date(:LASTSYNC_DATE || ' 23:59:59','YYYY-MM-DD HH24:MI:SS') "
			+ "and ((batch_id is not null) or (batch_id is null and (CUST_NAME like '%\u0524\ufffd\ufffd%' or CUST_NAME like '%\ufffd\ufffd%')))";

	/**
	 * Counts the user's SERVICE_MODE '0' rows; the partition is the user id modulo 10000, so user
	 * 123456789 reads partition 6789.
	 */
	String selSql3 = "SELECT COUNT(*) IV_COUNT2 "
			+ "FROM TF_F_USER_OTHERSERV "
			+ "WHERE PARTITION_ID = MOD(:USER_ID, 10000) "
			+ "AND USER_ID =:USER_ID "
			+ " AND SERVICE_MODE = '0'";

	/**
	 * Inserts a 'bt' row that stores CUST_ID in RSRV_STR1 and starts at today's midnight. The NOT
	 * EXISTS guard skips users who already have a 'bt' row with the same serial number and
	 * customer id, which makes it harmless to reprocess a day.
	 */
	String selSql4 = "INSERT INTO TF_F_USER_OTHERSERV "
			+ "(PARTITION_ID, USER_ID, SERVICE_MODE, SERIAL_NUMBER,"
			+ "RSRV_STR1,PROCESS_INFO,STAFF_ID,DEPART_ID,START_DATE,"
			+ "END_DATE,REMARK) "
			+ "SELECT MOD(:USER_ID, 10000), :USER_ID,'bt',"
			+ ":SERIAL_NUMBER, :CUST_ID, '\ufffd\u037b\ufffd\ufffd\ufffd\ufffd\u03f5\u01fc\ufffd\u04b5\ufffd\ufffd\ufffd\u00fb\ufffd',"
			+ " 'staff01', '00000', TRUNC(SYSDATE), "
			+ "TO_DATE('2050-12-31 23:59:59', 'YYYY-MM-DD HH24:MI:SS'),"
			+ " 'HXYD-YZ-REQ-20100902-010 \u02b5\ufffd\ufffd\ufffd\u01b5\u01fc\ufffd\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\u0328\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd' "
			+ "FROM DUAL where not exists (select * from TF_F_USER_OTHERSERV b "
			+ "where b.user_id = :USER_ID and b.serial_number = :SERIAL_NUMBER and b.rsrv_str1 = :CUST_ID  "
			+ "and b.service_mode = 'bt')";

	/**
	 * Moves the cursor to the day just processed.
	 */
	String selSql5 = "UPDATE TF_M_EXT_NUM  "
			+ "SET PARA_VALUE1 = :LDStr "
			+ "WHERE PARA_ATTR = '3999' "
			+ "AND EPARCHY_CODE = :EPARCHY_CODE";

	@Override
	public void execute(IJobSession ctx) throws Exception {
		// Both checks run before any database work, so a misconfigured job fails without touching
		// the cursor.
		if (database == null || database.trim().length() == 0) {
			throw new Exception("\ufffd\ufffd\u077f\ufffd\ufffd\ufffd\ufffd\u04f1\ufffd\ufffd\ufffd\u05b8\ufffd\ufffd.");
		}
		if (eparchy_code == null || eparchy_code.trim().length() == 0) {
			throw new Exception("eparchy_code\ufffd\ufffd\ufffd\ufffd\u05b8\ufffd\ufffd.");
		}

		sync();
	}

	/**
	 * The cursor is written after each day's inserts, so a failure partway through leaves the
	 * cursor at the last day that completed.
	 */
	public void sync() throws Exception {
		SimpleDateFormat format = null;
		Dao dao = new Dao();
		map = new HashMap();
		map.put("eparchy_code", eparchy_code);
		List<Map<String, String>> retList = dao.doDatabaseQueryByRoute(selSql,
				map, "res");
		if (retList != null && retList.size() > 0) {
			COUNT1 = retList.get(0).get("IV_COUNT1");
		}

		// Seeds the cursor only when none exists, so selParSql below always has a row to read.
		if (COUNT1.equals("0")) {
			map = new HashMap();
			map.put("eparchy_code", eparchy_code);
			dao.doDatabaseUpdateByRoute(insSql, map, "res");
		}

		map = new HashMap();
		map.put("eparchy_code", eparchy_code);
		List<Map<String, String>> retParList = dao.doDatabaseQueryByRoute(
				selParSql, map, "res");
		if (retParList != null && retParList.size() > 0) {
			LDStr = retParList.get(0).get("IV_LASTSYNC_DATE");
			// The formatter is created here and reused in the loop to turn the next day's text
			// back into a Date.
			format = new SimpleDateFormat("yyyy-MM-dd");
			LASTSYNC_DATE = format.parse(LDStr);
			MONTHS = LDStr.substring(5, 7);
		}

		// Runs while the synced day's midnight is earlier than the creation time, so today is
		// included. The loop starts at the cursor day itself, which means each run repeats the
		// last stored day.
		while (CURRSYNC_DATE.after(LASTSYNC_DATE)) {
			// An offset of 0 only formats the current day as yyyy-MM-dd.
			LDStr = addDays(LASTSYNC_DATE, 0);
			MONTHS = getMonth(LDStr);
			map = new HashMap();
			map.put("MONTHS", MONTHS);
			// The previous day gives the exclusive lower bound of the acceptance window.
			map.put("LASTSYNC_DATE_J", addDays(LASTSYNC_DATE, -1));
			map.put("LASTSYNC_DATE", addDays(LASTSYNC_DATE, 0));
			List<Map<String, String>> tradeList;
			// Eparchy "0730" uses the wider selSql2; all others use selSql1.
			if (!eparchy_code.equals("0730"))
				tradeList = dao.doDatabaseQueryByRoute(selSql1, map,
						database);
			else {
				tradeList = dao.doDatabaseQueryByRoute(selSql2, map, database);
			}
			for (int i = 0; i < tradeList.size(); i++) {
				USER_ID = tradeList.get(i).get("USER_ID");
				SERIAL_NUMBER = tradeList.get(i)
						.get("SERIAL_NUMBER");
				CUST_ID = tradeList.get(i).get("CUST_ID");
				map = new HashMap();
				map.put("USER_ID", USER_ID);
				List<Map<String, String>> countList = dao
						.doDatabaseQueryByRoute(selSql3, map, database);
				COUNT2 = countList.get(0).get("IV_COUNT2");
				// Inserts only for users who have no SERVICE_MODE '0' row; the count is read from
				// the first row of the COUNT query.
				if (Integer.parseInt(COUNT2) <= 0) {
					map = new HashMap();
					map.put("USER_ID", USER_ID);
					map.put("USER_ID", USER_ID);
					map.put("SERIAL_NUMBER", SERIAL_NUMBER);
					map.put("CUST_ID", CUST_ID);
					map.put("USER_ID", USER_ID);
					map.put("SERIAL_NUMBER", SERIAL_NUMBER);
					map.put("CUST_ID", CUST_ID);
					dao.doDatabaseUpdateByRoute(selSql4, map, database);
				}
			}

			// The cursor update goes to "res" even though the trades were written on the database
			// route.
			map = new HashMap();
			map.put("LDStr", LDStr);
			map.put("EPARCHY_CODE", eparchy_code);
			dao.doDatabaseUpdateByRoute(selSql5, map, "res");
			// Formatting the next day and parsing it back keeps LASTSYNC_DATE at midnight, for
			// example 03-05 00:00 becomes 03-06 00:00.
			LASTSYNC_DATE = format.parse(addDays(LASTSYNC_DATE, 1));
		}
	}

	/**
	 * Shifts the date by the given number of calendar days in the default time zone and returns it
	 * as yyyy-MM-dd. For example, -1 applied to the first of a month gives the last day of the
	 * previous month; a null date throws IllegalArgumentException.
	 */
	public String addDays(Date date, int amount) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if (date == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, amount);
		return format.format(c.getTime());
	}

	/**
	 * Returns characters 5–6 of a yyyy-MM-dd string; a string shorter than 7 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getMonth(String date) {
		return date.substring(5, 7);
	}
}
