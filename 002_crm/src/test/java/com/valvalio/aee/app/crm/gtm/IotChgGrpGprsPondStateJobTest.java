/*
 * Checks that the pond state job, given one service id, sends a user-service state row to the pond
 * service only if the row is in state 0 or E and its end date is still ahead, with one call per
 * row. The update handed to Gtm.reset sets each row named in a request to A, so a row that has
 * been called on no longer matches.
 */
package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.valvalio.aee.test.TestDb;

class IotChgGrpGprsPondStateJobTest {

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void eachServiceStateInState0OrEGoesToThePondService() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm11");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		String state = "INSERT INTO TF_F_USER_SVCSTATE(USER_ID, SERVICE_ID, STATE_CODE, START_DATE, END_DATE)"
				+ " VALUES (?, ?, ?, SYSDATE - 1, SYSDATE + CAST(? AS NUMBER))";
		TestDb.update("crm11", state, 1, 88, "0", 1);
		TestDb.update("crm11", state, 2, 88, "E", 1);
		TestDb.update("crm11", state, 3, 88, "A", 1);
		// User 4's end date is half a day past, so it is left out although its state is 0. User 3
		// is left out by state A and user 5 by service 99.
		TestDb.update("crm11", state, 4, 88, "0", -0.5);
		TestDb.update("crm11", state, 5, 99, "0", 1);
		// the pond service moves the state it is sent to A
		Gtm.reset("crm11", "UPDATE TF_F_USER_SVCSTATE SET STATE_CODE = 'A' WHERE INSTR(?, '\"USER_ID\":\"' || USER_ID || '\"') > 0");

		assertNull(Gtm.run("IotChgGrpGprsPondStateJob' serviceId='88' database='crm11'"));
		// Only users 1 and 2 match, so there are two calls, and the checks below expect them in
		// user id order.
		assertEquals(2, Gtm.CALLS.size());
		for (String call : Gtm.CALLS) {
			assertTrue(call.startsWith("call service SS.IotGprsPondRegSVC.chgGprsPondState at"), call);
		}
		assertTrue(Gtm.CALLS.get(0).contains("\"USER_ID\":\"1\",\"SERVICE_ID\":\"88\",\"STATE_CODE\":\"0\""), Gtm.CALLS.get(0));
		assertTrue(Gtm.CALLS.get(1).contains("\"USER_ID\":\"2\",\"SERVICE_ID\":\"88\",\"STATE_CODE\":\"E\""), Gtm.CALLS.get(1));
	}
}
