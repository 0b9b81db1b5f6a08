/*
 * Rebuilds TF_R_PHONE_RECYCLE in two steps: first a stored procedure empties the table, then an
 * INSERT ... SELECT runs once per region code from a comma-separated list. Each insert copies
 * TF_R_MPHONECODE_USE rows with RES_STATE '5' whose DESTROY_TIME is older than the region's
 * recycle rule allows, stamping STATE '0' and the current time. The truncation must come first,
 * because the inserts only add rows and the table would otherwise keep rows from earlier runs.
 * Both steps use the route named by the database field.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PrepareByNameProcedure;
import com.valvalio.aee.common.stringobject.StringMapConverter;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * DestoryPhoneJob 定时回收手机号码
 */

public class DestoryPhoneJob extends Job {

    /**
     * Route name used both to look up the JDBC connection for the procedure and for every Dao
     * update; execute refuses to run while it is empty.
     */
    private String database;

    /**
     * DAY is filled with the day of the month as a number (1 to 31). The age limit is NVL(DES_DAY,
     * 90), so a rule with no DES_DAY means 90 days; ROWNUM < 2 takes a single rule row. With no
     * matching rule row the subquery yields NULL, the comparison is never true, and nothing is
     * inserted for that code. The text must stay free of ';', since doDatabaseUpd splits on it.
     */
    private String insertSQL = "INSERT INTO TF_R_PHONE_RECYCLE "
            + "(DAY,SERIAL_NUMBER,NET_TYPE_CODE,IMSI,SIM_CARD_NO,MOFFICE_ID,MAIN_TAG,BRAND_CODE,RES_STATE,MANAGE_STATE,"
            + "RES_TYPE_CODE,RES_KIND_CODE,FEE_CODE_RULE_S,FEE_CODE_RULE_E,FEE_CODE_FEE,PASSWD,"
            + "PRECODE_TAG,IMSI_CODE,PRECODE_TIME,PREOPEN_TAG,EPARCHY_CODE,CITY_CODE,STOCK_ID,ORIGIN_STOCK,STOCK_LEVEL,"
            + "RECEIVER_ID,RES_STORE_ID,POOL_CODE,AGENT_ID,BACK_TIME,BACK_STAFF_ID,IN_TIME,IN_STAFF_ID,OCCUPY_TIME,"
            + "SPECIAL_FLAG,TRADE_ID,UPDATE_STAFF_ID,PRODUCT_ID,CLASS_ID,SALE_TRADE_ID,DESTROY_TIME,BOX_CODE,PACKAGE_CODE,"
            + "START_DATE,END_DATE,UPDATE_DEPART_ID,REMARK,RSRV_STR1,RSRV_STR4,STATE,UPDATE_TIME,X_RESULTINFO) "
            + "(SELECT TO_NUMBER(TO_CHAR(SYSDATE,'DD')) DAT,SERIAL_NUMBER,NET_TYPE_CODE,IMSI,SIM_CARD_NO,MOFFICE_ID,MAIN_TAG,BRAND_CODE,RES_STATE,MANAGE_STATE,"
            + "RES_TYPE_CODE,RES_KIND_CODE,FEE_CODE_RULE_S,FEE_CODE_RULE_E,FEE_CODE_FEE,PASSWD,"
            + "PRECODE_TAG,IMSI_CODE,PRECODE_TIME,PREOPEN_TAG,EPARCHY_CODE,CITY_CODE,STOCK_ID,ORIGIN_STOCK,STOCK_LEVEL,"
            + "RECEIVER_ID,RES_STORE_ID,POOL_CODE,AGENT_ID,BACK_TIME,BACK_STAFF_ID,IN_TIME,IN_STAFF_ID,OCCUPY_TIME,"
            + "SPECIAL_FLAG,TRADE_ID,UPDATE_STAFF_ID,PRODUCT_ID,CLASS_ID,SALE_TRADE_ID,DESTROY_TIME,BOX_CODE,PACKAGE_CODE,"
            + "START_DATE,END_DATE,UPDATE_DEPART_ID,REMARK,RSRV_STR1,RSRV_STR4,"
            + "'0' STATE,SYSDATE UPDATE_TIME,NULL X_RESULTINFO "
            + "FROM TF_R_MPHONECODE_USE B WHERE B.RES_STATE = '5' "
            + "AND  (B.DESTROY_TIME < (SELECT SYSDATE - TO_NUMBER(NVL(DES_DAY, 90)) FROM TD_S_RECYCLE_RULE T "
            + "WHERE T.EPARCHY_CODE = :EPARCHY_CODE "
            + "AND T.REC_TYPE = '0' AND T.VALID_TAG = '0' AND ROWNUM < 2)) "
            + "\tAND B.EPARCHY_CODE = :EPARCHY_CODE)";

    /**
     * Fourteen comma-separated region codes; each one is bound in turn as :EPARCHY_CODE in both
     * places the insert uses it.
     */
    private String eparchyCode = "0731,0732,0733,0734,0735,0736,0737,0738,0739,0730,0743,0744,0745,0746";


    @Override
    public void execute(final IJobSession ctx) throws Exception {
        long startMillis = Calendar.getInstance().getTimeInMillis();
        if (database == null || "".equals(database)) {
            throw new Exception("database configration can not be null");
        }

        if (insertSQL == null || "".equals(insertSQL)) {
            throw new Exception("insertSQL configration can not be null");
        }
        if (eparchyCode == null || "".equals(eparchyCode)) {
            throw new Exception("eparchyCode configration can not be null");
        }

        // If the procedure throws, execute stops here and no inserts run.
        doExecProc();
        // StringTokenizer drops empty tokens, so "0731,,0732" yields only two codes.
        StringTokenizer st = new StringTokenizer(eparchyCode, ",", false);
        while (st.hasMoreElements()) {
            Map<String, String> map = new HashMap<String, String>();
            String eparchy = st.nextToken();
            map.put("EPARCHY_CODE", eparchy);
            // Each code is a separate Dao call; an exception on one code aborts the remaining
            // codes and skips the timing log.
            doDatabaseUpd(insertSQL, map);

        }

        long endMillis = Calendar.getInstance().getTimeInMillis();
        logger(">>>>>>>>> DestoryPhoneJob execute mothed finish! cost " + (endMillis - startMillis) + " mills");
    }

    /**
     * Splits sql on ';' and runs every non-blank piece in order with the same parameter map, so
     * "A;B;" executes A then B. A null or blank sql returns without doing anything.
     */
    private void doDatabaseUpd(final String sql, final Map<String, String> arg) throws Exception {
        if (sql == null || sql.trim().length() == 0) {
            return;
        }

        if (arg != null) {
            logger("the param is :" + arg.toString());
        }

        if (database == null || "".equals(database)) {
            throw new Exception("database configration can not be null");
        }

        StringTokenizer st = new StringTokenizer(sql, ";", false);
        Dao dao = new Dao();
        while (st.hasMoreElements()) {
            String tempSql = st.nextToken();
            if (tempSql == null || tempSql.trim().length() <= 0) {
                continue;
            }

            logger("begin execute SQL :" + tempSql);
            dao.doDatabaseUpdateByRoute(tempSql, arg, database);
        }
    }

    private void logger(final Object message) {
        AEEPlatform.getInstance().getLogger().info(message);
    }

    /*
     * 调用存储过程 P_DCL_TRUNCATETABLE 清空表 TF_R_PHONE_RECYCLE
     */
    private void doExecProc() throws Exception {
        Connection conn = null;
        PrepareByNameProcedure pbp = null;
        try {
            // The connection comes from the "DataBaseConnection" service provider, keyed by the
            // database route name.
            IServiceProvider isp = ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection");
            conn = (Connection) isp.getService(this.database);

            // Fails early when the provider returns no connection.
            if (conn == null) {
                throw new Exception("\ufffd\u07b7\ufffd\ufffd\ufffd\u0221\ufffd\ufffd\u077f\ufffd\ufffd\ufffd\ufffd\ufffd.");
            }
            // DCL_TRUNCATETABLE执行存储过程的列名
            Map<String,String> procConf = new StringMapConverter().wrapFromString("{database=res,proc=\""
                    + "P_DCL_TRUNCATETABLE(:v_tablename,:v_resultcode,:v_resulterrinfo)"
                    + "\",properties=\"{v_tablename=TF_R_PHONE_RECYCLE}"
                    + "\"}");
            pbp = new PrepareByNameProcedure(conn, procConf.get("proc"));

            Map<String,String> param = new StringMapConverter().wrapFromString(procConf.get("properties"));

            // autoMap binds the parsed properties to the procedure's named parameters.
            pbp.autoMap(param);

            Map<String,String> res = pbp.execute();

            // The result code is checked only when the procedure returns it; any value other than
            // "0" becomes an exception carrying v_resulterrinfo.
            if (res.containsKey("v_resultcode")) {
                if (!"0".equals(res.get("v_resultcode").toString())) {
                    throw new Exception("the resultinfo is:" + res.get("v_resulterrinfo"));
                }
            }
        }
        catch (Exception e) {
            // 保证一组数据修改的事务操作。
            if (conn != null) {
                // On any failure the connection is rolled back before the exception is rethrown
                // unchanged.
                conn.rollback();
            }
            throw e;
        }
        finally {
            // The procedure wrapper is closed before its connection, and both are closed on
            // success and on failure.
            if (pbp != null) {
                pbp.close();
            }

            if (conn != null) {
                conn.close();
            }
        }
    }

}
