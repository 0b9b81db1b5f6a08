/*
 * Moves pending two-check SMS rows in batches from the source database to a wait table on the
 * destination database, using the SYNC_STATE column of TI_O_TWOCHECK_SMS. initializeJob builds
 * every SQL text once. Each pass of execute tags rows from '0' or null to '1' and copies the
 * tagged rows across. A good copy moves the rows through '2' into the history table with state '4'
 * and deletes them; a failed copy marks them '3'. Each pass gets both connections from the
 * DataBaseConnection service provider and closes them when it ends, and the first execute call
 * after construction does no work.
 */
package com.valvalio.aee.app.crm.sms;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.worker.DaemonWorker;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TwoCheckJob extends Job {

	/**
	 * Copies pending rows of TI_O_TWOCHECK_SMS to TD_SMSS_MISC_WAIT_MID on the destination database,
	 * backs them up to TI_OH_TWOCHECK_SMS and deletes them from the source table.
	 * If the copy fails the rows are marked with sync state '3'.
	 */
	public String database = "cen1";
	public String destDatabase = "qdzzzdb1";
	/**
	 * Batch limit: updateSql uses ROWNUM < count, so one pass tags at most count - 1 rows (999 by
	 * default). The value is read only when initializeJob builds the text, so a later change takes
	 * effect only after initializeJob runs again.
	 */
	public int count = 1000;
	public String updateSql = "";
	public String updateTmpSql = "";
	public String updateErrSql = "";
	public String querySql = "";
	public String moveSql = "";
	public String delSql = "";
	public String insertSql = "";
	
	/**
	 * False until the first execute call, which sets it and returns without touching either
	 * database.
	 */
	boolean isinit = false;
	
	 protected IServiceProvider isp = ServiceProviderManager.getInstance()
             .getServiceProvider("DataBaseConnection");

	@Override
	public void initializeJob(Map<String, String> params) {
		// Only rows whose OPR_SOURCE is listed in TD_S_COMMPARA under PARAM_ATTR '2112' and
		// SUBSYS_CODE 'CSM' are ever tagged.
		updateSql = "UPDATE TI_O_TWOCHECK_SMS S SET S.SYNC_STATE = '1' WHERE (S.SYNC_STATE = '0' OR S.SYNC_STATE IS NULL) "
                + "AND EXISTS (SELECT 1 FROM TD_S_COMMPARA C WHERE C.PARAM_ATTR = '2112' AND C.SUBSYS_CODE = 'CSM' "
                + "AND PARAM_CODE = S.OPR_SOURCE) AND ROWNUM < " + count;
		// Selects every row at state '1', not only those just tagged, so rows left at '1' by an
		// earlier pass that threw after step 1 are carried along with the next batch.
		querySql = "SELECT ROWID,SERIAL_NUMBER,SMS_CONTENT,EXTEND_TAG,FLOW_ID,TO_CHAR(UPDATE_TIME,'YYYY-MM-DD HH24:MI:SS') UPDATE_TIME,"
				+ "TIMEOUT,DEAL_STATE,SP_CODE,SP_NAME,TO_CHAR(INSERT_TIME,'YYYY-MM-DD HH24:MI:SS') INSERT_TIME,RSRV_STR1,RSRV_STR2,"
				+ "RSRV_STR3,RSRV_STR4,RSRV_STR5,OPR_SOURCE,BIZ_CODE,BIZ_NAME FROM TI_O_TWOCHECK_SMS WHERE SYNC_STATE = '1'";
		updateTmpSql = "UPDATE TI_O_TWOCHECK_SMS SET SYNC_STATE = '2' WHERE SYNC_STATE = '1'";
		updateErrSql = "UPDATE Ti_O_TWOCHECK_SMS SET SYNC_STATE = '3' WHERE SYNC_STATE = '1'";
		delSql = "DELETE FROM TI_O_TWOCHECK_SMS WHERE SYNC_STATE = '2'";

		// Named parameters are filled from the map built in execute; the ID is made in the
		// database from 'R', the current date and a nine-digit zero-padded SEQ_COMM value, e.g.
		// sequence value 42 ends the ID with 000000042.
		insertSql = "INSERT INTO TD_SMSS_MISC_WAIT_MID(ID,SERIAL_NUMBER,NOTICE_CONTENT2,EXTEND_VALUE1,"
				+ "FLOW_ID,OPERATE_TIME,TIMEOUT,OLCOM_STATE,SP_ID,SP_NAME,PROCESS_TIME1,RSRV_STR1,RSRV_STR2,"
				+ "RSRV_STR3,RSRV_STR4,RSRV_STR5,OPR_SOURCE,BIZ_CODE,BIZ_NAME)values"
				+ "('R'||TO_CHAR(SYSDATE,'YYYYMMDD')||LPAD(SEQ_COMM.NEXTVAL,9,'0'),:SERIAL_NUMBER,:SMS_CONTENT,:EXTEND_TAG,"
				+ ":FLOW_ID,:UPDATE_TIME,:TIME_OUT,:DEAL_STATE,:SP_CODE,:SP_NAME,:INSERT_TIME,:RSRV_STR1,:RSRV_STR2,"
				+ ":RSRV_STR3,:RSRV_STR4,:RSRV_STR5,:OPR_SOURCE,:BIZ_CODE,:BIZ_NAME)";

		// Backs up only rows already moved to '2', writing SYNC_STATE '4' and the current time
		// into the history copy.
		moveSql = "INSERT INTO TI_OH_TWOCHECK_SMS(FLOW_ID,TRADE_ID,SERIAL_NUMBER,DEAL_STATE,EXTEND_TAG,SMS_CONTENT,"
				+ "ANSWER_CONTENT,TIMEOUT,UPDATE_TIME,INSERT_TIME,EPARCHY_CODE,RSRV_STR1,RSRV_STR2,RSRV_STR3,RSRV_STR4,"
				+ "RSRV_STR5,OPR_SOURCE,UPDATE_STAFF_ID,UPDATE_DEPART_ID,SP_CODE,SP_NAME,BIZ_CODE,BIZ_NAME,SMS_ID,SMS_TYPE,"
				+ "ACCEPT_MONTH,SYNC_STATE,SYNC_TIME)"
				+ " SELECT FLOW_ID,TRADE_ID,SERIAL_NUMBER,DEAL_STATE,EXTEND_TAG,SMS_CONTENT,"
				+ "ANSWER_CONTENT,TIMEOUT,UPDATE_TIME,INSERT_TIME,EPARCHY_CODE,RSRV_STR1,RSRV_STR2,RSRV_STR3,RSRV_STR4,"
				+ "RSRV_STR5,OPR_SOURCE,UPDATE_STAFF_ID,UPDATE_DEPART_ID,SP_CODE,SP_NAME,BIZ_CODE,BIZ_NAME,SMS_ID,SMS_TYPE,"
				+ "ACCEPT_MONTH,'4',SYSDATE FROM TI_O_TWOCHECK_SMS WHERE SYNC_STATE = '2'";
	}

	/**
	 * Logs a failed close instead of throwing, so the finally block in execute goes on to close
	 * the other statements and the connections.
	 */
	public void releaseStmt(PreparedByNameStatement preparedByNameStatement) {
		if (null != preparedByNameStatement) {
			try {
				preparedByNameStatement.close();
			} catch (SQLException e) {
				error("preparedByNameStatement "
						+ preparedByNameStatement.toString() + " close failed");
			}
		}
	}

	/**
	 * Reports but swallows a rollback failure so cleanup continues; a null connection is ignored.
	 */
	public void rollbackCon(Connection conn) {
		if (null != conn) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
				error(e.getMessage());
			}
		}
	}

	/**
	 * Runs passes until the worker is a DaemonWorker in STATE_STOP or a pass tags nothing. Example
	 * with 2500 matching rows and count 1000: passes tag 999, 999 and 502 rows, the fourth tags 0
	 * and the loop ends.
	 */
	public void execute(IJobSession ctx) throws Exception {

		Connection srcConn = null;
		Connection destConn = null;
		PreparedByNameStatement srcUpdSqlStmt = null;
		PreparedByNameStatement srcQryStmt = null;
		PreparedByNameStatement srcUpdErrStmt = null;
		PreparedByNameStatement srcUpdTmpStmt = null;
		PreparedByNameStatement srcDelStmt = null;
		PreparedByNameStatement srcMoveStmt = null;
		PreparedByNameStatement destInsStmt = null;
		// the first run only marks the job as initialised
		if(false == isinit){
			isinit = true;
			return;
		}
		while (true) {
			Worker w = ctx.getWorker();
			if (w instanceof DaemonWorker && ((DaemonWorker) w).getState() == DaemonWorker.STATE_STOP) {
				break;
			}
			int taggedCount = 0;
			try {
				if (null == srcConn) {
					log("........................ src database :" + database);
					srcConn = (Connection) isp.getService(database);
				}

				if (null == destConn) {
					log("........................ dest database :" + destDatabase);
					destConn = (Connection) isp.getService(destDatabase);
				}

				// Returning here still runs the finally block, which closes whichever connection
				// was obtained.
				if (null == srcConn || null == destConn) {
					error("destdatabase "+destDatabase +" or database "+database+" is null , may dababase error ,get connection again");
					return;
				}
				
				srcUpdSqlStmt = new PreparedByNameStatement(srcConn, updateSql);
				srcQryStmt = new PreparedByNameStatement(srcConn, querySql);
				srcUpdErrStmt = new PreparedByNameStatement(srcConn,updateErrSql);
				srcUpdTmpStmt = new PreparedByNameStatement(srcConn,updateTmpSql);
				srcDelStmt = new PreparedByNameStatement(srcConn, delSql);
				srcMoveStmt = new PreparedByNameStatement(srcConn,moveSql);
				destInsStmt = new PreparedByNameStatement(destConn, insertSql);
				
				int iSelSum = 0;
				int iDestInsSum = 0;
				int iBackupSum = 0;
				int iDestIncIns = 0;
				HashMap<String,String> param = new HashMap<String,String>();

				// Step 1 is committed on its own, so the tags survive a rollback later in this
				// pass.
				taggedCount = srcUpdSqlStmt.executeUpdate();
				srcConn.commit();
				log("----- step1 : update " + taggedCount + " records sync_state to 1");

				if (0 < taggedCount) {
					srcQryStmt.setValueByMap(null);
					boolean isOk = true;
					ResultSet rs = srcQryStmt.executeQuery();
					if (rs.next()) {
						do{	
							iSelSum = iSelSum + 1;
							String flowid = rs.getString("FLOW_ID");
							String serialnum = rs.getString("SERIAL_NUMBER");
							String smscontent = rs.getString("SMS_CONTENT");
							String extendtag = rs.getString("EXTEND_TAG");
							String updatetime = rs.getString("UPDATE_TIME");
							String timeout = rs.getString("TIMEOUT");
							// DEAL_STATE is not read from the source; each destination row gets
							// '00'.
							String dealstate = "00";
							String spcode = rs.getString("SP_CODE");
							String spname = rs.getString("SP_NAME");
							String inserttime = rs.getString("INSERT_TIME");
							String rsrvstr1 = rs.getString("RSRV_STR1");
							String rsrvstr2 = rs.getString("RSRV_STR2");
							String rsrvstr3 = rs.getString("RSRV_STR3");
							String rsrvstr4 = rs.getString("RSRV_STR4");
							String rsrvstr5 = rs.getString("RSRV_STR5");
							String oprsource = rs.getString("OPR_SOURCE");
							String bizcode = rs.getString("BIZ_CODE");
							String bizname = rs.getString("BIZ_NAME");
							param.clear();
							param.put("FLOW_ID", flowid);
							param.put("SERIAL_NUMBER", serialnum);
							param.put("SMS_CONTENT", smscontent);
							param.put("EXTEND_TAG", extendtag);
							param.put("UPDATE_TIME", updatetime);
							// The insert names this parameter TIME_OUT, while the column read is
							// TIMEOUT.
							param.put("TIME_OUT", timeout);
							param.put("DEAL_STATE", dealstate);
							param.put("SP_CODE", spcode);
							param.put("SP_NAME", spname);
							param.put("INSERT_TIME", inserttime);					
							param.put("RSRV_STR1", rsrvstr1);			
							param.put("RSRV_STR2", rsrvstr2);	
							param.put("RSRV_STR3", rsrvstr3);	
							param.put("RSRV_STR4", rsrvstr4);
							param.put("RSRV_STR5", rsrvstr5);
							param.put("OPR_SOURCE", oprsource);
							param.put("BIZ_CODE", bizcode);
							param.put("BIZ_NAME", bizname);
							
							destInsStmt.setValueByMap(param);
							
							// The first failing insert stops the loop; rows already inserted are
							// still uncommitted on destConn and are rolled back below.
							try{
								iDestIncIns = destInsStmt.executeUpdate();
							}catch(Exception e){
								isOk = false;
								log("insert data error!" + ExceptionUtils.getExceptionStack(e));
								break;
							}
							
							iDestInsSum = iDestInsSum + iDestIncIns;
						}while (rs.next());
					}
					
					// The destination is committed before any source state changes, so the source
					// rows move on only after the copy is committed. Each later step commits
					// separately, in this order: '1' to '2', copy the '2' rows to history, delete
					// the '2' rows.
					if(isOk && 0 < iDestInsSum){
						destConn.commit();
						log("----- step2 : commited destdatabase " + iDestInsSum + " records");
					
						int c = srcUpdTmpStmt.executeUpdate();
						srcConn.commit();
						log("----- step3 : update " + c + " records sync_state to 2 ");
					
						iBackupSum = srcMoveStmt.executeUpdate();
						srcConn.commit();
						log("----- step4 : insert " + iBackupSum + " records ti_oh_twocheck_sms ");
					
						int delCount = srcDelStmt.executeUpdate();
						srcConn.commit();
						log("----- step5 : delete " + delCount + " records of ti_o_twocheck_sms ");
					} else {
						rollbackCon(destConn);
						error("rollback destdatabase:" + destDatabase);
						
						int errCount = srcUpdErrStmt.executeUpdate();
						srcConn.commit();
						log("----- step6 : update " + errCount + " records sync_state to error : 3");
					}	
				}
			} catch (Exception e) {
				error(e.getMessage());
				rollbackCon(destConn);
				error("destconn rollback");
				rollbackCon(srcConn);
				error("srcconn rollback");
			} finally {
				releaseStmt(srcUpdSqlStmt);
				releaseStmt(srcQryStmt);
				releaseStmt(srcUpdErrStmt);
				releaseStmt(srcDelStmt);
				releaseStmt(srcMoveStmt);
				releaseStmt(destInsStmt);
				releaseStmt(srcUpdTmpStmt);
				if (destConn != null) {
					destConn.close();
					destConn = null;
				}
				if (srcConn != null) {
					srcConn.close();
					srcConn = null;
				}
			}
			// nothing taken (none left, or the pass failed): end the run, the worker calls again
			if (0 == taggedCount) {
				break;
			}
		}

	}

	/**
	 * Writes to the platform logger at info level; a logging failure is printed, never thrown, so
	 * it cannot break a pass.
	 */
	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same as log, at error level.
	 */
	public void error(String message) {
		try {
			AEEPlatform.getInstance().getLogger().error(message);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Goes to the info log with a report: prefix.
	 */
	public void report(String message) {
		log("report:" + message);
	}
}
