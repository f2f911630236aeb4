/*
 * Advises only instance routeEvent methods whose first parameter is an object type. Every other
 * method, and a static routeEvent, gets null and stays unchanged.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.MuleMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Mule AbstractTransportMessageProcessTemplate.routeEvent(MuleEvent): the tracer reads the
 * request from the event (its getMessage()).
 */
public class MuleFactory extends SelectiveFactory {

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if (name.equals("routeEvent") && desc.startsWith("(L") && (access & Opcodes.ACC_STATIC) == 0) {
			return new MuleMethodAdviceAdapter(access, mv, name, desc, owner, 0);
		}
		return null;
	}
}
