/*
 * Builds a creation request from a batch input row, writing into a new map and leaving the
 * caller's map unchanged. CODING_STR is parsed as a list of selected elements, and one service
 * element with id 104 is appended. CONDITION2 is parsed as a list of rows: their fee lists are
 * concatenated, and their customer, payment and bank fields are copied into the result.
 */
package com.valvalio.aee.app.crm.transclass;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BatCreateUserTrans implements IDataTrans {

	@SuppressWarnings("rawtypes")
	public Map<String, String> trans(Map<String, String> m) {
		Map<String, String> rm = new HashMap<String, String>();
		// Logs only the key names of the input, not their values.
		AEEPlatform.getInstance().getLogger().info(">>>>>>>>>>>>>>>>>>>>>>>> BatCreateUserTrans : " + m.keySet());
		rm.putAll(m);

		IData service104;

		String codingstr = m.get("CODING_STR");

		String condition2 = m.get("CONDITION2");
		// CONDITION2 is read from m, not rm, so removing it from rm below does not affect this
		// parse.
		IDataset list = new DatasetList(condition2);

		rm.remove("CODING_STR");
		rm.remove("CONDITION2");
		IDataset pSelElems = new DatasetList(codingstr);
		
		// The added element gets START_DATE from the clock at the moment trans runs, formatted
		// "yyyy-MM-dd HH:mm:ss", and a fixed END_DATE. Because it is added after the parsed
		// elements, it is always last in SELECTED_ELEMENTS.
		service104 = new DataMap();
		service104.put("ELEMENT_ID", "104");
		service104.put("ELEMENT_TYPE_CODE", "S");
		service104.put("PRODUCT_ID", "-1");
		service104.put("PACKAGE_ID", "-1");
		service104.put("ATTR_PARAM", "");
		service104.put("MAIN_TAG", "0");
		service104.put("MODIFY_TAG", "0");
		service104.put("START_DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
		service104.put("END_DATE", "2050-12-31 23:59:59");
		service104.put("INST_ID", "");
		
		pSelElems.add(service104);

		// The list is turned back into text with toString, so SELECTED_ELEMENTS holds the parsed
		// elements plus the added one as a single string.
		rm.put("SELECTED_ELEMENTS", pSelElems.toString());

		String simcarno = m.get("DATA1");
		rm.remove("DATA1");
		rm.put("SIM_CARD_NO", simcarno);

		rm.put("TRADE_TYPE_CODE", "10");
		rm.put("PRODUCT_ID", m.get("CONDITION1"));
		
		IDataset tradeFeeSubList = new DatasetList();
		IDataset tradegiftFeeList = new DatasetList();
		// Fee lists from every row are appended in row order. For each other field, a later
		// non-empty value overwrites an earlier one, so rows with CUST_NAME "A", "" and "B" yield
		// "B". An empty value never clears one already set.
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
		}
		// Both fee keys are always written, even when no row supplied fees; in that case each
		// holds the text of an empty list.
		rm.put("X_TRADE_FEESUB", tradeFeeSubList.toString());
		rm.put("X_TRADE_GIFTFEE", tradegiftFeeList.toString());
		return rm;
	}
}
