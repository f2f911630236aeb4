/*
 * Decides which methods of a visited class get an async adapter, for the one kind of asynchronous
 * work fixed at construction. SelectiveAdviceVisitor calls advise for each method and keeps the
 * original visitor when null comes back. Only instance methods are ever advised, and a kind not
 * among the four constants advises nothing.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.AsyncContextAdapter;
import com.eg.agent.adapter.RunnableCallableMethodAdapter;
import com.eg.agent.adapter.ThreadPoolExecutorAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Asynchronous work, by kind: 1 Runnable.run, 2 Callable.call, 4 the executors' task submission
 * (the task is wrapped), 5 AsyncContext.dispatch and complete.
 */
public class AsyncFactory extends SelectiveFactory {

	public static final int RUNNABLE = 1;
	public static final int CALLABLE = 2;
	public static final int EXECUTOR = 4;
	public static final int ASYNC_CONTEXT = 5;

	private final int kind;

	public AsyncFactory(final int kind) {
		this.kind = kind;
	}

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		boolean instance = (access & Opcodes.ACC_STATIC) == 0;
		// && binds tighter than ||, so either full name-and-descriptor test qualifies on its own;
		// call may return any type because only its empty argument list is checked.
		if (kind == RUNNABLE && name.equals("run") && desc.equals("()V")
				|| kind == CALLABLE && name.equals("call") && desc.startsWith("()")) {
			return instance ? new RunnableCallableMethodAdapter(access, mv, name, desc, owner, 0, false) : null;
		}
		if (kind == EXECUTOR && instance) {
			// Both task types have submit and schedule, but execute and the fixed-rate forms match
			// only with a Runnable first argument.
			boolean submit = name.equals("submit") || name.equals("schedule");
			if (desc.startsWith("(Ljava/lang/Runnable;") && (submit || name.equals("execute")
					|| name.equals("scheduleAtFixedRate") || name.equals("scheduleWithFixedDelay"))) {
				return new ThreadPoolExecutorAdviceAdapter(access, mv, name, desc, owner, 0, 0);
			}
			if (desc.startsWith("(Ljava/util/concurrent/Callable;") && submit) {
				return new ThreadPoolExecutorAdviceAdapter(access, mv, name, desc, owner, 0, 1);
			}
		}
		if (kind == ASYNC_CONTEXT && instance) {
			// Every dispatch overload matches, whatever its descriptor.
			if (name.startsWith("dispatch")) {
				return new AsyncContextAdapter(access, mv, name, desc, owner, 0, true);
			}
			if (name.equals("complete") && desc.equals("()V")) {
				return new AsyncContextAdapter(access, mv, name, desc, owner, 0, false);
			}
		}
		return null;
	}
}
