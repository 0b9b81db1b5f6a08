/*
 * Runs the expire-deal dispatcher through the multi-thread caller worker and checks how each
 * TF_F_EXPIRE_DEAL row ends. The worker selects rows in state 0, marks them P and hands each one
 * to JobServiceCaller. Its serviceURI holds an XML-escaped job element for DealDispacherJob whose
 * database is ${database}, and param gives database=crm. TD_S_STATIC on cen1 maps deal types OK
 * and FAIL to the test's Deal class.
 */
package com.valvalio.aee.app.crm.expiredeal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class DealDispacherJobTest {

	/** The tests' deal class: type FAIL throws, any other returns the route it was handed. */
	public static class Deal implements IBaseExpireDeal {
		public Map<String, String> execute(Map<String, String> in) throws Exception {
			if ("FAIL".equals(in.get("DEAL_TYPE"))) {
				throw new Exception("deal " + in.get("DEAL_ID") + " failed");
			}
			return Collections.singletonMap(EXPIRE_DEAL_RESULT, "done on " + in.get("DATABASE"));
		}
	}

	private static Map<String, String> deal(int id) throws Exception {
		return TestDb.query("crm", "SELECT * FROM TF_F_EXPIRE_DEAL WHERE DEAL_ID = ?", id).get(0);
	}

	@Test
	void dealsRecordFOrEAndATypeWithoutClassIsLeftAsTaken() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm");
		String insert = "INSERT INTO TD_S_STATIC (TYPE_ID, DATA_ID, PDATA_ID, SUBSYS_CODE, EPARCHY_CODE, VALID_FLAG)"
				+ " VALUES ('EXPIRE_DEAL_CLASS', ?, ?, 'CSM', 'ZZZZ', 'U')";
		TestDb.update("cen1", insert, "OK", Deal.class.getName());
		TestDb.update("cen1", insert, "FAIL", Deal.class.getName());
		// Deal 1 counts up from 2 and deal 2 from 0, while type NONE has no class row in
		// TD_S_STATIC.
		TestDb.update("crm", "INSERT INTO TF_F_EXPIRE_DEAL (DEAL_ID, DEAL_TYPE, DEAL_COUNT, DEAL_STATE, DEAL_TIME) VALUES"
				+ " (1, 'OK', 2, '0', DATE '2024-01-02'), (2, 'FAIL', 0, '0', DATE '2024-01-02'), (3, 'NONE', 0, '0', NULL)");
		// The wait ends when two rows reach F or E. Deal 3 never does, so those two rows are deals
		// 1 and 2.
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<deal workId='deal' database='crm' selectSQL=\"SELECT DEAL_ID, DEAL_TYPE, DEAL_COUNT FROM TF_F_EXPIRE_DEAL"
				+ " WHERE DEAL_STATE = '0'\" updateSQL=\"UPDATE TF_F_EXPIRE_DEAL SET DEAL_STATE = 'P' WHERE DEAL_ID = :DEAL_ID\""
				+ " sleepStrategy='100' queueLength='5' queueWeight='1' serviceCallClass='com.valvalio.aee.app.mwci.JobServiceCaller'"
				+ " serviceURI='&lt;job job=&quot;com.valvalio.aee.app.crm.expiredeal.DealDispacherJob&quot;"
				+ " database=&quot;${database}&quot;/&gt;' param='{database=crm}'/></items></worker>",
				() -> TestDb.count("crm", "SELECT 1 FROM TF_F_EXPIRE_DEAL WHERE DEAL_STATE IN ('F', 'E')") == 2));
		Map<String, String> ok = deal(1);
		// A successful deal becomes F, with its count raised by one, the class's result text and a
		// fresh LAST_DEAL_TIME. The text "done on crm" shows the class received crm as DATABASE.
		assertEquals("F 3 done on crm", ok.get("DEAL_STATE") + " " + ok.get("DEAL_COUNT") + " " + ok.get("DEAL_RESULT"));
		assertTrue(ok.get("LAST_DEAL_TIME") != null);
		Map<String, String> failed = deal(2);
		// A failing deal becomes E with the exception message as its result. Its LAST_DEAL_TIME
		// takes the DEAL_TIME the row was inserted with.
		assertEquals("E 1 deal 2 failed", failed.get("DEAL_STATE") + " " + failed.get("DEAL_COUNT") + " " + failed.get("DEAL_RESULT"));
		assertEquals("2024-01-02 00:00:00", failed.get("LAST_DEAL_TIME"));
		Map<String, String> none = deal(3);
		// A type with no class keeps the P set when it was taken, and its count stays 0.
		assertEquals("P 0", none.get("DEAL_STATE") + " " + none.get("DEAL_COUNT"));
	}
}
