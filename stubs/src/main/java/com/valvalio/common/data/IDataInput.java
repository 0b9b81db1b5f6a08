// Stand-in for the service framework's request: a head (caller, route) and a data row.
package com.valvalio.common.data;

public interface IDataInput {

	IData getHead();

	IData getData();
}
