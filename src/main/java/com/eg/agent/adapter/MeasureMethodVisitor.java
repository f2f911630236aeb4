/*
 * Passes the value of one chosen argument of a method to RootTracer.measureMethodBegin at the
 * start of the method body, together with the measure id and name. The constructor records whether
 * the method is static, which decides how the 1-based paramIndex maps to a local-variable slot.
 * emitMeasureBegin computes that slot and picks the load instruction and the measureMethodBegin
 * overload that match the argument type, then emits the call. If the index falls outside the
 * argument list, it logs a warning and removes the measure through MeasureManager instead. No code
 * is added at method exit.
 */
package com.eg.agent.adapter;

import static com.eg.org.objectweb.asm.Opcodes.ALOAD;
import static com.eg.org.objectweb.asm.Opcodes.DLOAD;
import static com.eg.org.objectweb.asm.Opcodes.FLOAD;
import static com.eg.org.objectweb.asm.Opcodes.ILOAD;
import static com.eg.org.objectweb.asm.Opcodes.INVOKESTATIC;
import static com.eg.org.objectweb.asm.Opcodes.LLOAD;

import com.eg.agent.measure.MeasureManager;
import com.eg.btm.Log;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;

public class MeasureMethodVisitor extends MethodVisitor {

    /**
     * Method name
     */
    private String methodName;
    /**
     * MethodDesc...
     */
    private String methodDesc;
    /**
     * Owner Class ...
     */
    private String ownerClass;
    /**
     * Measure id.
     */
    private String measureId;
    /**
     * Parameter index..
     */
    private int paramIndex;
    /**
     * Parameter name..
     */
    private String measureName;

    /**
     * Set from ACC_STATIC in the access flags; a static method has no receiver in slot 0.
     */
    private boolean isStatic = false;

    public MeasureMethodVisitor(int access, MethodVisitor mv, String name, String desc, String owner, String annotationMethodPath, int paramIndex, String paramName) {

        super(Opcodes.ASM9, mv);
        this.ownerClass = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.measureId = annotationMethodPath;
        this.paramIndex = paramIndex;
        this.measureName = paramName;
        if ((access & Opcodes.ACC_STATIC) != 0) {
            isStatic = true;
        }
        Log.log.info(" [EgMeasure MethodAdviceAdapter] : {} \t : {} \t : {} \t : {} \t :{} \t : {}",
                owner, name, desc, annotationMethodPath, paramIndex, paramName);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            // Emitted right at the start of the body, so the argument is read before any original
            // instruction can overwrite its local slot.
            emitMeasureBegin();
        } catch (MeasureAdviceException e) {
        }
    }

    /**
     * Bytecode for setting measure..
     */
    private final void emitMeasureBegin() {

        try {
            String signature = null;
            Type[] argumentTypes = Type.getArgumentTypes(methodDesc);
            int length = argumentTypes.length;
            // paramIndex counts arguments from 1, so for an instance method it is also the
            // argument's slot when every earlier argument takes one slot.
            int localPos = paramIndex;
            // Static methods have no 'this' slot, so the local position shifts down by one.
            int extra = 0;
            if (isStatic) {
                extra = 1;
                localPos = paramIndex - 1;
            }
            // For a static method this admits paramIndex from 1 up to the argument count; for an
            // instance method it rejects any paramIndex beyond the argument count.
            if (localPos >= 0 && length > 0 && localPos <= (length - extra)) {
                Type type = argumentTypes[paramIndex - 1];
                // long and double arguments before this one take two slots each
                for (int i = 0; i < paramIndex - 1; i++) {
                    // Example: an instance method with descriptor (JI)V and paramIndex 2 starts at
                    // slot 2, and the long adds one, giving slot 3, which is where the int sits
                    // after this (0) and the long (1 and 2).
                    localPos += argumentTypes[i].getSize() - 1;
                }

                // Each primitive kind uses its own load opcode and an overload whose first
                // parameter has that primitive type, so the descriptor matches the value on the
                // stack.
                if (type.equals(Type.BOOLEAN_TYPE)) {
                    mv.visitVarInsn(ILOAD, localPos);
                    signature = "(ZLjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals(Type.BYTE_TYPE)) {
                    mv.visitVarInsn(ILOAD, localPos);
                    signature = "(BLjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals(Type.CHAR_TYPE)) {
                    mv.visitVarInsn(ILOAD, localPos);
                    signature = "(CLjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals(Type.SHORT_TYPE)) {
                    mv.visitVarInsn(ILOAD, localPos);
                    signature = "(SLjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals(Type.INT_TYPE)) {
                    mv.visitVarInsn(ILOAD, localPos);
                    signature = "(ILjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals(Type.LONG_TYPE)) {
                    mv.visitVarInsn(LLOAD, localPos);
                    signature = "(JLjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals(Type.FLOAT_TYPE)) {
                    mv.visitVarInsn(FLOAD, localPos);
                    signature = "(FLjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals(Type.DOUBLE_TYPE)) {
                    mv.visitVarInsn(DLOAD, localPos);
                    signature = "(DLjava/lang/String;Ljava/lang/String;)V";
                } else if (type.equals("Ljava/lang/String;")) {
                    mv.visitVarInsn(ALOAD, localPos);
                    signature = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
                } else {
                    // Any other reference argument is loaded with ALOAD and passed as Object.
                    mv.visitVarInsn(ALOAD, localPos);
                    signature = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V";
                }
                visitLdcInsn(measureId);
                visitLdcInsn(measureName);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "measureMethodBegin", signature, false);
            } else {
                // The method is left without instrumentation in this case, and the measure is
                // removed from MeasureManager.
                Log.agentLogger.warn("[IC_For_APM] Invalid Measure; Param index doesn't match; Removing : {Measure id = " + measureId + "}");
                MeasureManager.removeMeasure(measureId, measureName, 1);
            }
        } catch (MeasureAdviceException e) {
        }
    }
}
