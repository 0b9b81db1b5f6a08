/*
 * Base class for conditions: subclasses decide ready, and the start and end hooks do nothing by
 * default.
 */
package com.valvalio.aee.app.crm.alert.c;

public abstract class AbstractCondition implements ICondition
{
	public abstract boolean ready();

	public void onStart() throws Exception
	{

	}

	public void onEnd() throws Exception
	{

	}

}
