/*
 * Traces JDBC methods that hand out connections: getConnection, getPooledConnection and
 * getXAConnection. Each is matched either with no arguments or with two String arguments,
 * returning the matching connection type. For those methods the entry code stores the boolean from
 * jdbcConnectionMethodBegin, which receives only the owner, name and descriptor, in a new local.
 * When that flag is true, the exit code passes the exit opcode to jdbcConnectionMethodEnd, along
 * with a copy of the returned connection, or on the catch-all path the Throwable after reporting
 * it to recordSQLException. visitCode must place startLabel before visitMaxs builds the rethrowing
 * handler.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class JdbcConnectionAdapter extends AdviceAdapter {

	private String adviceName;
	private String ownerName;
	private String adviceDesc;
	private boolean instrumented = false;

	private final static String GET_CONN_DESC = "()Ljava/sql/Connection;";
	private final static String GET_CONN_USER_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;";

	private final static String GET_POOLED_DESC = "()Ljava/sql/PooledConnection;";
	private final static String GET_POOLED_USER_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/PooledConnection;";

	// XATransaction Connections
	private final static String GET_XA_DESC = "()Ljava/sql/XAConnection;";
	private final static String GET_XA_USER_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/XAConnection;";

	private int tracedFlagLocal = newLocal(Type.BOOLEAN_TYPE);
	
	//CatchAll support
	Label startLabel = new Label();

	public JdbcConnectionAdapter(final int access, MethodVisitor mv, final String methodName, final String desc,
			final String owner, final int flag) {
		super(Opcodes.ASM9, mv, access, methodName, desc);

		this.ownerName = owner;
		this.adviceName = methodName;
		this.adviceDesc = desc;

		// Repeats the field's initial false so that only the checks below can turn it on.
		this.instrumented = false;
		
		// For example getConnection with
		// (Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection; matches GET_CONN_USER_DESC,
		// while a getConnection with any other descriptor matches neither constant and stays
		// untraced.
		if (this.adviceName.equals("getConnection")) {
			if (this.adviceDesc.equals(GET_CONN_DESC) || this.adviceDesc.equals(GET_CONN_USER_DESC)) {
				this.instrumented = true;
			}
		} else if (this.adviceName.equals("getPooledConnection")) {
			if (this.adviceDesc.equals(GET_POOLED_DESC) || this.adviceDesc.equals(GET_POOLED_USER_DESC)) {
				this.instrumented = true;
			}
		} else if (this.adviceName.equals("getXAConnection")) {
			if (this.adviceDesc.equals(GET_XA_DESC) || this.adviceDesc.equals(GET_XA_USER_DESC)) {
				this.instrumented = true;
			}
		} 

		Log.logger.info("[JDBC-ConnectionPool MethodAdviceAdapter] : {} \t {} \t {} ", owner, methodName, desc);
	}

	@Override
	public void visitCode() {
		try {
		super.visitCode();
		mv.visitLabel(startLabel);
		} catch( JdbcAbortException jae ){
			// abort instrumentation
		}
	}

	@Override
	protected void onMethodEnter() {
			if (!instrumented)
				return;

			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

			// Unlike the MQ adapters no receiver is loaded; the begin call gets only the three
			// string constants.
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(adviceName);
			mv.visitLdcInsn(adviceDesc);

			// use global dispatcher here
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, tracedFlagLocal);

			// END INSTRUMENT - entering
	}

	// this is called just before any returns are executed
	@Override
	protected void onMethodExit(int opcodes) {
		// Throws in the body are handled by the catch-all handler from visitMaxs, which emits its
		// own exit code.
		if (opcodes != Opcodes.ATHROW) {
			emitAdviceExit(opcodes);
		}
	}

	// called when invoked in (exceptional/throw) case
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			// start block - call stack
	        Label catchAll = new Label();
	        // A null type catches every Throwable raised between startLabel and the handler.
	        this.mv.visitTryCatchBlock(this.startLabel, catchAll, catchAll, null);
	        this.mv.visitLabel(catchAll);
	
	        // all for finally block
	        emitAdviceExit(Opcodes.ATHROW);
	
	        // Re throw
	        this.mv.visitInsn(Opcodes.ATHROW);
	
	        maxStack += 4;
	        this.mv.visitMaxs(maxStack, maxLocals);
		} catch( JdbcAbortException jae ){
			// abort instrumentation
		}
	}

	// add advice exit
	private final void emitAdviceExit(int opcodes) {
		if (!instrumented)
			return;

		// add advice exit block
		Label guardLabel = new Label();

		// skip the exit call when the begin call did not trace - ILOAD is an
		// integer local
		this.mv.visitVarInsn(Opcodes.ILOAD, tracedFlagLocal);
		this.mv.visitJumpInsn(Opcodes.IFEQ, guardLabel);

		// start operation record block
			if (opcodes == Opcodes.ATHROW) {
				// (here) Throwable at head of stack
				this.mv.visitInsn(Opcodes.DUP);
				this.mv.visitLdcInsn(ownerName);
				this.mv.visitLdcInsn(adviceName);
				this.mv.visitLdcInsn(adviceDesc);

				// Runs before the end call, so the failure is reported first and the same
				// Throwable then reaches jdbcConnectionMethodEnd.
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);

			}
			
			// duplicate the return value (or throwable) for the end call
			this.mv.visitInsn(Opcodes.DUP);
			this.mv.visitLdcInsn(ownerName);
			this.mv.visitLdcInsn(adviceName);
			this.mv.visitLdcInsn(adviceDesc);
			this.mv.visitLdcInsn( opcodes );

			// On an ARETURN (176) exit the DUP above leaves the original Connection on the stack
			// to be returned while jdbcConnectionMethodEnd consumes the copy; on the handler path
			// it consumes a copy of the Throwable, which is then rethrown.
			this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);

		// end operation block
		this.mv.visitLabel(guardLabel);
	}
}
