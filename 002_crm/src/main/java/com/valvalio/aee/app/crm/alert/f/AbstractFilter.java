/*
 * Base class for filters: subclasses decide for each instance whether it is processed, and the
 * start and end hooks do nothing by default.
 */
package com.valvalio.aee.app.crm.alert.f;

import com.valvalio.aee.etl.job.IBusinessObject;

/**
 * Filter,被读取出来的实例不需要被定时作业处理之前的过滤
 */
public abstract class AbstractFilter implements IFilter
{
	/**
	 * 进行过滤，判断当前实例是否需要处理
	 */
	public abstract boolean filter(IBusinessObject bo);

	public void onEnd() throws Exception
	{
	}

	public void onStart() throws Exception
	{
	}
}
