package com.valvalio.aee.app.crm.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valvalio.aee.test.TestDb;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.service.client.ServiceFactory;

class PfFileJobsTest {

	private static final String SEND = "<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='"
			+ BatSendPfJob.class.getName() + "' database='cen1' threadCount='1' fileTempPath='DIR/spft' filePath='DIR/spf'/></worker>";

	private static final String REPLY = "PF_ORDER_SYNC_2024010112000000001_RSP_00001";

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1", "crm11");
		TestDb.setting("dbroute.properties", "route.group.common", "common");
		TestDb.setting("dbroute.properties", "route.common.0898", "crm11");
		TestDb.setting("global.cfg", "service.router.addr", "http://router");
		for (String d : new String[] { "spft", "spf", "bpf", "bpfb" }) {
			Files.createDirectories(dir.resolve(d));
		}
		for (int i = 1; i <= 2; i++) {
			TestDb.update("cen1", "INSERT INTO TF_B_BAT_ORDERPF(ORDER_ID, ACCEPT_MONTH, ROUTE_ID, CANCEL_TAG, TRADE_DBSRCNAMES,"
					+ " DEAL_STATE) VALUES (?, ?, '0898', '0', '0898', '0')", i, i);
			TestDb.update("crm11", "INSERT INTO TF_B_TRADE(ORDER_ID, ACCEPT_MONTH, PF_WAIT, OLCOM_TAG, SUBSCRIBE_STATE)"
					+ " VALUES (?, ?, ?, '1', 'H')", i, i, i == 1 ? "1" : "0");
		}
	}

	/** Runs the worker, its DIR the temporary folder, until the condition holds; false when it never did. */
	private boolean runUntil(String xml, BooleanSupplier condition) throws Exception {
		return TestDb.runUntil(xml.replace("DIR", dir.toString()), condition);
	}

	/** The router's log lines while the worker runs until the condition holds; a call whose request holds fail throws. */
	private List<String> calls(String xml, String fail, BooleanSupplier condition) throws Exception {
		List<String> calls = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if (fail != null && e.getRenderedMessage().contains(fail)) {
					throw new IllegalStateException("router down");
				}
				calls.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(ServiceFactory.class).addAppender(appender);
		try {
			assertTrue(runUntil(xml, condition));
		} finally {
			Logger.getLogger(ServiceFactory.class).removeAppender(appender);
		}
		return calls;
	}

	private String reply() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("bpf/" + REPLY + ".zip")))) {
			zip.putNextEntry(new ZipEntry(REPLY));
			zip.write("20240101120000_2\u0001{\"ORDER_ID\":\"1\",\"RESULT\":\"0\"}\u0001{\"ORDER_ID\":\"2\",\"RESULT\":\"0\"}\u0001"
					.getBytes(StandardCharsets.UTF_8));
		}
		return REPLY + ".zip";
	}

	@Test
	void sendJobWritesTheRepliesIntoAZipAndMovesTheFinishedRows() throws Exception {
		assertTrue(runUntil(SEND, () -> "F P".equals(TestDb.col("crm11", "SELECT SUBSCRIBE_STATE FROM TF_B_TRADE ORDER BY ORDER_ID"))
				&& dir.resolve("spft").toFile().list().length == 0));
		File[] files = dir.resolve("spf").toFile().listFiles();
		assertEquals(1, files.length);
		String entry = files[0].getName().replace(".zip", "");
		assertTrue(entry.matches("PF_ORDER_SYNC_[0-9]{19}"), entry);
		try (ZipFile zip = new ZipFile(files[0])) {
			String[] parts = new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), "GB2312").split("\u0001", -1);
			assertEquals(4, parts.length);
			assertEquals(entry.substring(14, 28) + "_2", parts[0]);
			assertEquals("", parts[3]);
			TreeSet<String> months = new TreeSet<String>();
			for (int i = 1; i <= 2; i++) {
				DataMap rec = new DataMap(parts[i]);
				months.add(rec.getString("ACCEPT_MONTH"));
				assertEquals("0898", rec.getString("TRADE_DBSRCNAMES"));
			}
			assertEquals("[1, 2]", months.toString());
		}
		assertEquals("", TestDb.col("cen1", "SELECT ORDER_ID FROM TF_B_BAT_ORDERPF"));
		assertEquals("2 2", TestDb.col("cen1", "SELECT DEAL_STATE FROM TF_BH_BAT_ORDERPF"));
		assertEquals(entry, TestDb.col("cen1", "SELECT DISTINCT FILE_ID FROM TF_BH_BAT_ORDERPF"));
	}

	@Test
	void sendJobUpdatesTheTradesOfTheOrdersAfterOneWithoutTradeDbsrcnames() throws Exception {
		TestDb.update("cen1", "DELETE FROM TF_B_BAT_ORDERPF");
		TestDb.update("cen1", "INSERT INTO TF_B_BAT_ORDERPF(ORDER_ID, ACCEPT_MONTH, ROUTE_ID, CANCEL_TAG, DEAL_STATE)"
				+ " VALUES (6, 6, '0898', '0', '0')");
		for (int i = 1; i <= 2; i++) {
			TestDb.update("cen1", "INSERT INTO TF_B_BAT_ORDERPF(ORDER_ID, ACCEPT_MONTH, ROUTE_ID, CANCEL_TAG, TRADE_DBSRCNAMES,"
					+ " DEAL_STATE) VALUES (?, ?, '0898', '0', '0898', '0')", i, i);
		}
		assertTrue(runUntil(SEND, () -> "F P".equals(TestDb.col("crm11", "SELECT SUBSCRIBE_STATE FROM TF_B_TRADE ORDER BY ORDER_ID"))
				&& dir.resolve("spft").toFile().list().length == 0));
		assertEquals("1 2 6", TestDb.col("cen1", "SELECT ORDER_ID FROM TF_BH_BAT_ORDERPF ORDER BY 1"));
	}

	@Test
	void sendJobMarksOrdersWhoseGetPfFailsAndWritesNoFile() throws Exception {
		TestDb.setting("global.cfg", "service.router.addr", "");
		assertTrue(runUntil(SEND, () -> "1 2".equals(TestDb.col("crm11", "SELECT ORDER_ID FROM TL_BPM_ERROR_LOG ORDER BY 1"))));
		assertEquals("3 3", TestDb.col("cen1", "SELECT DEAL_STATE FROM TF_B_BAT_ORDERPF"));
		assertTrue(TestDb.col("crm11", "SELECT ERR_DETAIL_DESC FROM TL_BPM_ERROR_LOG").contains("service router"));
		assertEquals(0, dir.resolve("spf").toFile().list().length);
		assertEquals("", TestDb.col("cen1", "SELECT ORDER_ID FROM TF_BH_BAT_ORDERPF"));
		assertEquals("H H", TestDb.col("crm11", "SELECT SUBSCRIBE_STATE FROM TF_B_TRADE"));
	}

	@Test
	void sendJobMarksOnlyTheOrderWhoseGetPfFails() throws Exception {
		TestDb.update("crm11", "INSERT INTO TF_B_ORDER(ORDER_ID, ACCEPT_MONTH, ORDER_STATE) VALUES (1, 1, '2'), (2, 2, '2')");
		calls(SEND, "\"ORDER_ID\":\"1\"", () -> "2".equals(TestDb.col("cen1", "SELECT ORDER_ID FROM TF_BH_BAT_ORDERPF"))
				&& dir.resolve("spft").toFile().list().length == 0);
		assertEquals("2 SUCCESS", TestDb.col("cen1", "SELECT DEAL_STATE || ' ' || DEAL_DESC FROM TF_BH_BAT_ORDERPF"));
		assertEquals("3", TestDb.col("cen1", "SELECT DEAL_STATE FROM TF_B_BAT_ORDERPF"));
		assertEquals("1", TestDb.col("crm11", "SELECT ORDER_ID FROM TL_BPM_ERROR_LOG"));
		assertEquals("H P", TestDb.col("crm11", "SELECT SUBSCRIBE_STATE FROM TF_B_TRADE ORDER BY ORDER_ID"));
		assertEquals("3 2", TestDb.col("crm11", "SELECT ORDER_STATE FROM TF_B_ORDER ORDER BY ORDER_ID"));
	}

	@Test
	void backJobSendsEachRecordAfterTheHeaderAndMovesTheZip() throws Exception {
		String name = reply();
		Files.writeString(dir.resolve("bpf/other.zip"), "x");
		List<String> calls = calls("<worker worker='com.valvalio.aee.worker.OnceWorker'><job job='" + BatBackPfJob.class.getName()
				+ "' filePath='DIR/bpf' filePathNew='DIR/bpfb'/></worker>", null, () -> Files.exists(dir.resolve("bpfb/" + name)));
		assertFalse(Files.exists(dir.resolve("bpf/" + name)));
		assertTrue(Files.exists(dir.resolve("bpf/other.zip")));
		assertEquals(2, calls.size(), calls.toString());
		for (int i = 1; i <= 2; i++) {
			String call = calls.get(i - 1);
			assertTrue(call.startsWith("call service CS.TradePfSVC.backPf ")
					&& call.endsWith("\"DATA\":{\"ORDER_ID\":\"" + i + "\",\"RESULT\":\"0\"}}"), call);
		}
	}

	@Test
	void backJobSendsAFileThatCannotBeMovedOnlyOnce() throws Exception {
		String name = reply();
		long end = System.currentTimeMillis() + 1500;
		List<String> calls = calls("<worker worker='com.valvalio.aee.worker.DaemonWorker' interval='100'><job job='"
				+ BatBackPfJob.class.getName() + "' filePath='DIR/bpf' filePathNew='DIR/none'/></worker>", null,
				() -> System.currentTimeMillis() > end);
		assertEquals(2, calls.size(), calls.toString());
		assertTrue(Files.exists(dir.resolve("bpf/" + name)));
	}

	@Test
	void dataInDbJobReadsTheFileOfEachGeneratedRowAndMarksItDone() throws Exception {
		String name = reply();
		TestDb.update("cen1", "INSERT INTO TF_AEE_FILEINDB(FILE_SEQUENCE, FILE_PATH, FILE_NAME, BIZ_TYPE, DEAL_STATE)"
				+ " VALUES ('7', ?, ?, 'pf', '0')", dir.resolve("bpf").toString(), name);
		assertTrue(runUntil("<worker worker='com.valvalio.aee.worker.EventDrivenThreadPoolWorker' threadCount='2'>"
				+ "<job job='" + BatBackPfDataInDbJob.class.getName() + "' filePathNew='DIR/bpfb' databaseCen='cen1'/>"
				+ "<generator generator='com.valvalio.aee.app.crm.common.BaseGenerator' database='cen1'"
				+ " selectSQL=\"SELECT FILE_NAME, FILE_PATH, FILE_SEQUENCE FROM TF_AEE_FILEINDB WHERE DEAL_STATE = '0' AND BIZ_TYPE = 'pf'\""
				+ " updateSQL=\"UPDATE TF_AEE_FILEINDB SET DEAL_STATE = '1' WHERE FILE_SEQUENCE = :FILE_SEQUENCE\"/></worker>",
				() -> "2".equals(TestDb.col("cen1", "SELECT DEAL_STATE FROM TF_AEE_FILEINDB"))));
		assertEquals("2", TestDb.col("cen1", "SELECT DATA_COUNT FROM TF_AEE_FILEINDB WHERE REMOVE_DATE IS NOT NULL"));
		assertTrue(Files.exists(dir.resolve("bpfb/" + name)));
		assertFalse(Files.exists(dir.resolve("bpf/" + name)));
	}
}
