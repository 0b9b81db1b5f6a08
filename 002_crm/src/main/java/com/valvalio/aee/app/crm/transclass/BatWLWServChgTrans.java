/*
 * Decides between resuming and suspending a service. The SERVICE_ID from the parsed CODING_STR is
 * put under RESUME_SERVICE or SUSPEND_SERVICE, chosen by its TRADE_TYPE_CODE, and exactly one of
 * the two keys is set.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 物联网基金宝服务
 * */
public class BatWLWServChgTrans implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		Map<String,String> rm = new HashMap<String,String>();
        rm.putAll(m);
        String codingstr = m.get("CODING_STR");
        DataMap map = new DataMap(codingstr);
        
        rm.remove("CODING_STR");
        String service_id = map.getString("SERVICE_ID");
        String tradeTypeCode = map.getString("TRADE_TYPE_CODE");
        // Only the exact string "0" resumes. Any other code, including a blank or missing one,
        // leads to a suspension.
        if("0".equals(tradeTypeCode))
        	rm.put("RESUME_SERVICE", service_id);//0-恢复服务
        else
        	rm.put("SUSPEND_SERVICE", service_id);//暂停服务
        
		return rm;
	}

}
