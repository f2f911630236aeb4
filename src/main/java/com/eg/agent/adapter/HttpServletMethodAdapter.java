/*
 * Rewrites a method's bytecode so that it calls static RootTracer methods around its body. The
 * constructor picks the advice from the mode and the method's name and descriptor, onMethodEnter
 * emits the begin calls, and onMethodExit emits the end calls on normal returns. visitMaxs then
 * appends a catch-all handler over the body, in servlet and init modes, that runs the exit advice
 * and rethrows. In servlet mode a boolean local holds topComponentMethodBegin's result, and the
 * end call is made only when that result was true.
 */
package com.eg.agent.adapter;

import com.eg.btm.CommonUtils;
import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Advice for servlet entry points and for HttpServletResponse implementations, by mode:
 * <ul>
 * <li>"HTTPSERVLET": service/doXxx/doFilter (request and response in locals 1 and 2) as the top component
 * of the request (topComponentMethodBegin/End);</li>
 * <li>"INIT_FILTER": init(ServletConfig/FilterConfig), reports the config at exit (initMethodEnd);</li>
 * <li>"HTTP_RESPONSE": setStatus/sendError report the status (responseMethodBegin), getWriter and
 * getOutputStream report the returned writer or stream (getWriterMethodEnd, getOutputStreamMethodEnd).</li>
 * </ul>
 */
public class HttpServletMethodAdapter extends AdviceAdapter {

	public static final String SERVLET_MODE = "HTTPSERVLET";
	public static final String INIT_MODE = "INIT_FILTER";
	public static final String RESPONSE_MODE = "HTTP_RESPONSE";

	private static final String TRACER = "com/eg/agent/trace/RootTracer";

	private final String owner;
	private final String methodName;
	private final String methodDesc;
	private final String mode;
	private final String identifier;

	/** response mode: 1 for (I)V, 2 for (ILjava/lang/String;)V status methods */
	private int statusArgs = 0;
	/** response mode: the RootTracer method told about the returned writer or stream */
	private String returnedEnd = null;

	/**
	 * Allocated only in servlet mode; a false value in it makes the exit advice skip
	 * topComponentMethodEnd.
	 */
	private int flagLocal;
	/**
	 * Visited after super.visitCode(), which for ordinary methods has already emitted the enter
	 * advice, so the handler range begins after the begin call.
	 */
	private final Label startLabel = new Label();

	/**
	 * @param isAbstract whether the class is abstract; not used by the advice
	 * @param mode "HTTPSERVLET", "INIT_FILTER" or "HTTP_RESPONSE"
	 * @param unused ignored, as in the other adapters
	 */
	public HttpServletMethodAdapter(final int access, final MethodVisitor mv, final String name, final String desc,
			final String owner, final boolean isAbstract, final String mode, final int unused) {
		super(Opcodes.ASM9, mv, access, name, desc);
		this.owner = owner;
		this.methodName = name;
		this.methodDesc = desc;
		this.mode = mode;
		this.identifier = CommonUtils.sanitizeName(name, desc);
		if (mode.equals(SERVLET_MODE)) {
			this.flagLocal = newLocal(Type.BOOLEAN_TYPE);
		} else if (mode.equals(RESPONSE_MODE)) {
			if (name.equals("setStatus") || name.equals("sendError")) {
				// For example, setStatus(I)V gives 1 and the advice passes null as the message;
				// any other descriptor leaves 0, so no advice is emitted.
				if (desc.equals("(I)V")) {
					statusArgs = 1;
				} else if (desc.equals("(ILjava/lang/String;)V")) {
					statusArgs = 2;
				}
			} else if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;")) {
				returnedEnd = "getWriterMethodEnd";
			} else if (name.equals("getOutputStream") && desc.startsWith("()L")) {
				returnedEnd = "getOutputStreamMethodEnd";
			}
		}
		Log.logger.info(" [HttpServlet MethodAdviceAdapter] : {} \t : {} \t : {} \t : {}", owner, name, desc, mode);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startLabel);
	}

	@Override
	protected void onMethodEnter() {
		if (mode.equals(SERVLET_MODE)) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
			loadComponent();
			mv.visitLdcInsn(mode);
			// Eight arguments: seven from loadComponent plus the mode string; the boolean result
			// goes into flagLocal.
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACER, "topComponentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
		} else if (statusArgs > 0) {
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ILOAD, 1);
			if (statusArgs == 2) {
				mv.visitVarInsn(Opcodes.ALOAD, 2);
			} else {
				mv.visitInsn(Opcodes.ACONST_NULL);
			}
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitLdcInsn(identifier);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACER, "responseMethodBegin",
					"(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			// The result is discarded, since response advice has no matching exit call to gate.
			mv.visitInsn(Opcodes.POP);
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Throws are left to the handler added in visitMaxs; emitting advice here too would report
		// an explicit throw twice, once before it and once in the handler that catches it.
		if (opcode != Opcodes.ATHROW) {
			emitExitAdvice(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		if (mode.equals(SERVLET_MODE) || mode.equals(INIT_MODE)) {
			Label handler = new Label();
			// A null type catches every Throwable; the range runs from startLabel to the handler,
			// which is placed after the original body.
			mv.visitTryCatchBlock(startLabel, handler, handler, null);
			mv.visitLabel(handler);
			// The caught exception is on the stack; in servlet mode the exit advice duplicates it
			// for recordEntryPointException, and the original stays for the rethrow.
			emitExitAdvice(Opcodes.ATHROW);
			mv.visitInsn(Opcodes.ATHROW);
		}
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	/** the servlet or filter, request, response, owner, name, descriptor and identifier */
	private void loadComponent() {
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		mv.visitLdcInsn(owner);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
		mv.visitLdcInsn(identifier);
	}

	private void emitExitAdvice(final int opcode) {
		if (mode.equals(SERVLET_MODE)) {
			Label skip = new Label();
			mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
			// Skips the end call when the begin call returned false.
			mv.visitJumpInsn(Opcodes.IFEQ, skip);
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(owner);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACER, "recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}
			loadComponent();
			// The exit opcode is passed as an int, e.g. 177 for RETURN or 191 for ATHROW.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACER, "topComponentMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			mv.visitLabel(skip);
		} else if (mode.equals(INIT_MODE)) {
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACER, "initMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
		} else if (returnedEnd != null && opcode == Opcodes.ARETURN) {
			mv.visitInsn(Opcodes.DUP);
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACER, returnedEnd,
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
		}
	}
}
