/*
 * Reports mail-sending calls to RootTracer, but only for send taking a Message (optionally with an
 * Address array) and for sendMessage taking a Message and an Address array. For any other method
 * the entry and exit emitters produce nothing. When a method matches, the boolean returned by
 * mailMethodBegin is stored in a local flag. That flag gates the exit hooks, which run before each
 * return and in a catch-all handler appended by visitMaxs. The handler is added to every method,
 * and when isMailSend is false it only rethrows the exception.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MailMethodAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String ownerClass;
    private String methodDesc;
    private static final String MESSAGE_DESC = "(Ljavax/mail/Message;)V";
    private static final String SEND_ADDRESSES_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";
    private static final String SEND_MESSAGE_ADDRESSES_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";
    private boolean isMailSend;
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    Label startLabel = new Label();

    public MailMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className, int classReader) {

        super(Opcodes.ASM9, mv, access, methodName, desc);
        this.ownerClass = className;
        this.methodName = methodName;
        this.methodDesc = desc;

        // The flag is decided once here from the name and the exact descriptor, and both the entry
        // and exit emitters read it; for example, send with "(Ljavax/mail/Message;)V" matches,
        // while send with any other descriptor not listed does not.
        isMailSend = false;
        if (methodName.equals("send")) {
            if (methodDesc.equals(MESSAGE_DESC) || methodDesc.equals(SEND_ADDRESSES_DESC)) {
                isMailSend = true;
            }
        } else if (methodName.equals("sendMessage")) {
            if (methodDesc.equals(SEND_MESSAGE_ADDRESSES_DESC)) {
                isMailSend = true;
            }
        }
        Log.log.info(" [Java-MAIL MethodAdviceAdapter] : {} \t {} \t {}", className, methodName, methodDesc);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (MailAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {
        if (isMailSend) {

            // Clearing the flag first gives the local a defined false value before the begin
            // hook's result overwrites it.
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, flagLocal);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(ownerClass);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mailMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

            mv.visitVarInsn(ISTORE, flagLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws inside the body are left to the appended handler, so a thrown exception is not
        // reported twice.
        if (opcode != Opcodes.ATHROW) {
            this.emitAdviceExit(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // The handler range runs from startLabel to the point after the last original
            // instruction, and the null type makes it catch any throwable.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            this.emitAdviceExit(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);

            mv.visitMaxs(maxStack, maxLocals);
        } catch (MailAdviceException e) {
        }
    }

    private final void emitAdviceExit(int opcode) {
        if (isMailSend) {
            Label label = new Label();
            mv.visitVarInsn(ILOAD, flagLocal);
            // IFEQ jumps past both exit calls when the begin hook returned false.
            mv.visitJumpInsn(IFEQ, label);

            if (opcode == Opcodes.ATHROW) {
                // The throwable is duplicated so one copy goes to recordPOJOException and the
                // other stays on the stack for the rethrow.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(ownerClass);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);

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
