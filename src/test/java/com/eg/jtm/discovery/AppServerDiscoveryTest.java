/*
 * Checks server detection against MBeans in the platform MBean server. Each parameterized case
 * sets the system properties a server would set and registers DynamicMBeans holding fixed
 * attributes under that server's object names. It then names the detector through
 * DiscoveryHelper.updateDiscoveryDetails and runs DiscoveryHelper. Finally it checks the type,
 * version and ports left in the DiscoveryResult singleton and the details ContainerDiscovery
 * stores. MBeanServerInitializer's server field is set by reflection once, and the discovery
 * singletons are cleared before each test because their state carries over between cases. A second
 * test forces manual discovery without a port and checks the stored server version name.
 */
package com.eg.jtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.eg.agent.MBeanServerInitializer;
import com.eg.btm.ContainerDiscovery;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

class AppServerDiscoveryTest {

	/**
	 * Shared by every case; the names a case registers are unregistered in its finally block,
	 * since registering an existing ObjectName again throws InstanceAlreadyExistsException.
	 */
	static final MBeanServer PLATFORM = ManagementFactory.getPlatformMBeanServer();

	/** An MBean with fixed attributes, standing in for the one a server registers. */
	static final class Attrs implements DynamicMBean {
		final Map<String, Object> values = new HashMap<String, Object>();
		/**
		 * Takes alternating name and value arguments; an odd count fails with
		 * ArrayIndexOutOfBoundsException on the last name.
		 */
		Attrs(Object... kv) { for (int i = 0; i < kv.length; i += 2) values.put((String) kv[i], kv[i + 1]); }
		/**
		 * An absent attribute throws AttributeNotFoundException, so a detector probing one sees
		 * the same failure a real MBean gives.
		 */
		public Object getAttribute(String a) throws AttributeNotFoundException { if (!values.containsKey(a)) throw new AttributeNotFoundException(a); return values.get(a); }
		public void setAttribute(Attribute a) { }
		/**
		 * The bulk read leaves out absent names instead of failing.
		 */
		public AttributeList getAttributes(String[] names) { AttributeList l = new AttributeList(); for (String n : names) if (values.containsKey(n)) l.add(new Attribute(n, values.get(n))); return l; }
		public AttributeList setAttributes(AttributeList l) { return new AttributeList(); }
		/**
		 * Every operation call fails; detection here may only read attributes.
		 */
		public Object invoke(String op, Object[] p, String[] s) throws ReflectionException { throw new ReflectionException(new NoSuchMethodException(op)); }
		/**
		 * The null arrays are taken as empty, so the info lists no attributes or operations.
		 */
		public MBeanInfo getMBeanInfo() { return new MBeanInfo(Attrs.class.getName(), null, null, null, null, null); }
	}

	/** What WebLogicDiscovery loads through the context class loader as weblogic.management.provider.ManagementService. */
	static final class ManagementService { static MBeanServer runtimeMBeanServer = PLATFORM; }

	// stands in for the agent: the platform MBean server is ready
	@BeforeAll
	static void mbeanServerReady() throws Exception {
		// The private server field is set on the singleton instance, as though the MBean server
		// were already initialized.
		Field server = MBeanServerInitializer.class.getDeclaredField("server");
		server.setAccessible(true);
		server.set(MBeanServerInitializer.getInstance(), PLATFORM);
	}

	@BeforeEach
	void resetResult() {
		DiscoveryResult r = DiscoveryResult.getInstance();
		// Clears every field the cases set, so a value found for one server cannot satisfy the
		// assertions of the next.
		r.setPorts(null); r.setServerType(null); r.setServerVersion(null); r.setManualDiscovery(false); r.setJmxPortValue(null);
		DiscoveryConfig.getInstance().setServerType(null);
		DiscoveryConfig.getInstance().setServerPort(null);
		ContainerDiscovery.getStartupDiscoveryDetails().remove("CONTAINER_SERVER_VERSION_NAME");
	}

	static Map<String, Attrs> mbeans(Object... nameAndAttrs) {
		// Insertion order is kept, so MBeans are registered in the order a case lists them.
		Map<String, Attrs> m = new LinkedHashMap<String, Attrs>();
		for (int i = 0; i < nameAndAttrs.length; i += 2) m.put((String) nameAndAttrs[i], (Attrs) nameAndAttrs[i + 1]);
		return m;
	}

	static Stream<Arguments> servers() {
		// Common ObjectName prefix of one case's configuration MBeans.
		String gf = "amx:pp=/domain/configs/config[server-config]/";
		// Each case gives: detector key, property name and value pairs (the first name is also
		// passed to updateDiscoveryDetails), MBeans by ObjectName, expected type, version and
		// ports. One case writes a listener port as ${HTTP_SSL_LISTENER_PORT} and sets that
		// property to 8181, which must then appear among the ports.
		return Stream.of(
				// embedded Tomcat 9: https connector first in the rule, AJP is not an HTTP connector
				arguments("system.TOMCAT", new String[] {"catalina.base", "/tmp/tc"}, mbeans(
						"Tomcat:type=Server", new Attrs("serverInfo", "Apache Tomcat/9.0.98"),
						"Tomcat:type=Connector,port=18080", new Attrs("protocol", "HTTP/1.1", "scheme", "http"),
						"Tomcat:type=Connector,port=18443", new Attrs("protocol", "org.apache.coyote.http11.Http11NioProtocol", "scheme", "https"),
						"Tomcat:type=Connector,port=18009", new Attrs("protocol", "AJP/1.3", "scheme", "http")),
						"Tomcat_server", "Apache Tomcat/9.0.98", new String[] {"18080", "18443"}),
				// WildFly standalone: socket bindings of standard-sockets whose name holds http/https
				arguments("system.JBOSS", new String[] {"jboss.home.dir", "/opt/wildfly"}, mbeans(
						"jboss.as:management-root=server", new Attrs("name", "wf1", "launchType", "STANDALONE", "serverState", "running",
								"productName", "WildFly Full", "productVersion", "26.1.3.Final"),
						"jboss.as:socket-binding-group=standard-sockets,socket-binding=http", new Attrs("boundPort", 8080),
						"jboss.as:socket-binding-group=standard-sockets,socket-binding=https", new Attrs("boundPort", 8443),
						"jboss.as:socket-binding-group=standard-sockets,socket-binding=ajp", new Attrs("boundPort", 8009)),
						"WildFly", "WildFly Full/26.1.3.Final", new String[] {"8080", "8443"}),
				arguments("system.WEBLOGIC", new String[] {"weblogic.Name", "AdminServer"}, mbeans(
						"com.bea:Name=AdminServer,Type=ServerRuntime", new Attrs("SSLListenPortEnabled", true, "ListenPortEnabled", true,
								"SSLListenPort", 7002, "ListenPort", 7001, "WeblogicVersion", "WebLogic Server 14.1.1.0.0")),
						"WebLogic_server", "WebLogic Server 14.1.1.0.0", new String[] {"7002", "7001"}),
				// GlassFish AMX: listener ports, one given as ${system property}
				arguments("system.GLASSFISH", new String[] {"com.sun.aas.instanceName", "server", "HTTP_SSL_LISTENER_PORT", "8181"}, mbeans(
						"amx:pp=/domain/servers,type=server,name=server", new Attrs("ConfigRef", "server-config"),
						gf + "http-service,type=virtual-server,name=server", new Attrs("NetworkListeners", "http-listener-1,http-listener-2"),
						gf + "network-config/network-listeners,type=network-listener,name=http-listener-1", new Attrs("Port", "8080"),
						gf + "network-config/network-listeners,type=network-listener,name=http-listener-2", new Attrs("Port", "${HTTP_SSL_LISTENER_PORT}"),
						gf + "network-config/protocols,type=protocol,name=http-listener-2", new Attrs("SecurityEnabled", "true"),
						"amx:pp=,type=domain-root", new Attrs("ApplicationServerFullVersion", "GlassFish Server 5.1.0 (build 5)")),
						"GlassFish_server", "GlassFish Server 5.1.0 (build 5)", new String[] {"8080", "8181"}),
				arguments("system.LIBERTY", new String[] {"wlp.install.dir", "/opt/wlp"}, mbeans(
						"WebSphere:feature=kernel,name=ServerInfo", new Attrs("Name", "defaultServer", "LibertyVersion", "23.0.0.3"),
						"WebSphere:feature=channelfw,type=endpoint,name=defaultHttpEndpoint", new Attrs("Name", "defaultHttpEndpoint", "Port", 9080),
						"WebSphere:feature=channelfw,type=endpoint,name=defaultHttpEndpoint-ssl", new Attrs("Name", "defaultHttpEndpoint-ssl", "Port", 9443)),
						"IBMWLP", "IBM WebSphere Liberty/23.0.0.3", new String[] {"9080", "9443"}),
				// Jetty 9.4 with jetty-jmx's MBeanContainer
				arguments("system.JETTY", new String[] {"jetty.home", "/opt/jetty"}, mbeans(
						"org.eclipse.jetty.server:type=server,id=0", new Attrs("version", "9.4.57.v20241219"),
						"org.eclipse.jetty.server:context=HTTP/1.1@4e515669,type=serverconnector,id=0", new Attrs("port", 8080)),
						"Jetty_server", "JETTY/9.4.57.v20241219", new String[] {"8080"}));
	}

	// autodiscovery.props key -> detector (DiscoveryHelper), its MBeans -> DiscoveryResult -> startup discovery details
	@ParameterizedTest
	@MethodSource("servers")
	void detectorRecognisesServer(String key, String[] props, Map<String, Attrs> registered, String type, String version, String[] ports) throws Exception {
		ClassLoader tccl = Thread.currentThread().getContextClassLoader();
		// Loading weblogic.management.provider.ManagementService through this loader yields the
		// nested class holding the platform server; every other name goes to the previous loader.
		// The finally block restores that loader.
		Thread.currentThread().setContextClassLoader(new ClassLoader(tccl) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				return name.equals("weblogic.management.provider.ManagementService") ? ManagementService.class : super.loadClass(name, resolve);
			}
		});
		try {
			for (int i = 0; i < props.length; i += 2) System.setProperty(props[i], props[i + 1]);
			for (Map.Entry<String, Attrs> e : registered.entrySet()) PLATFORM.registerMBean(e.getValue(), new ObjectName(e.getKey()));
			// Called before the run so that DiscoveryHelper picks the detector named by the key.
			DiscoveryHelper.updateDiscoveryDetails(key, props[0]);

			new DiscoveryHelper().run();

			DiscoveryResult result = DiscoveryResult.getInstance();
			assertEquals(type, result.getServerType());
			assertEquals(version, result.getServerVersion());
			// Compared as sets, so the order of ports is free, but no port may be missing or
			// extra.
			Set<String> expected = new HashSet<String>(Arrays.asList(ports));
			assertEquals(expected, new HashSet<String>(result.getPorts()));
			// Copies the result into the startup details read below.
			ContainerDiscovery.storeClassNameDiscoveryDetails();
			assertEquals(version, ContainerDiscovery.getStartupDiscoveryDetails().get("CONTAINER_SERVER_VERSION_NAME"));
			// The stored port only has to be one of the expected ports, not a particular one.
			assertTrue(expected.contains(ContainerDiscovery.getStartupDiscoveryDetails().get("CONTAINER_PORT")));
		} finally {
			for (String name : registered.keySet()) PLATFORM.unregisterMBean(new ObjectName(name));
			for (int i = 0; i < props.length; i += 2) System.clearProperty(props[i]);
			Thread.currentThread().setContextClassLoader(tccl);
		}
	}

	// forced discovery without egbtm.instance.port (plain JVM, or only egbtm.instance.type as JavaAgent passes it) still stores the details
	@ParameterizedTest
	@CsvSource({", Java_virtual_machine", "MyServer, MyServer"})
	void forcedDiscoveryWithoutPort(String instanceType, String expected) {
		DiscoveryConfig.getInstance().setServerType(instanceType);
		// Stores the details directly, with no DiscoveryHelper run and no MBeans registered.
		DiscoveryConfig.getInstance().forceManualDiscovery();
		assertEquals(expected, ContainerDiscovery.getStartupDiscoveryDetails().get("CONTAINER_SERVER_VERSION_NAME"));
	}
}
