package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.MqClassVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** IBM MQ queues, topics and distribution lists. */
public class IbmMqFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new MqClassVisitor();
	}
}
