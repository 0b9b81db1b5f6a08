/*
 * Drives the finish step for one TF_B_TRADE row, passed in as a map of its columns. callService
 * marks the row SUBSCRIBE_STATE 'N' on the database named by the DB parameter, then hands on to
 * the parent call. packageInput turns the same kind of map into the service request. onError marks
 * the row '6' and writes an error log. The map's TRADE_ID, ACCEPT_MONTH and CANCEL_TAG entries are
 * the bind values for each update.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;

import java.util.Map;

public class TradeFinishServiceCaller extends OrderServiceCaller {


    @Override
    public IDataInput packageInput(Object object) throws Exception {

        Map trade = (Map) object;
        Object oTradeId = trade.get("TRADE_ID");
        Object ostaffId = trade.get("TRADE_STAFF_ID");
        Object oDepartId = trade.get("TRADE_DEPART_ID");
        Object oCityCode = trade.get("TRADE_CITY_CODE");
        Object oTEparchyCode = trade.get("TRADE_EPARCHY_CODE");
        Object oEparchyCode = trade.get("EPARCHY_CODE");
        Object oAcceptMonth = trade.get("ACCEPT_MONTH");
        Object oCancelTag = trade.get("CANCEL_TAG");
        String stradeId = "";
        String sstaffId = "";
        String sDepartId = "";
        String sCityCode = "";
        String sTEparchyCode = "";
        String sUserEparchyCode = "";
        String sAcceptMonth = "";
        String sTradeTypeCode = "";
        String sCancelTag = "";

        // TRADE_ID is checked first so that later messages can name the trade. Each of the five
        // other required columns throws when it is absent.
        if (null == oTradeId) {
            throw new Exception("TRADE_ID in TF_B_TRADE missed");
        }
        stradeId = (String) oTradeId;
        if (null == ostaffId) {
            throw new Exception("The col TRADE_STAFF_ID of the record in TF_B_TRADE Where Trade_id"
                    + " = " + stradeId + " is null value");
        }
        if (null == oDepartId) {
            throw new Exception("The col TRADE_DEPART_ID of the record in TF_B_TRADE Where Trade_id"
                    + " = " + stradeId + " is null value");
        }
        if (null == oCityCode) {
            throw new Exception("The col TRADE_CITY_CODE of the record in TF_B_TRADE Where Trade_id"
                    + " = " + stradeId + " is null value");
        }
        if (null == oTEparchyCode) {
            throw new Exception("The col TRADE_EPARCHY_CODE of the record in TF_B_TRADE Where Trade_id"
                    + " = " + stradeId + " is null value");
        }
        if (null == oEparchyCode) {
            throw new Exception("The col EPARCHY_CODE of the record in TF_B_TRADE Where Trade_id"
                    + " = " + stradeId + " is null value");
        }

        sstaffId = (String) ostaffId;
        sDepartId = (String) oDepartId;
        sCityCode = (String) oCityCode;
        sUserEparchyCode = (String) oEparchyCode;
        sTEparchyCode = (String) oTEparchyCode;

        // ACCEPT_MONTH and CANCEL_TAG are not null-checked and may pass through as null.
        // Every cast here needs a String value, or a ClassCastException is thrown.
        sAcceptMonth = (String) oAcceptMonth;
        sCancelTag = (String) oCancelTag;

        // The trade's eparchy code fills the trade, login and staff eparchy head keys, while the
        // head routing key takes the row's EPARCHY_CODE.
        IDataInput datainput = new DataInput();
        datainput.getHead().put("TRADE_STAFF_ID", sstaffId);
        datainput.getHead().put("TRADE_CITY_CODE", sCityCode);
        datainput.getHead().put("TRADE_DEPART_ID", sDepartId);
        datainput.getHead().put("TRADE_EPARCHY_CODE", sTEparchyCode);
        datainput.getHead().put("ROUTE_EPARCHY_CODE", sUserEparchyCode);
        datainput.getHead().put("LOGIN_EPARCHY_CODE", sTEparchyCode);
        datainput.getHead().put("STAFF_EPARCHY_CODE", sTEparchyCode);
        String sRouteEparchyCode = sUserEparchyCode;
        // For the CRMG database only the data routing code changes. For example, EPARCHY_CODE A1
        // on CRMG gives head route A1 and data route BizUtil.DB_ROUTE_CRMG; on any other database
        // both are A1.
        if (BizUtil.DB_CRMG.equals(this.param.get(BizUtil.DB))){
            sRouteEparchyCode = BizUtil.DB_ROUTE_CRMG;
        }

        datainput.getData().put("USER_EPARCHY_CODE", sUserEparchyCode);
        datainput.getData().put("ROUTE_EPARCHY_CODE", sRouteEparchyCode);
        datainput.getData().put("TRADE_ID", stradeId);
        datainput.getData().put("ACCEPT_MONTH", sAcceptMonth);
        // TRADE_TYPE_CODE is never read from the map and is always sent as an empty string.
        datainput.getData().put("TRADE_TYPE_CODE", sTradeTypeCode);
        datainput.getData().put("CANCEL_TAG", sCancelTag);

        return datainput;
    }

    @Override
    public void callService(String svcUri, Object o) {
        // The state update runs before the parent call. If it fails, the error is only logged and
        // the service is still called.
        Dao dao = new Dao();
        String loadingSQL = "UPDATE TF_B_TRADE SET SUBSCRIBE_STATE = 'N' "
                + "WHERE TRADE_ID = :TRADE_ID " + "AND ACCEPT_MONTH = :ACCEPT_MONTH "
                + "AND CANCEL_TAG = :CANCEL_TAG";
        try {
            dao.doDatabaseUpdateByRoute(loadingSQL, (Map) o, this.param.get(BizUtil.DB));
        } catch (Exception e) {
            this.error(ExceptionUtils.getExceptionStack(e));
        }
        super.callService(svcUri, o);
    }

    @Override
    public void onError(Object ori, IDataInput in, IDataOutput out, Throwable t) {
        // ori is cast to a String map whose TRADE_ID, ACCEPT_MONTH and CANCEL_TAG bind the update.
        // It then gains RESULT_INFO, the throwable's message, and ERR_DESC before being logged.
        Map<String, String> map = (Map<String, String>) ori;
        try {
            this.log(" >>>>>>>>>>>> trade finish error : " + map.toString());
            String errorSQL = "UPDATE TF_B_TRADE SET SUBSCRIBE_STATE = '6' "
                    + "WHERE TRADE_ID = :TRADE_ID " + "AND ACCEPT_MONTH = :ACCEPT_MONTH "
                    + "AND CANCEL_TAG = :CANCEL_TAG";
            Dao dao = new Dao();
            dao.doDatabaseUpdateByRoute(errorSQL, map, this.param.get(BizUtil.DB));
            map.put("RESULT_INFO", t.getMessage());
            map.put("ERR_DESC", BizUtil.ERROR_FINISH);
            // The update and the error log share one try block, so a failed update skips the log
            // entry. The failure is reported together with the request text.
            this.addErrorLog(map);
        } catch (Exception e) {
            this.error(ExceptionUtils.getExceptionStack(e) + "==="
                    + in.toString());
        }
    }
}
