/*
 * Parses CODING_STR with DataMap into PRODUCT_ID, EFFTT and, when a product id is present, DISCNT.
 * The raw CODING_STR key is dropped from the result.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.aee.common.util.StringUtils;
import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatChgProductNLTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {

		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String codingstr = m.get("CODING_STR");
		DataMap map = new DataMap(codingstr);

		rm.remove("CODING_STR");
		String productId = (String) map.get("PRODUCT_ID");
		String discntId = (String) map.get("DISCNT");
		String efftt = (String) map.get("EFFTT");
		// With a blank product id, any DISCNT already in the input copy is kept. PRODUCT_ID and
		// EFFTT below are written regardless, possibly with null.
		if (StringUtils.isNotBlank(productId)) {
			rm.put("DISCNT", discntId);
		}
		rm.put("PRODUCT_ID", productId);
		rm.put("EFFTT", efftt);

		return rm;
	}
}
