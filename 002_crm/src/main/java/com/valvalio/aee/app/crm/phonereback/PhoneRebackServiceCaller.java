/*
 * Calls a remote service for one phone-recycle record held as a string map and writes the outcome
 * back to TF_R_PHONE_RECYCLE by SERIAL_NUMBER. packageInput copies every map entry into the
 * request data. onSuccess and onError cast their ori argument to the same kind of map, add
 * X_RESULTINFO to it and use it as the bind values for the status update. A result code of "0"
 * sets STATE '4' and copies the row into TF_R_PHONE_RECYCLE_SUCC, while any other code, or an
 * error, sets STATE '3'. Database failures in both callbacks are logged and not rethrown.
 */
package com.valvalio.aee.app.crm.phonereback;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.common.annotation.cvsid.CVSID;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@CVSID("$Id: PhoneRebackServiceCaller.java 70134 2013-11-07 15:02:14Z devuser $")
public class PhoneRebackServiceCaller extends Wade4ServiceCaller {
	/**
	 * Both status statements bind :X_RESULTINFO and :SERIAL_NUMBER from the record map, so that
	 * map must carry SERIAL_NUMBER.
	 */
	private String updateErrorSQL = "UPDATE TF_R_PHONE_RECYCLE SET STATE = '3', X_RESULTINFO=:X_RESULTINFO, UPDATE_TIME = SYSDATE WHERE SERIAL_NUMBER = :SERIAL_NUMBER";
	/**
	 * Holds two statements joined by ';'. The INSERT copies only rows already in STATE '4', so it
	 * must run after the UPDATE or it finds nothing for this serial number.
	 */
	private String updateSuccessSQL = "UPDATE TF_R_PHONE_RECYCLE SET STATE = '4', UPDATE_TIME = SYSDATE, X_RESULTINFO=:X_RESULTINFO WHERE SERIAL_NUMBER =:SERIAL_NUMBER;INSERT INTO TF_R_PHONE_RECYCLE_SUCC (SELECT * FROM TF_R_PHONE_RECYCLE WHERE STATE = '4' AND SERIAL_NUMBER =:SERIAL_NUMBER)";
	private String eparchycode;

	@Override
	public IDataInput packageInput(Object object) throws Exception {
		IDataInput datainput = DefaultInputPackager.getIntance().getDefault();

		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) object;
		Set<String> set = map.keySet();

		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = map.get(key);
			datainput.getData().put(key, value);
		}

		log(">>>>>call svc head message: " + datainput.getHead());
		log(">>>>>call svc data message: " + datainput.getData());

		return datainput;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
		Dao dao = new Dao();
		String route = param.get(BizUtil.DB);
		Map<String, String> map = (Map<String, String>) ori;
		// Only the first row of the service output is read for the result code and text.
		String xResultInfo = out.getData().getData(0).getString("X_RESULTINFO");
		String xResultCode = out.getData().getData(0).getString("X_RESULTCODE");
		// This changes the caller's map in place and supplies the :X_RESULTINFO bind for whichever
		// statement runs.
		map.put("X_RESULTINFO", xResultInfo);
		try {
			// Only "0" selects the success path; a null or any other code is treated as failure.
			if ("0".equals(xResultCode)) {
				// updateSuccessSQL holds several statements separated by ';'
				StringTokenizer st = new StringTokenizer(updateSuccessSQL,
						";", false);
				// Tokens run in string order, UPDATE then INSERT, each with the same map and
				// route.
				while (st.hasMoreElements()) {
					String successSQL = st.nextToken();
					dao.doDatabaseUpdateByRoute(successSQL, map, route);
				}
			} else {
				dao.doDatabaseUpdateByRoute(updateErrorSQL, map, route);
			}
		} catch (Exception e) {
			// The failure is logged and not rethrown, so the caller is not told that the status
			// may not have been written.
			error(ExceptionUtils.getExceptionStack(e));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
		Dao dao = new Dao();
		String route = param.get(BizUtil.DB);
		Map<String, String> map = (Map<String, String>) ori;
		// The throwable's message, passed through getDbStrByLength with a limit of 1000, becomes
		// the error text stored with STATE '3'.
		map.put("X_RESULTINFO", Wade4ServiceCaller.getDbStrByLength(t.getMessage(), 1000));
		try {
			dao.doDatabaseUpdateByRoute(updateErrorSQL, map, route);
		} catch (Exception e) {
			e.printStackTrace();
			error(ExceptionUtils.getExceptionStack(e));
		}
	}

	/**
	 * 错误截取：取最后一个 "Caused by" 之后的内容，超长时保留末尾 length 个字节
	 */
	private String subMessage(String tempErrorInfo, int length) {
		if (null == tempErrorInfo || tempErrorInfo.trim().length() == 0) {
			tempErrorInfo = "unknow error";
		}
		if (-1 != tempErrorInfo.lastIndexOf("Caused by")) {
			tempErrorInfo = tempErrorInfo.substring(tempErrorInfo
					.lastIndexOf("Caused by"));
		}
		String finalErrorInfo = "";
		byte[] bytes = tempErrorInfo.getBytes();
		if (bytes.length <= length) {
			finalErrorInfo = tempErrorInfo;
		} else {
			byte[] newbytes = new byte[length];
			for (int i = length; i > 0; i--) {
				newbytes[length - i] = bytes[bytes.length - i];
			}
			finalErrorInfo = new String(newbytes);
		}
		return finalErrorInfo;
	}

}
