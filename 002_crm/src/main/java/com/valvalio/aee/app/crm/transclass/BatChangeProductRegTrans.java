/*
 * Builds a discount-element record. The input is copied whole, and CODING_STR is parsed by DataMap
 * to supply the element id, modify tag, enable flag and optional absolute dates. NUM and
 * ELEMENT_TYPE_CODE are fixed values.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatChangeProductRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {

		String codingstr = m.get("CODING_STR");
		// CODING_STR is not removed here, so the raw string travels on in the result beside the
		// fields parsed from it.
		DataMap map = new DataMap(codingstr);

		Map<String, String> rm = new HashMap<String, String>();
		
		rm.putAll(m);
		
		String discnCode = (String) map.get("DISCNT_CODE");
		String modifyTag = (String) map.get("MODIFY_TAG");
		String enableNow = (String) map.get("ENABLE_NOW");
		rm.put("ELEMENT_ID", discnCode);
		rm.put("MODIFY_TAG", modifyTag);
		rm.put("RSRV_STR1", enableNow);
		rm.put("NUM", "1");
		rm.put("ELEMENT_TYPE_CODE", "D");
		// Only a null lookup skips the copy. A key that holds an empty string still passes this
		// check and is copied.
		if (null != map.get("START_DATE1")) {
			rm.put("ABSOLUTE_START_DATE", (String) map.get("START_DATE1"));
			
		}
		// Same rule as the start date: only a null END_DATE1 leaves ABSOLUTE_END_DATE unset.
		if (null != map.get("END_DATE1")) {
			rm.put("ABSOLUTE_END_DATE", (String) map.get("END_DATE1"));
		}
		return rm;
	}
	
	
	/**
	 * Manual check that feeds the third sample string through trans and prints the resulting map.
	 */
	public static void main(String[] args){
		String ss="{\"START_DATE1\":\"\",\"END_DATE1\":\"2013-12-31\",\"DISCNT_CODE\":\"30280002\",\"MODIFY_TAG\":\"0\",\"ENABLE_NOW\":\"0\"}";
		String ss1="{\"START_DATE1\":\"\",\"END_DATE1\":\"2013-12-31\",\"DISCNT_CODE\":\"30280002\",\"MODIFY_TAG\":\"0\",\"ENABLE_NOW\":\"0\"}";
		String ss2="{\"START_DATE1\":\"2013-12-29\",\"END_DATE1\":\"\",\"DISCNT_CODE\":\"30280002\",\"MODIFY_TAG\":\"0\",\"ENABLE_NOW\":\"2\"}";
		Map<String, String> m=new HashMap<String, String>();
		m.put("CODING_STR", ss2);
		BatChangeProductRegTrans dataTrans=new BatChangeProductRegTrans();
		Map<String, String> r=dataTrans.trans(m);
		System.out.println(r.toString());
	}
}
