/*
 * Service caller for charge-remind rows: it wraps a row map into the default input and logs the
 * input and output on success or error. callService first runs a check update through Dao on the
 * route from param. It delegates to the inherited call only when that update reports zero affected
 * rows. Exceptions from the check or the call are logged and not rethrown.
 */
package com.valvalio.aee.app.crm.cr.job;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;

import java.util.Map;

public class ChargeRemindDealServiceCaller extends Wade4ServiceCaller {

	@Override
	public IDataInput packageInput(Object object) throws Exception {
		
		// The object must be a Map<String, String>; any other type causes a ClassCastException
		// here.
		Map<String, String> userChargerInfo = (Map<String, String>) object;
		IDataInput datainput = DefaultInputPackager.getIntance().getDefault();
		// Every field of the row is added on top of the default input data.
		datainput.getData().putAll(userChargerInfo);

		return datainput;
	}

	@Override
	public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
		log("success-----------DataInput : " + in);
		log("success-----------DataOutput : " + out);
	}

	@Override
	public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
		log("error-----------DataInput : " + in);
		log("error-----------DataOutput : " + out);
		if (t != null) {
			t.printStackTrace();
		}
	}

	@Override
	public void callService(String svcUri, Object o) {
		
		
		Dao dao = new Dao();
		String checkDealSQL = "";
		
		try{
			// The route comes from the inherited param map under BizUtil.DB, and the row map
			// supplies the bind values.
			int checkResult = dao.doDatabaseUpdateByRoute(checkDealSQL, (Map<String, String>)o, param.get(BizUtil.DB));
			log("checkResult-----------checkResult : " + checkResult);
			// A nonzero count means the check matched rows, and the service is not called for this
			// row.
			if(checkResult==0){
				super.callService(svcUri, o);
			}
		} catch (Exception e) {
			// The stack is written both as an error and as an info line.
			error(ExceptionUtils.getExceptionStack(e));
			log("error-----------error message : " + ExceptionUtils.getExceptionStack(e));
		}
	}

	@Override
	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
