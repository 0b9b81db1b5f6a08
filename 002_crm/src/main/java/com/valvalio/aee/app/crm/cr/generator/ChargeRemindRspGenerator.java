/*
 * Holds the SQL for a response pass over TP_F_USER_CHARGEREMIND and hands it out as a map keyed by
 * constant name. Each UPDATESQLn tags at most 999 rows in one status by writing the bound
 * :RSRV_STR10 value into rows whose RSRV_STR10 is still null. The matching SELECTSQLn reads back
 * exactly those rows as "id,flag" strings. The bind value must be new for each run, or a SELECT
 * also returns rows tagged earlier.
 */
package com.valvalio.aee.app.crm.cr.generator;

import java.util.HashMap;
import java.util.Map;

public class ChargeRemindRspGenerator {

    /**
     * Takes M-prefixed rows in status 1 whose SEND_TIME is more than one day old, since Oracle
     * date subtraction yields days. The RSRV_STR10 IS NULL test keeps a row from being tagged
     * twice.
     */
    private static String UPDATESQL1 = "UPDATE TP_F_USER_CHARGEREMIND A " +
            "SET A.RSRV_STR10= :RSRV_STR10 " +
            "WHERE A.TRADE_ID LIKE 'M%' " +
            "AND A.SP_CODE <>'999999' " +
            "AND A.STATUS = '1' AND TO_NUMBER(SYSDATE - A.SEND_TIME) > 1 " +
            "AND A.RSRV_STR10 IS NULL AND ROWNUM<1000";
    /**
     * In Oracle, SUBSTR from position 0 starts at the first character, so the id keeps that
     * character and drops characters 2 to 5: ABCDEFGH becomes AFGH. FEE_FLAG 0 maps to 4, and 1 or
     * anything else maps to 1.
     */
    private static String SELECTSQL1 = "SELECT SUBSTR(TRADE_ID,0,1)||SUBSTR(TRADE_ID,6,LENGTH(TRADE_ID))||','||DECODE(FEE_FLAG,'0','4','1','1', '1') FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND A " +
            "WHERE A.RSRV_STR10=:RSRV_STR10";
    private static String UPDATESQL2 = "UPDATE TP_F_USER_CHARGEREMIND A " +
            "SET A.RSRV_STR10= :RSRV_STR10 " +
            "WHERE A.TRADE_ID LIKE 'M%' " +
            "AND A.SP_CODE <>'999999' " +
            "AND A.STATUS = '3' AND TO_NUMBER(SYSDATE - A.SEND_TIME) > 1 " +
            "AND A.RSRV_STR10 IS NULL AND ROWNUM<1000";
    /**
     * For status-3 rows, FEE_FLAG 0 maps to 5 and anything else maps to 2.
     */
    private static String SELECTSQL2 = "SELECT SUBSTR(TRADE_ID,0,1)||SUBSTR(TRADE_ID,6,LENGTH(TRADE_ID))||','||DECODE(FEE_FLAG,'0','5','1','2', '2') FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND A " +
            "WHERE A.RSRV_STR10=:RSRV_STR10";
    private static String UPDATESQL3 = "UPDATE TP_F_USER_CHARGEREMIND A " +
            "SET A.RSRV_STR10= :RSRV_STR10 " +
            "WHERE A.TRADE_ID LIKE 'M%' " +
            "AND A.SP_CODE <>'999999' " +
            "AND A.STATUS = '0' AND TO_NUMBER(SYSDATE - A.SEND_TIME) > 1 " +
            "AND A.RSRV_STR10 IS NULL AND ROWNUM<1000";
    /**
     * Status-0 rows always report flag 3, whatever FEE_FLAG holds.
     */
    private static String SELECTSQL3 = "SELECT SUBSTR(TRADE_ID,0,1)||SUBSTR(TRADE_ID,6,LENGTH(TRADE_ID))||','||'3' FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND A " +
            "WHERE A.RSRV_STR10=:RSRV_STR10";
    /**
     * Status-6 rows must be more than four days old, not one, before they are tagged.
     */
    private static String UPDATESQL4 = "UPDATE TP_F_USER_CHARGEREMIND A " +
            "SET A.RSRV_STR10= :RSRV_STR10 " +
            "WHERE A.TRADE_ID LIKE 'M%' " +
            "AND A.SP_CODE <>'999999' " +
            "AND A.STATUS = '6' AND TO_NUMBER(SYSDATE - A.SEND_TIME) > 4 " +
            "AND A.RSRV_STR10 IS NULL AND ROWNUM<1000";
    private static String SELECTSQL4 = "SELECT SUBSTR(TRADE_ID,0,1)||SUBSTR(TRADE_ID,6,LENGTH(TRADE_ID))||','||'6' FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND A " +
            "WHERE A.RSRV_STR10=:RSRV_STR10";
    /**
     * This batch has no TRADE_ID prefix or age filter, and SELECTSQL5 returns the full TRADE_ID
     * with flag 6.
     */
    private static String UPDATESQL5 = "UPDATE TP_F_USER_CHARGEREMIND A SET A.RSRV_STR10=:RSRV_STR10 WHERE A.STATUS='4' AND A.SP_CODE <> '999999' AND A.RSRV_STR10 IS NULL AND ROWNUM<1000";
    private static String SELECTSQL5 = "SELECT A.TRADE_ID||','||'6' FEE_FLAG FROM TP_F_USER_CHARGEREMIND A WHERE A.RSRV_STR10=:RSRV_STR10";
    /**
     * J-prefixed batches also stamp RSRV_STR3 with the current time as YYYYMMDDHH24MISS. This one
     * takes status 3, has no age filter and maps flags as SELECTSQL2 does.
     */
    private static String UPDATESQL6 = "UPDATE TP_F_USER_CHARGEREMIND B " +
            "SET B.RSRV_STR3 = TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'),B.RSRV_STR10= :RSRV_STR10 " +
            "WHERE B.TRADE_ID LIKE 'J%' " +
            "AND B.STATUS ='3' " +
            "AND B.RSRV_STR10 IS NULL AND ROWNUM<1000";
    private static String SELECTSQL6 = "SELECT SUBSTR(B.TRADE_ID,0,1)||SUBSTR(B.TRADE_ID,6,LENGTH(B.TRADE_ID))||','||DECODE(B.FEE_FLAG,'0','5','1','2','2') FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND B " +
            "WHERE B.RSRV_STR10=:RSRV_STR10";
    /**
     * Takes status-1 J rows and maps flags as SELECTSQL1 does.
     */
    private static String UPDATESQL7 = "UPDATE TP_F_USER_CHARGEREMIND B " +
            "SET B.RSRV_STR3 = TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'),B.RSRV_STR10= :RSRV_STR10 " +
            "WHERE B.TRADE_ID LIKE 'J%' " +
            "AND B.STATUS ='1' " +
            "AND B.RSRV_STR10 IS NULL AND ROWNUM<1000";
    private static String SELECTSQL7 = "SELECT SUBSTR(B.TRADE_ID,0,1)||SUBSTR(B.TRADE_ID,6,LENGTH(B.TRADE_ID))||','||DECODE(B.FEE_FLAG,'0','4','1','1','1') FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND B " +
            "WHERE B.RSRV_STR10=:RSRV_STR10";
    /**
     * Status-0 J rows sent at least three hours ago (1/8 of a day) move to status 7 as they are
     * tagged, and report flag 3.
     */
    private static String UPDATESQL8 = "UPDATE TP_F_USER_CHARGEREMIND B " +
            "SET B.STATUS = '7', B.RSRV_STR3 = TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'),B.RSRV_STR10= :RSRV_STR10 " +
            "WHERE B.TRADE_ID LIKE 'J%' " +
            "AND B.STATUS = '0' " +
            "AND B.SEND_TIME <= SYSDATE-1/8 " +
            "AND B.RSRV_STR10 IS NULL AND ROWNUM<1000";
    private static String SELECTSQL8 = "SELECT SUBSTR(B.TRADE_ID,0,1)||SUBSTR(B.TRADE_ID,6,LENGTH(B.TRADE_ID))||','||'3' FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND B WHERE B.RSRV_STR10=:RSRV_STR10";
    /**
     * Status-6 J rows sent at least three days ago move to status 8, and report flag 6.
     */
    private static String UPDATESQL9 = "UPDATE TP_F_USER_CHARGEREMIND B " +
            "SET B.STATUS = '8', B.RSRV_STR3 = TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'),B.RSRV_STR10= :RSRV_STR10 " +
            "WHERE B.TRADE_ID LIKE 'J%' " +
            "AND B.STATUS = '6' " +
            "AND B.SEND_TIME <= SYSDATE-3 " +
            "AND B.RSRV_STR10 IS NULL AND ROWNUM<1000";
    private static String SELECTSQL9 = "SELECT SUBSTR(B.TRADE_ID,0,1)||SUBSTR(B.TRADE_ID,6,LENGTH(B.TRADE_ID))||','||'6' FEE_FLAG " +
            "FROM TP_F_USER_CHARGEREMIND B WHERE B.RSRV_STR10=:RSRV_STR10";
	/**
	 * Marks for archiving only the rows that carry the given bind value.
	 */
	private static String UPDATEFINISHSQL = "UPDATE TP_F_USER_CHARGEREMIND T SET T.RSRV_STR9='9' WHERE T.RSRV_STR10=:RSRV_STR10";
    /**
     * Holds two statements joined by a semicolon, and the INSERT must run before the DELETE or the
     * rows are removed without being copied. Both statements act on every row with RSRV_STR9 =
     * '9', not just one batch. ACCEPT_MONTH is taken from TRADE_ID characters 6 and 7, and
     * RSRV_STR7 is overwritten with the archive time.
     */
    private static String INSERTDELETESQL = "INSERT INTO TP_FH_USER_CHARGEREMIND(TRADE_ID, SEQ, SERIAL_NUMBER, "
                + "SP_CODE, SERVICE_CODE, OPER_CODE, START_DATE, START_TIME, STATUS, "
                + "FILE_NO, CONTENT, ACT_MODE, FEE, SEND_TIME, ACCEPT_MONTH, FEE_FLAG, SMS_TYPE, RSRV_STR1, RSRV_STR2, "
                + "RSRV_STR3, RSRV_STR4, RSRV_STR5,INST_ID,RSRV_STR6,RSRV_STR7,RSRV_STR8,RSRV_STR9,RSRV_STR10) SELECT TRADE_ID, SEQ, SERIAL_NUMBER, "
                + "SP_CODE, SERVICE_CODE, OPER_CODE, START_DATE, START_TIME, STATUS, FILE_NO, CONTENT, "
                + "ACT_MODE, FEE, SEND_TIME, TO_NUMBER(SUBSTR(T.TRADE_ID,6,2)), FEE_FLAG, SMS_TYPE, RSRV_STR1, RSRV_STR2, "
                + "RSRV_STR3, RSRV_STR4, RSRV_STR5,INST_ID,RSRV_STR6,to_char(sysdate,'yyyy-mm-dd hh24:mi:ss'),RSRV_STR8,RSRV_STR9,RSRV_STR10 "
                + "FROM TP_F_USER_CHARGEREMIND T WHERE T.RSRV_STR9='9';"
                + "DELETE FROM TP_F_USER_CHARGEREMIND T WHERE T.RSRV_STR9='9'"; 

    /**
     * Builds a new map on each call, so a caller can change it without affecting other callers.
     */
    public static Map<String, String> getRspSQLs() {
        Map<String, String> rspSQLs = new HashMap<String, String>();
        // Nine, the same as the number of UPDATESQLn/SELECTSQLn pairs below.
        rspSQLs.put("THREADNUM", "9");
        rspSQLs.put("UPDATESQL1", UPDATESQL1);
        rspSQLs.put("SELECTSQL1", SELECTSQL1);
        rspSQLs.put("UPDATESQL2", UPDATESQL2);
        rspSQLs.put("SELECTSQL2", SELECTSQL2);
        rspSQLs.put("UPDATESQL3", UPDATESQL3);
        rspSQLs.put("SELECTSQL3", SELECTSQL3);
        rspSQLs.put("UPDATESQL4", UPDATESQL4);
        rspSQLs.put("SELECTSQL4", SELECTSQL4);
        rspSQLs.put("UPDATESQL5", UPDATESQL5);
        rspSQLs.put("SELECTSQL5", SELECTSQL5);
        rspSQLs.put("UPDATESQL6", UPDATESQL6);
        rspSQLs.put("SELECTSQL6", SELECTSQL6);
        rspSQLs.put("UPDATESQL7", UPDATESQL7);
        rspSQLs.put("SELECTSQL7", SELECTSQL7);
        rspSQLs.put("UPDATESQL8", UPDATESQL8);
        rspSQLs.put("SELECTSQL8", SELECTSQL8);
        rspSQLs.put("UPDATESQL9", UPDATESQL9);
        rspSQLs.put("SELECTSQL9", SELECTSQL9);
        rspSQLs.put("UPDATEFINISHSQL", UPDATEFINISHSQL);
        rspSQLs.put("INSERTDELETESQL", INSERTDELETESQL);
        return rspSQLs;
    }
    
}
