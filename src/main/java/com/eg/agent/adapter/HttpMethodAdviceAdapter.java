/*
 * Rewrites selected HTTP client methods so that each call reports to RootTracer. The constructor
 * matches the method name and descriptor to at most one kind: a URL connection connect, the stream
 * getters, the error stream, two shapes of Apache execute, or commons executeMethod. onMethodEnter
 * injects the matching begin call and saves its boolean result in a new local. emitAdviceEnd later
 * calls the matching end method only when that saved result is true, inline for normal returns and
 * from a catch-all handler that visitMaxs appends for exceptions, which then rethrows. A method
 * matching no kind gets no injected calls, though the extra local and the rethrowing handler are
 * still added.
 */
package com.eg.agent.adapter;

import static com.eg.btm.Log.AgentLogger;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class HttpMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String ownerName;
	private String methodDesc;
	/**
	 * The else-if chain in the constructor sets at most one of these flags, and that flag picks
	 * which begin and end calls are injected.
	 */
	private boolean isConnect = false;
	private boolean isStream = false;
	private boolean isErrorStream = false;
	private boolean isApacheRequest = false;
	private boolean isUriRequest = false;
	private boolean isCommonMethod = false;

	// local holding the result of the begin call; the end call is only emitted when it is true
	private int tracedLocal;
	/**
	 * Marks the start of the range guarded by the catch-all handler; it is placed in visitCode and
	 * the range is closed in visitMaxs.
	 */
	Label startLabel;
	private static final String NO_ARG_VOID_DESC = "()V";
	private static final String GET_OUTPUT_STREAM_DESC = "()Ljava/io/OutputStream;";
	private static final String GET_INPUT_STREAM_DESC = "()Ljava/io/InputStream;";
	/**
	 * Same text as GET_INPUT_STREAM_DESC, so the input and error stream cases are told apart only
	 * by method name.
	 */
	private static final String GET_ERROR_STREAM_DESC = "()Ljava/io/InputStream;";
	/**
	 * EXECUTE_HOST_CONTEXT_DESC and EXECUTE_HOST_DESC both lead to isApacheRequest,
	 * EXECUTE_URI_CONTEXT_DESC leads to isUriRequest, and any other execute signature matches
	 * nothing.
	 */
	private static final String EXECUTE_HOST_CONTEXT_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
	private static final String EXECUTE_URI_CONTEXT_DESC = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
	private static final String EXECUTE_HOST_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
	private static final String EXECUTE_METHOD_DESC = "(Lorg/apache/commons/httpclient/HttpMethod;)V";

	/**
	 * Arguments come in the order name, descriptor, owner, while IBatisMethodAdviceAdapter takes
	 * owner first, so callers must not swap them; opCode is not read.
	 */
	public HttpMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String methodDesc, String ownerName, int opCode) {
		super(Opcodes.ASM9, mv, access, methodName, methodDesc);
		
		// Reserved for every method, matched or not, through the LocalVariablesSorter base, so the
		// slot does not clash with the method's own locals.
		this.tracedLocal = super.newLocal(Type.BOOLEAN_TYPE);
		this.startLabel = new Label();
		this.ownerName = ownerName;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		isConnect = false;
		// For example connect with ()V sets isConnect, but a connect overload that takes arguments
		// matches nothing and is left uninstrumented.
		if (methodName.equals("connect") && methodDesc.equals(NO_ARG_VOID_DESC)) {
			isConnect = true;
		} else if (methodName.equals("getOutputStream") && methodDesc.equals(GET_OUTPUT_STREAM_DESC)) {
			isStream = true;
		} else if (methodName.equals("getInputStream") && methodDesc.equals(GET_INPUT_STREAM_DESC)) {
			isStream = true;
		} else if (methodName.equals("getErrorStream") && methodDesc.equals(GET_ERROR_STREAM_DESC)) {
			isErrorStream = true;
		} else if (methodName.equals("execute")) {
			if (methodDesc.equals(EXECUTE_HOST_CONTEXT_DESC) || methodDesc.equals(EXECUTE_HOST_DESC)) {
				isApacheRequest = true;
			} else if (methodDesc.equals(EXECUTE_URI_CONTEXT_DESC)) {
				isUriRequest = true;
			}
		} else if (methodName.equals("executeMethod") && methodDesc.equals(EXECUTE_METHOD_DESC)) {
			isCommonMethod = true;
		}
		AgentLogger.info(" [HTTP Connection MethodAdviceAdapter] : {} \t {} \t {}", ownerName, methodName, methodDesc);
	}

	@Override
	public void visitCode() {
		try {
			// For non-constructor methods, AdviceAdapter's visitCode emits the onMethodEnter code,
			// so startLabel lands after the begin call and the handler covers only the original
			// body.
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch (HttpAdviceException e) {
		}
	}

	@Override
	protected void onMethodEnter() {
		try {
			if (isConnect) {
				// The local starts at false and is then overwritten by the begin call's result,
				// which decides whether any end call runs.
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, tracedLocal);
				// Slot 0 is the receiver of the instrumented instance method.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpUrlConnMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(ISTORE, tracedLocal);
			} else if (isStream) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, tracedLocal);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpStreamMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
						false);
				mv.visitVarInsn(ISTORE, tracedLocal);
			}else if (isErrorStream) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, tracedLocal);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpOtherMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
						false);
				mv.visitVarInsn(ISTORE, tracedLocal);
			} else if (isApacheRequest) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, tracedLocal);
				// Slots 1 and 2 are the HttpHost and HttpRequest arguments of execute; the
				// HttpContext in slot 3, when present, is not passed.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheHttpRequestMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(ISTORE, tracedLocal);
			} else if (isUriRequest) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, tracedLocal);
				// Slot 1 is the HttpUriRequest argument.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheHttpUriMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(ISTORE, tracedLocal);
			} else if (isCommonMethod) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, tracedLocal);
				// Slot 1 is the HttpMethod argument of executeMethod.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCommonHttpMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(ISTORE, tracedLocal);
			}
		} catch (HttpAdviceException e) {
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		// ATHROW exits are skipped because an explicit throw in the body also lands in the
		// catch-all handler, which emits the end call; emitting it here too would run it twice.
		if ((opcode != Opcodes.ATHROW))
			emitAdviceEnd(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			Label endFinally = new Label();
			// A null catch type catches every throwable from startLabel up to the handler; on
			// entry the stack holds only that throwable, which ATHROW rethrows after the end call.
			mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			emitAdviceEnd(Opcodes.ATHROW);
			mv.visitInsn(Opcodes.ATHROW);
			// maxStack is raised by 4 to leave room for the operands that the injected calls push
			// on top of the method's own stack.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (HttpAdviceException e) {
		}
	}

	/**
	 * Loads the saved local and jumps with IFEQ to nextLabel when the begin call returned false,
	 * so no end call runs. With ATHROW, the throwable is duplicated and passed to
	 * recordSQLException first, so the original stays for the rethrow; the opcode is passed as the
	 * last int argument of each end call.
	 */
	private final void emitAdviceEnd(int opcode) {

		if (isConnect) {
			Label nextLabel = new Label();
			mv.visitVarInsn(ILOAD, tracedLocal);
			mv.visitJumpInsn(IFEQ, nextLabel);
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpUrlConnMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			mv.visitLabel(nextLabel);
		} else if(isStream) {
			Label nextLabel = new Label();
			mv.visitVarInsn(ILOAD, tracedLocal);
			mv.visitJumpInsn(IFEQ, nextLabel);
			String endMethod = "adviceEnd";
			String endDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V";
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}
			// Only getInputStream uses inputStreamEnd and passes the receiver; getOutputStream
			// calls adviceEnd with strings and opcode only, so ALOAD 0 must stay inside this if to
			// match the chosen descriptor.
			if(methodName.equals("getInputStream")) {
				endMethod = "inputStreamEnd";
				endDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V";
				mv.visitVarInsn(Opcodes.ALOAD, 0);
			}
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", endMethod, endDesc, false);
			mv.visitLabel(nextLabel);
		} else if(isErrorStream) {
			Label nextLabel = new Label();
			mv.visitVarInsn(ILOAD, tracedLocal);
			mv.visitJumpInsn(IFEQ, nextLabel);
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}
			// No receiver is pushed, matching adviceEnd's descriptor, which takes strings and the
			// opcode only.
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			mv.visitLabel(nextLabel);
		}
		else if (isApacheRequest || isUriRequest) {
			Label nextLabel = new Label();
			mv.visitVarInsn(ILOAD, tracedLocal);
			mv.visitJumpInsn(IFEQ, nextLabel);
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}
			// DUP copies the top of stack for apacheHttpMethodEnd: on a normal return that is the
			// CloseableHttpResponse, on the handler path the throwable; the original stays for
			// ARETURN or ATHROW.
			mv.visitInsn(Opcodes.DUP);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheHttpMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			mv.visitLabel(nextLabel);
		} else if(isCommonMethod) {
			Label nextLabel = new Label();
			mv.visitVarInsn(ILOAD, tracedLocal);
			mv.visitJumpInsn(IFEQ, nextLabel);
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}
			// The HttpMethod argument in slot 1 is passed again, so the end call sees the same
			// object as the begin call.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCommonHttpMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			mv.visitLabel(nextLabel);
		}
	}

}
