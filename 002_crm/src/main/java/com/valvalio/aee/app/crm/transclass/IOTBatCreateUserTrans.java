/*
 * Builds a user-opening request from a batch record. CODING_STR is parsed and re-serialised as
 * SELECTED_ELEMENTS, DATA1 becomes SIM_CARD_NO, CONDITION1 becomes PRODUCT_ID, and TRADE_TYPE_CODE
 * 10 and OPEN_TYPE IOT_OPEN are fixed. CONDITION2 holds a list of entries whose fee lists are
 * merged and whose non-empty customer and account fields are copied onto the result.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;

import java.util.HashMap;
import java.util.Map;

public class IOTBatCreateUserTrans  implements IDataTrans{

	@Override
	public Map<String, String> trans(Map<String, String> m) {
		Map<String,String> rm = new HashMap<String,String>();
		// Logs only the incoming key names, not their values.
		AEEPlatform.getInstance().getLogger().info(">>>>>>>>>>>>>>>>>>>>>>>> IOTBatCreateUserTrans : " + m.keySet());
        rm.putAll(m);
        String codingstr = m.get("CODING_STR");
        String condition2 = m.get("CONDITION2");
        // CONDITION2 is parsed before it is removed; the entries drive the fee and customer-field
        // loop below.
        IDataset list = new DatasetList(condition2);
        rm.remove("CODING_STR");
        rm.remove("CONDITION2");
        IDataset pSelElems = new DatasetList(codingstr);
        rm.put("SELECTED_ELEMENTS", pSelElems.toString());
        String simcarno = m.get("DATA1");
        rm.remove("DATA1");
        rm.put("SIM_CARD_NO", simcarno);
        rm.put("TRADE_TYPE_CODE", "10");//开户
        rm.put("PRODUCT_ID", m.get("CONDITION1"));
        rm.put("OPEN_TYPE", "IOT_OPEN");
        IDataset tradeFeeSubList = new DatasetList();
        IDataset tradegiftFeeList = new DatasetList();
        // Entries are visited in order, so later non-empty values overwrite earlier ones. With
        // CUST_NAME "A" in one entry and "B" in the next, the result holds "B". Empty values never
        // overwrite, so a field absent from all entries keeps any value copied from the input map.
        for(int i = 0; i < list.size(); i++){
        	IData data = list.getData(i);
        	// Each fee field is itself a serialised list whose items are appended. One entry with
        	// two advance fees and another with one give three items in total.
        	if(!data.getString("ADVANCE_FEE_LIST", "").equals(""))
        		tradeFeeSubList.addAll(new DatasetList(data.getString("ADVANCE_FEE_LIST")));
        	if(!data.getString("GIFT_FEE_MAP", "").equals(""))
        		tradegiftFeeList.addAll(new DatasetList(data.getString("GIFT_FEE_MAP")));
        	if(!data.getString("CUST_NAME", "").equals(""))
	        rm.put("CUST_NAME", data.getString("CUST_NAME", ""));
	        if(!data.getString("ADDRESS", "").equals(""))
	        rm.put("ADDRESS", data.getString("ADDRESS", ""));
	        if(!data.getString("POST_CODE", "").equals(""))
	        rm.put("POST_CODE", data.getString("POST_CODE", ""));
	        if(!data.getString("LINK_PHONE", "").equals(""))
	        rm.put("LINK_PHONE", data.getString("LINK_PHONE", ""));
	        if(!data.getString("USER_TYPE_CODE", "").equals(""))
	        rm.put("USER_TYPE_CODE", data.getString("USER_TYPE_CODE", ""));
	        if(!data.getString("PAY_MODE_CODE", "").equals(""))
	        rm.put("PAY_MODE_CODE", data.getString("PAY_MODE_CODE", ""));
	        if(!data.getString("ACCT_TAG", "").equals(""))
	        rm.put("ACCT_TAG", data.getString("ACCT_TAG", ""));
	        if(!data.getString("BANK_CODE", "").equals(""))
	        rm.put("BANK_CODE", data.getString("BANK_CODE", ""));
	        if(!data.getString("BANK_ACCT_NO", "").equals(""))
	        rm.put("BANK_ACCT_NO", data.getString("BANK_ACCT_NO", ""));
        }
        // Both fee keys are always set; with no entries they hold the serialised empty list.
        rm.put("X_TRADE_FEESUB", tradeFeeSubList.toString());
        rm.put("X_TRADE_GIFTFEE", tradegiftFeeList.toString());
        
		return rm;
	}
	
	

}
