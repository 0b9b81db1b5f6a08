/*
 * Runs DestoryPhoneJob on the res route for areas 0898 and 0899 and checks that TF_R_PHONE_RECYCLE
 * is refilled with just the numbers destroyed longer ago than their area keeps them.
 */
package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class DestoryPhoneJobTest {

	@Test
	void theRecycleTableIsRefilledWithTheNumbersDestroyedLongerThanTheEparchysDays() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "res");
		// This existing row is expected to be gone after the run.
		TestDb.update("res", "INSERT INTO TF_R_PHONE_RECYCLE(SERIAL_NUMBER, STATE) VALUES ('13900000000', '1')");
		// 0898 keeps numbers 30 days, 0899 the default 90
		TestDb.update("res", "INSERT INTO TD_S_RECYCLE_RULE VALUES ('0898', '0', '0', '30'), ('0899', '0', '0', NULL)");
		// DESTROY_TIME is set that many days before now.
		String use = "INSERT INTO TF_R_MPHONECODE_USE(SERIAL_NUMBER, EPARCHY_CODE, RES_STATE, DESTROY_TIME) VALUES (?, ?, ?, SYSDATE - CAST(? AS NUMBER))";
		TestDb.update("res", use, "13900000001", "0898", "5", 31);
		TestDb.update("res", use, "13900000002", "0898", "5", 29);
		TestDb.update("res", use, "13900000003", "0898", "1", 31);
		TestDb.update("res", use, "13900000004", "0899", "5", 91);
		TestDb.update("res", use, "13900000005", "0899", "5", 89);
		TestDb.update("res", use, "13900000006", "0730", "5", 91);

		// Only 13900000001 (31 days, over 30) and 13900000004 (91 days, over 90) qualify. 002 and
		// 005 are too recent, 003 has RES_STATE 1, and 006 is in area 0730, which is not listed.
		// Gtm.run returns null when the run threw nothing.
		assertNull(Gtm.run("DestoryPhoneJob' database='res' eparchyCode='0898,0899'"));
		// DAY is expected to hold today's day of the month.
		assertEquals("[{R=13900000001 0898 0 today}, {R=13900000004 0899 0 today}]", TestDb.query("res", "SELECT SERIAL_NUMBER"
				+ " || ' ' || EPARCHY_CODE || ' ' || STATE || CASE WHEN DAY = EXTRACT(DAY FROM SYSDATE) THEN ' today' END R"
				+ " FROM TF_R_PHONE_RECYCLE ORDER BY 1").toString());
	}
}
