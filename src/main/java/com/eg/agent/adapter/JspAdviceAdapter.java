/*
 * Instruments one method with ASM so that it reports to static hooks on
 * com/eg/agent/trace/RootTracer; the caller decides through the isEntryPoint and isInit flags
 * which advice applies. An entry point calls topComponentMethodBegin on entry and keeps the
 * boolean result in a new local. On each return or throw, topComponentMethodEnd is called only
 * when that boolean is true, and throws are first passed to recordEntryPointException. An init
 * method gets initMethodEnd on every exit. Throws reach the advice through a catch-all handler
 * that visitMaxs appends and that rethrows.
 */
package com.eg.agent.adapter;

import com.eg.btm.CommonUtils;
import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class JspAdviceAdapter extends AdviceAdapter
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
     * Variable that stores entry point of the component
     */
    private boolean isEntryPoint;
    /**
     * Variable that stores init method of the component
     */
    private boolean isInit;

    /**
     * Holds the begin hook's result. The slot is taken from newLocal after the superclass
     * constructor has run.
     */
    private int resultLocal = newLocal(Type.BOOLEAN_TYPE);

    /**
     * The constructor replaces this with the value from CommonUtils.sanitizeName.
     */
    private String componentDescription = "";

    Label startLabel = new Label();

    /**
     * Method constructor to initialize the AdviceAdapter
     *
     * @param access           : access
     * @param mv               : MethodVisitor
     * @param name             : method name
     * @param desc             : method description
     * @param owner            : owner name
     * @param isEntryPoint     : isEntryPoint boolean flag
     * @param isInit           : isInit boolean flag
     */
    public JspAdviceAdapter(int access, MethodVisitor mv, String name,
                            String desc, String owner, boolean isEntryPoint, boolean isInit, int line) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.owner = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.isEntryPoint = isEntryPoint;
        this.isInit = isInit;
        // Derived once from the method name and descriptor, so the begin and end hooks receive the
        // same component text.
        this.componentDescription = CommonUtils.sanitizeName(name, desc);
        Log.logger.info(" [JSP MethodAdviceAdapter] : {} \t : {} \t : {} \t : {}", this.owner, this.methodName, this.methodDesc, isEntryPoint);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (JspAdviceException vmepe) {
        }
    }

    @Override
    protected void onMethodEnter() {
        if (isEntryPoint) {
            //--ICONST_FALSE
            mv.visitInsn(Opcodes.ICONST_0);
            //--ISTORE result
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            //--ALOAD 0
            mv.visitVarInsn(ALOAD, 0);
            // Locals 1 and 2 are read as references, which assumes an instance method whose first
            // two parameters are objects.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitLdcInsn(componentDescription);
            // The last begin argument tags the component kind as JSP.
            mv.visitLdcInsn("JSP");
            mv.visitMethodInsn(INVOKESTATIC,
                    "com/eg/agent/trace/RootTracer",
                    "topComponentMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // ATHROW exits are skipped here because the catch-all handler covers them; handling both
        // would report one throw twice.
        if (opcode != ATHROW) {
            emitExitAdvice(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {

            Label handler = new Label();
            // A null type catches every Throwable from startLabel to the handler placed after the
            // original code.
            mv.visitTryCatchBlock(startLabel, handler, handler, null);
            mv.visitLabel(handler);

            // The thrown object is the only stack value at the handler. The advice duplicates it
            // for recording and leaves it in place for the ATHROW.
            emitExitAdvice(ATHROW);

            mv.visitInsn(ATHROW);

            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (JspAdviceException vmepe) {
        }
    }

    private final void emitExitAdvice(int opcode) {
        // If the caller sets both flags, this branch wins and initMethodEnd is never emitted.
        if (isEntryPoint) {
            Label label_jsr1 = new Label();
            mv.visitVarInsn(ILOAD, resultLocal);
            // IFEQ skips all reporting for this exit when the begin hook returned false.
            mv.visitJumpInsn(IFEQ, label_jsr1);
            if (opcode == ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer",
                        "recordEntryPointException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }
            //ALOAD 0
            mv.visitVarInsn(Opcodes.ALOAD, 0);

            //ALOAD 1
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            //ALOAD 2
            mv.visitVarInsn(Opcodes.ALOAD, 2);

            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitLdcInsn(componentDescription);
            // The exit opcode travels as an int: 177 (RETURN) from a void return or 191 (ATHROW)
            // from the handler.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC,
                    "com/eg/agent/trace/RootTracer",
                    "topComponentMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(label_jsr1);

        } else if (isInit) {
            //ALOAD 0
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            //ALOAD 1
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(INVOKESTATIC,
                    "com/eg/agent/trace/RootTracer", "initMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);

        }
    }
}
