package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.BaseAgentVisitor;

/**
 * Creates the class visitor of one transaction type. The factories are shared by concurrent
 * transforms, so each call returns a new visitor.
 */
public interface VisitorFactory {
	BaseAgentVisitor createVisitor();
}
