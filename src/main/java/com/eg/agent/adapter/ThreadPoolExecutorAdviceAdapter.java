/*
 * Instruments an executor method so that its task argument passes through RootTracer before the
 * body runs, and the method's end is reported afterwards. onMethodEnter may first replace argument
 * slot 1 with the tracer's returned Runnable or Callable. It then calls a begin method whose
 * boolean result is kept in a new local. That local gates the recordPOJOException and adviceEnd
 * calls, which are emitted at each normal return and in the catch-all handler added in visitMaxs.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ThreadPoolExecutorAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String owner;
    private String desc;
    /**
     * 0 wraps argument 1 as a Runnable and 1 wraps it as a Callable; any other value skips
     * wrapping but still calls executorMethodBeginForRunnable with the four-argument descriptor.
     */
    private int executorKind;

    private int skipAdviceLocal;
    Label startLabel = new Label();

    public ThreadPoolExecutorAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int version,
                                           int executorKind) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.skipAdviceLocal = newLocal(Type.BOOLEAN_TYPE);
        this.owner = owner;
        this.methodName = name;
        this.desc = desc;
        this.executorKind = executorKind;
        Log.logger.info(" [EgThreadPool Executor MethodAdviceAdapter] :" + owner + " \t " + name + " \t  " + desc);
    }


    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (ThreadPoolExecutorAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            String methodNameTemp = "executorMethodBeginForRunnable";
            String descTemp = "(Ljava/lang/Runnable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";

            // Slot 1 is the method's first argument; storing the returned task back into it means
            // the original body, and the begin call below, see the tracer's returned object
            // instead of the caller's.
            if (executorKind == 0) {

                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(methodName);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodNameTemp, "(Ljava/lang/Runnable;Ljava/lang/String;)Ljava/lang/Runnable;", false);
                mv.visitVarInsn(Opcodes.ASTORE, 1);

            } else if (executorKind == 1) {
                methodNameTemp = "executorMethodBeginForCallable";
                descTemp = "(Ljava/util/concurrent/Callable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";

                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(methodName);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodNameTemp, "(Ljava/util/concurrent/Callable;Ljava/lang/String;)Ljava/util/concurrent/Callable;", false);
                mv.visitVarInsn(Opcodes.ASTORE, 1);
            }

            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(desc);
            // Uses the same method name as the wrap call but a different descriptor, so it
            // resolves to the four-argument overload that returns the gating boolean.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodNameTemp, descTemp, false);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
        } catch (ThreadPoolExecutorAdviceException e) {
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
            this.emitExitAdvice(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            this.mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            this.mv.visitLabel(endLabel);

            this.emitExitAdvice(Opcodes.ATHROW);
            this.mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack, maxLocals);
        } catch (ThreadPoolExecutorAdviceException e) {
        }
    }

    /**
     * Emits the end call only when the begin call returned true. On the ATHROW path the thrown
     * object is duplicated, so recordPOJOException gets a copy and the rethrow keeps the original.
     */
    private final void emitExitAdvice(int opcode) {
        Label label = new Label();
        mv.visitVarInsn(Opcodes.ILOAD, skipAdviceLocal);
        mv.visitJumpInsn(Opcodes.IFEQ, label);

        if (opcode == Opcodes.ATHROW) {
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(desc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
        }

        mv.visitLdcInsn(owner);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(desc);
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
        mv.visitLabel(label);

    }

}
