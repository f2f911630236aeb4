/*
 * Runs a demo class of each transaction type through instrumentation and checks which tracer
 * methods its calls reach, as TracerProbe records them. Types the transformer can resolve from the
 * class's own hierarchy go through transformer.transform. The rest are forced through
 * InstrumentationHelper.transform with the type named in the table. Each case defines its class in
 * a new TracerProbe.Loader, so the class is loaded and instrumented anew, and the recorded calls
 * are cleared before each test. JDK classes are not loaded again: their instrumented bytes are
 * verified with ASM and scanned for tracer calls instead.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.util.CheckClassAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each transaction type: a class of that type goes through the transformer (or, for the types
 * whose classes are not on this class path, through InstrumentationHelper with the type, as the
 * transformer does for its direct hits), is loaded with full verification and called; the test
 * checks the RootTracer methods it reached.
 */
class InstrumentationTypesTest {

	/**
	 * Prefix of the nested demo classes in internal form. The simple name from a table row is
	 * appended to it, and call() turns the slashes into dots for Class.forName.
	 */
	private static final String DEMO = "com/eg/agent/demo/Demo$";

	/**
	 * Built once, after a filter configuration that excludes only a name no test uses, so every
	 * demo class is instrumentable.
	 */
	private static InstrumentationTransformer transformer;

	@BeforeAll
	static void createTransformer() throws Exception {
		TracerProbe.loadFilterConfig("exclude.class=none/Such");
		transformer = newTransformer();
	}

	@BeforeEach
	void resetCalls() {
		// The calls TracerProbe records would otherwise pile up across tests, and assertReached
		// could pass on calls left over from an earlier case.
		TracerProbe.reset();
	}

	/** the transformer as JavaAgent creates it, on an Instrumentation without retransformation */
	static InstrumentationTransformer newTransformer() {
		// Every boolean query of this proxy answers false, so the transformer sees an
		// Instrumentation that supports no retransformation; all other calls return null.
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(),
				new Class<?>[] { Instrumentation.class }, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
		return new InstrumentationTransformer(inst, true, true, false);
	}

	static TracerProbe.Loader transformingLoader(String... prefixes) {
		// The Loader's callback gets (name, bytes, loader) and maps them onto the
		// ClassFileTransformer argument order. Null for the class being redefined marks a first
		// definition, not a retransformation.
		return new TracerProbe.Loader((name, bytes, loader) -> transformer.transform(loader, name, null, null, bytes), prefixes);
	}

	/** creates the stand-in (no-arg constructor) and calls its method of that name and arity */
	static Object call(ClassLoader loader, String simpleName, String methodName, Object... args) throws Exception {
		// The true flag initializes the class as the given loader defines it, so its instrumented
		// static initializer runs before any method is called.
		Class<?> c = Class.forName((DEMO + simpleName).replace('/', '.'), true, loader);
		Object target = c.getDeclaredConstructor().newInstance();
		// Public methods, inherited ones included, are tried first. The first match by name and
		// parameter count is invoked, so a demo class must not have two same-named methods of the
		// same arity that a row calls.
		for (Method m : c.getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		// Then the non-public methods declared on the class itself are tried, opened with
		// setAccessible. An inherited non-public method is never found.
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(simpleName + "." + methodName);
	}

	private static void assertReached(List<String> expected) {
		// Only presence is checked: order, repeats and extra tracer calls do not fail the test.
		// The message supplier runs only on failure.
		assertTrue(TracerProbe.calls.containsAll(expected), () -> "expected " + expected + " in " + TracerProbe.calls);
	}

	static Stream<Arguments> typesResolvedByTheTransformer() {
		// Request, response and chain are TracerProbe stubs shared by all rows of this table,
		// while call() creates a new demo instance for each row.
		HttpServletRequest req = TracerProbe.stub(HttpServletRequest.class);
		HttpServletResponse resp = TracerProbe.stub(HttpServletResponse.class);
		FilterChain chain = TracerProbe.stub(FilterChain.class);
		// An empty task handed to the demo Executor's execute; its body plays no part in the
		// expected calls.
		Runnable task = () -> {
		};
		return Stream.of(
				arguments("HTTPSERVLET", "Servlet", "service", new Object[] { req, resp },
						List.of("topComponentMethodBegin", "topComponentMethodEnd", "pojoMethodBegin")),
				arguments("HTTPSERVLET init", "Servlet", "init", new Object[] { TracerProbe.stub(ServletConfig.class) },
						List.of("initMethodEnd")),
				arguments("GENERICSERVLET", "PlainServlet", "service", new Object[] { req, resp },
						List.of("topComponentMethodBegin", "topComponentMethodEnd")),
				arguments("FILTER", "ServletFilter", "doFilter", new Object[] { req, resp, chain },
						List.of("topComponentMethodBegin", "topComponentMethodEnd")),
				arguments("HTTP_RESPONSE status", "Response", "setStatus", new Object[] { 404 }, List.of("responseMethodBegin")),
				arguments("HTTP_RESPONSE writer", "Response", "getWriter", new Object[0], List.of("getWriterMethodEnd")),
				arguments("RequestDispatcher", "Dispatcher", "forward", new Object[] { req, resp },
						List.of("requestDispatcherMethodBegin")),
				arguments("THREAD", "WorkerThread", "run", new Object[0], List.of("threadRunMethodBegin", "threadRunMethodEnd")),
				arguments("Runnable", "Task", "run", new Object[0], List.of("runnableOrCallableMethodBegin", "asyncMethodEnd")),
				arguments("Callable", "Job", "call", new Object[0], List.of("runnableOrCallableMethodBegin", "asyncMethodEnd")),
				arguments("Executor", "Executor", "execute", new Object[] { task },
						List.of("executorMethodBeginForRunnable", "adviceEnd")),
				arguments("HTTP", "Connection", "connect", new Object[0], List.of("httpUrlConnMethodBegin")),
				arguments("LDAP4", "DirContext", "getAttributes", new Object[] { "cn=probe" },
						List.of("ldapPointCutType4MethodBegin", "adviceEnd")),
				arguments("POJO", "Pojo", "twice", new Object[] { 21 }, List.of("pojoMethodBegin", "pojoMethodEnd")),
				arguments("Others", "Other", "twice", new Object[] { 21 }, List.of("pojoMethodBegin", "pojoMethodEnd")));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource
	void typesResolvedByTheTransformer(String type, String standIn, String method, Object[] args, List<String> expected)
			throws Exception {
		// A new loader for each case, given only that demo class's name, so the class is defined
		// and transformed again and the transformer picks the type itself.
		call(transformingLoader(DEMO + standIn), standIn, method, args);
		assertReached(expected);
	}

	/**
	 * Here the first column is passed to InstrumentationHelper as the type. It must be an exact
	 * type name, unlike the free labels of the table above, such as HTTPSERVLET init.
	 */
	static Stream<Arguments> typesGivenToInstrument() {
		ServletRequest req = TracerProbe.stub(HttpServletRequest.class);
		ServletResponse resp = TracerProbe.stub(HttpServletResponse.class);
		return Stream.of(
				arguments("JSP", "Jsp", "_jspService", new Object[] { req, resp },
						List.of("topComponentMethodBegin", "topComponentMethodEnd")),
				arguments("STRUTS2", "StrutsFilter", "doFilter", new Object[] { req, resp, TracerProbe.stub(FilterChain.class) },
						List.of("topComponentMethodBegin", "topComponentMethodEnd")),
				arguments("SpringDispatcher", "SpringDispatcher", "doService", new Object[] { req, resp },
						List.of("topComponentMethodBegin", "topComponentMethodEnd")),
				arguments("JSF", "Faces", "service", new Object[] { req, resp }, List.of("topComponentMethodBegin")),
				arguments("ASYNC_CONTEXT", "Async", "dispatch", new Object[] { "/next" },
						List.of("asyncContextDispatchBegin", "asyncMethodEnd")),
				arguments("ASYNC_CONTEXT", "Async", "complete", new Object[0], List.of("asyncContextCompleteBegin")),
				arguments("WEBSERVICE", "AxisCall", "invoke", new Object[0], List.of("axisWebServiceMethodBegin", "adviceEnd")),
				arguments("RUNTIME", "RuntimeExec", "exec", new Object[] { new String[] { "true" }, null, null },
						List.of("runtimePointCutMethodBegin", "adviceEnd")),
				arguments("WAITFOR", "ProcessImpl", "waitFor", new Object[0], List.of("waitForPointCutMethodBegin", "adviceEnd")),
				arguments("RMI", "RemoteCall", "executeCall", new Object[0], List.of("rmiPointCutMethodBegin", "adviceEnd")),
				arguments("LDAP1", "LdapClient", "search", new Object[] { "cn=probe" },
						List.of("ldapPointCutType1MethodBegin", "adviceEnd")),
				arguments("MULE", "MuleTemplate", "routeEvent", new Object[] { "event" },
						List.of("mulePointCutMethodBegin", "mulePointCutMethodEnd")),
				arguments("MONGODB", "Collection", "find", new Object[] { "query" }, List.of("mongoDBPointCutMethodBegin")),
				arguments("MONGODB", "Collection", "drop", new Object[0], List.of("mongoDBPointCutDropMethodBegin")),
				arguments("REDIS", "RedisConnection", "sendCommand", new Object[] { "GET", new byte[0][] },
						List.of("redisSendCommandMethodBegin", "redisSendCommandMethodEnd")),
				arguments("REDIS", "RedisConnection", "getStatusCodeReply", new Object[0],
						List.of("redisReadCommandMethodBegin", "adviceEnd")),
				arguments("EJB", "Stub", "hello", new Object[0], List.of("ejbExitCommonPointCutBegin", "adviceEnd")),
				arguments("iBatis", "StatementHandler", "update", new Object[] { null },
						List.of("iBatisMethodBegin", "iBatisMethodEnd")),
				arguments("JspWriter", "JspWriter", "print", new Object[] { "<p>" }, List.of("jspWriterWriteEnd")),
				arguments("JspWriter", "JspWriter", "write", new Object[] { (int) '>' }, List.of("intWriterEnd")),
				arguments("PrintWriter", "Writer", "write", new Object[] { "<p>" }, List.of("printWriterEnd")),
				arguments("OutputStream", "Stream", "write", new Object[] { new byte[] { 60 } }, List.of("outputStreamWriterEnd")),
				arguments("OutputStream", "Stream", "print", new Object[] { "<p>" }, List.of("outputStreamPrintMethodEnd")));
	}

	@ParameterizedTest(name = "{0} {2}")
	@MethodSource
	void typesGivenToInstrument(String type, String standIn, String method, Object[] args, List<String> expected)
			throws Exception {
		// InstrumentationHelper.transform takes (name, bytes, type, loader) and applies the row's
		// type directly; the transformer's own choice is not consulted.
		TracerProbe.Loader loader = new TracerProbe.Loader(
				(name, bytes, l) -> InstrumentationHelper.transform(name, bytes, type, l), DEMO + standIn);
		call(loader, standIn, method, args);
		assertReached(expected);
	}

	/**
	 * H2 as the JDBC driver: with jdbc.driver.STARTSWITH=org/h2/ its driver, connection and
	 * statements take the JDBC path of the transformer.
	 */
	@Test
	void jdbcCallsOfH2ReachTheTracer() throws Exception {
		// Makes the H2 prefix the JDBC driver list. The finally block puts the neutral
		// configuration back even when an assertion fails.
		TracerProbe.loadFilterConfig("jdbc.driver.STARTSWITH=org/h2/");
		try {
			TracerProbe.Loader loader = transformingLoader("org/h2/");
			// The driver is created from the transforming loader rather than looked up, so the
			// instrumented org.h2.Driver is used, together with the connection and statements it
			// creates.
			Driver driver = (Driver) Class.forName("org.h2.Driver", true, loader).getDeclaredConstructor().newInstance();
			// An in-memory database, so nothing outlives the test. Try-with-resources closes the
			// prepared statement, the statement and the connection in reverse order.
			try (java.sql.Connection connection = driver.connect("jdbc:h2:mem:probe", new Properties());
					Statement statement = connection.createStatement();
					PreparedStatement prepared = connection.prepareStatement("SELECT ?")) {
				// One plain Statement query and one PreparedStatement query, so both statement
				// paths reach the tracer.
				statement.executeQuery("SELECT 1").close();
				prepared.setInt(1, 1);
				prepared.executeQuery().close();
			}
			assertReached(List.of("jdbcConnectionMethodBegin", "jdbcConnectionMethodEnd", "jtdsStatmentMethodBegin",
					"jdbcPrepareCallPreparedStatmentMethodBegin", "jtdsCallableOrPreparedStatmentMethodBegin"));
		} finally {
			TracerProbe.loadFilterConfig("exclude.class=none/Such");
		}
	}

	static Stream<Arguments> jdkClasses() {
		return Stream.of(
				arguments("java/lang/Thread", "THREAD", List.of("threadRunMethodBegin", "threadStartMethodBegin", "threadJoinMethodBegin")),
				arguments("java/lang/Runtime", "RUNTIME", List.of("runtimePointCutMethodBegin")),
				arguments("java/lang/ProcessBuilder", "RUNTIME", List.of("processBuilderPointCutMethodBegin")),
				arguments("java/lang/ProcessImpl", "WAITFOR", List.of("waitForPointCutMethodBegin")),
				arguments("java/net/URLConnection", "HTTP", List.of("httpStreamMethodBegin")),
				arguments("sun/net/www/protocol/http/HttpURLConnection", "HTTP", List.of("httpUrlConnMethodBegin", "httpOtherMethodBegin")),
				arguments("sun/rmi/transport/StreamRemoteCall", "RMI", List.of("rmiPointCutMethodBegin")),
				arguments("com/sun/jndi/ldap/LdapClient", "LDAP1", List.of("ldapPointCutType1MethodBegin")),
				arguments("com/sun/jndi/ldap/LdapClientFactory", "LDAP2", List.of("ldapPointCutType2MethodBegin")),
				arguments("com/sun/jndi/ldap/LdapNamingEnumeration", "LDAP3", List.of("ldapPointCutType3MethodBegin")),
				arguments("javax/naming/directory/InitialDirContext", "LDAP4", List.of("ldapPointCutType4MethodBegin")),
				arguments("java/io/PrintWriter", "PrintWriter", List.of("printWriterEnd", "intWriterEnd")),
				arguments("java/io/OutputStream", "OutputStream", List.of("outputStreamWriterEnd")),
				arguments("java/util/concurrent/AbstractExecutorService", "Executor",
						List.of("executorMethodBeginForRunnable", "executorMethodBeginForCallable")),
				arguments("java/util/concurrent/ThreadPoolExecutor", "Executor", List.of("executorMethodBeginForRunnable")),
				arguments("java/util/concurrent/ScheduledThreadPoolExecutor", "Executor",
						List.of("executorMethodBeginForRunnable", "executorMethodBeginForCallable")));
	}

	/**
	 * The JDK classes the transformer names cannot be loaded again, so their instrumented bytes go
	 * through ASM's verifier (the JVM does not verify boot classes) and are checked for the calls.
	 */
	@ParameterizedTest(name = "{0}")
	@MethodSource
	void jdkClasses(String className, String type, List<String> expected) throws Exception {
		// Only the class file bytes are read; no class is defined from them.
		byte[] bytes = TracerProbe.read(ClassLoader.getSystemClassLoader(), className);
		// A null loader stands for the boot loader, which defines these JDK classes.
		byte[] instrumented = InstrumentationHelper.transform(className, bytes, type, null);

		StringWriter errors = new StringWriter();
		// With dump set to false, the writer holds only verification errors. The system class
		// loader lets the verifier load the types it needs to check assignments.
		CheckClassAdapter.verify(new ClassReader(instrumented), ClassLoader.getSystemClassLoader(), false, new PrintWriter(errors));
		// An empty error text means every method of the instrumented class passed ASM's analysis.
		assertEquals("", errors.toString());
		// The instrumented bytes must call each expected tracer method; the supplier lists the
		// calls actually found.
		assertTrue(tracerCalls(instrumented).containsAll(expected), () -> tracerCalls(instrumented).toString());
	}

	/**
	 * Collects the names of the tracer methods invoked anywhere in the class. Duplicates collapse,
	 * and the order and count of the calls are lost.
	 */
	static Set<String> tracerCalls(byte[] classBytes) {
		Set<String> names = new HashSet<String>();
		new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String mname, String mdesc, boolean itf) {
						// Only invocations owned by the tracer class count; calls to any other
						// class, agent classes included, are ignored.
						if (owner.equals(TracerProbe.TRACER)) {
							names.add(mname);
						}
					}
				};
			}
		}, 0);
		return names;
	}

	/** the exclude.props lines that keep the agent and the JDK out while the wrappers stay in */
	static final String[] SELF_EXCLUSION = {
			"exclude.package.STARTSWITH=com/eg/*|java/*|javax/*|jdk/*|sun/*|com/sun/proxy/*|com/sun/jndi/*|com/sun/net/*"
					+ "|com/sun/org/*|com/sun/xml/internal/*|com/sun/crypto/*|com/sun/security/*|com/sun/naming/*"
					+ "|com/sun/management/*|com/sun/jmx/*|com/sun/beans/*|com/sun/java/*|com/sun/imageio/*|com/sun/media/*"
					+ "|com/sun/rowset/*|com/sun/tools/*|com/sun/nio/*|org/xml/*|org/w3c/*|org/ietf/*|org/jcp/*",
			"include.package=com/eg/agent/wrapper/*" };

	@Test
	void agentAndJdkClassesAreLeftAloneWhileTheWrappersAreInstrumented() throws Exception {
		// Applies SELF_EXCLUSION; the finally block restores the neutral configuration whatever
		// the outcome.
		TracerProbe.loadFilterConfig(SELF_EXCLUSION);
		try {
			ClassLoader loader = getClass().getClassLoader();
			for (String name : new String[] { TracerProbe.TRACER, "com/eg/org/objectweb/asm/ClassReader", "java/util/HashMap" }) {
				byte[] bytes = TracerProbe.read(loader, name);
				// Identity, not equality: a class that is left alone must come back as the very
				// same array, so a transformer returning an equal copy would fail.
				assertTrue(bytes == transformer.transform(loader, name, null, null, bytes), name);
			}
			String wrapper = "com/eg/agent/wrapper/RunnableWrapper";
			byte[] bytes = TracerProbe.read(loader, wrapper);
			assertTrue(tracerCalls(transformer.transform(loader, wrapper, null, null, bytes)).contains("runnableOrCallableMethodBegin"));
		} finally {
			TracerProbe.loadFilterConfig("exclude.class=none/Such");
		}
	}
}
