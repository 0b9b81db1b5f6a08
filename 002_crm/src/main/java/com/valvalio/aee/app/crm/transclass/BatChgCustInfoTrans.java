/*
 * Copies the input and renames DATA1 through DATA6 to customer-name, phone, address and
 * identity-document keys. It then adds fixed REAL_VALUE and PSPT_END_DATE values.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatChgCustInfoTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String msisdn = m.get("SERIAL_NUMBER");
		rm.remove("SERIAL_NUMBER");
		rm.put("SERIAL_NUMBER", msisdn);

		String custName = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("CUST_NAME", custName);
		
		String homeAdress = m.get("DATA6");
		rm.remove("DATA6");
		rm.put("HOME_ADDRESS", homeAdress);
		
		String phone = m.get("DATA5");
		rm.remove("DATA5");
		rm.put("PHONE", phone);
		
		String psptId = m.get("DATA3");
		rm.remove("DATA3");
		rm.put("PSPT_ID", psptId);
		
		String psptAdress = m.get("DATA4");
		rm.remove("DATA4");
		rm.put("PSPT_ADDR", psptAdress);
		
		String psptType = m.get("DATA2");
		rm.remove("DATA2");
		rm.put("PSPT_TYPE_CODE", psptType);
		
		// These constants overwrite any REAL_VALUE or PSPT_END_DATE the input already carried.
		rm.put("REAL_VALUE", "0");
		rm.put("PSPT_END_DATE", "2099-11-11");
		
		// DATA8 is copied to X_TAG but, unlike the other DATA fields, it is not removed, so the
		// result carries both keys with the same value.
		String xTag = m.get("DATA8");
		rm.put("X_TAG", xTag);

		return rm;
	}
}
