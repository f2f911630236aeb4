/*
 * Brackets a method with RootTracer calls. On entry, runnableOrCallableMethodBegin receives local
 * slot 0 and the class name, method name and descriptor, and its boolean result is kept in a new
 * local. On each normal return, and in a catch-all handler added in visitMaxs, emitMethodExit
 * tests that flag. Only when it is true does it report the end through asyncMethodEnd with the
 * exit opcode. On the exception path it first hands a copy of the thrown object to
 * recordEntryPointException, and then the object is rethrown.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class RunnableCallableMethodAdapter extends AdviceAdapter {

     Label startLabel = new Label();
     private int resultLocal;

	private String methodName;
	private String className;
	private String methodDescriptor;

     public RunnableCallableMethodAdapter(int access, MethodVisitor mv, String name, String methodDesc, String className, int object, boolean container) {
         super(Opcodes.ASM9, mv, access, name, methodDesc);
         resultLocal = newLocal(Type.BOOLEAN_TYPE);
	    this.className = className;
	    methodName = name;
	    methodDescriptor = methodDesc;
         Log.logger.info( " [EgRunnable/Callable MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", new Object[]{className, name, methodDesc, this.className.getClass().getClassLoader() });
     }

     @Override
     public void visitCode() {
     	try {
           super.visitCode();
           mv.visitLabel(startLabel);
         } catch(RunnableCallableFailure rcf) {

         }
     }

     @Override
     protected void onMethodEnter() {
     	try {
	      mv.visitInsn(ICONST_0); // Flag defaults to false
	      mv.visitVarInsn(ISTORE, resultLocal);

	      mv.visitVarInsn(ALOAD, 0);
          mv.visitLdcInsn(className);
		  mv.visitLdcInsn(methodName);
		  mv.visitLdcInsn(methodDescriptor);

	      mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "runnableOrCallableMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		  mv.visitVarInsn(ISTORE, resultLocal);
		} catch(RunnableCallableFailure rcf) {

		}
     }

     private final void emitMethodExit(int opcode) {

	  	Label label = new Label();

		  mv.visitVarInsn(ILOAD, resultLocal);
          // A false flag jumps straight to the label at the end, so a method whose begin call
          // returned false leaves with no tracer calls.
          mv.visitJumpInsn(IFEQ, label);


		 // In the handler the thrown object is on top of the stack; the copy made here is consumed
		 // by recordEntryPointException, leaving the original for the rethrow.
		 if(opcode == ATHROW) {
         // Exception thrown
           mv.visitInsn(DUP);

		  mv.visitLdcInsn(className);
		  mv.visitLdcInsn(methodName);
		  mv.visitLdcInsn(methodDescriptor);

		  mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
		}

		  mv.visitLdcInsn(className);
		  mv.visitLdcInsn(methodName);
		  mv.visitLdcInsn(methodDescriptor);
		  // Pushed as an int constant, for example 177 for RETURN or 191 for ATHROW, so the tracer
		  // can tell a normal exit from a throw.
		  mv.visitLdcInsn(opcode);
	      mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "asyncMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

		  mv.visitLabel(label);

     }

     @Override
	  protected void onMethodExit(final int opcode) {
	  	// Throws are reported only by the catch-all handler, whose range also covers explicit
	  	// athrow instructions, so reporting them here too would record the same exit twice.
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
		    // A null type makes the handler catch every throwable between startLabel and endLabel.
		    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
		    mv.visitLabel(endLabel);
		    emitMethodExit(Opcodes.ATHROW);
		    mv.visitInsn(Opcodes.ATHROW);
		    // Four extra slots cover the handler's peak: the exception copy plus three strings
		    // above the exception itself, and the return path's three strings plus the opcode.
		    mv.visitMaxs(maxStack + 4, maxLocals);
		}catch(RunnableCallableFailure rcf) {

		}
	  }
}
