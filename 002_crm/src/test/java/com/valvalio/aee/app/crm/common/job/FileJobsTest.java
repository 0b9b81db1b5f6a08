/*
 * Runs the file-registration and old-file cleanup jobs once each against a fresh cen1 schema, then
 * checks the files left on disk and the TF_AEE_FILEINDB rows. Each test builds its own folders
 * under the JUnit temp dir and calls run with a job class name followed by its XML attributes. The
 * second run in the first test works on the rows written by the first run, so the order of runs
 * within a test matters.
 */
package com.valvalio.aee.app.crm.common.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

class FileJobsTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
	}

	/**
	 * The job text is spliced into job='...': it starts with the class's simple name, must close
	 * that quote itself and must end with a complete quoted attribute, since only /> follows it.
	 */
	private static void run(String job) throws Exception {
		AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
				+ FileJobsTest.class.getPackage().getName() + "." + job + "/></worker>").start();
	}

	@Test
	void fileInfoInDbMovesAndRegistersFilesAndWithNoneDeletesOldDoneRows() throws Exception {
		Path in = Files.createDirectory(dir.resolve("in"));
		Path store = Files.createDirectory(dir.resolve("store"));
		Files.writeString(in.resolve("CFSJ_001.txt"), "x\n");
		// maxday 5 is the age limit that the cleanup in the second run is checked against.
		String job = "FileInfoInDbJob' database='cen1' biztype='chargeremind' maxday='5' tempFilePath='" + in
				+ "' filePath='" + store + "'";

		run(job);

		assertFalse(Files.exists(in.resolve("CFSJ_001.txt")));
		assertTrue(Files.exists(store.resolve("CFSJ_001.txt")));
		List<Map<String, String>> rows = TestDb.query("cen1", "SELECT * FROM TF_AEE_FILEINDB");
		assertEquals(1, rows.size());
		assertEquals(store.toString(), rows.get(0).get("FILE_PATH"));
		assertEquals("CFSJ_001.txt", rows.get(0).get("FILE_NAME"));
		assertEquals("chargeremind", rows.get(0).get("BIZ_TYPE"));
		assertEquals("CFSJ", rows.get(0).get("FILE_TYPE"));
		assertEquals("0", rows.get(0).get("DEAL_STATE"));
		// FILE_SEQUENCE is the database's current day as YYYYMMDD followed by 1, for the first
		// file registered that day.
		assertEquals(TestDb.query("cen1", "SELECT TO_CHAR(SYSDATE,'YYYYMMDD') D FROM DUAL").get(0).get("D") + "1",
				rows.get(0).get("FILE_SEQUENCE"));

		// The in folder is now empty, so the second run only cleans up. Row 1 is done and was
		// removed 6 days ago, beyond maxday 5, so it goes. Row 2 is only 4 days old, and row 3,
		// though 6 days old, belongs to firstcall, so both stay.
		TestDb.update("cen1", "UPDATE TF_AEE_FILEINDB SET DEAL_STATE = '2', REMOVE_DATE = SYSDATE - 6");
		TestDb.update("cen1", "INSERT INTO TF_AEE_FILEINDB (FILE_SEQUENCE, BIZ_TYPE, DEAL_STATE, REMOVE_DATE)"
				+ " VALUES ('2', 'chargeremind', '2', SYSDATE - 4), ('3', 'firstcall', '2', SYSDATE - 6)");
		run(job);

		assertEquals("[{FILE_SEQUENCE=2}, {FILE_SEQUENCE=3}]",
				TestDb.query("cen1", "SELECT FILE_SEQUENCE FROM TF_AEE_FILEINDB ORDER BY 1").toString());
	}

	@Test
	void fileInfoInDbLeavesAFileItCannotRegisterInItsFolder() throws Exception {
		Path in = Files.createDirectory(dir.resolve("in"));
		Path store = Files.createDirectory(dir.resolve("store"));
		Files.writeString(in.resolve("CFSJ_001.txt"), "x\n");
		Files.writeString(in.resolve("CFSJ.txt"), "x\n");
		String job = "FileInfoInDbJob' biztype='chargeremind' tempFilePath='" + in + "' filePath='" + store + "' database='";

		// The crm route is not set up in this test, so this run cannot register anything and both
		// files must stay.
		run(job + "crm'");
		assertEquals("[CFSJ.txt, CFSJ_001.txt]", List.of(in.toFile().list()).stream().sorted().toList().toString());

		run(job + "cen1'");
		// On cen1 the underscored file is registered and moved, while CFSJ.txt is expected to stay
		// behind.
		assertEquals("[CFSJ.txt]", List.of(in.toFile().list()).toString());
		assertEquals("CFSJ_001.txt", TestDb.col("cen1", "SELECT FILE_NAME FROM TF_AEE_FILEINDB"));
	}

	@Test
	void oldFilesRemoveDeletesFilesOfTheGivenPrefixesOlderThanTheDaysKept() throws Exception {
		TestDb.update("cen1", "INSERT INTO TD_S_COMMPARA (SUBSYS_CODE, PARAM_ATTR, PARAM_CODE, PARA_CODE1, PARA_CODE2,"
				+ " PARA_CODE7, PARA_CODE12) VALUES ('CSM', 2317, '1', ?, '3', 'CFR', 'VOC')", dir.toString());
		// This is four days in milliseconds. The CFR and VOC prefixes sit in PARA_CODE7 and
		// PARA_CODE12, with 3 days kept in PARA_CODE2. So only CFR_old and VOC_old should go:
		// CFR_new is too new, and XYZ_old has another prefix.
		long old = System.currentTimeMillis() - 4 * 86400000L;
		for (String name : new String[] { "CFR_old", "VOC_old", "CFR_new", "XYZ_old" }) {
			File f = Files.writeString(dir.resolve(name), "x").toFile();
			if (name.endsWith("old")) {
				f.setLastModified(old);
			}
		}

		run("OldFilesRemoveJob' database='cen1'");

		assertEquals("[CFR_new, XYZ_old]", List.of(dir.toFile().list()).stream().sorted().toList().toString());
	}
}
