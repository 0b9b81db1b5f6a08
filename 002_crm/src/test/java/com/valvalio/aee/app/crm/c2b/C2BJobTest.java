/*
 * Runs C2BJob on a DaemonWorker over crm11 until it publishes a CTBII file into crm11office, then
 * checks the file's lines, the emptied sync and CRM tables, the backups and the history rows.
 * Configuration rows in cen1 say which CRM tables feed the lines and how they are backed up. The
 * tests vary the SQL mode, make a table unreadable or the office folder unreachable, remove the
 * base folder and preload a history row.
 */
package com.valvalio.aee.app.crm.c2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class C2BJobTest {

	/**
	 * The column separator in published lines, the same 0x19 that Dao joins CTB columns with.
	 */
	static final String S = "\u0019";
	/**
	 * Today's day of the month as a number, for the SYNC_DAY columns.
	 */
	static final String TODAY = "TO_NUMBER(TO_CHAR(SYSDATE, 'DD'))";
	static final String BACK1 = "insert into ti_b_user_bak select * from ti_b_user s where (s.sync_sequence, s.sync_day) in ";
	static final String BACK2 = "(select t.sync_sequence, t.sync_day from ti_b_synchinfo_tmp t)";

	@TempDir
	Path base;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm11");
		TestDb.update("crm11", "CREATE TABLE TI_B_USER (SYNC_SEQUENCE NUMBER(16), SYNC_DAY NUMBER(2), USER_ID NUMBER(16),"
				+ " MODIFY_TAG VARCHAR2(1))");
		TestDb.update("crm11", "CREATE TABLE TI_B_USER_BAK AS SELECT * FROM TI_B_USER");
		TestDb.update("crm11", "CREATE TABLE TI_B_CUST (SYNC_SEQUENCE NUMBER(16), SYNC_DAY NUMBER(2), CUST_NAME VARCHAR2(20))");
		// Four sync rows, sequences 1 to 4 with TRADE_ID 9001 to 9004; TI_B_USER covers sequences
		// 1 to 3 with USER_ID 101 to 103 and MODIFY_TAG 1, 0, 1, and TI_B_CUST covers sequence 4
		// alone.
		TestDb.update("crm11", "INSERT INTO TI_B_SYNCHINFO(SYNC_SEQUENCE, SYNC_DAY, TRADE_ID, STATE) SELECT X, " + TODAY
				+ ", 9000 + X, '0' FROM SYSTEM_RANGE(1, 4)");
		TestDb.update("crm11", "INSERT INTO TI_B_USER SELECT X, " + TODAY + ", 100 + X, MOD(X, 2) FROM SYSTEM_RANGE(1, 3)");
		TestDb.update("crm11", "INSERT INTO TI_B_CUST VALUES (4, " + TODAY + ", 'Ann')");
	}

	private static void conf(String syncId, String bTable, String cTable, String mode, String define, String cond,
			String back1, String back2) throws Exception {
		// Every configuration row goes in with STATE '1'.
		TestDb.update("cen1", "INSERT INTO TD_B_CRMTOBILLING(SYNC_ID, B_TABLE, C_TABLE, SQL_MODE, SQL_DEFINE, SQL_COND,"
				+ " BACK_SQL1, BACK_SQL2, STATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, '1')",
				syncId, bTable, cTable, mode, define, cond, back1, back2);
	}

	private String worker() {
		// basePath is the temporary folder, under which the job's crm11office and crm11tempbak
		// folders appear.
		return "<worker worker='com.valvalio.aee.worker.DaemonWorker' interval='100'>"
				+ "<job job='" + C2BJob.class.getName() + "' database='crm11' basePath='" + base + "' timeout='0'/></worker>";
	}

	/** Runs C2BJob on a daemon worker until an office file is out; gives that file's lines. */
	private List<String> sync() throws Exception {
		File office = base.resolve("crm11office").toFile();
		assertTrue(TestDb.runUntil(worker(), () -> office.list() != null && office.list().length == 1));
		File published = office.listFiles()[0];
		// The name is "1_", fourteen digits and "_000000.CTBII", and a copy of the same name must
		// stay in crm11tempbak.
		assertTrue(published.getName().matches("1_\\d{14}_000000\\.CTBII"));
		assertTrue(new File(base.resolve("crm11tempbak").toFile(), published.getName()).isFile());
		assertEquals(0, TestDb.query("crm11", "SELECT 1 FROM TI_B_SYNCHINFO").size());
		assertEquals(0, TestDb.query("crm11", "SELECT 1 FROM TI_B_SYNCHINFO_TMP").size());
		assertEquals(0, TestDb.query("crm11", "SELECT 1 FROM TI_B_USER").size());
		// Three backup rows, one per user row, even when two configuration rows read TI_B_USER.
		assertEquals(3, TestDb.query("crm11", "SELECT 1 FROM TI_B_USER_BAK").size());
		// All four sync rows reach history tagged with the file name, except one already there as
		// 'OLD'.
		assertEquals(4, TestDb.query("crm11", "SELECT 1 FROM TI_BH_SYNCHINFO WHERE RSRV_STR3 = ?", published.getName()).size()
				+ TestDb.query("crm11", "SELECT 1 FROM TI_BH_SYNCHINFO WHERE RSRV_STR3 = 'OLD'").size());
		return Files.readAllLines(published.toPath());
	}

	@Test
	void oneLoopPublishesTheSortedLinesAndEmptiesTheSyncTableAndTheConsoleReportsIt() throws Exception {
		conf("1", "TF_F_USER", "TI_B_USER", "0", "'USER', b.user_id, b.modify_tag", null, BACK1, BACK2);
		conf("3", "TF_F_CUST", "TI_B_CUST", "1", "select 'CUST', b.cust_name from ti_b_synchinfo_tmp t, ti_b_cust b"
				+ " where t.sync_sequence = b.sync_sequence", null, "delete from ti_b_cust where 1 = 0", null);

		List<String> lines = sync();

		// The lines come sorted, so CUST precedes USER whatever the order of configuration rows.
		assertEquals(List.of("CUST" + S + "Ann", "USER" + S + "101" + S + "1", "USER" + S + "102" + S + "0",
				"USER" + S + "103" + S + "1"), lines);
		// Its backup SQL deletes nothing, yet TI_B_CUST still ends empty.
		assertEquals(0, TestDb.query("crm11", "SELECT 1 FROM TI_B_CUST").size());
		assertEquals(List.of("9001", "9002", "9003", "9004"), TestDb.query("crm11",
				"SELECT TRADE_ID FROM TI_BH_SYNCHINFO ORDER BY 1").stream().map(r -> r.get("TRADE_ID")).toList());
		@SuppressWarnings("unchecked")
		Map<String, String> info = (Map<String, String>) AEEPlatform.getInstance().callService("C2B.info");
		assertEquals("0", info.get("AEE_RESULT_CODE"));
		assertEquals(base.resolve("crm11office").toFile().list()[0], info.get("last_file_name"));
		@SuppressWarnings("unchecked")
		Map<String, String> threads = (Map<String, String>) AEEPlatform.getInstance().callService("C2B.tinfo");
		// Each configuration row appears under its B_TABLE followed by its SYNC_ID.
		assertTrue(threads.get("threadInfos").contains("TF_F_USER1=e"), threads.toString());
		assertTrue(threads.get("threadInfos").contains("TF_F_CUST3=e"), threads.toString());
	}

	@Test
	void sqlMode2AddsItsConditionAndTwoRowsOfOneTableAreBackedUpOnceWithTheirOwnBackupSql() throws Exception {
		// The CUST row now lives in TI_B_USER_PLAT, beside the two configuration rows that both
		// read TI_B_USER.
		TestDb.update("crm11", "ALTER TABLE TI_B_CUST RENAME TO TI_B_USER_PLAT");
		conf("1", "TF_F_USER", "TI_B_USER", "0", "'USER', b.user_id", null, BACK1, BACK2);
		conf("2", "TF_F_USER_OPEN", "TI_B_USER", "2", "'OPEN', b.user_id", "b.modify_tag = '0'", BACK1, BACK2);
		conf("3", "TF_F_CUST", "TI_B_USER_PLAT", "1", "select 'CUST', b.cust_name from ti_b_user_plat b", null,
				"delete from ti_b_user_plat where 1 = 0", null);

		// Mode 2 adds MODIFY_TAG '0', so OPEN lists only user 102, while mode 0 lists all three.
		assertEquals(List.of("CUST" + S + "Ann", "OPEN" + S + "102", "USER" + S + "101", "USER" + S + "102",
				"USER" + S + "103"), sync());
	}

	@Test
	void aTableThatCannotBeReadKeepsTheBatchUntilItCanAndThenSendsItWhole() throws Exception {
		conf("1", "TF_F_USER", "TI_B_USER", "0", "'USER', b.user_id", null, BACK1, BACK2);
		conf("3", "TF_F_CUST", "TI_B_CUST", "1", "select 'CUST', b.cust_name from ti_b_cust b", null,
				"delete from ti_b_cust where 1 = 0", null);
		// With TI_B_CUST renamed away the job cannot read it; TI_B_USER empties, yet all four sync
		// rows stay.
		TestDb.update("crm11", "ALTER TABLE TI_B_CUST RENAME TO TI_B_CUST_OFF");
		assertTrue(TestDb.runUntil(worker(), () -> TestDb.count("crm11", "SELECT 1 FROM TI_B_USER") == 0));
		assertEquals(4, TestDb.count("crm11", "SELECT 1 FROM TI_B_SYNCHINFO"));

		TestDb.update("crm11", "ALTER TABLE TI_B_CUST_OFF RENAME TO TI_B_CUST");
		// Once the table is back, the next file holds the USER lines too, though TI_B_USER had
		// been emptied before.
		assertEquals(List.of("CUST" + S + "Ann", "USER" + S + "101", "USER" + S + "102", "USER" + S + "103"), sync());
	}

	@Test
	void aFileThatCouldNotBeMovedGoesOutWithTheNextOne() throws Exception {
		conf("1", "TF_F_USER", "TI_B_USER", "0", "'USER', b.user_id", null, BACK1, BACK2);
		Path share = base.resolve("share");
		// crm11office links to a folder that does not exist yet, so the batch is taken but its
		// file cannot be placed.
		Files.createSymbolicLink(base.resolve("crm11office"), share);
		assertTrue(TestDb.runUntil(worker(), () -> TestDb.count("crm11", "SELECT 1 FROM TI_B_SYNCHINFO") == 0));

		Files.createDirectory(share);
		TestDb.update("crm11", "INSERT INTO TI_B_SYNCHINFO(SYNC_SEQUENCE, SYNC_DAY, TRADE_ID, STATE) VALUES (5, " + TODAY
				+ ", 9005, '0')");
		TestDb.update("crm11", "INSERT INTO TI_B_USER VALUES (5, " + TODAY + ", 105, '1')");
		// The one file in share holds the earlier batch's three users and the new user 105
		// together.
		assertTrue(TestDb.runUntil(worker(), () -> share.toFile().list().length == 1));
		assertEquals(List.of("USER" + S + "101", "USER" + S + "102", "USER" + S + "103", "USER" + S + "105"),
				Files.readAllLines(share.toFile().listFiles()[0].toPath()));
	}

	@Test
	void aMissingBaseFolderStopsTheJobAtItsStart() throws Exception {
		conf("1", "TF_F_USER", "TI_B_USER", "0", "'USER', b.user_id", null, BACK1, BACK2);
		C2BJob job = new C2BJob();
		job.database = "crm11";
		job.basePath = base.resolve("none").toString();
		// Called directly, without a worker: a missing base folder is rejected at once.
		assertThrows(RuntimeException.class, () -> job.initializeJob(null));
	}

	@Test
	void aSyncRowAlreadyInHistoryIsKeptAndTheOthersAreMoved() throws Exception {
		// Sequence 2 is already in history with TRADE_ID 1, so its new row 9002 is not added, yet
		// the sync table still empties.
		TestDb.update("crm11", "INSERT INTO TI_BH_SYNCHINFO(SYNC_SEQUENCE, SYNC_DAY, TRADE_ID, RSRV_STR3) VALUES (2, "
				+ TODAY + ", 1, 'OLD')");
		conf("1", "TF_F_USER", "TI_B_USER", "0", "'USER', b.user_id", null, BACK1, BACK2);

		assertEquals(List.of("USER" + S + "101", "USER" + S + "102", "USER" + S + "103"), sync());
		assertEquals(List.of("1", "9001", "9003", "9004"), TestDb.query("crm11",
				"SELECT TRADE_ID FROM TI_BH_SYNCHINFO ORDER BY 1").stream().map(r -> r.get("TRADE_ID")).toList());
	}
}
