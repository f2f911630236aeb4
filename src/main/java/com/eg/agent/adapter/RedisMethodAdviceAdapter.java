/*
 * Instruments a Redis command method that the caller marks through the isSendCommand and
 * isReadCommand flags. It calls static RootTracer hooks at entry and exit and keeps the begin
 * hook's boolean result in a new local. A send-command method gets redisSendCommandMethodBegin at
 * entry and, on normal returns only, redisSendCommandMethodEnd with this and the first argument. A
 * read-command method gets redisReadCommandMethodBegin at entry and adviceEnd on every exit, plus
 * recordSQLException when it leaves by an exception. Exceptions reach the end advice through a
 * catch-all handler that visitMaxs wraps around the body; the handler rethrows afterwards.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class RedisMethodAdviceAdapter extends AdviceAdapter {

    /** 方法名 */
    private String methodName;

    /** 类名 */
    private String className;

    /** 类型 */
    private String descriptor;

    /** 开始方法返回的标记所在的局部变量 */
    private int resultLocal = this.newLocal(Type.BOOLEAN_TYPE);

    /** 是否是发送命令方法 */
    private boolean isSendCommand = false;

    /** 是否是读取命令方法 */
    private boolean isReadCommand = false;

    /**
     * Start of the range guarded by the handler from visitMaxs.
     */
    Label startLabel = new Label();

    /**
     * The flags are taken as given from the caller rather than derived from the name or
     * descriptor.
     */
    public RedisMethodAdviceAdapter(int access, MethodVisitor methodVisitor, String methodName, String descriptor, String className, int api, boolean isSendCommand, boolean isReadCommand) {
        super(Opcodes.ASM9, methodVisitor, access, methodName, descriptor);
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.isSendCommand = isSendCommand;
        this.isReadCommand = isReadCommand;

        Log.logger.info(" [Redis Method AdviceAdapter]  : {} \t : {} \t : {}" , className , methodName , descriptor);
    }

    /**
     * Entry advice is emitted first, then startLabel is visited, so for ordinary methods the begin
     * hook's code lies outside the handler range. A RedisAdviceAbortException raised here is
     * dropped.
     */
    @Override
    public void visitCode() {

        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (RedisAdviceAbortException e) {
        }
    }

    @Override
    protected void onMethodEnter() {

        // Stores false first, then overwrites it with the begin hook's result. The exit code reads
        // this slot and skips the end hook when it holds 0.
        if (this.isSendCommand) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

            // Takes no arguments; its boolean result alone decides whether the end hook runs.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisSendCommandMethodBegin", "()Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        } else if (this.isReadCommand) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

            // 参数1 this指针
            mv.visitVarInsn(Opcodes.ALOAD, 0);

            // 参数2 类名
            mv.visitLdcInsn(className);

            // 参数3 方法名
            mv.visitLdcInsn(methodName);

            // 参数4 方法描述
            mv.visitLdcInsn(descriptor);

            // The stack holds this and three constant strings, matching the (Object, String,
            // String, String) descriptor. The returned boolean is left on the stack for the store
            // below.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisReadCommandMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }

    }

    @Override
    protected void onMethodExit(int opcode) {
        // Thrown exceptions are left to the handler from visitMaxs, so the end advice runs once
        // per exit.
        if (opcode != Opcodes.ATHROW) {
            emitAdviceEnd(opcode);
        }
    }

    /**
     * Appends a handler for any Throwable over the body. It runs the end advice with ATHROW while
     * the exception is on the stack, then rethrows that exception.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            emitAdviceEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack, maxLocals);
        } catch (RedisAdviceAbortException e) {
        }
    }

    private final void emitAdviceEnd(int opcode) {

        // The send-command end hook runs only on normal returns. Loading slot 1 assumes an
        // instance method whose first parameter is a reference, since slot 0 holds this.
        if (this.isSendCommand && opcode != Opcodes.ATHROW) {
            Label l = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            // IFEQ jumps to l when the begin hook returned false. For example, if begin returned 0
            // the jump is taken and nothing is recorded for this call.
            mv.visitJumpInsn(Opcodes.IFEQ, l);

            // 参数1 this指针
            mv.visitVarInsn(Opcodes.ALOAD, 0);

            // 参数2 方法的第一个参数
            mv.visitVarInsn(Opcodes.ALOAD, 1);

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisSendCommandMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);

            mv.visitLabel(l);

        } else if (this.isReadCommand) {
            Label l = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, l);

            // On the handler path the exception is on top of the stack. DUP gives
            // recordSQLException its own copy, so the original is still there for the rethrow.
            if (opcode == Opcodes.ATHROW) {

                // 参数1 异常对象
                mv.visitInsn(Opcodes.DUP);

                // 参数2 类名
                mv.visitLdcInsn(className);

                // 参数3 方法名
                mv.visitLdcInsn(methodName);

                // 参数4 方法描述
                mv.visitLdcInsn(descriptor);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }

            // 参数1 类名
            mv.visitLdcInsn(className);

            // 参数2 方法名
            mv.visitLdcInsn(methodName);

            // 参数3 方法描述
            mv.visitLdcInsn(descriptor);

            // 参数4 code
            mv.visitLdcInsn(opcode);

            // The last argument is the exit opcode, for example 176 (ARETURN) for a method
            // returning an object, or 191 (ATHROW) from the handler. The emitted code consumes
            // only what it pushes, so a pending return value stays beneath it untouched.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(l);
        }
    }
}
