/*
 * Holds one configuration entry. String settings start empty and int settings start at zero,
 * except the two ids, which start null. The raw param string is kept as given and is also parsed
 * into paramMap, a key-value map that callers read through getParamMap.
 */
package com.valvalio.aee.app.mwci;

import com.valvalio.aee.common.stringobject.StringMapConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * MWC配置项
 *
 */
public class MWCConfItem {
	private String workId;
	private String groupId;
	private String selectSQL = "";
	private String updateSQL = "";
	private String database = "";
	private String sleepStrategy = "";
	private int queueLength = 0;
	private int queueWeight = 0;
	private String serviceURI = "";
	private String serviceCallClass = "";
	private String param = "";
	/**
	 * Only setParam fills this map. getParamMap returns this same live map rather than a copy, so
	 * any change a caller makes to it shows here.
	 */
	private Map<String,String> paramMap = new HashMap<String,String>();
	
	public String getWorkId() {
		return workId;
	}
	public void setWorkId(String workId) {
		this.workId = workId;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getSelectSQL() {
		return selectSQL;
	}
	public void setSelectSQL(String selectSQL) {
		this.selectSQL = selectSQL;
	}
	public String getUpdateSQL() {
		return updateSQL;
	}
	public void setUpdateSQL(String updateSQL) {
		this.updateSQL = updateSQL;
	}
	public String getDatabase() {
		return database;
	}
	public void setDatabase(String database) {
		this.database = database;
	}
	public String getSleepStrategy() {
		return sleepStrategy;
	}
	public void setSleepStrategy(String sleepStrategy) {
		this.sleepStrategy = sleepStrategy;
	}
	public int getQueueLength() {
		return queueLength;
	}
	public void setQueueLength(int queueLength) {
		this.queueLength = queueLength;
	}
	public int getQueueWeight() {
		return queueWeight;
	}
	public void setQueueWeight(int queueWeight) {
		this.queueWeight = queueWeight;
	}
	public String getServiceURI() {
		return serviceURI;
	}
	public void setServiceURI(String serviceURI) {
		this.serviceURI = serviceURI;
	}
	public String getServiceCallClass() {
		return serviceCallClass;
	}
	public void setServiceCallClass(String serviceCallClass) {
		this.serviceCallClass = serviceCallClass;
	}
	public String getParam() {
		return param;
	}
	/**
	 * A null param, or one the converter returns null for, still replaces param but leaves
	 * paramMap with its earlier entries. A parsed result clears the map and then fills it, so keys
	 * from an earlier param are dropped rather than merged.
	 */
	public void setParam(String param) {
		this.param = param;
		if(param != null)
		{
			Map<String,String> parsed = new StringMapConverter().wrapFromString(this.param);
			
			if(parsed != null)
			{
				this.paramMap.clear();
				this.paramMap.putAll(parsed);
			}
		}
	}
	
	public Map<String, String> getParamMap() {
		return paramMap;
	}
	
}
