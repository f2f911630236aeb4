/*
 * Rewrites one method's bytecode with ASM so that, when the onMessage flag is set, the method
 * reports its start and end to static hooks on com/eg/agent/trace/RootTracer. onMethodEnter stores
 * the begin hook's boolean in a new local. Each normal return checks that boolean before calling
 * the end hook. visitMaxs appends a catch-all handler that does the same for thrown objects and
 * then rethrows.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class JmsEntryAdviceAdapter extends AdviceAdapter
{

    /**
     * Variable that stores method name
     */
    private String methodName;
    /**
     * Variable that stores the owner name
     */
    private String owner;
    /**
     * Variable that stores method-description
     */
    private String methodDesc;
    /**
     * Variable that stores whether the method is the onMessage entry point
     */
    private boolean isOnMessage;
  
    /**
     * Holds the begin hook's result. The slot comes from newLocal in a field initializer, which
     * runs after the superclass constructor has set up local numbering.
     */
    private int resultLocal = newLocal(Type.BOOLEAN_TYPE);

    Label startLabel = new Label();

    /**
     * Method constructor to initialize the AdviceAdapter
     *
     * @param access        : access
     * @param mv            : MethodVisitor
     * @param owner         : owner name
     * @param name          : method name
     * @param desc          : method description
     * @param isOnMessage   : onMessage boolean flag
     */
    public JmsEntryAdviceAdapter(int access, MethodVisitor mv, String owner,
                                 String name, String desc, int line, boolean isOnMessage) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.owner = owner;
        methodName = name;
        methodDesc = desc;
        this.isOnMessage = isOnMessage;
        Log.logger.info("[JMSEntry MethodAdviceAdapter] : {} \t {} \t {}", this.owner, this.methodName, this.methodDesc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (JmsEntryAdviceException vmepe) {
        }
    }

    @Override
    protected void onMethodEnter() {
        // The advice loads locals 0 and 1 as references, so it fits only an instance method whose
        // first parameter is an object.
        if (isOnMessage) {
            //--ICONST_FALSE
            mv.visitInsn(Opcodes.ICONST_0);
            //--ISTORE result
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            //--Load "this"
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "jmsOnMessageMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // ATHROW exits are not handled here because the catch-all handler from visitMaxs covers
        // them; handling them here as well would report the same throw twice.
        if (opcode != ATHROW) {
            emitExitAdvice(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {

            Label handler = new Label();
            // A null type makes the handler catch every Throwable from startLabel to the handler
            // label. That label is placed after all original code, so the whole body after the
            // entry advice is covered.
            mv.visitTryCatchBlock(startLabel, handler, handler, null);
            mv.visitLabel(handler);

            // On entry to the handler the thrown object is the only stack value. The advice
            // duplicates it for recordSQLException and leaves the original for the ATHROW below.
            emitExitAdvice(ATHROW);

            mv.visitInsn(ATHROW);

            mv.visitMaxs(maxStack, maxLocals);
        } catch (JmsEntryAdviceException vmepe) {
        }
    }

    private final void emitExitAdvice(int opcode) {
        if (isOnMessage) {
            Label label_jsr1 = new Label();
            mv.visitVarInsn(ILOAD, resultLocal);
            // IFEQ jumps past the end hook when the stored result is 0, so nothing is reported for
            // calls the begin hook declined.
            mv.visitJumpInsn(IFEQ, label_jsr1);
            if (opcode == ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            // The exit opcode is pushed as an int, for example 177 (RETURN) from a void method or
            // 191 (ATHROW) from the handler.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC,
                    "com/eg/agent/trace/RootTracer",
                    "jmsOnMessageMethodEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(label_jsr1);
        }
    }
}
