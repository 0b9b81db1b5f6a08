/*
 * Exercises the CRM SMS jobs TwoCheckJob, TwoCheckMoveJob, TiOSmsJob and SmsMoveJob against seeded
 * tables on several routes. Most tests run a job on a DaemonWorker with a 100 ms interval until a
 * column query returns the expected text. They then check the rows that reached the target route
 * and the archive tables TI_OH_TWOCHECK_SMS and TI_OH_SMS. The last two tests call execute
 * directly: one checks that a run with nothing to do returns, the other that a failed run does not
 * stop later ones.
 */
package com.valvalio.aee.app.crm.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.JobSession;
import com.valvalio.aee.test.TestDb;
import com.valvalio.aee.worker.DaemonWorker;

class SmsJobsTest {

	private static final String[] SCHEMA = { "crm-schema.sql" };

	/** Runs the job on a daemon worker until the condition holds, then stops the worker. */
	private static void runUntil(String job, String props, String route, String sql, String expected) throws Exception {
		// TestDb.col joins a column's values with single spaces, as expected texts such as "1F 23
		// 3F" show. The failure message names the job and the query that never matched.
		assertTrue(TestDb.runUntil("<worker worker=\"com.valvalio.aee.worker.DaemonWorker\" name=\"t\" interval=\"100\">"
				+ "<job job=\"com.valvalio.aee.app.crm.sms." + job + "\" " + props + "/></worker>",
				() -> expected.equals(TestDb.col(route, sql))), job + " did not reach: " + sql);
	}

	private static void twoCheck(String flowId, long smsId, String oprSource) throws Exception {
		// Seeds one two-check row for a fixed number with fixed update and insert times. The
		// doubled quote in the content checks that an embedded apostrophe survives the copy.
		TestDb.update("cen1", "INSERT INTO TI_O_TWOCHECK_SMS(FLOW_ID, SMS_ID, SERIAL_NUMBER, EXTEND_TAG, SMS_CONTENT, TIMEOUT,"
				+ " UPDATE_TIME, INSERT_TIME, EPARCHY_CODE, OPR_SOURCE) VALUES(?, ?, '13800000001', 'Y', 'it''s ok', 30,"
				+ " TIMESTAMP '2026-01-02 03:04:05', TIMESTAMP '2026-01-02 03:04:06', '0898', ?)", flowId, smsId, oprSource);
	}

	@Test
	void twoCheckJobSendsListedSourcesToTheWaitTable() throws Exception {
		TestDb.setUp(SCHEMA, "cen1", "qdzzzdb1");
		// This parameter row lists WX as a source. The test expects only the WX row to be sent,
		// which leaves the OTHER row in TI_O_TWOCHECK_SMS.
		TestDb.update("cen1", "INSERT INTO TD_S_COMMPARA(SUBSYS_CODE, PARAM_ATTR, PARAM_CODE) VALUES('CSM', 2112, 'WX')");
		twoCheck("FLOW00000001", 1, "WX");
		twoCheck("FLOW00000002", 2, "OTHER");

		runUntil("TwoCheckJob", "", "cen1", "SELECT FLOW_ID FROM TI_O_TWOCHECK_SMS", "FLOW00000002");

		List<Map<String, String>> sent = TestDb.query("qdzzzdb1", "SELECT * FROM TD_SMSS_MISC_WAIT_MID");
		assertEquals(1, sent.size());
		// The generated ID must be R, eight digits, eight zeros and then the SMS_ID 1.
		assertTrue(sent.get(0).get("ID").matches("R\\d{8}0{8}1"), sent.get(0).get("ID"));
		assertEquals("00", sent.get(0).get("OLCOM_STATE"));
		assertEquals("it's ok", sent.get(0).get("NOTICE_CONTENT2"));
		assertEquals("2026-01-02 03:04:05", sent.get(0).get("OPERATE_TIME"));
		assertEquals("30", sent.get(0).get("TIMEOUT"));
		// The sent row is archived with SYNC_STATE 4, read here as FLOW_ID and state joined into
		// one string.
		assertEquals("FLOW000000014", TestDb.col("cen1", "SELECT FLOW_ID || SYNC_STATE FROM TI_OH_TWOCHECK_SMS"));
		// No row left in the source carries a sync state, so the unsent OTHER row is untouched.
		assertEquals("0", TestDb.col("cen1", "SELECT COUNT(*) FROM TI_O_TWOCHECK_SMS WHERE SYNC_STATE IS NOT NULL"));
	}

	@Test
	void twoCheckMoveJobTurnsRowsIntoSmsNotices() throws Exception {
		TestDb.setUp(SCHEMA, "cen1", "uec");
		twoCheck("FLOW00000001", 123456, "WX");

		// The move job counts as done once the source table is empty.
		runUntil("TwoCheckMoveJob", "database=\"cen1\"", "cen1", "SELECT COUNT(*) FROM TI_O_TWOCHECK_SMS", "0");

		Map<String, String> sms = TestDb.query("uec", "SELECT * FROM TI_O_SMS").get(0);
		// The SMS_ID 123456 becomes the notice id, the partition is 456 (its last three digits),
		// and the row's insert time becomes REFER_TIME.
		assertEquals("123456 456 C006 13800000001 Y00000001 1000 15 2026-01-02 03:04:06",
				String.join(" ", sms.get("SMS_NOTICE_ID"), sms.get("PARTITION_ID"), sms.get("CHAN_ID"), sms.get("RECV_OBJECT"),
						sms.get("FORCE_OBJECT"), sms.get("SMS_PRIORITY"), sms.get("DEAL_STATE"), sms.get("REFER_TIME")));
		assertEquals("F", TestDb.col("cen1", "SELECT SYNC_STATE FROM TI_OH_TWOCHECK_SMS"));
	}

	@Test
	void failedInsertMarksTheRowAndTheRestStillMove() throws Exception {
		TestDb.setUp(SCHEMA, "cen1", "uec");
		// The check constraint makes only the insert of notice 2 fail in uec.
		TestDb.update("uec", "ALTER TABLE TI_O_SMS ADD CONSTRAINT NO_TWO CHECK (SMS_NOTICE_ID <> 2)");
		twoCheck("FLOW00000001", 1, "WX");
		twoCheck("FLOW00000002", 2, "WX");
		twoCheck("FLOW00000003", 3, "WX");

		// Each archived row reads as SMS_ID then SYNC_STATE: rows 1 and 3 moved with F, and row 2
		// failed with 3.
		runUntil("TwoCheckMoveJob", "database=\"cen1\"", "cen1", "SELECT SMS_ID || SYNC_STATE FROM TI_OH_TWOCHECK_SMS ORDER BY 1",
				"1F 23 3F");

		assertEquals("1 3", TestDb.col("uec", "SELECT SMS_NOTICE_ID FROM TI_O_SMS ORDER BY 1"));
		// The failed row stays in the source with SYNC_STATE 3 and an error text in RSRV_STR5 that
		// matches the LIKE pattern.
		assertEquals("FLOW00000002", TestDb.col("cen1", "SELECT FLOW_ID FROM TI_O_TWOCHECK_SMS WHERE SYNC_STATE = '3' AND RSRV_STR5 LIKE '%[23513-%'"));
	}

	/**
	 * Sendable notices (content, referred within validDays and before now, state 0, 15 or none) go
	 * to the wait table and the archive; a batch whose insert fails gets state 7 and the error.
	 */
	@Test
	void tiOSmsJobSendsNoticesReferredWithinTheValidDays() throws Exception {
		TestDb.setUp(SCHEMA, "crm42", "qdzzzdb1");
		// REFER_TIME is now plus the given number of days. So -1 is yesterday, -5 falls outside
		// validDays 3, and 1 lies in the future.
		String insert = "INSERT INTO TI_O_SMS(SMS_NOTICE_ID, RECV_OBJECT, NOTICE_CONTENT, REFER_TIME, DEAL_STATE, MONTH, DAY)"
				+ " VALUES(?, '13800000001', ?, SYSDATE + CAST(? AS NUMBER), ?, 1, 2)";
		// Apart from rows 1 to 3, each row breaks one rule: 4 has no content, 5 is too old, 6 has
		// state 7 and 7 lies ahead. So only rows 1 to 3 should leave.
		TestDb.update("crm42", insert, 1, "hi", -1, "0");
		TestDb.update("crm42", insert, 2, "hi", -1, "15");
		TestDb.update("crm42", insert, 3, "hi", -1, null);
		TestDb.update("crm42", insert, 4, null, -1, "0");
		TestDb.update("crm42", insert, 5, "hi", -5, "0");
		TestDb.update("crm42", insert, 6, "hi", -1, "7");
		TestDb.update("crm42", insert, 7, "hi", 1, "0");

		// The run is done when only the four unsendable rows remain in TI_O_SMS.
		runUntil("TiOSmsJob", "validDays=\"3\"", "crm42", "SELECT SMS_NOTICE_ID FROM TI_O_SMS ORDER BY 1", "4 5 6 7");
		assertEquals("1 2 3", TestDb.col("qdzzzdb1", "SELECT SMS_NOTICE_ID FROM TD_BOSS_SEND_WAIT ORDER BY 1"));
		// Sent notices are archived with DEAL_STATE 16.
		assertEquals("1:16 2:16 3:16", TestDb.col("crm42", "SELECT SMS_NOTICE_ID || ':' || DEAL_STATE FROM TI_OH_SMS ORDER BY 1"));

		// In the second round, a constraint on the wait table makes notice 8's insert fail. The
		// run is then expected to set its DEAL_STATE to 7 and REVC4 to a value other than 'AA'.
		TestDb.update("qdzzzdb1", "ALTER TABLE TD_BOSS_SEND_WAIT ADD CONSTRAINT NO_EIGHT CHECK (SMS_NOTICE_ID <> 8)");
		TestDb.update("crm42", insert, 8, "hi", -1, "0");
		runUntil("TiOSmsJob", "", "crm42", "SELECT DEAL_STATE FROM TI_O_SMS WHERE SMS_NOTICE_ID = 8 AND REVC4 <> 'AA'", "7");
	}

	@Test
	void smsMoveJobMovesWaitingNoticesAndArchivesThem() throws Exception {
		TestDb.setUp(SCHEMA, "crm", "uec");
		// All rows share the same content and force start time; only row 4's REFER_TIME is moved a
		// day ahead.
		String insert = "INSERT INTO TI_O_SMS(SMS_NOTICE_ID, RECV_OBJECT, NOTICE_CONTENT, FORCE_START_TIME, REFER_TIME, DEAL_STATE,"
				+ " MONTH, DAY) VALUES(?, '13800000001', 'it''s', TIMESTAMP '2026-01-02 03:04:05', SYSDATE - 1, ?, 1, 2)";
		TestDb.update("crm", insert, 1, "0");
		TestDb.update("crm", insert, 2, null);
		TestDb.update("crm", insert, 3, "7");
		TestDb.update("crm", insert.replace("SYSDATE - 1", "SYSDATE + 1"), 4, "0");

		// Rows with state '0' or null and a past REFER_TIME move. The state-7 row and the future
		// row 4 stay.
		runUntil("SmsMoveJob", "database=\"crm\"", "crm", "SELECT SMS_NOTICE_ID FROM TI_O_SMS ORDER BY 1", "3 4");

		// Moved rows arrive in uec with DEAL_STATE 15 and with their content and force start time
		// intact.
		assertEquals("1:15:it's:2026-01-02 03:04:05 2:15:it's:2026-01-02 03:04:05", TestDb.col("uec",
				"SELECT SMS_NOTICE_ID || ':' || DEAL_STATE || ':' || NOTICE_CONTENT || ':' || FORCE_START_TIME FROM TI_O_SMS ORDER BY 1"));
		// The moved rows are also archived with state 16 and a DEAL_TIME.
		assertEquals("1:16 2:16", TestDb.col("crm", "SELECT SMS_NOTICE_ID || ':' || DEAL_STATE FROM TI_OH_SMS WHERE DEAL_TIME IS NOT NULL ORDER BY 1"));
	}

	/** A run that found nothing to take returns, so the worker's interval comes between runs. */
	@Test
	void twoCheckAndTiOSmsRunsEndWhenNothingIsLeft() throws Exception {
		TestDb.setUp(SCHEMA, "cen1", "crm42", "qdzzzdb1");
		DaemonWorker w = new DaemonWorker();
		try {
			// Both jobs run twice on empty tables. assertTimeoutPreemptively fails the test if
			// either run keeps looping instead of returning.
			for (Job job : new Job[] { new TwoCheckJob(), new TiOSmsJob() }) {
				job.initializeJob(null);
				JobSession s = new JobSession(w, job, null);
				assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
					job.execute(s);
					job.execute(s);
				});
			}
		} finally {
			w.stop();
		}
	}

	@Test
	void smsMoveJobRunsAgainAfterAFailedRun() throws Exception {
		TestDb.setUp(SCHEMA, "crm", "uec");
		SmsMoveJob job = new SmsMoveJob();
		// The route is set directly here, as the database attribute would set it from the worker
		// XML.
		job.database = "crm";
		DaemonWorker w = new DaemonWorker();
		w.setJob(job);
		// Renaming the table away makes this first run throw.
		TestDb.update("crm", "ALTER TABLE TI_O_SMS RENAME TO TI_O_SMS_GONE");
		assertThrows(Exception.class, () -> job.execute(new JobSession(w, job, null)));
		TestDb.update("crm", "ALTER TABLE TI_O_SMS_GONE RENAME TO TI_O_SMS");
		TestDb.update("crm", "INSERT INTO TI_O_SMS(SMS_NOTICE_ID, REFER_TIME, DEAL_STATE, MONTH, DAY) VALUES(1, SYSDATE - 1, '0', 1, 2)");
		// After the table is restored, the started worker must still move the row, which shows the
		// failed run left the job usable.
		w.start();
		try {
			assertTrue(TestDb.waitFor(() -> "1".equals(TestDb.col("uec", "SELECT SMS_NOTICE_ID FROM TI_O_SMS"))));
		} finally {
			w.stop();
			w.join();
		}
	}
}
