/*
 * Maps one comma-separated record line to the seven first-call columns by taking fields at fixed
 * zero-based positions.
 */
package com.valvalio.aee.app.crm.fc.core;

import com.valvalio.aee.app.crm.common.filedispatch.IFileDispatch;

import java.util.HashMap;
import java.util.Map;

public class FileTypeMisc implements IFileDispatch {

	@Override
	public Map<String, String> strToMap(String dataStr) {
		// Each position pairs with the name at the same place: SERIAL_NUMBER is column 5 and
		// USER_ID column 60. A line with fewer than 73 columns after split throws
		// ArrayIndexOutOfBoundsException.
		int[] indexs = {5,60,13,14,71,72,8};
		String[] fields = {"SERIAL_NUMBER","USER_ID","START_DATE","START_TIME","OPEN_DATE","RSRV_STR2","RSRV_STR3"};
		String[] filedValues = dataStr.split(",");
		Map<String, String>  dataMap = new HashMap<String, String>();
		for(int i=0;i<indexs.length;i++){
			dataMap.put(fields[i], filedValues[indexs[i]]);
		}
		return dataMap;
	}
	
}
