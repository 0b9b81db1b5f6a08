/*
 * Repeatedly selects up to 100 user service-state rows for the configured serviceId whose
 * STATE_CODE is '0' or 'E' and whose START_DATE to END_DATE range contains the current time. Each
 * row's USER_ID, SERVICE_ID and STATE_CODE are copied into a fresh default input and sent one at a
 * time to SS.IotGprsPondRegSVC.chgGprsPondState. The loop ends only when a query returns no rows,
 * so it relies on each processed row leaving the selection; a row that stays selectable is fetched
 * and sent again. The first failed call aborts the whole job.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.client.ServiceFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IotChgGrpGprsPondStateJob extends Job {

    /**
     * Inserted into the SQL text as written rather than bound as a parameter, so its exact text
     * becomes the SERVICE_ID condition.
     */
    private String serviceId;// pond服务ID

    private String database;

    /**
     * Batch limit applied through ROWNUM; for example, 250 matching rows are handled as batches of
     * 100, 100 and 50, then an empty query stops the loop.
     */
    private static final int SELECT_SIZE = 100;// 一次最多批量处理100条数据

    /*
     * 分批查询状态为0或E的服务状态记录，逐条调用 chgGprsPondState 服务。
     * @see com.valvalio.aee.core.Job#execute(com.valvalio.aee.core.IJobSession)
     */
    @Override
    public void execute(final IJobSession session) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append(" SELECT INST_ID,PARTITION_ID,USER_ID,SERVICE_ID,MAIN_TAG,STATE_CODE,START_DATE,END_DATE ");
        sqlBuilder.append(" FROM TF_F_USER_SVCSTATE ");
        sqlBuilder.append(" WHERE SERVICE_ID = ");
        sqlBuilder.append(this.serviceId);
        sqlBuilder.append(" and STATE_CODE in ('0','E') and  sysdate between START_DATE and END_DATE ");

        String sql = sqlBuilder.toString();
        String svcName = "SS.IotGprsPondRegSVC.chgGprsPondState";

        boolean flag = true;

        Dao dao = new Dao();
        while (flag) {

            // Wraps the base query and keeps only the three columns sent to the service, capped at
            // SELECT_SIZE rows per query.
            String selectSQL = "select USER_ID,SERVICE_ID,STATE_CODE from (" + sql + ") a" + " where rownum <= "
                    + SELECT_SIZE;
            // Passes no bind parameters, since serviceId is already part of the SQL text.
            List<Map<String, String>> list = dao.doDatabaseQueryByRoute(selectSQL, null, this.database);
            // The only normal exit: an empty or null result ends both the flag loop and the job.
            if (list == null || list.size() == 0) {
                logger("this sql:" + selectSQL + " fatch 0 data!");
                flag = false;
                break;
            }
            logger("this sql:" + selectSQL + " fatch " + list.size() + " data!");

            for (int i = 0; i < list.size(); i++) {

                IDataInput ddi = DefaultInputPackager.getIntance().getDefault();
                Map<String, String> map = list.get(i);

                // Copies every column of the row into the input, keyed by the column name from the
                // query.
                if (map != null && !map.isEmpty()) {
                    Set<String> set = map.keySet();
                    Iterator<String> iter = set.iterator();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        Object value = map.get(key);
                        ddi.getData().put(key, value);
                    }
                }
                // The row's input data is handed to the job session before the service is called.
                session.packageObject(ddi.getData());

                IDataOutput iDataOutput = null;
                try {
                    String addr = GlobalCfg.getProperty("service.router.addr");
                    logger("the addr is " + addr);
                    logger("the serviceName is " + svcName);
                    iDataOutput = ServiceFactory.call(addr, svcName, ddi, null, false, true);

                    logger("the IDataOutput is " + iDataOutput);

                    IData dHead = iDataOutput.getHead();
                    logger("X_RESULTCODE:" + dHead.getString("X_RESULTCODE"));

                    // The result code is compared ignoring case, and anything but "0" (including
                    // null) is treated as an error.
                    if ("0".equalsIgnoreCase(dHead.getString("X_RESULTCODE")) == false) {
                        throw new Exception(dHead.getString("X_RESULTINFO", "unknow error"));
                    }
                }
                catch (Exception e) {
                    // Rethrowing here stops the remaining rows of this batch and all later
                    // batches.
                    throw new Exception("call service " + svcName + " error, the error msg is :" + e.getMessage());
                }
            }

        }

    }

    private void logger(final String message) {
        AEEPlatform.getInstance().getLogger().info(message);
    }

}
