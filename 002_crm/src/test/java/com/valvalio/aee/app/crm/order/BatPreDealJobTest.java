/*
 * Checks the batch pre-deal job, which moves due deal rows from state 1 to 3 only inside the 2108
 * time window. A batch that waits in TF_B_TRADE_BAT_RELATION on another batch instead gets its
 * rows marked A until that batch is done. Once all of the waiting batch's rows are released, the
 * relation's state becomes F. In the setup, batches 1 and 2 each get two rows due since yesterday,
 * batch 3 gets one row in state 4, and an open relation says batch 2 waits on batch 3.
 */
package com.valvalio.aee.app.crm.order;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class BatPreDealJobTest {

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		// batch 1 plain, batch 2 waits for batch 3 (still in work)
		for (int b = 1; b <= 2; b++) {
			TestDb.update("cen1", "INSERT INTO TF_B_TRADE_BAT(BATCH_ID, AUDIT_STATE) VALUES(?, '0')", b);
			// OPERATE_IDs come from b * 10 + 1 and b * 10 + 2, giving 11 and 12 for batch 1 and 21
			// and 22 for batch 2.
			TestDb.update("cen1", "INSERT INTO TF_B_TRADE_BATDEAL(OPERATE_ID, BATCH_ID, DEAL_STATE, DEAL_TIME)"
					+ " VALUES(?, ?, '1', SYSDATE - 1), (?, ?, '1', SYSDATE - 1)", b * 10 + 1, b, b * 10 + 2, b);
		}
		TestDb.update("cen1", "INSERT INTO TF_B_TRADE_BATDEAL(OPERATE_ID, BATCH_ID, DEAL_STATE) VALUES(31, 3, '4')");
		TestDb.update("cen1", "INSERT INTO TF_B_TRADE_BAT_RELATION VALUES(2, 3, '0')");
	}

	/** The 2108 time window: all day, valid from today + days for two days. */
	private static void window(int days) throws Exception {
		// Times 0000 to 2359 cover the whole day, so only the dates decide the window. With days =
		// 1 it starts tomorrow, and with -1 it covers now.
		TestDb.update("cen1", "INSERT INTO TD_S_COMMPARA(SUBSYS_CODE, PARAM_ATTR, EPARCHY_CODE, PARA_CODE1, PARA_CODE2,"
				+ " START_DATE, END_DATE) VALUES('CSM', 2108, 'ZZZZ', '0000', '2359', ?, ?)", day(days), day(days + 2));
	}

	private static Timestamp day(int days) {
		// The long literal keeps days * 86400000 from overflowing int; days = -1 gives exactly 24
		// hours before now.
		return new Timestamp(System.currentTimeMillis() + days * 86400000L);
	}

	private static void run() throws Exception {
		// Each call is one OnceWorker pass over the job.
		AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
				+ BatPreDealJob.class.getName() + "'/></worker>").start();
	}

	private static String states(int batch) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> r : TestDb.query("cen1",
				"SELECT DEAL_STATE FROM TF_B_TRADE_BATDEAL WHERE BATCH_ID = ? ORDER BY OPERATE_ID", batch)) {
			sb.append(r.get("DEAL_STATE"));
		}
		return sb.toString();
	}

	private static String relation() throws Exception {
		return TestDb.query("cen1", "SELECT DEAL_STATE FROM TF_B_TRADE_BAT_RELATION").get(0).get("DEAL_STATE");
	}

	@Test
	void outsideTheWindowNothingMoves() throws Exception {
		// The window starts tomorrow, so no row or relation changes.
		window(1);
		run();
		assertEquals("11", states(1));
		assertEquals("11", states(2));
		assertEquals("0", relation());
	}

	@Test
	void insideTheWindowOneBatchPerRunIsReleasedAndARelatedOneWaitsForItsRelation() throws Exception {
		window(-1);
		// There is one run per batch, since each run handles a single batch. Batch 1 reaches 33,
		// and batch 2 is marked AA because batch 3 is still in state 4.
		run();
		run();
		assertEquals("33", states(1));
		assertEquals("AA", states(2));
		assertEquals("0", relation());

		// With batch 3 in state 5, the next run releases batch 2 and closes the relation with F.
		TestDb.update("cen1", "UPDATE TF_B_TRADE_BATDEAL SET DEAL_STATE = '5' WHERE BATCH_ID = 3");
		run();
		assertEquals("33", states(2));
		assertEquals("F", relation());
	}

	@Test
	void aRelationStaysOpenUntilEveryRecordOfItsFirstBatchIsReleased() throws Exception {
		window(-1);
		TestDb.update("cen1", "UPDATE TF_B_TRADE_BATDEAL SET DEAL_STATE = '5' WHERE BATCH_ID = 3");
		// Row 22 is not due until tomorrow, so only row 21 is released and the relation stays 0.
		TestDb.update("cen1", "UPDATE TF_B_TRADE_BATDEAL SET DEAL_TIME = SYSDATE + 1 WHERE OPERATE_ID = 22");
		run();
		run();
		assertEquals("3A", states(2));
		assertEquals("0", relation());

		// Making row 22 due lets the next run release it, which completes batch 2 and sets the
		// relation to F.
		TestDb.update("cen1", "UPDATE TF_B_TRADE_BATDEAL SET DEAL_TIME = SYSDATE - 1 WHERE OPERATE_ID = 22");
		run();
		assertEquals("33", states(2));
		assertEquals("F", relation());
	}
}
