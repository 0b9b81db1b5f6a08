/*
 * Checks that the port release job frees only ports whose first value is type 8 or 9, whose second
 * value is 5, whose third date is at least ten days back and whose end date is ahead. Freed rows
 * end in state 1 with RSRV_DATE3 cleared and UPDATE_DATE set to now, while the four other rows
 * keep RSRV_DATE3.
 */
package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class ResPortReleaseJobTest {

	@Test
	void portsHeldTenDaysAreFreed() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "res");
		String port = "INSERT INTO TF_R_RES_OTHER VALUES (?, ?, SYSDATE - CAST(? AS NUMBER), SYSDATE + CAST(? AS NUMBER), SYSDATE)";
		TestDb.update("res", port, "8", "5", 11, 1);
		// Rows held 11 and 10 days back are freed and the 9-day row is not, so ten days counts as
		// held long enough.
		TestDb.update("res", port, "9", "5", 10, 1);
		TestDb.update("res", port, "9", "5", 9, 1);
		TestDb.update("res", port, "8", "5", 11, -1);
		TestDb.update("res", port, "7", "5", 11, 1);
		TestDb.update("res", port, "8", "4", 11, 1);

		assertNull(Gtm.run("ResPortReleaseJob'"));
		assertEquals("[{R=8 freed}, {R=9 freed}]", TestDb.query("res", "SELECT RES_TYPE_CODE || CASE WHEN RSRV_DATE3 IS NULL"
				+ " AND UPDATE_DATE > SYSDATE - 0.01 THEN ' freed' END R FROM TF_R_RES_OTHER WHERE RES_STATE = '1' ORDER BY 1").toString());
		assertEquals(4, TestDb.query("res", "SELECT * FROM TF_R_RES_OTHER WHERE RSRV_DATE3 IS NOT NULL").size());
	}
}
