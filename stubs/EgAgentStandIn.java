// A plain stand-in for the eG monitoring agent (the eG agent is a server that commands other machines); not the real one.
// It speaks the agent jar's side of the protocol (ServerThread/AgentRequestHandler in pull mode, OffloadWorker/OffloadChecker
// in offload mode) and prints what it gets. Run it with the agent jar on the classpath (JDK 11+ single-file launch):
//   java -cp agent/target/eg-btm-agent.jar stubs/EgAgentStandIn.java pull <BTM_Port> [BusinessTransTest|KBusinessTransTest [URL_Patterns]]
//   java -cp agent/target/eg-btm-agent.jar stubs/EgAgentStandIn.java offload <port>
// Offload mode needs in config.props: AGENT_IP=127.0.0.1, AGENT_PORT=<port>, AGENT_PORT_ORDER=<port>; the agent PINGs that port at
// start and switches to offload mode on the PONG (PUSH_TO_AGENT_MODE=true, which it then writes, skips the wait for it).

import com.eg.btm.MethodInfo;
import com.eg.jvmmonitor.JVMMetricData;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EgAgentStandIn {

	static final String SEP = "!;-;!";
	static final String[] CATEGORIES = {"ALL", "SLOW", "ERROR", "STALLED", "SQL", "FIRST_ALL", "FIRST_SLOW", "FIRST_ERROR",
			"FIRST_STALLED", "CPU", "BLOCK", "WAIT"};
	static final String[] URL_LISTS = {"AllURLLists", "SlowURLLists", "ErrorURLLists", "StalledURLLists",
			"HealthyURLThreadLists", "SlowURLThreadLists", "ErrorURLThreadLists", "StalledURLThreadLists"};

	static String entity = "BusinessTransTest";
	static String urlPatterns = "none";
	static final Map<String, String> assignedGuids = new ConcurrentHashMap<>();
	/** JvmGUIDs (DISCOVER_ME_...) whose discovery details (startup or request, marked DISCOVERED) have arrived. */
	static final Set<String> discovered = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !(args[0].equals("pull") || args[0].equals("offload"))) {
			System.err.println("usage: pull <BTM_Port> [BusinessTransTest|KBusinessTransTest [URL_Patterns]] | offload <port>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[1]);
		if (args.length > 2) entity = args[2];
		if (args.length > 3) urlPatterns = args[3];
		if (args[0].equals("pull")) pull(port); else offload(port);
	}

	/** The 26 settings of every eG agent plus the 8 of 6.3 and later, in the order PropsManager.updateFromAgentProps reads them. */
	static ArrayList<String> settings() {
		boolean auto = entity.equals("BusinessTransTest");
		return new ArrayList<>(Arrays.asList(
				"1",                                      // 0 Monitoring_Mode
				auto ? "3" : urlPatterns,                 // 1 Max_URL_Segments | URL_Patterns
				"*.css,*.js,*.ico,*.png,*.gif,*.jpg",     // 2 Excluded_Patterns | Manual_Excluded_Patterns
				"4000", "60000",                          // 3 Slow_URL_Threshold, 4 Stalled_URL_Threshold (ms)
				"250", "50",                              // 5 Method_Exec_CutOff, 6 SQL_Exec_CutOff (ms)
				"10", "10", "10", "10",                   // 7-10 max slow / error / healthy / stalled URLs
				"true",                                   // 11 Healthy_URL_Trace
				"300",                                    // 12 egMeasPeriod (s)
				"1000", "10", "1000", "1000",             // 13 POJO trace count, 14 POJO trace time, 15 recursion, 16 pointcut limit
				"10", "None", "None", "\\",               // 17 exception lines, 18 include, 19 ignore exceptions, 20 Chars_TO_Exclude
				"50", "500",                              // 21 max grouped URLs, 22 MAX_SQL_QUERY_COUNT
				"false", "false", "false",                // 23 status codes, 24 cookies, 25 headers
				"true", "true",                           // 26 TRACK_CPU_TIME (6.3+), 27 TRACK_BLOCKED_WAITED_TIME
				"1024", "10", "5", "100", "1000",         // 28 MongoDB query length, 29 SQL errors, 30-32 exception capture limits
				"1"));                                    // 33 NODE_ID
	}

	// ---------------------------------------------------------------- pull mode

	static void pull(int port) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			ArrayList<String> request = new ArrayList<>();
			request.add("BTM");
			request.add(entity);
			request.addAll(settings());
			out.writeObject(request);
			out.writeObject(new Hashtable<String, String>());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			Object first = in.readObject();
			if (!(first instanceof Hashtable)) {
				System.out.println("Reply: " + first);
				return;
			}
			Object second = in.readObject();
			Map<Object, Object> patterns = sorted((Hashtable<?, ?>) first, null);
			System.out.println("=== " + patterns.size() + " URL pattern(s) from 127.0.0.1:" + port + " (" + entity + ")");
			for (Map.Entry<Object, Object> e : patterns.entrySet()) printPattern(e.getKey(), (Map<?, ?>) e.getValue());
			System.out.println("=== JDBC registry");
			printMap((Map<?, ?>) second, "  ");
		}
	}

	static void printPattern(Object id, Map<?, ?> m) {
		System.out.println("--- URL pattern: " + id);
		printMeasures((List<?>) m.get("patternData"), "  ");
		for (Map.Entry<?, ?> e : m.entrySet()) {
			String key = String.valueOf(e.getKey());
			if (key.equals("patternData") || Arrays.asList(URL_LISTS).contains(key)) continue;
			if (e.getValue() instanceof Map) {
				System.out.println("  " + key + ":");
				for (Object v : ((Map<?, ?>) e.getValue()).values()) printMeasures((List<?>) v, "    ");
			} else if (e.getValue() instanceof List) { // SUMMARY_PATTERN: the totals of all patterns
				printMeasures((List<?>) e.getValue(), "  ");
			} else {
				System.out.println("  " + key + " = " + e.getValue());
			}
		}
		for (String list : URL_LISTS) {
			Object v = m.get(list);
			if (!(v instanceof Collection) || ((Collection<?>) v).isEmpty()) continue;
			System.out.println("  " + list + ":");
			for (Object o : (Collection<?>) v) {
				if (o instanceof MethodInfo) printTree((MethodInfo) o, "    "); else System.out.println("    " + o);
			}
		}
	}

	/** patternData: pairs [count, total ms] per category; 18 values before eG 6.3, 24 from 6.3 on. */
	static void printMeasures(List<?> data, String ind) {
		if (data == null) return;
		for (int i = 0; i + 1 < data.size(); i += 2) {
			double count = ((Number) data.get(i)).doubleValue(), total = ((Number) data.get(i + 1)).doubleValue();
			String name = i / 2 < CATEGORIES.length ? CATEGORIES[i / 2] : "#" + i / 2;
			System.out.printf("%s%-14s count=%-6.0f time=%.1f ms%n", ind, name, count, total);
		}
	}

	// ---------------------------------------------------------------- offload mode

	static void offload(int port) throws Exception {
		try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("=== offload stand-in listening on 127.0.0.1:" + port);
			for (int n = 1; ; n++) {
				Socket s = ss.accept();
				String tag = "[conn " + n + " :" + s.getPort() + "]";
				new Thread(() -> serve(s, tag), "standin-" + n).start();
			}
		}
	}

	static void serve(Socket s, String tag) {
		try (s) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				int len;
				try {
					len = in.readInt();
				} catch (EOFException eof) {
					System.out.println(tag + " closed by the JVM");
					break;
				}
				byte[] blob = new byte[len];
				in.readFully(blob);
				Object msg = new ObjectInputStream(new ByteArrayInputStream(blob)).readObject();
				Object reply;
				synchronized (EgAgentStandIn.class) {
					reply = answer(msg, tag);
					System.out.println(tag + " <- reply: " + reply);
				}
				out.writeObject(reply);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println(tag + " closed: " + e);
		}
	}

	/** Prints one frame and returns the reply the eG agent gives to it. */
	static Object answer(Object msg, String tag) {
		if (msg instanceof String) {
			String s = (String) msg;
			System.out.println(tag + " -> \"" + s + "\"");
			if (s.startsWith("OFFLOAD - PING")) return "OFFLOAD - PONG";
			// a component is managed (given its GUID) once its discovery details are known; until then it is an unmonitored
			// host, which keeps the JVM asking ("OK" would mean managed: the JVM would stop asking without a GUID)
			if (s.startsWith("DISCOVER_ME")) return !discovered.contains(s) ? "UNMONITORED HOST"
					: "COMPONENT_DISCOVERD_" + assignedGuids.computeIfAbsent(s, k -> UUID.randomUUID().toString());
			if (s.startsWith("HeartBeatCheck")) return s.endsWith("eGTest_Config_Request") ? configReply() : "HeartBeatCheck_OK";
			if (s.startsWith("ACK4BTM_")) System.out.println(tag + "    ACK tokens: " + Arrays.asList(s.split(SEP)));
			return "OK";
		}
		if (msg instanceof MethodInfo) {
			System.out.println(tag + " -> MethodInfo");
			printTree((MethodInfo) msg, "    ");
			return "OK";
		}
		if (msg instanceof JVMMetricData) {
			System.out.println(tag + " -> JVMMetricData");
			printMap(((JVMMetricData) msg).getProperties(), "    ");
			return "OK";
		}
		if (msg instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) msg;
			System.out.println(tag + " -> discovery map");
			printMap(m, "    ");
			// details marked DISCOVERED (startup or request): finalized, which stops the resends; else (DO_HTTP_REQ) received
			if (!isDiscovered(m.get("STARTUP_DISCOVERY_DETAILS")) && !isDiscovered(m.get("REQUEST_DISCOVERY_DETAILS")))
				return "DISCOVERY_DETAILS_RECEIVED";
			discovered.add(String.valueOf(m.get("JvmGUID")));
			return "DISCOVERY_DETAILS_FINALIZED";
		}
		System.out.println(tag + " -> " + (msg == null ? null : msg.getClass().getName()) + ": " + msg);
		return "OK";
	}

	static boolean isDiscovered(Object details) {
		return details instanceof Map && ((Map<?, ?>) details).containsKey("DISCOVERED");
	}

	/** Reply to a config request: one map per HandlerRegistry handler key, then the heartbeat answer (which makes the JVM ACK). */
	static ArrayList<Object> configReply() {
		HashMap<String, Object> props = new HashMap<>();
		props.put("Entity", entity);
		props.put("PropsValuesByOrder", settings());
		HashMap<String, String> modified = new HashMap<>();
		modified.put("BusinessTransTest", String.valueOf(entity.equals("BusinessTransTest")));
		modified.put("KBusinessTransTest", String.valueOf(entity.equals("KBusinessTransTest")));
		props.put("ModifiedPropsTable", modified);
		HashMap<String, String> thresholds = new HashMap<>();
		thresholds.put("Threshold", entity);
		HashMap<String, String> jvm = new HashMap<>();
		jvm.put("JVMTestsInfo", "true");
		jvm.put("JVM_TESTS", "JvmThreadTest,JvmUptimeTest,JvmCpuTest");
		jvm.put("JVM_METRIC_COLLECTION", "true");
		for (String t : jvm.get("JVM_TESTS").split(",")) {
			jvm.put(t, "true");
			jvm.put(t + "Frequency", "60");
		}
		return new ArrayList<>(Arrays.asList(props, thresholds, jvm, "HeartBeatCheck_OK"));
	}

	// ---------------------------------------------------------------- printing

	/** A request's MethodInfo: its URL and time, its properties, then the call tree from the CHILD_MAP by child ids. */
	static void printTree(MethodInfo root, String ind) {
		Map<?, ?> p = root.getProperties() == null ? Collections.emptyMap() : root.getProperties();
		Object url = p.get("requestID");
		if (url != null) System.out.println(ind + "URL " + url + "  " + time(root) + " ms  " + root.getClassName() + "." + root.getMethodName());
		System.out.println(ind + "  properties: " + brief(p));
		Map<?, ?> children = p.get("CHILD_MAP") instanceof Map ? (Map<?, ?>) p.get("CHILD_MAP") : null;
		if (children != null) printNodes(root, children, ind + "  ", Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	static void printNodes(MethodInfo node, Map<?, ?> childMap, String ind, Set<MethodInfo> seen) {
		seen.add(node);
		if (node.getChildMinfos() == null) return;
		for (Long id : node.getChildMinfos()) {
			Object c = childMap.get(id);
			if (!(c instanceof MethodInfo) || seen.contains(c)) continue;
			MethodInfo child = (MethodInfo) c;
			Map<?, ?> cp = child.getProperties();
			System.out.println(ind + "+- [" + child.getType() + "] " + child.getClassName() + "." + child.getMethodName() + "  "
					+ time(child) + " ms" + (cp == null || cp.isEmpty() ? "" : "  " + brief(cp)));
			printNodes(child, childMap, ind + "   ", seen);
		}
	}

	/** endTime - startTime once completed (the status is not serialized), else the time so far. */
	static long time(MethodInfo mi) {
		return mi.getEndTime() > 0 && mi.getEndTime() >= mi.getStartTime() ? mi.getEndTime() - mi.getStartTime() : mi.getExecutionTime();
	}

	static String brief(Map<?, ?> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<?, ?> e : sorted(m, "CHILD_MAP").entrySet()) {
			String v = String.valueOf(e.getValue());
			sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(v.length() > 100 ? v.substring(0, 100) + "..." : v);
		}
		return sb.append('}').toString();
	}

	/** The map sorted by key name, without the key skip. */
	static Map<Object, Object> sorted(Map<?, ?> m, String skip) {
		Map<Object, Object> r = new TreeMap<>(Comparator.comparing(String::valueOf));
		for (Map.Entry<?, ?> e : m.entrySet()) if (!String.valueOf(e.getKey()).equals(skip)) r.put(e.getKey(), e.getValue());
		return r;
	}

	static void printMap(Map<?, ?> m, String ind) {
		if (m == null) return;
		for (Map.Entry<Object, Object> e : sorted(m, null).entrySet()) {
			Object v = e.getValue();
			if (v instanceof Map && ((Map<?, ?>) v).size() > 25) { // system properties, thread data
				System.out.println(ind + e.getKey() + " = (" + ((Map<?, ?>) v).size() + " entries)");
			} else if (v instanceof Map && !((Map<?, ?>) v).isEmpty()) {
				System.out.println(ind + e.getKey() + ":");
				printMap((Map<?, ?>) v, ind + "  ");
			} else if (v instanceof Collection && ((Collection<?>) v).stream().anyMatch(x -> x instanceof Map)) {
				System.out.println(ind + e.getKey() + ":");
				for (Object x : (Collection<?>) v) {
					System.out.println(ind + "  -" + (x instanceof Map ? "" : " " + x));
					if (x instanceof Map) printMap((Map<?, ?>) x, ind + "    ");
				}
			} else {
				String s = String.valueOf(v);
				System.out.println(ind + e.getKey() + " = " + (s.length() > 200 ? s.substring(0, 200) + "..." : s));
			}
		}
	}
}
