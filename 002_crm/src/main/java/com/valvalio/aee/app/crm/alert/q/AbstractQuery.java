/*
 * Supplies empty onStart and onEnd hooks, so subclasses implement only get and trans.
 */
package com.valvalio.aee.app.crm.alert.q;

public abstract class AbstractQuery implements IQuery {
	
	public void onStart() throws Exception{
		
	}
	
	public void onEnd() throws Exception{
		
	}

}
