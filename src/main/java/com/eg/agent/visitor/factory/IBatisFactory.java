/*
 * Returns a new MyBatisStatementVisitor on every createVisitor call; the factory itself holds no
 * state.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.MyBatisStatementVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** MyBatis statement handlers. */
public class IBatisFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new MyBatisStatementVisitor();
	}
}
