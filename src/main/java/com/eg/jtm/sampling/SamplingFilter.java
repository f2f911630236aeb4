package com.eg.jtm.sampling;

import com.eg.btm.Log;

/**
 * Represents a sampling filter.
 *
 */

public class SamplingFilter
{

	/**
	 * Pattern.
	 */
	
	private String pattern;

	/**
	 * URL.
	 */
	
	private String url;

	/**
	 * In-memory cache.
	 */
	
	private ExpiringHashMap<String, String> cache = null;

	/**
	 * Listener
	 */
	
	private LoggingListener listener = null;

	/*
	 * Is pattern enabled ?
	 */
	
	private boolean patternEnabled = false;

	/*
	 * Is url enabled ?
	 */
	
	private boolean urlEnabled = false;

	/*
	 * Are both pattern and url enabled ?
	 */
	
	private boolean bothEnabled = false;
	
	/**
	 * Log Prefix.
	 */
	
	private static final String LOG_PREFIX = "[Diagnostic Sampling] ";

	/**
	 * Constructor.
	 * 
	 * @param pattern                     pattern
	 * @param expiryMillis                Amount of time to expire entries
	 */
	
	public SamplingFilter(String pattern, long expiryMillis)
	{
		super();

		// SamplingMode.Diagnostic is part of the listener's name
		
		this.listener = new LoggingListener("Sampling Mode(" + SamplingMode.Diagnostic + ") Listener", true);

		// The cache holds one entry, which acts as the session timer. When it expires, the
		// listener stops the controller.
		this.cache = new ExpiringHashMap<String, String>(expiryMillis, this.listener, "Diagnostic-Sampling-CleanUp");

		this.pattern = pattern;

		this.patternEnabled = true;

		// In pattern-only mode the pattern is stored as its own value, because LoggingListener
		// casts both key and value to String.
		this.cache.put(this.pattern, this.pattern);
	}

	/**
	 * Constructor.
	 * 
	 * @param pattern                     pattern
	 * @param url                         url
	 * @param expiryMillis                Amount of time to expire entries
	 */
	
	public SamplingFilter(String pattern, String url, long expiryMillis)
	{
		super();

		// SamplingMode.Diagnostic is part of the listener's name
		
		this.listener = new LoggingListener("Sampling Mode(" + SamplingMode.Diagnostic + ") Listener", true);

		this.cache = new ExpiringHashMap<String, String>(expiryMillis, this.listener, "Diagnostic-Sampling-CleanUp");

		this.pattern = pattern;

		this.url = url;

		this.patternEnabled = true;

		this.urlEnabled = true;

		// bothEnabled is checked first in isSamplingEnabled, so both the pattern and the URL must
		// match.
		this.bothEnabled = true;

		this.cache.put(this.pattern, this.url);
	}

	/**
	 * Get pattern.
	 */
	
	public String getPattern()
	{
		return this.pattern;
	}

	/**
	 * Get URL.
	 */
	
	public String getUrl()
	{
		return this.url;
	}

	/**
	 * Returns whether the pattern matches.
	 * 
	 * @param pattern      pattern status
	 */
	
	private final boolean matchesPattern(String pattern)
	{
		try
		{
			// The match is exact apart from case. A null argument gives false.
			if( this.pattern.equalsIgnoreCase(pattern) )
			{
				return true;
			}

			return false;
		}
		catch(SamplingException sex)
		{
			return false;
		}
	}

	/**
	 * Returns whether the URL matches.
	 * 
	 * @param url     URL status.
	 */
	
	private final boolean matchesUrl(String url)
	{
		try
		{
			// The URL must match exactly apart from case. A null argument gives false.
			if( this.url.equalsIgnoreCase(url) )
			{
				return true;
			}

			return false;
		}
		catch(SamplingException sex)
		{
			return false;
		}
	}

	/**
	 * Returns whether sampling is enabled.
	 * 
	 * @param pattern            pattern
	 * @param url                URL
	 */
	
	final boolean isSamplingEnabled(String pattern, String url)
	{
		try
		{
			boolean status = false;

			if( this.bothEnabled )
			{
				status = matchesPattern(pattern) && matchesUrl(url);
			}
			else if( this.patternEnabled )
			{
				status = matchesPattern(pattern);
			}
			else if( this.urlEnabled )
			{
				status = matchesUrl(url);
			}

			Log.agentLogger.info("{}- isSamplingEnabled ? {} for the {} - {}",LOG_PREFIX,status,pattern,url);

			return status;
		}
		catch(SamplingException sex)
		{
			return false;
		}
	}

	/**
	 * Shut down the cache.
	 */
	
	final void shutdown()
	{
		try
		{
			if( this.cache != null )
			{
				// Shutting the cache stops its cleanup, so the pending session expiry never fires
				// and never stops the controller.
				this.cache.shutdown();
			}
		}
		catch(Throwable th)
		{

		}
	}
}
