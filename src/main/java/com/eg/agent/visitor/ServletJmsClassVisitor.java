package com.eg.agent.visitor;

import com.eg.agent.adapter.HttpServletMethodAdapter;
import com.eg.agent.adapter.JmsMethodAdviceAdapter;
import com.eg.agent.adapter.ServletFilterAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Visitor of the "Others" and "VALID" classes that are not on the JDBC path. Servlet filters
 * (doFilter, init), HttpServletResponse implementations (status, writer and stream) and JMS
 * connections, sessions, producers and consumers get their adapters on the methods of those
 * interfaces; every other method gets the general method advice (custom point cut, POJO unless
 * the class is in exclude.pojo, method measure).
 */
public class ServletJmsClassVisitor extends BaseAgentVisitor {

	/**
	 * A class gets one kind only, chosen in the constructor in the order Filter,
	 * HttpServletResponse, then the JMS interfaces. A filter that also implements a JMS interface
	 * therefore gets no JMS adapters.
	 */
	private static final int OTHER = 0;
	private static final int FILTER = 1;
	private static final int RESPONSE = 2;
	private static final int JMS = 3;

	private static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
	private static final String FILTER_INIT_DESC = "(Ljavax/servlet/FilterConfig;)V";

	private static final Set<String> JMS_METHODS = new HashSet<String>(Arrays.asList("createSession", "createContext",
			"createQueueSession", "createTopicSession", "createProducer", "send", "createConsumer", "close",
			"createSender", "createReceiver", "createSubscriber", "createDurableSubscriber", "createPublisher",
			"receive", "receiveNoWait"));

	private static final String[] JMS_INTERFACES = { "javax/jms/Connection", "javax/jms/Session", "javax/jms/JMSContext",
			"javax/jms/MessageProducer", "javax/jms/MessageConsumer" };

	private final int kind;
	private final boolean pojoExcluded;
	private final boolean isRunnable;

	/**
	 * @param superClasses the super classes of the class
	 * @param interfaceList all interfaces of the class and its super classes
	 * @param learnedValues learned methods in learning mode, null otherwise
	 * @param pojoExcluded whether the class is left out of the POJO advice (exclude.pojo)
	 */
	public ServletJmsClassVisitor(final ClassVisitor cw, final String className, final ArrayList superClasses,
			final ArrayList interfaceList, final HashMap learnedValues, final boolean pojoExcluded,
			final ClassLoader classLoader, final int majorVersion) {
		// No delegate is passed to super. cv is assigned on the next line, before any visit call
		// can use it.
		super(Opcodes.ASM9);
		this.cv = cw;
		setClassName(className);
		setProperties(superClasses);
		setClassLoader(classLoader);
		setMajorVersion(majorVersion);
		this.pojoExcluded = pojoExcluded;
		// Skipped for classes in exclude.pojo and when no learned values are given, so no POJO
		// learned values are set for them.
		if (learnedValues != null && !pojoExcluded) {
			setLearnedValues(learnedValues, "POJO");
		}
		// A null interface list is read as empty, which gives kind OTHER and isRunnable false.
		ArrayList interfaces = interfaceList != null ? interfaceList : new ArrayList();
		this.isRunnable = interfaces.contains("java/lang/Runnable");
		int found = OTHER;
		if (interfaces.contains("javax/servlet/Filter")) {
			found = FILTER;
		} else if (interfaces.contains("javax/servlet/http/HttpServletResponse")) {
			found = RESPONSE;
		} else {
			// The loop ends at the first JMS interface found.
			for (int i = 0; i < JMS_INTERFACES.length && found == OTHER; i++) {
				if (interfaces.contains(JMS_INTERFACES[i])) {
					found = JMS;
				}
			}
		}
		this.kind = found;
	}

	/**
	 * Whether the POJO advice applies with learned values, i.e. whether the class is to be
	 * wrapped in a MethodTagClassVisitor("POJO") whose marker fields the advice reads.
	 */
	public boolean getPojoFlag() {
		return this.tagMode != null;
	}

	protected boolean isPojoExcluded() {
		return this.pojoExcluded;
	}

	public MethodVisitor visitMethod(final int access, final String name, final String methodDesc,
			final String signature, final String[] exceptions) {
		MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
		if (mv == null || !isAdvisable(access, name)) {
			return mv;
		}
		// The specific adapters apply to instance methods only. A static method with a matching
		// name falls through to the general advice.
		boolean instance = (access & Opcodes.ACC_STATIC) == 0;
		// Descriptors are compared exactly, so a doFilter or init overload with other parameters
		// gets the general advice.
		if (kind == FILTER && instance && ((name.equals("doFilter") && methodDesc.equals(DO_FILTER_DESC))
				|| (name.equals("init") && methodDesc.equals(FILTER_INIT_DESC)))) {
			return new ServletFilterAdapter(access, mv, name, methodDesc, this.className, this.superName);
		}
		if (kind == RESPONSE && instance && isResponseMethod(name, methodDesc)) {
			return new HttpServletMethodAdapter(access, mv, name, methodDesc, this.className, false,
					HttpServletMethodAdapter.RESPONSE_MODE, this.superName);
		}
		// run gets the JMS adapter only when the class also implements Runnable. The same flag is
		// passed on to the adapter.
		if (kind == JMS && instance && (JMS_METHODS.contains(name) || (isRunnable && name.equals("run")))) {
			return new JmsMethodAdviceAdapter(access, mv, name, methodDesc, this.className, this.isRunnable, this.superName);
		}
		// Reached by every other advisable method, including listed names in classes of another
		// kind.
		return adviseMethod(access, mv, name, methodDesc);
	}

	/**
	 * setStatus and sendError match only the (int) and (int, String) void forms. getOutputStream
	 * matches any no-argument method returning an object, so a covariant override also matches.
	 * getWriter must return PrintWriter exactly.
	 */
	private static boolean isResponseMethod(final String name, final String desc) {
		if (name.equals("setStatus") || name.equals("sendError")) {
			return desc.equals("(I)V") || desc.equals("(ILjava/lang/String;)V");
		}
		return (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;"))
				|| (name.equals("getOutputStream") && desc.startsWith("()L"));
	}
}
