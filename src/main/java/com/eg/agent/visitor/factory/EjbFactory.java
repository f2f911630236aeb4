package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.ServletFilterVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** EJB stubs: every method is an EJB exit. */
public class EjbFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new ServletFilterVisitor();
	}
}
