/*
 * Adds one RootTracer call after each normal return of a writer or output method, chosen by
 * writerKind; no entry advice is emitted and no flag gates the call. A catch-all handler added in
 * visitMaxs covers the body, but exit advice is emitted only for non-ATHROW opcodes, so that
 * handler just rethrows without reporting.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class WriterAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String owner;
    private String desc;
    /**
     * Selects the end call: 0 jspWriterWriteEnd, 1 getOutEnd, 2 printWriterEnd, 3
     * outputStreamWriterEnd, 4 outputStreamPrintMethodEnd, 5 intWriterEnd; any other value emits
     * nothing.
     */
    private int writerKind;

    Label startLabel = new Label();

    public WriterAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int version, int writerKind) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.owner = owner;
        this.methodName = name;
        this.desc = desc;
        this.writerKind = writerKind;
        Log.logger.info(" [EgWriter MethodAdviceAdapter ] : {} \t : {} \t : {} \t Loader : {} \t Type : {} ", owner, name, desc, this.owner.getClass().getClassLoader(), writerKind);
    }

    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (WriterAdviceException e) {
        }
    }

    /**
     * No entry advice, so nothing is inserted before the original body.
     */
    protected void onMethodEnter() {
    }

    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
            emitExitAdvice(opcode);
        }
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            this.mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            this.mv.visitLabel(endLabel);

            // With ATHROW, emitExitAdvice emits nothing, so the handler at endLabel is just the
            // rethrow and thrown exceptions pass through unreported.
            emitExitAdvice(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (WriterAdviceException e) {
        }
    }

    private final void emitExitAdvice(int opcode) {
        try {

            if(opcode != Opcodes.ATHROW) {
                if (writerKind == 0) {
                    // Kinds 0, 2, 3 and 4 pass this and the first argument from slot 1, plus
                    // owner, name and descriptor; kinds 0 and 4 declare that argument as a String,
                    // while 2 and 3 declare it as an Object.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(desc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jspWriterWriteEnd",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                } else if (writerKind == 1) {
                    // At a return, the returned value is on top of the stack; DUP gives getOutEnd
                    // a copy as its first argument, followed by this, so the original still
                    // reaches the return instruction.
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(desc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "getOutEnd",
                            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                } else if (writerKind == 2) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(desc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "printWriterEnd",
                            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                } else if (writerKind == 3) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(desc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "outputStreamWriterEnd",
                            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                } else if (writerKind == 4) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(desc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "outputStreamPrintMethodEnd",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                } else if (writerKind == 5) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    // Slot 1 is read with ILOAD, so this kind expects the method's first argument
                    // to be an int-typed value.
                    mv.visitVarInsn(Opcodes.ILOAD, 1);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(desc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "intWriterEnd",
                            "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }
            }
        } catch (WriterAdviceException e) {
        }
    }
}
