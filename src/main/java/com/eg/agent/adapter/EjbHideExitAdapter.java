package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Instruments three entry points, each matched by exact name and descriptor. Each passes its own
 * arguments to its own begin call, and all three share one exit path.
 */
public class EjbHideExitAdapter extends AdviceAdapter {
	private boolean isSendRequest;
	private boolean isInvoke;
	private int flagLocal;
	private String methodName;
	private String className;
	private boolean isProcessInvocation;
	private String methodDescriptor;
	private final static String SEND_REQUEST_DESCRIPTOR = "(Lorg/omg/PortableInterceptor/ClientRequestInfo;)V";
	private final static String INVOKE_DESCRIPTOR = "(Ljava/rmi/Remote;Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;[Ljava/lang/Object;Ljava/lang/reflect/Method;)Ljava/lang/Object;";
	private final static String PROCESS_INVOCATION_DESCRIPTOR = "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V";
	Label startLabel = new Label();

	public EjbHideExitAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, final int cv) {
		super(Opcodes.ASM9, mv, access, name, desc);
		// The slot is reserved even when no target matches, in which case it is never written or
		// read.
		flagLocal = newLocal(Type.BOOLEAN_TYPE);
		isSendRequest = false;
		isInvoke = false;
		isProcessInvocation = false;
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;
		// At most one of the three flags is set. Any other method gets no advice, though it is
		// still logged below.
		if (name.equals("send_request") && desc.equals(SEND_REQUEST_DESCRIPTOR)) {
			isSendRequest = true;

		} else if (name.equals("invoke") && desc.equals(INVOKE_DESCRIPTOR)) {
			isInvoke = true;
		} else if (name.equals("processInvocation") && desc.equals(PROCESS_INVOCATION_DESCRIPTOR)) {
			isProcessInvocation = true;
		}
		Log.logger.info(" [Ejb Hide Exit Method AdviceAdapter] : {} \t {} \t {}", className, name, desc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch (EjbHideExitException e) {
		}
	}

	@Override
	protected void onMethodEnter() {
		if (isSendRequest) {
			mv.visitInsn(Opcodes.ICONST_0);
			// The flag starts false before the begin call overwrites it.
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			// Slot 0 is this and slot 1 is the ClientRequestInfo parameter, which assumes an
			// instance method.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);

			// boolean flag = RootTracer.ejbExitWebspherePointCutBegin(Object this,
			// Object requestInfo, String ClassName, String MethodName, String MethodDescriptor);

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitWebspherePointCutBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

		} else if (isInvoke) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// The parameters fill slots 1 to 4 in order (Remote, RuntimeMethodDescriptor,
			// Object[], Method), so slot 4 is the Method argument.
			mv.visitVarInsn(Opcodes.ALOAD, 4);
			// boolean flag = RootTracer.ejbExitWeblogicPointCutBegin(Object this,
			// Object local4, String ClassName, String MethodName, String MethodDescriptor);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitWeblogicPointCutBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

		} else if (isProcessInvocation) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slots 1 and 2 are the client and receiver invocation context parameters.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			// boolean flag = RootTracer.ejbExitJbossPointCutBegin(Object this, Object clientContext,
			// Object receiverContext, String ClassName, String MethodName, String MethodDescriptor);

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitJbossPointCutBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

		}

	}

	@Override
	protected void onMethodExit(final int opcode) {
		// if the current instruction is a RETURN or an xRETURN we emit a call to the
		// adviceEnd() method; ATHROW is handled by the catch-all block from visitMaxs

		if (opcode != Opcodes.ATHROW) {
			// ATHROW is left to the visitMaxs handler, so an explicit throw is not reported twice.
			emitAdviceEnd(opcode);
		}

	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			// wrap the whole body in a catch-all handler that reports and rethrows
			Label endFinally = new Label();
			// A null type catches every Throwable. For unmatched methods emitAdviceEnd emits
			// nothing, so the handler only rethrows.
			mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			emitAdviceEnd(ATHROW);
			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack, maxLocals);
		} catch (EjbHideExitException e) {
		}
	}

	/**
	 * Generates the bytecode corresponding to:
	 *
	 * <pre>
	 * if (flag) {
	 * 	RootTracer.recordSQLException(exception, className, methodName, methodDescriptor); // ATHROW only
	 * 	RootTracer.adviceEnd(className, methodName, methodDescriptor, opcode);
	 * }
	 * </pre>
	 *
	 * @param opcode
	 */
	private final void emitAdviceEnd(final int opcode) {
		// This uses the same condition as onMethodEnter, so the flag is read only where a begin
		// call stored it.
		if (isSendRequest || isInvoke || isProcessInvocation) {
			// Generate the LabelNode representing the next instruction.
			Label label = new Label();

			// Skip the end calls when the begin call returned false.
			mv.visitVarInsn(ILOAD, flagLocal);
			// IFEQ skips both calls when the begin call returned false.
			mv.visitJumpInsn(IFEQ, label);

			if (opcode == ATHROW) {
				// Adding Record Exception Code
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}

			mv.visitLdcInsn(className);

			mv.visitLdcInsn(methodName);

			mv.visitLdcInsn(methodDescriptor);

			// The exit opcode is pushed as an int, for example RETURN is 177 and ATHROW is 191.
			mv.visitLdcInsn(opcode);
			// Call a static method RootTracer.adviceEnd
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

			// Generate the LabelNode representing the next instruction.
			mv.visitLabel(label);
		}

	}
}
