package com.eg.agent.visitor.factory;

/**
 * HttpServlet and its subclasses: every method taking (request, response) is an entry point.
 */
public class HttpServletFactory extends ServletVisitorFactory {

	public HttpServletFactory() {
		this(0);
	}

	/**
	 * @param jakarta 1 for the jakarta.servlet descriptors
	 */
	public HttpServletFactory(final int jakarta) {
		super(servletConfig(servletPackage(jakarta)), null, httpRequestResponse(servletPackage(jakarta)),
				requestResponse(servletPackage(jakarta)));
	}
}
