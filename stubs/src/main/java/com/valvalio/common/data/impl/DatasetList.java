// Stand-in for the service framework's data set implementation; its text form is the list
// text of DataMap: [{"K":"v"},...].
package com.valvalio.common.data.impl;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

import java.util.ArrayList;

public class DatasetList extends ArrayList<Object> implements IDataset {

	private static final long serialVersionUID = 1L;

	public DatasetList() {
	}

	/** Parses the text that toString() gives; blank text gives an empty list. */
	public DatasetList(String text) {
		if (text != null && text.trim().length() > 0) {
			Object v = DataMap.parse(text);
			if (!(v instanceof DatasetList)) {
				throw new IllegalArgumentException("not a list text: " + text);
			}
			addAll((DatasetList) v);
		}
	}

	public IData getData(int index) {
		return (IData) get(index);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		DataMap.write(sb, this);
		return sb.toString();
	}
}
