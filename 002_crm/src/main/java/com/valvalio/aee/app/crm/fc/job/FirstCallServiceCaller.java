/*
 * Sends one first-call record as a service request and records the outcome in
 * TP_F_USER_FIRSTCALLTIME, matched by serial number in the database named by the inherited param
 * map. packageInput copies the whole record into a default input. onSuccess builds a description
 * from the first output row, sets the row to state '3', then copies it to the history table and
 * deletes it. Any exception in onSuccess goes to onError, which sets the row to state '2' with the
 * error message.
 */
package com.valvalio.aee.app.crm.fc.job;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.app.crm.mwci.Wade4ServiceCaller;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;

import java.util.HashMap;
import java.util.Map;

/**
 * AEE服务调用器，作用：调用服务进行首次通信
 */
public class FirstCallServiceCaller extends Wade4ServiceCaller {
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvalio.aee.core.IInputPackager#packageInput(java.lang.Object)
	 */
	@Override
	public IDataInput packageInput(Object object) throws Exception {
		Map<String, String> firstCallInfo = (Map<String, String>) object;

		 // Every record entry becomes a data field, so the SERIAL_NUMBER the callbacks read back
		 // from the input is the record's own value.
		 IDataInput datainput = DefaultInputPackager.getIntance().getDefault();
		datainput.getData().putAll(firstCallInfo);


		return datainput;
	}

	@Override
	public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
		log("enter FirstCallServiceCaller.onSuccess , IDataInput : "+in+" , IDataOutput : "+out);
		try {
			// Only the first output row is read. If reading it or the updates below throw, the
			// row is marked as failed through onError.
			String exec_code = out.getData().getData(0).getString("V_RESULTCODE");		//执行状态码
			String exec_desc = out.getData().getData(0).getString("V_RESULTERRINFO");	//执行描述信息
			log("FirstCallServiceCaller end , V_RESULTCODE : "+exec_code+" , V_RESULTERRINFO : "+exec_desc);
			String firstcall_type = out.getData().getData(0).getString("FIRSTCALL_TYPE");	//出账贴息时
			if( firstcall_type != null && firstcall_type.length()>1 ){
				log("FIRSTCALL_TYPE : "+firstcall_type);
			}
			
			// For example code 0, message ok and no type give
			// exec_code[0],exec_desc[ok],FIRSTCALL_TYPE[null], since a null string concatenates as
			// null.
			String deal_desc = "exec_code["+exec_code;
			deal_desc += "],exec_desc["+exec_desc;
			deal_desc += "],FIRSTCALL_TYPE["+firstcall_type;
			deal_desc += "]";
			String db = param.get(BizUtil.DB);
			Dao dao = new Dao();
			Map<String,String> parammap = new HashMap();
			IData paramData = in.getData();
			parammap.put("SERIAL_NUMBER", paramData.getString("SERIAL_NUMBER"));
			parammap.put("DEAL_DESC", deal_desc);
			log("FirstCallServiceCaller.onSuccess , db : "+db+" , parammap : "+parammap+" , deal_desc : "+deal_desc);
			String updateFinishStateSQL = "UPDATE TP_F_USER_FIRSTCALLTIME SET DEAL_DATE = SYSDATE, STATE = '3',DEAL_DESC=:DEAL_DESC WHERE SERIAL_NUMBER = :SERIAL_NUMBER";
			// The second string holds an INSERT ... SELECT followed by a DELETE, separated by a
			// semicolon and both keyed on SERIAL_NUMBER, so every live row for the number moves to
			// history.
			String transeHisSQL = "INSERT INTO TP_FH_USER_FIRSTCALLTIME(SERIAL_NUMBER,USER_ID,START_DATE,START_TIME,OPEN_DATE,FILE_NO,RSRV_STR1,RSRV_STR2,RSRV_STR3,STATE,DEAL_DESC,DEAL_DATE)" +
								" SELECT SERIAL_NUMBER,USER_ID,START_DATE,START_TIME,OPEN_DATE,FILE_NO,RSRV_STR1,RSRV_STR2,RSRV_STR3,STATE,DEAL_DESC,DEAL_DATE FROM TP_F_USER_FIRSTCALLTIME WHERE SERIAL_NUMBER=:SERIAL_NUMBER" +
								";DELETE FROM TP_F_USER_FIRSTCALLTIME WHERE SERIAL_NUMBER = :SERIAL_NUMBER";
			// The state update runs before the copy so that the history row carries STATE '3', the
			// new DEAL_DESC and the update time.
			dao.doDatabaseUpdateByRoute(updateFinishStateSQL, parammap, db);
			dao.doDatabaseUpdateByRoute(transeHisSQL, parammap, db);
		} catch (Exception e) {
			e.printStackTrace();
			onError(ori, in, out, e);
		}
	}

	@Override
	public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
		log("enter FirstCallServiceCaller.onError , IDataInput : "+in+" , IDataOutput : "+out);
		try {
			String db = param.get(BizUtil.DB);
			Dao dao = new Dao();
			Map<String,String> parammap = new HashMap();
			IData paramData = in.getData();
			parammap.put("SERIAL_NUMBER", paramData.getString("SERIAL_NUMBER"));
			// DEAL_DESC is set only when a throwable is given, and then comes from its message
			// passed to getDbStrByLength with a limit of 1000.
			if( t != null ){
				log("SERIAL_NUMBER : "+paramData.getString("SERIAL_NUMBER")+" , error message : "+t.getMessage());
				String deal_desc = getDbStrByLength(t.getMessage(),1000);
				parammap.put("DEAL_DESC", deal_desc);
			}
			log("FirstCallServiceCaller.onSuccess , db : "+db+" , parammap : "+parammap);
			String updateExceptionStateSQL ="UPDATE TP_F_USER_FIRSTCALLTIME SET DEAL_DATE = SYSDATE, STATE = '2', DEAL_DESC = :DEAL_DESC WHERE SERIAL_NUMBER = :SERIAL_NUMBER";
			dao.doDatabaseUpdateByRoute(updateExceptionStateSQL, parammap, db);
		} catch (Exception e) {
			// A failing update is only printed, so the row keeps its previous state.
			e.printStackTrace();
		}
	}

	@Override
	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
