/*
 * Turns one order-expiry record, given as a string map, into a renewal service request and writes
 * the outcome back to TF_B_ORDER_EXPIRE. packageInput builds the request head from the staff,
 * department, city and eparchy columns. It builds the body from the service name plus the
 * parameters packed into ACCEPT_DATA1 to ACCEPT_DATA5. After the call, onSuccess marks the record
 * done with the returned order id; any problem there goes to onError, which marks it failed with
 * the exception message. Both callbacks cast the original object to the same map and add their
 * bind values to it.
 */
package com.valvalio.aee.app.crm.expireresume;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;

import java.util.Map;

/**
 * AEE服务调用器，作用：调用服务进行订单续订
 */
public class AutoExpireResumeCaller extends Wade4ServiceCaller {
	String ssService = "";
	
	/* (non-Javadoc)
	 * @see com.valvalio.aee.core.IInputPackager#packageInput(java.lang.Object)
	 */
	@Override
	public IDataInput packageInput(Object object) throws Exception {
		// The record arrives as a map of column names to string values; any other object fails
		// here with a ClassCastException.
		Map<String, String> expireInfo = (Map<String, String>) object;
		String serialNumber = expireInfo.get("SERIAL_NUMBER");
		String svcName = expireInfo.get("SVC_NAME");
		String acceptData1 = expireInfo.get("ACCEPT_DATA1");
		String acceptData2 = expireInfo.get("ACCEPT_DATA2");
		String acceptData3 = expireInfo.get("ACCEPT_DATA3");
		String acceptData4 = expireInfo.get("ACCEPT_DATA4");
		String acceptData5 = expireInfo.get("ACCEPT_DATA5");
		String tradeStaffId = expireInfo.get("TRADE_STAFF_ID");
		String tradeDepartId = expireInfo.get("TRADE_DEPART_ID");
		String tradeCityId = expireInfo.get("TRADE_CITY_CODE");
		String tradeEparchyId = expireInfo.get("TRADE_EPARCHY_CODE");
		String expId = expireInfo.get("EXP_ID");
		// The parameter text is spread over up to five columns, and the non-null ones are joined
		// in order with nothing between them. For example, ACCEPT_DATA1 holding the first half and
		// ACCEPT_DATA2 the second rebuild one string, while null columns are skipped rather than
		// written as text.
		StringBuilder sbAcceptData = new StringBuilder();
		if( acceptData1 != null )
			sbAcceptData.append(acceptData1);
		if( acceptData2 != null )
			sbAcceptData.append(acceptData2);
		if( acceptData3 != null )
			sbAcceptData.append(acceptData3);
		if( acceptData4 != null )
			sbAcceptData.append(acceptData4);
		if( acceptData5 != null )
			sbAcceptData.append(acceptData5);
		String acceptData = sbAcceptData.toString();
		// The parameter map is built before the null checks below, so any failure while building
		// it is raised ahead of those checks.
		IData param = new DataMap(acceptData);  
		// 手机号码和业务参数
		param.put("SERIAL_NUMBER", serialNumber);

		// 请求数据封装
		IDataInput dataInput = new DataInput();
		// setHead
		if( null == tradeStaffId )
			throw new Exception("The col STAFF_ID of the record in TF_B_ORDER_EXPIRE Where EXP_ID = "+expId+" is null value");
		if(null == tradeDepartId)
			throw new Exception("The col DEPART_ID of the record in TF_B_ORDER_EXPIRE Where EXP_ID = "+expId+" is null value");
		if(null == tradeCityId)
			throw new Exception("The col CITY_CODE of the record in TF_B_ORDER_EXPIRE Where EXP_ID = "+expId+" is null value");
		if(null == tradeEparchyId)
			throw new Exception("The col EPARCHY_CODE of the record in TF_B_ORDER_EXPIRE Where EXP_ID = "+expId+" is null value");
		if( null == serialNumber )
			throw new Exception("The col SERIAL_NUMBER of the record in TF_B_ORDER_EXPIRE Where EXP_ID = "+expId+" is null value");
		if( null == svcName)
			throw new Exception("The col SVC_NAME of the record in TF_B_ORDER_EXPIRE Where EXP_ID = "+expId+" is null value");
		
		// Each required column was checked for null above, and each message names the column and
		// the EXP_ID. Such an exception leaves packageInput before any service call is made.
		dataInput.getHead().put("STAFF_ID", tradeStaffId);
		dataInput.getHead().put("DEPART_ID", tradeDepartId);
		dataInput.getHead().put("CITY_CODE", tradeCityId);
		// The route eparchy comes from the parsed parameters when present, with 0731 as fallback,
		// while login and staff eparchy both take TRADE_EPARCHY_CODE.
		dataInput.getHead().put("ROUTE_EPARCHY_CODE", param.getString("ROUTE_EPARCHY_CODE", "0731"));
		dataInput.getHead().put("LOGIN_EPARCHY_CODE", tradeEparchyId);
		dataInput.getHead().put("STAFF_EPARCHY_CODE", tradeEparchyId);
		dataInput.getHead().put("IN_MODE_CODE", "0");
		
		// setData
		dataInput.getData().put(BizUtil.NEW_SERVICE_CODE, svcName);
		// putAll runs after the service code is set, so a parameter with the same key as
		// NEW_SERVICE_CODE replaces svcName. SERIAL_NUMBER from the record was put into param
		// after parsing, so it wins over any SERIAL_NUMBER in the packed text.
		dataInput.getData().putAll(param);

		return dataInput;
	}

	/* (non-Javadoc)
	 * @see com.valvalio.aee.core.AbstractCaller#onError(java.lang.Object, com.valvalio.common.data.IDataInput, com.valvalio.common.data.IDataOutput, java.lang.Throwable)
	 */
	@Override
	public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
		Map<String,String> map = (Map<String,String>)ori;
		try {
			// Failure sets DEAL_STATE to '2' and stores the exception message in RESULT_INFO,
			// matching the row on both EXP_ID and EXEC_MONTH.
			String errorSQL = "UPDATE TF_B_ORDER_EXPIRE SET DEAL_STATE = '2', RESULT_INFO =  :RESULT_INFO  WHERE EXP_ID = :EXP_ID AND EXEC_MONTH=:EXEC_MONTH";
			Dao dao = new Dao();
			// The bind values are written into the caller's own record map, so the map passed in
			// as ori is changed by this call.
			map.put("RESULT_INFO", t.getMessage());
			map.put("EXP_ID", map.get("EXP_ID"));
			map.put("EXEC_MONTH", map.get("EXEC_MONTH"));
			dao.doDatabaseUpdateByRoute(errorSQL, map, BizUtil.DB_CEN);
		} catch (Exception e) {
			// A failing update is only logged, so the record keeps whatever DEAL_STATE it had
			// before.
			this.error(ExceptionUtils.getExceptionStack(e));
		}
	}
	/* (non-Javadoc)
	 * @see com.valvalio.aee.core.AbstractCaller#onSuccess(java.lang.Object, com.valvalio.common.data.IDataInput, com.valvalio.common.data.IDataOutput)
	 */
	@Override
	public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
		Map<String,String> map = (Map<String,String>)ori;
		try
		{
			IDataset outdatas = out.getData();
			String expId = map.get("EXP_ID");
			String execMonth = map.get("EXEC_MONTH");
			// Checks run in this order: empty output, missing ORDER_ID in the first row, then
			// blank EXEC_MONTH and blank EXP_ID. Blank means empty after trimming, so a single
			// space counts as missing, and the first failing check's message becomes RESULT_INFO
			// through onError.
			if( null == outdatas || 0 == outdatas.size() )
				throw new Exception("data output size is zero");
			String orderId = outdatas.getData(0).getString("ORDER_ID");
			if( null == orderId || "".equals(orderId.trim()) )
				throw new Exception("data output no order_id return");
			if( null == execMonth || "".equals(execMonth.trim()) )
				throw new Exception("execMonth is null");
			if( null == expId || "".equals(expId.trim()) )
				throw new Exception("expId is null");
			// On success DEAL_STATE becomes '1' and TRADE_ID records the ORDER_ID from the first
			// output row; any further output rows are ignored.
			String finishSQL = "UPDATE TF_B_ORDER_EXPIRE SET DEAL_STATE = '1', RESULT_INFO = 'TRADE OK!', TRADE_ID = :TRADE_ID WHERE EXP_ID = :EXP_ID AND EXEC_MONTH =:EXEC_MONTH";
			Dao dao = new Dao();
			map.put("TRADE_ID",orderId);
			map.put("EXP_ID", expId);
			map.put("EXEC_MONTH", execMonth);
			dao.doDatabaseUpdateByRoute(finishSQL, map, BizUtil.DB_CEN);
		}catch(Exception e)
		{
			// Any exception here, including a failed finish update, marks the record as failed
			// with state '2' rather than leaving it unmarked.
			this.onError(map, in, out, e);
		}
	}
}
