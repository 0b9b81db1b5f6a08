/*
 * Returns overdue resource ports in one UPDATE. TF_R_RES_OTHER rows in state '5' with type '8' or
 * '9', last updated ten or more days ago and not past RSRV_DATE2, go back to state '1' with
 * RSRV_DATE3 cleared and UPDATE_DATE reset.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;

import java.util.HashMap;
import java.util.Map;

/**
 * <br>功能：超期资源端口归还<br/>
 * <br>说明：将超期的资源端口状态置回 1，并清空 RSRV_DATE3<br/>
 */
public class ResPortReleaseJob extends Job {

    public void execute(IJobSession ctx) throws Exception {
        StringBuilder sql = new StringBuilder();
        // 归还超期资源端口
        sql.append(" UPDATE TF_R_RES_OTHER T SET T.RES_STATE = '1', T.UPDATE_DATE = SYSDATE, T.RSRV_DATE3 = NULL ");
        sql.append(" WHERE T.RES_STATE = '5' ");
        sql.append(" AND T.RES_TYPE_CODE IN ('8', '9') ");
        // Oracle date + 10 means ten days later, e.g. a row updated on the 1st at noon qualifies
        // from the 11th at noon.
        sql.append(" AND SYSDATE >= T.UPDATE_DATE + 10 ");
        sql.append(" AND SYSDATE <= T.RSRV_DATE2 ");

        Map<String, String> args = new HashMap<String, String>();

        // 创建SQL执行对象
        Dao dao = new Dao();
        dao.doDatabaseUpdateByRoute(sql.toString(), args, "res");
    }
}
