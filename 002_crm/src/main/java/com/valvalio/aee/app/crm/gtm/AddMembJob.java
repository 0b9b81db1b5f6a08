/*
 * Calls one configured remote service through the router address from GlobalCfg, sending SOURCE_ID
 * and SOURCE_TYPE from the job's fields. The serviceName, source_id and source_type fields must
 * each be non-empty before any call is made. Success is a returned output whose head has
 * X_RESULTCODE "0"; any other outcome ends as a single wrapped exception.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.client.ServiceFactory;

public class AddMembJob extends Job {

    private String serviceName;

    private String source_id;

    private String source_type;

    private String database;

    /*
     * (non-Javadoc)
     * @see com.valvalio.aee.core.Job#execute(com.valvalio.aee.core.IJobSession)
     */
    @Override
    public void execute(final IJobSession ctx) throws Exception {
        String xResultCode = null;
        // The three checks run before the try block, so their exceptions reach the caller
        // unwrapped.
        if (serviceName == null || "".equals(serviceName)) {
            throw new Exception("serviceName is null!");
        }
        if (source_id == null || "".equals(source_id)) {
            throw new Exception("source_id is null!");
        }
        if (source_type == null || "".equals(source_type)) {
            throw new Exception("source_type is null!");
        }
        try {
            IDataInput ddi = DefaultInputPackager.getIntance().getDefault();
            String addr = GlobalCfg.getProperty("service.router.addr");
            logger("the addr is " + addr);
            logger("the svcName is " + serviceName);

            ddi.getData().put("SOURCE_ID", source_id);

            ddi.getData().put("SOURCE_TYPE", source_type);

            // The same default input built by DefaultInputPackager carries the two source fields
            // added above.
            IDataOutput ddo = ServiceFactory.call(addr, serviceName, ddi, null, false, true);
            logger("the IDataOutput is " + ddo);

            if (ddo == null) {
                throw new Exception("call service " + serviceName + " no dataouput returned");
            }
            xResultCode = ddo.getHead().getString("X_RESULTCODE");
            // Only the exact string "0" counts as success; a missing code (null) is treated as a
            // failure and reported as "null:" followed by the result info.
            if (!"0".equals(xResultCode)) {
                throw new Exception(xResultCode + ":" + ddo.getHead().getString("X_RESULTINFO", "unknow error"));
            }
        }
        catch (Exception e) {
            // Every failure inside the try, including a null output, is rewrapped with the service
            // name, and the message is passed through Wade4ServiceCaller.getDbStrByLength with a
            // limit of 4000.
            throw new Exception("call service " + serviceName + " error, the error msg is :"
                    + Wade4ServiceCaller.getDbStrByLength(e.getMessage(), 4000));
        }
    }

    private void logger(final String message) {
        AEEPlatform.getInstance().getLogger().info(message);
    }
}
