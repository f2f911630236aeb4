/*
 * Returns a new SapJcoClientVisitor on every createVisitor call; the factory itself holds no
 * state.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.SapJcoClientVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** SAP JCo client calls. */
public class SapJcoFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new SapJcoClientVisitor();
	}
}
