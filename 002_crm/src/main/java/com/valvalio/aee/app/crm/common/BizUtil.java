/*
 * Static helpers and constants shared by the CRM code: a null-safe map read, a mapping from
 * database names to host ids, zero-padded rolling counters, and time-stamped ids built from those
 * counters. The three counters are separate static fields, and each advances on every call for the
 * life of the class. The constants name databases, province codes, and state codes with their
 * description texts.
 */
package com.valvalio.aee.app.crm.common;

import com.valvalio.aee.common.util.DateFormatUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class BizUtil {
    /**
     * Returns "" for a missing key or a null value, otherwise the value as text.
     */
    public static String getString(Map<String, String> map, String key) {
        Object value = map.get(key);
        if (value == null) return "";
        return String.valueOf(value);
    }

    /**
     * Maps crm11, crm12, crm21, crm22, crm31, crm32, crm41, crm42 and crmg to "1" through "9" in
     * that order. Null, blank or any other name gives "1", the same as crm11. Matching is exact
     * and not trimmed, so "CRM12" and " crm12" both give "1".
     */
    public static String getHostId(String db) {
        if (null != db && 0 < db.trim().length()) {
            if ("crm11".equals(db)) {
                return "1";
            } else if ("crm12".equals(db)) {
                return "2";
            } else if ("crm21".equals(db)) {
                return "3";
            } else if ("crm22".equals(db)) {
                return "4";
            } else if ("crm31".equals(db)) {
                return "5";
            } else if ("crm32".equals(db)) {
                return "6";
            } else if ("crm41".equals(db)) {
                return "7";
            } else if ("crm42".equals(db)) {
                return "8";
            } else if ("crmg".equals(db)) {
                return "9";
            }
            return "1";
        }
        return "1";
    }

    //用于生成6位序号
    private static int iseq = 1;

    /**
     * Returns the current value, then advances it, so the first call gives "000001". Values under
     * six digits are left-padded with zeros (42 becomes "000042"). After "999999" the counter
     * resets, and the next call gives "000000".
     */
    public static String getBufSeq() {
        String r = "";
        if (iseq > 999999) {
            iseq = 0;
        }
        String sbuf = String.valueOf(iseq++);
        char[] chars = sbuf.toCharArray();
        char[] c = {'0', '0', '0', '0', '0', '0'};
        if (chars.length < 6) {
            for (int i = 0; i < chars.length; i++) {
                c[6 - chars.length + i] = chars[i];
            }
            r = new String(c);
        } else {
            r = sbuf;
        }
        return r;
    }

    /**
     * Counter for get6BufSeq and so for getFlowId, separate from iseq.
     */
    private static long iseq6 = 1;

    /**
     * Advances before reading, so the first call gives "000002". Once "999999" has been returned,
     * the next call resets to 0 and then gives "000001", so "000000" does not occur.
     */
    public static String get6BufSeq() {
        String r = "";
        if (iseq6 >= 999999) {
            iseq6 = 0;
        }
        iseq6++;
        String sbuf = String.valueOf(iseq6);
        char[] chars = sbuf.toCharArray();
        char[] c = {'0', '0', '0', '0', '0', '0'};
        if (chars.length < 6) {
            for (int i = 0; i < chars.length; i++) {
                c[6 - chars.length + i] = chars[i];
            }
            r = new String(c);
        } else {
            r = sbuf;
        }
        return r;
    }

    /**
     * Second-resolution yyyyMMddHHmmss timestamp followed by six counter digits, 20 characters in
     * all; ids from the same second differ only in the counter.
     */
    public static String getFlowId() {
        String time = DateFormatUtils.format(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
        return time + get6BufSeq();
    }

    /**
     * Counter for get9BufSeq and so for getActivityId, separate from the six-digit counters.
     */
    private static long iseq9 = 1;

    /**
     * Same layout as getFlowId but with nine counter digits, 23 characters in all.
     */
    public static String getActivityId() {
        String time = DateFormatUtils.format(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
        return time + get9BufSeq();
    }

    /**
     * Same scheme as get6BufSeq at nine digits: the first call gives "000000002", and after
     * "999999999" it wraps to "000000001".
     */
    public static String get9BufSeq() {
        String r = "";
        if (iseq9 >= 999999999) {
            iseq9 = 0;
        }
        iseq9++;
        String sbuf = String.valueOf(iseq9);
        char[] chars = sbuf.toCharArray();
        char[] c = {'0', '0', '0', '0', '0', '0', '0', '0', '0'};
        if (chars.length < 9) {
            for (int i = 0; i < chars.length; i++) {
                c[9 - chars.length + i] = chars[i];
            }
            r = new String(c);
        } else {
            r = sbuf;
        }
        return r;
    }

    /**
     * 列表是否非空
     */
    public static boolean isSetNotEmpty(List<Map<String, String>> l) {
        // A null list gives false.
        return null != l && 1 <= l.size();
    }

    /**
     * 列表是否为空
     */
    public static boolean isSetEmpty(List<Map<String, String>> l) {
        // A null list counts as empty.
        return null == l || 0 == l.size();
    }

    public static String DB = "database";

    public static String DB_CRMG = "crmg";

    public static String DB_ROUTE_CRMG = "cg";

    /**
     * Route used by ConfigIndbServiceCaller and BatchTypeConf for their queries and updates.
     */
    public static String DB_CEN = "cen1";

    public static String NEW_SERVICE_CODE = "NEW_AEE_SERVICE_CODE";

    public static String ERROR_SENDPF = "sendpf";

    public static String ERROR_FINISH = "finish";

    public static String VERSION_PROV_HNAN = "hnan";

    public static String VERSION_PROV_HAIN = "hain";

    public static String VERSION_PROV_YNAN = "ynan";

    public static String VERSION_PROV_XINJ = "xinj";

    public static String VERSION_PROV_QHAI = "qhai";

    public static String VERSION_PROV_SHXI = "shxi";

    public static String VERSION_PROV_TJIN = "tjin";

    /**
     * The int trade states 0, 1 and 2 reappear below as the strings "0", "1" and "2" in
     * BATCHTRADE_STATE_*, which also adds "-1".
     */
    public static int TRADE_STATE_OK = 0;

    public static int TRADE_STATE_FAIL = 1;

    public static int TRADE_STATE_HANG = 2;

    public static String CONTENT_SPERATOR = "~";

    /**
     * Each BATCHTRADE state has a matching _DESC text below.
     */
    public static String BATCHTRADE_STATE_INIT = "-1";

    public static String BATCHTRADE_STATE_OK = "0";

    public static String BATCHTRADE_STATE_FAIL = "1";

    public static String BATCHTRADE_STATE_HANG = "2";

    public static String BATCHTRADE_STATE_INIT_DESC = "\u03b4\ufffd\ufffd\ufffd\ufffd";

    public static String BATCHTRADE_STATE_OK_DESC = "\ufffd\u0279\ufffd";

    public static String BATCHTRADE_STATE_FAIL_DESC = "\u02a7\ufffd\ufffd";

    public static String BATCHTRADE_STATE_HANG_DESC = "\ufffd\u0234\ufffd";

    /**
     * Sync states also use "-1" to "2" but have no _DESC texts; the ORD states below do.
     */
    public static String BATCHORDER_SYNC_STATE_INIT = "-1";

    public static String BATCHORDER_SYNC_STATE_QUEUE = "0";

    public static String BATCHORDER_SYNC_STATE_RUN = "1";

    public static String BATCHORDER_SYNC_STATE_RINIT = "2";

    public static String BATCHORDER_ORD_STATE_INIT = "-1";

    public static String BATCHORDER_ORD_STATE_OK = "0";

    public static String BATCHORDER_ORD_STATE_FAIL = "1";

    public static String BATCHORDER_ORD_STATE_HANG = "2";

    public static String BATCHORDER_ORD_STATE_INIT_DESC = "\ufffd\ufffd\u02bc\u05f4\u032c";

    public static String BATCHORDER_ORD_STATE_OK_DESC = "\ufffd\ufffd\u0233\u0279\ufffd";

    public static String BATCHORDER_ORD_STATE_FAIL_DESC = "\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd";

    public static String BATCHORDER_ORD_STATE_HANG_DESC = "\ufffd\ufffd\u0235\u0234\ufffd";

    public static String ORDER_KIND_MULTY = "1";

    public static String ORDER_KIND_SINGLE = "0";


}
