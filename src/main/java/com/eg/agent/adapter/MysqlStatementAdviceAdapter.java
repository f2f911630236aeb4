/*
 * Adds tracing to selected MySQL statement methods: execute, executeUpdate, executeQuery and
 * addBatch taking a SQL string, plus executeBatch, close, cancel and getResultSet. The constructor
 * sets one kind flag from an exact name and descriptor match. onMethodEnter picks the RootTracer
 * begin call for that kind and saves its boolean result in a local. Normal returns get exit
 * advice, and visitMaxs adds a catch-all handler from startLabel that emits exit advice in ATHROW
 * mode and rethrows. The end call also depends on the kind, and execute-type methods pass the SQL
 * text at entry.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MysqlStatementAdviceAdapter  extends AdviceAdapter{
	private String methodName;
	private String ownerName;
	private String methodDesc;
	private boolean isClose = false;
	/**
	 * cancel and getResultSet share this flag and therefore the same begin and end calls.
	 */
	private boolean isCancelOrGetResultSet = false;
	private boolean isExecuteTraced = false;
	private boolean isExecuteBatch = false;
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    private static final String VOID_DESC = "()V";
    private static final String VOID_DESC_ALT = "()V";
    private static final String RESULT_SET_DESC = "()Ljava/sql/ResultSet;";
    private static final String INT_ARRAY_DESC = "()[I";
    private static final String EXECUTE_STRING_DESC = "(Ljava/lang/String;)Z";
    /**
     * Only this three-argument executeUpdate form is matched; executeUpdate with just a String,
     * whose descriptor is (Ljava/lang/String;)I, gets no advice.
     */
    private static final String EXECUTE_UPDATE_DESC = "(Ljava/lang/String;ZZ)I";
    private static final String EXECUTE_QUERY_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
    private static final String ADD_BATCH_DESC = "(Ljava/lang/String;)V";

    Label startLabel = new Label();
        
	public MysqlStatementAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int flag) {
        super(Opcodes.ASM9, mv, access, name, desc);
        
        ownerName = owner;
        methodName = name;
        methodDesc = desc;
        isCancelOrGetResultSet = false;
        isExecuteTraced = false;
        // Only the first matching branch sets a flag, so at most one kind applies to a method.
        if (methodName.equals("close") && methodDesc.equals(VOID_DESC)) {
    		isClose = true;
    	} else if (methodName.equals("cancel") && methodDesc.equals(VOID_DESC)) {
    		isCancelOrGetResultSet = true;
    	} else if (methodName.equals("getResultSet") && methodDesc.equals(RESULT_SET_DESC)) {
    		isCancelOrGetResultSet = true;
    	} else if (methodName.equals("executeBatch") && methodDesc.equals(INT_ARRAY_DESC)) {
    		isExecuteBatch = true;
    	} else if (methodName.equals("execute")) {
            if(methodDesc.equals(EXECUTE_STRING_DESC)) {
            	isExecuteTraced = true;
            }
        } else if (methodName.equals("executeUpdate")) {
            if(methodDesc.equals(EXECUTE_UPDATE_DESC)) {
            	isExecuteTraced = true;
            }
        } else if (methodName.equals("executeQuery")) {
            if(methodDesc.equals(EXECUTE_QUERY_DESC)) {
            	isExecuteTraced = true;
            }
        } else if (methodName.equals("addBatch")) {
            if(methodDesc.equals(ADD_BATCH_DESC)) {
            	isExecuteTraced = true;
            }
        }
    	Log.logger.info(" [MySQL-Statment MethodAdviceAdapter]  : {} \t : {} \t : {}", owner, name, desc);
    }
        
	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch(MysqlStatementAbortException e) {
		}	
	}

	@Override
	protected void onMethodEnter() {
		if (isExecuteTraced) {
			mv.visitInsn(Opcodes.ICONST_0); //false
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
					
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slot 1 is the SQL string, the first parameter of each matched execute-type
			// descriptor.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
		    mv.visitLdcInsn(methodDesc);
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin",  "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		    	
		    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		} else if (isCancelOrGetResultSet || isClose || isExecuteBatch) {
			mv.visitInsn(Opcodes.ICONST_0); //false
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			
			// Example: executeBatch selects jdbcExecuteBatchMethodBegin, cancel or getResultSet
			// selects jdbcStatmentMethodBegin, and close keeps jdbcCloseMethodBegin.
			String beginMethodName = "jdbcCloseMethodBegin";
			if (isExecuteBatch) {
				beginMethodName = "jdbcExecuteBatchMethodBegin";
			} else if (isCancelOrGetResultSet) {
				beginMethodName = "jdbcStatmentMethodBegin";
			}
			
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
		    mv.visitLdcInsn(methodDesc);
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",beginMethodName,  "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);			
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		}
	}


	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws are left to the catch-all handler from visitMaxs, so exception advice is
		// emitted once, at the handler.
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
			 // A null type catches any Throwable over the whole body from startLabel up to the
			 // handler.
			 mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			 
			 mv.visitLabel(endLabel);
			 emitExitAdvice(Opcodes.ATHROW);
			 mv.visitInsn(Opcodes.ATHROW);
			 
			 // The stack limit is raised by 4 for the pushed advice arguments.
			 mv.visitMaxs(maxStack + 4, maxLocals);
		 } catch(MysqlStatementAbortException e) {
		 }
	 }
	
	private final void emitExitAdvice(final int opCode) {
		// Every traced kind shares this guard: when the flag local is false the code jumps
		// straight to endLabel.
		if (isExecuteTraced || isCancelOrGetResultSet || isClose || isExecuteBatch) {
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
			 		
			 if (isExecuteTraced) {
				 // In ATHROW mode the throwable is duplicated again and becomes the first argument
				 // of the Object overload of jtdsStatmentMethodEnd; on a normal return the
				 // four-argument overload is used, and the return value stays untouched.
				 if (opCode == Opcodes.ATHROW) {
					 mv.visitInsn(Opcodes.DUP);
				     mv.visitLdcInsn(ownerName);
				     mv.visitLdcInsn(methodName);
				     mv.visitLdcInsn(methodDesc);
				     mv.visitLdcInsn(opCode);
				     mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
				 } else {
					 mv.visitLdcInsn(ownerName);
				     mv.visitLdcInsn(methodName);
				     mv.visitLdcInsn(methodDesc);
				     mv.visitLdcInsn(opCode);
					 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer","jtdsStatmentMethodEnd","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                  }		    
			 } else {	
				 // close, cancel and getResultSet end with adviceEnd, and executeBatch ends with
				 // jdbcExecuteBatchMethodEnd.
				 String endMethodName = "adviceEnd";
				 if (isExecuteBatch) {
					 endMethodName = "jdbcExecuteBatchMethodEnd";
				 }
				 
				 mv.visitLdcInsn(ownerName);
				 mv.visitLdcInsn(methodName);
				 mv.visitLdcInsn(methodDesc);
				 mv.visitLdcInsn(opCode);
				 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", endMethodName, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			 }
			 mv.visitLabel(endLabel);
		}

	}
	

}
