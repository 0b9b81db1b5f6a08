/*
 * Runs PhoneRebackServiceCaller through an MWCWorker item on route res. The item selects two
 * recycle rows in state '0', with each number's last digit as X_RESULTCODE, marks them '1' and
 * passes them to the caller. The test expects the result code to set the final state, '4' for code
 * 0 and '3' otherwise. Only the code-0 row is copied to TF_R_PHONE_RECYCLE_SUCC.
 */
package com.valvalio.aee.app.crm.phonereback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class PhoneRebackServiceCallerTest {

	private static boolean state(String sn, String state) {
		// Holds only when exactly one row of that number has the state, so a duplicated row would
		// also keep the wait from ending.
		return TestDb.count("res", "SELECT 1 FROM TF_R_PHONE_RECYCLE WHERE SERIAL_NUMBER = ? AND STATE = ?", sn, state) == 1;
	}

	@Test
	void answerCode0GivesState4AndACopyOtherCodesState3() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "res");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		TestDb.update("res", "INSERT INTO TF_R_PHONE_RECYCLE (SERIAL_NUMBER, EPARCHY_CODE, STATE) VALUES"
				+ " ('13800000000', '0898', '0'), ('13800000001', '0898', '0')");
		// the router stand-in answers with the request's data: the code is the number's last digit
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<phone workId='phone' database='res' selectSQL=\"SELECT SERIAL_NUMBER, SUBSTR(SERIAL_NUMBER, -1) X_RESULTCODE"
				+ " FROM TF_R_PHONE_RECYCLE WHERE STATE = '0'\""
				+ " updateSQL=\"UPDATE TF_R_PHONE_RECYCLE SET STATE = '1' WHERE SERIAL_NUMBER = :SERIAL_NUMBER\""
				+ " sleepStrategy='100' queueLength='5' queueWeight='1' serviceURI='RM.PhoneRebackSVC'"
				+ " serviceCallClass='com.valvalio.aee.app.crm.phonereback.PhoneRebackServiceCaller' param='{database=res}'/>"
				+ "</items></worker>", () -> state("13800000000", "4") && state("13800000001", "3")));
		// The copied row keeps the number and eparchy and carries the final state 4.
		assertEquals("13800000000 0898 4", TestDb.query("res", "SELECT SERIAL_NUMBER || ' ' || EPARCHY_CODE || ' ' || STATE R"
				+ " FROM TF_R_PHONE_RECYCLE_SUCC").get(0).get("R"));
		// Exactly one row is copied: the number ending in 1 got code 1 and must not appear.
		assertEquals(1, TestDb.query("res", "SELECT 1 FROM TF_R_PHONE_RECYCLE_SUCC").size());
	}
}
