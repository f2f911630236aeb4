package com.eg.agent.visitor.factory;

/**
 * GenericServlet: service(ServletRequest, ServletResponse) is the entry point.
 */
public class GenericServletFactory extends ServletVisitorFactory {

	public GenericServletFactory() {
		this(0);
	}

	/**
	 * @param jakarta 1 for the jakarta.servlet descriptors
	 */
	public GenericServletFactory(final int jakarta) {
		super(servletConfig(servletPackage(jakarta)), "service", requestResponse(servletPackage(jakarta)));
	}
}
