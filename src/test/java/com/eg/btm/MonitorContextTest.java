/*
 * Drives MonitorContext directly. request opens a tracked servlet entry event. The tests nest
 * events with beginEvent, startPojoTrace and endEvent, passing explicit timestamps so that every
 * duration is exact. classify ends a key-transaction entry, runs calculateMinfo and returns the
 * root MethodInfo. PropsManager limits and thresholds are static, so a test that changes one
 * either restores it in finally or sets it only for the patterns it uses.
 */
package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eg.agent.trace.utils.ExceptionReporter;

/**
 * The rules of the call tree of one request: limits, cut-off, and the slow/stalled
 * classification of the request from the thresholds of its pattern.
 */
class MonitorContextTest {

	@BeforeAll
	static void setUp() {
		// Set once, before any context is made; it points at the temporary directory.
		System.setProperty("EG_LOG_HOME", System.getProperty("java.io.tmpdir"));
	}

	static MonitorContext request(String pattern, long start, boolean keyTransaction) {
		MonitorContext ctx = new MonitorContext(new MethodInfo(), "Web", null, start, keyTransaction);
		HashMap<String, String> details = new HashMap<>();
		details.put("requestID", pattern + " @ now");
		details.put("RequestURI", pattern);
		// The entry is asserted accepted before the context is handed out, so every later event
		// has a root.
		assertTrue(ctx.beginTrackedEvent("com/example/OrderServlet", "service", "()V", start, details, "HTTPSERVLET", pattern));
		return ctx;
	}

	static List<String> childTypes(MonitorContext ctx, MethodInfo node) {
		List<String> types = new ArrayList<>();
		// Each child id is resolved through getChildInfos, giving "type:method" in the order of
		// getChildMinfos.
		for (Long id : node.getChildMinfos())
			types.add(ctx.getChildInfos().get(id).getType() + ":" + ctx.getChildInfos().get(id).getMethodName());
		return types;
	}

	@Test
	void limitsRefuseFurtherNodes() {
		long now = CommonUtils.currentTimeMillis();
		MonitorContext ctx = request("/limits", now, false);
		// a pool's statement proxy calling the driver's statement is one SQL event
		assertTrue(ctx.beginEvent("com/zaxxer/hikari/pool/HikariProxyStatement", "execute", "(Ljava/lang/String;)Z", now, null, "SQL"));
		// Begun while the Hikari proxy's SQL event is open, the driver statement is refused, so
		// the pair counts as one node.
		assertFalse(ctx.beginEvent("org/postgresql/jdbc/PgStatement", "execute", "(Ljava/lang/String;)Z", now, null, "SQL"));
		ctx.endEvent(false, now);

		PropsManager.updatePojoTraceCount("2");
		try {
			for (int i = 0; i < 2; i++) {
				// Each POJO trace ends 300 ms after its start.
				assertTrue(ctx.startPojoTrace("com/example/Dao", "find" + i, "()V", now, null, "POJO"));
				ctx.endEvent(false, now + 300);
			}
			// A third POJO trace is refused once two are recorded. The count goes back to 1000 in
			// finally so later tests see that value.
			assertFalse(ctx.startPojoTrace("com/example/Dao", "find2", "()V", now, null, "POJO"));
		} finally {
			PropsManager.updatePojoTraceCount("1000");
		}

		// pointcut limit: 1000 nodes per request, then tracing stops
		for (int i = 3; i < PropsManager.getPointcutLimit(); i++) {
			// Starting at 3 accounts for the SQL node and the two POJO nodes added above. These
			// limit − 3 events therefore reach the limit, and the next one is refused.
			assertTrue(ctx.beginEvent("com/example/Client", "call", "()V", now, null, "HTTP"));
			ctx.endEvent(false, now);
		}
		assertFalse(ctx.isStopped());
		assertFalse(ctx.beginEvent("com/example/Client", "call", "()V", now, null, "HTTP"));
		// Refusing an event past the limit is what marks the context stopped.
		assertTrue(ctx.isStopped());
		// Only the entry is still open; ending it returns true, as in classify.
		assertTrue(ctx.endEvent(false, now + 1));

		// a request running longer than the trace period is no longer traced
		MonitorContext old = request("/limits/old", now - PropsManager.getTracePeriod() - 1, false);
		// The entry started trace period + 1 ms ago, so the context is stopped as soon as it is
		// made.
		assertTrue(old.isStopped());
		assertFalse(old.beginEvent("com/example/Client", "call", "()V", now, null, "HTTP"));
		old.endEvent(false, now);
	}

	@Test
	void fastPojoAndJdbcNodesFallUnderTheCutOff() {
		long t = CommonUtils.currentTimeMillis();
		// One millisecond over the cut-off, so the price node counts as slow.
		long slow = (long) PropsManager.getMethodCutOff() + 1;
		MonitorContext ctx = request("/cutoff", t, false);
		ctx.startPojoTrace("com/example/Util", "format", "()V", t, null, "POJO");
		ctx.endEvent(false, t + 1); // fast: dropped
		ctx.startPojoTrace("com/example/Dao", "load", "()V", t + 2, null, "POJO");
		ctx.beginEvent("org/h2/jdbc/JdbcPreparedStatement", "executeQuery", "()Ljava/sql/ResultSet;", t + 3, null, "SQL");
		// executeQuery runs 2 ms, from t+3 to t+5, which is the 2.0 in SlowSQLTime below.
		ctx.endEvent(false, t + 5); // SQL nodes stay
		// load runs 4 ms, from t+2 to t+6.
		ctx.endEvent(false, t + 6); // fast, but keeps its SQL child
		ctx.startPojoTrace("com/example/Service", "price", "()V", t + 10, null, "POJO");
		ctx.endEvent(false, t + 10 + slow); // slow: stays
		ctx.beginEvent("org/h2/jdbc/JdbcConnection", "close", "()V", t + 20, null, "JDBC");
		ctx.endEvent(false, t + 21); // fast: dropped
		ctx.beginEvent("java/net/HttpURLConnection", "connect", "()V", t + 30, null, "HTTP");
		ctx.endEvent(false, t + 31); // exit calls stay
		assertTrue(ctx.endEvent(false, t + 600));

		MethodInfo root = ctx.getMethodInfo();
		// The root's remaining children, in start order; format and close are gone.
		assertEquals(Arrays.asList("POJO:load", "POJO:price", "HTTP:connect"), childTypes(ctx, root));
		MethodInfo load = ctx.getChildInfos().get(root.getChildMinfos().get(0));
		assertEquals(Arrays.asList("SQL:executeQuery"), childTypes(ctx, load));
		assertEquals(5, ctx.getChildInfos().size()); // the dropped nodes left CHILD_MAP
		assertEquals(Arrays.asList(2.0), root.getProperties().get("SlowSQLTime"));
		assertTrue(root.isSQLPresent());
	}

	@Test
	void aChainOfFiveExceptionsReportsEachOnce() {
		MonitorContext ctx = request("/chain", CommonUtils.currentTimeMillis(), false);
		Throwable chain = new IllegalStateException("e4");
		for (int i = 3; i >= 0; i--)
			chain = new RuntimeException("e" + i, chain);
		ExceptionReporter.reportChain(chain, ctx);
		String[] frames = (String[]) ctx.getMethodInfo().getProperties().get("ExceptionFrames");
		// Messages sit at odd indices: e0 to e4 fill indices 1 to 9 and index 11 is null, so no
		// exception appears twice.
		assertEquals(Arrays.asList("e0", "e1", "e2", "e3", "e4", null),
				Arrays.asList(frames[1], frames[3], frames[5], frames[7], frames[9], frames[11]));
	}

	static MethodInfo classify(String pattern, long time, boolean error) {
		long now = CommonUtils.currentTimeMillis();
		// Starting time ms before now makes the entry last exactly time ms when it ends at now.
		MonitorContext ctx = request(pattern, now - time, true); // key transaction: thresholds of the eG manager
		ctx.markEntryAndSqlError(error);
		assertTrue(ctx.endEvent(false, now));
		ctx.getMethodInfo().calculateMinfo(ctx, true, pattern);
		assertTrue(ctx.isCompleted());
		return ctx.getMethodInfo();
	}

	@Test
	void slowAndStalledFollowTheThresholdsOfThePattern() {
		Hashtable<String, String> thresholds = new Hashtable<>();
		thresholds.put("/kt/orders", "150/50"); // stalled after 150 ms, slow after 50 ms
		thresholds.put("/kt/export", "Unlimited#150/50"); // never stalled
		PropsManager.setManualThresholds(thresholds);

		// 20 ms is under both limits.
		MethodInfo fine = classify("/kt/orders", 20, false);
		assertFalse(fine.isSlowURL() || fine.isStalled() || fine.isErrorURL());
		// 100 ms passes the 50 ms slow limit but not the 150 ms stall limit.
		MethodInfo slow = classify("/kt/orders", 100, false);
		assertTrue(slow.isSlowURL() && !slow.isStalled());
		assertEquals(50.0, slow.getProperties().get("SlowLimit"));
		// 200 ms passes the 150 ms stall limit, and the stalled request is not also counted slow.
		MethodInfo stalled = classify("/kt/orders", 200, false);
		assertTrue(stalled.isStalled() && !stalled.isSlowURL());
		// Unlimited# keeps /kt/export from stalling, so 200 ms only makes it slow.
		MethodInfo unlimited = classify("/kt/export", 200, false);
		assertTrue(unlimited.isSlowURL() && !unlimited.isStalled());
		// The error flag outranks the time: the 200 ms request is an error and is neither slow nor
		// stalled.
		MethodInfo failed = classify("/kt/orders", 200, true);
		assertTrue(failed.isErrorURL() && !failed.isSlowURL() && !failed.isStalled());
	}
}
