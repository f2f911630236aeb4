package com.eg.agent.trace.utils;

/**
 * The encoding of the RUM integration cookie; the same function as SessionEncoder.encode.
 */
public final class TraceHashUtils
{
	private TraceHashUtils()
	{
	}

	public static String hash(String data)
	{
		return SessionEncoder.encode(data);
	}
}
