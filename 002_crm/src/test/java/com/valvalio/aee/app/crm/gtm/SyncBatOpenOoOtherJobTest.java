package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class SyncBatOpenOoOtherJobTest {

	static final String JOB = "SyncBatOpenOoOtherJob' database='crm11' eparchy_code='0898'";

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "res", "crm11");
	}

	/** A user opened by batch at noon of the given day. */
	private static void opened(long userId, String day) throws Exception {
		TestDb.update("crm11", "INSERT INTO TF_BH_TRADE(TRADE_TYPE_CODE, USER_ID, SERIAL_NUMBER, CUST_ID, BATCH_ID, ACCEPT_DATE,"
				+ " ACCEPT_MONTH) VALUES ('10', ?, '1390000' || ?, 7, 1, TO_DATE(?, 'YYYY-MM-DD') + 0.5, ?)",
				userId, userId, day, Integer.valueOf(day.substring(5, 7)));
	}

	private static String kept() throws Exception {
		return TestDb.query("res", "SELECT PARA_VALUE1 FROM TF_M_EXT_NUM WHERE PARA_ATTR = 3999 AND EPARCHY_CODE = '0898'")
				.get(0).get("PARA_VALUE1");
	}

	private static String day(int back) {
		return LocalDate.now().minusDays(back).toString();
	}

	/**
	 * The first run makes the kept date (2010-09-12), which H2's TO_DATE will not read with the
	 * given format. From a full date-time put by hand the job goes day by day up to the first user
	 * without a row, whose insert stops at the unreadable characters where its bind marker should be.
	 */
	@Test
	void goesDayByDayFromTheKeptDateToTheFirstUserWithoutRow() throws Exception {
		Exception e = Gtm.run(JOB);
		assertTrue(e.getMessage().contains("TO_DATE"), e.getMessage());
		assertEquals("2010-09-12", kept());

		// user 2 has a row of mode 0 and is passed; user 3, a month later, has none
		TestDb.update("res", "UPDATE TF_M_EXT_NUM SET PARA_VALUE1 = ?", day(40) + " 00:00:00");
		opened(2, day(36));
		TestDb.update("crm11", "INSERT INTO TF_F_USER_OTHERSERV(PARTITION_ID, USER_ID, SERVICE_MODE) VALUES (2, 2, '0')");
		opened(3, day(2));
		e = Gtm.run(JOB);
		assertTrue(e.getMessage().startsWith("Syntax error in SQL statement"), e.getMessage());
		assertEquals(day(3), kept());
		assertEquals(1, TestDb.query("crm11", "SELECT * FROM TF_F_USER_OTHERSERV").size());
	}
}
