/*
 * Runs FileInDB once through a OnceWorker over a temporary folder tree and checks the rows it
 * loads into TXY_INTER_COUNT and the count file it writes beside each input file.
 */
package com.valvalio.aee.app.crm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class FileInDBTest {

	@TempDir
	Path dir;

	@Test
	void loadsTheCodeCostLinesOfEachNonTextFileUnderItsFolderAndWritesTheirCounts() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "crm");
		// the job's folder is relative to the working folder: its first part links to a temporary folder
		Path link = Paths.get("F:");
		// One input file sits in the parent of sub and another inside sub, so the job must read
		// nested folders too.
		Path in = Files.createDirectories(dir.resolve("codes/j2ee_hain/接口/调用统计/20140716以前/sub"));
		// Only two of these lines load: "bad" is skipped and the third field of CS.B is dropped,
		// so the count file below reads 2.
		Files.writeString(in.resolve("../calls.2014-07-15"), "CS.A,12\nCS.B,3.5,x\nbad\n");
		Files.writeString(in.resolve("calls.2014-07-14"), "CS.C,1\n");
		Files.writeString(in.resolve("notes.txt"), "CS.D,1\n");
		Files.createSymbolicLink(link, dir);
		try {
			AEEPlatform.buildWorker("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
					+ FileInDB.class.getName() + "'/></worker>").start();
		} finally {
			// In finally, so the link never outlives the test even when the worker fails.
			Files.delete(link);
		}

		// TreeMap orders each row's columns, so the expected string does not depend on column
		// order; VOL_DATE comes from the date in the file name.
		assertEquals("[{CODE=CS.A, VOL_COST=12, VOL_DATE=2014-07-15 00:00:00}, {CODE=CS.B, VOL_COST=3.5, VOL_DATE=2014-07-15"
				+ " 00:00:00}, {CODE=CS.C, VOL_COST=1, VOL_DATE=2014-07-14 00:00:00}]", TestDb.query("crm",
						"SELECT * FROM TXY_INTER_COUNT ORDER BY CODE").stream().map(TreeMap::new).toList().toString());
		assertEquals("2\n", Files.readString(in.resolve("../calls.2014-07-15_count.txt")));
		assertEquals("1\n", Files.readString(in.resolve("calls.2014-07-14_count.txt")));
		// notes.txt is neither loaded nor counted.
		assertFalse(Files.exists(in.resolve("notes.txt_count.txt")));
	}
}
