/*
 * Parses CODING_STR with DataMap, drops the raw key from the copy, and sets TRADE_TYPE_CODE from
 * the parsed value. All other input keys pass through unchanged.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatPostInfoRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String codingstr = m.get("CODING_STR");
		DataMap map = new DataMap(codingstr);

		rm.remove("CODING_STR");

		rm.put("TRADE_TYPE_CODE", (String) map.get("TRADE_TYPE_CODE"));

		return rm;
	}
}
