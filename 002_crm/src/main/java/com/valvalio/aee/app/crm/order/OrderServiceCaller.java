/*
 * Order-side service caller base whose addErrorLog inserts an error-log row on the database route
 * stored in param under BizUtil.DB, logging any failure instead of throwing it.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.TradeLogUtil;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.common.util.ExceptionUtils;

import java.util.Map;

public abstract class OrderServiceCaller extends Wade4ServiceCaller {

    public void addErrorLog(Map<String, String> map) {
        try {
            TradeLogUtil.insErrorLog(map, param.get(BizUtil.DB));
        } catch (Exception e) {
            error(ExceptionUtils.getExceptionStack(e));
        }
    }
}
