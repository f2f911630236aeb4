package com.eg.jtm.sampling;

import com.eg.btm.Log;

/**
 * Implemenation of listener interface.
 * 
 */

public class LoggingListener implements ExpiryListener
{
	/*
	 * Default Name.
	 */
	
	private static final String DEFAULT_NAME = "[Listener-Diagnostic]";
	
	/**
	 * Name of the listener.
	 */
	
	private String name;

	/**
	 * Stop sampling module when removed ?
	 */
	
	private boolean stopOnRemove;

	/**
	 * Constructor.
	 * 
	 * @param name         Name
	 */
	
	public LoggingListener(String name, boolean stopOnRemove)
	{
		super();

		if( name == null )
		{
			this.name = DEFAULT_NAME;
		}
		else
		{
			// The name is wrapped in brackets for log output. A null name uses DEFAULT_NAME.
			this.name = "[" + name + "]";
		}	
		
		this.stopOnRemove = stopOnRemove;
	}

	/**
	 * Log when a key is added.
	 * 
	 * @param key             key
	 * @param val             vallue
	 */
	
	public void logKeyAdded(String key, String val)
	{

		try
		{
			Log.agentLogger.info("{} Key Added : {} - {}",this.name,key,val);
		}
		catch(ListenerEventException lex)
		{

		}
		
	}

	/**
	 * Log when a key is removed.
	 * 
	 * @param key             key
	 * @param val             value
	 */
	
	public void logKeyRemoved(String key, String val)
	{
		Log.agentLogger.info("{} Key Removed : {} - {}",this.name,key,val);
		
		if( this.stopOnRemove )
		{
			// With stopOnRemove set, every expiry stops the whole sampling controller, not just
			// this cache.
			SamplingController.getInstance().stop();
		}
	}

	public void onExpire(Object key, Object val)
	{
		try
		{
			// Keys and values must be Strings. The cast throws ClassCastException otherwise, and
			// the ListenerEventException handler does not catch it.
			logKeyRemoved((String) key, (String) val);
		}
		catch(ListenerEventException lex)
		{
			
		}
	}

	public void onPut(Object key, Object val)
	{
		try
		{
			logKeyAdded((String) key, (String) val);
		}
		catch(ListenerEventException lex)
		{
			
		}
	}

}
