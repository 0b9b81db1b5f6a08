/*
 * Copies the input into a new map, renames DATA1 to PAY_NAME, keeps SERIAL_NUMBER, and sets
 * PAY_MODE_CODE to "0". The caller's map is never changed.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatAcctInfoChgTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String msisdn = m.get("SERIAL_NUMBER");
		rm.remove("SERIAL_NUMBER");
		rm.put("SERIAL_NUMBER", msisdn);
		
		String payName = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("PAY_NAME", payName);
		
		rm.put("PAY_MODE_CODE", "0");
		
		return rm;
	}
}
