package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

import java.util.HashMap;

/**
 * Adds begin and end tracer calls to a method unless it matches a listed stub or infrastructure
 * method.
 */
public class EjbCommonExitAdapter extends AdviceAdapter {
	private boolean isInstrumented;
	private int flagLocal;
	private String methodName;
	private String className;
	private String methodDescriptor;
	Label startLabel = new Label();
	// Stub/infrastructure methods (descriptor -> name) that are not instrumented
	private final static HashMap<String, String> METHOD_NAMES_BY_DESCRIPTOR = new HashMap<String, String>();

	static {
		try {
			// The map is keyed by descriptor, so each descriptor holds one name and a later put
			// with the same descriptor replaces the earlier one. "orb" appears twice because it is
			// listed under two descriptors.
			METHOD_NAMES_BY_DESCRIPTOR.put("()[Ljava/lang/String;", "_ids");
			METHOD_NAMES_BY_DESCRIPTOR.put("(Lweblogic/rmi/internal/StubInfo;)V", "ensureInitialized");
			METHOD_NAMES_BY_DESCRIPTOR.put("()Lweblogic/rmi/internal/StubInfo;", "getStubInfo");
			METHOD_NAMES_BY_DESCRIPTOR.put("()Lweblogic/ejb/spi/BusinessHandle;", "_WL_getBusinessObjectHandle");
			METHOD_NAMES_BY_DESCRIPTOR.put("()Lorg/omg/CORBA/Object;", "thisObject");
			METHOD_NAMES_BY_DESCRIPTOR.put("()Ljava/rmi/Remote;", "getTarget");
			METHOD_NAMES_BY_DESCRIPTOR.put("(Lorg/omg/CORBA/portable/Delegate;)V", "_set_delegate");
			// For "()V" only the name deactivate is excluded. Any other no-argument void method
			// stays instrumented.
			METHOD_NAMES_BY_DESCRIPTOR.put("()V", "deactivate");
			METHOD_NAMES_BY_DESCRIPTOR.put("(Ljava/rmi/Remote;)V", "setTarget");
			METHOD_NAMES_BY_DESCRIPTOR.put(
					"(Ljava/lang/String;Lorg/omg/CORBA/portable/InputStream;Lorg/omg/CORBA/portable/ResponseHandler;)Lorg/omg/CORBA/portable/OutputStream;",
					"_invoke");
			METHOD_NAMES_BY_DESCRIPTOR.put("()Lorg/omg/CORBA/ORB;", "orb");
			METHOD_NAMES_BY_DESCRIPTOR.put("(Lorg/omg/CORBA/ORB;)V", "orb");
		} catch (EjbCommonExitException e) {
		}

	}

	public EjbCommonExitAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, final int cv) {
		super(Opcodes.ASM9, mv, access, name, desc);
		flagLocal = newLocal(Type.BOOLEAN_TYPE);
		this.isInstrumented = true;

		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;

		String methodDescrptr = METHOD_NAMES_BY_DESCRIPTOR.get(desc);
		// Exclusion needs both the descriptor and the name to match. A descriptor that is not
		// listed gives null and leaves the method instrumented.
		if (methodDescrptr != null && methodDescrptr.equals(name)) {
			isInstrumented = false;
		}
		if (isInstrumented)
			Log.logger.info(" [Ejb Common Exit Method AdviceAdapter] : {} \t {} \t {}", className, name, desc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch (EjbCommonExitException e) {
		}
	}

	@Override
	protected void onMethodEnter() {
		// When not instrumented, nothing is emitted here or in emitAdviceEnd. visitMaxs still adds
		// the catch-all, which then only rethrows.
		if (isInstrumented) {
			// boolean flag = RootTracer.ejbExitCommonPointCutBegin(String ClassName,
			// String MethodName, String MethodDescriptor);
			mv.visitInsn(Opcodes.ICONST_0);
			// The flag starts false, so the slot holds an int before the begin call writes it.
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitCommonPointCutBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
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
			// A null type catches every Throwable from startLabel to the end of the original code.
			mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			emitAdviceEnd(ATHROW);
			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack, maxLocals);
		} catch (EjbCommonExitException e) {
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
		// This uses the same guard as onMethodEnter, so flagLocal is read only where a begin call
		// stored it.
		if (isInstrumented) {
			// Generate the LabelNode representing the next instruction.
			Label label = new Label();

			// Skip the end calls when the begin call returned false.
			mv.visitVarInsn(ILOAD, flagLocal);
			// IFEQ skips both calls when the flag is 0.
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

			// The exit opcode is pushed as an int, for example ARETURN is 176 and ATHROW is 191.
			mv.visitLdcInsn(opcode);
			// Call a static method RootTracer.adviceEnd
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

			// Generate the LabelNode representing the next instruction.
			mv.visitLabel(label);
		}
	}
}
