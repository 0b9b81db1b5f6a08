/*
 * Reconciles batch order rows in ti_b_batchorder_state with their trade rows in
 * ti_b_batchtrade_state in two passes per run. The first pass is one bulk update for orders whose
 * batch has exactly one trade row. The second selects due multi-trade orders and hands each to
 * getBatchOrderStatusAndResult. That method folds the trade rows into one state (geneOrderState)
 * and one result text (geneOrderResult), then pushes the order's next sync time back.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.worker.DaemonWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatTradeSyncJob extends Job {
	public static boolean isRunning=false;
	/**
	 * Appended after "sysdate -", so in Oracle day arithmetic 2/1440 is two minutes; an order must
	 * be older than that for the single-match update.
	 */
	public String singleMatchInterval="2/1440";
	/**
	 * Same form, four minutes: an order is picked only when its next_sync_date is more than four
	 * minutes past.
	 */
	public String MultyMatchInterval="4/1440";
	public int threadsNum=5;
	/**
	 * Used as "rownum < maxNum", so at most 999 orders per run with the default.
	 */
	public int maxNum=1000;
	public int orderSyncIvl=2;
	public void execute(IJobSession ctx)throws Exception {
		Worker w = ctx.getWorker();
		if(w instanceof DaemonWorker){
			DaemonWorker worker = (DaemonWorker)w;
			// A stopped DaemonWorker ends the run before any database work.
			if(DaemonWorker.STATE_STOP==worker.getState()){
				return;
			}
		}

		Dao dao = new Dao();
		/**
		 * 单条订阅的订单状态与订购结果更新
		 */
		StringBuilder sbBatchOkSQL = new StringBuilder();
		sbBatchOkSQL.append(" update ti_b_batchorder_state o set (o.order_state,o.order_result) = (select t1.trade_state,t1.trade_result from ti_b_batchtrade_state t1 where t1.batch_id = o.batch_id) ");
		sbBatchOkSQL.append(" where o.create_date < sysdate - " + singleMatchInterval);
		sbBatchOkSQL.append(" and o.order_state != '0' ");
		// EXISTS holds only when the batch has exactly one trade row: zero rows give count 0 and
		// HAVING drops it. Orders whose order_state is '0' are not touched.
		sbBatchOkSQL.append(" and exists (select count(1) from ti_b_batchtrade_state t where t.batch_id = o.batch_id having count(1) = 1) ");
		
		int iCnt = dao.doDatabaseUpdateByRoute(sbBatchOkSQL.toString(), null, BizUtil.DB_CEN);
		log("update " + iCnt + " single match records");
		
		/**
		 * 批量订制的订单定时匹配
		 */
		StringBuilder sbBatchOMultiSQL = new StringBuilder();
		sbBatchOMultiSQL.append("select * from ( ");
		sbBatchOMultiSQL.append("select batch_id, operate_id, accept_month, order_id, to_char(next_sync_date,'yyyy-mm-dd hh24:mi:ss') next_sync_date, nvl(sync_count,'0') sync_count, rowid from ti_b_batchorder_state "); 
		sbBatchOMultiSQL.append("where sync_state in ('-1','1','2') ");
		sbBatchOMultiSQL.append("and next_sync_date < sysdate - " + MultyMatchInterval + ""); 
		// Sorting inside the subquery before the rownum cap keeps the most overdue orders.
		sbBatchOMultiSQL.append(" order by next_sync_date) ");
		sbBatchOMultiSQL.append("where rownum < " + maxNum);
		List<Map<String, String>> batchOrders = dao.doDatabaseQueryByRoute(sbBatchOMultiSQL.toString(), null, BizUtil.DB_CEN);
		if(BizUtil.isSetNotEmpty(batchOrders)){
			log("get " + batchOrders.size() + " mutli match records");
			for(Map<String, String> batchOrder : batchOrders){			
				this.getBatchOrderStatusAndResult(batchOrder.get("OPERATE_ID"), batchOrder.get("NEXT_SYNC_DATE"), batchOrder.get("SYNC_COUNT"), batchOrder.get("ROWID"));
			}
		}
	}
	
	/**
	 * 更新多条订阅的订购状态与结果
	 * @param operateId
	 * @param nextSyncDate
	 * @param syncCount
	 * @param rowid
	 * @reqAttention ti_b_batchtrade_state表的月份分区需要与ti_b_batchorder_state表一致，更新ti_b_batchorder_state才会准确
	 */
	private void getBatchOrderStatusAndResult(String operateId, String nextSyncDate, String syncCount, String rowid){
		long start = System.currentTimeMillis();
		Dao dao = new Dao();
		try {
			Map<String,String> params = new HashMap<String, String>();
			params.put("OPERATE_ID", operateId);
			// The accept month is the character at index 5 of operateId, e.g. "ABCDE7X" gives "7";
			// an id shorter than six characters throws and is only logged by the catch.
			params.put("ACCEPT_MONTH", operateId.substring(5,6));
			String batchTradeSQL = "select trade_id,trade_result,trade_state from ti_b_batchtrade_state where operate_id = :OPERATE_ID and accept_month = :ACCEPT_MONTH";
			List<Map<String,String>> batchTrades = dao.doDatabaseQueryByRoute(batchTradeSQL, params, BizUtil.DB_CEN);
			if(BizUtil.isSetNotEmpty(batchTrades)){
				String orderState = this.geneOrderState(batchTrades);
				String orderResult = this.geneOrderResult(batchTrades);
				// nvl in the select turns a null count into "0". Example: count 2 becomes 3,
				// NEXT_SYNC_IVL is 3*2=6, and six minutes are added to the stored next_sync_date,
				// not to the current time.
				int iSyncCount = Integer.parseInt(syncCount);
				iSyncCount += 1;
				String syncCountNew = String.valueOf(iSyncCount);
				Map<String,String> orderParams = new HashMap<String, String>();
				orderParams.put("ROWID", rowid);
				orderParams.put("NEXT_SYNC_DATE", nextSyncDate);
				orderParams.put("NEXT_SYNC_IVL", String.valueOf(iSyncCount*orderSyncIvl));
				orderParams.put("SYNC_COUNT", syncCountNew);
				orderParams.put("ORDER_RESULT", orderResult);
				orderParams.put("ORDER_STATE", orderState);
				String updOrdSQL = "update ti_b_batchorder_state set order_state = :ORDER_STATE, order_result = :ORDER_RESULT, next_sync_date = to_date(:NEXT_SYNC_DATE, 'yyyy-mm-dd hh24:mi:ss') + :NEXT_SYNC_IVL /1440, sync_count = :SYNC_COUNT, update_time = sysdate where rowid = :ROWID";
				dao.doDatabaseUpdateByRoute(updOrdSQL, orderParams, BizUtil.DB_CEN);
				log("rowid :" + rowid + " completed cost :" + (System.currentTimeMillis() - start)+ " mill sec");
			}else{
				// Without trade rows the order keeps its next_sync_date and count, so it is
				// selected again next run.
				this.error("operateId =" + operateId + " in ti_b_batchorder_state miss, params : " +  params.toString());
			}
		} catch (Exception e) {
			// A failure for one order is logged and swallowed so execute goes on with the rest.
			this.error(e.getMessage());
		}
	}
	
	/**
	 * 根据详单关联出的结果来生成订购结果
	 * @param batchTrades
	 */
	public String geneOrderResult(List<Map<String,String>> batchTrades){
		// Returns HashMap.toString of trade id to result, e.g. "{T1=ok, T2=err}"; a repeated id
		// keeps its last result and entry order is not fixed.
		Map resultInfo = new HashMap();
		for(Map<String,String> batchTrade : batchTrades){
			String tid = batchTrade.get("TRADE_ID");
			String tresult = batchTrade.get("TRADE_RESULT");	
			resultInfo.put(tid, tresult);
		}
		return resultInfo.toString();
	}
	
	/**
	 * 根据详单关联出的结果来生成订购状态
	 * @param batchTrades
	 */
	public String geneOrderState(List<Map<String,String>> batchTrades) {		
		// A state matching none of the four constants counts in no bucket, which rules out OK and
		// INIT and yields HANG; a null TRADE_STATE throws.
		int cnt = batchTrades.size();
		int OKCnt = 0;
		int initCnt = 0;
		int failCnt = 0;
		int hangCnt = 0;
		for(Map<String,String> batchTrade : batchTrades){
			String tstate = batchTrade.get("TRADE_STATE");
			if(tstate.equalsIgnoreCase(BizUtil.BATCHTRADE_STATE_INIT)){
				initCnt += 1;
			}else if(tstate.equalsIgnoreCase(BizUtil.BATCHTRADE_STATE_HANG)){
				hangCnt += 1;
			}else if(tstate.equalsIgnoreCase(BizUtil.BATCHTRADE_STATE_FAIL)){
				failCnt += 1;
			}else if(tstate.equalsIgnoreCase(BizUtil.BATCHTRADE_STATE_OK)){
				OKCnt+=1;
			}
		}

		//根据失败数,判断为失败
		if(failCnt > 0){
			return BizUtil.BATCHORDER_ORD_STATE_FAIL;
		}else if(OKCnt == cnt){
			return BizUtil.BATCHORDER_ORD_STATE_OK;
		}else if(initCnt == cnt){
			return BizUtil.BATCHORDER_ORD_STATE_INIT;
		}else {
			return BizUtil.BATCHORDER_ORD_STATE_HANG;
		}
	}	
	public void log(String message){
		try {
			// Logger failures are printed, not rethrown, so logging never aborts a sync.
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void error(String message){
		try {
			AEEPlatform.getInstance().getLogger().error(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
