package com.valvalio.aee.app.crm.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
	private static void opened(long userId, LocalDate day) throws Exception {
		TestDb.update("crm11", "INSERT INTO TF_BH_TRADE(TRADE_TYPE_CODE, USER_ID, SERIAL_NUMBER, CUST_ID, BATCH_ID, ACCEPT_DATE,"
				+ " ACCEPT_MONTH) VALUES ('10', ?, '1390000' || ?, 7, 1, TO_DATE(?, 'YYYY-MM-DD') + 0.5, ?)",
				userId, userId, day.toString(), day.getMonthValue());
	}

	private static String kept() throws Exception {
		return TestDb.query("res", "SELECT PARA_VALUE1 FROM TF_M_EXT_NUM WHERE PARA_ATTR = 3999 AND EPARCHY_CODE = '0898'")
				.get(0).get("PARA_VALUE1");
	}

	/**
	 * From the kept date (the date-only text the job writes) three days before a month's 2nd the
	 * job goes day by day across the month change: a batch-opened user without a row of mode 0
	 * gets one, the others are passed. The kept date is then the last day done (today), and a
	 * second start goes on from there.
	 */
	@Test
	void goesDayByDayAcrossTheMonthChangeAndOnFromTheKeptDate() throws Exception {
		LocalDate second = LocalDate.now().minusDays(1).withDayOfMonth(2);
		TestDb.update("res", "INSERT INTO TF_M_EXT_NUM(EPARCHY_CODE, PARA_ATTR, PARA_VALUE1) VALUES ('0898', 3999, ?)",
				second.minusDays(3).toString());
		opened(2, second.minusDays(2));
		TestDb.update("crm11", "INSERT INTO TF_F_USER_OTHERSERV(PARTITION_ID, USER_ID, SERVICE_MODE) VALUES (2, 2, '0')");
		opened(3, second.minusDays(2));
		opened(4, second.minusDays(1));

		assertNull(Gtm.run(JOB));
		assertEquals("3 4", TestDb.col("crm11", "SELECT USER_ID FROM TF_F_USER_OTHERSERV WHERE SERVICE_MODE = 'bt' ORDER BY 1"));
		assertEquals(LocalDate.now().toString(), kept());

		opened(5, LocalDate.now());
		assertNull(Gtm.run(JOB));
		assertEquals("3 4 5", TestDb.col("crm11", "SELECT USER_ID FROM TF_F_USER_OTHERSERV WHERE SERVICE_MODE = 'bt' ORDER BY 1"));
	}
}
