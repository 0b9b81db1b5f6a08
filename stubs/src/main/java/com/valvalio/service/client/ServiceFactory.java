// Stand-in for the service framework's client of the remote CRM service router. The router is a
// server we lack, so the call is answered in-process: without a router address it fails as an
// unreachable router would; otherwise it logs the call and answers success with the request's
// data plus a new ORDER_ID.
package com.valvalio.service.client;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;

import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicLong;

public final class ServiceFactory {

	private static final Logger LOG = Logger.getLogger(ServiceFactory.class);

	private static final AtomicLong ORDER_IDS = new AtomicLong(System.currentTimeMillis());

	private ServiceFactory() {
	}

	/** Calls svcName through the router at addr; the last three arguments are not used here. */
	public static IDataOutput call(String addr, String svcName, IDataInput input, Object options,
			boolean flag1, boolean flag2) throws Exception {
		if (addr == null || addr.trim().length() == 0) {
			throw new Exception("can not reach the service router for " + svcName
					+ ": no router address (service.router.addr)");
		}
		LOG.info("call service " + svcName + " at " + addr + ", request: " + input);
		DataMap row = new DataMap();
		if (input != null && input.getData() != null) {
			row.putAll(input.getData());
		}
		row.put("ORDER_ID", String.valueOf(ORDER_IDS.incrementAndGet()));
		Output out = new Output();
		out.head.put("X_RESULTCODE", "0");
		out.head.put("X_RESULTINFO", "ok");
		out.data.add(row);
		return out;
	}

	/** Calls svcName through the router configured as service.router.addr in global.cfg. */
	public static IDataOutput call(String svcName, IDataInput input, Object options) throws Exception {
		return call(GlobalCfg.getProperty("service.router.addr"), svcName, input, options, false, true);
	}

	private static class Output implements IDataOutput {
		private final IData head = new DataMap();

		private final IDataset data = new DatasetList();

		public IData getHead() {
			return head;
		}

		public IDataset getData() {
			return data;
		}

		public String toString() {
			return "{\"HEAD\":" + head + ",\"DATA\":" + data + "}";
		}
	}
}
