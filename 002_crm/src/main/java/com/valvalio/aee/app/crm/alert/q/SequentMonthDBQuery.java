/*
 * Widens the database query to cnt consecutive months before normal startup. It appends cnt-1
 * copies of the SQL joined by union all. In copy i, the month reference becomes
 * ${OPERATE_MONTH-i}, which DBQuery.onStart then resolves.
 */
package com.valvalio.aee.app.crm.alert.q;

import com.valvalio.aee.common.util.StringUtils;

public class SequentMonthDBQuery extends DBQuery{
	
	protected int cnt = 1;
	
	public void onStart() throws Exception{
		if (cnt < 1){
			cnt = 1;
		}
		StringBuilder sb = new StringBuilder(selectSQL);
		// With cnt 3, the original SQL is followed by copies offset by 1 and 2 months; cnt below 1
		// is treated as 1.
		for (int i=1;i<cnt;i++){
			String replaceStr = "${OPERATE_MONTH-" + String.valueOf(i) + "}";
			sb.append(" union all ");
			
			String searchStr = null;
			String value = selectSQL;
			// In each copy, the named parameter is replaced by literal text, so that copy's month
			// is written into the SQL instead of being bound.
			searchStr = ":OPERATE_MONTH";
			if (StringUtils.indexOf(selectSQL, searchStr)>0){
				value = StringUtils.replace(selectSQL, searchStr, replaceStr);
			}			
			searchStr = "{OPERATE_MONTH}";
			if (StringUtils.indexOf(value, searchStr)>0){
				value = StringUtils.replace(value, searchStr, replaceStr);
			}
			sb.append(value);			
		}
		selectSQL = sb.toString();
		super.onStart();		
	}	

}
