/*
 * Builds a creation request from a batch input row in a new map. CODING_STR is parsed and
 * re-serialized as SELECTED_ELEMENTS with no element added. CONDITION2 is parsed as a list of rows
 * whose fee lists are concatenated and whose customer, payment, bank and identity-document fields
 * are copied into the result. The agent fields are stored under ASSURE_ keys, and
 * CHECK_ASSURE_CODE is fixed at "1".
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;

import java.util.HashMap;
import java.util.Map;

public class BatGroupCreateUserTrans implements IDataTrans {

	@SuppressWarnings("rawtypes")
	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		// Logs only the key names of the input map, not their values.
		AEEPlatform.getInstance().getLogger().info(">>>>>>>>>>>>>>>>>>>>>>>> IOTBatCreateUserTrans : " + m.keySet());
		rm.putAll(m);

		String codingstr = m.get("CODING_STR");

		String condition2 = m.get("CONDITION2");
		// CONDITION2 is read from m, not rm, so its removal from rm below does not affect this
		// parse.
		IDataset list = new DatasetList(condition2);

		rm.remove("CODING_STR");
		rm.remove("CONDITION2");
		// The list is parsed and written straight back with toString. SELECTED_ELEMENTS therefore
		// holds the elements as DatasetList read them, and no extra element is appended.
		IDataset pSelElems = new DatasetList(codingstr);
		rm.put("SELECTED_ELEMENTS", pSelElems.toString());

		String simcarno = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("SIM_CARD_NO", simcarno);

		rm.put("TRADE_TYPE_CODE", "10");
		rm.put("PRODUCT_ID", m.get("CONDITION1"));
		
		rm.put("CHECK_ASSURE_CODE", "1");//屏蔽担保校验
		
		IDataset tradeFeeSubList = new DatasetList();
		IDataset tradegiftFeeList = new DatasetList();
		// Fee lists from all rows are appended in row order. For every other field, a later
		// non-empty value overwrites an earlier one, so rows with PSPT_ID "X", "" and "Y" end with
		// "Y". An empty value never clears one already set.
		for (int i = 0; i < list.size(); i++) {
			IData data = list.getData(i);
			if (!data.getString("ADVANCE_FEE_LIST", "").equals("")) {
				tradeFeeSubList.addAll(new DatasetList(data.getString("ADVANCE_FEE_LIST")));
			}
			if (!data.getString("GIFT_FEE_MAP", "").equals("")) {
				tradegiftFeeList.addAll(new DatasetList(data.getString("GIFT_FEE_MAP")));
			}
            if(!data.getString("CUST_NAME","").equals("")){
            	rm.put("CUST_NAME", data.getString("CUST_NAME", ""));
            }
            if(!data.getString("ADDRESS","").equals("")){
            	rm.put("ADDRESS", data.getString("ADDRESS", ""));
            }
            if(!data.getString("POST_CODE","").equals("")){
            	rm.put("POST_CODE", data.getString("POST_CODE", ""));
            }		
            if(!data.getString("LINK_PHONE","").equals("")){
            	rm.put("LINK_PHONE", data.getString("LINK_PHONE", ""));
            }
            if(!data.getString("USER_TYPE_CODE","").equals("")){
            	rm.put("USER_TYPE_CODE", data.getString("USER_TYPE_CODE", ""));
            }
            if(!data.getString("PAY_MODE_CODE","").equals("")){
            	rm.put("PAY_MODE_CODE", data.getString("PAY_MODE_CODE", ""));
            }
            if(!data.getString("ACCT_TAG","").equals("")){
            	rm.put("ACCT_TAG", data.getString("ACCT_TAG", ""));
            }
            if(!data.getString("BANK_CODE","").equals("")){
            	rm.put("BANK_CODE", data.getString("BANK_CODE", ""));
            }
            if(!data.getString("BANK_ACCT_NO","").equals("")){
            	rm.put("BANK_ACCT_NO", data.getString("BANK_ACCT_NO", ""));
            }
            if(!data.getString("PSPT_TYPE_CODE","").equals("")){
            	rm.put("PSPT_TYPE_CODE", data.getString("PSPT_TYPE_CODE", ""));//用户证件类型
            }
            if(!data.getString("PSPT_ID","").equals("")){
            	rm.put("PSPT_ID", data.getString("PSPT_ID", ""));//用户证件号码
            }
            if(!data.getString("PSPT_ADDR","").equals("")){
            	rm.put("PSPT_ADDR", data.getString("PSPT_ADDR", ""));//证件地址
            }
            // From here on each value is read under its AGENT_ name in the row but written under
            // an ASSURE_ name in the result, so the AGENT_ keys never appear in the output from
            // this loop.
            if(!data.getString("AGENT_PSPT_TYPE","").equals("")){
            	rm.put("ASSURE_PSPT_TYPE_CODE", data.getString("AGENT_PSPT_TYPE", ""));//担保人证件类型
            }
            if(!data.getString("AGENT_PSPT_ID","").equals("")){
            	rm.put("ASSURE_PSPT_ID", data.getString("AGENT_PSPT_ID", ""));//担保人证件号码
            }
            if(!data.getString("AGENT_NAME","").equals("")){
            	rm.put("ASSURE_NAME", data.getString("AGENT_NAME", ""));//担保人名称
            }
            if(!data.getString("AGENT_ADDR","").equals("")){
            	rm.put("ASSURE_PHONE", data.getString("AGENT_ADDR", ""));//担保联系电话                
            }
		}
		// Both fee keys are always written, even when no row supplied fees; in that case each
		// holds the text of an empty list.
		rm.put("X_TRADE_FEESUB", tradeFeeSubList.toString());
		rm.put("X_TRADE_GIFTFEE", tradegiftFeeList.toString());
		return rm;
	}
}
