package com.eg.agent.trace.utils;

import com.eg.agent.trace.AsyncAuxContext;
import com.eg.agent.trace.TraceWrapper;
import com.eg.agent.wrapper.CallableWrapper;
import com.eg.agent.wrapper.RunnableWrapper;
import com.eg.btm.Log;
import com.eg.btm.MethodEventProcessor;
import com.eg.btm.MethodInfo;
import com.eg.btm.MonitorContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Carries a traced request over to the threads it starts, the tasks it hands to executors and
 * the requests it dispatches asynchronously. Each child gets the next node order of the parent
 * (TraceUtils.updateNodeOrder), so its GUID is "&lt;parent transaction id&gt;#~#&lt;node order&gt;",
 * and the parent's THREAD_INIT node carries "#~#&lt;node order&gt;" at the end of its descriptor.
 */
public final class AsyncWrappers
{
	private static final String GUID_SEPARATOR = "#~#";

	/** request details copied from the parent request into a child thread's transaction */
	private static final String[] INHERITED_DETAILS = { "requestID", "RequestURI", "CONTEXT", "remoteHost", "QUERYSTRING",
			"SESSIONID", "REFERER", "DEVICE", "OS", "BROWSER", "UTC" };

	private AsyncWrappers()
	{
	}

	private static String transactionId(String guid)
	{
		int idx = guid.lastIndexOf(GUID_SEPARATOR);
		return idx < 0 ? guid : guid.substring(0, idx);
	}

	private static String pattern(MonitorContext ctx)
	{
		MethodInfo root = ctx.getMethodInfo();
		return root == null ? null : root.getUrlPatternsMatched();
	}

	/**
	 * @return true when the thread was already registered as a child of the current request
	 *         (a Thread subclass whose start() calls super.start())
	 */
	public static boolean isAlreadyWrapped(Thread thread, String sourceName, String sourceMethod, long threadId, String guid)
	{
		MonitorContext ctx = MethodEventProcessor.getRequestInfo();
		return ctx != null && ctx.getGuid().equals(guid) && ctx.getParentThreadDetails(threadId) != null;
	}

	/**
	 * Registers the thread being started as a child of the request.
	 *
	 * @return the suffix for the descriptor of the THREAD_INIT node
	 */
	public static String buildThreadDetails(MonitorContext ctx, String guid, String sourceMethod, long threadId)
	{
		String nodeOrder = TraceUtils.updateNodeOrder(ctx, "Thread_" + sourceMethod);
		ctx.addChildThread(threadId, new String[] { guid, transactionId(guid) + GUID_SEPARATOR + nodeOrder });
		return GUID_SEPARATOR + nodeOrder;
	}

	public static Runnable wrapRunnable(MonitorContext ctx, Runnable target, String executorMethod)
	{
		if (target == null || target instanceof TraceWrapper)
			return target;
		String nodeOrder = TraceUtils.updateNodeOrder(ctx, "Thread_" + target.getClass().getName());
		Log.logger.trace("Runnable {} handed to {} as node {} of {}", target.getClass().getName(), executorMethod, nodeOrder,
				ctx.getGuid());
		return new RunnableWrapper(target, transactionId(ctx.getGuid()), nodeOrder, pattern(ctx), ctx.isKeyTransaction(),
				inheritedDetails(ctx), GUID_SEPARATOR + nodeOrder);
	}

	public static Callable wrapCallable(MonitorContext ctx, Callable target, String executorMethod)
	{
		if (target == null || target instanceof TraceWrapper)
			return target;
		String nodeOrder = TraceUtils.updateNodeOrder(ctx, "Thread_" + target.getClass().getName());
		Log.logger.trace("Callable {} handed to {} as node {} of {}", target.getClass().getName(), executorMethod, nodeOrder,
				ctx.getGuid());
		return new CallableWrapper(target, transactionId(ctx.getGuid()), nodeOrder, pattern(ctx), ctx.isKeyTransaction(),
				inheritedDetails(ctx), GUID_SEPARATOR + nodeOrder);
	}

	/**
	 * Stores an AsyncAuxContext as request attribute "eG$auxContext" of the request of the
	 * AsyncContext being dispatched.
	 *
	 * @return the suffix for the descriptor of the THREAD_INIT node
	 */
	public static String getAsyncString(MonitorContext ctx, Object asyncContext)
	{
		String nodeOrder = TraceUtils.updateNodeOrder(ctx, "Async_Dispatch");
		AsyncAuxContext aux = new AsyncAuxContext(ctx.getGuid(), transactionId(ctx.getGuid()), nodeOrder, pattern(ctx),
				ctx.isKeyTransaction());
		try {
			Method m = asyncContext.getClass().getMethod("getRequest");
			m.setAccessible(true);
			Object request = m.invoke(asyncContext, TraceUtils.NO_ARGS);
			m = request.getClass().getMethod("setAttribute", String.class, Object.class);
			m.setAccessible(true);
			m.invoke(request, "eG$auxContext", aux);
		} catch (Exception e) {
			Log.logger.warn("[AsyncWrappers] Unable to pass the request details to the dispatched request {} ", e);
		}
		return GUID_SEPARATOR + nodeOrder;
	}

	/**
	 * Copies the request details of the parent request, kept by the wrapper, into the details of
	 * the child transaction.
	 */
	public static void addThreadDetails(Map<String, String> details, TraceWrapper wrapper)
	{
		Map<String, String> inherited = wrapper.getRequestDetails();
		if (inherited == null)
			return;
		for (Map.Entry<String, String> entry : inherited.entrySet()) {
			if (!details.containsKey(entry.getKey()))
				details.put(entry.getKey(), entry.getValue());
		}
	}

	private static Map<String, String> inheritedDetails(MonitorContext ctx)
	{
		HashMap<String, String> details = new HashMap<String, String>();
		MethodInfo root = ctx.getMethodInfo();
		Map properties = root == null ? null : root.getProperties();
		for (String key : INHERITED_DETAILS) {
			Object value = properties == null ? null : properties.get(key);
			details.put(key, value == null ? "-" : value.toString());
		}
		details.put("Thread_GUID", ctx.getGuid());
		return details;
	}
}
