package com.eg.jtm.sampling;

/**
 * Represents the configuration used by sampling.
 * 
 */

public class SamplingSettings
{
	/**
	 * Sampling interval in milliseconds.
	 */
	
	private long samplingIntervalMillis = 200;

	/**
	 * Stack trace depth.
	 */
	
	private int stackTraceDepth;

	/**
	 * Max. number of samples to capture for an instrumented request.
	 */
	
	private int maxSamples;

	/**
	 * Max. number of concurrent requests.
	 */
	
	private int maxConcurrentRequests;

	/**
	 * Singleton
	 */
	
	private static SamplingSettings instance = null;

	/**
	 * The reset methods restore these defaults. samplingIntervalMillis is initialised to the same
	 * 200 separately.
	 */
	private static final long DEFAULT_SAMPLING_INTERVAL = 200;

	private static final int DEFAULT_STACK_TRACE_DEPTH = 512;

	private static final int DEFAULT_MAX_SAMPLES = 100;

	private static final int DEFAULT_MAX_CONCURRENT_REQUESTS = 10;

	/**
	 * One shared instance serves all recorders. SampleRecorder copies maxSamples when each
	 * recorder is created.
	 */
	private SamplingSettings()
	{
		super();

		stackTraceDepth = DEFAULT_STACK_TRACE_DEPTH;

		maxSamples = DEFAULT_MAX_SAMPLES;

		maxConcurrentRequests = DEFAULT_MAX_CONCURRENT_REQUESTS;
	}

	/**
	 * Get the unique instance.
	 */
	
	public static SamplingSettings getInstance()
	{
		// The single shared settings object is created lazily on first use.
		if( instance == null )
		{
			synchronized(SamplingSettings.class)
			{
				if( instance == null )
				{
					instance = new SamplingSettings();
				}
			}
		}

		return instance;
	}

	/**
	 * Set sampling interval.
	 * 
	 * @param samplingIntervalMillis                         Sampling interval
	 */
	
	final void setSamplingInterval(long samplingIntervalMillis)
	{
		// Setters store any value as given. Range checks happen in SamplingController: max samples
		// must be 0 or more, and the other settings must be more than 0.
		try
		{		
			this.samplingIntervalMillis = samplingIntervalMillis;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	/**
	 * Set max. concurrent requests.
	 * 
	 * @param maxConcurrentRequests                         Max. concurrent requests
	 */
	
	final void setMaxConcurrentRequests(int maxConcurrentRequests)
	{
		try
		{
			this.maxConcurrentRequests = maxConcurrentRequests;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	/**
	 * Set max. samples.
	 * 
	 * @param maxSamples                         Max. samples
	 */
	
	final void setMaxSamples(int maxSamples)
	{
		try
		{		
			this.maxSamples = maxSamples;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	/**
	 * Set stack trace depth.
	 * 
	 * @param stackTraceDepth                         Stack trace depth
	 */
	
	final void setStackTraceDepth(int stackTraceDepth)
	{
		try
		{		
			this.stackTraceDepth = stackTraceDepth;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	final void resetSamplingInterval()
	{
		try
		{
			this.samplingIntervalMillis = DEFAULT_SAMPLING_INTERVAL;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	final void resetStackTraceDepth()
	{
		try
		{
			this.stackTraceDepth = DEFAULT_STACK_TRACE_DEPTH;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	/**
	 * Resets run when the property is present but invalid, not when it is missing.
	 */
	final void resetMaxSamples()
	{
		try
		{
			this.maxSamples = DEFAULT_MAX_SAMPLES;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	final void resetMaxConcurrentRequests()
	{
		try
		{
			this.maxConcurrentRequests = DEFAULT_MAX_CONCURRENT_REQUESTS;
		}
		catch(ConfigException cex)
		{
	
		}
	}

	/**
	 * Get the sampling interval.
	 */
	
	public long getSamplingInterval()
	{
		return this.samplingIntervalMillis;
	}

	/**
	 * Get the stack trace depth.
	 */
	
	public int getStackTraceDepth()
	{
		return this.stackTraceDepth;
	}

	/**
	 * Get the max. samples to capture per request.
	 */
	
	public int getMaxSamples()
	{
		return this.maxSamples;
	}

	/**
	 * Get the max. concurrent requests to consider while diagnosis session is active.
	 */
	
	public int getMaxConcurrentRequests()
	{
		return this.maxConcurrentRequests;
	}
}
