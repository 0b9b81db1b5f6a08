/*
 * Runs one expiry-handling record as a platform job. It reads DEAL_TYPE, DEAL_ID and DEAL_COUNT
 * from the packaged map, looks up the handler class for that type in TD_S_STATIC, builds it as an
 * IBaseExpireDeal and runs it with the record map plus a DATABASE entry. TF_F_EXPIRE_DEAL is then
 * updated for the DEAL_ID: state F with the handler's result text, or state E with a trimmed error
 * message if the handler or the success update throws. String values go into the SQL text with
 * single quotes doubled by escapeSql.
 */
package com.valvalio.aee.app.crm.expiredeal;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.stringobject.ObjectBuilder;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.util.List;
import java.util.Map;

public class DealDispacherJob extends Job
{
    
    /**
     * Database route for the TF_F_EXPIRE_DEAL updates, also handed to the handler under DATABASE.
     */
    protected String database = "";
    
    public void execute(IJobSession ctx) throws Exception
    {
        @SuppressWarnings("unchecked")
        Map<String, String> dealInfo = (Map<String, String>) ctx.getPackagedObject();
        //为executeJob传递的数据。
        String dataId = BizUtil.getString(dealInfo, "DEAL_TYPE");
        String dealId = BizUtil.getString(dealInfo, "DEAL_ID");
        String dealCount = BizUtil.getString(dealInfo, "DEAL_COUNT");
        if (dataId.length() == 0)
            throw new Exception("dealDispacher can not execute, because of null dataId");
        
        Dao dao = new Dao();
        String infoSQL = "SELECT TYPE_ID, DATA_ID, DATA_NAME, PDATA_ID, SUBSYS_CODE, EPARCHY_CODE FROM "
                + "TD_S_STATIC WHERE TYPE_ID = 'EXPIRE_DEAL_CLASS' AND SUBSYS_CODE = 'CSM'" + " AND DATA_ID = '"
                + escapeSql(dataId) + "' AND EPARCHY_CODE = 'ZZZZ' AND VALID_FLAG = 'U'";
        List<Map<String, String>> infos = dao.doDatabaseQueryByRoute(infoSQL, null, BizUtil.DB_CEN);
        // Exactly one valid configuration row is required; none or several fail the job without
        // touching TF_F_EXPIRE_DEAL.
        if (null == infos || infos.size() != 1)
            throw new Exception(
                    "config error : ExpireDealClass in td_s_static where type_id is 'EXPIRE_DEAL_CLASS' and data_id is "
                            + dataId);
        String className = BizUtil.getString(infos.get(0), "PDATA_ID");
        
        if (dataId.length() == 0)
            throw new Exception("dealDispacher can not execute, because of null dataId");
        log("begin to construct class : " + className);
        // Building the handler happens outside the try, so a bad class name fails the job instead
        // of marking the record E.
        IBaseExpireDeal expireDeal = ObjectBuilder.build(IBaseExpireDeal.class, className, null);
        try
        {
            // The handler receives the same map the job was given, with DATABASE added.
            dealInfo.put("DATABASE", database);
            Map<String, String> resultMap = expireDeal.execute(dealInfo);
            String dealresult = resultMap.get(IBaseExpireDeal.EXPIRE_DEAL_RESULT);
            if (dealresult == null)
                dealresult = "";
            
            // DEAL_COUNT is parsed and incremented, e.g. 2 becomes 3; it must be numeric, since
            // parseInt also runs in the error branch and would throw out of execute.
            String upSuccSQL = "UPDATE TF_F_EXPIRE_DEAL SET DEAL_STATE = 'F',LAST_DEAL_TIME = SYSDATE, "
                    + "DEAL_COUNT = " + String.valueOf(Integer.parseInt(dealCount) + 1) + ", DEAL_RESULT = '"
                    + escapeSql(dealresult) + "' WHERE DEAL_ID = '" + escapeSql(dealId) + "'";
            dao.doDatabaseUpdateByRoute(upSuccSQL, null, database);
        }
        catch (Exception e)
        {
            // On failure, the previous DEAL_TIME moves into LAST_DEAL_TIME and DEAL_TIME becomes
            // now, while the message is cut to 2000 bytes.
            String upErrSQL = "UPDATE TF_F_EXPIRE_DEAL SET DEAL_STATE = 'E',LAST_DEAL_TIME = DEAL_TIME, "
                    + "DEAL_TIME = SYSDATE, DEAL_COUNT = " + String.valueOf(Integer.parseInt(dealCount) + 1)
                    + ", DEAL_RESULT = '" + escapeSql(getDbStrByLength(e.getMessage(), 2000)) + "' WHERE DEAL_ID = '"
                    + escapeSql(dealId) + "'";
            dao.doDatabaseUpdateByRoute(upErrSQL, null, database);
        }
    }
    
    /**
     * 转义SQL字符串字面量中的单引号
     */
    private String escapeSql(String value)
    {
        // Doubles each single quote so the value stays inside its SQL literal, e.g. a'b becomes
        // a''b; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * function  : 将信息以info级别写入日志
     * @param message
     * 
     */
    public void log(String message)
    {
        // Logger failures are printed and swallowed, so logging never aborts the job.
        try
        {
            AEEPlatform.getInstance().getLogger().info(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * function  : 将信息以错误方式写入日志
     * @param message
     * 
     */
    public void error(String message)
    {
        try
        {
            AEEPlatform.getInstance().getLogger().error(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * A null or blank message becomes "unknow error"; otherwise the text from the last "Caused by"
     * onward is kept, e.g. "x Caused by: y" gives "Caused by: y". The text is encoded with the
     * default charset; if it is longer than length bytes, only the first length bytes are decoded
     * back, so a 2500-byte message keeps bytes 0 to 1999.
     */
    public String getDbStrByLength(String str, int length)
    {
        String dbStr = "";
        if (null == str || str.trim().length() == 0)
        {
            dbStr = "unknow error";
        }
        else if (-1 != str.lastIndexOf("Caused by"))
        {
            dbStr = str.substring(str.lastIndexOf("Caused by"));
        }
        else
        {
            dbStr = str;
        }
        byte[] bytes = dbStr.getBytes();
        if (bytes.length > length)
        {
            byte[] newbytes = new byte[length];
            
            for (int i = length; i > 0; i--)
            {
                newbytes[length - i] = bytes[length - i];
            }
            
            dbStr = new String(newbytes);
        }
        
        return dbStr;
    }
}
