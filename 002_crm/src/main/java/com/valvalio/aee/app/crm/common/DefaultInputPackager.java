/*
 * Loads a default set of head entries once, when the class initializes, from the TAG_INFO column
 * of a tag row read on the central route. getIntance().getDefault() hands callers a fresh
 * DataInput holding those entries.
 */
package com.valvalio.aee.app.crm.common;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.impl.DataInput;

import java.util.List;
import java.util.Map;

public class DefaultInputPackager {
	
	private IDataInput datainput;
	
	private static DefaultInputPackager inputPackager = new DefaultInputPackager();
	
	private DefaultInputPackager(){
		datainput = new DataInput();
		Dao dao = new Dao();
		
		String sql = "SELECT * FROM TD_S_TAG WHERE EPARCHY_CODE = 'ZZZZ' AND SUBSYS_CODE = 'CSM' AND TAG_CODE = 'AEE_DEFAULT_LOGIN_INFO' AND USE_TAG = '0' AND SYSDATE BETWEEN START_DATE AND END_DATE";
		List<Map<String,String>> loginInfos;
		try {
			AEEPlatform.getInstance().getLogger().info("------- defaultInpputPackager begin to get input");
			
			loginInfos = dao.doDatabaseQueryByRoute(sql, null, BizUtil.DB_CEN);

			if(loginInfos != null && loginInfos.size() > 0){
				String sLoginInfo = String.valueOf(loginInfos.get(0).get("TAG_INFO"));
				if(sLoginInfo.trim().length() > 0){
					// TAG_INFO is read as comma-separated key=value pairs, so 'A=1,B=2' puts A→1
					// and B→2 in the head. Any exception is printed and leaves the entries added
					// before it.
					String[] loginPairs = sLoginInfo.split(",");
					for(int i=0; i < loginPairs.length; i++){
						String loginPair = loginPairs[i];
						String[] keyValue = loginPair.split("=");
						datainput.getHead().put(keyValue[0], keyValue[1]);
					}
				}
			}
			
			AEEPlatform.getInstance().getLogger().info("------- defaultInpputPackager begin to get end");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static DefaultInputPackager getIntance(){
		return inputPackager;
	}
	
	public IDataInput getDefault(){
		IDataInput di = new DataInput();
		// Each call builds a new DataInput, so the stored one is never returned directly.
		di.getHead().putAll(datainput.getHead());
		return di;
	}

}
