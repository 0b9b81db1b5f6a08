/*
 * Marks a TI_B_USER_GRPTOCRM row as state 4 before handing it to the inherited service call, and
 * marks it state 3 with the failure text when that call reports an error. The row is picked by
 * SYNC_SEQUENCE and SYNC_DAY taken from the same string map passed as ori, which packageInput also
 * copies into a default service input. Both updates use the database route stored in the inherited
 * param under BizUtil.DB.
 */
package com.valvalio.aee.app.crm.g2c;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;

import java.util.Map;

public class TriggerServiceCaller extends Wade4ServiceCaller {

    /*
     * (non-Javadoc)
     * @see
     * com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller#packageInput(java.lang.Object
     * )
     */
    @Override
    public IDataInput packageInput(final Object ori) throws Exception {
        // The caller must pass a Map<String, String>; any other type fails here with a
        // ClassCastException.
        Map<String, String> map = (Map<String, String>) ori;
        IDataInput in = DefaultInputPackager.getIntance().getDefault();
        in.getData().putAll(map);
        return in;
    }

    /**
     * 调用Trigger之前，将此条记录的状态改为4
     */
    @Override
    public void callService(final String svcUri, final Object ori) {

        Dao dao = new Dao();

        String sql = "UPDATE TI_B_USER_GRPTOCRM SET STATE = '4' "
                + "WHERE SYNC_SEQUENCE = :SYNC_SEQUENCE AND SYNC_DAY = :SYNC_DAY";
        // A failed state update is only logged, so the service call below still runs even if the
        // row was never marked.
        try {
            dao.doDatabaseUpdateByRoute(sql, (Map<String, String>) ori, param.get(BizUtil.DB));
        }
        catch (Exception e) {
            error(ExceptionUtils.getExceptionStack(e));
        }

        super.callService(svcUri, ori);
    }

    @Override
    public void onError(final Object ori, final IDataInput in, final IDataOutput out, final Throwable t) {

        Map<String, String> map = (Map<String, String>) ori;

        try {
            String sql = "UPDATE TI_B_USER_GRPTOCRM SET STATE = '3',SYNC_TIME=SYSDATE, RESULT_INFO =:RESULT_INFO "
                    + "WHERE SYNC_SEQUENCE = :SYNC_SEQUENCE AND SYNC_DAY = :SYNC_DAY";

            Dao dao = new Dao();

            // Writes into the caller's own map, so RESULT_INFO stays in ori afterwards; the value
            // is null when the throwable has no message.
            map.put("RESULT_INFO", t.getMessage());

            dao.doDatabaseUpdateByRoute(sql, map, param.get(BizUtil.DB));
        }
        catch (Exception e) {
            error(ExceptionUtils.getExceptionStack(e));
        }
    }

}
