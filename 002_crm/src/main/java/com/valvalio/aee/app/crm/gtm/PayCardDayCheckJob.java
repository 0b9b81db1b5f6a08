/*
 * Audits daily value-card charge records in TF_B_PAYCARD_CHECK_CHV. Execute repeatedly takes up to
 * 100 rows dated yesterday's day of the month, with DEAL_TAG '1' and COMP_STATE '0', from this
 * job's MOD(COMPARA_ID, 3) shard, and calls the charge audit service once per row. Before each
 * call the row data is packaged into the job session. dealException reads that row back and marks
 * it with DEAL_TAG '5' and a trimmed error text, so later selections skip it. Any failed call ends
 * execute with an exception.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.client.ServiceFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class PayCardDayCheckJob extends Job {

    /** 数据库名称 */
    private String database;

    /** 批量处理数据量 */
    private static final int SELECT_SIZE = 100;

    /**
     * Spliced into the SQL as text, so it has to be a bare integer; with non-negative COMPARA_ID
     * values only 0, 1 or 2 select anything.
     */
    private String model;

    /**
     * The only normal exit is an empty query result; any failed service call aborts the run. On 1
     * January the DAYS filter matches 31, the day of yesterday.
     */
    public void execute(IJobSession session) throws Exception {

        // ----------------------------把每个job不同的内容定义----------------
        // 待处理的SQL
        String sql =

        "SELECT TO_CHAR(COMPARA_ID) COMPARA_ID, "
                + "FILE_NAME, "
                + "ACCOUNT_NUMBER, "
                + "VALUECARD_ID AS VALUE_CARD_NO, "
                + "TO_CHAR(ACTIVE_DAYS) ACTIVE_DAYS, "
                + "VC_OPER_DATE, "
                + "BATCH_ID, "
                + "TO_CHAR(CARD_FEE) CARD_FEE, "
                + "TO_CHAR(FEE_START, 'dd-mm-yyyy hh24:mi:ss') FEE_START, "
                + "TO_CHAR(FEE_STOP, 'dd-mm-yyyy hh24:mi:ss') FEE_STOP, "
                + "HOT_CARD_FLAG, MSISDN, CALL_NUMBER, ROW_SEQUENCE, "
                + "TO_CHAR(TRADE_TIME, 'dd-mm-yyyy hh24:mi:ss') TRADE_TIME, "
                + "TO_CHAR(DAYS) DAYS, TRADE_TYPE, TO_CHAR(USER_ID) USER_ID, "
                + "CARD_STATE, COMP_STATE, "
                + "TO_CHAR(COMP_DATE, 'dd-mm-yyyy hh24:mi:ss') COMP_DATE, "
                + "DEAL_TAG, "
                + "TO_CHAR(DONE_DATE, 'dd-mm-yyyy hh24:mi:ss') DONE_DATE, "
                + "RSRV_STR1, RSRV_STR2, "
                + "TO_CHAR(RSRV_DATE1, 'dd-mm-yyyy hh24:mi:ss') RSRV_DATE1, "
                + "TO_CHAR(RSRV_DATE2, 'dd-mm-yyyy hh24:mi:ss') RSRV_DATE2, "
                + "TO_CHAR(RSRV_NUM1) RSRV_NUM1, "
                + "TO_CHAR(RSRV_NUM2) RSRV_NUM2, ROWID "
                + "FROM TF_B_PAYCARD_CHECK_CHV T "
                + "WHERE 1=1  "
                + "AND T.DAYS = TO_CHAR(SYSDATE-1,'dd') "
                + "AND T.DEAL_TAG = '1' AND T.COMP_STATE = '0'";

        // 服务名称
        String svcName = "RM.ValueCardActivateSvc.allCardsChargeAudithADay";

        // ---------------------------end--------------------------------

        // 创建SQL执行对象
        boolean flag = true;// 表数据已被fecth完毕标识
        Dao dao = new Dao();

        // The same filter is rerun each pass, e.g. model 0 gives select a.* from (<sql> AND
        // MOD(COMPARA_ID, 3) = 0) a where rownum <= 100. New rows appear only once earlier ones
        // stop matching.
        while (flag) {// 直到待处理数据为空，执行流程才结束

            // 1.从数据库获取一批数据(按 model 取模分片)
            String selectSQL =
            "select a.* from ("
                    + (new StringBuilder())
                            .append(sql)
                            .append(" AND MOD(COMPARA_ID, 3) = ").append(model)
                            .append(") a where rownum <= ").append(SELECT_SIZE)
                            .toString();

            // Each row maps column aliases to text, TO_CHAR having converted numbers and dates.
            // VALUECARD_ID arrives as VALUE_CARD_NO, and ROWID lets dealException find the row.
            List<Map<String, String>> list = dao.doDatabaseQueryByRoute(
                    selectSQL, null, "res");

            // 如果无法从数据库中拿到数据就结束整个job
            if (list == null || list.size() == 0) {
                this.logger("this sql:" +

                selectSQL

                + " fatch 0 data!");
                flag = false;// 数据已全部fetch出来
                return;
            } else {
                this.logger("this sql:" +

                selectSQL

                + " fatch " + list.size() + " data!");
            }

            // 2.遍历得到的数据，逐条调用业务处理服务
            for (int i = 0; i < list.size(); i++) {

                // 初始化一个空的请求包
                IDataInput input = DefaultInputPackager.getIntance()
                        .getDefault();

                // Null or empty rows are still sent, holding only the default request content.
                Map<String, String> map = list.get(i);// 从数据库中拿到一条待处理数据

                // 封装获取到的每一条数据data
                if (null != map && !map.isEmpty()) {
                    Set<String> set = map.keySet();
                    Iterator<String> iter = set.iterator();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        Object value = map.get(key);
                        input.getData().put(key, value);
                    }
                }

                // 将请求包放入session中
                session.packageObject(input.getData());

                IDataOutput iDataOutput = null;

                try {// 调用指定的service
                    String addr = GlobalCfg.getProperty("service.router.addr");
                    this.logger("the addr is " + addr);
                    this.logger("the serviceName is " + svcName);
                    iDataOutput = ServiceFactory.call(

                    addr, svcName,

                    input, null, false, true);

                    this.logger("the IDataOutput is " + iDataOutput);
                    IData dHead = iDataOutput.getHead();
                    // The result code is logged before it is checked, so failed calls show it in
                    // the log too.
                    this.logger("X_RESULTCODE:"
                            + dHead.getString("X_RESULTCODE"));
                    // Anything other than "0" (case ignored), including no code at all, is a
                    // failure carrying X_RESULTINFO.
                    if (false == "0".equalsIgnoreCase(dHead
                            .getString("X_RESULTCODE"))) {
                        throw new Exception(dHead.getString("X_RESULTINFO",
                                "unknow error"));
                    }
                } catch (Exception e) {
                    // Every exception in the block, the result-code one too, is rethrown wrapped
                    // with the service name, which skips the remaining rows of the batch.
                    throw new Exception("call service " +

                    svcName

                    + " error, the error msg is :" + e.getMessage());
                }

            }

        }
    }

    /**
     * Marks the row with DEAL_TAG '5', outside the execute filter of DEAL_TAG '1', and stores an
     * error text of at most 100 bytes as REMARK.
     */
    @Override
    public void dealException(IJobSession ctx, Exception e) {

        // 出错的记录置为处理失败，并记录错误信息
        String exceptionSQL = "UPDATE TF_B_PAYCARD_CHECK_CHV SET DEAL_TAG = :DEAL_TAG, REMARK = :REMARK WHERE ROWID = :ROWID";

        IData data = (IData) ctx.getPackagedObject();

        try {
            Dao dao = new Dao();

            // 处理job中抛出的异常信息
            int iBLimit = 100;

            // 将得到的错误信息取 Caused by 到最后，便于排查问题
            String tempErrorInfo = e.getMessage();
            // A null or blank message becomes "unknow error", so the later string calls always
            // have text.
            if (null == tempErrorInfo || tempErrorInfo.trim().length() == 0) {
                tempErrorInfo = "unknow error";
            }
            // Drops everything before the last "Caused by", keeping the last reported cause.
            if (-1 != tempErrorInfo.lastIndexOf("Caused by"))
                tempErrorInfo = tempErrorInfo.substring(tempErrorInfo
                        .lastIndexOf("Caused by"));

            String finalErrorInfo = "";

            // 如果业务处理过程中报错的字符串比较长，就只将最后的100个字节记录到数据库
            byte[] bytes = tempErrorInfo.getBytes();
            if (bytes.length <= iBLimit) {
                finalErrorInfo = tempErrorInfo;
            } else {
                // Keeps the last whole characters that fit in 100 bytes, so no character is cut.
                finalErrorInfo = tempErrorInfo.substring(Math.max(0, tempErrorInfo.length() - iBLimit));
                // Example: 180 bytes from 60 three-byte characters survive the substring whole,
                // then the loop strips the first character until 33 are left at 99 bytes. A
                // 150-character ASCII message is cut to its last 100 characters with no looping.
                // Byte counts follow the platform default charset.
                while (finalErrorInfo.getBytes().length > iBLimit) {
                    finalErrorInfo = finalErrorInfo.substring(1);
                }
            }

            Map<String, String> map = new HashMap<String, String>();

            map.put("REMARK", finalErrorInfo);
            map.put("DEAL_TAG", "5");
            // ROWID is read from the packaged row; without one this throws and the catch below
            // handles it.
            map.put("ROWID", data.getString("ROWID"));

            dao.doDatabaseUpdateByRoute(exceptionSQL, map, "res");

        } catch (Exception e1) {
            // A failure while recording is logged only.
            AEEPlatform.getInstance().getLogger()
                    .error(ExceptionUtils.getExceptionStack(e1));
        }
    }

    private void logger(String message) {
        AEEPlatform.getInstance().getLogger().info(message);
    }

}
