// Stand-in for the service framework's data set: a list of rows (IData).
package com.valvalio.common.data;

import java.util.List;

public interface IDataset extends List<Object> {

	/** The row at index. */
	IData getData(int index);
}
