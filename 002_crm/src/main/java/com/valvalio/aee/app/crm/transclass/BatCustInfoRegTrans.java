/*
 * Copies the input and renames DATA1 through DATA8, in order, to customer name, document type,
 * document id and document address, then to the agent's document type, id, name and address.
 * SERIAL_NUMBER is re-put with its own value, so a missing serial number becomes a null entry in
 * the result.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.HashMap;
import java.util.Map;

public class BatCustInfoRegTrans implements IDataTrans {

	public Map<String, String> trans(Map<String, String> m) {

		Map<String, String> rm = new HashMap<String, String>();
		rm.putAll(m);

		String msisdn = m.get("SERIAL_NUMBER");
		rm.remove("SERIAL_NUMBER");
		rm.put("SERIAL_NUMBER", msisdn);

		String custName = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("CUST_NAME", custName);

		String psptType = m.get("DATA2");
		rm.remove("DATA2");
		rm.put("PSPT_TYPE_CODE", psptType);

		String psptId = m.get("DATA3");
		rm.remove("DATA3");
		rm.put("PSPT_ID", psptId);

		String psptAdr = m.get("DATA4");
		rm.remove("DATA4");
		rm.put("PSPT_ADDR", psptAdr);
		
		String agentPsptType = m.get("DATA5");
		rm.remove("DATA5");
		rm.put("AGENT_PSPT_TYPE", agentPsptType);
		
		String agentPsptId = m.get("DATA6");
		rm.remove("DATA6");
		rm.put("AGENT_PSPT_ID", agentPsptId);
		
		String agentName = m.get("DATA7");
		rm.remove("DATA7");
		rm.put("AGENT_NAME", agentName);
		
		String agentAddr = m.get("DATA8");
		rm.remove("DATA8");
		rm.put("AGENT_ADDR", agentAddr);

		return rm;
	}
}
