/*
 * Contract for reading monitored instances one at a time, with a finish callback after each one
 * and hooks that run before and after the reading.
 */
package com.valvalio.aee.app.crm.alert.e;

import com.valvalio.aee.etl.job.IBusinessObject;

/**
 * Extract,从数据源中读取被定时作业监控到的实例
 */
public interface IExtractor
{
	/**
	 * 判断是否有未读取的实例
	 */
	public boolean hasNext();

	/**
	 * 读取一个实例
	 */
	public IBusinessObject next();

	/**
	 * 当读取实例结束之后会调用该方法
	 */
	public void finish(IBusinessObject bo);

	public void onEnd() throws Exception;

	public void onStart() throws Exception;
}
