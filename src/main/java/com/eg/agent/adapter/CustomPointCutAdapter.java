package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps one method in tracer calls. The end call runs only if the begin call returned true, and it
 * runs on a normal return and on any throwable.
 */
public class CustomPointCutAdapter extends AdviceAdapter {

		private int flagLocal;
		private String pointCutName;
		private String methodName;
		private String className;
		private String methodDescriptor;
		Label startLabel = new Label();

		public CustomPointCutAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, final int cv, String pointCutName) {
			super(Opcodes.ASM9, mv, access, name, desc);
			// newLocal returns the final slot, placed after the method's own locals. It is used
			// with mv directly below, so the sorter does not remap it a second time.
			flagLocal = newLocal(Type.BOOLEAN_TYPE);
			this.className = className;
			this.methodName = name;
			this.methodDescriptor = desc;
			this.pointCutName = pointCutName;
			Log.logger.info(" [Custom PC Method AdviceAdapter] : {} \t {} \t {} ", className, name, desc);
		}
		@Override
		public void visitCode() {
			try {
				super.visitCode();
				// For ordinary methods, AdviceAdapter has already emitted the entry advice inside
				// super.visitCode(), so the catch-all range starts after the begin call.
				mv.visitLabel(startLabel);
			}catch(CustomPointCutException e) {
			}
		}
		@Override
		protected void onMethodEnter() {
			try {
				// boolean flag = RootTracer.customPointCutMethodBegin(String ClassName, String MethodName, String MethodDescriptor, String PointCutMethodName);
				mv.visitInsn(Opcodes.ICONST_0);
				// The flag is stored as false first, so the slot holds an int before the begin
				// call writes it.
				mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitLdcInsn(pointCutName);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "customPointCutMethodBegin",
								"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			}catch(CustomPointCutException e) {
			}
		}
		@Override
		protected void onMethodExit(final int opcode) {
			// if the current instruction is a RETURN or an xRETURN we emit a call to the
			// adviceEnd() method; ATHROW is handled by the catch-all block from visitMaxs

			if (opcode != Opcodes.ATHROW) {
				// ATHROW is skipped because an explicit throw in the body lands in the visitMaxs
				// handler, and reporting it here as well would end the trace twice.
				emitAdviceEnd(opcode);
			}
		}
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			try {
				// wrap the whole body in a catch-all handler that reports and rethrows
				Label endFinally = new Label();
				// A null type catches every Throwable. The handler label comes after all original
				// code, so the range runs from startLabel to the end.
				mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
				mv.visitLabel(endFinally);
				// The thrown object is on the stack here. emitAdviceEnd duplicates it for the
				// record call and leaves the original for the rethrow.
				emitAdviceEnd(ATHROW);
				mv.visitInsn(ATHROW);
				mv.visitMaxs(maxStack, maxLocals);
			}catch(CustomPointCutException e) {
			}

		}

		/**
		 * Generates the bytecode corresponding to:
		 *
		 * <pre>
		 * if (flag) {
		 * 	 RootTracer.recordPOJOException(exception, className, methodName, methodDescriptor); // ATHROW only
		 * 	 RootTracer.adviceEnd(className, methodName, methodDescriptor, opcode);
		 * }
		 * </pre>
		 *
		 * @param opcode
		 */
		private final void emitAdviceEnd(final int opcode) {

			// Generate the LabelNode representing the next instruction.
			Label label = new Label();

			// Skip the end calls when the begin call returned false.
			mv.visitVarInsn(ILOAD, flagLocal);
			// IFEQ jumps past both calls when the flag is 0.
			mv.visitJumpInsn(IFEQ, label);

			if (opcode == ATHROW) {
				// Adding Record Exception Code
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}

			// Any return value stays below these arguments, and each call consumes only what was
			// pushed for it, so the xRETURN still finds its value.
			mv.visitLdcInsn(className);

			mv.visitLdcInsn(methodName);

			mv.visitLdcInsn(methodDescriptor);

			// The exit opcode is pushed as an int, for example IRETURN is 172, RETURN is 177 and
			// ATHROW is 191.
			mv.visitLdcInsn(opcode);
			// Call a static method RootTracer.adviceEnd
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

			// Generate the LabelNode representing the next instruction.
			mv.visitLabel(label);
		}
	}
