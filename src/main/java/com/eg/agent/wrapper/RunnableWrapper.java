package com.eg.agent.wrapper;

import com.eg.agent.trace.TraceWrapper;

import java.util.Map;

/**
 * Runnable handed to an executor in place of the application's one. It only delegates: the
 * transformer instruments its run() like any Runnable, which starts the child transaction.
 */
public class RunnableWrapper implements Runnable, TraceWrapper
{
	private final Runnable target;
	private final String parentTxnId;
	private final String nodeOrder;
	private final String pattern;
	private final boolean keyTransaction;
	private final Map<String, String> requestDetails;
	private final String sourceName;
	private volatile boolean tracked = false;

	public RunnableWrapper(Runnable target, String parentTxnId, String nodeOrder, String pattern, boolean keyTransaction,
			Map<String, String> requestDetails, String sourceName)
	{
		this.target = target;
		this.parentTxnId = parentTxnId;
		this.nodeOrder = nodeOrder;
		this.pattern = pattern;
		this.keyTransaction = keyTransaction;
		this.requestDetails = requestDetails;
		this.sourceName = sourceName;
	}

	public void run()
	{
		try
		{
			target.run();
		}
		finally
		{
			tracked = true;
		}
	}

	/**
	 * @return the suffix appended to the descriptor of the THREAD_INIT node of the parent
	 */
	public String getSourceName()
	{
		return sourceName;
	}

	public boolean isAlreadyTracked()
	{
		return tracked;
	}

	public String getClassName()
	{
		return parentTxnId;
	}

	public String getMethodName()
	{
		return nodeOrder;
	}

	public String getPattern()
	{
		return pattern;
	}

	public boolean isKeyTransaction()
	{
		return keyTransaction;
	}

	public Map<String, String> getRequestDetails()
	{
		return requestDetails;
	}
}
