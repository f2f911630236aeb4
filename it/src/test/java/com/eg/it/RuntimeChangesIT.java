/*
 * Runs the example under the agent in pull mode once for the whole class and checks, through the
 * app log, BTM_Port polls and JMX, that settings changed at run time take effect. The @BeforeAll
 * method writes some settings before the JVM starts and others after the first /orders has
 * answered, so the tests see both start-up and TrackerTask reloads. The tests share the process
 * and the polled list, and run in @Order sequence. Later tests therefore rely on time already
 * spent by earlier ones, and a request polled earlier can satisfy a later condition.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.eg.btm.MethodInfo;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example under the agent (pull mode), changed while it runs as a user does: lazy.retransform.packages and
 * LazyTimePeriod, -DeG_Component_GUID with its props file, and, once the agent runs, edits of btmOther.props (POINTCUT),
 * exclude.props (IC measures), btmLogging.props and Sampling.* keys in the GUID props file, which
 * TrackerTask applies within a minute. EG_LOG_HOME is not EG_BTM_HOME.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RuntimeChangesIT {

	/**
	 * Internal class name, method and descriptor joined by colons; appended after "ShopParam#" as
	 * POINTCUT_1, and checked as Request.getParameter on the Custom_1 node.
	 */
	static final String GETPARAMETER = "org/apache/catalina/connector/Request:getParameter:(Ljava/lang/String;)Ljava/lang/String;";

	/**
	 * logs is kept apart from home so the logging test can tell that log files follow EG_LOG_HOME.
	 */
	Path home, logs, appLog;
	int httpPort, btmPort;
	Process app;
	/**
	 * Every request from every poll is appended and never removed, so awaitOrders matches against
	 * all requests seen so far.
	 */
	final List<MethodInfo> polled = new ArrayList<>();

	/**
	 * PER_CLASS lets this setup be an instance method that fills the fields the tests read.
	 */
	@BeforeAll
	void startAndEdit(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		home = Files.createDirectories(dir.resolve("home"));
		logs = Files.createDirectories(dir.resolve("logs"));
		appLog = dir.resolve("app.log");
		httpPort = ExampleRun.freePort();
		btmPort = ExampleRun.freePort();
		ExampleRun.copyConf(home, btmPort);
		// These three edits precede the JVM start, so the agent reads them at start; it_rt.props
		// is the props file of the GUID it:rt passed on the command line.
		append("btmOther.props", "LazyTimePeriod=15");
		append("exclude.props", "lazy.retransform.packages=com/example/shop/");
		append("it_rt.props", "BTM_LOGGER.LOG_LEVEL=debug");

		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(Arrays.asList(System.getProperty("jvm.opens").trim().split("\\s+")));
		cmd.addAll(Arrays.asList("-javaagent:" + System.getProperty("agent.jar"), "-DEG_BTM_HOME=" + home,
				"-DEG_LOG_HOME=" + logs, "-DeG_Component_GUID=it:rt", "-jar", System.getProperty("example.jar"),
				String.valueOf(httpPort)));
		app = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(appLog.toFile()).start();
		// Retries every 500 ms for up to 60 s while the HTTP port is not yet open, and stops early
		// if the process has died.
		for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
			try {
				get("/orders"); // loads the servlet classes, before LazyTimePeriod
				break;
			} catch (IOException notYet) {
				if (!app.isAlive() || System.currentTimeMillis() > end)
					throw notYet;
			}
		}
		// TrackerTask ran at start; these edits are applied by its run a minute later
		append("btmOther.props", "POINTCUT_1=ShopParam#" + GETPARAMETER);
		// Test 3 expects Username "2", the min parameter that awaitOrders sends, and
		// BusinessContext "text/plain", the setContentType argument.
		append("exclude.props", "IC_IDS=user~|~ctx",
				"IC_user=User~|~1~|~4~|~-~|~-~|~-~|~-1~|~true~|~false~|~false~|~min~|~/orders*",
				"IC_ctx=Context~|~2~|~1~|~org/apache/catalina/connector/Response~|~setContentType~|~(java/lang/String)~|~1~|~true~|~false~|~false~|~-~|~/orders*");
		// Test 5 expects exactly one Shop.log under the logs folder.
		append("btmLogging.props", "LOG_FILE_NAME=Shop.log");
		// The timestamp is the moment the edit is written; test 4 expects at least two Samples on
		// one /orders request.
		append("it_rt.props", "Sampling.UTC_Time=" + System.currentTimeMillis(), "Sampling.Enable_Diagnostic_Session=true",
				"Sampling.URL=/orders", "Sampling.Business_Transaction=/orders", "Sampling.Diagnosis_Session_Duration=2",
				"Sampling.Max_Parallel_Collections_within_a_Minute=60", "Sampling.Sampling_Interval=2");
	}

	@AfterAll
	void stop() throws Exception {
		// A normal stop first, then a forced one if the JVM has not exited within 10 s.
		app.destroy();
		if (!app.waitFor(10, TimeUnit.SECONDS))
			app.destroyForcibly().waitFor();
	}

	@Test
	@Order(1)
	void lazyPackageIsInstrumentedOnlyAfterLazyTimePeriod() throws Exception {
		String transformed = "[CLASS NAME] :com/example/shop/ExampleApp$OrdersServlet";
		awaitLog(transformed, 60);
		// awaitLog has already found the line, so get() cannot fail. The first occurrence must
		// come from the lazy thread, although the servlet class was loaded by the first /orders.
		String first = logLines().stream().filter(l -> l.contains(transformed)).findFirst().get();
		assertTrue(first.contains("[eG-LazyInstrumentationThread]"), first);
	}

	@Test
	@Order(2)
	void customPointCutTracesTheNamedMethodUnderItsType() throws Exception {
		// 90 s covers the TrackerTask run about a minute after the edit, plus the retransform.
		awaitLog("[Custom PC Method AdviceAdapter] : org/apache/catalina/connector/Request", 90);
		// Waits for a request whose call tree holds a Custom_1 node.
		MethodInfo request = awaitOrders(r -> nodes(r).stream().anyMatch(n -> "Custom_1".equals(n.getType())));
		MethodInfo node = nodes(request).stream().filter(n -> "Custom_1".equals(n.getType())).findFirst().get();
		assertEquals("org/apache/catalina/connector/Request.getParameter", node.getClassName() + "." + node.getMethodName());
	}

	@Test
	@Order(3)
	void icMeasuresFillUsernameAndBusinessContext() throws Exception {
		MethodInfo request = awaitOrders(r -> r.getProperties().containsKey("Username"));
		assertEquals("2", request.getProperties().get("Username")); // request parameter min
		assertEquals("text/plain", request.getProperties().get("BusinessContext")); // argument of setContentType
	}

	@Test
	@Order(4)
	void samplingSessionOfTheGuidPropsSamplesTheRequest() throws Exception {
		// The samples are collected on the request itself, as a list under Samples.
		MethodInfo request = awaitOrders(r -> r.getProperties().containsKey("Samples"));
		assertTrue(((List<?>) request.getProperties().get("Samples")).size() >= 2);
	}

	@Test
	@Order(5)
	void loggingChangesAreAppliedInTheLogFolder() throws Exception {
		try (Stream<Path> files = Files.walk(logs)) {
			List<Path> shop = files.filter(f -> f.getFileName().toString().equals("Shop.log")).collect(Collectors.toList());
			// The file name set in btmLogging.props must appear exactly once anywhere under
			// EG_LOG_HOME.
			assertEquals(1, shop.size());
			// the level of the GUID props file (debug) wins over btmLogging.props (info)
			assertTrue(Files.readAllLines(shop.get(0)).stream().anyMatch(l -> l.contains(" DEBUG ")));
		}
		String debugLine = logLines().stream().filter(l -> l.contains("BTM-Debug is enabled")).findFirst().get();
		// The debug log must lie in a logs subfolder of EG_LOG_HOME, not of EG_BTM_HOME.
		assertTrue(debugLine.contains(logs + "/logs/AcmeBTM_"), debugLine);
	}

	@Test
	@Order(6)
	void loggerLevelsAreManagedOverJmx() throws Exception {
		awaitLog("Loggers related to BTM are registered in MBeanServer", 10);
		// Attaching and starting the local management agent yields a JMX service URL; detaching
		// afterwards leaves that agent running.
		VirtualMachine vm = VirtualMachine.attach(String.valueOf(app.pid()));
		String url;
		try {
			url = vm.startLocalManagementAgent();
		} finally {
			vm.detach();
		}
		try (JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
			MBeanServerConnection server = c.getMBeanServerConnection();
			ObjectName logging = new ObjectName("com.eg.ch.qos.logback.classic.jmx:type=BTMLogging");
			String[] one = { "java.lang.String" };
			// setLoggerLevel takes two String arguments, logger name and level; the effective
			// level is read back.
			server.invoke(logging, "setLoggerLevel", new Object[] { "BTM_LOGGER", "ERROR" }, new String[] { one[0], one[0] });
			assertEquals("ERROR", server.invoke(logging, "getLoggerEffectiveLevel", new Object[] { "BTM_LOGGER" }, one));
		}
	}

	/**
	 * A request of /orders matching the condition among those polled so far, else sends /orders?min=2 and polls BTM_Port
	 * until one comes back.
	 */
	MethodInfo awaitOrders(Predicate<MethodInfo> condition) throws Exception {
		// Each round first checks the requests already polled, so a match found earlier returns
		// without new traffic. Otherwise it sends one /orders?min=2, waits 1.5 s and polls once.
		// It fails after 120 s; fail throws, so its return never completes.
		for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(2_000)) {
			for (MethodInfo request : polled)
				if (condition.test(request))
					return request;
			if (System.currentTimeMillis() > end)
				return fail("no such /orders request within 2 min; app log: " + appLog);
			get("/orders?min=2");
			Thread.sleep(1_500);
			Object reply = poll();
			Map<?, ?> orders = reply instanceof Map ? (Map<?, ?>) ((Map<?, ?>) reply).get("/orders") : null;
			if (orders != null && orders.get("AllURLLists") instanceof Collection)
				for (Object request : (Collection<?>) orders.get("AllURLLists"))
					polled.add((MethodInfo) request);
		}
	}

	static Collection<MethodInfo> nodes(MethodInfo request) {
		// CHILD_MAP may be absent, which gives an empty list; its values are the call tree's
		// nodes.
		Map<?, ?> tree = (Map<?, ?>) request.getProperties().get("CHILD_MAP");
		return tree == null ? List.of() : tree.values().stream().map(n -> (MethodInfo) n).collect(Collectors.toList());
	}

	Object poll() throws Exception {
		return ExampleRun.poll(btmPort);
	}

	void awaitLog(String text, int seconds) throws Exception {
		// The whole app log is reread every second until the text appears.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(1_000))
			if (logLines().stream().anyMatch(l -> l.contains(text)))
				return;
		fail("\"" + text + "\" not in " + appLog + " within " + seconds + " s");
	}

	List<String> logLines() throws IOException {
		// ISO-8859-1 maps every byte to a character, so reading never fails on bytes of another
		// encoding.
		return Arrays.asList(new String(Files.readAllBytes(appLog), StandardCharsets.ISO_8859_1).split("\n"));
	}

	void get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			in.readAllBytes();
		} finally {
			c.disconnect();
		}
	}

	void append(String file, String... lines) throws IOException {
		// CREATE with APPEND makes a missing file such as it_rt.props and otherwise adds to the
		// end, one line per argument.
		Files.write(home.resolve(file), Arrays.asList(lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
