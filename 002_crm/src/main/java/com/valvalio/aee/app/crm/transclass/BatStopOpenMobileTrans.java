/*
 * Prepares a stop or open request by lifting TRADE_TYPE_CODE out of the parsed CODING_STR into the
 * top-level map. A standalone main method shows CODING_STR being parsed from a JSON literal.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatStopOpenMobileTrans implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		Map<String,String> rm = new HashMap<String,String>();
        rm.putAll(m);
        String codingstr = m.get("CODING_STR");
        DataMap map = new DataMap(codingstr);
        
        rm.remove("CODING_STR");
        rm.put("TRADE_TYPE_CODE", (String) map.get("TRADE_TYPE_CODE"));
        
		return rm;
	}
	
	/**
	 * Runs only by hand: it parses a JSON literal and prints its TRADE_TYPE_CODE. The trans method
	 * does not use it.
	 */
	public static void main(String[] args){
		String temp = "{\"TRADE_TYPE_CODE\":\"126\"}";
		DataMap map = new DataMap(temp);
		System.out.println(map.get("TRADE_TYPE_CODE"));
	}

}
