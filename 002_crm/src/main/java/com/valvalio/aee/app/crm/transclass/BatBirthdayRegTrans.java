/*
 * Copies the input and moves DATA1 through DATA4 into NAME, PSPT_ID, BIRTHDAY and BIRTHDAY_FLAG,
 * removing each DATA key from the copy. A new key is set even when its source is absent, so it
 * then holds null.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatBirthdayRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String msisdn = m.get("SERIAL_NUMBER");
		rm.remove("SERIAL_NUMBER");
		rm.put("SERIAL_NUMBER", msisdn);

		String name = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("NAME", name);
		
		String psptID = m.get("DATA2");
		rm.remove("DATA2");
		rm.put("PSPT_ID", psptID);
		
		String birthDay = m.get("DATA3");
		rm.remove("DATA3");
		rm.put("BIRTHDAY", birthDay);
		
		String birthdayFlag = m.get("DATA4");
		rm.remove("DATA4");
		rm.put("BIRTHDAY_FLAG", birthdayFlag);
		
		return rm;
	}
}
