// Stand-in for the AEE ETL framework's record: a business object backed by a map of column names
// to values.
package com.valvalio.aee.etl.o;

import com.valvalio.aee.etl.job.IBusinessObject;

import java.util.HashMap;

public class MapRecord extends HashMap<String, String> implements IBusinessObject {

	private static final long serialVersionUID = 1L;

	/** The runtime class name. */
	public String getType() {
		return getClass().getName();
	}
}
