/*
 * Declares a lookup that fetches data for a business object and merges it through trans, between
 * start and end hooks.
 */
package com.valvalio.aee.app.crm.alert.q;

import com.valvalio.aee.etl.job.IBusinessObject;

public interface IQuery {
	
	public void onStart() throws Exception;

	public IBusinessObject get(IBusinessObject bo);
	

	public IBusinessObject trans(IBusinessObject resultBo, IBusinessObject orgBo);

	public void onEnd() throws Exception;
	
}
