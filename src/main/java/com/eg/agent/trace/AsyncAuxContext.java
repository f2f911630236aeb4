package com.eg.agent.trace;

/**
 * Stored as the request attribute "eG$auxContext" when a request is dispatched through
 * AsyncContext.dispatch; the dispatched request (TraceUtils.getRequestDetails) is then traced as
 * a child of the dispatching one.
 */
public class AsyncAuxContext
{
	private final String threadGuid;
	private final String guid;
	private final String nodeOrder;
	private final String matchPattern;
	private final boolean keyTransaction;

	/**
	 * @param threadGuid     the GUID of the dispatching request
	 * @param guid           its transaction id (the part of the GUID before "#~#")
	 * @param nodeOrder      the node order given to the dispatched request
	 * @param matchPattern   the URL pattern of the dispatching request
	 * @param keyTransaction whether the dispatching request is a key transaction
	 */
	public AsyncAuxContext(String threadGuid, String guid, String nodeOrder, String matchPattern, boolean keyTransaction)
	{
		this.threadGuid = threadGuid;
		this.guid = guid;
		this.nodeOrder = nodeOrder;
		this.matchPattern = matchPattern;
		this.keyTransaction = keyTransaction;
	}

	public String getThreadGuid()
	{
		return threadGuid;
	}

	public String getGuid()
	{
		return guid;
	}

	public String getNodeOrder()
	{
		return nodeOrder;
	}

	public String getMatchPattern()
	{
		return matchPattern;
	}

	public boolean isKeyTransaction()
	{
		return keyTransaction;
	}
}
