package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Times one method. The begin call returns a long, which is kept in a local and passed to the end
 * call on every exit.
 */
public class EhCacheAdviceAdapter extends AdviceAdapter {

		private int startTimeLocal;
		private String methodName;
		private String className;
		private String methodDescriptor;
		Label startLabel = new Label();

		public EhCacheAdviceAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, final int cv) {
			super(Opcodes.ASM9, mv, access, name, desc);
			// A long takes two slots, and newLocal reserves both of them in the remapped
			// numbering.
			startTimeLocal = newLocal(Type.LONG_TYPE);
			this.className = className;
			this.methodName = name;
			this.methodDescriptor = desc;
			Log.logger.info(" [EhCache Method AdviceAdapter] : {} \t {} \t {} ", className, name, desc);
		}
		@Override
		public void visitCode() {
			try {
				super.visitCode();
				// The label goes after the entry advice, so the begin call itself is outside the
				// catch-all range.
				mv.visitLabel(startLabel);
			}catch(EhCacheAdviceException e) {
			}
		}
		@Override
		protected void onMethodEnter() {
			try {
				// long startTime = RootTracer.ehCachePointCutMethodBegin(String ClassName, String MethodName, String MethodDescriptor);
				mv.visitInsn(Opcodes.LCONST_0);
				// The slot is zeroed before the call, so it holds a long before the begin call
				// writes it.
				mv.visitVarInsn(Opcodes.LSTORE, startTimeLocal);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ehCachePointCutMethodBegin",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J", false);
				mv.visitVarInsn(Opcodes.LSTORE, startTimeLocal);
			}catch(EhCacheAdviceException e) {
			}
		}
		@Override
		protected void onMethodExit(final int opcode) {
			// if the current instruction is a RETURN or an xRETURN we emit a call to the
			// ehCachePointCutMethodEnd() method; ATHROW is handled by the catch-all block from visitMaxs

			if (opcode != Opcodes.ATHROW) {
				// ATHROW is left to the visitMaxs handler, so an explicit throw is not reported
				// twice.
				emitAdviceEnd(opcode);
			}
		}
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			
			try {
				// wrap the whole body in a catch-all handler that reports and rethrows
				Label endFinally = new Label();
				// A null type catches every Throwable. On entry the exception is on the stack and
				// is rethrown after the end call.
				mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
				mv.visitLabel(endFinally);
				emitAdviceEnd(ATHROW);
				mv.visitInsn(ATHROW);
				mv.visitMaxs(maxStack, maxLocals);
			}catch(EhCacheAdviceException e) {
			}
		}

		/**
		 * Generates the bytecode corresponding to:
		 *
		 * <pre>
		 * RootTracer.recordPOJOException(exception, className, methodName, methodDescriptor, startTime); // ATHROW only
		 * RootTracer.ehCachePointCutMethodEnd(className, methodName, methodDescriptor, startTime, opcode);
		 * </pre>
		 *
		 * @param opcode
		 */
		private final void emitAdviceEnd(final int opcode) {

			// There is no flag guard here: the end call is emitted on every exit path, whatever
			// value the begin call returned.
			if (opcode == ATHROW) {
				// Adding Record Exception Code
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				// LLOAD pushes the two-slot long after the three strings, matching the J in the
				// descriptor.
				mv.visitVarInsn(LLOAD,startTimeLocal);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V", false);
			}

			mv.visitLdcInsn(className);

			mv.visitLdcInsn(methodName);

			mv.visitLdcInsn(methodDescriptor);

			mv.visitVarInsn(LLOAD, startTimeLocal);

			mv.visitLdcInsn(opcode);

			// Call a static method RootTracer.ehCachePointCutMethodEnd
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ehCachePointCutMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JI)V", false);

		}
	}
