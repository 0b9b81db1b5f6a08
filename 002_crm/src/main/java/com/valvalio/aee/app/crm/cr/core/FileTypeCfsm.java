/*
 * Parses one comma-separated record into a map of eleven named columns by position, giving an
 * empty string to any column past the end of the line.
 */
package com.valvalio.aee.app.crm.cr.core;

import com.valvalio.aee.app.crm.common.filedispatch.IFileDispatch;

import java.util.HashMap;
import java.util.Map;

public class FileTypeCfsm implements IFileDispatch {

    @Override
    public Map<String, String> strToMap(String dataStr) {
        // TRADE_ID，SERIAL_NUMBER，RSRV_STR1，SP_CODE，SERVICE_CODE，OPER_CODE，START_DATE，START_TIME，FEE，ACT_MODE
        int[] indexs = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        String[] fields = { "TRADE_ID", "SERIAL_NUMBER", "RSRV_STR1", "SP_CODE", "SERVICE_CODE", "OPER_CODE",
                "START_DATE", "START_TIME", "FEE", "ACT_MODE", "INST_ID" };
        // split drops a trailing run of empty values, so those columns also take the empty-string
        // branch; values past the eleventh are ignored.
        String[] filedValues = dataStr.split(",");
        Map<String, String> dataMap = new HashMap<String, String>();
        for (int i = 0; i < indexs.length; i++) {
            if (filedValues.length > i) {
                dataMap.put(fields[i], filedValues[indexs[i]]);
            } else {
                dataMap.put(fields[i], "");
            }
        }
        return dataMap;
    }
}
