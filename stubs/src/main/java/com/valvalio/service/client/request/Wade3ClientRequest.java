// Stand-in for the service framework's old-protocol (WADE3) client. The remote end is a server we
// lack, so the call is answered in-process in the WADE3 text form that Wade3DataTran reads:
// column-wise {"KEY":["value",...],...}. Without a url it fails as an unreachable server would.
package com.valvalio.service.client.request;

import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;

import org.apache.log4j.Logger;

public final class Wade3ClientRequest {

	private static final Logger LOG = Logger.getLogger(Wade3ClientRequest.class);

	private Wade3ClientRequest() {
	}

	/**
	 * Sends inparam (a column-wise map text such as {X_TRANS_CODE=["name"]}) to svcName at url and
	 * returns the answer text: the request's columns plus X_RESULTCODE ["0"] and X_RESULTINFO ["ok"].
	 * The charset is not used in-process.
	 */
	public static String request(String url, String svcName, String inparam, String charset) throws Exception {
		if (url == null || url.trim().length() == 0) {
			throw new Exception("can not reach the WADE3 service " + svcName + ": no url");
		}
		LOG.info("call WADE3 service " + svcName + " at " + url + ", request: " + inparam);
		DataMap answer = new DataMap(inparam);
		answer.put("X_RESULTCODE", column("0"));
		answer.put("X_RESULTINFO", column("ok"));
		return answer.toString();
	}

	private static DatasetList column(String value) {
		DatasetList l = new DatasetList();
		l.add(value);
		return l;
	}
}
