/*
 * Wraps each method given to this adapter with iBatis tracing and does no check of its name or
 * descriptor. onMethodEnter passes the receiver and first argument to RootTracer.iBatisMethodBegin
 * and keeps its boolean result in a new local. Each normal return, and a catch-all handler
 * appended by visitMaxs for exceptions, then calls iBatisMethodEnd only when that result is true;
 * the handler rethrows afterwards.
 */
package com.eg.agent.adapter;

import static com.eg.btm.Log.AgentLogger;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class IBatisMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String ownerName;
	private String methodDesc;

	// local holding the result of the begin call; the end call is only emitted when it is true
	private int tracedLocal;
	Label startLabel;

	/**
	 * Takes owner before name and descriptor, unlike HttpMethodAdviceAdapter.
	 */
	public IBatisMethodAdviceAdapter(int access, MethodVisitor mv, String ownerName, String methodName, String methodDesc, int opCode) {
		super(Opcodes.ASM9, mv, access, methodName, methodDesc);
		this.tracedLocal = super.newLocal(Type.BOOLEAN_TYPE);
		this.startLabel = new Label();
		this.ownerName = ownerName;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		AgentLogger.info("[IBatis MethodAdviceAdapter] : {} \t {} \t {}", ownerName, methodName, this.methodDesc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			// The begin code is already emitted by super.visitCode for ordinary methods, so the
			// guarded range starts after it.
			mv.visitLabel(startLabel);
		} catch (IBatisAdviceException e) {
		}

	}

	@Override
	protected void onMethodEnter() {
		try {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, tracedLocal);
			// Slots 0 and 1 require an instance method whose first argument is a reference, as the
			// begin descriptor takes both as Object.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "iBatisMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(ISTORE, tracedLocal);
		} catch (IBatisAdviceException e) {
		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throws are left to the handler from visitMaxs, which also catches explicit throws in the
		// body and would otherwise end the trace twice.
		if ((opcode != Opcodes.ATHROW))
			emitAdviceEnd(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			Label endFinally = new Label();
			// The handler covers startLabel up to itself, records the throwable, calls the end
			// method and rethrows it.
			mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			emitAdviceEnd(Opcodes.ATHROW);
			mv.visitInsn(Opcodes.ATHROW);
			mv.visitMaxs(maxStack, maxLocals);
		} catch (IBatisAdviceException e) {
		}
	}

	/**
	 * Skipped when the local is false; on ATHROW the throwable is duplicated for
	 * recordSQLException, and iBatisMethodEnd gets owner, name, descriptor and opcode but no
	 * object.
	 */
	private final void emitAdviceEnd(int opcode) {

		Label nextLabel = new Label();
		mv.visitVarInsn(ILOAD, tracedLocal);
		mv.visitJumpInsn(IFEQ, nextLabel);
		if (opcode == Opcodes.ATHROW) {
			mv.visitInsn(Opcodes.DUP);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
		}
		mv.visitLdcInsn(ownerName);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
		mv.visitLdcInsn(opcode);
		mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "iBatisMethodEnd",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
		mv.visitLabel(nextLabel);
	}

}
