/*
 * Converts a batch record for sale-activity registration. PRODUCT_ID, PACKAGE_ID and RES_ID are
 * read from the parsed CODING_STR and stored at the top level, and the DATA1 column is renamed to
 * RES_CODE.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatSaleActiveForPackRegTrans implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		Map<String,String> rm = new HashMap<String,String>();
        rm.putAll(m);
        String codingstr = m.get("CODING_STR");
        DataMap map = new DataMap(codingstr);
        
        rm.remove("CODING_STR");
        // The casts expect string values in CODING_STR; any other value type throws
        // ClassCastException here.
        String productId = (String) map.get("PRODUCT_ID");
        String packageId = (String) map.get("PACKAGE_ID");
        String resId = (String) map.get("RES_ID");
        rm.put("PRODUCT_ID", productId);
        rm.put("PACKAGE_ID", packageId);
        rm.put("RES_ID", resId);

        
        // DATA1 is removed, so it is present only under its new key, RES_CODE.
        String imei = m.get("DATA1");
        rm.remove("DATA1");
        rm.put("RES_CODE", imei);
        
		return rm;
	}
}
