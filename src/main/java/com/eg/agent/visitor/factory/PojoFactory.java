package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.BaseAgentVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/** Plain classes: the general method advice on every method. */
public class PojoFactory implements VisitorFactory {
	public BaseAgentVisitor createVisitor() {
		return new BaseAgentVisitor(Opcodes.ASM9);
	}
}
