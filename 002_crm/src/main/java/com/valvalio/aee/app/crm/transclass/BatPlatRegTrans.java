/*
 * Parses CODING_STR with DataMap, drops the raw string, and copies seven of its fields flat into
 * the result map, beside the other input keys.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatPlatRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String codingstr = m.get("CODING_STR");

		DataMap map = new DataMap(codingstr);
		rm.remove("CODING_STR");
		
		String bizTypeCode = (String) map.get("BIZ_TYPE_CODE");
		String spCode = (String) map.get("SP_CODE"); 
		String bizCode = (String) map.get("BIZ_CODE"); 
		String operCode = (String) map.get("OPER_CODE"); 
		String remark = (String) map.get("REMARK");
		String startDate1 = (String) map.get("START_DATE1");
		String infoValue = (String) map.get("INFO_VALUE");
		
		// Every put runs unconditionally, so a field missing from CODING_STR overwrites any
		// same-named input value with whatever DataMap returned for it.
		rm.put("BIZ_TYPE_CODE", bizTypeCode);
		rm.put("SP_CODE", spCode);
		rm.put("BIZ_CODE", bizCode);
		rm.put("OPER_CODE", operCode);
		rm.put("INFO_VALUE", infoValue);
		// START_DATE1 from the parsed string is stored under START_DATE, while every other field
		// keeps its own name.
		rm.put("START_DATE", startDate1);
		rm.put("REMARK", remark);
		return rm;
	}
}
