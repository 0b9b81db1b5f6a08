/*
 * Builds the SQL strings that move SMS reminder rows out of TI_O_SMS. A query picks due rows and
 * an update marks a row as taken. An insert into TI_OH_SMS archives a row, a delete removes it,
 * and error and re-insert statements put it back in TI_O_SMS. Every row-specific statement keys on
 * SMS_NOTICE_ID and embeds its values as quoted literals with single quotes doubled. The private
 * getCol helpers turn map values into SQL literals: a missing value or the text "null" becomes SQL
 * null, dates go through to_date, and each piece ends with a comma unless tag is false.
 */
package com.valvalio.aee.app.crm.sms;

import com.valvalio.aee.app.crm.common.job.TableDataMoveJob;

import java.util.Map;

/**
 * <li>@because 移动短信提醒数据
 */
public class SmsMoveJob extends TableDataMoveJob {

	@Override
	public String getDelSQL(Map<String, String> cond) {
		return "DELETE FROM TI_O_SMS WHERE SMS_NOTICE_ID = '"+toLiteral(cond.get("SMS_NOTICE_ID"))+"'";
	}

	@Override
	public String getInsSQL(Map<String, String> cond) {
		String insSQL = " INSERT INTO TI_O_SMS"
							+"(SMS_NOTICE_ID,PARTITION_ID,"
							+"  EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,SMS_NET_TAG,"
							+"  CHAN_ID,SEND_OBJECT_CODE,SEND_TIME_CODE,SEND_COUNT_CODE,"
							+"  RECV_OBJECT_TYPE,RECV_OBJECT,RECV_ID,SMS_TYPE_CODE,"
							+"  SMS_KIND_CODE,NOTICE_CONTENT_TYPE,NOTICE_CONTENT,REFERED_COUNT,"
							+"  FORCE_REFER_COUNT,FORCE_OBJECT,"
							+"  FORCE_START_TIME,FORCE_END_TIME,"
							+"  SMS_PRIORITY,"
							+"  REFER_TIME,"
							+"  REFER_STAFF_ID,REFER_DEPART_ID, DEAL_TIME, DEAL_STAFFID,DEAL_DEPARTID, DEAL_STATE,"
							+"  REMARK,REVC1,REVC2,REVC3,REVC4,MONTH,DAY) ";
							
		// Values follow the column list one for one, and each helper call emits its values with
		// trailing commas so the pieces concatenate into a single list.
		insSQL += " VALUES("+getColStrings(cond,"SMS_NOTICE_ID,PARTITION_ID");
		insSQL += getColStrings(cond,"EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,SMS_NET_TAG");
		insSQL += getColStrings(cond,"CHAN_ID,SEND_OBJECT_CODE,SEND_TIME_CODE,SEND_COUNT_CODE");
		insSQL += getColStrings(cond,"RECV_OBJECT_TYPE,RECV_OBJECT,RECV_ID,SMS_TYPE_CODE");
		insSQL += getColStrings(cond,"SMS_KIND_CODE,NOTICE_CONTENT_TYPE,NOTICE_CONTENT,REFERED_COUNT");
		insSQL += getColStrings(cond,"FORCE_REFER_COUNT,FORCE_OBJECT");
		// Date values must be text in yyyy-mm-dd hh24:mi:ss form, or to_date fails when the
		// statement runs.
		insSQL += getColDates(cond,"FORCE_START_TIME,FORCE_END_TIME");
		insSQL += getColString(cond,"SMS_PRIORITY");
		insSQL += getColDate(cond,"REFER_TIME");
		insSQL += getColStrings(cond,"REFER_STAFF_ID,REFER_DEPART_ID");
		insSQL += getColDate(cond,"DEAL_TIME");
		// DEAL_STATE is written as '15' whatever the map holds. The query accepts that state, so a
		// re-inserted row is picked up again.
		insSQL += getColStrings(cond,"DEAL_STAFFID,DEAL_DEPARTID")+"'15',";
		insSQL += getColStrings(cond,"REMARK,REVC1,REVC2,REVC3,REVC4,MONTH");
		// DAY closes the value list, so it is built with tag false to leave no trailing comma
		// before the parenthesis.
		insSQL += getColString(cond,"DAY",false)+")";
		return insSQL;
	}

	@Override
	public String getMovHisSQL(Map<String, String> cond) {
		String movhisSQL = " INSERT INTO TI_OH_SMS"
				+"(SMS_NOTICE_ID,PARTITION_ID,EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,SMS_NET_TAG,"
				+"CHAN_ID,SEND_OBJECT_CODE,SEND_TIME_CODE,SEND_COUNT_CODE,RECV_OBJECT_TYPE,"
				+"RECV_OBJECT,RECV_ID,SMS_TYPE_CODE,SMS_KIND_CODE,NOTICE_CONTENT_TYPE,NOTICE_CONTENT,"
				+"REFERED_COUNT,FORCE_REFER_COUNT,FORCE_OBJECT,FORCE_START_TIME,FORCE_END_TIME,"
				+"SMS_PRIORITY,REFER_TIME,REFER_STAFF_ID,REFER_DEPART_ID,DEAL_TIME,DEAL_STAFFID,"
				+"DEAL_DEPARTID,DEAL_STATE,REMARK,REVC1,REVC2,REVC3,REVC4,MONTH,DAY) ";
		
		// DEAL_TIME is replaced by SYSDATE, so the history row records when it was archived rather
		// than the earlier deal time.
		movhisSQL +=" SELECT SMS_NOTICE_ID,PARTITION_ID,EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,SMS_NET_TAG,"
				 +"CHAN_ID,SEND_OBJECT_CODE,SEND_TIME_CODE,SEND_COUNT_CODE,RECV_OBJECT_TYPE,"
				 +"RECV_OBJECT,RECV_ID,SMS_TYPE_CODE,SMS_KIND_CODE,NOTICE_CONTENT_TYPE,NOTICE_CONTENT,"
				 +"REFERED_COUNT,FORCE_REFER_COUNT,FORCE_OBJECT,FORCE_START_TIME,FORCE_END_TIME,"
				 +"SMS_PRIORITY,REFER_TIME,REFER_STAFF_ID,REFER_DEPART_ID,SYSDATE,DEAL_STAFFID,"
				 +"DEAL_DEPARTID,DEAL_STATE,REMARK,REVC1,REVC2,REVC3,REVC4,MONTH,DAY ";
				 
		movhisSQL +="   FROM TI_O_SMS ";
		movhisSQL +="  WHERE SMS_NOTICE_ID = '"+toLiteral(cond.get("SMS_NOTICE_ID"))+"'";
		return movhisSQL;
	}

	@Override
	public String getQuerySQL() {
		// Picks rows whose REFER_TIME has passed and whose DEAL_STATE is '15', '0' or null. A
		// missing priority counts as '5000', and rows sort by priority and then by REFER_TIME, so
		// a row with priority '1000' comes before one with no priority.
		return "SELECT SMS_NOTICE_ID,PARTITION_ID,EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,SMS_NET_TAG,"
				+"CHAN_ID,SEND_OBJECT_CODE,SEND_TIME_CODE,SEND_COUNT_CODE,RECV_OBJECT_TYPE,"
				+"RECV_OBJECT,RECV_ID,SMS_TYPE_CODE,SMS_KIND_CODE,NOTICE_CONTENT_TYPE,NOTICE_CONTENT,"
				+"REFERED_COUNT,FORCE_REFER_COUNT,FORCE_OBJECT,FORCE_START_TIME,FORCE_END_TIME,"					
				+"NVL(SMS_PRIORITY, '5000') SMS_PRIORITY,"
				+"REFER_TIME,REFER_STAFF_ID,REFER_DEPART_ID,DEAL_TIME,DEAL_STAFFID,"
				+"DEAL_DEPARTID,DEAL_STATE,REMARK,REVC1,REVC2,REVC3,REVC4,MONTH,DAY "
				+" FROM TI_O_SMS WHERE REFER_TIME < SYSDATE  "
				+" AND (DEAL_STATE = '15' OR DEAL_STATE IS NULL OR DEAL_STATE = '0') ORDER BY SMS_PRIORITY,REFER_TIME";
	}

	@Override
	public String getUpdTmpSQL(Map<String, String> cond) {
		// State '16' marks the row as taken; the query does not return it again.
		return "UPDATE TI_O_SMS SET DEAL_STATE = '16',DEAL_TIME=SYSDATE WHERE SMS_NOTICE_ID = '"+toLiteral(cond.get("SMS_NOTICE_ID"))+"'";
	}

	@Override
	public String getDBActionErrSQL(Map<String, String> cond, String err) {
		// Marks the row with state '7', which the query skips, and stores the error text after
		// getDbStrByLen with a limit of 200, with its quotes doubled.
		return "UPDATE TI_O_SMS SET DEAL_STATE = '7',DEAL_TIME=SYSDATE,REMARK='"+toLiteral(getDbStrByLen(err,200))+"' WHERE SMS_NOTICE_ID = '"+toLiteral(cond.get("SMS_NOTICE_ID"))+"'";
	}

	private String toLiteral(String value) {
		// String.valueOf turns a null into the text "null". Doubling each quote keeps the value
		// inside the literal, so O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Splits the comma-separated key list and appends one to_date literal with a trailing comma
	 * for each key, in list order.
	 */
	private String getColDates(Map<String, String> cond, String key) {
		StringBuilder sb = new StringBuilder("");
		String[] keys = key.split(",");
		for (String innerkey : keys) {
			sb.append(getColDate(cond, innerkey, true));
		}
		return sb.toString();
	}

	/**
	 * Splits the comma-separated key list and appends one quoted literal with a trailing comma for
	 * each key, in list order.
	 */
	private String getColStrings(Map<String, String> cond, String key) {
		StringBuilder sb = new StringBuilder("");
		String[] keys = key.split(",");
		for (String innerkey : keys) {
			sb.append(getColString(cond, innerkey, true));
		}
		return sb.toString();
	}

	private String getColString(Map<String, String> cond, String key) {
		return getColString(cond, key, true);
	}

	private String getColDate(Map<String, String> cond, String key) {
		return getColDate(cond, key, true);
	}

	/**
	 * With tag true, the value ab'c gives 'ab''c', and a missing or "null" value (spaces trimmed)
	 * gives null with a comma. Tag false drops the trailing comma.
	 */
	private String getColString(Map<String, String> cond, String key,
			boolean tag) {
		String value = cond.get(key);
		if(null==value || "null".equals(value.trim())){
			return tag?"null,":"null";
		}
		// escape single quotes so the value stays inside the SQL literal
		value = value.replace("'", "''");
		return tag?"'"+value+"',":"'"+value+"'";
	}

	/**
	 * Uses the same null and quote rules as getColString but wraps the value as
	 * to_date('value','yyyy-mm-dd hh24:mi:ss').
	 */
	private String getColDate(Map<String, String> cond, String key, boolean tag) {
		String value = cond.get(key);
		if(null==value || "null".equals(value.trim())){
			return tag?"null,":"null";
		}
		value = value.replace("'", "''");
		return tag?"to_date('"+value+"','yyyy-mm-dd hh24:mi:ss'),":"to_date('"+value+"','yyyy-mm-dd hh24:mi:ss')";
	}

}
