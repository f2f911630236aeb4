package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps a method with async-context begin and end calls on RootTracer. Dispatch passes local 0 and
 * reports exits; complete only records the begin result.
 */
public class AsyncContextAdapter extends AdviceAdapter {
	private String adviceName;
	private String ownerName;
	private String adviceDesc;
	private boolean isDispatch;

	/**
	 * Allocated in a field initializer, so the slot exists before visitCode emits anything that
	 * reads or writes it.
	 */
	private int tracedFlagLocal = newLocal(Type.BOOLEAN_TYPE);
	
	//CatchAll support
	Label startLabel = new Label();

	public AsyncContextAdapter(final int access, final MethodVisitor mv, final String methodName, final String desc, final String owner,
			final int flag, boolean isDispatch) {
		super(Opcodes.ASM9, mv, access, methodName, desc);

		this.ownerName = owner;
		this.adviceName = methodName;
		this.adviceDesc = desc;
		this.isDispatch = isDispatch;

		Log.logger.info(" [EgAsyncContext MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", ownerName, adviceName,
				adviceDesc, this.ownerName.getClass().getClassLoader());

	}// ctor

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			// For ordinary methods AdviceAdapter.visitCode has already emitted the enter block, so
			// the catch-all covers only the original body.
			this.mv.visitLabel(startLabel);
		} catch( AsyncAbortException aae ){
			// abort instrumentation
		}
	}

	@Override
	protected void onMethodEnter() {

		// RootTracer - public static boolean
		// asyncContextDispatchBegin( Object ctxToken, String owner, String name,
		// String desc ) => dispatch
		// RootTracer - public static boolean
		// asyncContextCompleteBegin( String owner, String name,
		// String desc ) => complete

		// start block - call stack
		mv.visitInsn(Opcodes.ICONST_0);
		// Zero first, so the flag holds false until the begin call's result replaces it.
		mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

		if (isDispatch) {
			// Local 0, which is this in an instance method, is passed as the context token.
			mv.visitVarInsn(Opcodes.ALOAD, 0);

			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(adviceName);
			mv.visitLdcInsn(adviceDesc);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "asyncContextDispatchBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		} else {
			// complete for AsyncContext
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(adviceName);
			mv.visitLdcInsn(adviceDesc);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "asyncContextCompleteBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		}

		// Stores the boolean the begin call returns; zero makes emitAdviceExit jump past every
		// exit call.
		mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

		// end operation block - no need for introspection at entry

	}

	// this is called just before any returns are executed
	@Override
	protected void onMethodExit(int opcode) {

		// Throw sites inside the body fall into the catch-all from visitMaxs, which runs the exit
		// block once for them.
		if (opcode != Opcodes.ATHROW) {
			emitAdviceExit(opcode);
		}

	}

	// called when invoked in (exceptional/throw) case
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
		// start block - call stack
		Label catchAll = new Label();
		// A null type catches any Throwable from startLabel up to the handler itself.
		mv.visitTryCatchBlock(startLabel, catchAll, catchAll, null);
		mv.visitLabel(catchAll);

		// all for finally block
		emitAdviceExit(Opcodes.ATHROW);

		// Re throw
		mv.visitInsn(Opcodes.ATHROW);

		// The handler peaks at the throwable plus four pushed values: DUP and three strings, or
		// three strings and the opcode.
		maxStack += 4;
		mv.visitMaxs(maxStack, maxLocals);

		} catch( AsyncAbortException aae ){
			// abort instrumentation
		}
	}

	// add advice exit
	private final void emitAdviceExit(int opcode) {
		Label guardLabel = new Label();

		mv.visitVarInsn(Opcodes.ILOAD, tracedFlagLocal);
		// A zero flag means the begin call did not trace, so nothing below runs.
		mv.visitJumpInsn(Opcodes.IFEQ, guardLabel);

		// region - Operation is present - add operation record block
		if (isDispatch) {

			// Only the exception path reports the throwable; DUP leaves the original for the
			// rethrow.
			if (opcode == Opcodes.ATHROW) {
				// (here) Throwable at head of stack
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(adviceName);
				mv.visitLdcInsn(adviceDesc);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}

			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(adviceName);
			mv.visitLdcInsn(adviceDesc);
			// Passes the exit opcode, a return opcode or ATHROW, so the end call knows how the
			// method left.
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "asyncMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
		}

		// region - end block
		mv.visitLabel(guardLabel);
	}

}
