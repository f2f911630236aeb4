/*
 * Decides which classes the agent rewrites and with what call-type label, then hands their bytes
 * to InstrumentationHelper. Static tables map internal class and interface names to call-type
 * strings. A class gets a label from its own name first, then from its superclass chain, then from
 * its interfaces. setupInstrumentation registers the transformer and may retransform classes that
 * are already loaded. transform runs for each class the JVM defines or retransforms afterwards,
 * and the other methods read class bytes through the loader to walk hierarchies. The disabled flag
 * is static and is written during setup.
 */
package com.eg.agent;

import com.eg.agent.attach.AgentDetector;
import com.eg.agent.attach.AttachServerType;
import com.eg.btm.InstrumentationLevel;
import com.eg.btm.Log;
import com.eg.btm.LogPaths;
import com.eg.btm.PropsManager;
import com.eg.jtm.learning.LearnedClass;
import com.eg.jtm.learning.LearnedEntry;
import com.eg.jtm.learning.JaxbContextHolder;
import com.eg.org.apache.commons.lang3.StringUtils;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.util.CheckClassAdapter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class InstrumentationTransformer implements ClassFileTransformer {

	/**
	 * When false, classes not named in the static tables are never instrumented, because the
	 * ClassFilter checks in transform and isRetransformRequired are skipped.
	 */
	private boolean tracingEnabled = false;

	/**
	 * Set only by registerTransformer when the one-argument addTransformer is used; transform then
	 * leaves bootstrap-loaded classes (null loader) unchanged.
	 */
	private boolean retransformUnsupported = false;

	/**
	 * Chooses between retransforming every qualifying loaded class (attach) and only the three
	 * classes in retransformTargets.
	 */
	private boolean attachMode = false;

	private static final String threadClassName = "java/lang/Thread";

	/**
	 * Loaded once at class initialisation and read by getLearnedValues; a null result means every
	 * lookup returns an empty map.
	 */
	private static HashMap learnedData = JaxbContextHolder.loadLearnedData();

	/**
	 * Keyed by dotted Class.getName() form, unlike the slash-separated tables, because
	 * collectRetransformTargets compares against loaded Class objects.
	 */
	private static final HashMap<String, String> retransformTargets = new HashMap<String, String>();

	/**
	 * Keyed by internal names with slashes, the form transform receives from the JVM; a superclass
	 * match here fixes the call type before interfaces are consulted.
	 */
	private static final HashMap<String, String> classCallTypes = new HashMap<String, String>();

	/**
	 * Consulted only when no class or superclass entry matched, or the match was "Others".
	 */
	private static final HashMap<String, String> interfaceCallTypes = new HashMap<String, String>();

	/**
	 * Interface call types listed here keep their own label in resolveCallType; any other
	 * interface match is collapsed to "VALID", which routes the class to learning-based
	 * instrumentation.
	 */
	private static final HashMap<String, String> validCallTypes = new HashMap<String, String>();

	/**
	 * Created only by the four-argument constructor; transform asks it whether a container was
	 * scanned and which mode applies.
	 */
	private AgentDetector vmAttacher = null;

	/**
	 * Static and volatile so that isDisabled sees the value set during setup from any thread.
	 */
	private static volatile boolean disabled = false;

	static {
		// Every key in classCallTypes is an internal name with slashes; java/lang/Object maps to
		// "Others", so a superclass walk that reaches Object without an earlier hit yields
		// "Others" and falls through to the interface lookup.
		classCallTypes.put("java/net/HttpURLConnection", "HTTP");
		classCallTypes.put("com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl", "HTTP");
		classCallTypes.put("java/net/URLConnection", "HTTP");
		classCallTypes.put("sun/net/www/protocol/http/HttpURLConnection", "HTTP");
		classCallTypes.put("org/apache/commons/httpclient/HttpMethodDirector", "HTTP");
		classCallTypes.put("org/apache/http/impl/client/CloseableHttpClient", "HTTP");
		classCallTypes.put("sun/net/www/protocol/https/AbstractDelegateHttpsURLConnection", "HTTP");

		classCallTypes.put("org/apache/struts/action/ActionServlet", "STRUTS");
		classCallTypes.put("org/apache/struts2/dispatcher/FilterDispatcher", "STRUTS2");
		classCallTypes.put("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter", "STRUTS2");
		classCallTypes.put("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareFilter", "STRUTS2");
		classCallTypes.put("org/apache/struts2/dispatcher/ng/filter/StrutsExecuteFilter", "STRUTS2");
		classCallTypes.put("org/apache/struts2/dispatcher/ActionContextCleanUp", "STRUTS2");

		classCallTypes.put("org/springframework/web/servlet/DispatcherServlet", "SpringDispatcher");

		classCallTypes.put("org/apache/jasper/runtime/HttpJspBase", "JSP");
		classCallTypes.put("com/caucho/jsp/JavaPage", "JSP");
		classCallTypes.put("org/jboss/portal/core/servlet/jsp/PortalJsp", "JSP");
		classCallTypes.put("com/bea/portlet/jsp/PortletJspBase", "JSP");
		classCallTypes.put("com/ibm/ws/jsp/runtime/HttpJspBase", "JSP");
		classCallTypes.put("com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase", "JSP");
		classCallTypes.put("weblogic/servlet/jsp/JspBase", "JSP");

		classCallTypes.put("javax/faces/webapp/FacesServlet", "JSF");
		classCallTypes.put("javax/faces/lifecycle/Lifecycle", "JSF");

		classCallTypes.put("com/sap/mw/jco/JCO$Client", "SAP JCO");
		classCallTypes.put("javax/xml/soap/SOAPConnection", "WEBSERVICE");
		classCallTypes.put("org/apache/cxf/endpoint/ClientImpl", "WEBSERVICE");
		classCallTypes.put("org/apache/cxf/interceptor/ServiceInvokerInterceptor", "WEBSERVICE_ENTRY");
		classCallTypes.put(threadClassName, "THREAD");// RETRANSFORM
		classCallTypes.put("javax/servlet/http/HttpServlet", "HTTPSERVLET");
		classCallTypes.put("javax/servlet/GenericServlet", "GENERICSERVLET");

		classCallTypes.put("java/lang/Object", "Others");
		classCallTypes.put("javax/mail/Transport", "EMAIL");
		classCallTypes.put("java/lang/Runtime", "RUNTIME");// RETRANSFORM
		classCallTypes.put("java/lang/ProcessBuilder", "RUNTIME");
		classCallTypes.put("java/lang/ProcessImpl", "WAITFOR");
		classCallTypes.put("sun/rmi/transport/StreamRemoteCall", "RMI");
		classCallTypes.put("com/sun/jndi/ldap/LdapClient", "LDAP1");
		classCallTypes.put("com/sun/jndi/ldap/LdapClientFactory", "LDAP2");
		classCallTypes.put("com/sun/jndi/ldap/LdapNamingEnumeration", "LDAP3");
		classCallTypes.put("javax/naming/directory/InitialDirContext", "LDAP4");
		classCallTypes.put("weblogic/rmi/internal/BasicRemoteRef", "EJB_HIDE");
		classCallTypes.put("weblogic/rmi/cluster/ClusterableRemoteRef", "EJB_HIDE");
		classCallTypes.put("com/ibm/ws/wlm/client/WLMClientRequestInterceptor", "EJB_HIDE");
		classCallTypes.put("org/jboss/ejb/client/remoting/RemotingConnectionEJBReceiver", "EJB_HIDE");

		classCallTypes.put("org/mule/transport/AbstractTransportMessageProcessTemplate", "MULE");

		classCallTypes.put("com/mongodb/DBCollection", "MONGODB");
		classCallTypes.put("redis/clients/jedis/Connection", "REDIS");

		classCallTypes.put("javax/rmi/CORBA/Stub", "EJB");
		classCallTypes.put("org/omg/CORBA_2_3/portable/ObjectImpl", "EJB");
		classCallTypes.put("weblogic/rmi/internal/Stub", "EJB");


		classCallTypes.put("jakarta/servlet/http/HttpServlet", "JAKARTA_HTTPSERVLET");
		classCallTypes.put("jakarta/servlet/GenericServlet", "JAKARTA_GENERICSERVLET");

		classCallTypes.put("jakarta/faces/webapp/FacesServlet", "JakartaJSF");
		classCallTypes.put("jakarta/faces/lifecycle/Lifecycle", "JakartaJSF");


		// Outside attach mode these are the only already-loaded classes that setup retransforms.
		retransformTargets.put("java.net.URLConnection", "HTTP");
		retransformTargets.put("java.lang.Thread", "THREAD");
		retransformTargets.put("java.lang.Runtime", "RUNTIME");

		// When the level value is below 3, writer and stream types are mapped as well; the level
		// is read once, so a later change has no effect on these tables.
		if (PropsManager.getInstrumentationLevel().getValue() < 3) {
			classCallTypes.put("java/io/PrintWriter", "PrintWriter");
			classCallTypes.put("javax/servlet/jsp/JspWriter", "JspWriter");
			classCallTypes.put("javax/servlet/jsp/JspContext", "JspContext");

			classCallTypes.put("java/io/OutputStream", "OutputStream");

			classCallTypes.put("jakarta/servlet/jsp/JspWriter", "JakartaJspWriter");
			classCallTypes.put("jakarta/servlet/jsp/JspContext", "JakartaJspContext");
		}


		classCallTypes.put("net/sf/ehcache/Cache", "EHCACHE");
		classCallTypes.put("java/util/concurrent/AbstractExecutorService", "Executor");
		classCallTypes.put("java/util/concurrent/ThreadPoolExecutor", "Executor");
		classCallTypes.put("java/util/concurrent/ScheduledThreadPoolExecutor", "Executor");

		// These entries are matched against a flattened interface list that includes
		// superinterfaces and the interfaces of superclasses, so an indirect implementor is
		// labelled too.
		interfaceCallTypes.put("java/sql/CallableStatement", "SQL");
		interfaceCallTypes.put("java/sql/PreparedStatement", "SQL");
		interfaceCallTypes.put("java/sql/Statement", "SQL");
		interfaceCallTypes.put("java/sql/Driver", "SQL");
		interfaceCallTypes.put("java/sql/Connection", "SQL");
		interfaceCallTypes.put("javax/servlet/Filter", "FILTER");
		interfaceCallTypes.put("javax/servlet/http/HttpServletResponse", "HTTP_RESPONSE");
		interfaceCallTypes.put("javax/jms/Connection", "JMS");
		interfaceCallTypes.put("javax/jms/Session", "JMS");
		interfaceCallTypes.put("javax/jms/JMSContext", "JMS");
		interfaceCallTypes.put("javax/jms/MessageProducer", "JMS");
		interfaceCallTypes.put("javax/jms/MessageConsumer", "JMS");
		interfaceCallTypes.put("java/lang/Runnable", "Runnable");
		interfaceCallTypes.put("java/util/concurrent/Callable", "Callable");
		interfaceCallTypes.put("javax/xml/rpc/Call", "WEBSERVICE");
		interfaceCallTypes.put("javax/jms/MessageListener", "JMS_ENTRY");
		interfaceCallTypes.put("org/springframework/jms/listener/SessionAwareMessageListener", "JMS_ENTRY");

		interfaceCallTypes.put("javax/servlet/RequestDispatcher", "RequestDispatcher");
		interfaceCallTypes.put("jakarta/servlet/RequestDispatcher", "JakartaRequestDispatcher");

		interfaceCallTypes.put("org/apache/ibatis/executor/statement/StatementHandler", "iBatis");

		interfaceCallTypes.put("javax/servlet/AsyncContext", "ASYNC_CONTEXT");
		interfaceCallTypes.put("jakarta/servlet/AsyncContext", "ASYNC_CONTEXT");


		// Keys and values are the same; only containsKey is used.
		validCallTypes.put("WEBSERVICE", "WEBSERVICE");
		validCallTypes.put("JMS_ENTRY", "JMS_ENTRY");
		validCallTypes.put("RequestDispatcher", "RequestDispatcher");
		validCallTypes.put("JakartaRequestDispatcher", "JakartaRequestDispatcher");
		validCallTypes.put("iBatis", "iBatis");
		validCallTypes.put("Runnable", "Runnable");
		validCallTypes.put("Callable", "Callable");

		validCallTypes.put("Executor", "Executor");
		validCallTypes.put("ASYNC_CONTEXT", "ASYNC_CONTEXT");

	}

	public InstrumentationTransformer(Instrumentation inst, boolean isJRE6, boolean tracingEnabled, boolean isAttachMode) {

		this.tracingEnabled = tracingEnabled;

		this.attachMode = isAttachMode;

		// Filter configuration must be loaded before setupInstrumentation, because retransform
		// decisions and lazy packages come from ClassFilter.
		ClassFilter.loadFilterConfig();

		// Must exist before setupInstrumentation, which calls detectContainer in attach mode;
		// transform also relies on it.
		vmAttacher = new AgentDetector();

		setupInstrumentation(inst, isJRE6);
	}

	/**
	 * Registers this class file transformer on the instrumentation interface
	 * and, when retransformation is supported, retransforms the already loaded
	 * target classes.
	 * 
	 * @param inst :
	 *            Object of java.lang.instrument.Instrumentation
	 */
	final void setupInstrumentation(Instrumentation inst, boolean isJRE6) {
		// Count of classes picked for retransformation, used for logging and to skip the
		// retransform loop when zero.
		int length = 0;

		Log.agentLogger.info("Acme Tracer checking VM attach flag {} & INST. Level is {}", attachMode,
				PropsManager.getInstrumentationLevel());
		boolean proceed = false;
		// In attach mode, tracing proceeds only if the detector finds a container, and it stops at
		// instrumentation level ONE; outside attach mode it always proceeds.
		if (attachMode) {
			if (PropsManager.getInstrumentationLevel() != InstrumentationLevel.ONE) {
				proceed = vmAttacher.detectContainer(inst);
				disabled = false;
			} else {
				disabled = true;
				System.out.println(new Date() + " WARN [Acme Tracer] - Acme Tracer does not trace anything due to current"
						+ " Instrumentation Level is \"1\".");
			}
		} else {
			proceed = true;
			disabled = false;
		}

		Log.agentLogger.info("Acme Tracer checking the flags for retransform - proceed :{} & failure due to level:{} ",
				proceed, disabled);

		if (proceed) {
			boolean retransform = false;
			// The transformer is registered only inside this branch, so when retransformation is
			// unsupported nothing is added here.
			retransform = inst.isRetransformClassesSupported();
			if (retransform) {
				// The lazy thread gets the package list and handles those classes later, matching
				// transform, which skips classes that match a lazy pattern.
				if (ClassFilter.lazyRetransformPackages != null && ClassFilter.lazyRetransformPackages.size() > 0) {
					try {
						LazyInstrumentationThread lazyThread = new LazyInstrumentationThread(inst, retransform,
								ClassFilter.lazyRetransformPackages);
						lazyThread.start();
					} catch (Exception exx) {
						Log.agentLogger.warn("Exception occured while starting LazyInstrumentationThread {}", exx.getMessage());
						Log.agentLogger.error("{}", exx);
					}
				}
				// Registering before getAllLoadedClasses lets retransformClasses route the loaded
				// classes back through this transformer's transform method.
				registerTransformer(inst, isJRE6, retransform);
				Class[] classesTobeReTransformed = inst.getAllLoadedClasses();
				ArrayList listOfClass = null;
				String label = "[BASE Class] ";
				// Attach mode tests every modifiable loaded class with isRetransformRequired;
				// otherwise only the names in retransformTargets are selected.
				if (attachMode) {
					label = "[VM Attach] ";
					Log.agentLogger.debug("{} - Retransforming already loaded classes", label);
					listOfClass = collectAttachCandidates(inst, classesTobeReTransformed, label);
				} else {
					Log.agentLogger.debug("Retransforming only java.net.URLConnection, java.lang.Thread & java.lang.Runtime classes");
					listOfClass = collectRetransformTargets(inst, classesTobeReTransformed, label);
				}

				length = listOfClass.size();
				Log.agentLogger.info("{} - No of Retransform class list size is  {} ", label, length);
				if (length > 0) {
					retransformList(inst, listOfClass, label);
				}
			}
		} else {
			Log.agentLogger.warn("Acme Tracer does not trace anything, since not able to find Web (or) Application servertype !!!");
		}
	}

	/**
	 * With isJRE6 true the two-argument form passes the retransform flag so this transformer can
	 * take part in retransformation; otherwise the one-argument form is used and
	 * retransformUnsupported is set. A registration failure is logged, not thrown.
	 */
	private final void registerTransformer(Instrumentation inst, boolean isJRE6, boolean retransform) {
		if (isJRE6) {
			Log.agentLogger.info("isRetransformClassesSupported ? :{}  Is JRE 6 or above? :{}", retransform, isJRE6);
			try {
				inst.addTransformer(this, retransform);
			} catch (Exception e110) {
				Log.agentLogger.warn("Exception occured while doing Instrumentation.addTransformer(ClassFileTransformer,boolean)");
				Log.agentLogger.error("{}", e110);
			}
		} else {
			retransformUnsupported = true;
			try {
				inst.addTransformer(this);
			} catch (Exception e110) {
				Log.agentLogger.warn("Exception occured while doing Instrumentation.addTransformer(ClassFileTransformer)");
				Log.agentLogger.error("{}", e110);
			}
		}
		Log.agentLogger.info("BTM Home : {}", PropsManager.propsDir);
		Log.agentLogger.info("BTM-Debug is enabled and can be viewed {}", LogPaths.getInstance().getLogSubfolderDir());
	}

	/**
	 * Sets only the tracing flag; it neither registers with Instrumentation nor creates the
	 * detector.
	 */
	public InstrumentationTransformer(boolean tracingEnabled) {
		this.tracingEnabled = tracingEnabled;
	}

	private final boolean isClassFileMagic(byte[] bytes) {

		return (bytes.length >= 4 && bytes[0] == (byte) 0xCA && bytes[0] == (byte) 0xFE && bytes[0] == (byte) 0xBA && bytes[0] == (byte) 0xBE);
	}

	/**
	 * Reads the ACC_INTERFACE bit from the class access flags; a read failure yields false.
	 */
	public boolean isInterface(ClassReader reader) {
		int access = 0;
		try {
			access = reader.getAccess();
			return (access & com.eg.org.objectweb.asm.Opcodes.ACC_INTERFACE) != 0;
		} catch (ClassReadException c1) {
			return false;
		}
	}

	private static int getClassMajorVersion(ClassReader cr) {
		int version = 0;
		try {
			// In the class file layout the major version is the unsigned short at byte offset 6,
			// after the four-byte magic number and the minor version; 0 is returned if reading
			// fails.
			version = cr.readUnsignedShort(6);
		} catch (ClassReadException c1) {

		}
		return version;
	}

	/**
	 * Runs ASM's CheckClassAdapter verifier without a dump and returns whatever it printed, or
	 * null on a ClassReadException.
	 */
	public static String verifyClass(byte[] bytes, ClassLoader cl) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			CheckClassAdapter.verify(new ClassReader(bytes), cl, false, pw);
			return sw.toString();
		} catch (ClassReadException c1) {
			return null;
		}
	}

	/**
	 * Mirrors transform's decision for a class that is already loaded: a mapped name qualifies at
	 * once, otherwise the class must pass the filter, have more than Object in its hierarchy, and
	 * resolve to a call type other than "POJO" or "Others".
	 */
	private final boolean isRetransformRequired(Class<?> clazz, Instrumentation instrumentation) {
		try {
			String className = clazz.getName();
			if (className == null)
				return false;
			// Enums and interfaces are never retransformed.
			if (clazz.isEnum() || clazz.isInterface()) {
				return false;
			}
			String resolvedClassName = StringUtils.replace(className, ".", "/");
			boolean toBeInstrumented = false;
			ArrayList superClasses = null;
			ArrayList interfaceList = null;
			// Checked before the tracing flag, so mapped classes such as HTTP or IBM MQ ones
			// qualify even when tracing is off.
			String callType = lookupCallType(resolvedClassName);
			if (callType != null)
				return true;
			if (tracingEnabled) {
				toBeInstrumented = ClassFilter.isInstrumentable(resolvedClassName);
			}
			boolean isRetransformRequired = false;
			if (toBeInstrumented) {
				superClasses = collectSuperClasses(resolvedClassName, new ArrayList<>(), clazz.getClassLoader());
				boolean isInterfacePresent = false;
				Class[] classInterfaces = clazz.getInterfaces();
				if (classInterfaces != null && classInterfaces.length > 0) {
					isInterfacePresent = true;
				}
				// A class with no interfaces whose only superclass is java/lang/Object has nothing
				// to match, so it is skipped without collecting interfaces.
				if (!isInterfacePresent && superClasses != null
						&& (superClasses.size() == 1 && superClasses.contains("java/lang/Object"))) {
					isRetransformRequired = false;
				} else {
					interfaceList = collectAllInterfaces(className, superClasses, clazz.getClassLoader());
					callType = resolveCallType(className, superClasses, interfaceList);
					Log.agentLogger.debug("isRetransformRequired - callType - {} - {} ", callType, className);
					if (callType.equals("POJO") || callType.equals("Others")) {
						isRetransformRequired = false;
					} else {
						isRetransformRequired = true;
					}
				}
			}
			return isRetransformRequired;
		} catch (ClassReadException c1) {
			return false;
		}
	}

	/**
	 * Returns the call type of the first interface in list order that has an entry, so interfaces
	 * found earlier in collectAllInterfaces win; null when nothing matches or the list is null.
	 */
	private final String findInterfaceCallType(ArrayList<String> interfaceList) {
		try {
			String callType = null;
			if (interfaceList != null) {
				for (int i = 0; i < interfaceList.size(); i++) {
					String interfaceName = interfaceList.get(i);
					if (interfaceCallTypes.containsKey(interfaceName)) {
						callType = interfaceCallTypes.get(interfaceName);
						return callType;
					}
				}
			}
			return callType;
		} catch (ClassReadException c1) {
			return null;
		}
	}

	/**
	 * Each class is retransformed in its own call, so a failure on one class is logged and the
	 * loop goes on to the next.
	 */
	private final void retransformList(Instrumentation instrumentation, ArrayList<Class<?>> listOfClass, String label) {
		for (int i = 0; i < listOfClass.size(); i++) {
			Class[] classesToRetransform = new Class[1];
			try {
				classesToRetransform[0] = listOfClass.get(i);
				Log.agentLogger.debug("{} - Retransforming the class {} isRetransformClassesSupported ? {} :", label,
						classesToRetransform[0].getName(), instrumentation.isRetransformClassesSupported());

				instrumentation.retransformClasses(classesToRetransform);
			} catch (Throwable t) {
				Log.agentLogger.warn("{} - Failure occured while retransforming class {} : {} ", label,
						classesToRetransform[0].getName(), t.getMessage());
				Log.agentLogger.error("{} {} ", t);
			}
			// The 10 ms pause between classes means, for example, 200 classes take at least 2
			// seconds.
			try {
				Thread.sleep(10L);
			} catch (Exception exx) {

			}
		} // for
	} // function

	/**
	 * Picks modifiable loaded classes whose dotted name is one of the three retransformTargets
	 * keys; an exception stops the scan and returns what was collected.
	 */
	private final ArrayList<Class<?>> collectRetransformTargets(Instrumentation inst, Class<?>[] allLoadedClasses,
			String label) {
		ArrayList<Class<?>> listOfClass = new ArrayList<Class<?>>();
		try {
			for (int i = 0; i < allLoadedClasses.length; i++) {
				if (inst.isModifiableClass(allLoadedClasses[i])) {
					if (retransformTargets.get(allLoadedClasses[i].getName()) != null) {
						listOfClass.add(allLoadedClasses[i]);
					}
				}
			}
		} catch (Exception ex) {
			Log.agentLogger.warn("{} - Exception occured while adding Retransform classs {}", label, ex.getMessage());
			Log.agentLogger.error("{} {}", label, ex);
		}

		return listOfClass;

	}

	/**
	 * Runs isRetransformRequired on each modifiable loaded class; since it reads class bytes for
	 * hierarchies, this is the slow path used only in attach mode.
	 */
	private final ArrayList<Class<?>> collectAttachCandidates(Instrumentation inst, Class<?>[] allLoadedClasses,
			String label) {
		ArrayList<Class<?>> listOfClass = new ArrayList<Class<?>>();
		try {
			for (int i = 0; i < allLoadedClasses.length; i++) {
				if (inst.isModifiableClass(allLoadedClasses[i])) {
					if (isRetransformRequired(allLoadedClasses[i], inst)) {
						listOfClass.add(allLoadedClasses[i]);
					}
				}
				// Sleeps 1 ms for every loaded class, modifiable or not, so 5000 loaded classes
				// add at least 5 seconds.
				try {
					Thread.sleep(1L);
				} catch (Exception exx) {

				}
			}
		} catch (Exception ex) {
			Log.agentLogger.warn("{} - Exception occured while adding Retransform classs {}", label, ex.getMessage());
			Log.agentLogger.error("{} {}", label, ex);
		}

		return listOfClass;

	}

	/**
	 * transform method should return back the transformed byte code
	 */
	public byte[] transform(ClassLoader classLoader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Returning the given buffer unchanged leaves the class as the JVM supplied it.
		if (className == null) {
			return classfileBuffer;
		}
		// A null loader means the bootstrap loader; those classes are skipped only when
		// registration used the non-retransforming form.
		if (classLoader == null) {
			if (retransformUnsupported) {
				return classfileBuffer;
			}
		}

		if (isClassFileMagic(classfileBuffer)) {
			return classfileBuffer;
		}

		/** OSGI related handling **/
		if (vmAttacher.isScanned()) {
			// Once the detector has scanned, a false mode value turns off instrumentation for
			// every class.
			if (!vmAttacher.getMode().getValue()) {
				return classfileBuffer;
			}
			// For OSGI, try to add bootdelegation
			if (vmAttacher.getMode() == AttachServerType.OSGI) {
				// For OSGi the detector tries to set up boot delegation for this loader; status 10
				// leaves the class unchanged.
				try {
					int status = vmAttacher.resolveContainerType(classLoader);
					if (status == 10) {
						Log.agentLogger.warn("Acme Tracer found this as OSGI {}, but unable to add bootdelegation !!!",
								vmAttacher.getOsgiType());
						return classfileBuffer;
					}
				} catch (Throwable t) {
					// If the OSGi attempt throws, only classes named exactly in classCallTypes are
					// still instrumented; prefix matches such as IBM MQ are not applied on this
					// path.
					String callType = classCallTypes.get(className);
					if (callType == null) {
						return classfileBuffer;
					} else {
						Log.log.info("[CLASS NAME (loaded by BootClassLoader)] {} ==> [CALL TYPE] : {} ", className,
								callType);
						return InstrumentationHelper.transform(className, classfileBuffer, callType, classLoader);
					}
				}
			}
		}
		// A direct name match skips filtering and hierarchy analysis and goes to the per-call-type
		// transformation.
		String callType = lookupCallType(className);
		if (callType != null) {
			Log.log.info("[CLASS NAME] {} ==> [CALL TYPE] : {} ", className, callType);
			return InstrumentationHelper.transform(className, classfileBuffer, callType, classLoader);
		}
		// Beyond mapped names, only classes accepted by ClassFilter and with tracing on are
		// considered.
		boolean toBeInstrumented = false;
		if (tracingEnabled) {
			toBeInstrumented = ClassFilter.isInstrumentable(className);
		}
		if (!toBeInstrumented) {
			return classfileBuffer;
		}
		// No behavior tracing for classes matching any lazy pattern,
		// defer it till lazy retransform thread wakeup
		if (ClassFilter.matchesLazyPattern(className)) {
			return classfileBuffer;
		}

		// Bytes that ASM cannot parse are returned unchanged.
		ClassReader cr = null;
		try {
			cr = new ClassReader(classfileBuffer);

		} catch (Throwable te) {
			return classfileBuffer;
		}

		// Used only in the log line below.
		int classJavaVersion = getClassMajorVersion(cr);
		String superName = cr.getSuperName();
		boolean isInterfacePresent = false;
		String[] classInterfaces = cr.getInterfaces();
		if (classInterfaces != null && classInterfaces.length > 0) {
			isInterfacePresent = true;
		}
		// The direct superclass is added first, then collectSuperClasses appends its ancestors,
		// for example [com/x/Base, javax/servlet/http/HttpServlet, javax/servlet/GenericServlet,
		// java/lang/Object].
		ArrayList<String> superClasses = new ArrayList<String>();
		ArrayList<String> interfaceList = null;
		callType = null;
		superClasses.add(superName);
		superClasses = collectSuperClasses(superName, superClasses, classLoader);
		// No interfaces and a chain of exactly [java/lang/Object] marks a plain class.
		if (!isInterfacePresent && superClasses != null
				&& (superClasses.size() == 1 && superClasses.contains("java/lang/Object"))) {
			// The direct lookup above has already returned null for this name, so this branch ends
			// with "POJO".
			callType = classCallTypes.get(className);
			if (callType == null) {
				callType = "POJO";
			}
		} else {
			interfaceList = collectAllInterfaces(className, superClasses, classLoader);
			// When reading through the loader found no interfaces but the class's own bytes
			// declare some, the declared names are used so interface matching still works.
			if (interfaceList != null && interfaceList.size() == 0 && isInterfacePresent) {
				for (int i = 0; i < classInterfaces.length; i++) {
					interfaceList.add(classInterfaces[i]);
				}
			}
		}

		if (callType == null) {
			// Example: a class that implements java/sql/PreparedStatement and extends Object
			// reaches "Others" via java/lang/Object, then matches "SQL", which is not in
			// validCallTypes, so it becomes "VALID".
			callType = resolveCallType(className, superClasses, interfaceList);
		}
		Log.log.info(
				"[CLASS NAME] :{} ==> [SUPER CLASSES] :{} ==> [CALL TYPE] :{} ==> [ALL-INTERFACES] :{}  classfileVersion {}",
				className, superClasses, callType, interfaceList, classJavaVersion);

		try {
			byte[] newBytes;
			// "Others" and "VALID" go to learning-based instrumentation with the interface list;
			// any specific call type goes to the per-type instrument method.
			if (callType.equals("Others") || callType.equals("VALID")) {
				newBytes = InstrumentationHelper.instrumentWithLearning(className, classfileBuffer, interfaceList,
						superClasses, classLoader);
			} else {
				newBytes = InstrumentationHelper.instrument(className, classfileBuffer, superClasses, callType,
						classLoader);
			}

			return newBytes;
		} catch (Exception ex1) {
			Log.log.warn(" {} ", ex1.getMessage());
			Log.log.error(" {} ", ex1);
			// Under the ClassFileTransformer contract, null means no transformation, so the JVM
			// keeps the original bytes.
			return null;
		}
	}

	private final String lookupCallType(String className) {
		String callType = null;
		callType = classCallTypes.get(className);
		// Any class under the com/ibm/mq/ package with no explicit entry is labelled "IBMMQ".
		if (callType == null && className.startsWith("com/ibm/mq/")) {// any IBM MQ class
			callType = "IBMMQ";
		}
		return callType;
	}

	/**
	 * Tries the class name, then each superclass in order up to the first hit. If nothing matched
	 * or the hit is "Others", interfaces decide, falling back to "Others". Example: com/x/Foo
	 * extends com/x/Base extends HttpServlet, so Base misses and HttpServlet gives "HTTPSERVLET",
	 * which is returned without looking at interfaces.
	 */
	final String resolveCallType(String className, ArrayList<String> superClasses,
			ArrayList<String> interfaceList) {
		String callType = lookupCallType(className);
		if (callType == null) {
			String superClass = null;
			int j = 0;
			if (superClasses != null) {
				int size = superClasses.size();
				for (j = 0; j < size; j++) {
					superClass = (String) superClasses.get(j);
					callType = lookupCallType(superClass);
					if (callType != null) {
						break;
					}
				}
			}
		}
		if (callType == null || callType.equals("Others")) {
			callType = findInterfaceCallType(interfaceList);
			if (callType == null) {
				callType = "Others";
			} else if (validCallTypes.containsKey(callType)) {

			} else {
				// Any interface call type outside validCallTypes, such as "SQL", "JMS" or
				// "FILTER", becomes "VALID".
				callType = "VALID";
			}
		}
		if (callType != null && callType.equals("EJB")) {
			if (interfaceList != null) {
				if (interfaceList.indexOf("java/rmi/Remote") < 0) {
					if (superClasses.indexOf("org/omg/CORBA/portable/ObjectImpl") < 0
							|| interfaceList.indexOf("org/omg/CORBA/Object") < 0) {
						if (interfaceList.indexOf("weblogic/rmi/extensions/server/Stub") >= 0) {
							callType = "EJB";
						}
					} else {
						callType = "EJB";
					}
				} else {
					callType = "EJB";
				}
			}
		}
		// Ensures the result is never null for callers that call equals on it.
		if (callType == null) {
			callType = "Others";
		}
		return callType;
	}

	/**
	 * Reads each class through the loader and appends its superclass recursively, stopping after
	 * java/lang/Object or at the first class that cannot be read; the same list is mutated and
	 * returned.
	 */
	private static ArrayList<String> collectSuperClasses(String className, ArrayList<String> superClasses,
			ClassLoader cl) {
		ClassReader cr = null;
		String superName = null;
		try {
			cr = readClass(className, cl);
			superName = cr.getSuperName();
		} catch (Exception exx) {

		}
		if (superName != null) {
			superClasses.add(superName);
		} else {
			return superClasses;
		}
		// java/lang/Object ends the recursion, so a normal chain always ends with it when every
		// class can be read.
		if (!superName.equals("java/lang/Object")) {
			superClasses = collectSuperClasses(StringUtils.replace(superName, ".", "/"), superClasses, cl);
		}
		return superClasses;
	}

	/**
	 * Returns null when the bytes cannot be found or parsed; callers either check for null or rely
	 * on the exception being caught.
	 */
	private static ClassReader readClass(String className, ClassLoader cl) {
		ClassReader cr = null;
		InputStream is = null;
		try {
			// With a loader the bytes come from its resource path, for example a/b/C.class.
			if (cl != null) {
				is = cl.getResourceAsStream(StringUtils.replace(className, ".", "/") + ".class");
				cr = new ClassReader(is);
			} else {
				// Without a loader, ASM's ClassReader(String) looks the class up as a system
				// resource.
				cr = new ClassReader(className);
			}
		} catch (Exception ex) {
		} finally {
			try {
				is.close();
			} catch (Exception eix) {
			}
		}
		return cr;
	}

	/**
	 * Depth-first: each direct interface is appended before its own superinterfaces; duplicates
	 * are not removed, and read failures simply end that branch.
	 */
	public static ArrayList collectInterfaces(String className, ArrayList interfaceList, ClassLoader cl) {
		ClassReader cr = null;
		String[] interfaces = null;
		try {
			cr = readClass(className, cl);
			if (cr != null) {
				interfaces = cr.getInterfaces();
			}
			if (interfaces != null && interfaces.length > 0) {
				for (int i = 0; i < interfaces.length; i++) {
					String interfaceName = interfaces[i];
					interfaceList.add(interfaceName);
					collectInterfaces(interfaceName, interfaceList, cl);
				}
			}
		} catch (Exception exx) {
			Log.log.debug("InterFACE NAME :{}", className);
		}
		return interfaceList;
	}

	/**
	 * Flattens the interfaces of the class and of each superclass, each followed by its
	 * superinterfaces, in that order; duplicates are kept, and on failure the partial list is
	 * returned.
	 */
	public static ArrayList collectAllInterfaces(String cname, ArrayList superClasses, ClassLoader classLoader) {
		ArrayList<String> interfaceList = new ArrayList<String>();

		ClassReader cr = null;
		try {
			cr = readClass(cname, classLoader);

			if (cr != null) {
				String[] interfaces = cr.getInterfaces();
				if (interfaces != null && interfaces.length > 0) {
					for (int i = 0; i < interfaces.length; i++) {
						String interfaceName = interfaces[i];
						interfaceList.add(interfaceName);
						ArrayList<String> tempInterfaceList = collectInterfaces(interfaceName, new ArrayList<String>(),
								classLoader);
						if (tempInterfaceList != null && tempInterfaceList.size() > 0) {
							interfaceList.addAll(tempInterfaceList);
						}
					}
				}
			}

			cr = null;
			String className = null;
			// Interfaces of superclasses come after the class's own, so findInterfaceCallType
			// prefers the class's own interfaces.
			for (int i = 0; i < superClasses.size(); i++) {
				className = (String) superClasses.get(i);
				cr = null;
				String[] interfaces = null;
				try {
					cr = readClass(className, classLoader);
					if (cr != null) {
						interfaces = cr.getInterfaces();
					}
				} catch (Exception ex) {
				}
				if (interfaces != null && interfaces.length > 0) {
					for (int j = 0; j < interfaces.length; j++) {
						String interfaceName = interfaces[j];
						interfaceList.add(interfaceName);
						ArrayList<String> tempInterfaceList = collectInterfaces(interfaceName, new ArrayList<String>(),
								classLoader);
						if (tempInterfaceList != null && tempInterfaceList.size() > 0) {
							interfaceList.addAll(tempInterfaceList);
						}
					}
				}
			}
		} catch (Exception exx) {

		}
		return interfaceList;
	}

	/**
	 * Returns the learned key/value pairs recorded for the given class.
	 * 
	 */
	public static HashMap getLearnedValues(String className) {
		try {
			// A fresh map is returned on every call; it is empty when there is no learned data or
			// no entry for the class.
			HashMap learnedValues = new HashMap();
			if (learnedData == null)
			{
				return learnedValues;
			}
			// The key is the className as the caller passes it.
			LearnedClass lClass = (LearnedClass) learnedData.get(className);
			if (lClass == null) {
				return learnedValues;
			} else {
				List learnedList = lClass.getEntries();
				if (learnedList != null && learnedList.size() > 0) {
					for (int i = 0; i < learnedList.size(); i++) {
						LearnedEntry le = (LearnedEntry) learnedList.get(i);
						if (le != null) {
							// Null entries are skipped, and for a repeated key the later entry's
							// value wins.
							learnedValues.put(le.getKey(), le.getValue());
						}
					}
				}
			}

			return learnedValues;
		} catch (ClassReadException c1) {
			return null;
		}
	}

	/**
	 * Exposes the flag that setupInstrumentation sets true in attach mode at instrumentation level
	 * ONE.
	 */
	static boolean isDisabled() {
		return disabled;
	}

}
