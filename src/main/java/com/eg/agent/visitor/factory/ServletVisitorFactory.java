package com.eg.agent.visitor.factory;

import com.eg.agent.matcher.DescriptorMatcher;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.agent.visitor.BaseAgentVisitor;
import com.eg.agent.visitor.HttpServletClassVisitor;

/**
 * Factory of the servlet and filter types: an HttpServletClassVisitor with the init descriptor and
 * the entry methods of the type (the matchers hold no state, so the visitors share them).
 */
public class ServletVisitorFactory implements VisitorFactory {

	static final String JAVAX = "javax/servlet/";
	static final String JAKARTA = "jakarta/servlet/";

	private final DescriptorMatcher initMatcher;
	private final MethodMatcher servletMatcher;

	/**
	 * @param initDesc descriptor of the init method reported at its exit
	 * @param entryName name of the entry methods, or null for any name
	 * @param entryDescs descriptors of the entry methods
	 */
	ServletVisitorFactory(final String initDesc, final String entryName, final String... entryDescs) {
		this.initMatcher = new DescriptorMatcher(initDesc);
		DescriptorMatcher[] matchers = new DescriptorMatcher[entryDescs.length];
		for (int i = 0; i < entryDescs.length; i++) {
			matchers[i] = new DescriptorMatcher(entryDescs[i]);
		}
		this.servletMatcher = new MethodMatcher(null, entryName, null, matchers);
	}

	static String servletPackage(final int jakarta) {
		return jakarta == 1 ? JAKARTA : JAVAX;
	}

	/** (ServletRequest, ServletResponse)V of the package */
	static String requestResponse(final String pkg) {
		return "(L" + pkg + "ServletRequest;L" + pkg + "ServletResponse;)V";
	}

	/** (HttpServletRequest, HttpServletResponse)V of the package */
	static String httpRequestResponse(final String pkg) {
		return "(L" + pkg + "http/HttpServletRequest;L" + pkg + "http/HttpServletResponse;)V";
	}

	static String servletConfig(final String pkg) {
		return "(L" + pkg + "ServletConfig;)V";
	}

	public BaseAgentVisitor createVisitor() {
		return new HttpServletClassVisitor(initMatcher, servletMatcher);
	}
}
