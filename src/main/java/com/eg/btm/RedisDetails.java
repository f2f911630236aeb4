package com.eg.btm;

/**
 * A Redis command sent on a connection of the current request, kept until the reply is read.
 */
public class RedisDetails
{
	private final String host;
	private final String port;
	private final String db;
	private final String command;

	public RedisDetails(String host, String port, String db, String command)
	{
		this.host = host;
		this.port = port;
		this.db = db;
		this.command = command;
	}

	public String getHost()
	{
		return host;
	}

	public String getPort()
	{
		return port;
	}

	public String getDb()
	{
		return db;
	}

	public String getCommand()
	{
		return command;
	}
}
