/*
 * Sends one TF_B_ORDER row, passed in as a map of its columns, through the parent service call,
 * keyed by ORDER_ID. Before the call, callService sets ORDER_STATE 'N' on the database named by
 * the DB parameter. On error the row's state becomes '3' and an error log entry tagged
 * ERROR_SENDPF is added. packageInput builds the request with STAFF_ID, DEPART_ID and CITY_CODE
 * head keys.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;

import java.util.Map;

public class TradeSendPfServiceCaller extends OrderServiceCaller {

	@Override
	public IDataInput packageInput(Object object) throws Exception {
		
		Map<String, String> order = (Map<String, String>) object;
		Object oOrderId = order.get("ORDER_ID");
		Object ostaffId = order.get("TRADE_STAFF_ID");
		Object oDepartId = order.get("TRADE_DEPART_ID");
		Object oCityCode = order.get("TRADE_CITY_CODE");
		Object oTEparchyCode = order.get("TRADE_EPARCHY_CODE");
		Object oEparchyCode = order.get("EPARCHY_CODE");
		Object oAcceptMonth = order.get("ACCEPT_MONTH");
		Object oCancelTag = order.get("CANCEL_TAG");
		String sOrderId = "";
		String sstaffId = "";
		String sDepartId = "";
		String sCityCode = "";
		String sTEparchyCode = "";
		String sUserEparchyCode = "";
		String sAcceptMonth = "";
		String sCancelTag = "";
		// Four columns are required besides ORDER_ID. EPARCHY_CODE is not checked, so a missing
		// value reaches USER_EPARCHY_CODE and the routing codes as null.
		if (null == oOrderId) {
			throw new Exception("ORDER_ID in TF_B_ORDER missed");
		}
		sOrderId = (String) oOrderId;
		if (null == ostaffId) {
			throw new Exception("The col TRADE_STAFF_ID of the record in TF_B_ORDER Where Trade_id"
					+ " = " + sOrderId + " is null value");
		}
		if (null == oDepartId) {
			throw new Exception("The col TRADE_DEPART_ID of the record in TF_B_ORDER Where Trade_id"
					+ " = " + sOrderId + " is null value");
		}
		if (null == oCityCode) {
			throw new Exception("The col TRADE_CITY_CODE of the record in TF_B_ORDER Where Trade_id"
					+ " = " + sOrderId + " is null value");
		}
		if (null == oTEparchyCode) {
			throw new Exception(
					"The col TRADE_EPARCHY_CODE of the record in TF_B_ORDER Where Trade_id" + " = "
							+ sOrderId + " is null value");
		}

		sstaffId = (String) ostaffId;
		sDepartId = (String) oDepartId;
		sCityCode = (String) oCityCode;
		sUserEparchyCode = (String) oEparchyCode;
		sTEparchyCode = (String) oTEparchyCode;
		sAcceptMonth = (String) oAcceptMonth;
		sCancelTag = (String) oCancelTag;

		IDataInput datainput = new DataInput();
		datainput.getHead().put("STAFF_ID", sstaffId);
		datainput.getHead().put("DEPART_ID", sDepartId);
		datainput.getHead().put("CITY_CODE", sCityCode);
		// TRADE_EPARCHY_CODE feeds both the login and staff eparchy keys, while the head routing
		// key always takes the row's EPARCHY_CODE.
		datainput.getHead().put("LOGIN_EPARCHY_CODE", sTEparchyCode);
		datainput.getHead().put("STAFF_EPARCHY_CODE", sTEparchyCode);
		datainput.getHead().put("ROUTE_EPARCHY_CODE", sUserEparchyCode);
		
		String db = this.param.get(BizUtil.DB);
		String sRouteEparchyCode = sUserEparchyCode;
		// On the CRMG database only the data routing code is replaced, with BizUtil.DB_ROUTE_CRMG.
		if (BizUtil.DB_CRMG.equals(db)){
			sRouteEparchyCode = BizUtil.DB_ROUTE_CRMG;
		}
		datainput.getData().put("ROUTE_EPARCHY_CODE", sRouteEparchyCode);

		datainput.getData().put("USER_EPARCHY_CODE", sUserEparchyCode);
		datainput.getData().put("ORDER_ID", sOrderId);
		datainput.getData().put("ACCEPT_MONTH", sAcceptMonth);
		datainput.getData().put("CANCEL_TAG", sCancelTag);
		
		return datainput;
	}
	

	@Override
	public void callService(String svcUri, Object o){
		Dao dao = new Dao();
		Map<String, String> m = (Map<String, String>) o;
		m.get("ORDER_ID").toString();
		String loadingSql = "UPDATE TF_B_ORDER SET ORDER_STATE = 'N' "
			+ "WHERE ORDER_ID = :ORDER_ID "
			+ "AND ACCEPT_MONTH = :ACCEPT_MONTH "
			+ "AND CANCEL_TAG = :CANCEL_TAG";
		// A failed state update is only logged, and the parent call still goes ahead.
		try {
			String db = this.param.get(BizUtil.DB);
			dao.doDatabaseUpdateByRoute(loadingSql, m, db);
		} catch (Exception e) {
			this.error(ExceptionUtils.getExceptionStack(e));
		}
		super.callService(svcUri, o);
	}

	@Override
	public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
		Map<String, String> map = (Map<String, String>) ori;
		// The update and the error log share one try block, so a failed update skips the log entry
		// and is reported with its stack trace.
		try {
			String errorSQL = "UPDATE TF_B_ORDER SET ORDER_STATE = '3' "
				+ "WHERE ORDER_ID = :ORDER_ID "
				+ "AND ACCEPT_MONTH = :ACCEPT_MONTH "
				+ "AND CANCEL_TAG = :CANCEL_TAG";
			String db = this.param.get(BizUtil.DB);
			Dao dao = new Dao();
			dao.doDatabaseUpdateByRoute(errorSQL, map, db);
			map.put("RESULT_INFO", t.getMessage());
			map.put("ERR_DESC", BizUtil.ERROR_SENDPF);
			this.addErrorLog(map);
		} catch (Exception e) {
			this.error(ExceptionUtils.getExceptionStack(e));
		}
	}

}
