package com.eg.it;

import static org.junit.jupiter.api.Assertions.fail;

import com.eg.btm.MethodInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The example application started as README says (EG_BTM_HOME copied from conf/ with a free BTM_Port, the JVM flags of
 * README, a free HTTP port), with or without -javaagent, and the eG agent's pull-mode poll of BTM_Port.
 */
final class ExampleRun implements AutoCloseable {

	/** The 34 settings of an eG agent of 6.3 or later, in the order PropsManager.updateFromAgentProps reads them. */
	private static final List<String> SETTINGS = Arrays.asList("1", "3", "*.css,*.js", "4000", "60000", "250", "50", "10", "10",
			"10", "10", "true", "300", "1000", "10", "1000", "1000", "10", "None", "None", "\\", "50", "500", "false", "false",
			"false", "true", "true", "1024", "10", "5", "100", "1000", "1");

	final int httpPort;
	final Path agentJar;
	private final int btmPort;
	private final Process app;

	ExampleRun(Path dir, boolean premain) throws Exception {
		httpPort = freePort();
		btmPort = freePort();
		// the JVM runs from copies of the jars, so a rebuild meanwhile does not pull them from under it
		agentJar = Files.copy(Paths.get(System.getProperty("agent.jar")), dir.resolve("eg-btm-agent.jar"));
		Path exampleJar = Files.copy(Paths.get(System.getProperty("example.jar")), dir.resolve("btm-example.jar"));
		Path home = copyConf(dir.resolve("home"), btmPort);
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// The flags are trimmed before splitting, so leading or trailing blanks do not turn into
		// empty arguments.
		cmd.addAll(Arrays.asList(System.getProperty("jvm.opens").trim().split("\\s+")));
		if (premain)
			cmd.add("-javaagent:" + agentJar);
		cmd.addAll(Arrays.asList("-DEG_BTM_HOME=" + home, "-DEG_LOG_HOME=" + home, "-jar", exampleJar.toString(),
				String.valueOf(httpPort)));
		// Stderr is merged into app.log. Nothing here reads the child's streams, and the file
		// keeps its output for a failed run.
		app = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("app.log").toFile()).start();
		// Retries every 500 ms for up to 60 s, because connections are refused until the example
		// listens.
		for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
			try {
				curlOrders();
				return;
			} catch (IOException notYet) {
				if (!app.isAlive() || System.currentTimeMillis() > end) {
					// The child is killed here because a constructor that throws leaves no
					// resource for try-with-resources to close.
					app.destroyForcibly().waitFor();
					throw notYet;
				}
			}
		}
	}

	long pid() {
		return app.pid();
	}

	void curlOrders() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/orders").openConnection();
		try (InputStream in = c.getInputStream()) {
			in.readAllBytes();
		} finally {
			c.disconnect();
		}
	}

	Object poll() throws Exception {
		return poll(btmPort);
	}

	/** One poll as the eG agent makes it: ["BTM", entity, 34 settings] and a thresholds Hashtable; the first reply object. */
	static Object poll(int btmPort) throws Exception {
		try (Socket s = new Socket("127.0.0.1", btmPort)) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			ArrayList<String> request = new ArrayList<>(Arrays.asList("BTM", "BusinessTransTest"));
			request.addAll(SETTINGS);
			out.writeObject(request);
			out.writeObject(new Hashtable<String, String>());
			out.flush();
			// ObjectInputStream's constructor blocks until it reads the peer's stream header, so
			// it is created only after the request is flushed.
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			Object patterns = in.readObject();
			// When the first reply is a Hashtable, a second object follows. It is read so the
			// reply is consumed in full.
			if (patterns instanceof Hashtable)
				in.readObject(); // the JDBC registry
			return patterns;
		}
	}

	/**
	 * Sends /orders and polls every 5 s (the snapshot timer first swaps 60 s after the agent started) until /orders comes
	 * back with a non-zero count and a request whose call tree holds the SQL query and the HttpURLConnection call, linked
	 * to the called JVM (EXTURL and JVM_GUID).
	 */
	void awaitOrdersWithTree() throws Exception {
		Object reply = null;
		for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end; Thread.sleep(5_000)) {
			curlOrders();
			reply = poll();
			// Any reply that is not a Map counts as "no /orders yet", and the loop polls again.
			Map<?, ?> orders = reply instanceof Map ? (Map<?, ?>) ((Map<?, ?>) reply).get("/orders") : null;
			// Element 0 of patternData is the request count; zero means the snapshot holds no
			// /orders request yet.
			if (orders != null && ((Number) ((List<?>) orders.get("patternData")).get(0)).doubleValue() > 0
					&& orders.get("AllURLLists") instanceof Collection)
				for (Object request : (Collection<?>) orders.get("AllURLLists")) {
					Map<?, ?> tree = (Map<?, ?>) ((MethodInfo) request).getProperties().get("CHILD_MAP");
					// A request without CHILD_MAP has no nodes, so it cannot match.
					Collection<?> nodes = tree == null ? List.of() : tree.values();
					if (nodes.stream().anyMatch(n -> "SQL".equals(((MethodInfo) n).getType()))
							&& nodes.stream().anyMatch(n -> ((MethodInfo) n).getClassName().endsWith("HttpURLConnection")
									&& linked(((MethodInfo) n).getProperties())))
						return;
				}
		}
		fail("no /orders with SQL and linked HTTP nodes within 3 min; last reply: " + reply);
	}

	/** An HTTP node that names the called URL and the called JVM. */
	private static boolean linked(Map<?, ?> properties) {
		return properties != null && properties.containsKey("EXTURL") && properties.containsKey("JVM_GUID");
	}

	/** EG_BTM_HOME as README says: a copy of conf/, here with the given BTM_Port. */
	static Path copyConf(Path home, int btmPort) throws IOException {
		Path conf = Paths.get(System.getProperty("conf.dir"));
		try (Stream<Path> files = Files.walk(conf)) {
			// The walk visits conf itself first, which maps to home. Each directory is copied as
			// an empty directory before its files.
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, home.resolve(conf.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Path other = home.resolve("btmOther.props");
		// Only lines starting with BTM_Port= are replaced. If the file has none, the port stays as
		// in conf/.
		Files.write(other, Files.readAllLines(other).stream().map(l -> l.startsWith("BTM_Port=") ? "BTM_Port=" + btmPort : l)
				.collect(Collectors.toList()));
		return home;
	}

	/**
	 * This set is static, so every run in this test JVM shares it. Two runs never get the same
	 * port.
	 */
	private static final Set<Integer> ISSUED_PORTS = ConcurrentHashMap.newKeySet();

	/** A free port not handed out before in this run: ports picked before anything binds them can repeat. */
	static int freePort() throws IOException {
		while (true)
			try (ServerSocket s = new ServerSocket(0)) {
				if (ISSUED_PORTS.add(s.getLocalPort()))
					return s.getLocalPort();
			}
	}

	@Override
	public void close() throws InterruptedException {
		app.destroy();
		// Asks the process to stop first, and kills it only if it has not exited after 10 s.
		if (!app.waitFor(10, TimeUnit.SECONDS))
			app.destroyForcibly().waitFor();
	}
}
