/*
 * Scheduled job that releases batch-deal records in two passes, and only while the current time
 * falls in a window configured in td_s_commpara. initializeJob fills every SQL field and must run
 * before execute, which uses them all. Each execute picks at most one ready record and moves every
 * record of its batch to 'A' if the batch has relations, or to '3' if it has none. It then walks
 * each unhandled relation. Due 'A' records of the first batch go to '3' once the related batch has
 * no unfinished record, and the relation is closed with 'F' once nothing of the first batch is
 * left waiting.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatPreDealJob extends Job {

	String selBatDealRunSQL = null;//查询待处理的批量记录
	String selbatRelationSQL = null;//按批次查询关联批次信息
	String updateFinishStateSQL = null;//更新批次状态
	String selBatRelationIsZeroSQL = null;//查询无处理结果的关联记录
	String selBatDealNoRunSQL = null;//查询关联批次中尚未结束的批量记录数
	String updateBatDealSQL = null;//更新无业务处理的批次记录
	String updateRealationSQL = null;//更新无业务处理的批次关联记录
	String selBatDealWaitSQL = null;//查询首批次中尚未放行的批量记录数
	String timeLimitSQL = null;//预处理时间段配置

	@Override
	public void initializeJob(Map<String, String> m) {
		//只处理满足条件的数据
		selBatDealRunSQL = "SELECT T.* FROM TF_B_TRADE_BATDEAL T WHERE T.DEAL_STATE = '1' AND DEAL_TIME < SYSDATE and exists ( select 1 from TF_B_TRADE_BAT b where t.batch_id = b.batch_id and b.audit_state in ('0','2')) AND ROWNUM < 2";
		selbatRelationSQL = "SELECT T.* FROM TF_B_TRADE_BAT_RELATION T WHERE T.BATCH_ID = :BATCH_ID";
		updateFinishStateSQL = "UPDATE TF_B_TRADE_BATDEAL SET DEAL_STATE = :DEAL_STATE,EXEC_TIME = SYSDATE WHERE BATCH_ID = :BATCH_ID";
		selBatRelationIsZeroSQL = "SELECT T.* FROM TF_B_TRADE_BAT_RELATION T WHERE T.DEAL_STATE = '0' OR T.DEAL_STATE IS NULL";//DEAL_STATE 0未处理，F已处理
		// With ROWNUM < 2 the count is 0 or 1, which makes this an existence test. States outside
		// the list, such as '5', count as finished.
		selBatDealNoRunSQL = "SELECT COUNT(1) BATDEALNUM FROM TF_B_TRADE_BATDEAL T WHERE T.BATCH_ID = :BATCH_ID AND T.DEAL_STATE IN ('0','1','2','3','4','6','A') AND ROWNUM < 2";
		updateBatDealSQL = "UPDATE TF_B_TRADE_BATDEAL T SET T.DEAL_STATE = '3' WHERE T.BATCH_ID = :BATCH_ID AND T.DEAL_TIME < SYSDATE AND T.DEAL_STATE = 'A'";
		updateRealationSQL = "UPDATE TF_B_TRADE_BAT_RELATION SET DEAL_STATE = 'F' WHERE BATCH_ID = :BATCH_ID AND RELATION_BATCH_ID = :RELATION_BATCH_ID";
		// Records of the first batch not yet parked ('0', '1') or still parked ('A', e.g. a later DEAL_TIME).
		selBatDealWaitSQL = "SELECT COUNT(1) BATDEALNUM FROM TF_B_TRADE_BATDEAL T WHERE T.BATCH_ID = :BATCH_ID AND T.DEAL_STATE IN ('0','1','A')";
		
		// The current time is compared as a four-digit hh24mi string, e.g. 14:05 gives '1405',
		// against para_code1 to para_code2 or para_code3 to para_code4. Any matching row lets
		// execute go on.
		timeLimitSQL = "select * from td_s_commpara c where c.param_attr = '2108' and c.subsys_code = 'CSM' and c.eparchy_code = 'ZZZZ' and sysdate between c.start_date and c.end_date and (to_char(sysdate, 'hh24mi') between c.para_code1 and c.para_code2 or to_char(sysdate, 'hh24mi') between c.para_code3 and c.para_code4)";
		super.initializeJob(m);
	}

	public void execute(IJobSession ctx) throws Exception {
		Dao dao = new Dao();
		//不在配置的时间段内时直接返回
		List<Map<String, String>> timeLimitInfo = dao.doDatabaseQueryByRoute(timeLimitSQL, null, BizUtil.DB_CEN);
		// A null or empty result means the time is outside every window, so the run ends without
		// any update.
		if(timeLimitInfo == null || timeLimitInfo.size() == 0){
			log("time range limit , return ...");
			return  ;
		}
			// 查询需要受理的批次
			String batchId = "";
			List<Map<String, String>> batDealRunInfo = dao.doDatabaseQueryByRoute(selBatDealRunSQL, null, BizUtil.DB_CEN);
			// batchId stays empty when no ready record exists, and the relation pass below still
			// runs.
			if(batDealRunInfo != null && batDealRunInfo.size() > 0) {
				batchId = batDealRunInfo.get(0).get("BATCH_ID");
			}
			if(StringUtils.isNotBlank(batchId)) {
				log(" got batchId : " + batchId);
				// 查询该批次是否存在关联批次
				Map<String, String> params = new HashMap<String, String>();
				params.put("BATCH_ID", batchId.trim());
				List<Map<String, String>> batRelationInfo = dao.doDatabaseQueryByRoute(selbatRelationSQL, params, BizUtil.DB_CEN);
				// 更新业务层批次状态
				Map<String, String> paramDeal = new HashMap<String, String>();
				paramDeal.put("BATCH_ID", batchId.trim());
				// updateFinishStateSQL filters on BATCH_ID only, so every record of the batch gets
				// this state, including records not yet due or not in state '1'. 'A' parks them
				// until the relation pass releases them.
				if (batRelationInfo != null && batRelationInfo.size() > 0) {
					paramDeal.put("DEAL_STATE", "A");
				}else {
					paramDeal.put("DEAL_STATE", "3");
				}
				log("found relation , use sql : " + updateFinishStateSQL + " , batch_id :" + batchId);
				dao.doDatabaseUpdateByRoute(updateFinishStateSQL, paramDeal, BizUtil.DB_CEN);
			}
			
			//查询未处理的关联关系
			List<Map<String, String>> batRelationIsZeroInfo = 
				dao.doDatabaseQueryByRoute(selBatRelationIsZeroSQL, null, BizUtil.DB_CEN);
			if(batRelationIsZeroInfo != null && batRelationIsZeroInfo.size() > 0 ) {
				Map<String, String> noRunBatchParam = new HashMap<String, String>();
				Map<String, String> relationInfoParam = new HashMap<String, String>();
				String fistBatId = "";
				String relationBatId = "";
				// Each pending relation is checked against its related batch. Once that batch has
				// no unfinished record, the first batch is released, and once the first batch has
				// no record left to release the relation is marked 'F', so it is not picked up again.
				for (int i = 0; i < batRelationIsZeroInfo.size(); i++) {
					fistBatId = batRelationIsZeroInfo.get(i).get(
							"BATCH_ID").trim();
					relationBatId = batRelationIsZeroInfo.get(i).get(
							"RELATION_BATCH_ID").trim();
					log("check relation , fistBatchId :" + fistBatId + ", relationBatchId : " + relationBatId);
					//查询关联批次是否还有未结束的批量记录
					noRunBatchParam.clear();
					noRunBatchParam.put("BATCH_ID", relationBatId);
					List<Map<String, String>> noRunReLationBatDealInfo = dao
							.doDatabaseQueryByRoute(selBatDealNoRunSQL,
									noRunBatchParam, BizUtil.DB_CEN);
					// COUNT returns exactly one row, so get(0) exists, and ROWNUM makes its value
					// 0 or 1.
					int countNum = Integer.valueOf(noRunReLationBatDealInfo.get(0)
							.get("BATDEALNUM").toString());
					if (countNum == 0) {
						// 更新关联的首批次的批次状态
						noRunBatchParam.clear();
						noRunBatchParam.put("BATCH_ID", fistBatId);
						// Only 'A' records whose DEAL_TIME has passed move to '3', so a first
						// batch with future-dated records may need several runs to be fully
						// released.
						dao.doDatabaseUpdateByRoute(updateBatDealSQL,
								noRunBatchParam, BizUtil.DB_CEN);
						List<Map<String, String>> waitBatDealInfo = dao.doDatabaseQueryByRoute(selBatDealWaitSQL,
								noRunBatchParam, BizUtil.DB_CEN);
						// While any record of the first batch is still in '0', '1' or 'A', the
						// relation stays open and is checked again on the next run.
						if (Integer.valueOf(waitBatDealInfo.get(0).get("BATDEALNUM").toString()) > 0) {
							continue;
						}
						// 更新关联批次信息
						relationInfoParam.clear();
						relationInfoParam.put("BATCH_ID", fistBatId);
						relationInfoParam.put("RELATION_BATCH_ID", relationBatId);
						dao.doDatabaseUpdateByRoute(updateRealationSQL,
								relationInfoParam, BizUtil.DB_CEN);
					}
				}
			}
	}

	/**
	 * 将请求数据转换为字符串map，忽略空值
	 */
	protected Map<String, String> getDataMap(Map<Object, Object> reqdata) {
		// Null values are dropped, and keys and values become strings through toString. For
		// example {1: 5, "X": null} gives {"1": "5"}.
		Map<String, String> data = new HashMap<String, String>();
		for (Object k : reqdata.keySet()) {
			String key = k.toString();
			Object value = reqdata.get(k);
			if (value != null) {
				data.put(key, value.toString());
			}
		}
		return data;
	}

	@Override
	public void dealException(IJobSession ctx, Exception e) {
		super.dealException(ctx, e);
	}

	@Override
	public void finalizeJob() {
		super.finalizeJob();
	}

	public void log(String message) {
		// A logging failure is printed to standard error and not rethrown, so it does not stop the
		// job.
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
