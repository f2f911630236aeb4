/*
 * Wraps every method it visits with RMI tracing. The receiver and the method's owner, name and
 * descriptor go to rmiPointCutMethodBegin, whose boolean result is kept in a local. Normal returns
 * call adviceEnd, and a catch-all handler from startLabel passes the throwable to
 * recordSQLException, then calls adviceEnd and rethrows. Both end paths run only when the begin
 * call returned true.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class RmiMethodAdviceAdapter  extends AdviceAdapter {
	private String methodName;
	private String ownerName;
	private String methodDesc;
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    Label startLabel = new Label();

	public RmiMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int flag) {
        super(Opcodes.ASM9, mv, access, name, desc);
        
        ownerName = owner;
        methodName = name;
        methodDesc = desc;
        
        Log.logger.info(" [RMI Method AdviceAdapter] : {} \t : {} \t : {} ", owner, name, desc);
    }

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch(RmiAbortException e) {
		}	
	}
	
	@Override
	protected void onMethodEnter() {
		try {
			// The flag starts false and is replaced by the begin call's result.
			mv.visitInsn(Opcodes.ICONST_0); //false
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
					
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
		    mv.visitLdcInsn(methodDesc);
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "rmiPointCutMethodBegin",  "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		} catch(RmiAbortException e) {
		}		
    }

	@Override
	protected void onMethodExit(int opcode) {
		
		// Explicit throws are left to the catch-all handler from visitMaxs, which emits the
		// exception advice once.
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
			 // A null type catches any Throwable from startLabel up to the handler.
			 mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			 
			 mv.visitLabel(endLabel);
			 emitExitAdvice(Opcodes.ATHROW);
			 mv.visitInsn(Opcodes.ATHROW);
			 
			 mv.visitMaxs(maxStack, maxLocals);
		 } catch(RmiAbortException e) {
		 }
	 }

	private final void emitExitAdvice(final int opCode) {
			 Label endLabel = new Label();
			 mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
			 mv.visitJumpInsn(Opcodes.IFEQ, endLabel);
			 // DUP keeps the throwable on the stack for the rethrow that follows the advice in the
			 // handler.
			 if (opCode == Opcodes.ATHROW) {
				 mv.visitInsn(Opcodes.DUP);
				 mv.visitLdcInsn(ownerName);
				 mv.visitLdcInsn(methodName);
				 mv.visitLdcInsn(methodDesc);
				 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			 }
			 	 
			 mv.visitLdcInsn(ownerName);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(methodDesc);
			 mv.visitLdcInsn(opCode);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			 
			 mv.visitLabel(endLabel);
	}
}
