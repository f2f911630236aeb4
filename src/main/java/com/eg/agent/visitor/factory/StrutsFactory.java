package com.eg.agent.visitor.factory;

/**
 * Struts ActionServlet, an HttpServlet: instrumented as HTTPSERVLET.
 */
public class StrutsFactory extends HttpServletFactory {
}
