/*
 * Runs RebackServiceCaller through an MWCWorker over one pending TI_B_EC row in crm11 and checks
 * what it writes back, once with a router address configured and once without.
 */
package com.valvalio.aee.app.crm.adcmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class RebackServiceCallerTest {

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm11");
		// Common-group routing sends eparchy 0898 to crm11, where the EC row and its SERVCODE sub
		// row live.
		TestDb.setting("dbroute.properties", "route.group.common", "common");
		TestDb.setting("dbroute.properties", "route.common.0898", "crm11");
		TestDb.update("crm11", "INSERT INTO TI_B_EC (TRADE_ID, MONTH, INMODECODE, RSRV_STR1, UPDATESTAFFID, UPDATEDEPARTID,"
				+ " TRADE_EPARCHY_CODE, REMARK, STATUS, RECORDTIME) VALUES (7, 12, 'g', '13800000001', 'S1', 'D1', '0898',"
				+ " '13800000001', '0', SYSDATE)");
		TestDb.update("crm11", "INSERT INTO TI_B_EC_SUB (TRADE_ID, MONTH, PARAMNAMEEN, PARAMVALUE) VALUES (7, 12, 'SERVCODE', '1065')");
	}

	/** Runs the caller over the new TI_B_EC row of crm11 until it is done (RSRV_STR3 3 or 4). */
	private static Map<String, String> run() throws Exception {
		// The item takes rows with STATUS '0' and no RSRV_STR3 and marks each taken row with
		// RSRV_STR3 '1', so a taken row is not selected again.
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<ec workId='ec' database='crm11' selectSQL=\"SELECT * FROM TI_B_EC WHERE STATUS = '0' AND RSRV_STR3 IS NULL\""
				+ " updateSQL=\"UPDATE TI_B_EC SET RSRV_STR3 = '1' WHERE TRADE_ID = :TRADE_ID AND MONTH = :MONTH\""
				+ " sleepStrategy='100' queueLength='5' queueWeight='1' serviceURI='SS.GrpReverseSVC'"
				+ " serviceCallClass='com.valvalio.aee.app.crm.adcmas.RebackServiceCaller' param='{database=crm11}'/>"
				+ "</items></worker>",
				() -> TestDb.count("crm11", "SELECT 1 FROM TI_B_EC WHERE RSRV_STR3 IN ('3', '4')") == 1));
		return TestDb.query("crm11", "SELECT * FROM TI_B_EC").get(0);
	}

	@Test
	void successSetsStatus2WithTheOrderId() throws Exception {
		// The router address is the only setting that differs from the failure case below.
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		Map<String, String> ec = run();
		assertEquals("4", ec.get("RSRV_STR3"));
		assertEquals("2", ec.get("STATUS"));
		assertEquals("1", ec.get("MODIFY_TAG"));
		assertTrue(ec.get("OPR_SEQ").matches("\\d+"), ec.toString());
	}

	@Test
	void unreachableRouterMarksTheRowFailedWithTheMessageAsCode() throws Exception {
		// Without service.router.addr the call fails with the message below.
		Map<String, String> ec = run();
		String message = "can not reach the service router for SS.GrpReverseSVC: no router address (service.router.addr)";
		assertEquals("3", ec.get("RSRV_STR3"));
		assertEquals("1", ec.get("STATUS"));
		assertEquals("99", ec.get("SUBSTATUS"));
		assertEquals(message, ec.get("STATUSDESC"));
		// RSRV_STR2 keeps only the first 50 characters of the message that STATUSDESC holds whole.
		assertEquals(message.substring(0, 50), ec.get("RSRV_STR2"));
		// A failed call sends no SMS row.
		assertTrue(TestDb.query("crm11", "SELECT 1 FROM TI_O_SMS").isEmpty());
	}
}
