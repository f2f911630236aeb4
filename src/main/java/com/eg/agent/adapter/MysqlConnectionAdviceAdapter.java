/*
 * Rewrites selected MySQL connection methods so that each call reports its start and end to
 * RootTracer. The constructor matches the method name and descriptor against fixed lists and sets
 * flags for one of two groups: commit, close and rollback, or the prepare methods. onMethodEnter
 * stores the boolean result of a begin call in a new local. onMethodExit adds end advice before
 * each normal return. visitMaxs wraps the body from startLabel in a catch-all handler that runs
 * the same end advice and rethrows. A method matching neither group gets no advice, but the
 * handler is still added and simply rethrows.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MysqlConnectionAdviceAdapter  extends AdviceAdapter {
	
	private String methodName;
	private String ownerName;
	private String methodDesc;
	/**
	 * At most one of the six is* flags is set, because the constructor tests names in a single
	 * else-if chain; commit, close and rollback share one advice path, and the three prepare flags
	 * share the other.
	 */
	private boolean isCommit;
	private boolean isClose;
	private boolean isRollback;
	private boolean isPrepareCall = false;
	private boolean isPrepareStatement = false;
	private boolean isClientOrServerPrepare = false;
    /**
     * Descriptors are compared as exact strings, so for example a commit with any descriptor other
     * than ()V sets no flag.
     */
    private static final String VOID_DESC = "()V";
    private static final String CLOSE_DESC = "()V";
    private static final String ROLLBACK_DESC = "()V";
    private static final String ROLLBACK_SAVEPOINT_DESC = "(Ljava/sql/Savepoint;)V";
    private static final String PREPARE_STATEMENT_STRING_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_INT_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;"
                                                                     ;
    private static final String PREPARE_STATEMENT_STRING_INT_INT_INT_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_ARRAY_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_STRING_ARRAY_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_CALL_STRING_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
    private static final String PREPARE_CALL_STRING_INT_INT_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
    private static final String PREPARE_CALL_STRING_INT_INT_INT_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";

    private static final String PREPARE_STATEMENT_STRING_DESC_ALT = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_DESC_ALT = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_INT_DESC_ALT = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_INT_BOOL_DESC = "(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_ARRAY_DESC_ALT = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_STRING_ARRAY_DESC_ALT = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_INT_INT_DESC_ALT = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";

    private static final String CLIENT_PREPARE_STRING_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STRING_INT_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STRING_INT_INT_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STRING_INT_INT_INT_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STRING_INT_ARRAY_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STRING_STRING_ARRAY_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    
    /**
     * Slot of a boolean local allocated through AdviceAdapter's local sorter; it holds the begin
     * call's result so the exit advice can tell whether to report an end.
     */
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    
    /**
     * Marks the first instruction after the enter advice; the catch-all handler added in visitMaxs
     * starts its range here.
     */
    Label startLabel = new Label();


	/**
	 * Example: prepareStatement with (Ljava/lang/String;I)Ljava/sql/PreparedStatement; sets
	 * isPrepareStatement, while a prepareStatement descriptor outside the list leaves every flag
	 * false.
	 */
	public MysqlConnectionAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int flag) {
        super(Opcodes.ASM9, mv, access, name, desc);
        
        ownerName = owner;
        methodName = name;
        methodDesc = desc;
        isClose = false;
        isCommit = false;
        isRollback = false;
        if (methodName.equals("commit") && methodDesc.equals(VOID_DESC)) {
        	isCommit = true;
        }else if (methodName.equals("close") && methodDesc.equals(CLOSE_DESC)) {
        	isClose = true;
        } else if (methodName.equals("rollback")) {
        	if (methodDesc.equals(ROLLBACK_DESC) || methodDesc.equals(ROLLBACK_SAVEPOINT_DESC)) { 
        		isRollback = true;
        	}
        }  else if (methodName.equals("prepareCall")) {
        	if(methodDesc.equals(PREPARE_CALL_STRING_DESC) || methodDesc.equals(PREPARE_CALL_STRING_INT_INT_DESC)
                    || methodDesc.equals(PREPARE_CALL_STRING_INT_INT_INT_DESC)) {
        		isPrepareCall = true;
            }
        } else if (methodName.equals("prepareStatement")) {
        	if (methodDesc.equals(PREPARE_STATEMENT_STRING_DESC)
        			|| methodDesc.equals(PREPARE_STATEMENT_STRING_INT_DESC)
        			|| methodDesc.equals(PREPARE_STATEMENT_STRING_INT_INT_DESC)
        			|| methodDesc.equals(PREPARE_STATEMENT_STRING_INT_INT_INT_DESC)
        			|| methodDesc.equals(PREPARE_STATEMENT_STRING_INT_ARRAY_DESC)
        			|| methodDesc.equals(PREPARE_STATEMENT_STRING_STRING_ARRAY_DESC)) {
        		isPrepareStatement = true;
        	}
        } else if (methodName.equals("clientPrepareStatement")) {
            // This list also accepts the (String, int, int, boolean) descriptor, which the
            // prepareStatement list does not.
            if (methodDesc.equals(CLIENT_PREPARE_STRING_DESC)
                    || methodDesc.equals(CLIENT_PREPARE_STRING_INT_DESC)
                    || methodDesc.equals(CLIENT_PREPARE_STRING_INT_INT_DESC)
                    || methodDesc.equals(PREPARE_STATEMENT_STRING_INT_INT_BOOL_DESC)
                    || methodDesc.equals(CLIENT_PREPARE_STRING_INT_ARRAY_DESC)
                    || methodDesc.equals(CLIENT_PREPARE_STRING_STRING_ARRAY_DESC)
                    || methodDesc.equals(CLIENT_PREPARE_STRING_INT_INT_INT_DESC)) {
            	isClientOrServerPrepare = true;
            }
        } else if (methodName.equals("serverPrepareStatement")) {
            if (methodDesc.equals(PREPARE_STATEMENT_STRING_DESC_ALT)
                    || methodDesc.equals(PREPARE_STATEMENT_STRING_INT_DESC_ALT)
                    || methodDesc.equals(PREPARE_STATEMENT_STRING_INT_INT_DESC_ALT)
                    || methodDesc.equals(PREPARE_STATEMENT_STRING_INT_INT_INT_DESC_ALT)
                    || methodDesc.equals(PREPARE_STATEMENT_STRING_INT_ARRAY_DESC_ALT)
                    || methodDesc.equals(PREPARE_STATEMENT_STRING_STRING_ARRAY_DESC_ALT)) {
            	isClientOrServerPrepare = true;
            }
        }
        
        Log.logger.info(" [MySQL-Connection MethodAdviceAdapter]  : {} \t : {} \t : {}", owner, name, desc);
    }
	
	@Override
	public void visitCode() {
		// If a MysqlConnectionAbortException is thrown, it is caught and ignored, and startLabel
		// is not placed.
		try {
			super.visitCode();
			// For an ordinary method, AdviceAdapter.visitCode has already emitted the enter
			// advice, so placing the label here keeps that advice outside the handler's range.
			mv.visitLabel(startLabel);
		} catch(MysqlConnectionAbortException e) {
		}	
	}

        
	@Override
	protected void onMethodEnter() {
		// The slot is first set to false, then overwritten by the result of
		// jdbcCommitCloseRollbackMethodBegin, which receives the receiver and the owner, name and
		// descriptor strings.
		if (isCommit || isClose || isRollback) {
			mv.visitInsn(Opcodes.ICONST_0); //false
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
		    mv.visitLdcInsn(methodDesc);
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcCommitCloseRollbackMethodBegin",  "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		} else if (isPrepareCall || isPrepareStatement || isClientOrServerPrepare) {
			mv.visitInsn(Opcodes.ICONST_0); //false
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
		    mv.visitLdcInsn(methodDesc);
		    // The SQL argument is not passed at entry; it reaches the tracer only in the end call.
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodBegin",  "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);			
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		}
	}


	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws get no advice here because they lie inside the catch-all range added in
		// visitMaxs, whose handler emits the exit advice once for each exception path.
		if (opcode == Opcodes.ATHROW) {
			return;
		} else {
			emitExitAdvice(opcode);
		}	
	}
	
	@Override
    public void visitMaxs(int maxStack, int maxLocals) {
		 try {
			 Label endLabel = new Label();
			 // A null type makes the handler catch any Throwable, and the range runs from
			 // startLabel up to the handler itself, covering the original body.
			 mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			 
			 mv.visitLabel(endLabel);
			 // At handler entry the stack holds only the throwable; the exit advice is emitted in
			 // ATHROW mode and that same throwable is then rethrown.
			 emitExitAdvice(Opcodes.ATHROW);
			 mv.visitInsn(Opcodes.ATHROW);
			 
			 // The incoming stack limit is raised by 4 for the values the advice pushes; the local
			 // count is passed on unchanged.
			 mv.visitMaxs(maxStack + 4, maxLocals);
		 } catch(MysqlConnectionAbortException e) {
		 }
	 }
	
	/**
	 * Emits a guard that jumps past the advice when the flag local is false (IFEQ), so an end call
	 * is made only after a begin call returned true.
	 */
	private final void emitExitAdvice(final int opCode) {
		if (isCommit || isClose || isRollback) {
			 Label endLabel = new Label();
			 mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
			 mv.visitJumpInsn(Opcodes.IFEQ, endLabel);
			 if (opCode == Opcodes.ATHROW) {
				 // DUP leaves the throwable on the stack for the rethrow while a copy goes to
				 // recordSQLException.
				 mv.visitInsn(Opcodes.DUP);
				 mv.visitLdcInsn(ownerName);
				 mv.visitLdcInsn(methodName);
				 mv.visitLdcInsn(methodDesc);
				 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			 }
			 mv.visitLdcInsn(ownerName);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(methodDesc);
			 // The opcode is pushed as an int constant, so adviceEnd can tell a return such as
			 // RETURN from ATHROW.
			 mv.visitLdcInsn(opCode);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			 mv.visitLabel(endLabel);
		} else  if (isPrepareCall || isPrepareStatement || isClientOrServerPrepare) {
			 Label endLabel = new Label();
			 mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
			 mv.visitJumpInsn(Opcodes.IFEQ, endLabel);
			 if (opCode == Opcodes.ATHROW) {
				 mv.visitInsn(Opcodes.DUP);
				 mv.visitLdcInsn(ownerName);
				 mv.visitLdcInsn(methodName);
				 mv.visitLdcInsn(methodDesc);
				 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			 }
			 
			 // On a normal return the top of the stack is the returned statement; in ATHROW mode
			 // it is the throwable. DUP passes a copy to the end call and keeps the original. Slot
			 // 1 is the SQL string, the first parameter of every matched prepare descriptor.
			 mv.visitInsn(Opcodes.DUP);
			 mv.visitVarInsn(Opcodes.ALOAD, 1);
			 mv.visitLdcInsn(ownerName);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(methodDesc);
			 mv.visitLdcInsn(opCode);
             mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodEnd",  "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
             
             mv.visitLabel(endLabel);
		}

	}
	

}
