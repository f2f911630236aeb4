/*
 * Returns a new HttpClientMethodVisitor on every createVisitor call; the factory itself holds no
 * state.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.HttpClientMethodVisitor;
import com.eg.agent.visitor.BaseAgentVisitor;

/** Outgoing HTTP calls (URLConnection, Apache HttpClient). */
public class HttpFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new HttpClientMethodVisitor();
	}
}
