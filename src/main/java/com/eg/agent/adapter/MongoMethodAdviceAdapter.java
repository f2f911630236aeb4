/*
 * Reports MongoDB calls to RootTracer in one of two modes set by the constructor flags. With
 * pointCut set, the entry hook passes the receiver and slot 1 to mongoDBPointCutMethodBegin.
 * Otherwise, with dropPointCut set, it passes only the receiver to mongoDBPointCutDropMethodBegin,
 * and with neither flag no entry or exit calls are emitted. The begin hook's boolean goes into a
 * local flag that gates adviceEnd before each return and in a catch-all handler appended by
 * visitMaxs. That handler also reports the throwable through recordSQLException before rethrowing
 * it.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MongoMethodAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String ownerClass;
    private String methodDesc;
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    private boolean isPointCut;
    private boolean isDropPointCut;
    Label startLabel = new Label();

    public MongoMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className, int classReader,
            boolean pointCut, boolean dropPointCut) {

        super(Opcodes.ASM9, mv, access, methodName, desc);
        this.ownerClass = className;
        this.methodName = methodName;
        this.methodDesc = desc;
        this.isPointCut = pointCut;
        this.isDropPointCut = dropPointCut;
        Log.log.info(" [MongoDB MethodAdviceAdapter] : {} \t {} \t {}", className, methodName, desc);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (MongoAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {

        // pointCut wins when both flags are true, so only the pointCut begin hook is emitted.
        if (isPointCut) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, flagLocal);

            mv.visitVarInsn(ALOAD, 0);
            // Slot 1 is loaded as a reference and passed as the second Object argument of the
            // begin hook.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(ownerClass);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mongoDBPointCutMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, flagLocal);
        } else if (isDropPointCut) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, flagLocal);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(ownerClass);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mongoDBPointCutDropMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, flagLocal);
        }

    }

    @Override
    protected void onMethodExit(int opcode) {
        // Only return instructions get inline exit code; throws reach the handler added in
        // visitMaxs.
        if (opcode != Opcodes.ATHROW) {
            this.emitAdviceExit(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // visitMaxs runs after every original instruction has been visited, so endLabel lies
            // past the whole body and the handler covers all of it.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            this.emitAdviceExit(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);

            mv.visitMaxs(maxStack, maxLocals);
        } catch (MongoAdviceException e) {
        }
    }

    private final void emitAdviceExit(int opcode) {
        // This must match the condition in onMethodEnter, because the flag local is only written
        // when one of the two modes emitted a begin call.
        if (isPointCut || isDropPointCut) {
            Label label = new Label();
            mv.visitVarInsn(ILOAD, flagLocal);
            mv.visitJumpInsn(IFEQ, label);

            if (opcode == Opcodes.ATHROW) {
                // DUP keeps a copy of the throwable on the stack for the ATHROW emitted right
                // after this method returns.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(ownerClass);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }
            mv.visitLdcInsn(ownerClass);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

            mv.visitLabel(label);
        }
    }
}
