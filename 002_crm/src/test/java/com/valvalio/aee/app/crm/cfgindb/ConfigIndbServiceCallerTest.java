/*
 * Runs ConfigIndbServiceCaller through an MWCWorker over two pending imports in cen1 and waits
 * until import 1 has CRM1_STATE '1' and import 2, whose SQL is NULL, has '3'.
 */
package com.valvalio.aee.app.crm.cfgindb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;

class ConfigIndbServiceCallerTest {

	/**
	 * True when exactly one row has this IMPORT_ID and CRM1_STATE.
	 */
	private static boolean state(int id, String state) {
		return TestDb.count("cen1", "SELECT 1 FROM REQ_MODEL_PROGRAM_DATA WHERE IMPORT_ID = ? AND CRM1_STATE = ?", id, state) == 1;
	}

	@Test
	void importIsMarked1BeforeTheCallAnd3WhenItsSqlIsMissing() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		// the deployment's pair for its CFGDB value CRM1
		TestDb.update("cen1", "ALTER TABLE REQ_MODEL_PROGRAM_DATA ADD (SQL_CRM1 VARCHAR2(4000), CRM1_STATE VARCHAR2(1))");
		TestDb.update("cen1", "INSERT INTO REQ_MODEL_PROGRAM_DATA VALUES (1, 'INSERT INTO T VALUES (1)', '0'), (2, NULL, '0')");
		// Taken rows are set to 'P', so the select no longer sees them; each selected row carries
		// fixed staff, depart and city values and CFGDB 'CRM1'.
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<cfg workId='cfg' database='cen1' selectSQL=\"SELECT IMPORT_ID, 'S1' STAFF_ID, 'D1' DEPART_ID,"
				+ " '0898' EPARCHY_CODE, '0898' CITY_CODE, 'CRM1' CFGDB FROM REQ_MODEL_PROGRAM_DATA WHERE CRM1_STATE = '0'\""
				+ " updateSQL=\"UPDATE REQ_MODEL_PROGRAM_DATA SET CRM1_STATE = 'P' WHERE IMPORT_ID = :IMPORT_ID\""
				+ " sleepStrategy='100' queueLength='5' queueWeight='1' serviceURI='SS.ConfigIndbSVC'"
				+ " serviceCallClass='com.valvalio.aee.app.crm.cfgindb.ConfigIndbServiceCaller' param='{database=cen1}'/>"
				+ "</items></worker>", () -> state(1, "1") && state(2, "3")));
	}
}
