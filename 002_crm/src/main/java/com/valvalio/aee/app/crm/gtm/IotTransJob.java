/*
 * Calls one configured remote service through the router address from GlobalCfg, sending only the
 * default input from DefaultInputPackager with nothing added. The call counts as successful only
 * when the returned head has X_RESULTCODE "0"; every other outcome ends as one wrapped exception.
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

public class IotTransJob extends Job {
    private String serviceName;

    private String database;

    /*
     * (non-Javadoc)
     * @see com.valvalio.aee.core.Job#execute(com.valvalio.aee.core.IJobSession)
     */
    @Override
    public void execute(final IJobSession ctx) throws Exception {
        // The input is built before the serviceName check, but it is only sent once that check
        // passes.
        IDataInput ddi = DefaultInputPackager.getIntance().getDefault();
        if (serviceName == null || "".equals(serviceName)) {
            throw new Exception("serviceName is null!");
        }

        String addr = GlobalCfg.getProperty("service.router.addr");
        logger("the addr is " + addr);
        logger("the serviceName is " + serviceName);
        try {
            // A null output, a non-"0" code and any call exception all end in the same catch
            // below.
            IDataOutput ddo = ServiceFactory.call(addr, serviceName, ddi, null, false, true);
            logger("the IDataOutput is " + ddo);

            if (ddo == null) {
                throw new Exception("call service " + serviceName + " no dataouput returned");
            }
            String xResultCode = ddo.getHead().getString("X_RESULTCODE");
            // A missing code is null and fails this test, giving a message such as "null:"
            // followed by the result info or "unknow error".
            if (!"0".equals(xResultCode)) {
                throw new Exception(xResultCode + ":" + ddo.getHead().getString("X_RESULTINFO", "unknow error"));
            }
        }
        catch (Exception e) {
            // The rewrapped message names the service and passes the cause's text through
            // Wade4ServiceCaller.getDbStrByLength with a limit of 4000.
            throw new Exception("call service " + serviceName + " error, the error msg is :"
                    + Wade4ServiceCaller.getDbStrByLength(e.getMessage(), 4000));
        }

    }

    private void logger(final String message) {
        AEEPlatform.getInstance().getLogger().info(message);
    }
}
