/*
 * Builds one alert rule, R1, in cen1 and runs BFTableCeqoflJob once for operate date 20240101 and
 * month 202412. The rule's XML chains an extractor of user ids, a condition that must find a done
 * day, two queries that add FEE and BILL_MONTH, an MVEL operator, a filter that picks update over
 * insert, a loader and a log plugin. The tests check inserted, updated and withheld results and
 * the log row.
 */
package com.valvalio.aee.app.crm.alert.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class BFTableCeqoflJobTest {

	private static final String P = "com.valvalio.aee.app.crm.alert.";

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		TestDb.update("cen1", "CREATE TABLE TF_USAGE (USER_ID VARCHAR2(20), DAY_ID VARCHAR2(8), FEE NUMBER(16))");
		TestDb.update("cen1", "CREATE TABLE TD_DONE (DAY_ID VARCHAR2(8))");
		TestDb.update("cen1", "CREATE TABLE TF_ALERT (USER_ID VARCHAR2(20), FEE NUMBER(16), BILL_MONTH VARCHAR2(6), OPERATE_DATE VARCHAR2(8))");
		TestDb.update("cen1", "CREATE TABLE TL_ALERT_LOG (RULE_ID VARCHAR2(20), OPERATE_DATE VARCHAR2(8), RESULT_CODE VARCHAR2(10))");
		// Only A and B fall on the operate date; C's day is the one before it.
		TestDb.update("cen1", "INSERT INTO TF_USAGE VALUES ('A', '20240101', 150), ('B', '20240101', 50), ('C', '20231231', 900)");
		// the condition: the day before the operate date (across the year end) is done
		TestDb.update("cen1", "INSERT INTO TD_DONE VALUES ('20231231')");
		// The extractor selects USER_ID only, so FEE reaches the MVEL operator from q1 and the
		// queries must run before it; q2 reads no table and only turns ${OPERATE_MONTH+1} into a
		// BILL_MONTH column. The condition looks for ${OPERATE_DATE-1} in TD_DONE. A record the
		// filter finds is written with updateSQL rather than insertSQL, and the prepare SQL drops
		// R1's earlier log rows, so a completed run leaves one log row whose RESULT_CODE the end
		// SQL fills in.
		TestDb.update("cen1", "INSERT INTO TD_S_ALERT_RULE VALUES ('R1', '1', '2', ?, ?, ?, ?, ?, ?, ?)",
				"<extractor extractor=\"" + P + "e.DBExtractor\" database=\"cen1\""
						+ " selectSQL=\"SELECT USER_ID FROM TF_USAGE WHERE DAY_ID = '${OPERATE_DATE}'\"/>",
				"<operator operator=\"" + P + "o.MVELOperator\" mvelExpr=\"Integer.parseInt(FEE) > 100\"/>",
				"<conditions><c1 c1=\"" + P + "c.ExistDataIsTDBCondition\" database=\"cen1\""
						+ " selectSQL=\"SELECT 1 FROM TD_DONE WHERE DAY_ID = '${OPERATE_DATE-1}'\"/></conditions>",
				"<querys><q1 q1=\"" + P + "q.DBQuery\" database=\"cen1\""
						+ " selectSQL=\"SELECT FEE FROM TF_USAGE WHERE USER_ID = :USER_ID AND DAY_ID = :OPERATE_DATE\"/>"
						+ "<q2 q2=\"" + P + "q.DBQuery\" database=\"cen1\""
						+ " selectSQL=\"SELECT '${OPERATE_MONTH+1}' AS BILL_MONTH FROM DUAL\"/></querys>",
				"<filters><f1 f1=\"" + P + "f.DBFilter\" database=\"cen1\""
						+ " selectSQL=\"SELECT 1 FROM TF_ALERT WHERE USER_ID = :USER_ID\"/></filters>",
				"<loaders><l1 l1=\"" + P + "l.DBLoader\" database=\"cen1\""
						+ " insertSQL=\"INSERT INTO TF_ALERT VALUES (:USER_ID, :FEE, :BILL_MONTH, :OPERATE_DATE)\""
						+ " updateSQL=\"UPDATE TF_ALERT SET FEE = :FEE, BILL_MONTH = :BILL_MONTH, OPERATE_DATE = :OPERATE_DATE"
						+ " WHERE USER_ID = :USER_ID\"/></loaders>",
				"<plugins><p1 p1=\"" + P + "plugin.LogPlugin\" logDB=\"cen1\""
						+ " logPrepareSQL=\"DELETE FROM TL_ALERT_LOG WHERE RULE_ID = :RULE_ID\""
						+ " logBeginSQL=\"INSERT INTO TL_ALERT_LOG VALUES (:RULE_ID, :OPERATE_DATE, 'BEGIN')\""
						+ " logEndSQL=\"UPDATE TL_ALERT_LOG SET RESULT_CODE = :RESULT_CODE WHERE RULE_ID = :RULE_ID\"/></plugins>");
	}

	private static void run() throws Exception {
		// Month 202412 puts the +1 month offset across the year end.
		AEEPlatform.buildWorker("<worker worker=\"com.valvalio.aee.worker.OnceWorker\"><job job=\"" + P
				+ "job.BFTableCeqoflJob\" ruleID=\"R1\" ruleDB=\"cen1\" operateDate=\"20240101\" operateMonth=\"202412\"/></worker>")
				.start();
	}

	private static List<Map<String, String>> alerts() throws Exception {
		return TestDb.query("cen1", "SELECT * FROM TF_ALERT");
	}

	@Test
	void insertsMatchedRecordsWithTheOffsetsAcrossTheYearEndAndLogsTheRun() throws Exception {
		run();

		// A matches (FEE 150 > 100); B does not; C is not of the operate date. 202412 + 1 month
		// gives 202501, and the condition found 20240101 - 1 day = 20231231.
		assertEquals(List.of(Map.of("USER_ID", "A", "FEE", "150", "BILL_MONTH", "202501", "OPERATE_DATE", "20240101")),
				alerts());
		assertEquals("0", TestDb.query("cen1", "SELECT * FROM TL_ALERT_LOG WHERE RULE_ID = 'R1'").get(0).get("RESULT_CODE"));
	}

	@Test
	void updatesTheRecordsAFilterFinds() throws Exception {
		// A's old row differs in every column but USER_ID, so the match below shows the update
		// replaced all of them and added no second row.
		TestDb.update("cen1", "INSERT INTO TF_ALERT VALUES ('A', 1, '202401', '20231201')");

		run();

		assertEquals(List.of(Map.of("USER_ID", "A", "FEE", "150", "BILL_MONTH", "202501", "OPERATE_DATE", "20240101")),
				alerts());
	}

	@Test
	void writesNothingWhenAConditionIsNotReady() throws Exception {
		// Without the done day the condition fails, and neither the loader nor the begin log
		// writes anything.
		TestDb.update("cen1", "DELETE FROM TD_DONE");

		run();

		assertEquals(0, alerts().size());
		assertEquals(0, TestDb.query("cen1", "SELECT * FROM TL_ALERT_LOG").size());
	}
}
