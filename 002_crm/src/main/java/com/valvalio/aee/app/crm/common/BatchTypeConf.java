/*
 * Caches batch type settings from TD_B_BATCHTYPE in one shared instance, keyed by BATCH_OPER_TYPE.
 * The first successful getIntance loads every row with USE_TAG '1'. After that, each lookup
 * returns the SS_SERVICE, TRANS_CLASS or DEAL_TYPE of a type, or null for a type that was not
 * loaded. The table is read only once, so later changes to it are not seen while the instance
 * lives.
 */
package com.valvalio.aee.app.crm.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量业务类型配置
 */
public class BatchTypeConf {

    //单例
    private static BatchTypeConf _instance;

    /**
     * Synchronized, so only one thread at a time can run the loading constructor and assign
     * _instance.
     */
    public static synchronized BatchTypeConf getIntance() {
        if (null == _instance) {
            _instance = new BatchTypeConf();
        }
        return _instance;
    }

    //批量类型配置
    private HashMap<String, BatchTypeTable> batchtypes = new HashMap<String, BatchTypeTable>();


    /**
     * Loads every TD_B_BATCHTYPE row with USE_TAG '1' once, at the first getIntance. A query failure
     * throws, and the next getIntance loads again.
     */
    private BatchTypeConf() {
        //加载有效的批量类型配置
        Dao dao = new Dao();
        String sql = "SELECT * FROM TD_B_BATCHTYPE WHERE USE_TAG = '1'";
        try {
            List<Map<String, String>> confs = dao.doDatabaseQueryByRoute(sql, null, BizUtil.DB_CEN);
            for (Map<String, String> conf : confs) {
                String batchOperType = conf.get("BATCH_OPER_TYPE");
                String ssService = conf.get("SS_SERVICE");
                String transClass = conf.get("TRANS_CLASS");
                String dealType = conf.get("DEAL_TYPE");
                BatchTypeTable batchTypeTable = new BatchTypeTable(batchOperType, ssService, transClass, dealType);
                // If two rows share a BATCH_OPER_TYPE, the one read later replaces the earlier
                // one.
                batchtypes.put(batchOperType, batchTypeTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns null both for an unknown type and for a loaded row whose SS_SERVICE column was null.
     */
    public String getSSService(String batchOperType) {
        BatchTypeTable btt = batchtypes.get(batchOperType);
        if (null != btt) {
            return btt.getSsService();
        }
        return null;
    }

    public String getTransClass(String batchOperType) {
        BatchTypeTable btt = batchtypes.get(batchOperType);
        if (null != btt) {
            return btt.getTransClass();
        }
        return null;
    }

    public String getDealType(String batchOperType) {
        BatchTypeTable btt = batchtypes.get(batchOperType);
        if (null != btt) {
            return btt.getDealType();
        }
        return null;
    }

}
