/*
 * Tests the first-call pipeline: voice record files registered in TF_AEE_FILEINDB on cen1 are
 * loaded into TP_F_USER_FIRSTCALLTIME on crm11. FirstCallServiceCaller then calls the service for
 * rows in state 0 and either marks them failed or moves them to history. setUp routes the 138
 * number range through area 0898 to crm11 and creates the done folder the load job moves files
 * into. voc builds record lines, fileRow writes a file together with its registration row, and
 * callEach runs the caller until a given count query reaches 2.
 */
package com.valvalio.aee.app.crm.fc.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class FirstCallJobsTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm11");
		TestDb.setting("dbroute.properties", "route.group.common", "common");
		TestDb.setting("dbroute.properties", "route.common.0898", "crm11");
		TestDb.update("cen1", "INSERT INTO TD_M_MOFFICE VALUES ('13800000000', '13899999999', '0898')");
		Files.createDirectories(dir.resolve("done"));
	}

	/** A voice record line: number, called number and user id at their columns, the rest filler. */
	private static String voc(String number, String called, String userId) {
		// There are ninety-six columns, so index 83 exists, and every column not set here is x.
		String[] f = new String[96];
		Arrays.fill(f, "x");
		f[6] = number;
		f[7] = called;
		f[8] = "20140716";
		f[9] = "101010";
		f[83] = userId;
		return String.join(",", f) + "\n";
	}

	/**
	 * Every file row uses FILE_SEQUENCE 1, so each test registers only one file.
	 */
	private void fileRow(String name, String lines) throws Exception {
		Files.writeString(dir.resolve(name), lines);
		TestDb.update("cen1", "INSERT INTO TF_AEE_FILEINDB (FILE_SEQUENCE, FILE_PATH, FILE_NAME, BIZ_TYPE, DEAL_STATE)"
				+ " VALUES ('1', ?, ?, 'firstcall', '0')", dir.toString(), name);
	}

	private static String rows(String route, String sql) throws Exception {
		return TestDb.query(route, sql).stream().map(TreeMap::new).toList().toString();
	}

	@Test
	void generatorHandsEachClaimedFileToTheJobWhichLoadsItsLinesSkippingSpecialCalledNumbers() throws Exception {
		// The second line's called number 10086 is expected to be skipped, while DATA_COUNT still
		// counts both lines.
		fileRow("VOC01_20140716.txt", voc("13800000001", "13900000000", "1001") + voc("13800000002", "10086", "1002"));
		// The generator on cen1 feeds claimed files to the job in a thread pool. The wait ends
		// once the file row is done with both lines counted.
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.worker.EventDrivenThreadPoolWorker'"
				+ " threadCount='2'><job job='" + FirstCallDataInDb.class.getName() + "' databaseCen='cen1' filePathNew='"
				+ dir.resolve("done") + "'/><generator generator='com.valvalio.aee.app.crm.fc.generator."
				+ "FirstCallDataInDbGenerator' database='cen1'/></worker>",
				() -> TestDb.count("cen1", "SELECT 1 FROM TF_AEE_FILEINDB WHERE DEAL_STATE = '2' AND DATA_COUNT = 2") > 0));
		assertTrue(Files.exists(dir.resolve("done/VOC01_20140716.txt")));
		// Only the first line is stored, with its date, time and user id taken from their columns
		// and VOC in RSRV_STR1.
		assertEquals("[{DEAL_DESC=indbsuccess, FILE_NO=VOC01_20140716.txt, RSRV_STR1=VOC, SERIAL_NUMBER=13800000001,"
				+ " START_DATE=20140716, START_TIME=101010, STATE=0, USER_ID=1001}]", rows("crm11", "SELECT SERIAL_NUMBER,"
						+ " USER_ID, START_DATE, START_TIME, FILE_NO, RSRV_STR1, STATE, DEAL_DESC FROM TP_F_USER_FIRSTCALLTIME"));
	}

	@Test
	void aLineForANumberAlreadyPresentGoesToHistoryWithState7() throws Exception {
		// A row for the same number already in state 0 makes the file's line a repeat.
		TestDb.update("crm11", "INSERT INTO TP_F_USER_FIRSTCALLTIME (SERIAL_NUMBER, USER_ID, STATE) VALUES"
				+ " ('13800000001', '1001', '0')");
		fileRow("VOC01_20140716.txt", voc("13800000001", "13900000000", "1001"));

		AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
				+ FirstCallDataInDb.class.getName() + "' databaseCen='cen1' filePathNew='" + dir.resolve("done") + "'/></worker>")
				.start();

		// The file still completes and the existing row is left untouched, while the repeated line
		// goes to history with state 7.
		assertEquals("[{DEAL_STATE=2}]", rows("cen1", "SELECT DEAL_STATE FROM TF_AEE_FILEINDB"));
		assertEquals("[{STATE=0}]", rows("crm11", "SELECT STATE FROM TP_F_USER_FIRSTCALLTIME"));
		assertEquals("[{DEAL_DESC=already recieve, FILE_NO=VOC01_20140716.txt, STATE=7}]",
				rows("crm11", "SELECT FILE_NO, STATE, DEAL_DESC FROM TP_FH_USER_FIRSTCALLTIME"));
	}

	/**
	 * The worker takes rows in state 0 and marks them 1, then waits until expectedSql counts 2
	 * rows, one per number.
	 */
	private static void callEach(String expectedSql) throws Exception {
		assertTrue(TestDb.runUntil("<worker worker='com.valvalio.aee.app.mwci.MWCWorker' threadCount='2'><items>"
				+ "<fc workId='fc' database='crm11' selectSQL=\"SELECT SERIAL_NUMBER FROM TP_F_USER_FIRSTCALLTIME WHERE STATE = '0'\""
				+ " updateSQL=\"UPDATE TP_F_USER_FIRSTCALLTIME SET STATE = '1' WHERE SERIAL_NUMBER = :SERIAL_NUMBER\""
				+ " sleepStrategy='100' queueLength='10' queueWeight='1' serviceURI='CS.FirstCallSVC.deal'"
				+ " serviceCallClass='" + FirstCallServiceCaller.class.getName() + "' param='{database=crm11}'/></items></worker>",
				() -> TestDb.count("crm11", expectedSql) == 2));
	}

	@Test
	void callerMarksFailedCallsState2AndArchivesSuccessfulOnes() throws Exception {
		TestDb.update("crm11", "INSERT INTO TP_F_USER_FIRSTCALLTIME (SERIAL_NUMBER, USER_ID, STATE) VALUES"
				+ " ('13800000001', '1001', '0'), ('13800000002', '1002', '0')");

		// Without a router address both calls fail, and the rows become state 2 with the error and
		// a DEAL_DATE.
		callEach("SELECT 1 FROM TP_F_USER_FIRSTCALLTIME WHERE STATE = '2' AND DEAL_DESC LIKE '%no router address%'"
				+ " AND DEAL_DATE IS NOT NULL");

		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		// The rows are put back to state 0 so the caller takes them again, now with a router
		// address.
		TestDb.update("crm11", "UPDATE TP_F_USER_FIRSTCALLTIME SET STATE = '0'");
		// Successful calls move rows to history in state 3, with a description built from the
		// empty reply fields, leaving the TP table empty.
		callEach("SELECT 1 FROM TP_FH_USER_FIRSTCALLTIME WHERE STATE = '3'"
				+ " AND DEAL_DESC = 'exec_code[null],exec_desc[null],FIRSTCALL_TYPE[null]'");
		assertTrue(TestDb.query("crm11", "SELECT 1 FROM TP_F_USER_FIRSTCALLTIME").isEmpty());
	}
}
