/*
 * Drives RootTracer's static entry points in the order instrumented code would call them:
 * topComponentMethodBegin binds a MonitorContext to the current thread, the JDBC begin and end
 * calls add nodes under the root, and topComponentMethodEnd closes the root, unbinds the context
 * and adds the request to the PatternStats of its URL pattern. Assertions then walk the call tree
 * by the child ids each MethodInfo holds, and read the pattern's counts and totals arrays. BTM,
 * CPU tracking, ExceptionConfig, PatternRegistry and the SamplingController singleton are static
 * and persist from test to test. Each request uses its own URI, and the first test shows the
 * pattern key equals that URI, so one test's counts never mix with another's.
 */
package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.trace.RootTracer;
import com.eg.jtm.sampling.SamplingController;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web requests driven through RootTracer as the injected code of a servlet filter and of the JDBC
 * classes calls it.
 */
class RequestTraceTest {

	/**
	 * Class name in internal slash form and method descriptors in JVM descriptor form, as the
	 * tracer calls pass them.
	 */
	static final String FILTER = "com/example/ShopFilter";
	static final String DO_FILTER = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
	static final String PREPARE = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
	static final String EXECUTE = "()Ljava/sql/ResultSet;";
	static final String SQL = "SELECT ID, QTY FROM CART WHERE OWNER = ?";
	/**
	 * Passed as the last argument of each End call to say how the traced method left: a plain
	 * return, a return of a value, or a throw.
	 */
	static final int RETURN = 177, ARETURN = 176, ATHROW = 191;

	/**
	 * The instance passed as the traced doFilter's receiver, at both its begin and its end.
	 */
	final Object filter = new Object();

	@BeforeAll
	static void setUp() {
		// Set before any request is traced, since the properties are read by code that the first
		// test starts.
		System.setProperty("EG_LOG_HOME", System.getProperty("java.io.tmpdir"));
		ThreadTimeSampler.setCpuEnabled("true"); // thread times are tracked: cpuTime >= 0
		// Switched on once for the class; like the setting above it, it stays set for every test
		// in this class.
		PropsManager.enableBtm();
	}

	/** The filter's doFilter begins: returns the context bound to the thread. */
	MonitorContext begin(ServletFakes.Request req, ServletFakes.Response resp) {
		// The trailing "FILTER" argument becomes the root node's type, which the first test
		// checks.
		assertTrue(RootTracer.topComponentMethodBegin(filter, req, resp, FILTER, "doFilter", DO_FILTER, "", "FILTER"));
		// Read back at once because the context is unbound from the thread when the filter ends,
		// so callers must keep this reference to inspect the tree afterwards.
		return MethodEventProcessor.getRequestInfo();
	}

	/** conn.prepareStatement(SQL) then ps.executeQuery() begins. */
	ServletFakes.Statement prepareAndExecute() {
		ServletFakes.Connection conn = new ServletFakes.Connection();
		ServletFakes.Statement ps = new ServletFakes.Statement(conn);
		// The prepare begin and end bracket prepareStatement; ARETURN with the statement and SQL
		// lets the tracer tie the SQL text to that statement.
		assertTrue(RootTracer.jdbcPrepareCallPreparedStatmentMethodBegin(conn, "org/postgresql/jdbc/PgConnection", "prepareStatement", PREPARE));
		RootTracer.jdbcPrepareCallPreparedStatmentMethodEnd(ps, SQL, "org/postgresql/jdbc/PgConnection", "prepareStatement", PREPARE, ARETURN);
		// executeQuery is begun but left open, so each caller chooses how it ends: a return, a
		// throw, or a hang until the trace period passes.
		assertTrue(RootTracer.jtdsCallableOrPreparedStatmentMethodBegin(ps, "org/postgresql/jdbc/PgPreparedStatement", "executeQuery", EXECUTE));
		return ps;
	}

	static PatternStats stats(MethodInfo root) {
		// Returns null when no request of that pattern has been recorded yet; the stalled test
		// polls on that null.
		return (PatternStats) PatternRegistry.getStats(false).get(root.getUrlPatternsMatched());
	}

	static List<MethodInfo> children(MonitorContext ctx, MethodInfo node) {
		List<MethodInfo> list = new ArrayList<>();
		// Ids are resolved through the context's map in the order the node lists them, so index 0
		// is the first child recorded.
		for (Long id : node.getChildMinfos())
			list.add(ctx.getChildInfos().get(id));
		return list;
	}

	@Test
	void webRequestWithJdbcCallRecordsTreeAndPatternMeasures() throws Exception {
		ServletFakes.Request req = new ServletFakes.Request("/shop/cart");
		ServletFakes.Response resp = new ServletFakes.Response();
		MonitorContext ctx = begin(req, resp);
		prepareAndExecute();
		Thread.sleep(80); // the query runs past the SQL cut-off (50 ms)
		// Ended innermost first: the query, then the filter, as the call stack unwinds.
		RootTracer.jtdsCallableOrPreparedStatmentMethodEnd("org/postgresql/jdbc/PgPreparedStatement", "executeQuery", EXECUTE, ARETURN);
		RootTracer.topComponentMethodEnd(filter, req, resp, FILTER, "doFilter", DO_FILTER, "", RETURN);

		// the tree: the filter with one SQL child; the fast prepareStatement (JDBC) node fell under the cut-off
		MethodInfo root = ctx.getMethodInfo();
		// After the root ends, the thread no longer has a context bound.
		assertNull(MethodEventProcessor.getRequestInfo());
		assertEquals("FILTER", root.getType());
		assertEquals("/shop/cart", root.getUrlPatternsMatched());
		assertTrue(ctx.isFirstNode());
		// A request with no incoming GUID header gets 32 hex digits plus the suffix #~#1 and
		// counts as the first node; compare the stalled test, whose header value is kept as given.
		assertTrue(ctx.getGuid().matches("[0-9a-f]{32}#~#1"));
		List<MethodInfo> children = children(ctx, root);
		assertEquals(1, children.size());
		MethodInfo sql = children.get(0);
		assertEquals("SQL", sql.getType());
		assertEquals(SQL, sql.getProperties().get("sqlStmt"));
		assertEquals("jdbc:postgresql://db.local:5432/shop", sql.getProperties().get("jdbcUrl"));
		assertEquals("-", sql.getProperties().get("sqlError"));
		// At least 80 because the sleep fell between the begin and end of executeQuery.
		assertTrue(sql.getExecutionTime() >= 80);
		assertTrue(root.isSQLPresent() && !root.isSlowURL() && !root.isErrorURL() && !root.isStalled());
		assertTrue((Long) root.getProperties().get("cpuTime") >= 0);
		assertTrue(JdbcUrlRegistry.contains("jdbc:postgresql://db.local:5432/shop"));

		// the measures of the pattern: one request (ALL, FIRST) with one slow SQL call
		PatternStats stats = stats(root);
		// Index 0 counts all requests and totals[0] sums their times; index 5 counts first-node
		// requests; index 4 counts slow SQL calls and totals[4] sums their times.
		assertEquals(1, stats.counts[0]);
		assertEquals(root.getExecutionTime(), stats.totals[0], 0.0);
		assertEquals(1, stats.counts[5]);
		assertEquals(1, stats.counts[4]);
		assertEquals(sql.getExecutionTime(), stats.totals[4], 0.0);
		// Index 2 counts errors and index 3 stalls, as the next two tests show; with 1 all three
		// stay zero for this request.
		for (int i : new int[] { 1, 2, 3 })
			assertEquals(0, stats.counts[i]);
	}

	/** A request whose query fails and whose filter then throws a wrapper of the SQLException. */
	MonitorContext failingRequest(String uri) {
		ServletFakes.Request req = new ServletFakes.Request(uri);
		ServletFakes.Response resp = new ServletFakes.Response();
		MonitorContext ctx = begin(req, resp);
		prepareAndExecute();
		SQLException sqlException = new SQLException("relation \"payment\" does not exist");
		// The SQLException is recorded before executeQuery's end with ATHROW, so the still-open
		// SQL node takes the error.
		RootTracer.recordSQLException(sqlException, "org/postgresql/jdbc/PgPreparedStatement", "executeQuery", EXECUTE);
		RootTracer.jtdsCallableOrPreparedStatmentMethodEnd(sqlException, "org/postgresql/jdbc/PgPreparedStatement", "executeQuery", EXECUTE, ATHROW);
		RuntimeException failure = new RuntimeException("payment failed", sqlException);
		// The wrapper is recorded against doFilter before the filter's end with ATHROW; this is
		// what marks the request as an error.
		RootTracer.recordEntryPointException(failure, FILTER, "doFilter", DO_FILTER);
		RootTracer.topComponentMethodEnd(filter, req, resp, FILTER, "doFilter", DO_FILTER, "", ATHROW);
		return ctx;
	}

	@Test
	void failedQueryAndEntryPointExceptionAreRecorded() {
		MonitorContext ctx = failingRequest("/shop/pay");
		MethodInfo root = ctx.getMethodInfo();

		// the SQL node keeps the error, with the EXCEPTION node of the SQLException under it
		List<MethodInfo> children = children(ctx, root);
		// Child 0 is the SQL node; child 1 is the EXCEPTION node of the wrapper that reached the
		// filter.
		assertEquals(2, children.size());
		MethodInfo sql = children.get(0);
		assertEquals("SQL", sql.getType());
		assertEquals("relation \"payment\" does not exist", sql.getProperties().get("sqlError"));
		assertTrue(((String) sql.getProperties().get("stackTrace")).startsWith("java.sql.SQLException"));
		MethodInfo sqlException = children(ctx, sql).get(0);
		assertEquals("EXCEPTION", sqlException.getType());
		assertTrue(((String) sqlException.getProperties().get("EXCEPTION")).startsWith("java.sql.SQLException"));
		// the wrapper reaching the filter is a second EXCEPTION node; the request is an error
		assertEquals("EXCEPTION", children.get(1).getType());
		assertTrue(ctx.hasError() && root.isErrorURL());
		// One error request, listed among the pattern's error URLs.
		assertEquals(1, stats(root).counts[2]);
		assertTrue(stats(root).getErrorWebUrls().contains(root));
		// exception and root cause only (CAPTURE_CAUSE_OF_EXCEPTION off)
		assertEquals(RuntimeException.class.getName(), root.getProperties().get("FirstExceptionClass"));
		assertEquals(SQLException.class.getName(), root.getProperties().get("LastExceptionClass"));
		assertEquals(4, ((String[]) root.getProperties().get("ExceptionFrames")).length);

		Properties chain = new Properties();
		chain.setProperty("CAPTURE_CAUSE_OF_EXCEPTION", "true");
		// ExceptionConfig is global, so the finally block turns cause capture off again and later
		// tests see the default.
		ExceptionConfig.loadConfig(chain);
		try {
			MethodInfo chained = failingRequest("/shop/refund").getMethodInfo();
			// With cause capture on, the same failure keeps 12 frames instead of 4.
			assertEquals(12, ((String[]) chained.getProperties().get("ExceptionFrames")).length);
		} finally {
			chain.setProperty("CAPTURE_CAUSE_OF_EXCEPTION", "false");
			ExceptionConfig.loadConfig(chain);
		}
	}

	@Test
	void requestRunningPastTheTracePeriodIsReportedAsStalled() throws Exception {
		// a downstream request (eG-GUID from the caller) that hangs in its query
		ServletFakes.Request req = new ServletFakes.Request("/shop/export").header("eG-GUID", "0f1e2d#~#1.1");
		ServletFakes.Response resp = new ServletFakes.Response();
		// started opens once the query is running on the worker; release holds the worker inside
		// the query until the stall has been reported.
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		// Slot 0 is the context bound at begin; slot 1 is what the worker's thread has bound after
		// release.
		MonitorContext[] bound = new MonitorContext[2];
		Thread worker = new Thread(() -> {
			bound[0] = begin(req, resp);
			prepareAndExecute();
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				return;
			}
			bound[1] = MethodEventProcessor.getRequestInfo();
			RootTracer.jtdsCallableOrPreparedStatmentMethodEnd("org/postgresql/jdbc/PgPreparedStatement", "executeQuery", EXECUTE, ARETURN);
			RootTracer.topComponentMethodEnd(filter, req, resp, FILTER, "doFilter", DO_FILTER, "", RETURN);
		});
		// Daemon, so a worker stuck on the latch cannot keep the JVM alive.
		worker.setDaemon(true);
		worker.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		MethodInfo root = bound[0].getMethodInfo();
		// One trace period plus five seconds of grace for the stall report.
		long deadline = System.currentTimeMillis() + PropsManager.getTracePeriod() + 5000;
		// Stats stay null until the pattern has a record, and the stalled list stays null until a
		// stall is reported.
		while (stats(root) == null || stats(root).getStalledWebUrls() == null) {
			assertTrue(System.currentTimeMillis() < deadline, "not reported as stalled");
			Thread.sleep(50);
		}
		// Released only after the report, so the request is still running when the trace period
		// passes.
		release.countDown();
		worker.join();

		assertTrue(root.isStalled() && root.isCompleted());
		assertEquals("0f1e2d#~#1.1", bound[0].getGuid());
		assertNull(bound[1]); // the cleaner took the context off the hanging thread
		PatternStats stats = stats(root);
		assertEquals(1, stats.counts[0]);
		// Index 3 counts the stalled request; it is also counted among all requests.
		assertEquals(1, stats.counts[3]);
		assertEquals(0, stats.counts[5]); // not the first node
		assertEquals(1, stats.getStalledWebUrls().size());
	}

	/** A request of 300 ms on a thread of its own. */
	MonitorContext requestOnOwnThread(String uri) throws Exception {
		ServletFakes.Request req = new ServletFakes.Request(uri);
		ServletFakes.Response resp = new ServletFakes.Response();
		MonitorContext[] bound = new MonitorContext[1];
		Thread worker = new Thread(() -> {
			// The context is captured on the worker thread itself, since it is bound to the thread
			// that began the filter.
			bound[0] = begin(req, resp);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			RootTracer.topComponentMethodEnd(filter, req, resp, FILTER, "doFilter", DO_FILTER, "", RETURN);
		});
		worker.start();
		// Waits at most five seconds; if the worker never bound a context, the assertion below
		// fails.
		worker.join(5000);
		assertNotNull(bound[0]);
		return bound[0];
	}

	@Test
	void diagnosticSessionSamplesTheRequestAndKeepsTheSamples() throws Exception {
		Properties session = new Properties();
		// The session's time is set one minute ahead and it targets only /shop/report, with a
		// sampling interval of 20.
		session.setProperty("Sampling.UTC_Time", String.valueOf(System.currentTimeMillis() + 60000));
		session.setProperty("Sampling.Enable_Diagnostic_Session", "true");
		session.setProperty("Sampling.Business_Transaction", "/shop/report");
		session.setProperty("Sampling.Sampling_Interval", "20");
		SamplingController controller = SamplingController.getInstance();
		// The configuration must be accepted before start; stop runs in the finally block because
		// the controller is a shared singleton.
		assertTrue(controller.applyConfiguration(session));
		controller.start();
		try {
			MonitorContext sampled = requestOnOwnThread("/shop/report"); // the sampler skips thread id 1 (main)
			List<?> samples = (List<?>) sampled.getMethodInfo().getProperties().get("Samples");
			assertNotNull(samples);
			// A request of 300 ms sampled at interval 20 must yield at least two samples.
			assertTrue(samples.size() >= 2);
			assertTrue(sampled.isCompleted());

			MonitorContext other = requestOnOwnThread("/shop/other");
			// A URI outside the session's business transaction gets no Samples entry.
			assertFalse(other.getMethodInfo().getProperties().containsKey("Samples"));
		} finally {
			controller.stop();
		}
	}
}
