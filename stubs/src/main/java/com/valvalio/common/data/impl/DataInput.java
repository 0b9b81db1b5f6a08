// Stand-in for the service framework's request implementation: an empty head and data to fill.
package com.valvalio.common.data.impl;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;

public class DataInput implements IDataInput {

	private final IData head = new DataMap();

	private final IData data = new DataMap();

	public IData getHead() {
		return head;
	}

	public IData getData() {
		return data;
	}

	public String toString() {
		return "{\"HEAD\":" + head + ",\"DATA\":" + data + "}";
	}
}
