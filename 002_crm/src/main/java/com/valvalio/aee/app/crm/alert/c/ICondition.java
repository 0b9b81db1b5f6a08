package com.valvalio.aee.app.crm.alert.c;

/**
 * 定时作业触发条件判断，数据库为空或者不为空触发
 */
public interface ICondition
{
	/**
	 * The condition is ok,return true,other return false
	 */
	public boolean ready();

	public void onEnd() throws Exception;

	/**
	 * DBCondition validates its settings and builds its SQL here, so its ready() depends on this.
	 */
	public void onStart() throws Exception;
}
