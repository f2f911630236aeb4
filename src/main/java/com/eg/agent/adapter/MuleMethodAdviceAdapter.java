/*
 * Wraps each instrumented method with Mule entry and exit calls to RootTracer, with no condition
 * on name or descriptor. The entry hook passes slot 0, slot 1 and the method's identity to
 * mulePointCutMethodBegin and stores the boolean result in a local flag. Before each return, and
 * in a catch-all handler added in visitMaxs, the flag decides whether mulePointCutMethodEnd runs.
 * On the handler path, recordEntryPointException receives the throwable first, and the throwable
 * is then rethrown.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MuleMethodAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String ownerClass;
    private String methodDesc;
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    Label startLabel = new Label();

    public MuleMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className, int classReader) {
        super(Opcodes.ASM9, mv, access, methodName, desc);
        this.ownerClass = className;
        this.methodName = methodName;
        this.methodDesc = desc;

        Log.log.info(" [Mule MethodAdviceAdapter] : {} \t : {} \t : {}", className, methodName, desc);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (MuleAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {

        try {

            // The flag starts false so it has a defined value before the begin hook's answer is
            // stored.
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, flagLocal);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(ownerClass);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mulePointCutMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, flagLocal);
        } catch (MuleAdviceException e) {
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws are reported once, by the appended handler, rather than at each ATHROW in the
        // body.
        if (opcode != Opcodes.ATHROW) {
            this.emitAdviceExit(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            this.emitAdviceExit(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);

            mv.visitMaxs(maxStack, maxLocals);
        } catch (MuleAdviceException e) {
        }
    }

    private final void emitAdviceExit(int opcode) {

        Label label = new Label();
        mv.visitVarInsn(ILOAD, flagLocal);
        // A false answer from the begin hook skips both the exception report and
        // mulePointCutMethodEnd.
        mv.visitJumpInsn(IFEQ, label);

        if (opcode == Opcodes.ATHROW) {
            mv.visitInsn(DUP);
            mv.visitLdcInsn(ownerClass);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
        }

        mv.visitLdcInsn(ownerClass);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(methodDesc);
        // The pushed int lets mulePointCutMethodEnd tell a return opcode from ATHROW.
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mulePointCutMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

        mv.visitLabel(label);
    }
}
