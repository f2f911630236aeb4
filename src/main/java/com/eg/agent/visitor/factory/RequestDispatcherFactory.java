/*
 * Advises forward and include only when the descriptor equals the (ServletRequest,
 * ServletResponse)V form of the chosen package, which the constructor computes once.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.RequestDispatcherMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * RequestDispatcher.forward and include.
 */
public class RequestDispatcherFactory extends SelectiveFactory {

	private final String dispatchDesc;

	public RequestDispatcherFactory() {
		this(0);
	}

	/**
	 * @param jakarta 1 for the jakarta.servlet descriptors
	 */
	public RequestDispatcherFactory(final int jakarta) {
		// The no-argument constructor, or any value but 1, gives the javax form.
		this.dispatchDesc = ServletVisitorFactory.requestResponse(ServletVisitorFactory.servletPackage(jakarta));
	}

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if ((name.equals("forward") || name.equals("include")) && desc.equals(dispatchDesc)) {
			return new RequestDispatcherMethodAdapter(access, mv, name, desc, owner, 0);
		}
		return null;
	}
}
