package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/***
 * JdbcDriverAdapter instruments the connect(String, Properties) method of JDBC drivers.
 */

public class JdbcDriverAdapter extends AdviceAdapter {
	
	private boolean isConnectMethod;
	private int flagLocal;
	private String methodName;
	private String className;
	private String methodDescriptor;
	/**
	 * connect Method DESCRIPTOR
	 * "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;"
	 */
	private static final String CONNECT_DESCRIPTOR = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";
	Label startLabel = new Label();

	public JdbcDriverAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, final int cv) {
		super(Opcodes.ASM9, mv, access, name, desc);
		flagLocal = newLocal(Type.BOOLEAN_TYPE);
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;
		this.isConnectMethod = false;
		
		if (name.equals("connect") && desc.equals(CONNECT_DESCRIPTOR)) {
			isConnectMethod = true;
		}
		Log.logger.info("[JDBC-Driver MethodAdviceAdapter] : {} \t {} \t {} ", className, name, desc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			// In AdviceAdapter, super.visitCode emits onMethodEnter for methods, so the catch-all
			// range starts after the begin call.
			mv.visitLabel(startLabel);
		}catch(JdbcConnectionException e) {
		}
	}

	@Override
	protected void onMethodEnter() {
		if (isConnectMethod) {
			// boolean flag = RootTracer.jdbcConnectionMethodBegin(String ClassName, String MethodName, String MethodDescriptor);
			mv.visitInsn(Opcodes.ICONST_0);
			// flagLocal holds false before the begin call, so the local has a value even before
			// the call's result is stored.
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodBegin",
								"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// if the current instruction is a RETURN or an xRETURN we emit a call to the
		// jdbcConnectionMethodEnd() method; ATHROW is handled by the catch-all block from visitMaxs

		if (opcode != Opcodes.ATHROW) {
			// Explicit throws are left to the catch-all handler; handling them here as well would
			// run the end calls twice.
			emitAdviceEnd(opcode);
		}
		
		
	}
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		
		try {
			// wrap the whole body in a catch-all handler that reports and rethrows
			Label endFinally = new Label();
			// A null type catches everything. The range covers all code from startLabel to this
			// handler at the end of the method.
			mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			// The exception is on the stack at the handler, and the DUPs leave it there for the
			// rethrow.
			emitAdviceEnd(ATHROW);
			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack+4, maxLocals);
		}catch(JdbcConnectionException e) {
		}
	}

	/**
	 * Generates the bytecode corresponding to:
	 *
	 * <pre>
	 * if (flag) {
	 * 	 RootTracer.recordSQLException(exception, className, methodName, methodDescriptor); // ATHROW only
	 * 	 RootTracer.jdbcConnectionMethodEnd(returnValueOrException, className, methodName, methodDescriptor, opcode);
	 * }
	 * </pre>
	 *
	 * @param opcode
	 */
	private final void emitAdviceEnd(final int opcode) {
		try {
			if (isConnectMethod) {
				

				// Generate the LabelNode representing the next instruction.
				Label label = new Label();

				// Skip the end calls when the begin call returned false.
				mv.visitVarInsn(ILOAD, flagLocal);
				mv.visitJumpInsn(IFEQ, label);

				if (opcode == ATHROW) {
					// Adding Record Exception Code - Exception is already on the stack
					mv.visitInsn(DUP);
					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(methodDescriptor);
					mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
				}
				
				
				// Duplicate the return value or exception on top of the stack
				mv.visitInsn(DUP);
				
				
				mv.visitLdcInsn(className);

				mv.visitLdcInsn(methodName);

				mv.visitLdcInsn(methodDescriptor);

				// The opcode is passed as an int constant, so jdbcConnectionMethodEnd can tell a
				// return (ARETURN) from a throw (ATHROW).
				mv.visitLdcInsn(opcode);
				// Call a static method RootTracer.jdbcConnectionMethodEnd
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

				// Generate the LabelNode representing the next instruction.
				mv.visitLabel(label);
			}
		}catch(JdbcConnectionException e) {
		}
	}
}
