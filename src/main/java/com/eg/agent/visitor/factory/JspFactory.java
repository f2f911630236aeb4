/*
 * Returns a new JspServiceVisitor on every createVisitor call; the factory itself holds no state.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.JspServiceVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** JSP pages: _jspService and init. */
public class JspFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new JspServiceVisitor();
	}
}
