package com.valvalio.aee.app.crm.phonereback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class PhoneRebackServiceCallerTest {

	private static String state(String sn) throws Exception {
		return TestDb.query("res", "SELECT STATE FROM TF_R_PHONE_RECYCLE WHERE SERIAL_NUMBER = ?", sn).get(0).get("STATE");
	}

	@Test
	void answerCode0GivesState4AndACopyOtherCodesState3() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "res");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		TestDb.update("res", "INSERT INTO TF_R_PHONE_RECYCLE (SERIAL_NUMBER, EPARCHY_CODE, STATE) VALUES"
				+ " ('13800000000', '0898', '0'), ('13800000001', '0898', '0')");
		// the router stand-in answers with the request's data: the code is the number's last digit
		Worker w = AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<phone workId='phone' database='res' selectSQL=\"SELECT SERIAL_NUMBER, SUBSTR(SERIAL_NUMBER, -1) X_RESULTCODE"
				+ " FROM TF_R_PHONE_RECYCLE WHERE STATE = '0'\""
				+ " updateSQL=\"UPDATE TF_R_PHONE_RECYCLE SET STATE = '1' WHERE SERIAL_NUMBER = :SERIAL_NUMBER\""
				+ " sleepStrategy='100' queueLength='5' queueWeight='1' serviceURI='RM.PhoneRebackSVC'"
				+ " serviceCallClass='com.valvalio.aee.app.crm.phonereback.PhoneRebackServiceCaller' param='{database=res}'/>"
				+ "</items></worker>");
		w.start();
		try {
			assertTrue(TestDb.waitFor(() -> {
				try {
					return "4".equals(state("13800000000")) && "3".equals(state("13800000001"));
				} catch (Exception e) {
					return false;
				}
			}));
		} finally {
			w.stop();
			w.join();
		}
		assertEquals("13800000000 0898 4", TestDb.query("res", "SELECT SERIAL_NUMBER || ' ' || EPARCHY_CODE || ' ' || STATE R"
				+ " FROM TF_R_PHONE_RECYCLE_SUCC").get(0).get("R"));
		assertEquals(1, TestDb.query("res", "SELECT 1 FROM TF_R_PHONE_RECYCLE_SUCC").size());
	}
}
