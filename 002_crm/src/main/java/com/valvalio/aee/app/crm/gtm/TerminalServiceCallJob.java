/*
 * Calls the service named by svcName once and turns any non-success reply into an exception. When
 * svcUrl is blank, the call goes through the service router address from GlobalCfg with a default
 * input packet, and X_RESULTCODE is read from the reply head. Otherwise a WADE3 request is sent to
 * svcUrl in GBK, the reply text is converted to a dataset, and the code is read from its first
 * row. Only "0" counts as success, and every failure is rethrown wrapped with the service name.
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
import com.valvalio.common.data.IDataset;
import com.valvalio.org.apache.commons.lang3.StringUtils;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.service.client.request.Wade3ClientRequest;
import com.valvalio.service.server.hessian.wade3tran.Wade3DataTran;

import java.util.List;

/**
 * 调用指定服务的作业：未配置 svcUrl 时经服务路由调用，否则通过 WADE3 接口调用
 */
public class TerminalServiceCallJob extends Job {
	private String database;

	/**
	 * A blank value selects the router path; any other value is the WADE3 endpoint.
	 */
	private String svcUrl;

	private String svcName;

	public void execute(IJobSession ctx) throws Exception {

		// svcName is required by both paths.
		if (svcName == null || "".equals(svcName)) {
			throw new Exception("svcName is null!");
		}

		String xResultCode = null;
		try {
			if (StringUtils.isBlank(svcUrl)) {
				IDataInput input = DefaultInputPackager.getIntance().getDefault();
				String addr = GlobalCfg.getProperty("service.router.addr");
				logger("the addr is " + addr);
				logger("the svcName is " + svcName);
				IDataOutput output = ServiceFactory.call(addr, svcName, input, null, false, true);
				logger("the IDataOutput is " + output);
				if (output == null) {
					throw new Exception("call service " + svcName + " no dataouput returned");
				}
				xResultCode = output.getHead().getString("X_RESULTCODE");
				// A missing code (null) also fails, because only the exact string "0" passes.
				if (!"0".equals(xResultCode)) {
					throw new Exception(xResultCode + ":" + output.getHead().getString("X_RESULTINFO", "unknow error"));
				}
			} else {
				// The request carries only X_TRANS_CODE; for example, svcName "ABC" produces
				// {X_TRANS_CODE=["ABC"]}.
				String inparam = "{X_TRANS_CODE=[\"" + svcName + "\"]}";
				String outparam = Wade3ClientRequest.request(svcUrl, svcName, inparam, "GBK");

				// The WADE3 reply text is parsed into a list and then converted to a dataset, so
				// that the result code can be read from the first row.
				List list = Wade3DataTran.strToList(outparam);
				IDataset dataset = Wade3DataTran.wade3To4Dataset(list);

				xResultCode = dataset.getData(0).getString("X_RESULTCODE");
				if (!"0".equals(xResultCode)) {
					throw new Exception(xResultCode + ":" + dataset.getData(0).getString("X_RESULTINFO", "unknow error"));
				}
				System.out.println(dataset);
			}
		} catch (Exception e) {
			// Also wraps the exceptions thrown above, so a nonzero result code appears inside the
			// message, passed through getDbStrByLength with a 4000 limit.
			throw new Exception("call service " + svcName + " error, the error msg is :"
					+ Wade4ServiceCaller.getDbStrByLength(e.getMessage(), 4000));
		}

	}

	private void logger(String message) {
		AEEPlatform.getInstance().getLogger().info(message);
	}

}
