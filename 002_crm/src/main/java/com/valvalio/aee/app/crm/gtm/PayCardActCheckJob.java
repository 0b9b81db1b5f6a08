/*
 * Audits value-card activation records in TF_B_PAYCARD_CHECK_ACT. Execute repeatedly selects up to
 * 100 pending rows for yesterday's day of the month, taken from this job's MOD(SERIALNO, 3) shard,
 * and sends each row to the activation audit service. Each row is packaged into the job session
 * before its call. dealException reads that row back and marks it failed with DEAL_TAG '5' and a
 * short error text, which takes it out of later selections.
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

/**
 * <br>功能：卡有效期稽核<br/>
 * <br>说明：定时从稽核表中取数据，循环调用服务完成稽核处理<br/>
 * <br>参数传递：参数 model 作为 MOD(SERIALNO, 3) 的取值，用于分片取数<br/>
 */
@SuppressWarnings("unchecked")
public class PayCardActCheckJob extends Job {

    /** 数据库名称 */
    private String database = "";

    /** 批量处理数据量 */
    private static final int SELECT_SIZE = 100;

    /**
     * Appended as raw text to the MOD filter, so it must be a plain integer; for non-negative
     * serial numbers only 0, 1 and 2 can match.
     */
    private String model;

    /**
     * Ends normally only when a query returns no rows; the first failed call throws out of it. The
     * filter uses yesterday's day of the month, so a run on 1 March selects DAYS = 28 in a
     * non-leap year.
     */
    public void execute(IJobSession session) throws Exception {

        // ----------------------------把每个job不同的内容定义----------------
        // 待处理的SQL
        String sql =

        "SELECT TO_CHAR(SERIALNO) SERIALNO, "
                + "SEQUENCE AS VALUE_CARD_NO, "
                + "FILE_NAME, "
                + "OPERATETIME, "
                + "TO_CHAR(DAYS) DAYS, "
                + "COM_TYPE, "
                + "CARD_STATE, "
                + "TO_CHAR(DONE_DATE, 'dd-mm-yyyy hh24:mi:ss') DONE_DATE, "
                + "COMP_STATE, TO_CHAR(COMP_DATE, 'dd-mm-yyyy hh24:mi:ss') COMP_DATE, "
                + "DEAL_TAG, RSRV_STR1, RSRV_STR2, "
                + "TO_CHAR(RSRV_DATE1, 'dd-mm-yyyy hh24:mi:ss') RSRV_DATE1, "
                + "TO_CHAR(RSRV_DATE2, 'dd-mm-yyyy hh24:mi:ss') RSRV_DATE2, "
                + "TO_CHAR(RSRV_NUM1) RSRV_NUM1, "
                + "TO_CHAR(RSRV_NUM2) RSRV_NUM2, ROWID "
                + "FROM TF_B_PAYCARD_CHECK_ACT T "
                + "WHERE 1=1  "
                + "AND DAYS = TO_CHAR(SYSDATE-1,'dd') "
                + "AND T.DEAL_TAG = '1' AND (T.COM_TYPE = '0' OR T.COM_TYPE = '1') ";

        // 服务名称
        String svcName = "RM.ValueCardActivateSvc.allCardsActiveAudithADay";

        // ---------------------------end--------------------------------

        // 创建SQL执行对象
        boolean flag = true;// 表数据已被fecth完毕标识
        Dao dao = new Dao();

        // Each pass reruns the same filter, e.g. with model 2: select a.* from (<sql> AND
        // MOD(SERIALNO, 3) = 2) a where rownum <= 100. A pass therefore sees new rows only as
        // earlier ones stop matching.
        while (flag) {// 直到待处理数据为空，执行流程才结束

            // 1.从数据库获取一批数据(按 model 取模分片)
            String selectSQL =
            "select a.* from ("
                    + (new StringBuilder())
                            .append(sql)
                            .append(" AND MOD(SERIALNO, 3) = ").append(model)
                            .append(") a where rownum <= ").append(SELECT_SIZE)
                            .toString();

            // Rows are alias-to-string maps, with numbers and dates already turned into text by
            // TO_CHAR; ROWID is kept so dealException can find the row.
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

                // A null or empty row is still sent, with only the default request content.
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
                    // Success needs a head X_RESULTCODE of "0"; a missing code fails too.
                    if (false == "0".equalsIgnoreCase(dHead
                            .getString("X_RESULTCODE"))) {
                        throw new Exception(dHead.getString("X_RESULTINFO",
                                "unknow error"));
                    }
                } catch (Exception e) {
                    // Wraps every failure in this block, the result-code one included, with the
                    // service name and rethrows it, so the rest of the batch is skipped.
                    throw new Exception("call service " +

                    svcName

                    + " error, the error msg is :" + e.getMessage());
                }

            }

        }
    }

    /**
     * Sets DEAL_TAG to '5', which the execute query (DEAL_TAG '1') no longer matches, and stores
     * at most 100 bytes of error text in REMARK.
     */
    @Override
    public void dealException(IJobSession ctx, Exception e) {

        // 出错的记录置为处理失败，并记录错误信息
        String exceptionSQL = "UPDATE TF_B_PAYCARD_CHECK_ACT SET DEAL_TAG = :DEAL_TAG, REMARK = :REMARK WHERE ROWID = :ROWID";

        IData data = (IData) ctx.getPackagedObject();

        try {
            Dao dao = new Dao();

            // 处理job中抛出的异常信息
            int iBLimit = 100;

            // 将得到的错误信息取 Caused by 到最后，便于排查问题
            String tempErrorInfo = e.getMessage();
            if (null == tempErrorInfo || tempErrorInfo.trim().length() == 0) {
                tempErrorInfo = "unknow error";
            }
            // Keeps the text from the last "Caused by" on, e.g. "...Caused by: A ...Caused by: B"
            // becomes "Caused by: B".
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
                // Example: 60 characters of 3 bytes each (180 bytes) are all kept by the
                // substring, then leading ones drop until 33 remain at 99 bytes. A 150-character
                // ASCII message keeps its last 100 characters with no loop. Byte counts use the
                // platform default charset.
                while (finalErrorInfo.getBytes().length > iBLimit) {
                    finalErrorInfo = finalErrorInfo.substring(1);
                }
            }

            Map<String, String> map = new HashMap<String, String>();

            map.put("REMARK", finalErrorInfo);
            map.put("DEAL_TAG", "5");
            // If no row was packaged, this throws and lands in the catch below.
            map.put("ROWID", data.getString("ROWID"));

            dao.doDatabaseUpdateByRoute(exceptionSQL, map, "res");

        } catch (Exception e1) {
            // Errors while recording the failure are logged, not rethrown.
            AEEPlatform.getInstance().getLogger()
                    .error(ExceptionUtils.getExceptionStack(e1));
        }
    }

    private void logger(String message) {
        AEEPlatform.getInstance().getLogger().info(message);
    }

}
