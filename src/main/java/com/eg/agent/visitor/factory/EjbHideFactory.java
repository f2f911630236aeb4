package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.AdapterMethodVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** Remote references of WebLogic, WebSphere and JBoss EJB clients. */
public class EjbHideFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new AdapterMethodVisitor();
	}
}
