/*
 * Copies the input, keeps SERIAL_NUMBER and sets TRADE_TYPE_CODE to "192", replacing any value the
 * input carried.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatDestroyUserNowRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);
	
		String msisdn = m.get("SERIAL_NUMBER");
		rm.remove("SERIAL_NUMBER");
		rm.put("SERIAL_NUMBER", msisdn);
		
		rm.put("TRADE_TYPE_CODE", "192");
		
		return rm;
	}
}
