package com.eg.agent.adapter;

import com.eg.btm.CommonUtils;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps methods named in CommonUtils.methodNames with injectMethodBegin and, on normal return,
 * autoInstrumentValidator.
 */
public class AutoInstrumentAdapter extends AdviceAdapter {
	private String adviceName;
	private String ownerName;
	private String adviceDesc;
	private String injectDesc;

	private int tracedFlagLocal = newLocal(Type.BOOLEAN_TYPE);
	
	//CatchAll support
	Label startLabel = new Label();

	public AutoInstrumentAdapter(final int access, final MethodVisitor mv, final String methodName, final String desc,
			final String owner, final int flag, boolean eejSurrogate) {
		super(Opcodes.ASM9, mv, access, methodName, desc);

		this.ownerName = owner;
		this.adviceName = methodName;
		this.adviceDesc = desc;

		// Same sanitizeName(name, desc) form that MethodTagClassVisitor uses for its marker field
		// names; computed once per method.
		injectDesc = CommonUtils.sanitizeName(adviceName, adviceDesc);

	}// ctor

	@Override
	public void visitCode() {
		try {
		super.visitCode();
		this.mv.visitLabel(startLabel);
		} catch( InjectAbortException iae ){
			//abort processing
		}
	}

	@Override
	protected void onMethodEnter() {
		// use cached instrumental flag determine observation points
		if (CommonUtils.methodNames.get(adviceName) == null)
			return;

		// RootTracer - public static boolean injectMethodBegin( Object target,
		// String owner, String name, String desc, String injectDesc )

		// start block - call stack
		mv.visitInsn(Opcodes.ICONST_0);
		// Methods missing from methodNames returned above without touching the flag;
		// emitAdviceExit repeats that lookup before reading it.
		mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

		// Slot 2 is the second parameter of an instance method whose first parameter takes one
		// slot.
		mv.visitVarInsn(Opcodes.ALOAD, 2);

		mv.visitLdcInsn(ownerName);
		mv.visitLdcInsn(adviceName);
		mv.visitLdcInsn(adviceDesc);
		mv.visitLdcInsn(injectDesc);

		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "injectMethodBegin",
				"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
				false);
		mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

		// end operation block - no need for introspection at entry

	}

	// this is called just before any returns are executed
	@Override
	protected void onMethodExit(final int opcode) {

		// ATHROW exits go to the catch-all, where emitAdviceExit returns at once, so the validator
		// runs only on normal returns.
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
	        this.mv.visitTryCatchBlock(this.startLabel, catchAll, catchAll, null);
	        this.mv.visitLabel(catchAll);

	        // all for finally block
	        emitAdviceExit(Opcodes.ATHROW);

	        // Re throw
	        this.mv.visitInsn(Opcodes.ATHROW);

	        // Covers the handler, which here only rethrows.
	        maxStack += 4;
	        this.mv.visitMaxs(maxStack, maxLocals);

	    } catch(InjectAbortException iae){}
	}

	// add advice exit
	private final void emitAdviceExit(final int opcodes){
		// use cached instrumental flag determine observation points
		if (CommonUtils.methodNames.get(adviceName) == null || opcodes == Opcodes.ATHROW)
			return;

		// this
		this.mv.visitVarInsn(Opcodes.ALOAD, 0);

		// RV target
		this.mv.visitVarInsn(Opcodes.ALOAD, 2);
		this.mv.visitLdcInsn(ownerName);
		this.mv.visitLdcInsn(adviceName);
		this.mv.visitLdcInsn(adviceDesc);
		this.mv.visitLdcInsn(injectDesc);

		// The flag is passed, not branched on, so the validator is called on every normal return
		// whether or not begin traced.
		this.mv.visitVarInsn(Opcodes.ILOAD, tracedFlagLocal);
		this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "autoInstrumentValidator",
				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
				false);

	}

}
