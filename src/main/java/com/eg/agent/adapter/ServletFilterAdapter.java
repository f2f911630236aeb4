/*
 * Instruments servlet-filter methods: doFilter calls are reported to RootTracer as top-level
 * component calls, init completions are reported, and every other method is traced as a plain
 * method when the instrumentation level is 1 at rewrite time. Entry advice stores a boolean begin
 * result in a local, and the exit code checks that local before emitting the end call. visitCode
 * marks the body start after the entry advice, and visitMaxs wraps the body in a catch-all handler
 * that runs the same exit code with ATHROW and rethrows, so explicit throws are left to that
 * handler.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.btm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ServletFilterAdapter extends AdviceAdapter {


	private String methodName;
	private String owner;
	private String descriptor;
	private boolean isDoFilter;
	private boolean isInit;
	/**
	 * Never reassigned in this class, so every begin and end call receives this initial value.
	 */
	private String filterName = "";
	private int flagLocal;
		
	public ServletFilterAdapter(final int access, final MethodVisitor mv, final String name, final String desc, final String owner, final int jdbcProviderPointcuts) {
		super(589824, mv, access, name, desc);
		this.flagLocal = newLocal(Type.BOOLEAN_TYPE);
		this.owner = owner;
		this.methodName = name;
		this.descriptor = desc;
			
		// Selection uses the name only, so any overload of doFilter or init matches.
		if(methodName.equals("doFilter"))
			isDoFilter = true;
		else if (methodName.equals("init"))
			isInit = true;
		else
			isDoFilter = false;
		
		Log.logger.info(" [ServletFilter MethodAdviceAdapter]  : {} \t : {} \t : {} ", owner, name, desc);

	}
	
	Label startLabel = new Label();
	
	@Override
    public void visitCode() {
		try {
		    super.visitCode();
		    mv.visitLabel(this.startLabel);
		} catch (FilterAdviceFailureException e) {}
	}

	@Override
	protected void onMethodEnter() {
		
		if (this.isDoFilter==true) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, this.flagLocal);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slots 1 and 2 are the method's first two arguments, and the "FILTER" literal is
			// passed as the last argument of the begin call.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);
			mv.visitLdcInsn(this.filterName);
			mv.visitLdcInsn("FILTER");
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, this.flagLocal);
		} else if(this.isInit==false && PropsManager.getInstrumentationLevel().getLevel() == 1) {
			// Other methods are traced as POJO methods at level 1
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, this.flagLocal);
			
			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, this.flagLocal);
		}
	}
	
	@Override
	protected void onMethodExit(final int opcode) {
		if(opcode != ATHROW) {
			emitExitTrace(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		try {
			final Label handler = new Label();
		    // The handler is appended after the last original instruction, so its null-typed range
		    // covers the whole body from startLabel and catches every Throwable; the extra four
		    // stack slots are for the pushed advice arguments.
		    mv.visitTryCatchBlock(this.startLabel, handler, handler, null);
		    mv.visitLabel(handler);
		    emitExitTrace(ATHROW);
		    mv.visitInsn(ATHROW);
		    mv.visitMaxs(maxStack+4, maxLocals);
	    } catch (FilterAdviceFailureException e) {}
	}
	
	private final void emitExitTrace(final int opcode) {
		// The doFilter end call receives this, the first two arguments and the opcode. On the
		// throw path, a duplicate of the thrown object goes first to recordEntryPointException,
		// leaving the original for the rethrow.
		if(this.isDoFilter==true) {
		    final Label l0 = new Label();
		    mv.visitVarInsn(ILOAD, this.flagLocal);
		    mv.visitJumpInsn(IFEQ, l0);

		    if(opcode == ATHROW) {
		    	mv.visitInsn(DUP);
		    	mv.visitLdcInsn(this.owner);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.descriptor);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);				
		    }
			
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);
			mv.visitLdcInsn(this.filterName);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodEnd","(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			mv.visitLabel(l0);
		}
		else if(this.isInit==true) {
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);

			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "initMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
		} else if(PropsManager.getInstrumentationLevel().getLevel() == 1) {
			// Other methods are traced as POJO methods at level 1
		    final Label l0 = new Label();
		    mv.visitVarInsn(ILOAD, this.flagLocal);
		    mv.visitJumpInsn(IFEQ, l0);

		    if(opcode == ATHROW) {
		    	mv.visitInsn(DUP);
		    	mv.visitLdcInsn(this.owner);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.descriptor);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);				
		    }

			mv.visitLdcInsn(this.owner);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.descriptor);
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
			mv.visitLabel(l0);
		}
	}
	
}
