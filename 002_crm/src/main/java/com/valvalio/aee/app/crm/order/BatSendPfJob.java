/*
 * Job that hands PF order file generation to a FileLoaderGenter built from the fields below:
 * directories, a file-name prefix, a file-id sequence, a service name, a thread count, and the SQL
 * for each row state of TF_B_BAT_ORDERPF. initializeJob builds the loader and calls initiaPoolDo.
 * Each execute calls createThreads, and finalizeJob calls finaPoolDo after the base cleanup.
 * initializeJob must therefore run first, or fileLoader is null.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.util.Map;

public class BatSendPfJob extends Job {
	
	FileLoaderGenter fileLoader;
	
	private String fileTempPath = "/ngboss/aee/aeeapp/file/pf/spft";//生成文件的临时目录
	
	private String filePath = "/ngboss/aee/aeeapp/file/pf/spf";//生成文件的目录
	
	private String fileName = "PF_ORDER_SYNC_";//文件名前缀
	
	private String sequenceSQL = "SELECT SEQ_PF_FILE_ID.NEXTVAL PF_FILE_ID FROM DUAL";//取文件id的序列sql
	
	private String callService = "CS.TradePfSVC.getPf";//调用产生PF信息的服务
	
	private String updateSQL = "UPDATE TF_B_BAT_ORDERPF set DEAL_TIME=to_date(:DEAL_TIME,'yyyy-mm-dd hh24:mi:ss'),DEAL_DESC=:DEAL_DESC  where ORDER_ID =:ORDER_ID AND CANCEL_TAG=:CANCEL_TAG";//更新PF基本信息表的sql
	
	/**
	 * Two statements are joined by a semicolon. Rows of the file in state '2' are first copied
	 * into TF_BH_BAT_ORDERPF and then deleted, with the same FILE_ID and state filter on both, so
	 * the delete matches the rows just copied.
	 */
	private String fileFinishSQL = "INSERT INTO TF_BH_BAT_ORDERPF(ORDER_ID,ACCEPT_MONTH,ROUTE_ID,BATCH_ID,DEAL_STATE,DEAL_TIME,DEAL_DESC,FILE_ID,CREATE_DATE,CANCEL_TAG,TRADE_DBSRCNAMES) SELECT ORDER_ID,ACCEPT_MONTH,ROUTE_ID,BATCH_ID,DEAL_STATE,DEAL_TIME,DEAL_DESC,FILE_ID,CREATE_DATE,CANCEL_TAG,TRADE_DBSRCNAMES FROM TF_B_BAT_ORDERPF WHERE FILE_ID=:FILE_ID AND DEAL_STATE = '2';DELETE FROM TF_B_BAT_ORDERPF WHERE FILE_ID=:FILE_ID AND DEAL_STATE = '2'";//文件生成完毕后，处理表的sql
	
	private String database = "";//数据源
	
	private String selectSQL = "SELECT * FROM TF_B_BAT_ORDERPF P WHERE P.FILE_ID=:FILE_ID";//取订单信息的sql
	
	/**
	 * Rows are claimed by setting state '1' and the new FILE_ID, but only while still in state '0'
	 * with no FILE_ID. ROWNUM < 1000 caps one claim at 999 rows.
	 */
	private String preprocessSQL = "UPDATE TF_B_BAT_ORDERPF SET DEAL_STATE = '1',FILE_ID=:FILE_ID WHERE DEAL_STATE in ('0') AND FILE_ID IS NULL AND ROWNUM<1000";//预处理将PF基本信息的状态更新为1的sql
	
	private String errorSQL = "UPDATE TF_B_BAT_ORDERPF SET DEAL_STATE = '3' WHERE ORDER_ID =:ORDER_ID AND CANCEL_TAG=:CANCEL_TAG";//更新PF信息错误的sql
	
	private String finishSQL = "UPDATE TF_B_BAT_ORDERPF SET DEAL_STATE = '2' WHERE ORDER_ID =:ORDER_ID AND CANCEL_TAG=:CANCEL_TAG";//更新PF信息正确的sql
	
	/**
	 * This update and the next split trades in state 'H' by two flags. When PF_WAIT and OLCOM_TAG
	 * are both '1' the trade goes to 'F'; when either differs from '1' it goes to 'P'.
	 */
	private String updateTradeFSQL = "UPDATE TF_B_TRADE SET SUBSCRIBE_STATE='F' WHERE ORDER_ID=:ORDER_ID AND ACCEPT_MONTH=:ACCEPT_MONTH AND PF_WAIT='1' AND OLCOM_TAG='1' AND SUBSCRIBE_STATE ='H'";//更新订单正确的sql
	
	private String updateTradePSQL = "UPDATE TF_B_TRADE SET SUBSCRIBE_STATE='P' WHERE ORDER_ID=:ORDER_ID AND ACCEPT_MONTH=:ACCEPT_MONTH AND (PF_WAIT<>'1' OR OLCOM_TAG<>'1') AND SUBSCRIBE_STATE ='H'";//更新订单正确的sql
	
	/**
	 * Only orders still in state '2' move to '3'; an order in any other state is left unchanged.
	 */
	private String errorTradeSQL = "UPDATE TF_B_ORDER SET ORDER_STATE='3' WHERE ORDER_ID=:ORDER_ID AND ACCEPT_MONTH=:ACCEPT_MONTH AND ORDER_STATE='2'";//更新订单错误的sql
	
	/**
	 * The thread count is kept as a string because the loader's constructor takes it in that form.
	 */
	private String threadCount = "10";//生成文件的线程数
	
	@Override
	public void initializeJob(Map<String, String> m) {
		log("enter ChargeRemindRspDbJob.initialize ");
		fileLoader = new FileLoaderGenter(fileTempPath, filePath, fileName,
				sequenceSQL, callService, updateSQL, fileFinishSQL, database,
				selectSQL, preprocessSQL, errorSQL, finishSQL, threadCount,
				updateTradeFSQL, updateTradePSQL, errorTradeSQL);
		fileLoader.initiaPoolDo();
	}
	
	@Override
	public void finalizeJob() {
		super.finalizeJob();
		fileLoader.finaPoolDo();
	}
	
	public void execute(IJobSession ctx) throws Exception {
		fileLoader.createThreads();
	}
	
	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
