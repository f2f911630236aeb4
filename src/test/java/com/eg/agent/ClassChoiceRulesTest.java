/*
 * Checks, case by case, how the transformer and ClassFilter decide whether a class is instrumented
 * and as which call type. One filter configuration is loaded for the whole class before the
 * transformer is built, and a near-empty one is put back afterwards. Every case only reads these
 * rules and changes nothing.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The rules the transformer's choice rests on: the call type from the class, its super classes and
 * interfaces, and the exclude/include/lazy/JDBC lists of exclude.props.
 */
class ClassChoiceRulesTest {

	/**
	 * Built once, after the filter configuration is loaded, and shared by all cases.
	 * resolveCallType is given the class hierarchy as lists, so no class is loaded.
	 */
	private static InstrumentationTransformer transformer;

	@BeforeAll
	static void configure() throws Exception {
		TracerProbe.loadFilterConfig(
				"exclude.class=com/acme/Skip",
				"exclude.package.STARTSWITH=com/eg/*|java/*",
				"exclude.package.CONTAINS=*/generated/*",
				"include.package=com/eg/agent/wrapper/*",
				"include.class=com/acme/generated/Keep",
				"exclude.pojo=com/acme/quiet/*",
				"lazy.retransform.packages=com/acme/late/*|*/deferred/*|com/acme/Exact",
				"jdbc.driver.STARTSWITH=org/h2/");
		transformer = InstrumentationTypesTest.newTransformer();
	}

	@AfterAll
	static void neutral() throws Exception {
		// Restores the configuration the other test classes start from, because the filter lists
		// are static and would otherwise carry over into them.
		TracerProbe.loadFilterConfig("exclude.class=none/Such");
	}

	private static ArrayList<String> list(String... names) {
		return new ArrayList<String>(Arrays.asList(names));
	}

	static Stream<Arguments> callTypes() {
		// The super class chain, nearest first and ending at java/lang/Object, in the order
		// resolveCallType walks it.
		List<String> servlet = list("javax/servlet/http/HttpServlet", "javax/servlet/GenericServlet", "java/lang/Object");
		return Stream.of(
				arguments("a super class in the table wins over the interfaces", "app/S", servlet, list("java/lang/Runnable"), "HTTPSERVLET"),
				arguments("the first super class found wins", "app/E", list("java/util/concurrent/ScheduledThreadPoolExecutor",
						"java/util/concurrent/ThreadPoolExecutor", "java/lang/Object"), list(), "Executor"),
				arguments("IBM MQ by package", "com/ibm/mq/MQQueue", list("java/lang/Object"), list(), "IBMMQ"),
				arguments("a listed interface decides under Object", "app/R", list("java/lang/Object"), list("java/io/Closeable", "java/lang/Runnable"), "Runnable"),
				arguments("the other interface types become VALID", "app/St", list("java/lang/Object"), list("java/sql/Statement"), "VALID"),
				arguments("nothing listed is Others", "app/O", list("java/lang/Object"), list("java/io/Serializable"), "Others"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource
	void callTypes(String rule, String className, ArrayList<String> superClasses, ArrayList<String> interfaces, String expected) {
		assertEquals(expected, transformer.resolveCallType(className, superClasses, interfaces));
	}

	@ParameterizedTest(name = "{0} instrumentable: {1}")
	@CsvSource({ "com/acme/App, true", "com/acme/Skip, false", "java/util/HashMap, false", "com/eg/agent/trace/RootTracer, false",
			"com/eg/agent/wrapper/RunnableWrapper, true", "com/acme/generated/Model, false", "com/acme/generated/Keep, true" })
	void excludeAndIncludeLists(String className, boolean instrumentable) {
		assertEquals(instrumentable, ClassFilter.isInstrumentable(className));
	}

	@ParameterizedTest(name = "{0} lazy: {1}")
	@CsvSource({ "com/acme/late/Job, true", "com/x/deferred/Job, true", "com/acme/Exact, true", "com/acme/Exactly, false",
			"com/acme/App, false" })
	void lazyPatterns(String className, boolean lazy) {
		// An entry without a wildcard must match the whole name, so com/acme/Exactly does not
		// match com/acme/Exact.
		assertEquals(lazy, ClassFilter.matchesLazyPattern(className));
	}

	@ParameterizedTest(name = "{0} jdbc path: {1}, pojo excluded: {2}")
	@CsvSource({ "org/h2/Driver, true, true", "com/x/jdbc/Pool, true, false", "com/acme/quiet/Bean, false, true",
			"com/acme/App, false, false" })
	void jdbcPathAndPojoExclusion(String className, boolean jdbcPath, boolean pojoExcluded) {
		// com/x/jdbc/Pool is expected on the JDBC path although it lies outside org/h2/, so
		// isJdbcPath does not rest on the driver prefix alone.
		assertEquals(jdbcPath, ClassFilter.isJdbcPath(className));
		assertEquals(pojoExcluded, ClassFilter.isPojo(className));
	}
}
