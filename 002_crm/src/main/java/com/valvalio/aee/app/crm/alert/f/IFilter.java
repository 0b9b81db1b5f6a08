/*
 * Contract for deciding, for each instance, whether it needs processing, with hooks that run
 * before and after filtering.
 */
package com.valvalio.aee.app.crm.alert.f;

import com.valvalio.aee.etl.job.IBusinessObject;

/**
 * Filter,被读取出来的实例不需要被定时作业处理之前的过滤
 */
public interface IFilter
{
	/**
	 * 进行过滤，判断当前实例是否需要处理
	 */
	public boolean filter(IBusinessObject bo);

	public void onEnd() throws Exception;

	public void onStart() throws Exception;
}
