/*
 * Tests two SMS jobs against the act1 and uec test databases, each run once by a OnceWorker over
 * the same three pending rows. The acct job is expected to take the two rows of priority 100 and
 * the batch job the row of priority 9000; every taken row lands in act1's TI_OH_SMS and leaves
 * act1's TI_O_SMS.
 */
package com.valvalio.aee.acct.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.core.Job;
import com.valvalio.aee.test.TestDb;
import com.valvalio.aee.worker.OnceWorker;

class TiOSmsJobTest {

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "sms-schema.sql" }, "act1", "uec");
		// Rows 1 and 2 share priority 100 and differ only in receiver length, 11 digits against
		// 13; row 3 alone has priority 9000.
		sms(1, 100, "13800000001");
		sms(2, 100, "1380000000123");
		sms(3, 9000, "13800000003");
	}

	/**
	 * Every row goes in pending, with DEAL_STATE '0' and a refer time one day back.
	 */
	private static void sms(int id, int priority, String recv) throws Exception {
		TestDb.update("act1", "INSERT INTO TI_O_SMS(SMS_NOTICE_ID, EPARCHY_CODE, RECV_OBJECT, NOTICE_CONTENT, SMS_PRIORITY,"
				+ " REFER_TIME, DEAL_STATE, REMARK, MONTH) VALUES(?, '0898', ?, 'hello', ?, SYSDATE - 1, '0', 'r', 12)",
				id, recv, priority);
	}

	private static void run(Job job) {
		OnceWorker worker = new OnceWorker();
		worker.setJob(job);
		worker.runJob(null);
	}

	/**
	 * Gives the table's SMS_NOTICE_ID values in ascending order joined by single spaces, or ""
	 * when the table is empty.
	 */
	private static String ids(String route, String table) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> row : TestDb.query(route, "SELECT SMS_NOTICE_ID FROM " + table + " ORDER BY 1")) {
			sb.append(row.get("SMS_NOTICE_ID")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void acctJobMovesLowPriorityRowsAndSendsOnlyShortReceivers() throws Exception {
		run(new TiOSmsAcctJob());

		List<Map<String, String>> sent = TestDb.query("uec", "SELECT * FROM TI_O_SMS");
		assertEquals(1, sent.size());
		assertEquals("1", sent.get(0).get("SMS_NOTICE_ID"));
		assertEquals("15", sent.get(0).get("DEAL_STATE"));
		assertEquals("C003", sent.get(0).get("CHAN_ID"));
		assertEquals("1", sent.get(0).get("PARTITION_ID"));
		// Row 2 is archived though it is not sent, and its archive row carries REVC4 "AA".
		assertEquals("1 2", ids("act1", "TI_OH_SMS"));
		assertEquals("AA", TestDb.query("act1", "SELECT REVC4 FROM TI_OH_SMS WHERE SMS_NOTICE_ID = 2").get(0).get("REVC4"));
		assertEquals("3", ids("act1", "TI_O_SMS"));
	}

	@Test
	void batchJobMovesHighPriorityRows() throws Exception {
		run(new TiOSmsBatchJob());

		assertEquals("3", ids("uec", "TI_O_SMS"));
		assertEquals("3", ids("act1", "TI_OH_SMS"));
		assertEquals("1 2", ids("act1", "TI_O_SMS"));
	}

	@Test
	void failedArchiveMarksTheTakenRowsAndMovesNothing() throws Exception {
		// The check refuses only row 2 in the archive, yet the expectations below require that row
		// 1 is neither archived nor sent either.
		TestDb.update("act1", "ALTER TABLE TI_OH_SMS ADD CONSTRAINT NO_TWO CHECK (SMS_NOTICE_ID <> 2)");

		run(new TiOSmsAcctJob());

		assertEquals("", ids("uec", "TI_O_SMS"));
		assertEquals("", ids("act1", "TI_OH_SMS"));
		assertEquals(2, TestDb.query("act1", "SELECT 1 FROM TI_O_SMS WHERE DEAL_STATE = '7'").size());
		// A second run must not send the two rows left at DEAL_STATE '7'.
		run(new TiOSmsAcctJob());
		assertEquals("", ids("uec", "TI_O_SMS"));
	}
}
