/*
 * Converts one flat string map, typically a batch record, into the string map passed on as request
 * parameters.
 */
package com.valvalio.aee.app.crm.transclass;

import java.util.Map;

public interface IDataTrans {
	public Map<String,String> trans(Map<String,String> m);
}
