/*
 * Renames the generic columns of a score-adjustment batch record: DATA1 becomes SCORE_VALUE and
 * DATA2 becomes REMARK, while every other input entry is copied unchanged.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatScoreAdjustRegTrans implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		Map<String,String> rm = new HashMap<String,String>();
        rm.putAll(m);
        
        String msisdn = m.get("SERIAL_NUMBER");
        rm.remove("SERIAL_NUMBER");
        rm.put("SERIAL_NUMBER", msisdn);
        
        String score = m.get("DATA1");
        rm.remove("DATA1");
        rm.put("SCORE_VALUE", score);
        
        
        // A missing DATA2 still produces a REMARK key with a null value.
        String remark = m.get("DATA2");
        rm.remove("DATA2");
        rm.put("REMARK", remark);
        
		return rm;
	}
}
