/*
 * Adds tracing calls to web-service dispatch methods, recognized only by name and descriptor: a
 * no-argument invoke, a SOAP call taking a message and an Object, a four-argument CXF invoke, and
 * a handleMessage taking one message. The constructor sets one kind flag plus isWebServiceMethod.
 * onMethodEnter emits the matching begin call and stores its boolean in a new local.
 * emitExitAdvice runs at normal returns and in the catch-all handler from visitMaxs, and calls
 * recordPOJOException and adviceEnd when that boolean is true. Methods matching none of these
 * shapes get no tracer calls but are still wrapped in the rethrowing handler.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class WebServiceAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String owner;
    private String desc;
    private boolean isAxisInvoke = false;
    private boolean isSoapCall = false;
    private boolean isCxfInvoke = false;
    private boolean isHandleMessage = false;
    /**
     * Set together with any one of the four kind flags; emitExitAdvice tests only this, so every
     * recognized shape shares the same exit calls.
     */
    private boolean isWebServiceMethod = false;

    private int skipAdviceLocal;
    Label startLabel = new Label();

    private static final String SOAP_CALL_DESC = "(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;";
    private static final String VOID_DESC = "()V";
    private static final String CXF_INVOKE_DESC = "(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;";
    private static final String HANDLE_MESSAGE_DESC = "(Lorg/apache/cxf/message/Message;)V";

    public WebServiceAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int version) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.skipAdviceLocal = newLocal(Type.BOOLEAN_TYPE);
        this.owner = owner;
        this.methodName = name;
        this.desc = desc;

        // Both invoke shapes share a name, so only the descriptor separates the Axis kind from the
        // CXF kind. The owner is not checked, so any class with a matching method qualifies.
        if (methodName.equals("invoke") && desc.equals(VOID_DESC)) {
            isAxisInvoke = true;
            isWebServiceMethod = true;
        } else if (methodName.equals("call") && desc.equals(SOAP_CALL_DESC)) {
            isSoapCall = true;
            isWebServiceMethod = true;
        } else if (methodName.equals("invoke") && desc.equals(CXF_INVOKE_DESC)) {
            isCxfInvoke = true;
            isWebServiceMethod = true;
        } else if (methodName.equals("handleMessage") && desc.equals(HANDLE_MESSAGE_DESC)) {
            isHandleMessage = true;
            isWebServiceMethod = true;
        }
        Log.logger.info(" [WEB-Service MethodAdviceAdapter] : {} \t : {} \t : {} ", owner, name, desc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (WebServiceAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {
        // The SOAP call passes its arguments from slots 1 and 2, the Axis invoke passes this, the
        // CXF invoke passes this and its first argument, and handleMessage passes only the three
        // strings.
        if (isSoapCall) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(desc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "soapWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
        } else if (isAxisInvoke) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(desc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
        } else if (isCxfInvoke) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(desc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCxfExitWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
        } else if (isHandleMessage) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(desc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCxfEntryWebServiceMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, skipAdviceLocal);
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
            // The catch-all handler spans from after the entry advice to the end of the body. It
            // runs exit advice with ATHROW and rethrows, so thrown exceptions are reported here
            // once rather than in onMethodExit.
            this.mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            this.mv.visitLabel(endLabel);

            this.emitExitAdvice(Opcodes.ATHROW);
            this.mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (WebServiceAdviceException e) {
        }
    }

    private final void emitExitAdvice(int opcode) {
        if (isWebServiceMethod) {
            Label endLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, skipAdviceLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, endLabel);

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
            // The int opcode, for example 176 for ARETURN or 191 for ATHROW, tells adviceEnd how
            // the method ended.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(endLabel);
        }
    }
}
