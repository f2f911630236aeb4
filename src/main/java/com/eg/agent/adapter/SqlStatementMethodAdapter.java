/*
 * Instruments JDBC statement methods. The constructor sorts each method by name and descriptor
 * into at most one group: close; cancel or getResultSet; executeBatch; the no-argument execute,
 * executeUpdate, executeQuery and addBatch; or the forms of those that take an SQL string first.
 * onMethodEnter calls a begin method in RootTracer chosen by the group and keeps its boolean
 * result in a new local. emitSqlExit tests that flag on each normal return and in the catch-all
 * handler from visitMaxs, then calls the matching end method. A method in no group gets no tracer
 * calls, though it still receives the rethrowing handler.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class SqlStatementMethodAdapter extends AdviceAdapter {

     /**
      * Marks the start of the range guarded by the catch-all handler; visitCode places it and
      * visitMaxs closes the range.
      */
     Label startLabel = new Label();
     private int resultLocal;

	private String methodName;
	private String className;
	private String methodDescriptor;

   /**
    * The constructor's else-if chain sets one of these flags or none, and onMethodEnter and
    * emitSqlExit test them in the same order.
    */
   private boolean isClose = false;
   private boolean isStatementCancelOrResultSet = false;
   private boolean isCallableOrPrepared = false;
   private boolean isStatement = false;
   private boolean isExecuteBatch = false;

   /**
    * Descriptors compared with methodDescriptor; several constants share the same text, each used
    * by its own branch of the classification.
    */
   private static final String NOARG_VOID_DESC = "()V";
   private static final String NOARG_VOID_DESC_2 =  "()V";
   private static final String NOARG_RESULTSET_DESC = "()Ljava/sql/ResultSet;";
   private static final String NOARG_INT_ARRAY_DESC = "()[I";

   private static final String NOARG_BOOLEAN_DESC = "()Z";
   private static final String STRING_BOOLEAN_DESC = "(Ljava/lang/String;)Z";
   private static final String STRING_INT_BOOLEAN_DESC = "(Ljava/lang/String;I)Z";
   private static final String STRING_INT_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[I)Z";
   private static final String STRING_STRING_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";

   private static final String NOARG_INT_DESC = "()I";
   private static final String STRING_INT_DESC = "(Ljava/lang/String;)I";
   private static final String STRING_INT_INT_DESC = "(Ljava/lang/String;I)I";
   private static final String STRING_INT_ARRAY_INT_DESC = "(Ljava/lang/String;[I)I";
   private static final String STRING_STRING_ARRAY_INT_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";

   private static final String NOARG_RESULTSET_DESC_ALT = "()Ljava/sql/ResultSet;";
   private static final String STRING_RESULTSET_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";

   private static final String NOARG_VOID_DESC_3 = "()V";
   private static final String STRING_VOID_DESC = "(Ljava/lang/String;)V";

     public SqlStatementMethodAdapter(int access, MethodVisitor mv, String name, String methodDesc, String className, int object) {
         super(Opcodes.ASM9, mv, access, name, methodDesc);
         resultLocal = newLocal(Type.BOOLEAN_TYPE);
	    this.className = className;
	    methodName = name;
	    methodDescriptor = methodDesc;
         
         // Every flag starts false, so a method matching no branch below stays in no group.
         isClose = false;
         isStatementCancelOrResultSet = false;
         isCallableOrPrepared = false;
         isStatement = false;
         isExecuteBatch = false;

        // Classify the JDBC method by its name and descriptor
        if(methodName.equals("close") && methodDescriptor.equals(NOARG_VOID_DESC)) {
            isClose = true;
        } else if(methodName.equals("cancel")  && methodDescriptor.equals(NOARG_VOID_DESC_2)) {
            isStatementCancelOrResultSet = true;
        } else if(methodName.equals("getResultSet")  && methodDescriptor.equals(NOARG_RESULTSET_DESC)) {
            isStatementCancelOrResultSet = true;
        } else if(methodName.equals("executeBatch") && methodDescriptor.equals(NOARG_INT_ARRAY_DESC)) {
            isExecuteBatch = true;      
        } else if(methodName.equals("execute")) {
            if(methodDescriptor.equals(NOARG_BOOLEAN_DESC)) {
                isCallableOrPrepared = true;
            } else if (methodDescriptor.equals(STRING_BOOLEAN_DESC) || methodDescriptor.equals(STRING_INT_BOOLEAN_DESC) || 
                            methodDescriptor.equals(STRING_INT_ARRAY_BOOLEAN_DESC) || methodDescriptor.equals(STRING_STRING_ARRAY_BOOLEAN_DESC)) {
                isStatement = true; 
            }
        } else if(methodName.equals("executeUpdate")) {
            if(methodDescriptor.equals(NOARG_INT_DESC)) {
                isCallableOrPrepared = true;
            } else if (methodDescriptor.equals(STRING_INT_DESC) || methodDescriptor.equals(STRING_INT_INT_DESC) || 
                            methodDescriptor.equals(STRING_INT_ARRAY_INT_DESC) || methodDescriptor.equals(STRING_STRING_ARRAY_INT_DESC)) {
                isStatement = true; 
            }
        } else if(methodName.equals("executeQuery")) {
            if(methodDescriptor.equals(NOARG_RESULTSET_DESC_ALT)) {
                isCallableOrPrepared = true;
            } else if (methodDescriptor.equals(STRING_RESULTSET_DESC)) {
                isStatement = true; 
            }
        } else if(methodName.equals("addBatch")) {
            if(methodDescriptor.equals(NOARG_VOID_DESC_3)) {
                isCallableOrPrepared = true;
            } else if (methodDescriptor.equals(STRING_VOID_DESC)) {
                isStatement = true; 
            }
        }
       
         Log.logger.info("[SQL-Callable Statment MethodAdviceAdapter] : {} \t : {} \t : {} ", new Object[]{className, name, methodDesc });
     }

     @Override
     public void visitCode() {
     	try {
           super.visitCode();
           mv.visitLabel(startLabel);
         }catch(SqlStatementFailure e) {

         }
     }

     @Override
     protected void onMethodEnter() {
        // With no flag set, no entry code is emitted and the flag local is never stored.
        if(isCallableOrPrepared) {
            mv.visitInsn(ICONST_0); // Flag defaults to false
            mv.visitVarInsn(ISTORE, resultLocal);

            // Only slot 0 is passed, since every descriptor in this group takes no arguments.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, resultLocal);
        } else if(isStatement) {
            mv.visitInsn(ICONST_0); // Flag defaults to false
            mv.visitVarInsn(ISTORE, resultLocal);

            // Every descriptor in this group takes a String first, so for an instance method slot
            // 1 holds the SQL text, which fills the begin call's extra String parameter.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, resultLocal);
        } else if(isStatementCancelOrResultSet || isClose || isExecuteBatch) {
            mv.visitInsn(ICONST_0); // Flag defaults to false
            mv.visitVarInsn(ISTORE, resultLocal);


            // close keeps this default; executeBatch and the cancel or getResultSet group replace
            // it, and all three calls share one descriptor.
            String jdbcMethod = "jdbcCloseMethodBegin";
            if(isExecuteBatch) {
                jdbcMethod = "jdbcExecuteBatchMethodBegin";
            } else if(isStatementCancelOrResultSet) {
                jdbcMethod = "jdbcStatmentMethodBegin";
            }

            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", jdbcMethod, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, resultLocal);
        }
		  
     }

     private final void emitSqlExit(int opcode) {

     // The same groups as onMethodEnter, so exit code appears only where entry code stored the
     // flag.
     if(isCallableOrPrepared || isStatementCancelOrResultSet || isClose || isStatement || isExecuteBatch) {

	  	Label label = new Label();

		  mv.visitVarInsn(ILOAD, resultLocal);
          // A false flag from the begin call jumps to the label at the end, skipping every tracer
          // call.
          mv.visitJumpInsn(IFEQ, label);


		 // In the handler the exception is on top of the stack; the first copy is consumed by
		 // recordSQLException.
		 if(opcode == ATHROW) {
         // Exception thrown
           mv.visitInsn(DUP);

		  mv.visitLdcInsn(className);
		  mv.visitLdcInsn(methodName);
		  mv.visitLdcInsn(methodDescriptor);

          mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
		}

        if(isCallableOrPrepared) {
            // A second copy of the exception becomes the first argument of the five-parameter end
            // call, so the original still remains for the rethrow.
            if(opcode == ATHROW) {
                 mv.visitInsn(DUP);
                 
                  mv.visitLdcInsn(className);
                  mv.visitLdcInsn(methodName);
                  mv.visitLdcInsn(methodDescriptor);
                  mv.visitLdcInsn(opcode);

                  mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

            } else {
                // On a normal return any return value stays on the stack beneath these arguments,
                // and the four-parameter end call consumes only what is pushed here.
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitLdcInsn(opcode);

                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            }
        } else if(isStatement) {
            // As with the callable or prepared group, a throw passes the exception copy to the
            // five-parameter end call and a return uses the four-parameter one.
            if(opcode == ATHROW) {
                // Make a copy of the exception to pass to jtdsStatmentMethodEnd
               mv.visitInsn(DUP);
                
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitLdcInsn(opcode);

                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

            } else {
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitLdcInsn(opcode);

                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            }
        } else {

            // close, cancel and getResultSet end through adviceEnd and executeBatch through its
            // own end method; neither receives the exception object, even on a throw.
            String jdbcMethod = "adviceEnd";
            if(isExecuteBatch) {
                jdbcMethod = "jdbcExecuteBatchMethodEnd";
            }

            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", jdbcMethod, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
        }

		  mv.visitLabel(label);

        }

     }

     @Override
	  protected void onMethodExit(final int opcode) {
	  	// The catch-all handler's range also covers explicit athrow instructions, so throws are
	  	// reported only there and not twice.
	  	if (opcode == ATHROW) {

	  	}
	  	else {
		    emitSqlExit(opcode);
		}

	  }

     @Override
	  public void visitMaxs(int maxStack, int maxLocals) {

	  	try {
		    Label endLabel = new Label();
		    // A null type makes the handler catch every throwable in the guarded range; it reports
		    // through emitSqlExit and then rethrows the same object.
		    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
		    mv.visitLabel(endLabel);
		    emitSqlExit(Opcodes.ATHROW);
		    mv.visitInsn(Opcodes.ATHROW);
		    mv.visitMaxs(maxStack + 4, maxLocals);

		}catch(SqlStatementFailure e) {

		}

	  }
}
