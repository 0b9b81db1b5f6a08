/*
 * Exercises the charge-remind pipeline: claimed files listed in TF_AEE_FILEINDB on cen1 are loaded
 * into TI_F_USER_CHARGEREMIND on crm11, moved on to TP_F_USER_CHARGEREMIND, written out as
 * response flag files and archived to TP_FH_USER_CHARGEREMIND, and marked rows are handed to the
 * deal service. setUp maps every number from 13800000000 to 13899999999 to area 0898 and routes
 * that area to crm11, which is why loaded rows are read back from crm11. Jobs run once through
 * run, and readIn wraps the load job and reports the file row's bookkeeping columns. Trade ids in
 * the files lack the year that the TP and history tables carry after the first letter, hence YEAR.
 */
package com.valvalio.aee.app.crm.cr.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;
import com.valvalio.service.client.ServiceFactory;

class ChargeRemindJobsTest {

	/**
	 * The year is inserted after the leading letter of a file's trade id, so M01201000183 matches
	 * M<YEAR>01201000183 in TP and history rows.
	 */
	static final String YEAR = Year.now().toString();

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm11");
		TestDb.setting("dbroute.properties", "route.group.common", "common");
		TestDb.setting("dbroute.properties", "route.common.0898", "crm11");
		TestDb.update("cen1", "INSERT INTO TD_M_MOFFICE VALUES ('13800000000', '13899999999', '0898')");
	}

	private static void run(String job) throws Exception {
		AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
				+ ChargeRemindJobsTest.class.getPackage().getName() + "." + job + "/></worker>").start();
	}

	/**
	 * Registers a chargeremind file row on cen1 pointing at the temp dir. dealCount lands in
	 * RSRV_STR4, and a null there is expected to read 1 after a first load.
	 */
	private void fileRow(String seq, String name, String state, String dealCount) throws Exception {
		TestDb.update("cen1", "INSERT INTO TF_AEE_FILEINDB (FILE_SEQUENCE, FILE_PATH, FILE_NAME, BIZ_TYPE, DEAL_STATE,"
				+ " RSRV_STR4) VALUES (?, ?, ?, 'chargeremind', ?, ?)", seq, dir.toString(), name, state, dealCount);
	}

	private String readIn(String fileState) throws Exception {
		// The done folder is the move target and must exist. readIn can run more than once per
		// test, and createDirectories tolerates the folder already being there.
		Files.createDirectories(dir.resolve("done"));
		run("ChargeRemindDataInDb' databaseCen='cen1' filePathNew='" + dir.resolve("done") + "'");
		return rows("cen1", "SELECT DEAL_STATE, DATA_COUNT, RSRV_STR2, RSRV_STR3, RSRV_STR4 FROM TF_AEE_FILEINDB"
				+ " WHERE FILE_SEQUENCE = ?", fileState);
	}

	/** The rows as text, each row's columns in name order. */
	private static String rows(String route, String sql, Object... values) throws Exception {
		return TestDb.query(route, sql, values).stream().map(TreeMap::new).toList().toString();
	}

	@Test
	void dataInDbReadsAClaimedFileIntoTheRouteOfEachNumberAndMarksTheFileOrAMissingOne() throws Exception {
		Files.writeString(dir.resolve("CFSJ_001.txt"), "M01201000183,13800000001,3311010628560074,300008,0,20100100,"
				+ "20140116,000000,5000,1\nM01201000184,13800000002,33110,300008,0,,20140116,000000,5000,1,77\n");
		fileRow("1", "CFSJ_001.txt", "0", null);

		// Both lines load, so DATA_COUNT is 2, and the file is moved into done.
		assertEquals("[{DATA_COUNT=2, DEAL_STATE=2, RSRV_STR2=0, RSRV_STR3=0, RSRV_STR4=1}]", readIn("1"));
		assertTrue(Files.exists(dir.resolve("done/CFSJ_001.txt")));
		// Each comma-separated field lands in its own column in file order, with the file name in
		// RSRV_STR9 and indbsuccess in RSRV_STR10.
		assertEquals("[{ACT_MODE=1, FEE=5000, INST_ID=null, OPER_CODE=20100100, RSRV_STR1=3311010628560074,"
				+ " RSRV_STR10=indbsuccess, RSRV_STR6=null, RSRV_STR7=null, RSRV_STR8=null, RSRV_STR9=CFSJ_001.txt,"
				+ " SERIAL_NUMBER=13800000001, SERVICE_CODE=0, SP_CODE=300008, START_DATE=20140116, START_TIME=000000,"
				+ " TRADE_ID=M01201000183}]", rows("crm11", "SELECT * FROM TI_F_USER_CHARGEREMIND WHERE TRADE_ID LIKE '%183'"));
		// The second line has an empty sixth field, stored as OPER_CODE 0, and an extra eleventh
		// field, stored as INST_ID.
		assertEquals("[{INST_ID=77, OPER_CODE=0}]",
				rows("crm11", "SELECT OPER_CODE, INST_ID FROM TI_F_USER_CHARGEREMIND WHERE TRADE_ID LIKE '%184'"));

		// CFSJ_002.txt was never written, so its row is expected to end in DEAL_STATE 4.
		fileRow("2", "CFSJ_002.txt", "0", null);
		assertTrue(readIn("2").contains("DEAL_STATE=4"));
	}

	@Test
	void dataInDbTakesAFileLeftInState1AgainSkippingLinesAlreadyInHistory() throws Exception {
		Files.writeString(dir.resolve("CFSM_001.txt"), "M01201000183,13800000001,33110,300008,0,20100100,20140116,"
				+ "000000,5000,1\nM01201000184,13800000002,33110,300008,0,20100100,20140116,000000,5000,1\n");
		// A row already in state 1 with RSRV_STR4 1 is taken again. The history row below holds
		// the first line's trade id with the year inserted.
		fileRow("1", "CFSM_001.txt", "1", "1");
		TestDb.update("crm11", "INSERT INTO TP_FH_USER_CHARGEREMIND (TRADE_ID, ACCEPT_MONTH) VALUES (?, 1)",
				"M" + YEAR + "01201000183");

		// Only the 184 line loads, so DATA_COUNT is 1, RSRV_STR3 is 1 and RSRV_STR4 rises from 1
		// to 2.
		assertEquals("[{DATA_COUNT=1, DEAL_STATE=2, RSRV_STR2=0, RSRV_STR3=1, RSRV_STR4=2}]", readIn("1"));
		assertEquals("[{TRADE_ID=M01201000184}]",
				TestDb.query("crm11", "SELECT TRADE_ID FROM TI_F_USER_CHARGEREMIND").toString());
	}

	@Test
	void dataInDbReadsALeftFileThatCannotBeMovedOnlyOnceInARun() throws Exception {
		Files.writeString(dir.resolve("CFSM_001.txt"), "M01201000183,13800000001,33110,300008,0,20100100,20140116,"
				+ "000000,5000,1\n");
		fileRow("1", "CFSM_001.txt", "1", "1");
		fileRow("2", "CFSJ_002.txt", "0", null);

		// filePathNew names a folder that does not exist, so moving the file fails. A single TI
		// row shows the left file was read once and not again in the same run.
		run("ChargeRemindDataInDb' databaseCen='cen1' filePathNew='" + dir.resolve("missing") + "'");

		assertEquals(1, TestDb.count("crm11", "SELECT 1 FROM TI_F_USER_CHARGEREMIND"));
	}

	@Test
	void transDbMovesRowsDropsTheOnesThereAndMarksRepeatsAnd999999With802() throws Exception {
		// Each entry holds a trade id, an SP_CODE and an OPER_CODE. The serial number is 1380000
		// plus the id's last five digits, so M01201000003 gives 138000000003.
		String[][] rows = { { "M01201000001", "300008", "20100100" }, { "M01201000002", "300008", "1" },
				{ "M01201000003", "300009", "555" }, { "M01201000004", "999999", "802" } };
		for (String[] r : rows) {
			TestDb.update("crm11", "INSERT INTO TI_F_USER_CHARGEREMIND (TRADE_ID, SERIAL_NUMBER, SP_CODE, SERVICE_CODE,"
					+ " OPER_CODE, RSRV_STR9) VALUES (?, ?, ?, '0', ?, 'CFSJ_001.txt')", r[0], "1380000" + r[0].substring(7),
					r[1], r[2]);
		}
		// The first TP row already holds the second trade id with its year. The X row matches the
		// third TI row's serial number, SP_CODE 300009 and 555, which makes that row a repeat.
		TestDb.update("crm11", "INSERT INTO TP_F_USER_CHARGEREMIND (TRADE_ID, SERIAL_NUMBER, SP_CODE, SERVICE_CODE)"
				+ " VALUES (?, '0', '0', '0'), ('X', '138000000003', '300009', '555')", "M" + YEAR + "01201000002");

		run("ChargeRemindTransDbJob' fromDatabase='crm11' toDatabase='crm11'");

		assertTrue(TestDb.query("crm11", "SELECT 1 FROM TI_F_USER_CHARGEREMIND").isEmpty());
		List<Map<String, String>> tp = TestDb.query("crm11", "SELECT TRADE_ID, SEQ, STATUS, SERVICE_CODE, OPER_CODE,"
				+ " FILE_NO, RSRV_STR4, RSRV_STR5, SEND_TIME FROM TP_F_USER_CHARGEREMIND WHERE TRADE_ID LIKE 'M%'"
				+ " ORDER BY TRADE_ID");
		// All four trade ids are expected in TP, including the one that was already there, and TI
		// is left empty.
		assertEquals(4, tp.size());
		// The TI OPER_CODE 20100100 shows up as TP SERVICE_CODE and the TI SERVICE_CODE 0 as
		// OPER_CODE, with SEQ numbered 0001.
		assertEquals("{FILE_NO=CFSJ_001.txt, OPER_CODE=0, RSRV_STR4=0, RSRV_STR5=null, SEND_TIME=null, SEQ=0001,"
				+ " SERVICE_CODE=20100100, STATUS=0, TRADE_ID=M" + YEAR + "01201000001}", new TreeMap<>(tp.get(0)).toString());
		// The repeat gets RSRV_STR4 0002 and a SEND_TIME. The SP_CODE 999999 row with 802 gets
		// 0323 and an RSRV_STR5.
		assertEquals("0002", tp.get(2).get("RSRV_STR4"));
		assertNotNull(tp.get(2).get("SEND_TIME"));
		assertEquals("0323", tp.get(3).get("RSRV_STR4"));
		assertNotNull(tp.get(3).get("RSRV_STR5"));
	}

	@Test
	void rspDbWritesTheFlagLinesOfEachTaggedFileThenArchivesTheRows() throws Exception {
		Path temp = Files.createDirectory(dir.resolve("temp"));
		Files.createDirectories(dir.resolve("m"));
		Files.createDirectories(dir.resolve("j"));
		Files.writeString(temp.resolve("junk.txt"), "x");
		// The M row sent two days ago and the J row in status 3 are expected in the output. The M
		// row sent today is expected to stay in TP untouched.
		TestDb.update("crm11", "INSERT INTO TP_F_USER_CHARGEREMIND (TRADE_ID, SP_CODE, STATUS, SEND_TIME, FEE_FLAG) VALUES"
				+ " ('M202501201000183', '300008', '1', SYSDATE - 2, '0'), ('J202501201000184', '300008', '3', SYSDATE, NULL),"
				+ " ('M202501201000185', '300008', '1', SYSDATE, '0')");
		// M rows go under givenFilePathM and J rows under givenFilePathJ, in files named CFR plus
		// the day plus a suffix.
		String job = "ChargeRemindRspDbJob' database='crm11' sequenceDatabase='crm11' fileNameCommon='CFR'"
				+ " tempFilePath='" + temp + "' givenFilePathM='" + dir.resolve("m") + "' givenFilePathJ='" + dir.resolve("j") + "'";

		run(job);

		// The output folders are polled with waitFor rather than checked once.
		assertTrue(TestDb.waitFor(() -> dir.resolve("m").toFile().list().length == 1 && dir.resolve("j").toFile().list().length == 1));
		String day = TestDb.query("crm11", "SELECT TO_CHAR(SYSDATE,'YYYYMMDD') D FROM DUAL").get(0).get("D");
		// Each line is the trade id with its four year digits removed, followed by a flag after
		// the comma.
		assertEquals("M01201000183,4\n", Files.readString(dir.resolve("m/CFR" + day + ".1")));
		assertEquals("J01201000184,2\n", Files.readString(dir.resolve("j/CFR" + day + ".6")));
		// Both written rows are tagged RSRV_STR9 9, and the stray file in the temp folder is
		// cleared.
		assertTrue(TestDb.waitFor(() -> TestDb.count("crm11", "SELECT 1 FROM TP_F_USER_CHARGEREMIND WHERE RSRV_STR9 = '9'") == 2));
		assertFalse(Files.exists(temp.resolve("junk.txt")));

		// The second run archives the tagged rows to history, recording in RSRV_STR10 the file
		// each went into. Only the untagged row stays in TP.
		run(job);

		assertEquals(1, TestDb.count("crm11", "SELECT 1 FROM TP_F_USER_CHARGEREMIND"));
		assertEquals("[{ACCEPT_MONTH=1, RSRV_STR10=CFR" + day + ".6, TRADE_ID=J202501201000184}, {ACCEPT_MONTH=1,"
				+ " RSRV_STR10=CFR" + day + ".1, TRADE_ID=M202501201000183}]", rows("crm11", "SELECT TRADE_ID, ACCEPT_MONTH,"
						+ " RSRV_STR10 FROM TP_FH_USER_CHARGEREMIND WHERE RSRV_STR7 IS NOT NULL ORDER BY TRADE_ID"));
	}

	@Test
	void dealCallerCallsItsServiceForEachMarkedRow() throws Exception {
		// A router address is configured so the service calls are attempted and logged.
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		TestDb.update("crm11", "INSERT INTO TP_F_USER_CHARGEREMIND (TRADE_ID, SERIAL_NUMBER, STATUS) VALUES"
				+ " ('M1', '13800000001', '0'), ('M2', '13800000002', '0')");
		// The ServiceFactory log is captured to see which rows were sent, and runUntil waits until
		// both trade ids appear in it as JSON fields.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(ServiceFactory.class).addAppender(appender);
		try {
			assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
					+ "<cr workId='cr' database='crm11' selectSQL=\"SELECT TRADE_ID, SERIAL_NUMBER FROM TP_F_USER_CHARGEREMIND"
					+ " WHERE STATUS = '0'\" updateSQL=\"UPDATE TP_F_USER_CHARGEREMIND SET STATUS = '1' WHERE TRADE_ID = :TRADE_ID\""
					+ " sleepStrategy='100' queueLength='10' queueWeight='1' serviceURI='CS.ChargeRemindSVC.deal'"
					+ " serviceCallClass='" + ChargeRemindDealServiceCaller.class.getName() + "' param='{database=crm11}'/>"
					+ "</items></worker>", () -> log.toString().contains("\"TRADE_ID\":\"M1\"")
						&& log.toString().contains("\"TRADE_ID\":\"M2\"")));
			assertTrue(log.toString().contains("call service CS.ChargeRemindSVC.deal"));
		} finally {
			// The appender is removed so that later tests do not write into this log.
			Logger.getLogger(ServiceFactory.class).removeAppender(appender);
		}
	}
}
