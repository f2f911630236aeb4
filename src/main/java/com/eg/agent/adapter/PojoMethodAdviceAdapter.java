/*
 * Rewrites a method's bytecode so that it reports its entry and exit to RootTracer. On entry it
 * calls pojoMethodBegin and keeps the returned boolean in a new local. Every normal return, and a
 * catch-all handler added in visitMaxs, then calls pojoMethodEnd only when that local is true,
 * reporting the exception first on the throw path. When a per-method static Boolean field is in
 * use, both calls are skipped while that field is non-null. The handler range begins at
 * startLabel, which onMethodEnter places, so entry advice must be emitted before visitMaxs runs.
 */
package com.eg.agent.adapter;

import com.eg.btm.CommonUtils;
import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;


public class PojoMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String ownerName;
	private String methodDesc;
	private String flagFieldName;
    /**
     * Allocated in the field initializer, which runs after super() has set up the local-variable
     * sorter; it holds the pojoMethodBegin result, and exit advice runs only when it is true.
     */
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    /**
     * Marks the start of the catch-all range; onMethodEnter places it and visitMaxs reads it.
     */
    Label startLabel = new Label();
    private boolean hasFlagField = false; 

	public PojoMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int flag, boolean hasFlagFd) {
        super(Opcodes.ASM9, mv, access, name, desc);
        
        ownerName = owner;
        methodName = name;
        methodDesc = desc;
        hasFlagField = hasFlagFd;
        if (hasFlagField) {
        	//为一个方法或构造器，根据方法名和方法描述来生成一个flag（boolean）字段名称。
        	flagFieldName = CommonUtils.sanitizeName(name, desc);
        }
        
        Log.logger.info(" [POJO MethodAdviceAdapter]  : {} \t : {} \t : {}", owner, name, desc);
    }

	@Override
	public void visitCode() {
		try {
			super.visitCode();
		} catch(PojoAbortException e) {
		}	
	}
	
	@Override
	protected void onMethodEnter() {
		// Clearing the flag first means that when the Boolean field is non-null and the begin call
		// is skipped, exit advice stays off as well.
		mv.visitInsn(Opcodes.ICONST_0); //false
		mv.visitVarInsn(Opcodes.ISTORE, flagLocal);		
		if (hasFlagField) {
			mv.visitFieldInsn(Opcodes.GETSTATIC, ownerName, flagFieldName, "Ljava/lang/Boolean;");   //BooleanType 
			Label label = new Label();
			mv.visitJumpInsn(Opcodes.IFNONNULL, label);
			Label label1 = new Label();
			mv.visitLabel(label1);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
		    mv.visitLdcInsn(methodDesc);
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
		    		"com/eg/agent/trace/RootTracer", 
		    		"pojoMethodBegin", 
		    		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		    mv.visitLabel(label);
		} else {
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
		    mv.visitLdcInsn(methodDesc);
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
		    		"com/eg/agent/trace/RootTracer", 
		    		"pojoMethodBegin", 
		    		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		}
		// the try range starts once the flag is set (in a constructor, after the super call)
		mv.visitLabel(startLabel);
	}


	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws are left to the catch-all handler from visitMaxs, so their exit advice
		// is not emitted twice.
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
			 // A null type catches every Throwable raised between startLabel and endLabel; the
			 // handler reports it and rethrows the same object.
			 mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			 
			 mv.visitLabel(endLabel);
			 emitExitAdvice(Opcodes.ATHROW);
			 mv.visitInsn(Opcodes.ATHROW);
			 
			 // Raises the stack limit by four to make room for the constants the advice pushes.
			 mv.visitMaxs(maxStack + 4, maxLocals);
		 } catch(PojoAbortException e) {
		 }
	 }
	
	private final void emitExitAdvice(final int opCode) {
		try {
			 Label endLabel = new Label();
			 mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
			 mv.visitJumpInsn(Opcodes.IFEQ, endLabel);
             //如果为异常发生的情况
			 if (opCode == Opcodes.ATHROW) {
				 // Duplicates the exception on the stack, so recordPOJOException consumes the copy
				 // and the original stays for the rethrow.
				 mv.visitInsn(Opcodes.DUP);
				 mv.visitLdcInsn(ownerName);
				 mv.visitLdcInsn(methodName);
				 mv.visitLdcInsn(methodDesc);
				 mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
						 "com/eg/agent/trace/RootTracer", 
						 "recordPOJOException", 
						 "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
						 false);
			 }	
			 // The field is read again at exit, and the end call runs only if it is still null.
			 if (hasFlagField) {
				 mv.visitFieldInsn(Opcodes.GETSTATIC, ownerName, flagFieldName, "Ljava/lang/Boolean;");   //BooleanType 
	 			 Label label = new Label();
	 			 mv.visitJumpInsn(Opcodes.IFNONNULL, label);	 			 
	 			 Label label1 = new Label();
	 			 mv.visitLabel(label1);
	 			 mv.visitLdcInsn(ownerName);
				 mv.visitLdcInsn(methodName);
				 mv.visitLdcInsn(methodDesc);
				 // The opcode is pushed as an int constant, so pojoMethodEnd learns how the method
				 // ended, for example ATHROW from the handler or a return opcode otherwise.
				 mv.visitLdcInsn(opCode);
			     mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
			    		 			"com/eg/agent/trace/RootTracer", 
			    		 			"pojoMethodEnd", 
			    		 			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", 
			    		 			false);		    		
			     mv.visitLabel(label);
			 } else {				 
				 mv.visitLdcInsn(ownerName);
				 mv.visitLdcInsn(methodName);
				 mv.visitLdcInsn(methodDesc);
				 mv.visitLdcInsn(opCode);
			     mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
							    	"com/eg/agent/trace/RootTracer", 
							    	"pojoMethodEnd", 
							    	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", 
							    	false);
			 }
			 mv.visitLabel(endLabel);
		} catch(PojoAbortException e) {		
		}
		
	}

}
