/*
 * Drives the reversal of group-user orders for trades recorded in TI_B_EC, as a Wade4ServiceCaller
 * whose hooks receive a row map holding TRADE_ID, MONTH and related columns. packageInput builds
 * the request head from that map and its data from the trade's TI_B_EC_SUB parameter rows.
 * callService marks the trade as sent with RSRV_STR3 = '2' before delegating to the superclass.
 * onSuccess records the returned order id with RSRV_STR3 = '4', while onError maps the error code,
 * may queue a customer SMS and sets STATUS = '1' with RSRV_STR3 = '3'. callService, onError and
 * onSuccess catch and log database errors through error, but packageInput lets them propagate.
 */
package com.valvalio.aee.app.crm.adcmas;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.RouteUtil;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebackServiceCaller extends Wade4ServiceCaller {
	@SuppressWarnings("unchecked")
	@Override
	public IDataInput packageInput(Object o) throws Exception {
		Map<String,String> map = (Map<String,String>)o;
		IDataInput input = new DataInput();
		// Each of these keys must be present in the map: a missing one makes toString throw, and
		// packageInput passes that exception on.
		String inmodecode = (map.get("INMODECODE").toString()).toUpperCase();
		String rsrvstr1 = map.get("RSRV_STR1").toString();//服务号码
		String ustaffid = map.get("UPDATESTAFFID").toString();//工号
		String udpartid = map.get("UPDATEDEPARTID").toString();//工号部门
		
		String tepccode = map.get("TRADE_EPARCHY_CODE").toString();//地市
		String tradeid = map.get("TRADE_ID").toString();
		String month = map.get("MONTH").toString();
		
		String subtrcod = "grpReverse";//集团用户订单撤销子交易码
		
		//每个地市对应的数据库
		String route = RouteUtil.getDirectDBConValForCrm(tepccode);
		String sql = "SELECT IBSYSID, TRADE_ID, PREVID, INDEX_1, PARAMNAMEEN, PARAMNAMECN, PARAMVALUE, PARAMTYPE, REMARK, MONTH, RSRV_STR1, RSRV_STR2, RSRV_STR3, RSRV_STR4, RSRV_STR5, RSRV_STR6 FROM TI_B_EC_SUB WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH";
		
		input.getHead().put("IN_MODE_CODE",inmodecode);
		input.getHead().put("SERIAL_NUMBER",rsrvstr1);
		input.getHead().put("STAFF_ID",ustaffid);
		input.getHead().put("DEPART_ID",udpartid);
		input.getHead().put("STAFF_EPARCHY_CODE",tepccode);
		input.getHead().put("LOGIN_EPARCHY_CODE",tepccode);
		input.getHead().put("ROUTE_EPARCHY_CODE",tepccode);
		// The trade staff, depart and city head fields are fixed values, not taken from the row.
		input.getHead().put("TRADE_STAFF_ID","ZZC4AMAS");
		input.getHead().put("TRADE_DEPART_ID","00000");
		input.getHead().put("TRADE_CITY_CODE","0731");

		Dao dao = new Dao();
		Map<String,String> param = new HashMap<String,String>();
		param.put("MONTH",month);
		param.put("TRADE_ID",tradeid);
		List<Map<String,String>> subs = dao.doDatabaseQueryByRoute(sql, param, route);
		// Each TI_B_EC_SUB row of the trade, read from the city database that route names, becomes
		// one data entry named by PARAMNAMEEN with its PARAMVALUE.
		for (Map<String, String> sub : subs) {
			input.getData().put(sub.get("PARAMNAMEEN").toString(), sub.get("PARAMVALUE").toString());
		}
		
		input.getData().put("X_SUBTRANS_CODE",subtrcod);
		input.getData().put("ROUTE_EPARCHY_CODE", tepccode);
		input.getData().put("USER_EPARCHY_CODE",tepccode);
		
		return input;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void callService(String svcUri, Object o) {
		Dao dao = new Dao();
		String loadingSQL = "UPDATE TI_B_EC SET RSRV_STR3 = '2' WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH";//更新已经调用返销业务，不重复调用返销业务
		try {
			// The flag is set on the route stored under BizUtil.DB in the inherited param. If this
			// update fails, the error is logged and the service call still goes ahead.
			dao.doDatabaseUpdateByRoute(loadingSQL, (Map<String, String>)o, param.get(BizUtil.DB));
		} catch (Exception e) {
			error(ExceptionUtils.getExceptionStack(e));
		}
		super.callService(svcUri, o);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
		Map<String,String> map = (Map<String,String>)ori; 
		//截取STATUSDESC长度为512字节
		try {
			String errorinfo = t.getMessage(); 
			// The cut is made in bytes of the platform default charset, and a null or blank
			// message is first replaced by unknow error.
			int maxBytes = 512;
		    String errorText = "";
		    if(null == errorinfo||errorinfo.trim().length() == 0){
		        errorText = "unknow error";
		    }else {
		    	errorText = errorinfo;
		    }
		    byte[] bytes = errorText.getBytes();
		    if(bytes.length > maxBytes){
		        byte[] newbytes = new byte[maxBytes];
		        for(int i=0;i<maxBytes;i++){
		            newbytes[i] = bytes[i];
		        }
		        errorText = new String(newbytes);
		    }
		    Dao dao = new Dao();
		    String errCodeNew = "99";
		    String ends = "`";
		    String begins = "CRM_";
		    // The code runs from "CRM_" up to the first backtick after it, e.g. "x CRM_USER_233`text"
		    // gives "CRM_USER_233".
		    int beginIndex = errorText.indexOf(begins);
		    int endIndex = errorText.indexOf(ends, beginIndex);
		    String olderrorcode = "";
		    // With no CRM_ code, beginIndex is -1 and olderrorcode stays empty, which sends
		    // control to the else branch that keeps the first 50 characters instead.
		    if(beginIndex != -1 && endIndex != -1 && beginIndex != endIndex){
		    	olderrorcode = errorText.substring(beginIndex, endIndex);
		    }
	    	if(null != olderrorcode && 0<olderrorcode.trim().length()){
	    		// The code is translated to a new sub-status through td_s_commpara on the central
	    		// database, and no matching row or a blank PARA_CODE1 leaves the default 99. The
	    		// map gains a param_code entry and is reused as the bind map for the later
	    		// updates.
	    		String transECSQL = "select PARA_CODE1 from td_s_commpara where subsys_code = 'CSM' and param_attr = '2308' and param_code = :param_code and sysdate between start_date and end_date";
	    		map.put("param_code", olderrorcode);
	    		List<Map<String, String>> transErrors = dao.doDatabaseQueryByRoute(transECSQL, map, BizUtil.DB_CEN);
	    		if(null != transErrors && 0 < transErrors.size()){
	    			errCodeNew = transErrors.get(0).get("PARA_CODE1");
	    			if(null == errCodeNew || 0 == errCodeNew.trim().length()){
	    				errCodeNew = "99";
	    			}
	    		}
	    		// Only CRM_USER_233 and CRM_USER_244 queue an SMS notice in TI_O_SMS on the
	    		// trade's database, before the status update below.
	    		if("CRM_USER_233".equals(olderrorcode.trim())||"CRM_USER_244".equals(olderrorcode.trim())){
	    			String transSmsSQL = "INSERT INTO TI_O_SMS(SMS_NOTICE_ID, PARTITION_ID, EPARCHY_CODE, BRAND_CODE, IN_MODE_CODE, SMS_NET_TAG, CHAN_ID, SEND_OBJECT_CODE, SEND_TIME_CODE, SEND_COUNT_CODE, RECV_OBJECT_TYPE, RECV_OBJECT, RECV_ID, SMS_TYPE_CODE," +
	    					" SMS_KIND_CODE, NOTICE_CONTENT_TYPE, NOTICE_CONTENT, REFERED_COUNT, FORCE_REFER_COUNT, FORCE_OBJECT, FORCE_START_TIME, FORCE_END_TIME, SMS_PRIORITY, REFER_TIME, REFER_STAFF_ID," +
	    					" REFER_DEPART_ID, DEAL_TIME, DEAL_STAFFID, DEAL_DEPARTID, DEAL_STATE, REMARK, REVC1, REVC2, REVC3, REVC4, MONTH, DAY)" +
	    					" VALUES (to_number(:SMS_NOTICE_ID) , :PARTITION_ID, :EPARCHY_CODE, :BRAND_CODE, :IN_MODE_CODE, :SMS_NET_TAG, :CHAN_ID, :SEND_OBJECT_CODE," +
	    					" :SEND_TIME_CODE, :SEND_COUNT_CODE, :RECV_OBJECT_TYPE, :RECV_OBJECT, to_number(:RECV_ID) , :SMS_TYPE_CODE, :SMS_KIND_CODE, :NOTICE_CONTENT_TYPE," +
	    					" :NOTICE_CONTENT, :REFERED_COUNT, :FORCE_REFER_COUNT, :FORCE_OBJECT, sysdate ," +
	    					" to_date(:FORCE_END_TIME,'yyyy-mm-dd hh24:mi:ss') ," +
	    					" :SMS_PRIORITY, sysdate ," +
	    					" :REFER_STAFF_ID, :REFER_DEPART_ID, SYSDATE ," +
	    					" :DEAL_STAFFID, :DEAL_DEPARTID, :DEAL_STATE, :REMARK, :REVC1, :REVC2, :REVC3, :REVC4, TO_NUMBER(TO_CHAR(SYSDATE,'MM')), TO_NUMBER(TO_CHAR(SYSDATE,'dd')))";
	    			String querySQL = "select to_char(sysdate,'yyyymmdd')||seq_smssend_id.nextval SEQ_SMSSEND from dual";
	    			List<Map<String, String>> seqResult = dao.doDatabaseQueryByRoute(querySQL, map, param.get(BizUtil.DB));
	    			String SMS_NOTICE_ID = "";
	    			String PARTITION_ID = "";
	    			String EPARCHY_CODE = "";//地市
	    			String RECV_OBJECT = "";//温馨提示对象
	    			String NOTICE_CONTENT = "";//温馨提示内容
	    			String FORCE_OBJECT = "";//服务平台编码
	    			if(null != seqResult && 0 < seqResult.size()){
	    				SMS_NOTICE_ID = seqResult.get(0).get("SEQ_SMSSEND");
	    			}
	    			// The partition is the notice id modulo 10000, so an id ending in 123456 gives
	    			// 3456. If the sequence query returned no row, the id is empty and parseLong
	    			// throws; the outer catch then logs it, so neither the SMS nor the status
	    			// update happens.
	    			PARTITION_ID = String.valueOf(Long.parseLong(SMS_NOTICE_ID) % 10000);
	    			EPARCHY_CODE = map.get("TRADE_EPARCHY_CODE").toString();//地市
	    			// The recipient comes from the row's REMARK column and is used for both
	    			// RECV_OBJECT and RECV_ID, the latter bound through to_number.
	    			RECV_OBJECT = map.get("REMARK").toString();//温馨提示对象
	    			querySQL = "SELECT PARAMNAMEEN, PARAMVALUE FROM TI_B_EC_SUB WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH AND PARAMNAMEEN = 'SERVCODE'";
	    			List<Map<String, String>> servCodeResult = dao.doDatabaseQueryByRoute(querySQL, map, param.get(BizUtil.DB));
	    			if(null != servCodeResult && 0 < servCodeResult.size()){
	    				// FORCE_OBJECT is the trade's SERVCODE parameter, or empty if the
	    				// sub-table has none, and it keys the BIZ_ATTR lookup on the central
	    				// database.
	    				FORCE_OBJECT = servCodeResult.get(0).get("PARAMVALUE");
	    			}
	    		
	    			// 根据服务编码查询业务属性
	    			String bizAttrSQL = "SELECT BIZ_ATTR FROM TF_F_USER_GRP_PLATSVC T WHERE T.SERV_CODE = :FORCE_OBJECT ";
	    			Map<String,String> bizAttrCond = new HashMap<String,String>();
	    			bizAttrCond.put("FORCE_OBJECT", FORCE_OBJECT);
	    			List<Map<String, String>> bizAttrResult = dao.doDatabaseQueryByRoute(bizAttrSQL, bizAttrCond, BizUtil.DB_CEN);
	    			String attr = "";
	    			if(bizAttrResult!=null&&bizAttrResult.size()>0){
	    				attr = bizAttrResult.get(0).get("BIZ_ATTR");
	    			}
	    			//根据业务属性生成短信内容
	    			if("CRM_USER_233".equals(olderrorcode.trim())){
	    				if("1".equals(attr)){
	    					NOTICE_CONTENT = "尊敬的客户，您好。您已订购该业务。";
	    				}else{
	    					NOTICE_CONTENT = "尊敬的客户，您好。您已退订该业务。";
	    				}
	    			}else{
	    				if("1".equals(attr)){
	    					NOTICE_CONTENT = "尊敬的客户，您好。您已退订该业务。";
	    				}else{
	    					NOTICE_CONTENT = "尊敬的客户，您好。您已订购该业务。";
	    				}
	    			}
	    			
	    			Map<String,String> cond = new HashMap<String, String>();
	    			cond.put("SMS_NOTICE_ID", SMS_NOTICE_ID);
	    			cond.put("PARTITION_ID", PARTITION_ID);
	    			cond.put("EPARCHY_CODE", EPARCHY_CODE);
	    			cond.put("BRAND_CODE", "ZZZZ");
	    			cond.put("IN_MODE_CODE", "G");
	    			cond.put("SMS_NET_TAG", "0");
	    			cond.put("CHAN_ID","C002");
	    			cond.put("SEND_OBJECT_CODE", "");
	    			cond.put("SEND_TIME_CODE", "");
	    			cond.put("SEND_COUNT_CODE", "");
	    			cond.put("RECV_OBJECT_TYPE", "00");
	    			cond.put("RECV_OBJECT", RECV_OBJECT);
	    			cond.put("RECV_ID", RECV_OBJECT);
	    			cond.put("SMS_TYPE_CODE", "2704");
	    			cond.put("SMS_KIND_CODE", "12");
	    			cond.put("NOTICE_CONTENT_TYPE", "8");
	    			cond.put("NOTICE_CONTENT", NOTICE_CONTENT);
	    			cond.put("REFERED_COUNT", "");
	    			cond.put("FORCE_REFER_COUNT", "1");
	    			cond.put("FORCE_OBJECT", FORCE_OBJECT);
	    			cond.put("FORCE_START_TIME", "");
	    			cond.put("FORCE_END_TIME", "");
	    			cond.put("SMS_PRIORITY", "1000");
	    			cond.put("REFER_STAFF_ID", "");
	    			cond.put("REFER_DEPART_ID", "");
	    			cond.put("DEAL_STAFFID", "");
	    			cond.put("DEAL_DEPARTID", "");
	    			cond.put("DEAL_STATE", "0");
	    			cond.put("REMARK", "0000退订屏蔽");
	    			cond.put("REVC1", "");
	    			cond.put("REVC2", "");
	    			cond.put("REVC3", "");
	    			cond.put("REVC4", "");
	    			dao.doDatabaseUpdateByRoute(transSmsSQL, cond, param.get(BizUtil.DB));
	    		}
	    	}
	    	else{
	    		// Without a CRM_ code, the first 50 characters of the message are stored as the
	    		// code in RSRV_STR2, and the final else branch below applies.
	    		olderrorcode = errorText.substring(0, Math.min(50, errorText.length()));
	    	}
	    	// CRM_USER_233 and CRM_USER_244 mark the trade failed at once, while CRM_COMM_982 and
	    	// CRM_COMM_983 do so only once its RECORDTIME is over five minutes old. Any other code
	    	// or message takes the unconditional update in the final else.
	    	if("CRM_COMM_983".equals(olderrorcode.trim())||"CRM_USER_233".equals(olderrorcode.trim())||"CRM_USER_244".equals(olderrorcode.trim())||"CRM_COMM_982".equals(olderrorcode.trim())){
	    		if("CRM_USER_233".equals(olderrorcode.trim())||"CRM_USER_244".equals(olderrorcode.trim())){
	    			String errorSQL = "UPDATE TI_B_EC SET STATUS = '1' , RSRV_STR3 = '3',SUBSTATUS = :SUBSTATUS, STATUSDESC = :RESULT_INFO, RSRV_STR2 = :RSRV_STR2  WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH";
	    			map.put("RESULT_INFO", errorText);
	    			map.put("SUBSTATUS", errCodeNew);
	    			map.put("RSRV_STR2", olderrorcode);
	    			dao.doDatabaseUpdateByRoute(errorSQL, map, param.get(BizUtil.DB));
	    		}
	    		else{
	    			if("CRM_COMM_983".equals(olderrorcode.trim())||"CRM_COMM_982".equals(olderrorcode.trim())){
	    				// 5/(24*60) of a day is five minutes, so this update leaves alone a trade
	    				// recorded less than five minutes ago.
	    				String errorSQL = "UPDATE TI_B_EC SET RSRV_STR3 = '3', STATUS = '1', SUBSTATUS = :SUBSTATUS, STATUSDESC = :RESULT_INFO, RSRV_STR2 = :RSRV_STR2  WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH AND (RECORDTIME +5/(24*60))<SYSDATE ";
		    			map.put("RESULT_INFO", errorText);
		    			map.put("SUBSTATUS", errCodeNew);
		    			map.put("RSRV_STR2", olderrorcode);
		    			dao.doDatabaseUpdateByRoute(errorSQL, map, param.get(BizUtil.DB));
	    			}
	    		}
	    	}
	    	else{
        		String errorSQL = "UPDATE TI_B_EC SET RSRV_STR3 = '3', STATUS = '1', SUBSTATUS = :SUBSTATUS, STATUSDESC = :RESULT_INFO, RSRV_STR2 = :RSRV_STR2  WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH";//调用接口出错，状态设置为1，并记录错误信息
	        	map.put("RESULT_INFO", errorText);
	        	map.put("SUBSTATUS", errCodeNew);
    			map.put("RSRV_STR2", olderrorcode);
	        	dao.doDatabaseUpdateByRoute(errorSQL, map, param.get(BizUtil.DB));
	    	}
		} catch (Exception e) {
			error(ExceptionUtils.getExceptionStack(e));
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
		Map<String,String> map = (Map<String,String>)ori;
		try{
			IDataset ods = out.getData();
			String orderId = "";
			if(null != ods && 0 < ods.size()){
				// The order id is read from the first output row. An empty output or a blank
				// ORDER_ID is only logged, and the update still runs with OPR_SEQ set to that
				// value.
				orderId = ods.getData(0).getString("ORDER_ID");
			}
			if(null == orderId || 0 == orderId.trim().length()){
				error("trade_id : "+map.get("TRADE_ID")+" call service return value of orderId is null");
			}
			map.put("ORDER_ID", orderId);
			//状态设置为2，记录订单编码
			String successSQL = "UPDATE TI_B_EC SET STATUS = '2' , MODIFY_TAG = '1' , RSRV_STR3 = '4', OPR_SEQ = :ORDER_ID WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH";
			Dao dao = new Dao();
			// RSRV_STR3 takes '4' here, against '2' from callService and '3' from onError.
			dao.doDatabaseUpdateByRoute(successSQL, map, param.get(BizUtil.DB));
		}catch (Exception e) {
			error(ExceptionUtils.getExceptionStack(e));
		}
	}
	
}
