/*
 * Rewrites the bytecode of one method so a tracer is told when it starts and when it ends. The
 * constructor sorts the method by owner, name and descriptor into a run, start, join or
 * plain-method case. onMethodEnter then emits a static RootTracer begin call and keeps its boolean
 * result in a fresh local, and each normal return gets the matching end call through onMethodExit.
 * visitMaxs wraps the body after the enter advice in a catch-all handler that reports the
 * throwable, emits the end call with ATHROW as its opcode and rethrows. End calls run only when
 * the begin call returned true.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ThreadAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String owner;
    private String desc;

    /**
     * At most one of the run, start and join flags is set. isPojoMethod can be set together with
     * run or start when the owner is not Thread, and because the enter and exit chains test run,
     * start and join first, those cases win.
     */
    private boolean isRunMethod;
    private boolean isStartMethod;
    private boolean isPojoMethod;
    private boolean isJoinMethod;

    @SuppressWarnings("UnusedDeclaration")
    private static final String VOID_DESC = "()V";
    /**
     * Descriptor that run and start must have to be matched.
     */
    private static final String VOID_DESC_COPY = "()V";
    /**
     * Descriptor of a method taking one long and returning void, used to match join(long).
     */
    private static final String LONG_VOID_DESC = "(J)V";

    /**
     * Slot of the local that holds the begin call's result; exit advice jumps past the end call
     * when it is zero.
     */
    private int skipAdviceLocal;
    /**
     * Start of the catch-all range; onMethodEnter places it right after the begin result is
     * stored, and visitMaxs closes the range.
     */
    Label startLabel = new Label();

    public ThreadAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int version) {
        super(Opcodes.ASM9, mv, access, name, desc);
        // newLocal reserves a new slot for the flag, kept apart from the method's own locals by
        // ASM's local-variable remapping.
        this.skipAdviceLocal = newLocal(Type.BOOLEAN_TYPE);
        this.owner = owner;
        this.methodName = name;
        this.desc = desc;

        isRunMethod = false;
        isStartMethod = false;
        isJoinMethod = false;

        // logType stays 0 unless the method is one of the traced shapes; it only decides whether a
        // Thread method gets logged.
        int logType = 0;
        // run and start match on any owner but only with descriptor ()V; for example run()V on a
        // Runnable class sets isRunMethod here and isPojoMethod below.
        if (methodName.equals("run") && desc.equals(VOID_DESC_COPY)) {
            isRunMethod = true;
            logType = 1;
        } else if (methodName.equals("start") && desc.equals(VOID_DESC_COPY)) {
            isStartMethod = true;
            logType = 1;
        }


        if (owner.equals("java/lang/Thread")) {
            isPojoMethod = false;

            // Only owner java/lang/Thread, name join and desc (J)V set isJoinMethod; other join
            // overloads and other Thread methods stay unflagged and get no tracer calls.
            if (methodName.equals("join") && desc.equals(LONG_VOID_DESC)) {
                isJoinMethod = true;
                logType = 1;
            }
        } else {
            // any other owner: every method is traced as a POJO method
            isPojoMethod = true;
        }

        // Every non-Thread method is logged; a Thread method is logged only when it was classified
        // above.
        if (isPojoMethod) {
            Log.logger.info(" [EgThread MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", owner, name, desc, this.owner.getClass().getClassLoader());
        } else {
            if (logType != 0) {
                Log.logger.info(" [EgThread MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", owner, name, desc, this.owner.getClass().getClassLoader());
            }
        }
    }

    public void visitCode() {
        try {
            super.visitCode();
        } catch (ThreadAdviceException e) {
        }
    }

    /**
     * Each branch first stores 0 into the flag and then stores the boolean the begin call returns.
     * The run and start calls also receive the receiver from slot 0, while join and plain methods
     * get only owner, name and descriptor as string constants.
     */
    protected void onMethodEnter() {
        try {
            if (isRunMethod) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(desc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            } else if (isStartMethod) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(desc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadStartMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            } else if (isJoinMethod) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(desc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadJoinMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            } else if (isPojoMethod) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(desc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            }
            // the try range starts once the flag is set (in a constructor, after the super call)
            mv.visitLabel(startLabel);
        } catch (ThreadAdviceException e) {
        }
    }

    /**
     * Normal returns get exit advice here. ATHROW is skipped because every throw inside the range,
     * explicit or not, reaches the catch-all handler from visitMaxs, which emits the exit advice
     * once.
     */
    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
            this.emitExitAdvice(opcode);
        }
    }

    /**
     * Runs after the whole body has been visited, so endLabel sits after the last original
     * instruction and startLabel..endLabel covers the full body after the enter advice. A null
     * type catches any throwable, and the handler starts at endLabel with the thrown object as its
     * only stack value.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            this.mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            this.mv.visitLabel(endLabel);

            // The handler reports the throwable and calls the end advice with ATHROW, then
            // rethrows the same object so the method's exceptions still propagate.
            this.emitExitAdvice(Opcodes.ATHROW);
            this.mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (ThreadAdviceException e) {
        }
    }

    /**
     * Emits the end call for the classified case, guarded by the flag: ILOAD then IFEQ jumps to
     * the label after the call when the begin call returned false. opcode is pushed as an int
     * constant, so the tracer sees which return instruction or ATHROW ended the method.
     */
    private final void emitExitAdvice(int opcode) {
        if (isRunMethod) {
            Label label = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, skipAdviceLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, label);

            // Only on the throw path, with the throwable on top of the stack: DUP gives the record
            // call its own copy and leaves the original for the rethrow in visitMaxs.
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(desc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }

            // Only the run case hands the receiver to its end call; the other end calls take the
            // strings and the opcode alone.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(desc);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(label);

        } else if (isStartMethod) {
            Label label = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, skipAdviceLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, label);

            // Start, join and plain methods all report throws through recordPOJOException; only
            // run uses recordEntryPointException.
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
            // A start method ends with the general adviceEnd call rather than a start-specific
            // one.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(label);
        } else if (isJoinMethod) {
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
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadJoinMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(label);
        } else if (isPojoMethod) {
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
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            // Both paths meet here with the stack as it was before the advice, so the original
            // return or the handler's rethrow proceeds unchanged.
            mv.visitLabel(label);
        }
    }


}
