/*
 * Builds its three matchers once, from the package that the jakarta flag selects, and hands the
 * same matchers to every ServletMethodVisitor it creates. service is matched by name and the
 * request/response descriptor, init by the ServletConfig descriptor, and the third matcher by the
 * FacesContext descriptor.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.matcher.DescriptorMatcher;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.agent.visitor.BaseAgentVisitor;
import com.eg.agent.visitor.ServletMethodVisitor;

/**
 * FacesServlet and Lifecycle: service, init(ServletConfig) and execute/render(FacesContext).
 */
public class JsfFactory implements VisitorFactory {

	private final MethodMatcher serviceMatcher;
	private final DescriptorMatcher initMatcher;
	private final DescriptorMatcher executeMatcher;

	public JsfFactory() {
		this(0);
	}

	/**
	 * @param jakarta 1 for the jakarta descriptors
	 */
	public JsfFactory(final int jakarta) {
		String pkg = ServletVisitorFactory.servletPackage(jakarta);
		this.serviceMatcher = new MethodMatcher(null, "service", null,
				new DescriptorMatcher(ServletVisitorFactory.requestResponse(pkg)));
		this.initMatcher = new DescriptorMatcher(ServletVisitorFactory.servletConfig(pkg));
		// Any value but 1 picks javax, the same rule servletPackage applies to the servlet
		// descriptors.
		this.executeMatcher = new DescriptorMatcher(jakarta == 1 ? "(Ljakarta/faces/context/FacesContext;)V"
				: "(Ljavax/faces/context/FacesContext;)V");
	}

	public BaseAgentVisitor createVisitor() {
		return new ServletMethodVisitor(serviceMatcher, initMatcher, executeMatcher);
	}
}
