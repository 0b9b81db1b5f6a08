/*
 * Checks the gift job over TL_B_TIETLOG rows in cen1. For a logged trade found in TF_BH_TRADE on
 * crm11, it matches the user row against a 9711 rule, looks up the gift that a 1275 rule names for
 * the user's terms, and calls the service named by svcName. Each log row gets its outcome:
 * PREVALUEC2 1 when the gift is given or none is named, 3 with the error in RSRV_STR6 when the
 * call fails, and for a trade not yet finished, no mark and a PREVALUED2 pushed ahead.
 */
package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class TieTPfJobTest {

	static final String JOB = "TieTPfJob' svcName='SS.PresentSVC.give' database='cen1'";

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm11");
		// These two routes map eparchy 0898 to crm11, so trades and user rows are read there.
		TestDb.setting("dbroute.properties", "route.group.common", "common");
		TestDb.setting("dbroute.properties", "route.common.0898", "crm11");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		// the gift rule: 9711 says a gift is due for the user's terms, 1275 names gift G1 for 'T1'
		TestDb.update("cen1", "INSERT INTO TD_S_COMMPARA(SUBSYS_CODE, PARAM_ATTR, PARA_CODE1, PARA_CODE2, PARA_CODE3,"
				+ " PARA_CODE4, PARA_CODE6, EPARCHY_CODE, END_DATE) VALUES ('CSM', 9711, 'P', 'B', 'A', 'T1', '1', 'ZZZZ', SYSDATE + 1)");
		TestDb.update("cen1", "INSERT INTO TD_S_COMMPARA(SUBSYS_CODE, PARAM_ATTR, PARAM_CODE, PARA_CODE1, PARA_CODE14,"
				+ " EPARCHY_CODE, END_DATE) VALUES ('CSM', 1275, 'G1', 'T1', 'H', '0898', SYSDATE + 1)");
	}

	/** A log row for a finished trade (month 07) whose user has terms rsrvStr3, and that user's row. */
	private static void finished(long tradeId, String rsrvStr3) throws Exception {
		// Each finished trade needs three rows: the log row in cen1, the history trade, and the
		// user row. The user row carries P, B and A like the 9711 rows, so only its terms in
		// RSRV_STR3 differ between cases. INST_ID 55 and RSRV_VALUE reach the call as PRE_INST_ID
		// and SERIAL_NUMBER.
		log(tradeId);
		TestDb.update("crm11", "INSERT INTO TF_BH_TRADE(TRADE_ID, ACCEPT_MONTH, TRADE_TYPE_CODE, RSRV_STR10) VALUES (?, 7, '1560', '1')", tradeId);
		TestDb.update("crm11", "INSERT INTO TF_F_USER_OTHER(TRADE_ID, INST_ID, RSRV_VALUE, RSRV_STR1, RSRV_STR2, RSRV_STR3,"
				+ " RSRV_STR27) VALUES (?, 55, '13800000001', 'A', 'B', ?, 'P')", tradeId, rsrvStr3);
	}

	private static void log(long tradeId) throws Exception {
		TestDb.update("cen1", "INSERT INTO TL_B_TIETLOG(CHARGE_ID, TRADE_EPARCHY_CODE, TRADE_TYPE_CODE) VALUES (?, '0898', '1562')", tradeId);
	}

	/** PREVALUEC2, RSRV_STR6 and whether PREVALUED2 is an hour ahead. */
	private static Map<String, String> row(long tradeId) throws Exception {
		// SYSDATE + 0.04 is about 58 minutes ahead, so 'later' means the retry time was set at
		// least that far out.
		return TestDb.query("cen1", "SELECT PREVALUEC2, RSRV_STR6, CASE WHEN PREVALUED2 > SYSDATE + 0.04 THEN 'later' END WHEN_"
				+ " FROM TL_B_TIETLOG WHERE CHARGE_ID = ?", tradeId).get(0);
	}

	@Test
	void aDueGiftIsGivenAndAnUnfinishedTradeIsRetriedLater() throws Exception {
		finished(2013070001L, "T1");
		log(2013070002L);
		// Trade 2013070002 is in TF_B_TRADE only, not in the history table, so it counts as
		// unfinished and gets no call.
		TestDb.update("crm11", "INSERT INTO TF_B_TRADE(TRADE_ID, ACCEPT_MONTH, TRADE_TYPE_CODE) VALUES (2013070002, 7, '1562')");
		Gtm.reset();
		assertNull(Gtm.run(JOB));
		assertEquals(1, Gtm.CALLS.size());
		assertTrue(Gtm.CALLS.get(0).matches("call service SS.PresentSVC.give at.*"
				+ "\"PRESENT\":\"G1\",\"PRE_INST_ID\":\"55\",\"SERIAL_NUMBER\":\"13800000001\".*"), Gtm.CALLS.get(0));
		assertEquals("1", row(2013070001L).get("PREVALUEC2"));
		assertNull(row(2013070002L).get("PREVALUEC2"));
		assertEquals("later", row(2013070002L).get("WHEN_"));
	}

	@Test
	void noGiftCodeMeansNoCallAndAFailedCallMarksTheRowFailed() throws Exception {
		// An empty router address makes the gift call fail.
		TestDb.setting("global.cfg", "service.router.addr", "");
		// a gift is due for terms T2 too, but no gift is named for them
		TestDb.update("cen1", "INSERT INTO TD_S_COMMPARA(SUBSYS_CODE, PARAM_ATTR, PARA_CODE1, PARA_CODE2, PARA_CODE3,"
				+ " PARA_CODE4, PARA_CODE6, EPARCHY_CODE, END_DATE) VALUES ('CSM', 9711, 'P', 'B', 'A', 'T2', '1', '0898', SYSDATE + 1)");
		finished(2013070003L, "T2");
		finished(2013070004L, "T1");
		Gtm.reset();
		Gtm.run(JOB);
		// A second run checks that both outcomes still hold after another pass over the same log
		// rows.
		Gtm.run(JOB);
		// Terms T2 have a 9711 rule but no 1275 gift, so no call is made and the row is marked 1
		// like a given one.
		assertEquals("1", row(2013070003L).get("PREVALUEC2"));
		assertEquals("3", row(2013070004L).get("PREVALUEC2"));
		assertTrue(row(2013070004L).get("RSRV_STR6").startsWith("call service SS.PresentSVC.give error, the error msg is :can not reach"));
	}
}
