/*
 * Checks the three pay card audit jobs, which each read their own table's rows for a given model,
 * call their audit method on RM.ValueCardActivateSvc and write the outcome back into DEAL_TAG. The
 * shared setup gives each table two rows with tag 1, dated yesterday or, for the month table, last
 * month. Each test then resets Gtm with the updates that the service replies run.
 */
package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.valvalio.aee.test.TestDb;

class PayCardCheckJobTest {

	/**
	 * This is SQL text, not a value, so each insert computes yesterday's day of the month when it
	 * runs, for example 14 on the 15th.
	 */
	static final String YESTERDAY = "TO_NUMBER(TO_CHAR(SYSDATE - 1, 'dd'))";

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "res");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		// rows of model 0 (the first of each table) and of model 1
		TestDb.update("res", "INSERT INTO TF_B_PAYCARD_CHECK_CHV(COMPARA_ID, DAYS, DEAL_TAG, COMP_STATE) SELECT X, "
				+ YESTERDAY + ", '1', '0' FROM SYSTEM_RANGE(3, 4)");
		// The first month row sent shows its SEQUENCE 10 under the key VALUE_CARD_NO.
		TestDb.update("res", "INSERT INTO TF_B_PAYCARD_CHECK_MONTH(SEQUENCE, ACCEPT_MONTH, DEAL_TAG)"
				+ " SELECT X, TO_NUMBER(TO_CHAR(ADD_MONTHS(SYSDATE, -1), 'mm')), '1' FROM SYSTEM_RANGE(10, 11)");
		TestDb.update("res", "INSERT INTO TF_B_PAYCARD_CHECK_ACT(SERIALNO, DAYS, DEAL_TAG, COM_TYPE) SELECT X, "
				+ YESTERDAY + ", '1', '0' FROM SYSTEM_RANGE(3, 4)");
	}

	/**
	 * The tags of all rows are joined in key order, so "2,1" means the lower-keyed row was taken
	 * off the audit and the higher one still has tag 1.
	 */
	private static String tags(String table, String key) throws Exception {
		return TestDb.query("res", "SELECT LISTAGG(DEAL_TAG) WITHIN GROUP (ORDER BY " + key + ") T FROM " + table).get(0).get("T");
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void eachRowOfTheModelGoesToItsAuditService() throws Exception {
		// the audit service takes the row it is sent off the audit (DEAL_TAG 2)
		String done = "UPDATE %s SET DEAL_TAG = '2' WHERE INSTR(?, ROWID) > 0";
		Gtm.reset("res", String.format(done, "TF_B_PAYCARD_CHECK_CHV"), String.format(done, "TF_B_PAYCARD_CHECK_MONTH"),
				String.format(done, "TF_B_PAYCARD_CHECK_ACT"));
		for (String job : new String[] { "PayCardDayCheckJob", "PayCardMonthCheckJob", "PayCardActCheckJob" }) {
			assertNull(Gtm.run(job + "' model='0'"));
		}
		// Model 0 holds only the first row of each table, so three jobs make three calls, one
		// each.
		assertEquals(3, Gtm.CALLS.size());
		String[] sent = { "allCardsChargeAudithADay at.*\"COMPARA_ID\":\"3\".*", "allCardsAudithAMouth at.*\"VALUE_CARD_NO\":\"10\".*",
				"allCardsActiveAudithADay at.*\"SERIALNO\":\"3\".*" };
		for (int i = 0; i < 3; i++) {
			// The calls come in job order, and each carries the key of its table's first row: 3,
			// 10 and 3.
			assertTrue(Gtm.CALLS.get(i).matches("call service RM.ValueCardActivateSvc." + sent[i]), Gtm.CALLS.get(i));
		}
		assertEquals("2,1", tags("TF_B_PAYCARD_CHECK_CHV", "COMPARA_ID"));
		assertEquals("2,1", tags("TF_B_PAYCARD_CHECK_MONTH", "SEQUENCE"));
		assertEquals("2,1", tags("TF_B_PAYCARD_CHECK_ACT", "SERIALNO"));
	}

	@Test
	void aFailedCallMarksItsRow() throws Exception {
		// An empty router address makes every service call fail.
		TestDb.setting("global.cfg", "service.router.addr", "");
		Gtm.reset();
		// The run's result is not checked here. Model 1 picks only row 4, and its failed call sets
		// DEAL_TAG 5 and appends the error to REMARK, which gives "1,5".
		Gtm.run("PayCardDayCheckJob' model='1'");
		assertEquals("1,5", tags("TF_B_PAYCARD_CHECK_CHV", "COMPARA_ID"));
		String remark = TestDb.query("res", "SELECT REMARK FROM TF_B_PAYCARD_CHECK_CHV WHERE COMPARA_ID = 4").get(0).get("REMARK");
		assertTrue(remark.endsWith("no router address (service.router.addr)"), remark);
	}
}
