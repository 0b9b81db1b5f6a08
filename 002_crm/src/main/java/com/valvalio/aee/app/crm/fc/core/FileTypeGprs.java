/*
 * Maps one comma-separated record line to the seven first-call columns by taking fields at fixed
 * zero-based positions.
 */
package com.valvalio.aee.app.crm.fc.core;

import com.valvalio.aee.app.crm.common.filedispatch.IFileDispatch;

import java.util.HashMap;
import java.util.Map;

public class FileTypeGprs implements IFileDispatch{

	@Override
	public Map<String, String> strToMap(String dataStr) {
		// indexs and fields are parallel: SERIAL_NUMBER is column 6 and USER_ID column 73. A line
		// needs at least 84 columns, since split drops trailing empty fields, or indexing throws.
		int[] indexs = {6,73,29,30,80,83,24};
		String[] fields = {"SERIAL_NUMBER","USER_ID","START_DATE","START_TIME","OPEN_DATE","RSRV_STR2","RSRV_STR3"};
		String[] filedValues = dataStr.split(",");
		Map<String, String>  dataMap = new HashMap<String, String>();
		for(int i=0;i<indexs.length;i++){
			dataMap.put(fields[i], filedValues[indexs[i]]);
		}
		return dataMap;
	}
}
