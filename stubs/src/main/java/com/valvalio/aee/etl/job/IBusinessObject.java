// Stand-in for the AEE ETL framework's business object, the unit that the alert jobs move.
package com.valvalio.aee.etl.job;

public interface IBusinessObject {

	/** The kind of the object. */
	String getType();
}
