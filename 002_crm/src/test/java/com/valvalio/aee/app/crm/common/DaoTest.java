/*
 * Tests Dao against cen1's TD_M_MOFFICE: named binds and route errors in queries, several
 * statements in one transaction in updates, the line format of CTB extracts, and concurrent first
 * use of new routes.
 */
package com.valvalio.aee.app.crm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class DaoTest {

	private final Dao dao = new Dao();

	private final Map<String, String> arg = new HashMap<String, String>();

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		// A padded value, a NULL and a CR LF inside a value make the CTB line format visible.
		TestDb.update("cen1", "INSERT INTO TD_M_MOFFICE VALUES('1380', ' 1389 ', '0898')");
		TestDb.update("cen1", "INSERT INTO TD_M_MOFFICE VALUES('1390', NULL, 'a\r\nb')");
		arg.put("EPARCHY_CODE", "0898");
	}

	private int count() throws Exception {
		return TestDb.query("cen1", "SELECT * FROM TD_M_MOFFICE").size();
	}

	@Test
	void queryBindsByNameAndFailsForUnknownRoute() throws Exception {
		List<Map<String, String>> rows = dao.doDatabaseQueryByRoute(
				"SELECT SERIALNUMBER_S FROM TD_M_MOFFICE WHERE EPARCHY_CODE = :EPARCHY_CODE", arg, "cen1");
		assertEquals("1380", rows.get(0).get("SERIALNUMBER_S"));
		assertEquals(1, rows.size());

		Exception e = assertThrows(Exception.class, () -> dao.doDatabaseQueryByRoute("SELECT 1 FROM DUAL", arg, "nodb"));
		assertEquals("can not get database connection for : nodb", e.getMessage());
	}

	@Test
	void updateRunsEveryPieceInOneTransaction() throws Exception {
		// Split on ';' with the blank piece skipped: the delete removes the 0898 row, the update
		// then sets the one row left, and the count returned is 1.
		int cnt = dao.doDatabaseUpdateByRoute("DELETE FROM TD_M_MOFFICE WHERE EPARCHY_CODE = :EPARCHY_CODE; ;"
				+ "UPDATE TD_M_MOFFICE SET EPARCHY_CODE = :EPARCHY_CODE", arg, "cen1");
		assertEquals(1, cnt);
		assertEquals("0898", TestDb.query("cen1", "SELECT EPARCHY_CODE FROM TD_M_MOFFICE").get(0).get("EPARCHY_CODE"));

		// The insert fails, so the delete before it is rolled back; the same holds for the pair
		// given separately, and one row remains.
		assertThrows(Exception.class, () -> dao.doDatabaseUpdateByRoute(
				"DELETE FROM TD_M_MOFFICE; INSERT INTO NO_TABLE VALUES(1)", arg, "cen1"));
		assertThrows(Exception.class, () -> dao.doDatabaseUpdateByRouteTest("DELETE FROM TD_M_MOFFICE",
				"UPDATE NO_TABLE SET A = 1", arg, "cen1"));
		assertEquals(1, count());
	}

	@Test
	void ctbLinesJoinTrimmedColumnsWith0x19() throws Exception {
		List<String> lines = dao.doDbQueryForCTB(
				"SELECT SERIALNUMBER_S, SERIALNUMBER_E, EPARCHY_CODE FROM TD_M_MOFFICE ORDER BY 1", null, "cen1");
		// Each value is trimmed, NULL becomes empty, CR and LF inside are dropped, columns are
		// joined with 0x19 and each line ends in '\n'.
		assertEquals(Arrays.asList("1380\u00191389\u00190898\n", "1390\u0019\u0019ab\n"), lines);
	}

	/** Jobs starting together open their first connections to a new database at once: all of them work. */
	@Test
	void firstQueriesOfANewDatabaseAtOnceAllSucceed() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int db = 0; db < 10; db++) {
			String route = "fresh" + db;
			// Each round adds a route to an in-memory H2 database in Oracle mode that no Dao has
			// opened yet.
			TestDb.setting("db.cfg", route, "jdbc:h2:mem:" + route + ";MODE=Oracle");
			CountDownLatch go = new CountDownLatch(1);
			List<Future<List<Map<String, String>>>> queries = new ArrayList<Future<List<Map<String, String>>>>();
			for (int i = 0; i < 8; i++) {
				queries.add(pool.submit(() -> {
					// All eight tasks wait on the latch, so their first queries on the route start
					// together.
					go.await();
					return new Dao().doDatabaseQueryByRoute("SELECT TO_NUMBER('1') N FROM DUAL", null, route);
				}));
			}
			go.countDown();
			for (Future<List<Map<String, String>>> q : queries) {
				assertEquals("1", q.get().get(0).get("N"));
			}
		}
		pool.shutdown();
	}
}
