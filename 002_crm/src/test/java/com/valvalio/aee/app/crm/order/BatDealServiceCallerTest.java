/*
 * Checks the batch deal callers, which take deal rows in state 3, call the service of each row's
 * batch type, and write back state 5 with a trade id or state 6 with the error. The setup stores
 * two types: BATWLW with a trans class and BATPLAIN without one. It adds one batch, one task whose
 * request JSON is split across CODING_STR1 and CODING_STR2, and one state-3 row of each type. It
 * then rebuilds the BatchTypeConf singleton and attaches an appender to the ServiceFactory logger,
 * so each call line can be read back.
 */
package com.valvalio.aee.app.crm.order;

import static com.valvalio.aee.app.crm.order.TradeServiceCallerTest.item;
import static com.valvalio.aee.app.crm.order.TradeServiceCallerTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.app.crm.common.BatchTypeConf;
import com.valvalio.aee.test.TestDb;
import com.valvalio.service.client.ServiceFactory;

class BatDealServiceCallerTest {

	/**
	 * This collects one logged line per service call, which the first test splits on newlines.
	 */
	private final StringWriter calls = new StringWriter();

	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), calls);

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm");
		TestDb.update("cen1", "INSERT INTO TD_B_BATCHTYPE VALUES('BATWLW', 'SS.WlwSVC', ?, '1', '1'),"
				+ " ('BATPLAIN', 'SS.PlainSVC', NULL, '2', '1')", "com.valvalio.aee.app.crm.transclass.BatWLWServChgTrans");
		TestDb.update("cen1", "INSERT INTO TF_B_TRADE_BAT(BATCH_ID, STAFF_ID, DEPART_ID, CITY_CODE, EPARCHY_CODE,"
				+ " IN_MODE_CODE) VALUES(1, 'S1', 'D1', 'C1', '0898', '0')");
		TestDb.update("cen1", "INSERT INTO TF_B_TRADE_BAT_TASK(BATCH_TASK_ID, CODING_STR1, CODING_STR2)"
				+ " VALUES(1, '{\"SERVICE_ID\":\"22\",', '\"TRADE_TYPE_CODE\":\"1\"}')");
		TestDb.update("cen1", "INSERT INTO TF_B_TRADE_BATDEAL(OPERATE_ID, BATCH_ID, BATCH_TASK_ID, BATCH_OPER_TYPE,"
				+ " SERIAL_NUMBER, DEAL_STATE) VALUES(1000011, 1, 1, 'BATWLW', '13800000001', '3'),"
				+ " (1000012, 1, 1, 'BATPLAIN', '13800000002', '3')");
		// the batch types as the singleton would load them from this database
		Constructor<BatchTypeConf> k = BatchTypeConf.class.getDeclaredConstructor();
		k.setAccessible(true);
		// Setting the static _instance to a fresh object before each test drops any instance that
		// an earlier test built from other rows.
		field(BatchTypeConf.class, "_instance").set(null, k.newInstance());
		// The logger is static, so the appender is added per test and removed after it; otherwise
		// the captured lines would pile up across tests.
		Logger.getLogger(ServiceFactory.class).addAppender(appender);
	}

	@AfterEach
	void tearDown() {
		Logger.getLogger(ServiceFactory.class).removeAppender(appender);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * The select takes the state-3 rows, and the update marks each taken row 4, with :OPERATE_ID
	 * bound from that row.
	 */
	private static String batdeal(Class<?> caller) {
		return item("batdeal", caller, "SELECT * FROM TF_B_TRADE_BATDEAL WHERE DEAL_STATE = '3'",
				"UPDATE TF_B_TRADE_BATDEAL SET DEAL_STATE = '4' WHERE OPERATE_ID = :OPERATE_ID");
	}

	@Test
	void eachTypeCallsItsServiceWithItsTransClassOrTheRowAndHnanMovesTheDoneRows() throws Exception {
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		// Under the hnan spec, finished rows move to TF_BH_TRADE_BATDEAL, which the asserts show:
		// two history rows and an empty current table.
		TestDb.setting("global.cfg", "AEE_RELEASE_SPEC", "hnan");
		// The second query returns a row only once both deal rows are in the history table.
		run(batdeal(BatDealServiceCaller.class), "SELECT 1 FROM TF_BH_TRADE_BATDEAL HAVING COUNT(1) = 2");

		assertEquals(2, TestDb.count("cen1", "SELECT 1 FROM TF_BH_TRADE_BATDEAL WHERE DEAL_STATE = '5' AND TRADE_ID IS NOT NULL"));
		assertEquals(0, TestDb.count("cen1", "SELECT 1 FROM TF_B_TRADE_BATDEAL"));
		String[] sent = calls.toString().split("\n");
		// The two calls can be logged in either order, so each one is picked by its service name.
		String wlw = sent[0].contains("SS.WlwSVC") ? sent[0] : sent[1];
		String plain = sent[0].contains("SS.WlwSVC") ? sent[1] : sent[0];
		// The WLW call is built by its trans class, so the task's SERVICE_ID 22 arrives as
		// SUSPEND_SERVICE and no CODING_STR is sent.
		assertTrue(wlw.contains("\"SUSPEND_SERVICE\":\"22\"") && !wlw.contains("CODING_STR"), wlw);
		assertTrue(wlw.contains("\"STAFF_ID\":\"S1\"") && wlw.contains("\"BATCH_DEAL_TYPE\":\"1\""), wlw);
		assertTrue(plain.contains("SS.PlainSVC") && plain.contains("\"SERIAL_NUMBER\":\"13800000002\""), plain);
		// The plain call sends both task halves joined into one JSON text, escaped inside the
		// request.
		assertTrue(plain.contains("\"CODING_STR\":\"{\\\"SERVICE_ID\\\":\\\"22\\\",\\\"TRADE_TYPE_CODE\\\":\\\"1\\\"}\""), plain);
	}

	@Test
	void aFailedCallLeavesState6WithTheError() throws Exception {
		// No router address is set here, so both rows fail to state 6 with the router error in
		// DEAL_DESC.
		run(batdeal(BatDealServiceCaller.class), "SELECT 1 FROM TF_B_TRADE_BATDEAL WHERE DEAL_STATE = '6'"
				+ " AND DEAL_DESC LIKE '%no router address%' HAVING COUNT(1) = 2");
	}

	@Test
	void anErrorWithoutMessageLeavesState6WithItsKind() throws Exception {
		// The exception has no message, so DEAL_DESC falls back to its class name. Map.of is
		// unmodifiable, so it is copied into a HashMap.
		new BatDealServiceCaller().onError(new HashMap<String, String>(Map.of("OPERATE_ID", "1000011")), null, null,
				new NullPointerException());
		assertEquals(1, TestDb.count("cen1", "SELECT 1 FROM TF_B_TRADE_BATDEAL WHERE OPERATE_ID = 1000011"
				+ " AND DEAL_STATE = '6' AND DEAL_DESC = 'java.lang.NullPointerException'"));
	}

	@Test
	void hainCallerRecordsTheOrdersTradesForSync() throws Exception {
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		TestDb.setting("global.cfg", "AEE_RELEASE_SPEC", "hain");
		// Only row 1000011 is left for the hain caller.
		TestDb.update("cen1", "DELETE FROM TF_B_TRADE_BATDEAL WHERE OPERATE_ID = 1000012");
		// the order id the router stand-in answers next
		String orderId = String.valueOf(((AtomicLong) field(ServiceFactory.class, "ORDER_IDS").get(null)).get() + 1);
		// Trades 71 and 72 are filed under that order id, with its sixth digit as ACCEPT_MONTH,
		// and the caller then records both for sync.
		TestDb.update("crm", "INSERT INTO TF_B_TRADE(TRADE_ID, ORDER_ID, ACCEPT_MONTH) VALUES(71, ?, ?), (72, ?, ?)",
				orderId, orderId.substring(5, 6), orderId, orderId.substring(5, 6));
		run(batdeal(BatDealHainServiceCaller.class), "SELECT 1 FROM TI_B_BATCHORDER_STATE WHERE ORDER_ID = " + orderId
				+ " AND OPERATE_ID = 1000011 AND ACCEPT_MONTH = 1 AND SYNC_STATE = '-1' AND ORDER_STATE = '-1'");

		assertEquals(2, TestDb.count("cen1", "SELECT 1 FROM TI_B_BATCHTRADE_STATE WHERE OPERATE_ID = 1000011 AND BATCH_ID = 1"
				+ " AND TRADE_ID IN (71, 72) AND TRADE_STATE = '-1'"));
		// The deal row keeps the returned order id in TRADE_ID.
		assertEquals(1, TestDb.count("cen1", "SELECT 1 FROM TF_B_TRADE_BATDEAL WHERE DEAL_STATE = '5' AND TRADE_ID = " + orderId));
	}
}
