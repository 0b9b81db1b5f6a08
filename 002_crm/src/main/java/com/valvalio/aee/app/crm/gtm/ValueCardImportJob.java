/*
 * Calls the service named serviceName through the service router address from GlobalCfg, sending a
 * default input packet. Only X_RESULTCODE "0" in the reply head counts as success; a missing reply
 * or any other code raises an exception, which the catch rewraps with the service name and a
 * message passed through getDbStrByLength with a 4000 limit.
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

/**
 * 代金券导入作业
 */
public class ValueCardImportJob extends Job {
    private String database;

    private String serviceName;

    public void execute(IJobSession session) throws Exception {
    	// The input packet is built before the name check, so it is created even when the job then
    	// fails.
    	IDataInput input = DefaultInputPackager.getIntance().getDefault();
    	if (serviceName == null || "".equals(serviceName)) {
			throw new Exception("serviceName is null!");
		}
    	
    	String addr = GlobalCfg.getProperty("service.router.addr");
		logger("the addr is " + addr);
		logger("the serviceName is " + serviceName);
		try
		{
			IDataOutput output = ServiceFactory.call(addr, serviceName, input, null, false, true);
			logger("the IDataOutput is " + output);
			if (output == null) {
				throw new Exception("call service " + serviceName + " no dataouput returned");
			}
			String xResultCode = output.getHead().getString("X_RESULTCODE");
			// A null result code fails as well, since only the exact string "0" passes.
			if (!"0".equals(xResultCode)) {
				throw new Exception(xResultCode + ":" + output.getHead().getString("X_RESULTINFO", "unknow error"));
			}
		}
		catch (Exception e) {
			throw new Exception("call service " + serviceName + " error, the error msg is :"
					+ Wade4ServiceCaller.getDbStrByLength(e.getMessage(), 4000));
		}
    }

    private void logger(String message) {
		AEEPlatform.getInstance().getLogger().info(message);
	}
}
