/*
 * Injects tracing calls into JDBC statement methods while ASM visits them, so each selected method
 * reports its start and its end to static methods of com/eg/agent/trace/RootTracer. The
 * constructor sorts the method by name and exact descriptor into at most one of five kinds.
 * onMethodEnter emits the matching begin call and keeps its boolean result in a new local, and
 * onMethodExit emits the end call before each normal return. visitCode marks where the body
 * starts, after the entry advice, and visitMaxs later wraps everything from that point in a
 * catch-all handler that records the exception, emits the end call and rethrows. Methods that
 * match no kind get no advice calls, though they still receive that rethrowing handler.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class PreparedStatementAdapter extends AdviceAdapter {

	private String methodName;
	private String owner;
	private String descriptor;
	private boolean isClose = false;
	private boolean isJdbcStatement = false;
	private boolean isPreparedExecute = false;
	private boolean isStatementExecute = false;
	private boolean isExecuteBatch = false;
	/**
	 * Local slot of a boolean holding the begin call's result; at run time every end call is
	 * skipped when it is false.
	 */
	private int flagLocal;
	
	//adviceMethodDescriptors
	private static final String DESC_VOID = "()V";
	private static final String DESC_VOID_ALT = "()V";
	private static final String DESC_RESULTSET = "()Ljava/sql/ResultSet;";
	private static final String DESC_INT_ARRAY = "()[I";
	private static final String DESC_BOOL = "()Z";
	private static final String DESC_STRING_BOOL = "(Ljava/lang/String;)Z";
	private static final String DESC_STRING_INT_BOOL = "(Ljava/lang/String;I)Z";
	private static final String DESC_STRING_INTARRAY_BOOL = "(Ljava/lang/String;[I)Z";
	private static final String DESC_STRING_STRINGARRAY_BOOL = "(Ljava/lang/String;[Ljava/lang/String;)Z";
	private static final String DESC_INT = "()I";
	private static final String DESC_STRING_INT_RET = "(Ljava/lang/String;)I";
	private static final String DESC_STRING_INT_INT = "(Ljava/lang/String;I)I";
	private static final String DESC_STRING_INTARRAY_INT = "(Ljava/lang/String;[I)I";
	private static final String DESC_STRING_STRINGARRAY_INT = "(Ljava/lang/String;[Ljava/lang/String;)I";
	private static final String DESC_RESULTSET_ALT = "()Ljava/sql/ResultSet;";
	private static final String DESC_STRING_RESULTSET = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	private static final String DESC_VOID_EXTRA = "()V";
	private static final String DESC_STRING_VOID = "(Ljava/lang/String;)V";

		
	public PreparedStatementAdapter(final int access, final MethodVisitor mv, final String name, final String desc, final String owner , final int jdbcProviderPointcuts) {		
		super(589824, mv, access, name, desc);
		// The slot is reserved before any code is visited, so every load and store of the flag
		// emitted later uses this same index.
		this.flagLocal = newLocal(Type.BOOLEAN_TYPE);
		this.owner = owner;
		this.methodName = name;
		this.descriptor = desc;
	
		isJdbcStatement = false;
		isPreparedExecute = false;
		isStatementExecute = false;
		isExecuteBatch = false;
		
		// The else-if chain sets at most one flag for any method.
		if(methodName.equals("close") && descriptor.equals(DESC_VOID))
			isClose = true;
		else if (methodName.equals("cancel") && descriptor.equals(DESC_VOID_ALT))
			isJdbcStatement = true;
		else if(methodName.equals("getResultSet") && descriptor.equals(DESC_RESULTSET_ALT))
			isJdbcStatement = true;
		else if (methodName.equals("executeBatch") && descriptor.equals(DESC_INT_ARRAY))
			isExecuteBatch = true;
		else if (methodName.equals("execute")) {
			if(descriptor.equals(DESC_BOOL))
				isPreparedExecute = true;
			else if(descriptor.equals(DESC_STRING_BOOL) || 
					descriptor.equals(DESC_STRING_INT_BOOL) ||
					descriptor.equals(DESC_STRING_INTARRAY_BOOL) ||
					descriptor.equals(DESC_STRING_STRINGARRAY_BOOL))
				isStatementExecute = true;
		} else if (methodName.equals("executeUpdate")) {
			if(descriptor.equals(DESC_INT))
				isPreparedExecute = true;
			else if(descriptor.equals(DESC_STRING_INT_RET) ||
					descriptor.equals(DESC_STRING_INT_INT) ||
					descriptor.equals(DESC_STRING_INTARRAY_INT) ||
					descriptor.equals(DESC_STRING_STRINGARRAY_INT))
				isStatementExecute = true;
		} else if (methodName.equals("executeQuery")) {
			if(descriptor.equals(DESC_RESULTSET))
				isPreparedExecute = true;
			else if(descriptor.equals(DESC_STRING_RESULTSET))
				isStatementExecute = true;
		} else if (methodName.equals("addBatch")) {
			if(descriptor.equals(DESC_VOID_EXTRA))
				isPreparedExecute = true;
			else if(descriptor.equals(DESC_STRING_VOID))
				isStatementExecute = true;
		}

		// The log shows isPreparedExecute as isSQL and isJdbcStatement as isJdbc; the other three
		// flags are not logged.
		Log.logger.info(" [SQL-Prepared Statment MethodAdviceAdapter] : {} \t : {} \t : {} \t isSQL : {} \t isJdbc : {} ", owner, name, desc, isPreparedExecute, isJdbcStatement);

	}
	
	/**
	 * Bound to the first instruction after the entry advice. visitMaxs uses it as the start of the
	 * catch-all range, so an exception thrown by a begin call itself is outside that handler.
	 */
	Label startLabel = new Label();

	@Override
    public void visitCode() {
		try {
		    // For non-constructor methods, super.visitCode runs onMethodEnter before this label is
		    // placed, which produces the ordering described above.
		    super.visitCode();
		    mv.visitLabel(this.startLabel);
		} catch (AdviceFailureException e) {}
	}
	
	@Override
	protected void onMethodEnter() {
		// Each branch first stores false so the flag holds a value on every path, then overwrites
		// it with the begin call's result. Prepared calls pass only this, owner, name and
		// descriptor, because the matching descriptors take no arguments.
		if (isPreparedExecute==true) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, this.flagLocal);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, this.flagLocal);
		}
		else if (isStatementExecute==true) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, this.flagLocal);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slot 1 is the method's first argument, which every descriptor that selects this
			// branch declares as a String.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, this.flagLocal);
		}
		else if (isJdbcStatement==true || isClose==true || isExecuteBatch==true) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, this.flagLocal);

			// For example, executeBatch selects jdbcExecuteBatchMethodBegin, cancel or
			// getResultSet selects jdbcStatmentMethodBegin, and close selects
			// jdbcCloseMethodBegin.
			String adviceString = isExecuteBatch==true ? "jdbcExecuteBatchMethodBegin" : (isJdbcStatement==true ? "jdbcStatmentMethodBegin" : "jdbcCloseMethodBegin");

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", adviceString, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, this.flagLocal);
		}
	}
	
	@Override
	protected void onMethodExit(final int opcode) {
		// Explicit throws are left to the handler added in visitMaxs, which already emits the
		// ATHROW exit path; emitting it here as well would report those exceptions twice.
		if(opcode != ATHROW) {
			emitExitTrace(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
	    try {
			// This runs after the whole body has been visited, so the handler lands after the last
			// original instruction and its range from startLabel covers the entire body. A null
			// type catches every Throwable.
			final Label handler = new Label();
			mv.visitTryCatchBlock(this.startLabel, handler, handler, null);
			mv.visitLabel(handler);
			// On entry the handler's stack holds only the thrown object, which the exit trace
			// duplicates where it needs it and ATHROW then rethrows unchanged.
			emitExitTrace(ATHROW);
			mv.visitInsn(ATHROW);
			// Four extra stack slots are reserved for the arguments that the advice pushes.
			mv.visitMaxs(maxStack + 4, maxLocals);
	    } catch (AdviceFailureException e) {}
	}
	
	/**
	 * The emitted code loads the flag and jumps past every end call when it is 0. On a normal
	 * return, the value being returned stays on the stack beneath the pushed arguments, which each
	 * static call consumes in full. On the ATHROW path, the thrown object is duplicated first and
	 * passed to recordSQLException, then duplicated again for the Object-taking end overload, so
	 * one copy remains for the rethrow.
	 */
	private final void emitExitTrace(final int opcode) {
		try {
			if(isPreparedExecute==true || isJdbcStatement==true || isClose==true || isStatementExecute==true || isExecuteBatch==true) {
			    final Label l0 = new Label();
			    mv.visitVarInsn(ILOAD, this.flagLocal);
			    mv.visitJumpInsn(IFEQ, l0);

			    if(opcode == ATHROW) {
			    	mv.visitInsn(DUP);
			    	mv.visitLdcInsn(this.owner);
					mv.visitLdcInsn(this.methodName);
					mv.visitLdcInsn(this.descriptor);
					mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);				
			    }
		
				if(isPreparedExecute==true) {
					if(opcode == ATHROW) {
						mv.visitInsn(DUP);
						mv.visitLdcInsn(this.owner);
						mv.visitLdcInsn(this.methodName);
						mv.visitLdcInsn(this.descriptor);
						// The opcode is pushed as an int constant, so the end call can tell
						// whether the method returned or threw.
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);					
					} else {
						mv.visitLdcInsn(this.owner);
						mv.visitLdcInsn(this.methodName);
						mv.visitLdcInsn(this.descriptor);
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);					
					}
				}
				else if (isStatementExecute==true) {
					if(opcode == ATHROW) {
						mv.visitInsn(DUP);
						mv.visitLdcInsn(this.owner);
						mv.visitLdcInsn(this.methodName);
						mv.visitLdcInsn(this.descriptor);
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);					
					} else {
						mv.visitLdcInsn(this.owner);
						mv.visitLdcInsn(this.methodName);
						mv.visitLdcInsn(this.descriptor);
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);					
					}
				}
				else {
					// cancel, getResultSet and close all end through adviceEnd. Neither adviceEnd
					// nor jdbcExecuteBatchMethodEnd receives the thrown object.
					final String adviceString = isExecuteBatch==true ? "jdbcExecuteBatchMethodEnd" : "adviceEnd";
					mv.visitLdcInsn(this.owner);
					mv.visitLdcInsn(this.methodName);
					mv.visitLdcInsn(this.descriptor);
					mv.visitLdcInsn(opcode);
					
					mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", adviceString, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
				}
		
				mv.visitLabel(l0);
			}
		} catch (AdviceFailureException e) {}
	}
}
