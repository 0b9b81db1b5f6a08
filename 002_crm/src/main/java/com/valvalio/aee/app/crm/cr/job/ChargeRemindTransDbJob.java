/*
 * Moves charge-remind rows from TI_F_USER_CHARGEREMIND on fromDatabase to TP_F_USER_CHARGEREMIND
 * on toDatabase, at most 999 per run. A row whose year-expanded TRADE_ID already exists in the
 * target is only deleted from the source. Otherwise it is inserted, flagged with RSRV_STR4 "0002"
 * when the same serial number, SP code and service code are present, or "0323" for one fixed SP
 * and service pair. Failures are logged per row, and the row stays in the source for the next run.
 */
package com.valvalio.aee.app.crm.cr.job;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ChargeRemindTransDbJob extends Job {

	private String fromDatabase = "";

	private String toDatabase = "";

  /**
   * ROWNUM<1000 caps a batch at 999 rows. TRADE_ID2 puts the current year after the first
   * character, SEQ is the last four characters, RSRV_STR2 is the current time as text and
   * RSRV_STR4 defaults to '0'.
   */
  private String selectSQL = "SELECT TRADE_ID,"
    +"SUBSTR(TRADE_ID,0,1)||TO_CHAR(SYSDATE,'YYYY')||SUBSTR(TRADE_ID,2,LENGTH(TRADE_ID)) TRADE_ID2,"
    +"SUBSTR(TRADE_ID, -4) SEQ,"
    +" NVL(SERIAL_NUMBER, 0) SERIAL_NUMBER,"
    +"RSRV_STR1,"
    +"SP_CODE,"
    +"OPER_CODE,"
    +"NVL(SERVICE_CODE,'0') SERVICE_CODE,"
    +"START_DATE,"
    +"START_TIME,"
    +"FEE,"
    +"ACT_MODE,"
    +"RSRV_STR9 FILE_NO,"
    +" TO_CHAR(SYSDATE,'YYYY-MM-DD HH24:MI:SS') RSRV_STR2,"
    +"'0' RSRV_STR4,"
    +"INST_ID"
    +" FROM TI_F_USER_CHARGEREMIND WHERE ROWNUM<1000";

	private String deleteSQL = "DELETE FROM TI_F_USER_CHARGEREMIND WHERE TRADE_ID=:TRADE_ID";

	/**
	 * Matches on the year-expanded id, the same value the insert stores as TRADE_ID.
	 */
	private String checkSQL1 = "SELECT * FROM TP_F_USER_CHARGEREMIND WHERE TRADE_ID=:TRADE_ID2";

	/**
	 * The target's SERVICE_CODE is compared with the source row's OPER_CODE.
	 */
	private String checkSQL2 = "SELECT * FROM TP_F_USER_CHARGEREMIND WHERE SERIAL_NUMBER=:SERIAL_NUMBER AND SP_CODE=:SP_CODE AND SERVICE_CODE=:OPER_CODE";

	/**
	 * The text holds an insert followed by a delete of the source row, both bound from one row
	 * map. The source OPER_CODE goes into the SERVICE_CODE column and vice versa.
	 */
	private String insertSQL1 = "INSERT INTO TP_F_USER_CHARGEREMIND(STATUS,TRADE_ID,SEQ,SERIAL_NUMBER,RSRV_STR1,SP_CODE,SERVICE_CODE,OPER_CODE,START_DATE,START_TIME,FEE,ACT_MODE,FILE_NO,RSRV_STR2,RSRV_STR4,INST_ID,RSRV_STR5,SEND_TIME)" +
	" VALUES('0',:TRADE_ID2,:SEQ,:SERIAL_NUMBER,:RSRV_STR1,:SP_CODE,:OPER_CODE,:SERVICE_CODE,:START_DATE,:START_TIME,:FEE,:ACT_MODE,:FILE_NO,:RSRV_STR2,:RSRV_STR4,:INST_ID,:RSRV_STR5,to_date(:SEND_TIME,'yyyy-mm-dd hh24:mi:ss'));DELETE FROM TI_F_USER_CHARGEREMIND WHERE TRADE_ID=:TRADE_ID";







	@Override
	public void initializeJob(Map<String, String> m) {
		super.initializeJob(m);

	}

  // guards against overlapping runs of the transfer
  boolean isRunning=false;
	public void execute(IJobSession ctx) throws Exception {
		log("enter ChargeRemindTransDbJob.excute , job start , toDatabase : "
				+ toDatabase);
		// The flag is cleared after transTiToTp returns, because that method catches its own
		// per-row errors.
		if(!isRunning){
			isRunning = true;
		transTiToTp();
		isRunning = false;
		}else{
			// A skipped run is only printed to standard output, not logged.
			System.out.println("has one already , do not ");
		}
	}

	@Override
	public void finalizeJob() {
		super.finalizeJob();

	}

	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void error(String message) {
		try {
			AEEPlatform.getInstance().getLogger().error(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one batch from the source and checks each row against the target. It then either
	 * deletes the row from the source or inserts it into the target with its status fields.
	 */
	public void transTiToTp(){

		Dao dao = new Dao();
		List<Map<String, String>> selectDatas = new ArrayList<Map<String, String>>();
		Map<String, String> onedata = null;

		try{
		// If the batch query fails, the flag is cleared and nothing is transferred this run.
		selectDatas = dao.doDatabaseQueryByRoute(selectSQL, null, fromDatabase);
		}catch(Exception e){
		isRunning=false;
            			error("error , onedata error , selectDatas : " + selectDatas + " ,error message : " + ExceptionUtils.getExceptionStack(e));
            			return;
		}
           String RSRV_STR4 = "";
           String RSRV_STR5 = "";
		if (null != selectDatas && selectDatas.size() > 0) {
			for (int i = 0; i < selectDatas.size(); i++) {

				onedata = selectDatas.get(i);
				// The locals are reset per row. The map keys are set only in the flagged branches,
				// so unflagged rows keep RSRV_STR4 '0' from the select.
				RSRV_STR4 = "";
				RSRV_STR5 = "";
              			try {
              				// rows already transferred are only removed from the source table
              				List<Map<String, String>> check1Datas = dao.doDatabaseQueryByRoute(checkSQL1, onedata, toDatabase);
              				if (null != check1Datas && check1Datas.size() > 0) {
				log("delete TRADE_ID2 : " + onedata.get("TRADE_ID2"));
              					// continue skips the insert, so an already transferred row is only
              					// removed from the source.
              					dao.doDatabaseUpdateByRoute(deleteSQL, onedata, fromDatabase);
              					continue;
              				} else {
              					List<Map<String, String>> check2Datas = dao.doDatabaseQueryByRoute(checkSQL2, onedata, toDatabase);
              					if (null != check2Datas && check2Datas.size() > 0) {
              						// The same subscription already exists in the target, so the
              						// row is stored with code "0002" and an empty RSRV_STR5.
              						RSRV_STR4 = "0002";
              						RSRV_STR5 = "";
              						// This pattern matches the to_date mask 'yyyy-mm-dd
              						// hh24:mi:ss' in insertSQL1.
              						String SEND_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                          			onedata.put("RSRV_STR4", RSRV_STR4);
                          			onedata.put("RSRV_STR5", RSRV_STR5);
                          			onedata.put("SEND_TIME", SEND_TIME);
              						log("enter ChargeRemindTransDbJob.excute , RSRV_STR4 : " + RSRV_STR4 + "" + RSRV_STR5);
              					}else{
              						String SP_CODE = onedata.get("SP_CODE");
              						String SERVICE_CODE = onedata.get("OPER_CODE");
              						// Only SP_CODE "999999" with OPER_CODE "802" gets code "0323"
              						// and the fixed RSRV_STR5 text. Other rows get no flag.
              						if(null != SP_CODE && null != SERVICE_CODE && "999999".equals(SP_CODE) && "802".equals(SERVICE_CODE)){
              						RSRV_STR4 = "0323";
              						RSRV_STR5 = "\u04f0\ufffd\ufffd\u04b5\ufffd\ufffd\ufffd\ufffd\u00fb\u02b5\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!";
              						String SEND_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                          			onedata.put("RSRV_STR4", RSRV_STR4);
                          			onedata.put("RSRV_STR5", RSRV_STR5);
                          			onedata.put("SEND_TIME", SEND_TIME);
              						log("enter ChargeRemindTransDbJob.excute , RSRV_STR4 : " + RSRV_STR4 + "" + RSRV_STR5);
              						}
              					}
              					log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>TRADE_ID2 : "+onedata.get("TRADE_ID2")+" , toDatabase : "+toDatabase);
              				// Runs for every row not found by checkSQL1, whether or not a flag was
              				// set.
              				dao.doDatabaseUpdateByRoute(insertSQL1, onedata, toDatabase);
              				}
              			} catch (Exception e) {
              				// An error on one row is logged, and the loop continues with the next
              				// row.
              				error("error , onedata error , onedata : " + onedata + " ,error message : " + ExceptionUtils.getExceptionStack(e));
              			}
			}
		}
	}



}
