/*
 * Declares a per-record yes/no test on a business object, with start and end hooks.
 */
package com.valvalio.aee.app.crm.alert.o;

import com.valvalio.aee.etl.job.IBusinessObject;

public interface IOperator {
	
	public void onStart() throws Exception;
	
	public boolean match(IBusinessObject bo);
	
	public void onEnd() throws Exception;

}
