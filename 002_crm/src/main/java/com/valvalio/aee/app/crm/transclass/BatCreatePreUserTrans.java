/*
 * Renames CODING_STR to SELECTED_ELEMENTS without parsing it and DATA1 to SIM_CARD_NO. It sets
 * both trade and order type codes to "500" and copies CONDITION1 into PRODUCT_ID.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatCreatePreUserTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {

		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String codingstr = m.get("CODING_STR");
		rm.remove("CODING_STR");
		rm.put("SELECTED_ELEMENTS", codingstr);

		String simcarno = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("SIM_CARD_NO", simcarno);

		rm.put("TRADE_TYPE_CODE", "500");
		rm.put("ORDER_TYPE_CODE", "500");
		rm.put("PRODUCT_ID", m.get("CONDITION1"));

		return rm;
	}
}
