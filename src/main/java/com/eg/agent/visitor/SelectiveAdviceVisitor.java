package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Visitor of the transaction types whose adapter applies to a few known methods: the selector
 * (the factory of the type) picks the adapter per method, every other method is left alone.
 */
public class SelectiveAdviceVisitor extends BaseAgentVisitor {

	public interface MethodSelector {
		/**
		 * @return the adapter for the method, or null when the method is left alone
		 */
		MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner);
	}

	private final MethodSelector selector;

	public SelectiveAdviceVisitor(final MethodSelector selector) {
		super(Opcodes.ASM9);
		this.selector = selector;
	}

	public MethodVisitor visitMethod(final int access, final String name, final String methodDesc,
			final String signature, final String[] exceptions) {
		MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
		if (mv == null || !isAdvisable(access, name)) {
			return mv;
		}
		MethodVisitor adapter = this.selector.advise(access, mv, name, methodDesc, this.className);
		return adapter != null ? adapter : mv;
	}
}
