package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.BaseAgentVisitor;
import com.eg.agent.visitor.SelectiveAdviceVisitor;

/**
 * Factory of the types whose visitor is a SelectiveAdviceVisitor: the factory selects the methods.
 */
public abstract class SelectiveFactory implements VisitorFactory, SelectiveAdviceVisitor.MethodSelector {

	public BaseAgentVisitor createVisitor() {
		return new SelectiveAdviceVisitor(this);
	}
}
