/*
 * Checks TriggerServiceCaller under the multi-thread caller worker on TI_B_USER_GRPTOCRM in crmg.
 * A call that cannot reach the router leaves its row in state 3 with the error and a SYNC_TIME.
 * After a router address is set, a new row ends in state 4. The worker is started directly so it
 * keeps running between the two rows, and it is stopped and joined in finally before the failed
 * row is read back.
 */
package com.valvalio.aee.app.crm.g2c;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class TriggerServiceCallerTest {

	/**
	 * Polls until exactly one row has this sequence and state.
	 */
	private static boolean waitState(int seq, String state) throws Exception {
		return TestDb.waitFor(() -> TestDb.count("crmg", "SELECT 1 FROM TI_B_USER_GRPTOCRM WHERE SYNC_SEQUENCE = ? AND STATE = ?",
				seq, state) == 1);
	}

	@Test
	void rowIsState3WithTheErrorWhenTheCallFailsAndStays4Otherwise() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crmg");
		String insert = "INSERT INTO TI_B_USER_GRPTOCRM (SYNC_SEQUENCE, SYNC_DAY, STATE) VALUES (?, 17, '0')";
		TestDb.update("crmg", insert, 1);
		Worker w = AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<g2c workId='g2c' database='crmg' selectSQL=\"SELECT SYNC_SEQUENCE, SYNC_DAY FROM TI_B_USER_GRPTOCRM"
				+ " WHERE STATE = '0'\" updateSQL=\"UPDATE TI_B_USER_GRPTOCRM SET STATE = '1' WHERE SYNC_SEQUENCE ="
				+ " :SYNC_SEQUENCE AND SYNC_DAY = :SYNC_DAY\" sleepStrategy='100' queueLength='5' queueWeight='1'"
				+ " serviceURI='CS.GrpToCrmTriggerSVC' serviceCallClass='com.valvalio.aee.app.crm.g2c.TriggerServiceCaller'"
				+ " param='{database=crmg}'/></items></worker>");
		w.start();
		try {
			assertTrue(waitState(1, "3"));
			TestDb.setting("global.cfg", "service.router.addr", "http://router");
			// Row 2 is inserted only after the router address is set, so the address is in place
			// when the row is taken.
			TestDb.update("crmg", insert, 2);
			assertTrue(waitState(2, "4"));
		} finally {
			w.stop();
			w.join();
		}
		Map<String, String> failed = TestDb.query("crmg", "SELECT * FROM TI_B_USER_GRPTOCRM WHERE SYNC_SEQUENCE = 1").get(0);
		assertTrue(failed.get("RESULT_INFO").startsWith("can not reach the service router for CS.GrpToCrmTriggerSVC"));
		assertTrue(failed.get("SYNC_TIME") != null);
	}
}
