package com.valvalio.aee.app.mwci;

import com.valvalio.aee.platform.AEEPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * 调用服务的抽象类
 */
public abstract class AbstractServiceCaller {
	protected Map<String,String> param = new HashMap<String,String>();
	/**
	 * 调用服务
	 * @param svcUri 服务地址信息
	 * @param arg 服务可能要求的参数
	 */
	public abstract void callService(String svcUri,Object arg);
	/**
	 * 日志
	 * @param message
	 */
	public void log(String message) {
		AEEPlatform.getInstance().getLogger().info(message);
	}
	/**
	 * 错误
	 * @param message
	 */
	public void error(String message) {
		AEEPlatform.getInstance().getLogger().error(message);
	}
	/**
	 * Merges into the existing entries instead of replacing them. Null is ignored, and incoming
	 * keys overwrite matching ones.
	 */
	public void setAllParam(Map<String,String> params) {
		if(params != null) 
		{
			param.putAll(params);
		}
	}
}
