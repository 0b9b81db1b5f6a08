/*
 * Wraps one discount change from CODING_STR into the list format that DISCNTS expects. The code,
 * modify tag and dates are read from the parsed map and placed in a single element typed D. The
 * list is serialised to a string because the returned map holds only strings.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;

import java.util.HashMap;
import java.util.Map;

public class BatSpecDiscntDealTrans implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		Map<String,String> rm = new HashMap<String,String>();
        rm.putAll(m);
        String codingstr = m.get("CODING_STR");
        DataMap map = new DataMap(codingstr);
        
        rm.remove("CODING_STR");
        
        String discnCode = (String) map.get("DISCNT_CODE");
        String modifyTag = (String) map.get("MODIFY_TAG");
        String startDate = (String) map.get("START_DATE");
        String endDate = (String) map.get("END_DATE");
        
        // The element is rebuilt field by field, so any other keys in CODING_STR are dropped
        // rather than passed through.
        IData tempData = new DataMap();
        tempData.put("DISCNT_CODE", discnCode);
        // DISCNT_NAME is always sent empty, and ELEMENT_TYPE_CODE is fixed at D.
        tempData.put("DISCNT_NAME", "");
        tempData.put("START_DATE", startDate);
        tempData.put("END_DATE", endDate);
        tempData.put("MODIFY_TAG", modifyTag);
        tempData.put("ELEMENT_TYPE_CODE", "D");
        IDataset discnts = new DatasetList();
        discnts.add(tempData);
        // The result is always a one-element list, even when every source field is missing.
        rm.put("DISCNTS", discnts.toString());
        
		return rm;
	}
}
