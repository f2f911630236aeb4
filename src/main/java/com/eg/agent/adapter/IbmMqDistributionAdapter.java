/*
 * Injects tracing calls to RootTracer into one method shape: put taking an MQMessage and
 * MQPutMessageOptions and returning void. At entry the boolean from ibmMQDistributionMethodBegin
 * is kept in a new local. Before each normal return, and in a catch-all handler appended in
 * visitMaxs, adviceEnd is called only if that flag is true; the handler first passes the Throwable
 * to recordPOJOException and then rethrows it. visitCode places startLabel, which visitMaxs uses
 * as the start of the handler's range, so the two must run in that order.
 */
package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class IbmMqDistributionAdapter extends AdviceAdapter {
	private String adviceName;
	private String ownerName;
	private String adviceDesc;
	/**
	 * Set only in the constructor; when false the entry and exit hooks emit nothing, and visitMaxs
	 * still adds a handler that merely rethrows.
	 */
	private boolean instrumented = false;

	private final static String PUT_DESC_MSG_OPTS = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";

	private int tracedFlagLocal = newLocal(Type.BOOLEAN_TYPE);
	
	//CatchAll support
	Label startLabel = new Label();

	public IbmMqDistributionAdapter(final int access, final MethodVisitor mv, final String methodName, final String desc,
			final String owner, final int flag) {
		super(Opcodes.ASM9, mv, access, methodName, desc);

		this.ownerName = owner;
		this.adviceName = methodName;
		this.adviceDesc = desc;

		// An overload such as put with descriptor (Lcom/ibm/mq/MQMessage;)V does not match and
		// stays untraced.
		if (adviceName.equals("put")) {
			if (adviceDesc.equals(PUT_DESC_MSG_OPTS))
				instrumented = true;
		} 

	}// ctor

	@Override
	public void visitCode() {
		try {
		super.visitCode();
		this.mv.visitLabel(startLabel);
		} catch( DistributionAbortException dab ){
			//do nothing
		}
	}

	@Override
	protected void onMethodEnter() {
			if (!instrumented)
				return;

			// RootTracer - public static boolean ibmMQDistributionMethodBegin( Object ctxToken,
			// String owner, String name, String desc )

			// start block - call stack
			mv.visitInsn(Opcodes.ICONST_0);
			// AdviceAdapter runs onMethodEnter inside super.visitCode for ordinary methods, so
			// startLabel is placed after this entry code and the begin call sits outside the
			// catch-all range.
			mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

			mv.visitVarInsn(Opcodes.ALOAD, 0);

			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(adviceName);
			mv.visitLdcInsn(adviceDesc);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ibmMQDistributionMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

			// end operation block

	}

	// this is called just before any returns are executed
	@Override
	protected void onMethodExit(final int opcode) {

			// A throw in the body reaches the catch-all handler, which emits its own exit code;
			// skipping ATHROW here keeps adviceEnd from being called twice on that path.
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

	        maxStack += 4;
	        this.mv.visitMaxs(maxStack, maxLocals);

	    } catch(DistributionAbortException dae){}
	}

	// add advice exit
	private final void emitAdviceExit(final int opcode){
			if (!instrumented)
				return;

			Label guardLabel = new Label();


			this.mv.visitVarInsn(Opcodes.ILOAD, tracedFlagLocal);
			this.mv.visitJumpInsn(Opcodes.IFEQ, guardLabel);

			if (opcode == Opcodes.ATHROW ){
                        //(here) Throwable at head of stack
                        this.mv.visitInsn(Opcodes.DUP);
                        this.mv.visitLdcInsn(ownerName);
                        this.mv.visitLdcInsn(adviceName);
                        this.mv.visitLdcInsn(adviceDesc);
                        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", 
				"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
             }
			this.mv.visitLdcInsn(ownerName);
			this.mv.visitLdcInsn(adviceName);
			this.mv.visitLdcInsn(adviceDesc);
			// The opcode travels to adviceEnd as an int, e.g. 177 (RETURN) for a normal exit of a
			// void put and 191 (ATHROW) from the handler.
			this.mv.visitLdcInsn(opcode);

			this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

			// end operation block
			this.mv.visitLabel(guardLabel);
	}

}
