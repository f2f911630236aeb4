/*
 * Turns a sampling properties set into a diagnostic sampling session and gates which requests get
 * sampled during it. applyConfiguration accepts a set only when its UTC time is newer than the
 * last one accepted, sets the mode, builds a SamplingFilter from the pattern and optional URL, and
 * pushes numeric limits into the SamplingSettings singleton. start then creates the per-pattern
 * rate-limit cache and the sampling thread. isSamplingEligible reads the mode, filter and cache
 * that those two calls set up, so it needs start to have run. stop clears them all and sets the
 * mode back to None.
 */
package com.eg.jtm.sampling;

import com.eg.btm.Log;

import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Sampling system's central controller.
 * 
 */

public class SamplingController
{

	/**
	 * Instance
	 */
	
	private static SamplingController instance;

	/**
	 * Sampling filter i.e. configuration.
	 */
	
	private SamplingFilter pattern = null;

	/*
	 * Sampling thread.
	 */
	
	private SamplingThread thread = null;

	/**
	 * In-memory cache of the url being sampled.
	 */
	
	private ExpiringHashMap<String, String> matchedUrls = null;

	/*
	 * Acceptable per minute samples.
	 */
	
	private int perMinuteSamples = DEFAULT_PER_MINUTE_SAMPLES;

	/**
	 * Cache expiry.
	 */
	
	private long expiryMillis = 60000L / perMinuteSamples;

	/*
	 * Current sampling mode.
	 */
	
	private SamplingMode mode = SamplingMode.None;

	/**
	 * Current UTC time.
	 */
	
	private long utcTime = -1;
	
	/**
	 * Default number of samples per minute.
	 */
	
	private static final int DEFAULT_PER_MINUTE_SAMPLES = 6;	

	/**
	 * Log Prefix.
	 */
	
	private static final String LOG_TAG = "[Sampling Controller]";

	/**
	 * Constructor.
	 */
	
	private SamplingController()
	{
		super();

		// Calendar.getTimeInMillis returns epoch milliseconds whatever the zone, so this baseline
		// is the creation time; any configured UTC time not later than it is rejected.
		this.utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
	}

	/**
	 * Get the instance.
	 */
	
	public static SamplingController getInstance()
	{
		// The instance is created lazily on the first call, and the class lock makes concurrent
		// first callers share one instance.
		if( instance == null )
		{
			synchronized(SamplingController.class)
			{
				if( instance == null )
				{
					instance = new SamplingController();
				}
			}
		}

		return instance;
	}

	/**
	 * Is sampling enabled ?
	 */
	
	public boolean isEnabled()
	{
		boolean status = false;

		if( this.mode != SamplingMode.None )
		{
			status = true;
		}

		return status;
	}

	/**
	 * Get the mode.
	 */
	
	public SamplingMode getMode()
	{
		return this.mode;
	}

	private final boolean updateUtcTime(String utcTime)
	{
		boolean status = false;
		
		try
		{
			if( utcTime != null )
			{
				long utcTimeMillis = Long.parseLong(utcTime);
				
				// Equal values fail, so once a time is accepted it becomes the new floor and the
				// same properties set cannot be applied twice; a missing or unparsable value also
				// returns false.
				if( (utcTimeMillis > 0) && ( (utcTimeMillis - this.utcTime) > 0 ) ) 
				{
					this.utcTime = utcTimeMillis;
					
					status = true;
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return status; 
	}
	
	/**
	 * Configures sampling module, based on the config options specified in the agent guid properties file.  
	 * 
	 * @param factory      sampling properties
	 */
	
	public boolean applyConfiguration(Properties factory)
	{
		if( ( factory != null ) && (!factory.isEmpty()) )
		{
			String currentUtcTime = factory.getProperty("Sampling.UTC_Time");
			
			boolean utcTimeStatus = updateUtcTime(currentUtcTime);

			// A stale or missing time returns here before anything changes, so the current mode,
			// filter and settings stay as they were.
			if( !utcTimeStatus )
			{
				Log.agentLogger.warn("{} UTC time - {} from common guid props file is not recent. Stopping sampling activity !!!",LOG_TAG,currentUtcTime);
				
				return false;
			}			
			
			Log.agentLogger.info("{} Applying sampling configuration(s) {} from common guid props file ",LOG_TAG,factory);
			
			// Diagnosis Mode ????

			enableDiagnosticMode(factory.getProperty("Sampling.Enable_Diagnostic_Session"));

			// URL & Pattern

			String url = factory.getProperty("Sampling.URL");

			boolean isURlValid = false;

			// The URL counts only alongside a valid pattern; a URL with no pattern leaves the mode
			// string null, and initSampling treats that as a stop.
			if( (url != null) && (url.length() > 0) && !url.equalsIgnoreCase("none") )
			{
				isURlValid = true;
			}

			String pattern = factory.getProperty("Sampling.Business_Transaction");

			boolean isPatternValid = false;

			if( (pattern != null) && (pattern.length() > 0) )
			{
				isPatternValid = true;
			}

			String tDmode = null;

			if( isURlValid && isPatternValid )
			{
				tDmode = "URL:PATTERN";
			}
			else if( isPatternValid )
			{
				tDmode = "PATTERN";
			}		

			// initDiagnosticSampling ....

			String diagnosisDuration = factory.getProperty("Sampling.Diagnosis_Session_Duration");

			String perMinuteSamples = factory.getProperty("Sampling.Max_Parallel_Collections_within_a_Minute");

			// A true result means no usable pattern was given, and the controller is left in None
			// with no filter.
			boolean stopSampling = initSampling(tDmode, url, pattern, diagnosisDuration, perMinuteSamples);
			
			if( stopSampling )
			{
				this.mode = SamplingMode.None;

				this.pattern = null;
				
				Log.agentLogger.warn("{} Exiting due to invalid sampling configuration (either URL {} / Pattern {})",LOG_TAG,url,pattern);

				return false;	
			}

			// Modify settings ...

			SamplingSettings settings = SamplingSettings.getInstance();

			// Max.Samples
			
			applyMaxSamples(factory.getProperty("Sampling.Max_Samples"),settings);
			
			// Sampling Interval
			
			applySamplingInterval(factory.getProperty("Sampling.Sampling_Interval"),settings);
			
			// Stack Trace Depth
			
			applyStackTraceDepth(factory.getProperty("Sampling.Stack_Trace_Depth"),settings);

			// Max. Concurrent Requests

			applyMaxConcurrentRequests(factory.getProperty("Sampling.Max_Concurrent_Requests"),settings);
			
			// Each apply call changes a setting only when its property is present and non-empty,
			// so absent keys keep the previous values.
			return true;
		}
		else
		{
			Log.agentLogger.warn("{} sampling configuration(s) {} is empty (or) null",LOG_TAG,factory);
			
			this.mode = SamplingMode.None;

			this.pattern = null;
			
			return false;
		}
	}

	/**
	 * Enable Diagnostic Mode.
	 * 
	 * @param val            Value of the flag as string.
	 */
	
	private final void enableDiagnosticMode(String val)
	{
		 if( (val != null) && (val.length() > 0) )
		 {
		    // Any value other than "true" leaves the mode untouched, so this call can turn
		    // diagnostic mode on but never off.
		    if( val.equalsIgnoreCase("true") )
		    {
		    	this.mode = SamplingMode.Diagnostic;
		    }
		 }	
	}

	private final int parseDiagnosisDuration(String val)
	{
		int tempDiagnosisDuration = -1;
		
		// The duration is in minutes; a missing, unparsable, zero or negative value falls back to
		// 15.
		int propDiagnosisDuration = 15;
		
		if( (val != null) && (val.length() > 0) )
		{
			try
			{
				tempDiagnosisDuration = Integer.parseInt(val);
				if(tempDiagnosisDuration > 0)
				{
					propDiagnosisDuration = tempDiagnosisDuration;
				}
			}
			catch(Exception ex)
			{
				Log.agentLogger.warn("{} - property {} is not valid , considering default value ",LOG_TAG,"Sampling.diagnosis_session_duration");
			}
		}	
		
		return propDiagnosisDuration;
	}
	
	private final int parsePerMinuteSamples(String val)
	{
		int tempSamplingRate = -1;
		
		int propSamplingRate = DEFAULT_PER_MINUTE_SAMPLES;
		
		if( (val != null) && (val.length() > 0) )
		{
			try
			{
				tempSamplingRate = Integer.parseInt(val);
				
				if(tempSamplingRate > 0)
				{
					propSamplingRate = tempSamplingRate;
				}
			}
			catch(Exception ex)
			{
				Log.agentLogger.warn("{} - property {} is not valid , considering default value ",LOG_TAG,"Sampling.max_parallel_collections_within_a_minute");
			}
		}	
		
		return propSamplingRate;
	}
	
	/**
	 * Initialize Diagnostic Sampling based on the configuration.
	 * 
	 * @param type                   Type
	 * @param url                    URL
	 * @param pattern                Pattern
	 * @param diagnosisDurationProp  Diagnosis Duration
	 * @param samplingRateProp       Sampling Rate
	 */
	private final boolean initSampling(String type, String url, String pattern, String diagnosisDurationProp, String samplingRateProp)
	{
		try
		{
			boolean stopSampling = false;
			
			if( type == null )
			{
				// A null type means neither "URL:PATTERN" nor "PATTERN" was chosen, and true tells
				// the caller to stop.
				return true;
			}
			
			boolean onlyPattern = false;

			if( type.equals("PATTERN") )
			{
				onlyPattern = true;
			}
			
			int diagnosisDuration = parseDiagnosisDuration(diagnosisDurationProp);

			this.perMinuteSamples = parsePerMinuteSamples(samplingRateProp);

			// The rate-limit window per pattern, using integer division: 6 per minute gives 10000
			// ms, and 7 gives 8571 ms.
			this.expiryMillis = 60000L / this.perMinuteSamples;

			// Converts minutes to milliseconds, so the default 15 minutes gives 900000 ms.
			long diagnosticSamplingPeriod = diagnosisDuration*60*1000L;

			Log.agentLogger.info("{} - perMinuteSamples : {} , expiryMillis: {}, diagnosticSamplingPeriod :{} ",
									LOG_TAG,this.perMinuteSamples,this.expiryMillis,diagnosticSamplingPeriod);
				
			if( onlyPattern )
			{
				// The filter's own cache holds the pattern for the diagnostic period, and its
				// listener stops this controller when that entry expires, which is what ends a
				// session.
				this.pattern = new SamplingFilter(pattern, diagnosticSamplingPeriod);
			}
			else
			{
				this.pattern = new SamplingFilter(pattern, url, diagnosticSamplingPeriod);
			}
			
			return stopSampling;
		}
		catch(ControllerException cex)
		{
			return false;
		}
	}

	private final void applySamplingInterval(String prop, SamplingSettings settings)
	{
		if( (prop != null) && (prop.length() > 0) ) 
		{
			long tempSamplingInterval = -1;
			
			try
			{
				tempSamplingInterval = Long.parseLong(prop);
			}
			catch(Exception ex)
			{

			}

			// A positive value is stored; zero, negative or unparsable input restores the default
			// of 200 ms.
			if( tempSamplingInterval > 0 )
			{
				settings.setSamplingInterval(tempSamplingInterval);
			}
			else
			{
				settings.resetSamplingInterval();
			}
		}
	}
		
	private final void applyStackTraceDepth(String prop, SamplingSettings settings)
	{
		if( (prop != null) && (prop.length() > 0) ) 
		{
			int tempStackTraceDepth = -1;
			
			try
			{
				tempStackTraceDepth = Integer.parseInt(prop);
			}
			catch(Exception ex)
			{

			}

			if( tempStackTraceDepth > 0 )
			{
				settings.setStackTraceDepth(tempStackTraceDepth);
			}
			else
			{
				settings.resetStackTraceDepth();
			}
		}			
	}

	private final void applyMaxSamples(String prop, SamplingSettings settings)
	{
		if( (prop != null) && (prop.length() > 0) ) 
		{
			int tempMaxSamples = -1;
			
			try
			{
				tempMaxSamples = Integer.parseInt(prop);
			}
			catch(Exception ex)
			{

			}

			// Unlike the other limits, zero is accepted here; only negative or unparsable input
			// resets to 100.
			if( tempMaxSamples > -1 )
			{
				settings.setMaxSamples(tempMaxSamples);
			}
			else
			{
				settings.resetMaxSamples();
			}
		}		
	}

	private final void applyMaxConcurrentRequests(String prop, SamplingSettings settings)
	{
		if( (prop != null) && (prop.length() > 0) ) 
		{
			int tempMaxConcurrentRequests = -1;
			
			try
			{
				tempMaxConcurrentRequests = Integer.parseInt(prop);
			}
			catch(Exception ex)
			{

			}

			if( tempMaxConcurrentRequests > 0 )
			{
				settings.setMaxConcurrentRequests(tempMaxConcurrentRequests);
			}
			else
			{
				settings.resetMaxConcurrentRequests();
			}
		}		
	}
	
	/**
	 * Start the sampling process.
	 */
	
	public void start()
	{
		// Both a non-None mode and a filter are required, so calling start after a rejected
		// configuration only runs stop.
		if( (this.mode == SamplingMode.None) || (this.pattern == null) )
		{
			stop();
		}
		else
		{
			if( this.pattern != null )
			{
				Log.agentLogger.info("{} Sampling Process Begins for the Pattern {} !!!",LOG_TAG,this.pattern.getPattern());
				
				Log.agentLogger.info("{} Expiry time {} ms for URL Eligiblity Validator",LOG_TAG,this.expiryMillis);

				// With this constructor the cleanup interval is a quarter of the expiry, so with
				// 10000 ms stale entries are checked every 2500 ms.
				this.matchedUrls = new ExpiringHashMap<String, String>(this.expiryMillis, new LoggingListener("URL Eligiblity Listener", false), "URLCache Cleanup");

				this.thread = new SamplingThread(SampleQueue.getInstance());

				this.thread.start();

				Log.agentLogger.info("{} Sampling thread started for the Pattern {} !!!",LOG_TAG,this.pattern.getPattern());
			}
		}
	}

	/**
	 * Stop the sampling process.
	 */
	
	public void stop()
	{
		// The mode goes to None first, so isSamplingEligible starts returning false before the
		// caches and thread are torn down. Each later step catches its own failure so the
		// remaining steps still run.
		this.mode = SamplingMode.None;
		
		try
		{
			if( this.matchedUrls != null )
			{
				this.matchedUrls.shutdown();
			}			
		}
		catch(Throwable th)
		{

		}
		this.matchedUrls = null;
		
		if( this.pattern != null )
		{
			try
			{
				this.pattern.shutdown();
			}
			catch(Throwable th)
			{
	
			}
		}
		this.pattern = null;

		// Queued samplers are discarded so none are left waiting for a stopped thread.
		SampleQueue.getInstance().clear();
		
		if( this.thread != null )
		{
			try
			{
				this.thread.stopSampling();
				this.thread.interrupt();
				
				this.thread = null;
			}
			catch(Throwable th)
			{
	
			}
		}
		
		Log.agentLogger.info("{} Shutting down Diagnostic Sampling Activity.!!!",LOG_TAG);
	}

	/**
	 * Is sampling eligible for the specified pattern and url ?
	 * 
	 * @param pattern       pattern
	 * @param url           Url
	 */
	
	public boolean isSamplingEligible(String pattern, String url)
	{
		try
		{
			boolean status = false;
			boolean isMatched = false;
			
			if( this.mode.isActive() )
			{
				if( this.mode.equals(SamplingMode.Diagnostic) )
				{
					if( this.pattern != null )
					{
						isMatched = this.pattern.isSamplingEnabled(pattern, url);
						
						if( isMatched )
						{
							// The cache is keyed by pattern, not URL, so it acts as a rate limit.
							// With 6 per minute, the first matching request marks the pattern for
							// about 10000 ms, and matches in that window return false. Once the
							// cleanup thread purges the entry, the next match is eligible again,
							// which can take up to a cleanup interval longer.
							if( this.matchedUrls.containsKey(pattern) )
							{
								status = false;
							}
							else
							{
								this.matchedUrls.put(pattern, url);
									
								status = true;
							}
						}
					}
				}
			}

			Log.agentLogger.info("{} - isMatch ? {} & isElgible for Sampling ? {} for the Pattern - {} & URL - {}",LOG_TAG,isMatched,status,pattern,url);

			return status;
		}
		catch(ControllerException cex)
		{
			return false;
		}
	}
}
