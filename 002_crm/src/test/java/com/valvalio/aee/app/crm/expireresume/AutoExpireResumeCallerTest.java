/*
 * Runs AutoExpireResumeCaller through the multi-thread caller worker over TF_B_ORDER_EXPIRE rows
 * on cen1 and checks the state and RESULT_INFO each row ends with. setUp inserts two rows for the
 * same number and service, the second with a null TRADE_DEPART_ID. run waits until both rows have
 * left the taken state P for 1 or 2. One test sets a router address and expects an order id for
 * the complete row; the other sets none and expects the router error.
 */
package com.valvalio.aee.app.crm.expireresume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class AutoExpireResumeCallerTest {

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		// ACCEPT_DATA1 and ACCEPT_DATA2 are two halves that together read as a JSON object with
		// PRODUCT_ID 10.
		String insert = "INSERT INTO TF_B_ORDER_EXPIRE (EXP_ID, EXEC_MONTH, SERIAL_NUMBER, SVC_NAME, ACCEPT_DATA1,"
				+ " ACCEPT_DATA2, TRADE_STAFF_ID, TRADE_DEPART_ID, TRADE_CITY_CODE, TRADE_EPARCHY_CODE, DEAL_STATE)"
				+ " VALUES (?, 12, '13800000001', 'SS.ResumeSVC', '{\"PRODUCT_ID\":', '\"10\"}', 'S1', ?, '0898', '0898', '0')";
		TestDb.update("cen1", insert, 1, "D1");
		TestDb.update("cen1", insert, 2, null);
	}

	private static Map<String, String> row(int id) throws Exception {
		return TestDb.query("cen1", "SELECT * FROM TF_B_ORDER_EXPIRE WHERE EXP_ID = ?", id).get(0);
	}

	/** Runs the caller over the new rows until both are done. */
	private static void run() throws Exception {
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<exp workId='exp' database='cen1' selectSQL=\"SELECT * FROM TF_B_ORDER_EXPIRE WHERE DEAL_STATE = '0'\""
				+ " updateSQL=\"UPDATE TF_B_ORDER_EXPIRE SET DEAL_STATE = 'P' WHERE EXP_ID = :EXP_ID\" sleepStrategy='100'"
				+ " queueLength='5' queueWeight='1' serviceURI='SS.ResumeSVC'"
				+ " serviceCallClass='com.valvalio.aee.app.crm.expireresume.AutoExpireResumeCaller' param='{database=cen1}'/>"
				+ "</items></worker>",
				() -> TestDb.count("cen1", "SELECT 1 FROM TF_B_ORDER_EXPIRE WHERE DEAL_STATE IN ('1', '2')") == 2));
	}

	@Test
	void rowGetsTheOrderIdAndARowMissingAColumnItsMessage() throws Exception {
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		run();
		Map<String, String> ok = row(1);
		assertEquals("1", ok.get("DEAL_STATE"));
		assertEquals("TRADE OK!", ok.get("RESULT_INFO"));
		// The order id comes back as digits only.
		assertTrue(ok.get("TRADE_ID").matches("\\d+"), ok.toString());
		Map<String, String> missing = row(2);
		assertEquals("2", missing.get("DEAL_STATE"));
		assertEquals("The col DEPART_ID of the record in TF_B_ORDER_EXPIRE Where EXP_ID = 2 is null value",
				missing.get("RESULT_INFO"));
	}

	@Test
	void unreachableRouterLeavesState2WithTheError() throws Exception {
		// No router address is set in this test, so the complete row fails too.
		run();
		Map<String, String> failed = row(1);
		assertEquals("2", failed.get("DEAL_STATE"));
		assertTrue(failed.get("RESULT_INFO").startsWith("can not reach the service router for SS.ResumeSVC"),
				failed.get("RESULT_INFO"));
	}
}
