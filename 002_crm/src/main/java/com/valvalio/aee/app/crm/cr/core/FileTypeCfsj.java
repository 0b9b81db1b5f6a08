/*
 * Turns one comma-separated record line into a map of eleven named columns by position; main
 * parses a sample line once.
 */
package com.valvalio.aee.app.crm.cr.core;

import com.valvalio.aee.app.crm.common.filedispatch.IFileDispatch;

import java.util.HashMap;
import java.util.Map;

public class FileTypeCfsj implements IFileDispatch {

    @Override
    public Map<String, String> strToMap(String dataStr) {
        // TRADE_ID，SERIAL_NUMBER，RSRV_STR1，SP_CODE，SERVICE_CODE，OPER_CODE，START_DATE，START_TIME，FEE，ACT_MODE
        int[] indexs = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        String[] fields = { "TRADE_ID", "SERIAL_NUMBER", "RSRV_STR1", "SP_CODE", "SERVICE_CODE", "OPER_CODE",
                "START_DATE", "START_TIME", "FEE", "ACT_MODE", "INST_ID" };
        // Values past the eleventh are never read, and trailing empty values are dropped by split.
        String[] filedValues = dataStr.split(",");
        Map<String, String> dataMap = new HashMap<String, String>();
        for (int i = 0; i < indexs.length; i++) {
            // Testing i rather than indexs[i] works because indexs maps each position to itself.
            if(filedValues.length > i) {
                dataMap.put(fields[i], filedValues[indexs[i]]);
            } else {
                dataMap.put(fields[i], "");
            }
        }
        return dataMap;
    }

    public static void main(String[] args) {
        // This line has ten values, so INST_ID comes back as an empty string; the result is
        // discarded.
        String dataStr = "M01201000183,13900000000,3311010628560074,300008,0,20100100,20140116,000000,5000,1";
    	new FileTypeCfsj().strToMap(dataStr);
    }
}
