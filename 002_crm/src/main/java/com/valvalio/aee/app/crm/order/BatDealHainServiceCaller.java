/*
 * After a successful service call, records batch-tracking rows for the order the service returned.
 * onSuccess reads ORDER_ID from the first output row and looks up its order kind in the current
 * order table, falling back to the history table. Multi-kind orders take their trades from
 * tf_b_order_sub; other kinds take them from tf_b_trade, falling back to tf_bh_trade.
 * geneBatchTradeAndBatchOrderByTrades writes one trade-state row per trade and then one
 * order-state row. Errors are logged with error and never thrown.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatDealHainServiceCaller extends BatDealServiceCaller {

    @Override
    public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
        super.onSuccess(ori, in, out);
        IDataset outdatas = out.getData(); 
        // Nothing is recorded when the output is empty or its first row has no non-blank ORDER_ID.
        if (null == outdatas ) return;
        if (0 == outdatas.size()) return;
        String orderId = outdatas.getData(0).getString("ORDER_ID");
        if(null == orderId || 0 == orderId.trim().length()) return;
        //校验主台账类型 单台账
        String orderKindCode = BizUtil.ORDER_KIND_SINGLE;
        Dao dao = new Dao();
        Map<String,String> params = new HashMap<String,String>();
        params.put("ORDER_ID", orderId);
        // The accept month is the single character at index 5 of the order id; for an id
        // "31190612345", that is "6".
        params.put("ACCEPT_MONTH", orderId.substring(5, 6));
        String orderQrySQL = "select order_id, accept_month, order_kind_code from tf_b_order where order_id = :ORDER_ID and accept_month = :ACCEPT_MONTH";
        String orderHisQrySQL = "select order_id, accept_month, order_kind_code from tf_bh_order where order_id = :ORDER_ID and accept_month = :ACCEPT_MONTH";
        List<Map<String,String>> orderdatas;
        try {
            orderdatas = dao.doDatabaseQueryByRoute(orderQrySQL, params, "crm");
            if(BizUtil.isSetNotEmpty(orderdatas)){
                orderKindCode = orderdatas.get(0).get("ORDER_KIND_CODE"); 
            }else{
                // The history table is queried only when the current table returns no rows.
                orderdatas = dao.doDatabaseQueryByRoute(orderHisQrySQL, params, "crm");
                if(BizUtil.isSetNotEmpty(orderdatas)){
                    orderKindCode = orderdatas.get(0).get("ORDER_KIND_CODE"); 
                }
            }
        } catch (Exception e) {
            error(e.getMessage());
            // After a lookup error the kind is set to "0", and the branch below is chosen by
            // comparing that value with BizUtil.ORDER_KIND_MULTY.
            orderKindCode = "0";
        }
        // The original object is expected to be a Map that holds BATCH_ID and OPERATE_ID.
        Map<String,String> map = (Map)ori;
        try {
            //多台账生成主台账批量信息
            if ((null != orderKindCode) && (BizUtil.ORDER_KIND_MULTY.equalsIgnoreCase(orderKindCode))) {
                String orderSubQrySQL = "select order_id,accept_month,trade_id,route_id,eparchy_code,main_tag from tf_b_order_sub where order_id = :ORDER_ID and accept_month = :ACCEPT_MONTH";
                // This query is routed by the database name that the inherited param holds under
                // BizUtil.DB, while the other lookups use "crm".
                List<Map<String,String>> tradesubs = dao.doDatabaseQueryByRoute(orderSubQrySQL, params, param.get(BizUtil.DB));
                if (BizUtil.isSetNotEmpty(tradesubs)) {
                    geneBatchTradeAndBatchOrderByTrades(tradesubs, map.get("BATCH_ID"), map.get("OPERATE_ID"), orderId);
                }
            } else {
                //单台账生成子台账批量信息
                String tradeQrySQL = "select trade_id, accept_month from tf_b_trade where order_id  = :ORDER_ID and accept_month = :ACCEPT_MONTH";
                String tradeHisQrySQL = "select trade_id, accept_month from tf_bh_trade where order_id = :ORDER_ID and accept_month = :ACCEPT_MONTH";
                List<Map<String,String>> trades = dao.doDatabaseQueryByRoute(tradeQrySQL, params, "crm");
                if (BizUtil.isSetNotEmpty(trades)) {
                    geneBatchTradeAndBatchOrderByTrades(trades, map.get("BATCH_ID"), map.get("OPERATE_ID"), orderId);
                } else {
                    // As with the order lookup, history trades are read only when no current
                    // trades are found.
                    List<Map<String,String>> htrades = dao.doDatabaseQueryByRoute(tradeHisQrySQL, params, "crm");
                    if (BizUtil.isSetNotEmpty(htrades)) {
                        geneBatchTradeAndBatchOrderByTrades(htrades, map.get("BATCH_ID"), map.get("OPERATE_ID"), orderId);
                    }
                }
            }
        } catch (Exception e) {
            error(e.getMessage());
        }
    }
    
    /**
     * Writes all rows through BizUtil.DB_CEN. An exception in any insert stops the loop, so later
     * trades and the order row are skipped, and the error is logged.
     */
    public void geneBatchTradeAndBatchOrderByTrades(List<Map<String,String>> trades, String batchId, String operateId, String orderId) {
        try {
            Dao dao = new Dao();
            String insBatchOrderSQL = "insert into ti_b_batchorder_state(batch_id, operate_id, accept_month, order_id, sync_state, next_sync_date, order_state, order_result, create_date, update_time) "
                                    + "values(:BATCH_ID,:OPERATE_ID,:ACCEPT_MONTH,:ORDER_ID,:SYNC_STATE,SYSDATE,:ORDER_STATE,:ORDER_RESULT, SYSDATE, SYSDATE)";
            String insBatchTradeSQL = "insert into ti_b_batchtrade_state(batch_id,operate_id,accept_month,trade_id,trade_state,trade_result,create_date,update_time) "
                                    + "values(:BATCH_ID,:OPERATE_ID,:ACCEPT_MONTH,:TRADE_ID,:TRADE_STATE,:TRADE_RESULT,SYSDATE, SYSDATE)";
            int tradeCnt = 0;
            Map<String, String> batchOrderResult = new HashMap<String, String>();
            for (Map<String,String> trade : trades) {
                Map<String,String> btparams = new HashMap<String,String>();
                btparams.put("BATCH_ID", batchId);
                btparams.put("OPERATE_ID", operateId);
                // The accept month here comes from index 5 of operateId, not of the order id.
                btparams.put("ACCEPT_MONTH", operateId.substring(5, 6));
                btparams.put("TRADE_ID", trade.get("TRADE_ID"));
                btparams.put("TRADE_STATE", BizUtil.BATCHTRADE_STATE_INIT);
                btparams.put("TRADE_RESULT", BizUtil.BATCHTRADE_STATE_INIT_DESC);
                // The update counts are summed, so tradeCnt is the number of trade-state rows
                // actually inserted.
                tradeCnt += dao.doDatabaseUpdateByRoute(insBatchTradeSQL, btparams, BizUtil.DB_CEN);
                batchOrderResult.put(trade.get("TRADE_ID"), BizUtil.BATCHTRADE_STATE_INIT_DESC);
            }
            // The order-state row is written only if at least one trade row was inserted.
            if (tradeCnt > 0) {
                Map<String,String> boparams = new HashMap<String,String>();
                boparams.put("BATCH_ID", batchId);
                boparams.put("OPERATE_ID", operateId);
                boparams.put("ACCEPT_MONTH", operateId.substring(5, 6));
                boparams.put("ORDER_ID", orderId);
                boparams.put("SYNC_STATE", BizUtil.BATCHORDER_SYNC_STATE_INIT);
                boparams.put("ORDER_STATE", BizUtil.BATCHORDER_ORD_STATE_INIT);
                // The result is the HashMap's toString form, such as {T1=desc, T2=desc}, with one
                // entry per trade id; duplicate trade ids appear once.
                boparams.put("ORDER_RESULT", batchOrderResult.toString());
                dao.doDatabaseUpdateByRoute(insBatchOrderSQL, boparams, BizUtil.DB_CEN);
            }
        } catch (Exception e) {
            error(e.getMessage());
        }
    }
}
