/*
 * Base class for extractors: subclasses supply hasNext and next to walk the monitored instances,
 * while finish and the start and end hooks do nothing by default.
 */
package com.valvalio.aee.app.crm.alert.e;

import com.valvalio.aee.etl.job.IBusinessObject;

/**
 * Extract,从数据源中读取被定时作业监控到的实例
 */
public abstract class AbstractExtractor implements IExtractor
{
	/**
	 * 判断是否有未读取的实例
	 */
	public abstract boolean hasNext();

	/**
	 * 读取一个实例
	 */
	public abstract IBusinessObject next();

	/**
	 * 当读取实例结束之后会调用该方法
	 */
	public void finish(IBusinessObject bo)
	{

	}

	public void onEnd() throws Exception
	{

	}

	public void onStart() throws Exception
	{

	}

}
