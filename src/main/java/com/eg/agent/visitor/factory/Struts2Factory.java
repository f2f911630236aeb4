package com.eg.agent.visitor.factory;

/**
 * Struts 2 dispatcher filters: doFilter is the entry point, init(FilterConfig) is reported.
 */
public class Struts2Factory extends ServletVisitorFactory {

	public Struts2Factory() {
		super("(L" + JAVAX + "FilterConfig;)V", "doFilter",
				"(L" + JAVAX + "ServletRequest;L" + JAVAX + "ServletResponse;L" + JAVAX + "FilterChain;)V");
	}
}
