/*
 * Calls a service for one import batch in REQ_MODEL_PROGRAM_DATA and tracks progress in that row's
 * per-database state column. callService sets <CFGDB>_STATE to '1' before delegating to the parent
 * caller. packageInput builds the request from the argument map and the SQL_<CFGDB> column of the
 * import rows. onError sets the state to '3'. The argument map is shared by all three and must
 * hold IMPORT_ID and CFGDB; packageInput also needs STAFF_ID, DEPART_ID, EPARCHY_CODE and
 * CITY_CODE.
 */
package com.valvalio.aee.app.crm.cfgindb;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigIndbServiceCaller extends Wade4ServiceCaller {


    public IDataInput packageInput(Object objarg) throws Exception {
    	
    	Map<String,String> map = (Map<String,String>)objarg;
        IDataInput input = new DataInput();
        
        // Each key must be present, because a missing one makes toString throw a
        // NullPointerException.
        String importid = map.get("IMPORT_ID").toString();
    	String staffid = map.get("STAFF_ID").toString();
    	String departid = map.get("DEPART_ID").toString();
    	String eparchycode = map.get("EPARCHY_CODE").toString();
        String cfgdb = map.get("CFGDB").toString();
        String citycode = map.get("CITY_CODE").toString();
        
		String sql = "SELECT T.* FROM REQ_MODEL_PROGRAM_DATA T WHERE T.IMPORT_ID = :IMPORT_ID ";
		
		// The same staff, department and eparchy values fill both the login fields and the trade
		// fields of the header, and the eparchy code also sets the route.
		input.getHead().put("IN_MODE_CODE", "0");
		input.getHead().put("STAFF_ID", staffid);
		input.getHead().put("DEPART_ID", departid);
		input.getHead().put("STAFF_EPARCHY_CODE", eparchycode);
		input.getHead().put("LOGIN_EPARCHY_CODE", eparchycode);
		input.getHead().put("ROUTE_EPARCHY_CODE", eparchycode);
		input.getHead().put("TRADE_STAFF_ID", staffid);
		input.getHead().put("TRADE_DEPART_ID", departid);
		input.getHead().put("TRADE_CITY_CODE", citycode);
		
        Dao dao = new Dao();
        Map<String,String> param = new HashMap<String,String>();
        
        param.put("IMPORT_ID", importid);
		
		List<Map<String,String>> subs = dao.doDatabaseQueryByRoute(sql, param, BizUtil.DB_CEN);
		
		// Every row writes the same SQL_<CFGDB> key, so with several rows the last one read wins.
		// With no rows, no SQL entry is sent, and a null column value throws.
		for (Map<String,String> sub : subs) {
			input.getData().put("SQL_" + cfgdb, sub.get("SQL_" + cfgdb).toString());
		}
		
		input.getData().put("CFGDB", cfgdb);
		input.getData().put("ROUTE_EPARCHY_CODE", eparchycode);
		input.getData().put("USER_EPARCHY_CODE", eparchycode);
        
        return input;
    }

    public void callService(String svcUri,Object objarg) {
    	Map<String,String> map = (Map<String,String>)objarg;

        Dao dao = new Dao();
        // The column name is built from CFGDB, so CFGDB crm1 updates crm1_STATE. :IMPORT_ID binds
        // from the same argument map.
        String loadingSQL = "UPDATE REQ_MODEL_PROGRAM_DATA SET " + map.get("CFGDB").toString() + "_STATE = '1' WHERE IMPORT_ID = :IMPORT_ID";
        // A failed state update is only logged, so the service call below still goes ahead.
        try {
			dao.doDatabaseUpdateByRoute(loadingSQL, map, BizUtil.DB_CEN);
		} catch (Exception e) {
			this.error(ExceptionUtils.getExceptionStack(e));
		}
        super.callService(svcUri, objarg);
    }

    @Override
    public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {

    	Map<String,String> map = (Map<String,String>)ori;
    	try {
			// Any failure while setting state '3' is logged and not rethrown.
			String errorSQL = "UPDATE REQ_MODEL_PROGRAM_DATA SET " + map.get("CFGDB").toString() + "_STATE = '3' WHERE IMPORT_ID = :IMPORT_ID";
			Dao dao = new Dao();
			dao.doDatabaseUpdateByRoute(errorSQL, map, BizUtil.DB_CEN);
    	}catch (Exception e) {
			this.error(ExceptionUtils.getExceptionStack(e));
		}

    }

}
