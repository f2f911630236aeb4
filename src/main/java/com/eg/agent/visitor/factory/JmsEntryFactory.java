package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.JmsListenerVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** JMS message listeners: onMessage is the entry point. */
public class JmsEntryFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new JmsListenerVisitor();
	}
}
