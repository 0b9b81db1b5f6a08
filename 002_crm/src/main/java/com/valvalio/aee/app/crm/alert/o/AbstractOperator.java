/*
 * Gives operators empty onStart and onEnd hooks, so subclasses need only implement match.
 */
package com.valvalio.aee.app.crm.alert.o;

import com.valvalio.aee.etl.job.IBusinessObject;

public  abstract class AbstractOperator  implements IOperator {
	public void onStart() throws Exception{};
	public void onEnd() throws Exception{};
	public abstract boolean match(IBusinessObject bo);
}
