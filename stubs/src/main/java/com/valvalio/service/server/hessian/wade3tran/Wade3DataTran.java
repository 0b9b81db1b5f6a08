// Stand-in for the service framework's WADE3 data translation: the WADE3 text is column-wise,
// {"KEY":["row0","row1"],...} (or a list of such maps), and becomes a data set of rows.
package com.valvalio.service.server.hessian.wade3tran;

import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;

import java.util.List;
import java.util.Map;

public final class Wade3DataTran {

	private Wade3DataTran() {
	}

	/** Parses WADE3 text: a list text as it is, a single map text as a list of that one map. */
	@SuppressWarnings("rawtypes")
	public static List strToList(String text) {
		if (text != null && text.trim().startsWith("{")) {
			DatasetList l = new DatasetList();
			l.add(new DataMap(text));
			return l;
		}
		return new DatasetList(text);
	}

	/**
	 * Turns each column-wise map of the list into rows: row i holds value i of every column (a
	 * column shorter than the longest gives no value there; a plain value goes to every row).
	 */
	@SuppressWarnings("rawtypes")
	public static IDataset wade3To4Dataset(List list) {
		DatasetList rows = new DatasetList();
		for (Object o : list) {
			if (!(o instanceof Map)) {
				continue;
			}
			Map<?, ?> columns = (Map<?, ?>) o;
			int n = 0;
			for (Object v : columns.values()) {
				n = Math.max(n, v instanceof List ? ((List) v).size() : 1);
			}
			for (int i = 0; i < n; i++) {
				DataMap row = new DataMap();
				for (Map.Entry<?, ?> e : columns.entrySet()) {
					Object v = e.getValue();
					if (v instanceof List) {
						List c = (List) v;
						if (i < c.size()) {
							row.put(String.valueOf(e.getKey()), c.get(i));
						}
					} else {
						row.put(String.valueOf(e.getKey()), v);
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
