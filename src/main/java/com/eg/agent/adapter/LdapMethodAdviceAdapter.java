/*
 * Reports entry, normal return and thrown exceptions of an instrumented method to RootTracer.
 * onMethodEnter calls one of four begin hooks, chosen by pointCutType, and keeps its boolean
 * answer in a local flag. Each return instruction then gets an exit call. visitMaxs appends a
 * catch-all handler that reports the throwable and rethrows it. The exit code runs only when the
 * flag is true, so a begin hook that returns false turns off all exit reporting for that
 * invocation.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class LdapMethodAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String ownerClass;
    private String methodDesc;
    private int pointCutType;
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    Label startLabel = new Label();

    public LdapMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int classReader, int pointCutType) {

        super(Opcodes.ASM9, mv, access, name, desc);
        this.ownerClass = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.pointCutType = pointCutType;
        Log.log.info(" [LDAP Method AdviceAdapter] : {} \t {} \t {}", owner, name, desc);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            // startLabel marks the start of the range that the catch-all handler added in
            // visitMaxs covers.
            mv.visitLabel(startLabel);
        } catch (LdapAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {

        mv.visitInsn(ICONST_0);
        mv.visitVarInsn(ISTORE, flagLocal);

        String methodHandle = "ldapPointCutType1MethodBegin";
        // Any pointCutType other than 2, 3 or 4 falls back to the type 1 hook.
        if (pointCutType == 2) {
            methodHandle = "ldapPointCutType2MethodBegin";
        } else if (pointCutType == 3) {
            methodHandle = "ldapPointCutType3MethodBegin";
        } else if (pointCutType == 4) {
            methodHandle = "ldapPointCutType4MethodBegin";
        }

        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(ownerClass);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(methodDesc);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodHandle, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
        mv.visitVarInsn(ISTORE, flagLocal);
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throw instructions inside the body get no inline exit code, because the handler added in
        // visitMaxs reports every throwable that leaves the protected range.
        if (opcode != Opcodes.ATHROW) {
            this.emitAdviceExit(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {

        try {
            Label endLabel = new Label();
            // A null type catches any throwable, and endLabel is placed after all original code,
            // so the handler covers the whole body from startLabel.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            this.emitAdviceExit(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);

            mv.visitMaxs(maxStack, maxLocals);
        } catch (LdapAdviceException e) {
        }
    }

    private final void emitAdviceExit(int opcode) {
        Label label = new Label();
        mv.visitVarInsn(ILOAD, flagLocal);
        mv.visitJumpInsn(IFEQ, label);

        if (opcode == Opcodes.ATHROW) {
            // Duplicating the throwable lets recordPOJOException consume one copy while the other
            // stays on the stack for the ATHROW that follows.
            mv.visitInsn(DUP);
            mv.visitLdcInsn(ownerClass);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
        }

        mv.visitLdcInsn(ownerClass);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(methodDesc);
        // The opcode is pushed as an int, so adviceEnd sees the return opcode on normal exit and
        // ATHROW on the handler path.
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

        mv.visitLabel(label);
    }

}
