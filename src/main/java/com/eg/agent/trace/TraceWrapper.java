package com.eg.agent.trace;

import java.util.Map;

/**
 * A Runnable or Callable handed to an executor during a traced request. The pool thread that
 * runs it starts a "Thread" transaction of its own, tagged as a child of the request
 * (MethodEventProcessor.startTrackedEvent).
 */
public interface TraceWrapper
{
	/**
	 * @return true once the wrapped task has run (a periodic task is traced on its first run only)
	 */
	boolean isAlreadyTracked();

	/**
	 * @return the transaction id of the parent request (the part of its GUID before "#~#")
	 */
	String getClassName();

	/**
	 * @return the node order given to the child transaction (the part of its GUID after "#~#")
	 */
	String getMethodName();

	/**
	 * @return the URL pattern of the parent request
	 */
	String getPattern();

	boolean isKeyTransaction();

	/**
	 * @return the request details of the parent request copied for the child
	 */
	Map<String, String> getRequestDetails();
}
