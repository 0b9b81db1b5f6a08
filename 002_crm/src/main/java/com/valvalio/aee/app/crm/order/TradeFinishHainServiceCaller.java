/*
 * Extends the trade-finish caller so that a trade belonging to a batch also gets its row in
 * ti_b_batchtrade_state updated. Both callbacks first run the parent handling. Only when the order
 * map has a non-empty BATCH_ID do they pass it and TRADE_ID to batchTradeStateSync, with a fail,
 * hang or ok tag. Trade rows are read on the database named by the DB parameter, but batch-state
 * rows are always on BizUtil.DB_CEN.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.util.StringUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeFinishHainServiceCaller extends TradeFinishServiceCaller {

    @Override
    public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
        // The parent's update and error logging run first; they add RESULT_INFO and ERR_DESC to
        // this same map but leave BATCH_ID and TRADE_ID as they were.
        super.onError(ori, in, out, t);
        Map<String, String> map = (Map<String, String>) ori;
        String operateId = map.get("BATCH_ID");
        if (StringUtils.isNotEmpty(operateId)) {
            this.batchTradeStateSync(operateId, map.get("TRADE_ID"), BizUtil.TRADE_STATE_FAIL);
        }
    }

    @Override
    public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
        super.onSuccess(ori, in, out);

        try {
            Map<String, String> map = (Map<String, String>) ori;
            String operateId = map.get("BATCH_ID");
            if (StringUtils.isNotEmpty(operateId)) {
                // The order map itself supplies the bind values. A row that still matches after
                // the call marks the batch entry as hung; no match marks it OK.
                String queryBhSQL = "SELECT 1 FROM TF_B_TRADE " + "WHERE TRADE_ID = :TRADE_ID "
                        + "AND ACCEPT_MONTH = :ACCEPT_MONTH " + "AND CANCEL_TAG = :CANCEL_TAG";
                Dao dao = new Dao();
                List<Map<String, String>> btrades = dao.doDatabaseQueryByRoute(queryBhSQL, map,
                        this.param.get(BizUtil.DB));
                if (BizUtil.isSetNotEmpty(btrades)) {
                    this.batchTradeStateSync(operateId, map
                            .get("TRADE_ID"), BizUtil.TRADE_STATE_HANG);
                } else {
                    this.batchTradeStateSync(operateId, map
                            .get("TRADE_ID"), BizUtil.TRADE_STATE_OK);
                }
            }
        } catch (Exception e) {
            this.log(e.getMessage());
        }
    }


    /**
     * Finds the one batch-state row for the trade and returns after logging if there are none or
     * several. Otherwise it maps iTag to a state code and result text and updates that row.
     */
    public void batchTradeStateSync(String operateId, String tradeId, int iTag) {
        String queryBatTradeStateSQL = "select batch_id,operate_id,accept_month,trade_id,trade_state,trade_result "
                + "from ti_b_batchtrade_state " + "where operate_id = :OPERATE_ID "
                + "and accept_month = :ACCEPT_MONTH " + "and trade_id = :TRADE_ID";
        Dao dao = new Dao();
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("OPERATE_ID", operateId);
            // ACCEPT_MONTH is the single character at index 5 of the operate id, so an id whose
            // sixth character is 7 gives "7". An id shorter than six characters throws, and the
            // catch below handles that.
            params.put("ACCEPT_MONTH", operateId.substring(5, 6));
            params.put("TRADE_ID", tradeId);
            List<Map<String, String>> batTradeStates = dao.doDatabaseQueryByRoute(queryBatTradeStateSQL, params,
                    BizUtil.DB_CEN);

            if (batTradeStates == null || batTradeStates.size() == 0) {
                this.log("warning-- trade_id:" + tradeId + ", cannot found operateId:" + operateId
                        + " in ti_b_batchtrade_state");
                return;
            } else if (batTradeStates.size() > 1) {
                this.error("warning-- trade_id:" + tradeId + ", found more than one records by operateId:"
                        + operateId + " in ti_b_batchtrade_state");
                return;
            }
        } catch (Exception e) {
            // A failed lookup is only logged, and the method goes on to the update with whatever
            // params were already set.
            this.error(e.getMessage());
        }

        // These defaults, with state "-1", stay in place when iTag matches none of the three tags.
        String sTradeResult = "\u03b4\u05aa";
        String sTradeState = "-1";
        if (BizUtil.TRADE_STATE_OK == iTag){
            sTradeResult = "\ufffd\ufffd\ufffd\u0233\u0279\ufffd";
            sTradeState = BizUtil.BATCHTRADE_STATE_OK;
        }else if (BizUtil.TRADE_STATE_FAIL == iTag) {
            sTradeResult = "\ufffd\ufffd\ufffd\u0234\ufffd\ufffd\ufffd";
            sTradeState = BizUtil.BATCHTRADE_STATE_FAIL;
        }else if (BizUtil.TRADE_STATE_HANG == iTag) {
            sTradeResult = "\ufffd\ufffd\ufffd\u0235\u0234\ufffd";
            sTradeState = BizUtil.BATCHTRADE_STATE_HANG;
        }
        // params still holds the lookup's OPERATE_ID, ACCEPT_MONTH and TRADE_ID, so the update
        // targets the same key.
        params.put("TRADE_STATE", sTradeState);
        params.put("TRADE_RESULT", sTradeResult);
        String updBatTradeStateSQL = "update ti_b_batchtrade_state "
                + "set update_time = sysdate, trade_state = :TRADE_STATE, trade_result = :TRADE_RESULT "
                + "where operate_id = :OPERATE_ID " + "and accept_month = :ACCEPT_MONTH "
                + "and trade_id = :TRADE_ID";
        try {
            dao.doDatabaseUpdateByRoute(updBatTradeStateSQL, params, BizUtil.DB_CEN);
        } catch (Exception e) {
            this.error(e.getMessage());
        }
    }

}
