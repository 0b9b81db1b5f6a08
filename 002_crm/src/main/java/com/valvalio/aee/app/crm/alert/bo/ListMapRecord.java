/*
 * A list of string-to-string maps that can be passed around as a business object, reporting its
 * runtime class name as its type.
 */
package com.valvalio.aee.app.crm.alert.bo;

import com.valvalio.aee.etl.job.IBusinessObject;

import java.util.ArrayList;
import java.util.Map;

public class ListMapRecord extends ArrayList<Map<String,String>> implements IBusinessObject
{

	private static final long serialVersionUID = 3150626618371009474L;

	@Override
	public String getType() {
		return this.getClass().getName();
	}

}
