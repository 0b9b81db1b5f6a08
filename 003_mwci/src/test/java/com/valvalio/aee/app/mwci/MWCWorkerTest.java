/*
 * Tests MWCWorker end to end against table T_MWC on route mwc, which holds two unmarked rows,
 * using the mock, HTTP and job service callers. worker builds the XML for one item that marks rows
 * '1' and passes each to the given call class and URI. start builds and starts that worker through
 * AEEPlatform. NoteJob records each run in the shared RUNS list, which setUp clears after
 * recreating the table. The tests check printed calls and the info service, URI filling and
 * encoding, per-row job runs, and that a row whose mark fails is never called.
 */
package com.valvalio.aee.app.mwci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.test.TestDb;

class MWCWorkerTest {

	/**
	 * Pool threads add to this list while the test thread reads it, hence a copy-on-write list.
	 */
	static final List<String> RUNS = new CopyOnWriteArrayList<String>();

	/** A job for JobServiceCaller: notes its property and the row it is handed. */
	public static class NoteJob extends Job {
		/**
		 * Set from the job XML's note attribute with ${ID} filled from the row, so row 1 yields
		 * n1, as the expected n1:1 shows.
		 */
		private String note;

		public void execute(IJobSession session) {
			RUNS.add(note + ":" + ((Map<?, ?>) session.getPackagedObject()).get("ID"));
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		// No schema file is loaded; the test creates its own table.
		TestDb.setUp(new String[0], "mwc");
		TestDb.update("mwc", "CREATE TABLE T_MWC (ID NUMBER, STATE VARCHAR2(1))");
		TestDb.update("mwc", "INSERT INTO T_MWC VALUES (1, '0'), (2, '0')");
		RUNS.clear();
	}

	/** The worker XML: one item marking T_MWC's rows and handing each to the call class. */
	private static String worker(String callClass, String uri, String param) {
		// uri and param sit in single-quoted attributes, so neither may contain a single quote.
		// Job XML passed as the uri must be entity-escaped.
		return "<worker worker='" + MWCWorker.class.getName() + "' threadCount='2'><items>"
				+ "<t workId='t' database='mwc' selectSQL=\"SELECT ID FROM T_MWC WHERE STATE = '0'\""
				+ " updateSQL=\"UPDATE T_MWC SET STATE = '1' WHERE ID = :ID\" sleepStrategy='100' queueLength='5'"
				+ " queueWeight='1' serviceCallClass='" + callClass + "' serviceURI='" + uri + "' param='" + param + "'/>"
				+ "</items></worker>";
	}

	private static Worker start(String callClass, String uri, String param) throws Exception {
		Worker w = AEEPlatform.buildWorker(worker(callClass, uri, param));
		w.start();
		return w;
	}

	private static boolean marked() {
		// True once both seeded rows are marked.
		return TestDb.count("mwc", "SELECT 1 FROM T_MWC WHERE STATE = '1'") == 2;
	}

	@Test
	void mockCallerPrintsEachMarkedRowWithTheServiceUriAndInfoCountsTheCalls() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture the mock caller's output and is restored in finally.
		System.setOut(new PrintStream(printed, true));
		Worker w = start("com.valvalio.aee.app.mwci.mock.MockServiceCaller", "SVC.mock", "");
		try {
			assertTrue(TestDb.waitFor(() -> marked() && printed.toString().contains("{ID=2}")));
			assertTrue(printed.toString().contains("CALL SERVICE + SVC.mock-->{ID=1}"));
			@SuppressWarnings("unchecked")
			Map<String, String> info = (Map<String, String>) AEEPlatform.getInstance().callService("MWCWorker.info");
			assertEquals("0", info.get("AEE_RESULT_CODE"));
			assertEquals("5", info.get("GENERATOR_t_MAX_SIZE"));
			assertTrue(Long.parseLong(info.get("ALL_JOB_EXECUTE_COUNT")) >= 2);
		} finally {
			w.stop();
			w.join();
			System.setOut(out);
		}
	}

	@Test
	void httpCallerFillsTheUriFromParamAndRowTheRowWinning() throws Exception {
		List<String> got = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			got.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			// ${PORT} and ${WHO} come from param and ${ID} from the row. Param also sets ID=9, but
			// each request carries the row's ID, so the row's value wins. &amp; is the XML form of
			// &.
			assertTrue(TestDb.runUntil(worker(HTTPServiceCaller.class.getName(), "http://127.0.0.1:${PORT}/svc?id=${ID}"
					+ "&amp;who=${WHO}", "{PORT=" + server.getAddress().getPort() + ",ID=9,WHO=param}"), () -> got.size() == 2));
			assertTrue(got.contains("/svc?id=1&who=param"), got.toString());
			assertTrue(got.contains("/svc?id=2&who=param"), got.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void httpCallerEncodesTheRowsValuesAndClosesItsConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A raw socket with a backlog of one and timeouts lets the test read the exact request
			// line.
			server.setSoTimeout(5000);
			// The call runs on its own thread because it waits for the server's answer.
			new Thread(() -> new HTTPServiceCaller().callService("http://127.0.0.1:" + server.getLocalPort() + "/svc?to=${TO}",
					Map.of("TO", "138 0000"))).start();
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				// The space in the row's value goes out as + in the query string.
				assertEquals("GET /svc?to=138+0000 HTTP/1.1", in.readLine());
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
				// If the caller kept its connection open, readLine would hit the 5 s timeout and
				// throw.
				while (in.readLine() != null) {
					// the rest of the request; the end of the stream comes when the caller closes
				}
			}
		}
	}

	@Test
	void jobCallerRunsTheConfiguredJobOncePerRow() throws Exception {
		// The job XML is entity-escaped so it can sit inside the serviceURI attribute.
		String job = "&lt;job job=&quot;" + NoteJob.class.getName() + "&quot; note=&quot;n${ID}&quot;/&gt;";
		assertTrue(TestDb.runUntil(worker(JobServiceCaller.class.getName(), job, ""), () -> RUNS.size() == 2));
		assertTrue(RUNS.contains("n1:1") && RUNS.contains("n2:2"), RUNS.toString());
	}

	@Test
	void jobCallerWithAnInvalidConfigurationRunsNothingAndGoesOn() throws Exception {
		// The rows are still marked with this unusable job configuration, but no job runs.
		Worker w = start(JobServiceCaller.class.getName(), "not a job", "");
		try {
			assertTrue(TestDb.waitFor(MWCWorkerTest::marked));
			// The pause gives a late run time to show up before RUNS is checked.
			Thread.sleep(200);
			assertTrue(RUNS.isEmpty());
		} finally {
			w.stop();
			w.join();
		}
	}

	@Test
	void aRowWhoseMarkFailsIsLeftOutAndTheOthersAreCalledOnce() throws Exception {
		TestDb.update("mwc", "INSERT INTO T_MWC VALUES (3, '0')");
		// The constraint lets row 2 hold only state '0', so its mark fails while rows 1 and 3 are
		// marked.
		TestDb.update("mwc", "ALTER TABLE T_MWC ADD CONSTRAINT TWO_STAYS CHECK (ID <> 2 OR STATE = '0')");
		String job = "&lt;job job=&quot;" + NoteJob.class.getName() + "&quot; note=&quot;n&quot;/&gt;";
		Worker w = start(JobServiceCaller.class.getName(), job, "");
		try {
			assertTrue(TestDb.waitFor(() -> RUNS.size() >= 2), RUNS.toString());
			// The extra wait gives a second call for any row time to appear.
			Thread.sleep(300);
		} finally {
			w.stop();
			w.join();
		}
		// Sorting removes the dependence on thread order; rows 1 and 3 must each appear exactly
		// once.
		assertEquals("[n:1, n:3]", RUNS.stream().sorted().collect(Collectors.toList()).toString());
		assertEquals(1, TestDb.count("mwc", "SELECT 1 FROM T_MWC WHERE ID = 2 AND STATE = '0'"));
	}
}
