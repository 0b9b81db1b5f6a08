/*
 * Runs one batch-deal record through a remote service call and records the outcome on
 * TF_B_TRADE_BATDEAL. packageInput takes the record as a string map and adds staff and routing
 * values from its TF_B_TRADE_BAT row to the request head. It merges the coding strings and
 * conditions from its TF_B_TRADE_BAT_TASK row into the data, then picks the target service, an
 * optional transform class and a deal type from BatchTypeConf by BATCH_OPER_TYPE. onSuccess stores
 * the returned order id with state '5', onError stores a trimmed error text with state '6', and
 * any exception inside onSuccess is passed to onError.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BatchTypeConf;
import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.app.crm.transclass.IDataTrans;
import com.valvalio.aee.common.conf.Configuration;
import com.valvalio.aee.common.stringobject.ObjectBuilder;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatDealServiceCaller extends Wade4ServiceCaller {

	String ssService = "";

	@Override
	public IDataInput packageInput(Object object) throws Exception {
		Map<String, String> batch = (Map<String, String>) object;
		String sBatchOperType = batch.get("BATCH_OPER_TYPE");
		// The batch map is copied so that the CODING_STR and CONDITION entries added below land
		// only in the copy, not in the map that was passed in.
		Map<String, String> transmapin = new HashMap<String, String>();
		transmapin.putAll(batch);
		Map<String, String> transedmap = new HashMap<String, String>();
		IDataInput datainput = new DataInput();

		Dao dao = new Dao();
		// One map carries both BATCH_ID and BATCH_TASK_ID, and the same map is passed to both
		// queries below.
		Map<String, String> param = new HashMap<String, String>();
		param.put("BATCH_ID", batch.get("BATCH_ID"));
		param.put("BATCH_TASK_ID", batch.get("BATCH_TASK_ID"));
		String batSQL = "SELECT * FROM TF_B_TRADE_BAT WHERE BATCH_ID = :BATCH_ID";
		List<Map<String, String>> batinfos = dao.doDatabaseQueryByRoute(batSQL, param, BizUtil.DB_CEN);
		// Only the first row is read. When no TF_B_TRADE_BAT row exists, the head gets no staff or
		// routing values and nothing is thrown. When a row exists, all six columns must be
		// non-null or packageInput throws.
		if (null != batinfos && 0 < batinfos.size()) {
			Object obatchId = batinfos.get(0).get("BATCH_ID");
			Object ostaffId = batinfos.get(0).get("STAFF_ID");
			Object oDepartId = batinfos.get(0).get("DEPART_ID");
			Object oCityCode = batinfos.get(0).get("CITY_CODE");
			Object oEparchyCode = batinfos.get(0).get("EPARCHY_CODE");
			Object oInModeCode = batinfos.get(0).get("IN_MODE_CODE");

			String sBatchId = "";
			String sstaffId = "";
			String sDepartId = "";
			String sCityCode = "";
			String sEparchyCode = "";
			String sInModeCode = "";

			if (null == obatchId) {
				throw new Exception("TRADE_ID in TF_B_TRADE_BAT missed");
			}
			sBatchId = String.valueOf(obatchId);

			if (null == ostaffId) {
				throw new Exception("The col STAFF_ID of the record in TF_B_TRADE_BAT Where Batch_id = " + sBatchId + " is null value");
			}

			if (null == oDepartId) {
				throw new Exception("The col DEPART_ID of the record in TF_B_TRADE_BAT Where Batch_id = " + sBatchId + " is null value");
			}

			if (null == oCityCode) {
				throw new Exception("The col CITY_CODE of the record in TF_B_TRADE_BAT Where Batch_id = " + sBatchId + " is null value");
			}

			if (null == oEparchyCode) {
				throw new Exception("The col EPARCHY_CODE of the record in TF_B_TRADE_BAT Where Batch_id = " + sBatchId + " is null value");
			}

			if (null == oInModeCode) {
				throw new Exception("The col IN_MODE_CODE of the record in TF_B_TRADE_BAT Where Batch_id = " + sBatchId + " is null value");
			}

			sstaffId = (String) ostaffId;
			sDepartId = (String) oDepartId;
			sCityCode = (String) oCityCode;
			sEparchyCode = (String) oEparchyCode;
			sInModeCode = (String) oInModeCode;

			datainput.getHead().put("STAFF_ID", sstaffId);
			datainput.getHead().put("DEPART_ID", sDepartId);
			datainput.getHead().put("CITY_CODE", sCityCode);
			// The single EPARCHY_CODE value fills three head keys: route, login and staff eparchy.
			datainput.getHead().put("ROUTE_EPARCHY_CODE", sEparchyCode);
			datainput.getHead().put("LOGIN_EPARCHY_CODE", sEparchyCode);
			datainput.getHead().put("STAFF_EPARCHY_CODE", sEparchyCode);

			datainput.getHead().put("IN_MODE_CODE", sInModeCode);
		}
		String taskSQL = "SELECT * FROM TF_B_TRADE_BAT_TASK WHERE BATCH_TASK_ID = :BATCH_TASK_ID";
		List<Map<String, String>> taskinfos = dao.doDatabaseQueryByRoute(taskSQL, param, BizUtil.DB_CEN);
		// As with the batch row, a missing task row adds nothing, so CODING_STR and CONDITION1 to
		// CONDITION5 are then sent only if the batch map already held them.
		if (null != taskinfos && 0 < taskinfos.size()) {
			Object oCodingStr1 = taskinfos.get(0).get("CODING_STR1");
			Object oCodingStr2 = taskinfos.get(0).get("CODING_STR2");
			Object oCodingStr3 = taskinfos.get(0).get("CODING_STR3");
			Object oCodingStr4 = taskinfos.get(0).get("CODING_STR4");
			Object oCodingStr5 = taskinfos.get(0).get("CODING_STR5");
			// The five columns are joined in order with no separator and nulls are skipped. For
			// example 'AB', null, 'CD', null, null gives 'ABCD', and five nulls give an empty
			// string.
			StringBuilder sbCodingStr = new StringBuilder();
			if (oCodingStr1 != null) {
				sbCodingStr.append(oCodingStr1);
			}
			if (oCodingStr2 != null) {
				sbCodingStr.append(oCodingStr2);
			}
			if (oCodingStr3 != null) {
				sbCodingStr.append(oCodingStr3);
			}
			if (oCodingStr4 != null) {
				sbCodingStr.append(oCodingStr4);
			}
			if (oCodingStr5 != null) {
				sbCodingStr.append(oCodingStr5);
			}
			transmapin.put("CODING_STR", sbCodingStr.toString());

			Object oCondition1 = taskinfos.get(0).get("CONDITION1");
			Object oCondition2 = taskinfos.get(0).get("CONDITION2");
			Object oCondition3 = taskinfos.get(0).get("CONDITION3");
			Object oCondition4 = taskinfos.get(0).get("CONDITION4");
			Object oCondition5 = taskinfos.get(0).get("CONDITION5");
			// Once a task row exists, each of CONDITION1 to CONDITION5 is set, with an empty
			// string for a null column, so later steps always find the key.
			if (null == oCondition1) {
				transmapin.put("CONDITION1", "");
			} else {
				transmapin.put("CONDITION1", String.valueOf(oCondition1));
			}
			if (null == oCondition2) {
				transmapin.put("CONDITION2", "");
			} else {
				transmapin.put("CONDITION2", String.valueOf(oCondition2));
			}
			if (null == oCondition3) {
				transmapin.put("CONDITION3", "");
			} else {
				transmapin.put("CONDITION3", String.valueOf(oCondition3));
			}
			if (null == oCondition4) {
				transmapin.put("CONDITION4", "");
			} else {
				transmapin.put("CONDITION4", String.valueOf(oCondition4));
			}
			if (null == oCondition5) {
				transmapin.put("CONDITION5", "");
			} else {
				transmapin.put("CONDITION5", String.valueOf(oCondition5));
			}
		}
		// The service code is put before the putAll calls below, so a transformed or raw map
		// holding the same key overwrites it.
		datainput.getData().put(BizUtil.NEW_SERVICE_CODE, BatchTypeConf.getIntance().getSSService(sBatchOperType));

		String transClaz = BatchTypeConf.getIntance().getTransClass(sBatchOperType);
		// OPERATE_ID must be in the batch map, because toString is called on it for this log line.
		log("----------------------- trans class : " + transClaz + ",operate_id:" + batch.get("OPERATE_ID").toString());
		// With a blank or missing class name the copied map is sent as is. Otherwise the
		// configured IDataTrans is built and only the map it returns is added, so any key it
		// leaves out of its result is not sent.
		if (null != transClaz && transClaz.trim().length() > 0) {
			IDataTrans idt = ObjectBuilder.build(IDataTrans.class, transClaz, null);
			transedmap = idt.trans(transmapin);
			datainput.getData().putAll(transedmap);
		} else {
			datainput.getData().putAll(transmapin);
		}
		log("----------------------- batch deal type : " + BatchTypeConf.getIntance().getDealType(sBatchOperType));
		// BATCH_DEAL_TYPE is written last, so it overrides the same key from either map.
		datainput.getData().put("BATCH_DEAL_TYPE", BatchTypeConf.getIntance().getDealType(sBatchOperType));
		return datainput;
	}

	@Override
	public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
		// The message, or the throwable's toString when the message is null, is cut to at most
		// 4000 bytes and bound to DEAL_DESC. The record map itself is extended with RESULT_INFO
		// and used as the bind map. Failures of this update are logged and not rethrown.
		Map<String, String> map = (Map<String, String>) ori;
		try {
			String errorSQL = "UPDATE TF_B_TRADE_BATDEAL SET DEAL_STATE = '6', DEAL_DESC = :RESULT_INFO WHERE OPERATE_ID = :OPERATE_ID";
			Dao dao = new Dao();
			map.put("RESULT_INFO", this.getDbStrByLen(null == t.getMessage() ? t.toString() : t.getMessage(), 4000));
			log("----------------------- error OPERATE_ID: " + map.get("OPERATE_ID").toString());
			log("----------------------- error " + "RESULT_INFO" + ": " + t.getMessage());
			dao.doDatabaseUpdateByRoute(errorSQL, map, BizUtil.DB_CEN);
		} catch (Exception e) {
			error(ExceptionUtils.getExceptionStack(e));
		}
	}

	@Override
	public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
		Map<String, String> map = (Map<String, String>) ori;
		try {
			// Success needs at least one output row with a non-blank ORDER_ID. If either check
			// fails, the exception goes to the catch below, which hands the record to onError
			// instead of leaving state '5'.
			IDataset outdatas = out.getData();
			if (null == outdatas || 0 == outdatas.size()) {
				throw new Exception("data output size is zero");
			}
			String orderId = outdatas.getData(0).getString("ORDER_ID");
			if (null == orderId || 0 == orderId.trim().length()) {
				throw new Exception("data output no order_id return");
			}
			// DB_SOURCE of the first output row is stored as the record's ROUTE_EPARCHY_CODE.
			String sEparchyCode = out.getData().getData(0).getString("DB_SOURCE");
			String finishSQL = "UPDATE TF_B_TRADE_BATDEAL SET DEAL_STATE = '5', TRADE_ID = :TRADE_ID, "
					+ "ROUTE_EPARCHY_CODE = :ROUTE_EPARCHY_CODE, EXEC_TIME = SYSDATE, DEAL_DESC = 'OK' WHERE OPERATE_ID = :OPERATE_ID";
			Dao dao = new Dao();
			map.put("TRADE_ID", orderId);
			map.put("ROUTE_EPARCHY_CODE", sEparchyCode);
			dao.doDatabaseUpdateByRoute(finishSQL, map, BizUtil.DB_CEN);
			// 河南版本：处理完成的记录移入历史表
			if (Configuration.getValue("AEE_RELEASE_SPEC").equalsIgnoreCase(BizUtil.VERSION_PROV_HNAN)) {
				// The copy to history runs before the delete, so the row still exists when it is
				// selected by OPERATE_ID. Both steps run only when AEE_RELEASE_SPEC matches the
				// province code, ignoring case.
				String insSql = "insert into tf_bh_trade_batdeal select * from tf_b_trade_batdeal where operate_id = :OPERATE_ID";
				dao.doDatabaseUpdateByRoute(insSql, map, BizUtil.DB_CEN);
				String delSql = "delete from tf_b_trade_batdeal where operate_id = :OPERATE_ID";
				dao.doDatabaseUpdateByRoute(delSql, map, BizUtil.DB_CEN);
			}
		} catch (Exception e) {
			// This includes a failure of the history copy or the delete after the state '5' update
			// has already run. In that case onError rewrites the same row to state '6'.
			this.onError(map, in, out, e);
		}
	}

	/**
	 * 从最后一个 "Caused by" 开始截取，超出指定字节数时只保留末尾部分
	 */
	public String getDbStrByLen(String str, int len) {
		String dbStr = str;
		// For example, text ending in 'Caused by: B ... Caused by: C' keeps only 'Caused by: C'
		// onward. A null str would throw here, but onError never passes null because it falls back
		// to toString.
		if (-1 != str.lastIndexOf("Caused by")) {
			dbStr = str.substring(str.lastIndexOf("Caused by"));
		}

		// Bytes use the platform default charset. When the text is longer than len, the last len bytes
		// are kept. For example, 5000 bytes with len = 4000 keeps bytes 1000 to 4999. A character cut
		// in two at the start decodes to replacement characters, which are dropped to fit len bytes.
		byte[] bytes = dbStr.getBytes();
		if (bytes.length > len) {
			byte[] newbytes = new byte[len];
			for (int i = len; i > 0; i--) {
				newbytes[len - i] = bytes[bytes.length - i];
			}
			dbStr = new String(newbytes);
			// Each pass drops one leading character until the re-encoded text fits in len bytes.
			while (dbStr.getBytes().length > len) {
				dbStr = dbStr.substring(1);
			}
		}
		return dbStr;
	}
}
