/*
 * Contract each file type registered in FileTypes implements for parsing content.
 */
package com.valvalio.aee.app.crm.common.filedispatch;

import java.util.Map;

public interface IFileDispatch{
	
	/**
	 * 文件内容转MAP处理
	 */
	public Map<String,String> strToMap(String content);
	
}
