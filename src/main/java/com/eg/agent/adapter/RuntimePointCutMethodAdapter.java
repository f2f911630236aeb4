/*
 * Adds entry and exit tracing whose shape depends on pointCutKind. Kind 0 passes local slot 1 as a
 * String array to runtimePointCutMethodBegin, kind 1 passes slot 0 as a ProcessBuilder to
 * processBuilderPointCutMethodBegin, and kind 2 passes only the class name, method name and
 * descriptor to waitForPointCutMethodBegin. Each begin call's boolean result is kept in a new
 * local, which emitMethodExit tests on normal returns and in the catch-all handler added by
 * visitMaxs. When the flag is true, the handler reports a copy of the thrown object to
 * recordPOJOException, and both paths end with adviceEnd and the exit opcode.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class RuntimePointCutMethodAdapter extends AdviceAdapter {

     Label startLabel = new Label();
     private int resultLocal;

	private String methodName;
	private String className;
	private String methodDescriptor;
    /**
     * -1 is only the initial value; the constructor overwrites it with its argument.
     */
    private int pointCutKind = -1;

     public RuntimePointCutMethodAdapter(int access, MethodVisitor mv, String name, String methodDesc, String className, int object, int pointCutKind) {
         super(Opcodes.ASM9, mv, access, name, methodDesc);
         resultLocal = newLocal(Type.BOOLEAN_TYPE);
	    this.className = className;
	    methodName = name;
	    methodDescriptor = methodDesc;
        this.pointCutKind = pointCutKind;
         Log.logger.info( " [Runtime Method AdviceAdapter]  : {} \t : {} \t : {} ", new Object[]{className, name, methodDesc });
     }

     @Override
     public void visitCode() {
     	try {
           super.visitCode();
           mv.visitLabel(startLabel);
         } catch(RuntimePointCutFailure rpcmf) {

         }
     }

     @Override
     protected void onMethodEnter() {
     	try {
             // Kinds other than 0, 1 or 2 emit no entry code, so the flag local is never stored
             // for them.
             if(this.pointCutKind == 0) {
      	      mv.visitInsn(ICONST_0); // Flag defaults to false
      	      mv.visitVarInsn(ISTORE, resultLocal);

      	      // For an instance method slot 1 holds the first argument; it is handed on as the
      	      // String array the begin call's descriptor expects.
      	      mv.visitVarInsn(ALOAD, 1);
                mv.visitLdcInsn(className);
      		  mv.visitLdcInsn(methodName);
      		  mv.visitLdcInsn(methodDescriptor);

    	      mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "runtimePointCutMethodBegin", "([Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
    		  mv.visitVarInsn(ISTORE, resultLocal);
            } else if(this.pointCutKind == 1) {
                 mv.visitInsn(ICONST_0); // Flag defaults to false
                 mv.visitVarInsn(ISTORE, resultLocal);

                 // Slot 0 is passed where the tracer expects a ProcessBuilder.
                 mv.visitVarInsn(ALOAD, 0);
                 mv.visitLdcInsn(className);
                 mv.visitLdcInsn(methodName);
                 mv.visitLdcInsn(methodDescriptor);

                 mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "processBuilderPointCutMethodBegin", "(Ljava/lang/ProcessBuilder;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                 mv.visitVarInsn(ISTORE, resultLocal);
            } else if(this.pointCutKind == 2) {
                    mv.visitInsn(ICONST_0); // Flag defaults to false
                    mv.visitVarInsn(ISTORE, resultLocal);

                    // No object is loaded for this kind; the begin call receives only the three
                    // strings.
                    mv.visitLdcInsn(className);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDescriptor);

                    mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "waitForPointCutMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                    mv.visitVarInsn(ISTORE, resultLocal);
            }
		  
		} catch(RuntimePointCutFailure rpcmf) {

		}
     }

     @Override
	  protected void onMethodExit(final int opcode) {

	  	// The catch-all handler's range also covers explicit athrow instructions, so throws are
	  	// reported there alone and not twice.
	  	if (opcode == ATHROW) {

	  	}
	  	else {
		    emitMethodExit(opcode);
		}
	  }

     @Override
	  public void visitMaxs(int maxStack, int maxLocals) {

	  	try {
		    Label endLabel = new Label();
		    // A null type catches any throwable between startLabel and endLabel, where
		    // emitMethodExit(ATHROW) runs before the rethrow.
		    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
		    mv.visitLabel(endLabel);
		    emitMethodExit(Opcodes.ATHROW);
		    mv.visitInsn(Opcodes.ATHROW);
		    mv.visitMaxs(maxStack, maxLocals);
		}catch(RuntimePointCutFailure rpcmf) {

		}
	}

	private final void emitMethodExit(int opcode) {
        try {
            // A negative kind, which also gets no entry code, emits nothing here.
            if(this.pointCutKind >= 0){
    	  	    Label label = new Label();

    		  mv.visitVarInsn(ILOAD, resultLocal);
              // A false flag from the begin call jumps past every tracer call to the label below.
              mv.visitJumpInsn(IFEQ, label);


    		 // The copy goes to recordPOJOException, leaving the original exception on the stack
    		 // for the ATHROW that visitMaxs emits next.
    		 if(opcode == ATHROW) {
             // Exception thrown
               mv.visitInsn(DUP);

    		  mv.visitLdcInsn(className);
    		  mv.visitLdcInsn(methodName);
    		  mv.visitLdcInsn(methodDescriptor);

    		  mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
    		}

    		  mv.visitLdcInsn(className);
    		  mv.visitLdcInsn(methodName);
    		  mv.visitLdcInsn(methodDescriptor);
    		  // The exit opcode becomes an int constant, for example 176 for ARETURN or 191 for
    		  // ATHROW.
    		  mv.visitLdcInsn(opcode);
    	      mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

    		  mv.visitLabel(label);
            }
        } catch(RuntimePointCutFailure rpcmf) {

        }
     } 
}
