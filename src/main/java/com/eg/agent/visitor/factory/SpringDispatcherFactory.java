package com.eg.agent.visitor.factory;

/**
 * Spring DispatcherServlet: doService (called by FrameworkServlet.service) is the entry point.
 */
public class SpringDispatcherFactory extends ServletVisitorFactory {

	public SpringDispatcherFactory() {
		super(servletConfig(JAVAX), "doService", httpRequestResponse(JAVAX));
	}
}
