/*
 * Instruments only an execute method whose descriptor is exactly EXECUTE_DESC: a void method
 * taking a String, four JCO$ParameterList values, two Strings and an int. At entry it calls
 * RootTracer.sapConnectMethodBegin with this, the first argument and the method's identity, and
 * keeps the boolean result in a new local. Each exit, whether a return or an exception reaching
 * the catch-all handler added in visitMaxs, calls adviceEnd when that result is true. The
 * exception path first reports the exception through recordPOJOException and then rethrows it.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class SapMethodAdviceAdapter extends AdviceAdapter {

    /** 方法名 */
    private String methodName;

    /** 类名 */
    private String className;

    /** 类型 */
    private String descriptor;

    /** 是否为执行 execute */
    private boolean isExecute = false;

    /* ******************************************************** */
    /**
     * execute
     */

    /** execute */
    private static final String EXECUTE_DESC = "(" +
            "Ljava/lang/String;" +
            "Lcom/sap/mw/jco/JCO$ParameterList;" +
            "Lcom/sap/mw/jco/JCO$ParameterList;" +
            "Lcom/sap/mw/jco/JCO$ParameterList;" +
            "Lcom/sap/mw/jco/JCO$ParameterList;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            ")V";

    /**
     * Slot of the new boolean local, already in the rewritten numbering, which is why it is used
     * through mv directly.
     */
    private int resultLocal = this.newLocal(Type.BOOLEAN_TYPE);

    /**
     * Start of the handler range; it is visited after the entry advice in visitCode.
     */
    Label startLabel = new Label();

    public SapMethodAdviceAdapter(int access, MethodVisitor methodVisitor, String methodName, String descriptor, String className, int api) {
        super(Opcodes.ASM9, methodVisitor, access, methodName, descriptor);
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;

        // Only a method named execute with this exact descriptor sets isExecute. Any other method
        // still gets the rethrowing handler from visitMaxs but no tracer calls.
        if (this.methodName.equals("execute")) {
            if (this.descriptor.equals(EXECUTE_DESC)) {
                isExecute = true;
            }
        }

        Log.logger.info(" [SAP MethodAdviceAdapter] : {} \t : {} \t : {} " , className , methodName , descriptor);
    }

    @Override
    public void visitCode() {

        // super.visitCode emits the entry advice for ordinary methods before startLabel, keeping
        // the begin call out of the guarded range.
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (SapAdviceAbortException e) {
        }
    }

    @Override
    protected void onMethodEnter() {

        if (isExecute){

            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

            // 参数1 this指针
            mv.visitVarInsn(Opcodes.ALOAD, 0);

            // 参数2 方法的第一个参数
            mv.visitVarInsn(Opcodes.ALOAD, 1);

            // 参数3 类名
            mv.visitLdcInsn(className);

            // 参数4 方法名
            mv.visitLdcInsn(methodName);

            // 参数5 方法描述
            mv.visitLdcInsn(descriptor);

            // The stack holds this, the first argument (the String in slot 1) and three constant
            // strings, matching the five-parameter descriptor. The boolean result is then stored
            // in resultLocal.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "sapConnectMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // ATHROW is skipped because the handler from visitMaxs already runs the end advice for
        // thrown exceptions.
        if (opcode != Opcodes.ATHROW) {
            emitAdviceEnd(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            // Runs with the caught exception on top of the stack, and must leave it there for the
            // ATHROW that follows.
            emitAdviceEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            // Four extra stack slots cover the values pushed on the handler path, such as the
            // exception copy and three strings.
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (SapAdviceAbortException e) {
        }
    }

    private final void emitAdviceEnd(int opcode) {

            if (isExecute){

                Label l = new Label();
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                // A false begin result jumps to l, so neither recordPOJOException nor adviceEnd
                // runs for that call.
                mv.visitJumpInsn(Opcodes.IFEQ, l);

                // DUP keeps the original exception beneath the copy that recordPOJOException
                // consumes, so the rethrow still has it.
                if (opcode == Opcodes.ATHROW) {
                    // 参数1 异常对象
                    mv.visitInsn(Opcodes.DUP);

                    // 参数2 类名
                    mv.visitLdcInsn(className);

                    // 参数3 方法名
                    mv.visitLdcInsn(methodName);

                    // 参数4 方法描述
                    mv.visitLdcInsn(descriptor);

                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }

                // 参数1 类名
                mv.visitLdcInsn(className);

                // 参数2 方法名
                mv.visitLdcInsn(methodName);

                // 参数3 方法描述
                mv.visitLdcInsn(descriptor);

                // 参数4 code
                mv.visitLdcInsn(opcode);

                // Because execute returns void, the code passed is 177 (RETURN) on a normal exit
                // and 191 (ATHROW) on the handler path.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                mv.visitLabel(l);
            }
    }
}
