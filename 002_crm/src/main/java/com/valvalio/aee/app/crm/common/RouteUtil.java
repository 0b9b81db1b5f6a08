/*
 * Maps a serial number or an eparchy code to a database route name through the common group in
 * DBRouteCfg. For a serial number, the eparchy code comes from the newest matching record in
 * TF_F_USER_NETNP. If none is found, it falls back to the number-range table TD_M_MOFFICE. Both
 * lookups run on the central route.
 */
package com.valvalio.aee.app.crm.common;

import com.valvalio.database.config.DBRouteCfg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteUtil {
	String sRoute = "";
	String sSerialNumber = "";
	
	public static String getRouteBySn(String serialNumber) throws Exception{
		Dao dao = new Dao();
		String route = "";

		String sEparchyCode = "";
		Object oEparchyCode = null;
		
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("SERIAL_NUMBER", serialNumber);
		map.put("STATE", "0");
		
		// ORDER BY APPLY_DATE DESC with ROWNUM <= 1 keeps only the most recently applied row whose
		// STATE is '0'.
		String netnpSql = "SELECT * FROM (SELECT * FROM TF_F_USER_NETNP WHERE SERIAL_NUMBER = :SERIAL_NUMBER AND STATE = :STATE ORDER BY APPLY_DATE DESC) WHERE ROWNUM <= 1";
		
		List<Map<String,String>> list = dao.doDatabaseQueryByRoute(netnpSql, map, BizUtil.DB_CEN);
		
		if (null != list && list.size() > 0 ){
			oEparchyCode = list.get(0).get("IN_EPARCHY_CODE");
			sEparchyCode = String.valueOf(oEparchyCode);
		}else{
			map.clear();
			map.put("SERIAL_NUMBER", serialNumber);
			// Matches a row when the number lies between SERIALNUMBER_S and SERIALNUMBER_E
			// inclusive, compared as the database compares these columns.
			String mofficeSql = "SELECT * FROM TD_M_MOFFICE WHERE SERIALNUMBER_S <= :SERIAL_NUMBER AND SERIALNUMBER_E >= :SERIAL_NUMBER";
			list = dao.doDatabaseQueryByRoute(mofficeSql, map, BizUtil.DB_CEN);
			
			if (null != list && list.size() > 0 ){
				oEparchyCode = list.get(0).get("EPARCHY_CODE");
				sEparchyCode = String.valueOf(oEparchyCode);
			}
		}
		
		
		if(sEparchyCode != null){
			String group = DBRouteCfg.getGroup("common");
			if (group == null || group.length() == 0){
				throw new Exception("the conf of route.group.common missed in dbroute.properties");
			}
			// A missing group or route entry throws an exception that names the key looked up,
			// route.<group>.<eparchy code>.
			route = DBRouteCfg.getRoute(group, sEparchyCode);
			
			if (route == null || route.length() == 0){
				throw new Exception("the conf of route."+group+"."+sEparchyCode+" missed in dbroute.properties");
			}
		}else{
			throw new Exception("the trade_id can not find route conf");	
		}
		
		return route;
	}
	
	
	/*
	 * 根据路由ID获得数据库连接信息
	 */
	public static String getDirectDBConValForCrm(String routeid) throws Exception {
		// Returns an empty string for a null routeid. Otherwise routeid is used directly as the
		// key under the common group, with the same exceptions as getRouteBySn.
		String conn = "";

		if (null != routeid) {
			String group = DBRouteCfg.getGroup("common");
			if (group == null || group.length() == 0){
				throw new Exception("the conf of route.group.common missed in dbroute.properties");
			}
			conn = DBRouteCfg.getRoute(group, routeid);
			if (conn == null || conn.length() == 0){
				throw new Exception("the conf of route."+group+"."+routeid+" missed in dbroute.properties");
			}
		}

		return conn;
	}
}
