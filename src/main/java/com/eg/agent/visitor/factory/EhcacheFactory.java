/*
 * Returns a new EhcacheMethodVisitor on every createVisitor call; the factory itself holds no
 * state.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EhcacheMethodVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** Ehcache caches. */
public class EhcacheFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new EhcacheMethodVisitor();
	}
}
