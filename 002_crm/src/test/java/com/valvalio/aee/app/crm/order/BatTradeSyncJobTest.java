/*
 * Checks that the batch trade sync job sets each order's ORDER_STATE and ORDER_RESULT from its
 * TI_B_BATCHTRADE_STATE rows in one OnceWorker pass. A single trade in state 1 gives 1 with that
 * trade's result. Trades 0, 1 and 2 give 1. Trades 0 and 0 give 0 with every result keyed by trade
 * id. Trades -1 and -1 give -1. Trades 0 and -1 give 2 and raise SYNC_COUNT to 1.
 */
package com.valvalio.aee.app.crm.order;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class BatTradeSyncJobTest {

	private static void order(int batch, String operateId, String syncState) throws Exception {
		// Every order is due to sync since yesterday and starts with ORDER_STATE -1, but each has
		// a different SYNC_STATE.
		TestDb.update("cen1", "INSERT INTO TI_B_BATCHORDER_STATE(BATCH_ID, OPERATE_ID, ACCEPT_MONTH, SYNC_STATE,"
				+ " NEXT_SYNC_DATE, ORDER_STATE, CREATE_DATE) VALUES(?, ?, 1, ?, SYSDATE - 1, '-1', SYSDATE - 1)", batch, operateId, syncState);
	}

	private static void trades(int batch, String operateId, String... states) throws Exception {
		for (int i = 0; i < states.length; i++) {
			// Trade ids count from 1 in argument order, and each result is "r" plus its state, so
			// a result shows which trade it came from.
			TestDb.update("cen1", "INSERT INTO TI_B_BATCHTRADE_STATE(BATCH_ID, OPERATE_ID, ACCEPT_MONTH, TRADE_ID,"
					+ " TRADE_STATE, TRADE_RESULT) VALUES(?, ?, 1, ?, ?, ?)", batch, operateId, i + 1, states[i], "r" + states[i]);
		}
	}

	private static Map<String, String> row(String operateId) throws Exception {
		return TestDb.query("cen1", "SELECT ORDER_STATE, ORDER_RESULT, SYNC_COUNT FROM TI_B_BATCHORDER_STATE"
				+ " WHERE OPERATE_ID = ?", operateId).get(0);
	}

	@Test
	void singleTradeOrdersTakeTheTradeAndMultiTradeOrdersFollowTheFourRules() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		order(1, "1000011", "0");
		trades(1, "1000011", "1");
		order(2, "1000012", "1");
		trades(2, "1000012", "0", "1", "2");
		order(3, "1000013", "1");
		trades(3, "1000013", "0", "0");
		order(4, "1000014", "-1");
		trades(4, "1000014", "-1", "-1");
		order(5, "1000015", "2");
		trades(5, "1000015", "0", "-1");

		AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
				+ BatTradeSyncJob.class.getName() + "'/></worker>").start();

		assertEquals("1", row("1000011").get("ORDER_STATE"));
		assertEquals("r1", row("1000011").get("ORDER_RESULT"));
		assertEquals("1", row("1000012").get("ORDER_STATE"));
		assertEquals("0", row("1000013").get("ORDER_STATE"));
		// When every trade is in state 0, the order result maps each trade id to its result.
		assertEquals("{1=r0, 2=r0}", row("1000013").get("ORDER_RESULT"));
		assertEquals("-1", row("1000014").get("ORDER_STATE"));
		assertEquals("2", row("1000015").get("ORDER_STATE"));
		// An order left unsettled at state 2 has its sync attempts counted, here once.
		assertEquals("1", row("1000015").get("SYNC_COUNT"));
	}
}
