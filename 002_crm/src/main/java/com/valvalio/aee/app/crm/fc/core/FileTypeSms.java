/*
 * Maps one comma-separated record line to the first-call columns plus CALLED, taking each value
 * from a fixed zero-based position.
 */
package com.valvalio.aee.app.crm.fc.core;

import com.valvalio.aee.app.crm.common.filedispatch.IFileDispatch;

import java.util.HashMap;
import java.util.Map;

public class FileTypeSms implements IFileDispatch{

	@Override
	public Map<String, String> strToMap(String dataStr) {
		// The eight positions match the eight names; for example CALLED is column 11 and OPEN_DATE
		// column 68, so a line needs at least 70 columns.
		int[] indexs = {9,56,31,32,68,69,6,11};
		String[] fields = {"SERIAL_NUMBER","USER_ID","START_DATE","START_TIME","OPEN_DATE","RSRV_STR2","RSRV_STR3","CALLED"};
		String[] filedValues = dataStr.split(",");
		Map<String, String>  dataMap = new HashMap<String, String>();
		for(int i=0;i<indexs.length;i++){
			dataMap.put(fields[i], filedValues[indexs[i]]);
		}
		return dataMap;
	}
}
