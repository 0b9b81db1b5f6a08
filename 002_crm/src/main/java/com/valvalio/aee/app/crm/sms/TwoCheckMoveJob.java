/*
 * Supplies the SQL texts that the TableDataMoveJob base class runs to move pending
 * TI_O_TWOCHECK_SMS rows into the TI_O_SMS send table and the TI_OH_TWOCHECK_SMS history table.
 * Apart from the query, each text is built for one row from a cond map keyed by the column names
 * the query selects. The update, delete and history texts pick that row by FLOW_ID. Values are
 * spliced in as SQL literals, with single quotes doubled by escapeLiteral and, in the column
 * helpers, a null or "null" value written as SQL null.
 */
package com.valvalio.aee.app.crm.sms;

import com.valvalio.aee.app.crm.common.job.TableDataMoveJob;

import java.util.Map;

/**
 * 双重校验短信转移子类
 * 
 * */
public class TwoCheckMoveJob extends TableDataMoveJob {

	@Override
	public String getDelSQL(Map<String, String> cond) {
		return "DELETE FROM TI_O_TWOCHECK_SMS WHERE FLOW_ID = '"+escapeLiteral(cond.get("FLOW_ID"))+"'";
	}

	/**
	 * Values follow the 24 listed columns in order; RECV_OBJECT and RECV_ID both take
	 * SERIAL_NUMBER.
	 */
	@Override
	public String getInsSQL(Map<String, String> cond) {
		// 拼装SQL
		String insSQL = " INSERT INTO TI_O_SMS("
				+ "SMS_NOTICE_ID,"
				+ "PARTITION_ID,  "
				+ "EPARCHY_CODE,"
				+ "IN_MODE_CODE,"
				+ "SMS_NET_TAG,"
				+ "CHAN_ID,"
				+ "SEND_TIME_CODE,"
				+ "RECV_OBJECT_TYPE, "
				+ "FORCE_REFER_COUNT,  "
				+ "RECV_OBJECT,"
				+ "RECV_ID,"
				+ "SMS_TYPE_CODE, "
				+ "SMS_KIND_CODE,"
				+ "NOTICE_CONTENT_TYPE, "
				+ "NOTICE_CONTENT,  "
				+ "FORCE_OBJECT, "
				+ "SMS_PRIORITY,  "
				+ "REFER_TIME,  "
				+ "REFER_STAFF_ID,"
				+ "REFER_DEPART_ID, "
				+ "DEAL_STATE,  "
				+ "REVC3, "
				+ "MONTH," 
				+ "DAY) ";

		// PARTITION_ID is SMS_ID mod 1000, e.g. SMS_ID 123456 gives mod('123456',1000) = 456; a
		// null SMS_ID gives null for both columns.
		insSQL += " VALUES(" + getColString(cond, "SMS_ID")
				+ "mod("+ getColString(cond, "SMS_ID", false) + ",1000),";
		// Constants fill IN_MODE_CODE through FORCE_REFER_COUNT in column order.
		insSQL += getColString(cond, "EPARCHY_CODE") + "'0','0','C006','1','00',1,";
		insSQL += getColStrings(cond, "SERIAL_NUMBER,SERIAL_NUMBER") + "'H1','03','0',";
		insSQL += getColString(cond, "SMS_CONTENT");
		// FORCE_OBJECT is EXTEND_TAG followed by the last eight characters of FLOW_ID, e.g. tag AB
		// and FLOW_ID X123456789 give AB23456789; FLOW_ID must be non-null and at least eight
		// characters long or this line throws.
		insSQL += "'"+escapeLiteral(cond.get("EXTEND_TAG") + cond.get("FLOW_ID").substring(cond.get("FLOW_ID").length()-8))+ "',";
		// SMS_PRIORITY takes RSRV_STR1, which the query turns into 1000 when it is null.
		insSQL += getColString(cond, "RSRV_STR1");
		insSQL += getColDate(cond, "INSERT_TIME");
		insSQL += getColStrings(cond, "UPDATE_STAFF_ID,UPDATE_DEPART_ID");
		// DEAL_STATE of the new send row is always 15.
		insSQL += "15,";
		insSQL += getColString(cond, "RSRV_STR3");
		insSQL += "TO_NUMBER(TO_CHAR(SYSDATE,'MM')), TO_NUMBER(TO_CHAR(SYSDATE,'DD'))"+")";
		return insSQL;
	}

	/**
	 * The history row keeps state '3' when the source row is at '3' and gets 'F' for any other
	 * state.
	 */
	@Override
	public String getMovHisSQL(Map<String, String> cond) {
		
		// 拼装移动到历史表的SQL
		String movhisSQL = "INSERT INTO TI_OH_TWOCHECK_SMS("
				+ "FLOW_ID,TRADE_ID,SERIAL_NUMBER,DEAL_STATE,EXTEND_TAG,SMS_CONTENT,"
				+ "ANSWER_CONTENT,TIMEOUT,UPDATE_TIME,INSERT_TIME,EPARCHY_CODE,RSRV_STR1,RSRV_STR2,RSRV_STR3,RSRV_STR4,"
				+ "RSRV_STR5,OPR_SOURCE,UPDATE_STAFF_ID,UPDATE_DEPART_ID,SP_CODE,SP_NAME,BIZ_CODE,BIZ_NAME,SMS_ID,SMS_TYPE,"
				+ "ACCEPT_MONTH,SYNC_STATE,SYNC_TIME) ";
		movhisSQL += "SELECT FLOW_ID,TRADE_ID,SERIAL_NUMBER,DEAL_STATE,EXTEND_TAG,SMS_CONTENT,"
				+ "ANSWER_CONTENT,TIMEOUT,UPDATE_TIME,INSERT_TIME,EPARCHY_CODE,RSRV_STR1,RSRV_STR2,RSRV_STR3,RSRV_STR4,"
				+ "RSRV_STR5,OPR_SOURCE,UPDATE_STAFF_ID,UPDATE_DEPART_ID,SP_CODE,SP_NAME,BIZ_CODE,BIZ_NAME,SMS_ID,SMS_TYPE,"
				+ "ACCEPT_MONTH,DECODE(SYNC_STATE, '3','3','F'),SYSDATE ";
		movhisSQL += "  FROM TI_O_TWOCHECK_SMS ";
		movhisSQL += " WHERE FLOW_ID = '" + escapeLiteral(cond.get("FLOW_ID")) + "' ";
		return movhisSQL;
	}

	/**
	 * Pending rows are those with SYNC_STATE null or '0', oldest INSERT_TIME first.
	 */
	@Override
	public String getQuerySQL() {
		return "SELECT FLOW_ID,TRADE_ID,SERIAL_NUMBER,DEAL_STATE,EXTEND_TAG,SMS_CONTENT,"
				+ "ANSWER_CONTENT,TIMEOUT,UPDATE_TIME,INSERT_TIME,EPARCHY_CODE,NVL(RSRV_STR1, 1000) RSRV_STR1,RSRV_STR2,RSRV_STR3,RSRV_STR4,"
				+ "RSRV_STR5,OPR_SOURCE,UPDATE_STAFF_ID,UPDATE_DEPART_ID,SP_CODE,SP_NAME,BIZ_CODE,BIZ_NAME,SMS_ID,SMS_TYPE,"
				+ "ACCEPT_MONTH,SYNC_STATE,SYNC_TIME " 
				+ " FROM TI_O_TWOCHECK_SMS WHERE SYNC_STATE IS NULL OR SYNC_STATE = '0' ORDER BY INSERT_TIME";
	}

	@Override
	public String getUpdTmpSQL(Map<String, String> cond) {
		return "UPDATE TI_O_TWOCHECK_SMS SET SYNC_STATE='2',SYNC_TIME=SYSDATE WHERE FLOW_ID = '"
				+ escapeLiteral(cond.get("FLOW_ID")) + "'";
	}

	/**
	 * Marks the row '3' with the current time and stores the error text, passed through
	 * getDbStrByLen with 100 and then escaped, in RSRV_STR5.
	 */
	@Override
	public String getDBActionErrSQL(Map<String, String> cond, String err) {
		return "UPDATE TI_O_TWOCHECK_SMS SET SYNC_STATE='3',SYNC_TIME=SYSDATE,RSRV_STR5='"+ escapeLiteral(getDbStrByLen(err, 100))+ "' WHERE FLOW_ID = '" + escapeLiteral(cond.get("FLOW_ID")) + "'";
	}	

	/**
	 * Doubling each quote keeps a value inside its quoted literal, e.g. O'Neil becomes O''Neil;
	 * null is returned as null.
	 */
	private String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Joins getColDate for each comma-separated key, each result ending in a comma.
	 */
	private String getColDates(Map<String,String> cond, String key){
		StringBuilder sb = new StringBuilder("");
		String[] keys = key.split(",");
		for(String innerkey : keys){
			sb.append(getColDate(cond, innerkey, true));
		}
		return sb.toString();
	}
		
	/**
	 * Joins getColString for each comma-separated key, e.g. SERIAL_NUMBER,SERIAL_NUMBER with value
	 * 123 gives '123','123',.
	 */
	private String getColStrings(Map<String,String> cond, String key){
		StringBuilder sb = new StringBuilder("");
		String[] keys = key.split(",");
		for(String innerkey : keys){
			sb.append(getColString(cond, innerkey, true));
		}
		return sb.toString();
	}
		
	private String getColString(Map<String, String> cond, String key){
		return getColString(cond, key, true);
	}
	
	private String getColDate(Map<String, String> cond, String key){
		return getColDate(cond, key, true);
	}
	
	/**
	 * tag decides whether a trailing comma is added; a missing value or the text null (after
	 * trimming) becomes an unquoted SQL null.
	 */
	private String getColString(Map<String, String> cond, String key, boolean tag) {
		String value = cond.get(key);
		if(null == value || "null".equals(value.trim())){
			return tag ? "null," : "null";
		}
		String literal = escapeLiteral(value);
		return tag ? "'" + literal + "'," : "'" + literal + "'";
	}
	
	/**
	 * Wraps the value in to_date with the format yyyy-mm-dd hh24:mi:ss, so the value must already
	 * be in that form.
	 */
	private String getColDate(Map<String, String> cond, String key, boolean tag) {
		String value = cond.get(key);
		if(null == value || "null".equals(value.trim())){
			return tag ? "null," : "null";
		}
		String literal = escapeLiteral(value);
		return tag ? "to_date('" + literal + "','yyyy-mm-dd hh24:mi:ss'),": "to_date('"+ literal+ "','yyyy-mm-dd hh24:mi:ss')";
	}
}
