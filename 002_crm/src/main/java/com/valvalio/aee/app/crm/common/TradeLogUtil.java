/*
 * Writes one error row to TL_BPM_ERROR_LOG through Dao on the given route.
 */
package com.valvalio.aee.app.crm.common;

import com.valvalio.aee.platform.AEEPlatform;

import java.util.Map;

public class TradeLogUtil {

	/** 
	 * 插错误日志表
	 */
	public static int insErrorLog(Map<String,String> map,String route) throws Exception{
		AEEPlatform.getInstance().getLogger().info("+++++++++++++++++ errorlog map :"+map.toString());
					
		// Values bind by name from the map: ORDER_TYPE_CODE fills TRADE_TYPE_CODE, CUST_ID fills
		// USER_ID, RESULT_INFO fills ERR_DETAIL_DESC, and the database supplies ERR_TIME.
		String errorSQL = "INSERT INTO TL_BPM_ERROR_LOG(ORDER_ID,TRADE_ID,ACCEPT_MONTH,TRADE_TYPE_CODE,USER_ID,ERR_DESC,ERR_DETAIL_DESC,ERR_TIME)"
						+" VALUES(:ORDER_ID,:TRADE_ID,:ACCEPT_MONTH,:ORDER_TYPE_CODE,:CUST_ID,:ERR_DESC,:RESULT_INFO,systimestamp)";
				
		Dao dao = new Dao();
		return dao.doDatabaseUpdateByRoute(errorSQL,map,route);
	}
}
