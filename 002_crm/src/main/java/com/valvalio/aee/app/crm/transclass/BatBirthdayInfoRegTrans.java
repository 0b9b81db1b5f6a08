/*
 * Returns a copy of the input map with no key renamed, removed or added, so the caller can alter
 * the result without touching the original.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatBirthdayInfoRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		return rm;
	}
}
