/*
 * Drives three trade service callers through a real MWCWorker on route cen1 and checks the states
 * they leave in TF_B_TRADE, TF_B_ORDER, TI_B_BATCHTRADE_STATE and TL_BPM_ERROR_LOG. setUp seeds
 * order 7 and two of its trades, one without a batch and one tied to batch operation 1000011.
 * items() builds one worker item per caller. Each item's selectSQL picks one group of those rows,
 * and its updateSQL marks the rows '1' before the call. Each test runs the worker until a
 * batch-trade state appears, then checks the other rows.
 */
package com.valvalio.aee.app.crm.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class TradeServiceCallerTest {

	/** One MWCWorker item on route cen1 handing its rows to the caller, which reads its route from param. */
	static String item(String id, Class<?> caller, String select, String update) {
		// The select and update SQL sit inside double-quoted attributes, so they may hold single
		// quotes but not double quotes. The database attribute tells the worker where to poll,
		// while param passes route cen1 on to the caller.
		return "<" + id + " workId='" + id + "' database='cen1' selectSQL=\"" + select + "\" updateSQL=\"" + update
				+ "\" sleepStrategy='100' queueLength='5' queueWeight='1' serviceURI='SVC." + id
				+ "' serviceCallClass='" + caller.getName() + "' param='{database=cen1}'/>";
	}

	/** Starts an MWCWorker with the items, waits until the condition holds and stops it. */
	static void run(String items, String condition) throws Exception {
		// The lambda is the stop condition, and the condition SQL also serves as the failure
		// message, so a timeout names the state that never appeared.
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>" + items
				+ "</items></worker>", () -> TestDb.count("cen1", condition) > 0), condition);
	}

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		// The same staff, department, city and eparchy values are shared by both trades and the
		// order.
		String staff = "'0', 'S1', 'D1', 'C1', '0898', '0898'";
		// Trade 71 has no batch, so only the finish item selects it. Trade 72 carries BATCH_ID
		// 1000011, which sends it to the hain item and links it to the batch-trade row below.
		TestDb.update("cen1", "INSERT INTO TF_B_TRADE(TRADE_ID, ACCEPT_MONTH, ORDER_ID, BATCH_ID, SUBSCRIBE_STATE,"
				+ " CANCEL_TAG, TRADE_STAFF_ID, TRADE_DEPART_ID, TRADE_CITY_CODE, TRADE_EPARCHY_CODE, EPARCHY_CODE)"
				+ " VALUES(71, 1, 7, NULL, '0', " + staff + "), (72, 1, 7, 1000011, '0', " + staff + ")");
		TestDb.update("cen1", "INSERT INTO TF_B_ORDER(ORDER_ID, ACCEPT_MONTH, ORDER_STATE, CANCEL_TAG, TRADE_STAFF_ID,"
				+ " TRADE_DEPART_ID, TRADE_CITY_CODE, TRADE_EPARCHY_CODE, EPARCHY_CODE) VALUES(7, 1, '0', " + staff + ")");
		// The batch-trade row starts at '-1'. The tests wait for it to become '2' when the calls
		// succeed or '1' when they fail.
		TestDb.update("cen1", "INSERT INTO TI_B_BATCHTRADE_STATE(OPERATE_ID, ACCEPT_MONTH, TRADE_ID, TRADE_STATE)"
				+ " VALUES(1000011, 1, 72, '-1')");
	}

	private static String items() {
		return item("finish", TradeFinishServiceCaller.class, "SELECT * FROM TF_B_TRADE WHERE SUBSCRIBE_STATE = '0' AND BATCH_ID IS NULL",
				"UPDATE TF_B_TRADE SET SUBSCRIBE_STATE = '1' WHERE TRADE_ID = :TRADE_ID")
				+ item("hain", TradeFinishHainServiceCaller.class, "SELECT * FROM TF_B_TRADE WHERE SUBSCRIBE_STATE = '0' AND BATCH_ID IS NOT NULL",
						"UPDATE TF_B_TRADE SET SUBSCRIBE_STATE = '1' WHERE TRADE_ID = :TRADE_ID")
				+ item("sendpf", TradeSendPfServiceCaller.class, "SELECT * FROM TF_B_ORDER WHERE ORDER_STATE = '0'",
						"UPDATE TF_B_ORDER SET ORDER_STATE = '1' WHERE ORDER_ID = :ORDER_ID");
	}

	@Test
	void eachRowIsSetToNAndTheHainFinishLeavesItsBatchTradeHanging() throws Exception {
		// With a router address set, the calls are expected to succeed: the batch trade reaches
		// '2', both trades and the order end at 'N', and nothing is logged.
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		run(items(), "SELECT 1 FROM TI_B_BATCHTRADE_STATE WHERE TRADE_STATE = '2'");
		// The batch-trade state can turn while the other two items are still being called, so the
		// remaining states are polled rather than read once.
		assertTrue(TestDb.waitFor(() -> TestDb.count("cen1", "SELECT 1 FROM TF_B_TRADE WHERE SUBSCRIBE_STATE = 'N'") == 2
				&& TestDb.count("cen1", "SELECT 1 FROM TF_B_ORDER WHERE ORDER_STATE = 'N'") == 1));
		assertEquals(0, TestDb.count("cen1", "SELECT 1 FROM TL_BPM_ERROR_LOG"));
	}

	@Test
	void aFailedCallSetsTheFailedStatesAndLogsTheError() throws Exception {
		// No router address is set here, so every call is expected to fail. The three error rows
		// are one per trade plus one for the order.
		run(items(), "SELECT 1 FROM TI_B_BATCHTRADE_STATE WHERE TRADE_STATE = '1'");
		assertTrue(TestDb.waitFor(() -> TestDb.count("cen1", "SELECT 1 FROM TL_BPM_ERROR_LOG") == 3));
		assertEquals(2, TestDb.count("cen1", "SELECT 1 FROM TF_B_TRADE WHERE SUBSCRIBE_STATE = '6'"));
		assertEquals(1, TestDb.count("cen1", "SELECT 1 FROM TF_B_ORDER WHERE ORDER_STATE = '3'"));
		// Both trade rows, including batch trade 72 handled by the hain item, are expected with
		// ERR_DESC 'finish' and the missing-address text in their detail.
		assertEquals(2, TestDb.count("cen1", "SELECT 1 FROM TL_BPM_ERROR_LOG WHERE ERR_DESC = 'finish' AND TRADE_ID IN (71, 72)"
				+ " AND ERR_DETAIL_DESC LIKE '%no router address%'"));
		assertEquals(1, TestDb.count("cen1", "SELECT 1 FROM TL_BPM_ERROR_LOG WHERE ERR_DESC = 'sendpf' AND ORDER_ID = 7"));
	}
}
