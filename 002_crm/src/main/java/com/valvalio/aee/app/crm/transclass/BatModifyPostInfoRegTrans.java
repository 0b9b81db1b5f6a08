/*
 * Parses CODING_STR with DataMap, drops the raw key and copies TRADE_TYPE_CODE from it. POST_TAG
 * then decides which mailing fields are added.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class BatModifyPostInfoRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String codingstr = m.get("CODING_STR");
		DataMap map = new DataMap(codingstr);

		rm.remove("CODING_STR");

		rm.put("TRADE_TYPE_CODE", (String) map.get("TRADE_TYPE_CODE"));

		String postTag = (String) map.get("POST_TAG");
		String postDate = (String) map.get("POST_DATE");
		String postBody = (String) map.get("POST_BODY");
		// A tag of "0" returns with only the tag set. A tag of "1" also maps POST_DATE and
		// POST_BODY, and DATA1 through DATA3 (left in place), and fixes POST_TYPESET at "0". Any
		// other tag, including null, adds nothing beyond the trade type.
		if ("0".equals(postTag)) {
			rm.put("POST_TAG", postTag);
			return rm;
		} else if ("1".equals(postTag)) {
			rm.put("POST_TAG", postTag);
			rm.put("POST_CYC", postDate);
			rm.put("POST_CONTENT", postBody);
			rm.put("POST_NAME", m.get("DATA1"));
			rm.put("POST_CODE", m.get("DATA2"));
			rm.put("POST_ADDRESS", m.get("DATA3"));
			rm.put("POST_TYPESET", "0");
		}

		return rm;
	}
}
