/*
 * Turns one batch record into gift trade parameters. It copies every input entry, parses
 * CODING_STR into a DataMap and drops it, then maps PARAM_CODE0 to PARAM_CODE3 onto PARA_VALUE1 to
 * PARA_VALUE3 and GIFT_ID.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatPresentTradeTrans implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		// Works on a copy, so the caller's map is left unchanged and unmapped input keys pass
		// through.
		Map<String,String> rm = new HashMap<String,String>();
        rm.putAll(m);
        String codingstr = m.get("CODING_STR");
        DataMap map = new DataMap(codingstr);
        
        rm.remove("CODING_STR");
        // The first two indexes are crossed: PARAM_CODE1 feeds PARA_VALUE1, but PARAM_CODE0 feeds
        // PARA_VALUE2.
        rm.put("PARA_VALUE1", (String) map.get("PARAM_CODE1"));
        // 客户号码
        rm.put("PARA_VALUE2", (String) map.get("PARAM_CODE0"));
        // 赠送月份  1：次月  3：三个月   9999：自然月
        rm.put("PARA_VALUE3", (String) map.get("PARAM_CODE2"));
        
        //SERVICE_ID 赠送礼品ID
        rm.put("GIFT_ID", (String) map.get("PARAM_CODE3"));
        
        
        String msisdn = m.get("SERIAL_NUMBER");
        rm.remove("SERIAL_NUMBER");
        rm.put("SERIAL_NUMBER", msisdn);
        
		return rm;
	}

}
