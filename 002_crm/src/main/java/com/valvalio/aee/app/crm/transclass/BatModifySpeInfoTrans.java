/*
 * Copies the input, keeps SERIAL_NUMBER and moves DATA1 to IMEI, removing DATA1 from the copy.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatModifySpeInfoTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String msisdn = m.get("SERIAL_NUMBER");
		rm.remove("SERIAL_NUMBER");
		rm.put("SERIAL_NUMBER", msisdn);

		String imei = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("IMEI", imei);
		
		return rm;
	}
}
