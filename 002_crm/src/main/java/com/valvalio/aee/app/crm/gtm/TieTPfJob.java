/*
 * Works through pending TL_B_TIETLOG rows (types 1560/1562, PREVALUEC2 null, retry time due or
 * unset) in batches of at most 1000 and decides for each whether a gift is issued. For each row,
 * execute treats the charge id as a trade id and looks it up in the history trade table on the
 * route for the row's eparchy. If the trade has RSRV_STR10 "1" and its TF_F_USER_OTHER row is not
 * yet marked, the row's fields are matched against commpara 9711 rules, and a present code from a
 * 1275 rule is handed to callService. Finished rows get PREVALUEC2 "1", rows whose trade is still
 * open are postponed one hour, and dealException marks the current row "3" with the error text.
 * The id reaches dealException through ctx.packageObject.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.database.config.DBRouteCfg;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 终端铁通收权批量作业
 * 
 */
public class TieTPfJob extends Wade4ServiceCallJob
{
    /**
     * Because every handled row either gets PREVALUEC2 set or its PREVALUED2 pushed into the
     * future, it drops out of this query, and execute repeats the query until nothing is left.
     */
    private String logSQL = 
        "SELECT TO_CHAR(CHARGE_ID) CHARGE_ID,ACCEPT_MONTH,SOURCE_SERIALNUMBER,TRADE_EPARCHY_CODE FROM TL_B_TIETLOG WHERE PREVALUEC2 IS NULL AND (TRADE_TYPE_CODE = '1560' OR TRADE_TYPE_CODE = '1562') AND (PREVALUED2 < SYSDATE OR PREVALUED2 IS NULL) AND ROWNUM <=1000";
    
    // 查询历史业务
    private String bhtradeSQL = "SELECT TO_CHAR(USER_ID) USER_ID,RSRV_STR10,SERIAL_NUMBER FROM TF_BH_TRADE WHERE TRADE_ID = :TRADE_ID AND ACCEPT_MONTH = TO_NUMBER(SUBSTR(:TRADE_ID,5,2)) AND (TRADE_TYPE_CODE = '1560' OR TRADE_TYPE_CODE = '1562')";
    
    // 查未竣工的未完工业务
    private String tradeSQL = "SELECT TO_CHAR(USER_ID) USER_ID,RSRV_STR10,SERIAL_NUMBER FROM TF_B_TRADE WHERE TRADE_ID = :TRADE_ID AND ACCEPT_MONTH = TO_NUMBER(SUBSTR(:TRADE_ID,5,2)) AND (TRADE_TYPE_CODE = '1560' OR TRADE_TYPE_CODE = '1562')";
    
    // 查询用户其它信息
    private String otherSQL = "SELECT * FROM TF_F_USER_OTHER WHERE TRADE_ID = :TRADE_ID";
    
    // 更新数据SQL
    private String finishSQL = "UPDATE TL_B_TIETLOG SET PREVALUEC2 = :PREVALUEC2,RSRV_STR6 = :RSRV_STR6,PREVALUED2 = TO_DATE(:EXEC_DATE,'YYYY-MM-DD HH24:MI:SS') WHERE CHARGE_ID = :CHARGE_ID"; 

    // 是否需要赠送礼品及规则
    private String commparaSQL1 = 
        "SELECT * FROM TD_S_COMMPARA WHERE SUBSYS_CODE = 'CSM' AND PARAM_ATTR = '1275' AND PARA_CODE1 = :PARA_CODE1 AND (EPARCHY_CODE = :EPARCHY_CODE OR EPARCHY_CODE = 'ZZZZ') AND END_DATE > SYSDATE AND PARA_CODE14 = 'H'";
    
    /**
     * Fallback rule for type 'C' rows, which need PARA_CODE9 and PARA_CODE16; it is queried only
     * when the type 'H' lookup finds nothing.
     */
    private String commparaSQL2 = 
    	"SELECT * FROM TD_S_COMMPARA WHERE SUBSYS_CODE = 'CSM' AND PARAM_ATTR = '1275' AND PARA_CODE1 = :PARA_CODE1 AND (EPARCHY_CODE = :EPARCHY_CODE OR EPARCHY_CODE = 'ZZZZ') AND END_DATE > SYSDATE AND (PARA_CODE14 = 'C' and PARA_CODE9 is not null and PARA_CODE16 is not null)";
    
    /**
     * Gift-eligibility rule 9711: it must match four codes from the user-other row and have
     * PARA_CODE6 '1'; rows for the eparchy and 'ZZZZ' rows both qualify.
     */
    private String isLPSQL = 
        "SELECT * FROM TD_S_COMMPARA T WHERE T.SUBSYS_CODE = 'CSM' AND T.PARAM_ATTR = '9711' AND PARA_CODE1 = :PARA_CODE1 AND PARA_CODE2 = :PARA_CODE2 AND PARA_CODE3 = :PARA_CODE3 AND PARA_CODE4 = :PARA_CODE4 AND END_DATE > SYSDATE AND (EPARCHY_CODE = :EPARCHY_CODE OR EPARCHY_CODE = 'ZZZZ') AND PARA_CODE6 = '1'";

    /**
     * 循环处理 TL_B_TIETLOG 中待处理的记录，符合条件时调用服务赠送礼品，并回写处理结果
     * 
     * @param ctx
     * @throws Exception
     * @see Wade4ServiceCallJob#execute(IJobSession)
     */
    public void execute(IJobSession ctx) throws Exception
    {

        Dao dao = new Dao();
        // Cleared only when logSQL returns no rows, which is the single normal way out of the job.
        boolean flag = true;
        while (flag)
        {
            Map<String, String> param = new HashMap<String, String>();
            List<Map<String, String>> list = dao.doDatabaseQueryByRoute(logSQL, param, database);
            log("exec sql:" + logSQL);
            log("fatch [" + list.size() + "] data");
            if (list == null || list.size() == 0)
            {
                flag = false;
                log("\u03b4\ufffd\ufffdTL_B_TIETLOG\ufffd\ufffd\u046f\ufffd\ufffd\ufffd\ufffd\u0763\ufffd\u05b4\ufffd\u043d\ufffd\ufffd\ufffd!");
                return;
            }

            for (int i = 0; i < list.size(); i++)
            {
                Map<String, String> map = list.get(i);
                // CHARGE_ID doubles as the trade id for every lookup below.
                String tradeId = map.get("CHARGE_ID");
                String eparchyCode = map.get("TRADE_EPARCHY_CODE");

                log("[TRADE_ID=" + tradeId + "]");

                // 从历史业务表中取得数据
                param.clear();
                param.put("TRADE_ID", tradeId);
                // Stores the id so that dealException can mark this row if any later step throws.
                ctx.packageObject(tradeId);
                // Trade and user tables are read from the eparchy's route in the "common" group,
                // while log and commpara tables use database.
                String route = DBRouteCfg.getRoute(DBRouteCfg.getGroup("common"), eparchyCode);
                // ACCEPT_MONTH comes from characters 5–6 of the trade id; for example, an id with
                // "07" there is looked up in month 7.
                List<Map<String, String>> tradeInfos = dao.doDatabaseQueryByRoute(bhtradeSQL, param, route);
                log("exec sql:" + bhtradeSQL);

                // 历史业务存在时，按 RSRV_STR10 判断是否需要处理
                if (tradeInfos != null && tradeInfos.size() > 0)
                {
                    String rsrvStr10 = tradeInfos.get(0).get("RSRV_STR10");
                    param.put("TRADE_ID", tradeId);
                    // Other RSRV_STR10 values skip the gift check and go straight to being marked
                    // finished.
                    if ("1".equals(rsrvStr10))
                    {
                        List<Map<String, String>> userInfos = dao.doDatabaseQueryByRoute(otherSQL, param, route);
                        log("exec sql:" + otherSQL);
                        // RSRV_STR6 为 1 表示已经收权，不再处理
                        if (userInfos != null && userInfos.size() > 0
                                && !"1".equals(userInfos.get(0).get("RSRV_STR6")))
                        {
                            String rsrvStr1 = userInfos.get(0).get("RSRV_STR1");
                            String rsrvStr2 = userInfos.get(0).get("RSRV_STR2");
                            String rsrvStr3 = userInfos.get(0).get("RSRV_STR3");
                            String rsrvStr27 = userInfos.get(0).get("RSRV_STR27");
                            // 是否需要赠送礼品
                            param.clear();
                            // Rule columns map to RSRV_STR27, RSRV_STR2, RSRV_STR1 and RSRV_STR3,
                            // in that order.
                            param.put("PARA_CODE1", rsrvStr27);
                            param.put("PARA_CODE2", rsrvStr2);
                            param.put("PARA_CODE3", rsrvStr1);
                            param.put("PARA_CODE4", rsrvStr3);
                            param.put("EPARCHY_CODE", eparchyCode);
                            List<Map<String, String>> lpList = dao.doDatabaseQueryByRoute(isLPSQL, param, database);
                            log("exec sql:" + isLPSQL);
                            
                            if (lpList != null && lpList.size() > 0)
                            {
                                // 礼品资源编码
                                param.clear();
                                // RSRV_STR3 is reused as the key for the 1275 present lookup.
                                param.put("PARA_CODE1", rsrvStr3);
                                param.put("EPARCHY_CODE", eparchyCode);
                                List<Map<String, String>> commparaList = 
                                    dao.doDatabaseQueryByRoute(commparaSQL1,
                                        param,
                                        database);
                                log("exec sql:" + commparaSQL1);
                                String present = null;
                                if (commparaList != null && commparaList.size() != 0)
                                {
                                    // The first returned row's PARAM_CODE is the present; no
                                    // ordering is applied.
                                    present = commparaList.get(0).get("PARAM_CODE");
                                }
                                else
                                {
                                	commparaList = dao.doDatabaseQueryByRoute(commparaSQL2, param, database);
                                	log("exec sql:" + commparaSQL2);
                                	if(commparaList != null && commparaList.size() >0){
                                		present = commparaList.get(0).get("PARAM_CODE");
                                	}
                                }
                                // callService runs only when a non-empty present code was found.
                                if(present != null && !present.equals("")){
                                	IData idata = new DataMap();
                                	idata.put("PRESENT", present);
                                	idata.put("PRE_INST_ID", userInfos.get(0).get("INST_ID"));
                                	// The serial number sent is RSRV_VALUE from the user-other
                                	// row, not the trade's SERIAL_NUMBER.
                                	idata.put("SERIAL_NUMBER", userInfos.get(0).get("RSRV_VALUE"));
                                	callService(idata);
                                }

                            }
                        }
                    }
                }
                else
                {
                    // 未竣工的未完工业务
                    param.clear();
                    param.put("TRADE_ID", tradeId);
                    ctx.packageObject(tradeId);
                    List<Map<String, String>> trades = dao.doDatabaseQueryByRoute(tradeSQL, param, route);
                    log("exec sql:" + tradeSQL);
                    // The trade is still open, so PREVALUEC2 stays null and PREVALUED2 moves one
                    // hour ahead; logSQL then skips the row until that time.
                    if (trades != null && trades.size() > 0)
                    {
                        // 业务尚未竣工，执行时间推后一小时再处理
                        param.clear();
                        param.put("PREVALUEC2", null);
                        param.put("CHARGE_ID", tradeId);
                        param.put("EXEC_DATE", getExecDate(1));
                        dao.doDatabaseUpdateByRoute(finishSQL, param, database);
                        // Skips the finished marking below.
                        continue;
                    }
                }
                // 更新数据
                param.clear();
                // Also reached when neither trade table holds the id, or when no gift applies, so
                // those rows are closed as "1" too.
                param.put("PREVALUEC2", "1");
                param.put("EXEC_DATE", getExecDate(0));
                param.put("CHARGE_ID", tradeId);
                dao.doDatabaseUpdateByRoute(finishSQL, param, database);
            }
        }
    }

    /**
     * 出现异常时记录失败状态及错误信息
     * 
     * @param ctx
     * @param e
     */
    public void dealException(IJobSession ctx, Exception e)
    {
        // The id packaged by execute identifies which log row failed.
        String tradeId = (String) ctx.getPackagedObject();
        // 更新数据SQL
        Map<String, String> map = new HashMap<String, String>();
        map.put("PREVALUEC2", "3");
        map.put("EXEC_DATE", getExecDate(0));
        map.put("CHARGE_ID", tradeId);
        // 存储错误信息并截取
        map.put("RSRV_STR6", getDbStrByLength(e.getMessage(), 400));
        Dao dao = new Dao();
        // 执行sql
        try
        {
            // A failure of this status write is only logged, so dealException itself never throws.
            dao.doDatabaseUpdateByRoute(finishSQL, map, database);
        }
        catch (Exception e1)
        {
            AEEPlatform.getInstance().getLogger().error(ExceptionUtils.getExceptionStack(e1));
        }
    }

    // 获取时间
    private String getExecDate(int amount)
    {
        // Current time plus the given number of hours, in the mask finishSQL expects; for example,
        // 1 at 23:30 gives 00:30 on the next day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, amount);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    /**
     * Returns true for PARA_CODE14 'H', true for 'C' only when PARA_CODE9 and PARA_CODE16 are both
     * non-empty, and false otherwise, including when the type is null, which mirrors the filters
     * in the two commpara queries.
     */
    private boolean checkIsGood(Map<String, String> map)
    {
        String goodsType = map.get("PARA_CODE14");
        String code9 = map.get("PARA_CODE9");
        String code16 = map.get("PARA_CODE16");
        if("H".equals(goodsType)){
        	return true;
        }else if("C".equals(goodsType)){
        	if(code9 == null || code9.equals("") || code16 == null || code16.equals("")){
        		return false;
        	}else{
        		return true;
        	}
        }else{
        	return false;
        }
    }

}
