/*
 * Runs eight jobs that each call one named service, then checks each logged call line in run order
 * for its service, address or request fields. Extra job parameters such as campn_id show up as
 * upper-cased request fields, and svcUrl switches TerminalServiceCallJob to a WADE3 call at that
 * address. With the router address emptied, the run returns the service error instead of null.
 */
package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class ServiceCallJobsTest {

	@Test
	void eachJobCallsItsServiceOnceAndAFailedCallFailsTheRun() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		Gtm.reset();
		String[][] jobs = {
				{ "ValueCardImportJob' serviceName='S.valueCard'", "S.valueCard at http://router" },
				{ "IotTransJob' serviceName='S.iotTrans'", "S.iotTrans at" },
				{ "GGCardImportJob' serviceName='S.ggCard'", "S.ggCard at" },
				{ "GenericMembJob' serviceName='S.memb' campn_id='C7'", "\"CAMPN_ID\":\"C7\"" },
				{ "AddMembJob' serviceName='S.add' source_id='9' source_type='2'", "\"SOURCE_ID\":\"9\",\"SOURCE_TYPE\":\"2\"" },
				{ "Wade4ServiceCallJob' svcName='S.wade4'", "S.wade4 at" },
				{ "TerminalServiceCallJob' svcName='S.terminal'", "call service S.terminal at" },
				{ "TerminalServiceCallJob' svcName='S.old' svcUrl='http://wade3'",
						"call WADE3 service S.old at http://wade3, request: {X_TRANS_CODE=[\"S.old\"]}" } };
		for (String[] job : jobs) {
			assertNull(Gtm.run(job[0]), job[0]);
		}
		// Comparing the call count with the job count and then matching by index shows that each
		// job called exactly once and that the jobs ran in order.
		assertEquals(jobs.length, Gtm.CALLS.size());
		for (int i = 0; i < jobs.length; i++) {
			assertTrue(Gtm.CALLS.get(i).contains(jobs[i][1]), Gtm.CALLS.get(i));
		}

		TestDb.setting("global.cfg", "service.router.addr", "");
		Exception e = Gtm.run("GenericMembJob' serviceName='S.memb'");
		assertTrue(e.getMessage().startsWith("call service S.memb error, the error msg is :can not reach"), e.getMessage());
	}
}
