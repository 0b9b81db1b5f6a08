/*
 * Builds a service-change request from CODING_STR, which holds one or two service and trade-type
 * pairs. The pairs are flattened into comma-joined ELEMENT_ID and MODIFY_TAG strings, with NUM
 * giving the count and ELEMENT_TYPE_CODE carrying one S for each element.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.aee.common.util.StringUtils;
import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatServicesChgTrans implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		Map<String,String> rm = new HashMap<String,String>();
        rm.putAll(m);
        String codingstr = m.get("CODING_STR");
        DataMap map = new DataMap(codingstr);
        
        rm.remove("CODING_STR");
        String serviceId1 = (String) map.get("SERVICE_ID1");
        String serviceId2 = (String) map.get("SERVICE_ID2");
        String tradeTypeCode1 = (String) map.get("TRADE_TYPE_CODE1");
        String tradeTypeCode2 = (String) map.get("TRADE_TYPE_CODE2");
    	// A second pair is used only when both its fields are non-blank. For example,
    	// SERVICE_ID1=1001, SERVICE_ID2=1002, TRADE_TYPE_CODE1=0 and TRADE_TYPE_CODE2=1 give
    	// ELEMENT_ID "1001,1002", MODIFY_TAG "0,1" and NUM "2". The first pair is not checked, so
    	// a null SERVICE_ID1 in the two-pair branch is concatenated as "null".
    	if(StringUtils.isBlank(serviceId2) || StringUtils.isBlank(tradeTypeCode2)){
    		rm.put("ELEMENT_ID", serviceId1);
    		rm.put("MODIFY_TAG", tradeTypeCode1);
    		rm.put("NUM", "1");
    		rm.put("ELEMENT_TYPE_CODE", "S");
    	}else{
    		rm.put("ELEMENT_ID", serviceId1+","+serviceId2);
    		rm.put("MODIFY_TAG", tradeTypeCode1+","+tradeTypeCode2);
    		rm.put("NUM", "2");
    		rm.put("ELEMENT_TYPE_CODE", "S,S");
    	}
    	
    	
		return rm;
	}

}
