/*
 * Keeps the engine's configuration as static state. The Properties map props is filled from
 * defaults and from config.props, autodiscovery.props and btmOther.props under propsDir, then
 * updated from positional lists or maps sent by the agent. Update helpers store an incoming string
 * only when it differs from the stored one, and the caller then parses it into a typed static
 * field that other classes read through getters. reloadAllProps re-derives every typed field from
 * props and ends with applyProps. Per-pattern thresholds from threshold.props go into two maps
 * read by getThreshold. Set propsDir and run initFilePaths before loading or writing files.
 */
package com.eg.btm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.eg.jtm.discovery.DiscoveryHelper;

public class PropsManager
{
	
	
	public static final String SEPARATOR=" @ ";


	/**
	 * Default cap of 10 for the per-test-period slow, error, healthy and stalled URL counts.
	 * getDefaultProperties also writes it, as text, for those keys and for
	 * MAX_EXCEPTION_TRACE_LINE_COUNT.
	 */
	private static final int DEFAULT_LIMIT =10;
	
	/**
	 * Per-test-period caps. Each update method parses with Integer.parseInt and falls back to 10
	 * on a NumberFormatException, which includes a null input; negative numbers are stored as
	 * given.
	 */
	private static int maxSlowUrls=DEFAULT_LIMIT;
	private static int maxErrorUrls =DEFAULT_LIMIT;
	private static int maxHealthyUrls =DEFAULT_LIMIT;
	private static int maxStalledUrls=DEFAULT_LIMIT;

	/**
	 * Cut-offs in milliseconds, as logged by their update methods; unparsable text resets them to
	 * 250 and 50.
	 */
	private static double methodCutOff=250.0;
	private static double sqlCutOff=50.0;

	private static boolean healthyUrlTrace=false;

	/**
	 * Directory prefix for every props file. Each path is propsDir, File.separatorChar and a file
	 * name, so it must be assigned before initFilePaths or any load method runs.
	 */
	public static String propsDir="";
	



	/**
	 * Replaced by applyProps from REQUEST_INVOKE_COUNT and read through getRequestInvokeCount.
	 */
	private static long requestInvokeCount=100;

	/**
	 * Holds "NONE" until a GUID is validated. ensureJvmGuid treats null or "none" in any case as
	 * missing and then generates a DISCOVER_ME_ value.
	 */
	private static String componentGuid="NONE";
	/**
	 * Null until applyProps runs, which sets REMOTE_HEADER_ADDRESS when it is non-empty and
	 * "X-Forwarded-For" otherwise.
	 */
	private static String remoteHeaderAddress=null;
	
	public static int sqlErrorTraceLimit=-1;
	public static int sqlTraceLimit=-1;
	
	public static InetAddress localAddress;
	public static boolean sqlCutOffEnabled=false;
	public static boolean sqlCallCounted=false;
	public static boolean callGraphEnabled=false;
	public static boolean btmMonitored=false;
	
	
	/**
	 * Volatile, so a value set through setRequestFullConfigs on one thread is seen by readers of
	 * isRequestFullConfigs on others.
	 */
	private static volatile boolean requestFullConfigs=true;
	/**
	 * Slow threshold in milliseconds. recalcTracePeriod adds it to the trace timeout and also uses
	 * it as the first value of the default StallInfo.
	 */
	private static double slowUrlThreshold=4000.0;

	/**
	 * Measure period in milliseconds, derived from the agent's value in seconds; zero until
	 * updateMeasurePeriod first succeeds.
	 */
	private static long measurePeriod;

	/**
	 * Ten times the measure period, recomputed only in push mode. For a 300 second period it is
	 * 300000 × 10 = 3000000 milliseconds.
	 */
	private static long switchoverCutOff;

	
	/**
	 * Raw Vector of comma-separated tokens that URLs are screened for. updateExcludedChars clears
	 * and refills this same instance, and getExcludedChars hands out the live object.
	 */
	private static Vector excludedChars=new Vector();
	
	/**
	 * Only its length is read here: 12 categories, of which the last three are counted only when
	 * the agent reports CPU tracking.
	 */
	private static final String urlCategories[]= {"ALL_URLS","SLOW_URLS","ERROR_URLS","STALLED_URLS","SQL","FIRST_ALL","FIRST_SLOW","FIRST_ERROR","FIRST_STALLED"
		,"CPU_TIME","BLOCK_TIME","WAIT_TIME"};
	
	// The last three categories (CPU, blocked and waited time) are counted only for agents of version 6.3 or higher.
	private static int urlCategoryCount=urlCategories.length-3;


	/**
	 * Central configuration store keyed by the property-name constants below. The update*Prop
	 * helpers compare against it, and reloadAllProps feeds its values to every update method.
	 */
	private static final Properties props = new Properties();
	/**
	 * Values received through updateFromMap or generated by ensureJvmGuid. loadConfigProps applies
	 * them over config.props when disk write is enabled, so they outlive a reload of that file.
	 */
	private static final Properties onMemoryProps=new Properties();
	/**
	 * The static initializer calls disableBtm, so after class loading this is false despite the
	 * initializer here.
	 */
	private static boolean btmEnabled=true;
	private static int threadCount=3;
	
	/**
	 * Read by applyProps from the LazyTimePeriod system property or, failing that, from props; 180
	 * is used when both are blank or unparsable.
	 */
	private static int lazyTimePeriod=180;
	
	private static long maxPojoTraceCount=1000;
	/**
	 * Trace timeout in milliseconds. updatePojoTraceTime converts the agent's seconds, so the
	 * default "10" becomes 10000.
	 */
	private  static long traceTimeoutMs =1000;
	/**
	 * Starts equal to the timeout. recalcTracePeriod replaces it with timeout plus slow threshold,
	 * for example 10000 + 4000 = 14000 milliseconds.
	 */
	private  static long tracePeriod=traceTimeoutMs ;
	private static long maxSqlTraceCount=500;
	private static long sqlCallCountLimit=100000;
	private static long maxSqlErrorTraceCount=10;
	private static int maxExceptionTraceLines = 10;
	
	private static int maxMongoQueryLength=1024;
	
	/**
	 * Exception capture limits in three tiers: stack trace, FQEN and plain trace. The second and
	 * third are stored net of the tiers before them, so with 5, 100 and 1000 received the fields
	 * hold 5, 95 and 900.
	 */
	private static long exceptionStackTraceLimit=5;

	private static long exceptionFqenLimit=100;
	private static long exceptionTraceCount=1000;
	
	public static final String STALLED_THRESHOLD_PERIOD="STALLED_THRESHOLD_PERIOD";

	/**
	 * Stall threshold in milliseconds, also the second value of the default StallInfo.
	 */
	private static long stalledThresholdTime=60000;
	private static int monitoringMode=1; 		 
	/**
	 * Keys into props. updateFromAgentProps stores received values under these names, so each must
	 * match the property name used in the props files.
	 */
	private static final String MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT="MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT";
	private static final String MAX_EXCE_FQEN_CAPTURE_LIMIT="MAX_EXCE_FQEN_CAPTURE_LIMIT";
	private static final String MAX_EXCE_TRACE_COUNT_LIMIT="MAX_EXCE_TRACE_COUNT_LIMIT";
	private static final String MAX_POJO_CALL_TRACE_COUNT="MAX_POJO_CALL_TRACE_COUNT";
	private static final String MAX_POJO_CALL_TRACE_TIME="MAX_POJO_CALL_TRACE_TIME";
	private static final String MAX_SQL_QUERY_COUNT="MAX_SQL_QUERY_COUNT";
	private static final String MAX_SQL_ERROR_QUERY_COUNT="MAX_SQL_ERROR_QUERY_COUNT";
	private static final String MAX_SQL_CALL_COUNT_LIMIT="MAX_SQL_CALL_COUNT_LIMIT";

	private static final String Chars_TO_Exclude= "Chars_TO_Exclude";
	
	private static final String IGNORE_EXCEPTIONS="IGNORE_EXCEPTIONS";
	private static final String INCLUDE_EXCEPTIONS="INCLUDE_EXCEPTIONS";
	private static final String MAX_EXCEPTION_TRACE_LINE_COUNT="MAX_EXCEPTION_TRACE_LINE_COUNT";

	private static final String	MAX_POINTCUT_LIMIT="MAX_POINTCUT_LIMIT";
	private static final String RECURSION_TRACE_LIMIT="RECURSION_TRACE_LIMIT";

	private static final String SHOW_CALLGRAPH_IN_LOG="SHOW_CALLGRAPH_IN_LOG";

	private static final String MAX_MONGODB_QUERY_LENGTH="MAX_MONGODB_QUERY_LENGTH";
	
	/**
	 * Keys filled from fixed positions of the agent's list in updateFromAgentProps and given
	 * defaults in getDefaultProperties.
	 */
	private static final  String Monitoring_Mode="Monitoring_Mode";
    private static final  String Max_URL_Segments="Max_URL_Segments";
	private static final  String Excluded_Patterns="Excluded_Patterns";
	private static final  String Manual_Excluded_Patterns="Manual_Excluded_Patterns";
	private static final  String Slow_URL_Threshold="Slow_URL_Threshold";
	private static final  String Stalled_URL_Threshold="Stalled_URL_Threshold";
	private static final  String Method_Exec_CutOff="Method_Exec_CutOff";
	private static final  String SQL_Exec_CutOff="SQL_Exec_CutOff";
	private static final  String Max_Slow_URLs_Per_Test_Period="Max_Slow_URLs_Per_Test_Period";
	private static final  String Max_Error_URLs_Per_Test_Period="Max_Error_URLs_Per_Test_Period";
	private static final  String Max_Healthy_URLs_Per_Test_Period="Max_Healthy_URLs_Per_Test_Period";
	private static final  String Max_Stalled_URLs_Per_Test_Period="Max_Stalled_URLs_Per_Test_Period";
	private static final  String Healthy_URL_Trace="Healthy_URL_Trace";
	private static final  String egMeasPeriod="egMeasPeriod";
	private static final  String URL_Patterns="URL_Patterns";
	
	private static final  String REQUEST_INVOKE_COUNT="REQUEST_INVOKE_COUNT";
	
	private static final String REMOTE_HEADER_ADDRESS="REMOTE_HEADER_ADDRESS";
	
	/**
	 * fetch the Max.automatic URL Grouping Limit from the agent
	 */
	private static final String MAX_AUTO_GROUPED_URLS="MAX_AUTO_GROUPED_URLS";

	/**
	 * fetch the Max.manual URL Grouping Limit from the agent
	 */
	private static final String MAX_MANUAL_GROUPED_URLS="MAX_MANUAL_GROUPED_URLS";
	/**
	 * Fallback for both grouping limits when the received value is zero, negative or unparsable.
	 */
	private static final int DEFAULT_GROUPED_URLS=50;
	private static int maxAutoGroupedUrls=DEFAULT_GROUPED_URLS;
	private static int maxManualGroupedUrls=DEFAULT_GROUPED_URLS;
	
	private static final String HTTP_STATUS_CODE="HTTP_STATUS_CODE";
	private static final String HTTP_COOKIES="HTTP_COOKIES";	
	private static final String HTTP_HEADERS="HTTP_HEADERS";	
    
	/**
	 * Set with Boolean.parseBoolean, so only "true" in any case enables them, and null disables
	 * them.
	 */
	private static boolean httpStatusCodeTracking=false;
	private static boolean httpHeadersTracking=false;
	private static boolean httpCookiesTracking=false;
	private static final String  ERROR_STATUS_CODE_RANGE="ERROR_STATUS_CODE_RANGE";
	/**
	 * Trimmed, de-duplicated exception names. Lookups are exact, case-sensitive List.contains
	 * calls, and the update methods clear and refill these same instances.
	 */
	private static ArrayList ignoredExceptions=new ArrayList();
	private static ArrayList includedExceptions=new ArrayList();
	
	/**
	 * updatePointcutLimit accepts only values above 100; lower values are logged and the current
	 * limit is kept.
	 */
	private static int pointcutLimit=1000;  // Limit for pointcut matching.
	
	private static int recursionTraceLimit=1000; // Variable used to limit the recursion trace.
	
	private static boolean callGraphInLog=false;
	
	private static final String TRACK_CPU_TIME="TRACK_CPU_TIME";
	private static final String TRACK_BLOCKED_WAITED_TIME="TRACK_BLOCKED_WAITED_TIME";
	
	/**
	 * Set true by updateFromAgentProps once element 26 of the agent list is anything but "-".
	 */
	private static boolean agentVersion63=false;
	
	/**
	 * Comma-separated glob list used as the default for both the auto and manual excluded-pattern
	 * keys.
	 */
	private static final String defaultExcludedPatterns="*.ttf,*.otf,*.woff,*.woff2,*.eot,*.cff,*.afm,*.lwfn,*.ffil,*.fon,*.pfm,*.pfb,*.std,*.pro,*.xsf,*.jpg,*.jpeg,*.jpe,*.jif,*.jfif,*.jfi,*.jp2,*.j2k,*.jpf,*.jpx,*.jpm,*.jxr,*.hdp,*.wdp,*.mj2,*.webp,*.gif,*.png,*.apng,*.mng,*.tiff,*.tif,*.xbm,*.bmp,*.dib,*.svg,*.svgz,*.mpg,*.mpeg,*.mpeg2,*.avi,*.wmv,*.mov,*.rm,*.ram,*.swf,*.flv,*.ogg,*.webm,*.mp4,*.ts,*.mid,*.midi,*.rm,*.ram,*.wma,*.aac,*.wav,*.ogg,*.mp3,*.mp4,*.css,*.js,*.ico,*.cur,/nimbus*";

	/**
	 * All null until initFilePaths builds them from propsDir.
	 */
	private static File btmLoggingFile = null;
	private static File btmOtherFile = null;
	private static File configFile = null;
	private static File customFile = null;
	
	private static File thresholdFile = null;
	private static File autodiscoveryFile = null;
	private static String btmLoggingPath=null;
	private static String btmOtherPath=null;
	private static String configPath=null;
	private static String customPath=null;
	private static String thresholdPath=null;
	private static String autodiscoveryPath =null;
	private static String excludePath =null;
	private static File excludeFile = null;
	
	/**
	 * Pattern maps, cleared when manual patterns are turned off or set to "none". The static
	 * initializer replaces them with fresh instances.
	 */
	public static ConcurrentHashMap<String,String> urlPatterns = new ConcurrentHashMap<String,String>();

	public static ConcurrentHashMap<String,String> manualUrlPatterns = new ConcurrentHashMap<String,String>();
	
	public static Vector pendingSlowUrls=new Vector();

	public static Vector pendingStalledUrls=new Vector();
	
	/**
	 * Maps pattern name to StallInfo, filled by parseThresholds. Entries are only added or
	 * overwritten, apart from the clear in the static initializer. getThreshold picks the map by
	 * whether the transaction is a key one.
	 */
	private static final ConcurrentHashMap<String, StallInfo> autoThresholds=new ConcurrentHashMap<String, StallInfo>();

	private static final ConcurrentHashMap<String, StallInfo> manualThresholds=new ConcurrentHashMap<String, StallInfo>();

	/**
	 * Fallback StallInfo for patterns with no entry. recalcTracePeriod rebuilds it whenever the
	 * slow or stalled threshold changes, so all lookups share one instance at a time.
	 */
	private static StallInfo defaultThreshold=new StallInfo(slowUrlThreshold , stalledThresholdTime);
	
	/**
	 * Chooses between scheduling snapshots here and handing the measure period to OffloadConfig;
	 * loadAllProps sets it from PUSH_TO_AGENT_MODE.
	 */
	private static boolean pushToAgentMode=true;
	
	private static InstrumentationLevel instrumentationLevel;
	
	private static final String INSTRUMENTATION_LEVEL="INSTRUMENTATION_LEVEL";

	
	/**
	 * Private, so the class is used only through its static members.
	 */
	private PropsManager()
	{}
	
	/**
	 * Runs once when the class loads, after the field initializers above, so its values are the
	 * ones in force; many repeat those initializers. It calls disableBtm, which prints a
	 * timestamped line to standard output and leaves BTM disabled until setBtmEnabled or enableBtm
	 * is called. It also creates new pattern maps and vectors, empties both threshold maps and
	 * starts at instrumentation level THREE.
	 */
	static 
	{
		
		monitoringMode=1;
		maxSlowUrls=10;
		maxErrorUrls=10;
		maxHealthyUrls=10;
		maxStalledUrls=10;
		methodCutOff=250;
		healthyUrlTrace=false;
		sqlCutOff=50;
		monitoringMode=1;
		maxSlowUrls=10;
		maxErrorUrls=10;
		maxHealthyUrls=10;
		methodCutOff=250;
		healthyUrlTrace=false;
		sqlCutOff=50;
		slowUrlThreshold=4000.0;
		maxPojoTraceCount=1000;
		traceTimeoutMs =1000;
		tracePeriod=traceTimeoutMs;
		maxSqlTraceCount=500;
		maxSqlErrorTraceCount=10;
		maxExceptionTraceLines = 10;
		maxMongoQueryLength=1024;
		exceptionStackTraceLimit=5;
		exceptionFqenLimit=100;
		exceptionTraceCount=1000;
		stalledThresholdTime=60000;
		maxAutoGroupedUrls=DEFAULT_GROUPED_URLS;
		maxManualGroupedUrls=DEFAULT_GROUPED_URLS;
		httpStatusCodeTracking=false;
		httpHeadersTracking=false;
		httpCookiesTracking=false;
		ignoredExceptions=new ArrayList();
		includedExceptions=new ArrayList();
		pointcutLimit=1000;
		recursionTraceLimit=1000;
		agentVersion63=false;
		callGraphInLog=false;
		disableBtm();
		excludePath = null;
		excludeFile = null;
		urlPatterns =  new ConcurrentHashMap<String, String>();
		manualUrlPatterns =  new ConcurrentHashMap<String, String>();
		pendingSlowUrls=new Vector();
		pendingStalledUrls=new Vector();
		autoThresholds.clear();
		manualThresholds.clear();
		pushToAgentMode=true;
		instrumentationLevel=InstrumentationLevel.THREE;
	}
	
	/**
	 * Resets props to the defaults from getDefaultProperties plus "None" placeholders for
	 * COMPONENT_GUID and NODE_ID, discarding anything loaded earlier. The TimeZoneTracker created
	 * here is not kept, so only what its constructor does matters.
	 */
	static void loadDefaults()
	{
		props.clear();
		props.putAll(getDefaultProperties());	
		props.put("COMPONENT_GUID","None");
		props.put("NODE_ID", "None");
		new TimeZoneTracker();
	}


    /**
     * Loads config.props, then autodiscovery.props, then btmOther.props on top, so keys in
     * btmOther.props win over config.props. The first two handle their own I/O errors, so only a
     * failure reading btmOther.props reaches the handlers below; that leaves allFine false and the
     * push mode untouched.
     */
    static void loadAllProps(boolean push)
    {
    	boolean allFine=false;
    	try
    	{
			loadConfigProps();

	    	loadAutodiscoveryProps();


			// btmOtherPath comes from initFilePaths, which must have run first.
			props.load(new BufferedInputStream(new FileInputStream(btmOtherPath)));
			Log.logger.info("Using the following parameters from file {} ",btmOtherPath);
			allFine=true;

			// CommonGuidConfig is loaded only after btmOther.props was read.
			CommonGuidConfig.getInstance().load();
			Log.logger.trace(props.toString());
    	}
    	catch(FileNotFoundException fe)
    	{
    		Log.logger.warn(" BTM props file not found {} ",fe);
    	}
		catch(IOException e)
    	{
			Log.logger.warn(" IOException while trying to read from BTM props file {} ",e);
    	}	
    	
    	// Both operands are plain booleans, so & gives the same result as &&.
    	if(push & allFine)
    	{
        	// A PUSH_TO_AGENT_MODE of "true" in any case turns pushToAgentMode off; any other
        	// value, or none, turns it on.
        	String isPush = props.getProperty("PUSH_TO_AGENT_MODE");
    		
        	if(isPush!=null && isPush.equalsIgnoreCase("true"))
        		pushToAgentMode=false;
        	else
        		pushToAgentMode=true;
    	}
    	
    }
	/**
	 * Passes each entry of autodiscovery.props to DiscoveryHelper.updateDiscoveryDetails. The path
	 * is built from propsDir directly, not from autodiscoveryPath. Every exception, including a
	 * missing file, is only logged.
	 */
	private static void loadAutodiscoveryProps()
	{
    	String discoveryFile=propsDir + File.separatorChar + "autodiscovery.props";
    	try
    	{
    		Properties discoveryProps=new Properties();
    		discoveryProps.load(new BufferedInputStream(new FileInputStream(discoveryFile)));
    		
    		// An empty file is logged as an error, and nothing is forwarded.
    		if(!discoveryProps.isEmpty())
    		{
    			Enumeration keys = discoveryProps.propertyNames();
    			
    			while(keys.hasMoreElements()) {
    				String key = (String)keys.nextElement();
    				DiscoveryHelper.updateDiscoveryDetails(key, discoveryProps.getProperty(key));
    			}
    		}
    		else
    		{
    			Log.logger.error("{} is empty, checking other possibility for auto discovery.","autodiscovery.props");
    		}
    		return;
    	}
    	catch(Exception e)
    	{
    		Log.logger.warn("discovery file not found {} : {} ",discoveryFile,e);
    	}
		return;
	}

	/**
	 * Loads config.props into the props. A non-empty component GUID system
	 * property takes precedence over the COMPONENT_GUID entry.
	 */
	static void loadConfigProps()
	{
    	// Built from propsDir, so this works before initFilePaths has run.
    	String eg_prop=propsDir + File.separatorChar + "config.props";
    	try
    	{
    		Properties tProps=new Properties();
			tProps.load(new BufferedInputStream(new FileInputStream(eg_prop)));
    		// An empty config.props merges nothing and leaves every derived setting as it was.
    		if(!tProps.isEmpty())
    		{
    			Log.logger.info("Using the following parameters from file {} ",eg_prop);
    			// Merges over the current props, so keys absent from the file keep their earlier
    			// values.
    			props.putAll(tProps);

				// Applied after the file, so values received in memory, such as a generated GUID,
				// override the file copy.
				if (OffloadConfig.isDiskWriteEnabled())
				{
					Log.logger.info("Loading on-memory of config into BTMProps : {} ",onMemoryProps);
					props.putAll(onMemoryProps);
				}

				CommonGuidConfig commonConfig=CommonGuidConfig.getInstance();
    			if(commonConfig.isLoaded())
    				commonConfig.addConfigProperties(props);

    			Log.logger.info(props.toString());
    			OffloadConfig.loadConfiguration();
    			
    			// Runs after the merge, so the COMPONENT_GUID just read is seen; its result only
    			// feeds the debug log.
    			boolean validGuid=validateJvmGuid(eg_prop);
    			Log.logger.debug("Is JVM GUID [{}] valid ? {} ",componentGuid,validGuid);

				JvmMonitorConfig.getInstance().load();
    			
    			// false means disk mode: changes made by the business-test checks are also written
    			// to the config and threshold files.
    			applyBusinessTransTests(false);
    			CommonGuidConfig cgc=CommonGuidConfig.getInstance();
    			Log.logger.info("Common Props file name available: {} file name : {} ",cgc.isLoaded(),cgc.getPropsFilePath());
    			
    		}
    		else
    		{
    			Log.logger.error("{} is empty. Please download new {} file ",eg_prop,"config.props");
    		}
    		
    	}
    	catch(FileNotFoundException fe)
    	{
    		Log.logger.warn("Config file not found {} : {} ",eg_prop,fe.getMessage());
    	}
		catch(IOException e)
    	{
			Log.logger.warn("IOException while trying to read from {} : {} ",eg_prop,e);
    	}	
	}
	

	/**
	 * Sets the two StateFlags from TransactionFlowTest and HttpStatusCodeTest, then reacts to the
	 * BusinessTransTest (auto) and KBusinessTransTest (manual) flags. A disabled test turns BTM
	 * off and drops its threshold entries, both disabled restores the default properties, and
	 * either enabled turns BTM back on. onMemory true keeps every change in props; false also
	 * writes to files through OffloadConfig and removeThresholdsWithPrefix.
	 */
	private static void applyBusinessTransTests(boolean onMemory)
	{
		if(props.containsKey("TransactionFlowTest") && props.getProperty( "TransactionFlowTest").equalsIgnoreCase( "true"))
			StateFlags.setEnabled(true) ;
		else
			StateFlags.setEnabled(false);
		
		// Any value other than "true", in any case, clears the flag, as does a missing key.
		if(props.containsKey("HttpStatusCodeTest") && props.getProperty("HttpStatusCodeTest").equalsIgnoreCase("true"))
			StateFlags.setSuspended(true) ;
		else
			StateFlags.setSuspended(false);

		
		// Both keys must be present; otherwise only the StateFlags above change.
		if(!props.containsKey("KBusinessTransTest") || !props.containsKey("BusinessTransTest"))
		{
			return;
		}

		
		if(props.getProperty("KBusinessTransTest").equalsIgnoreCase("false"))
		{
			urlPatterns.clear();
			setBtmEnabled(false);
			
			// Relies on URL_Patterns being present in props, which the default set supplies.
			if(!((String)props.get("URL_Patterns")).equalsIgnoreCase("none"))
			{
			  props.setProperty( "URL_Patterns", "none");
			  if(!onMemory)
			  {
				  	HashMap override = new HashMap();
		    		override.put("URL_Patterns","none");
				  	
				  	OffloadConfig.updateConfigProps(override);
			  }
			}
			Log.logger.debug(" KBusinessTransTest test is disabled.");
			// The prefix "Thresh4KB>" matches only manual entries. Auto entries start with
			// "Thresh4B>", whose eighth character differs.
			removeThresholdsWithPrefix("Thresh4KB>",onMemory);
		} 
		// Checked independently of the manual test, so with both false, setBtmEnabled(false) runs
		// twice with the same effect.
		if(props.getProperty("BusinessTransTest").equalsIgnoreCase("false"))
		{
			Log.logger.debug(" BusinessTransTest test is disabled.");
			setBtmEnabled(false);
			removeThresholdsWithPrefix("Thresh4B>",onMemory);
		}
		
		// When both tests are disabled, the full default set goes into props in memory mode, or to
		// OffloadConfig.updateConfigProps otherwise.
		if(props.getProperty("BusinessTransTest").equalsIgnoreCase("false")
			&& props.getProperty("KBusinessTransTest").equalsIgnoreCase("false")) {
			
			HashMap<String,String> dprops = getDefaultProperties();
			if(onMemory) {
				props.putAll(dprops);
			}
			else
			{
				OffloadConfig.updateConfigProps(dprops);
			}
		}

		// Checked last, so an enabled test undoes the setBtmEnabled(false) from the other one. For
		// example, BusinessTransTest true with KBusinessTransTest false ends with BTM enabled.
		if(props.getProperty("KBusinessTransTest").equalsIgnoreCase("true") || props.getProperty("BusinessTransTest").equalsIgnoreCase("true")) {
			if(!isBtmEnabled())
			setBtmEnabled(true);
		}
	}
	
	

	/**
	 * Deletes every threshold.props entry whose key starts with the prefix and rewrites the file;
	 * it does nothing in memory mode. It reads from a path built from propsDir but writes to
	 * thresholdFile, so initFilePaths must have set that field.
	 */
	private static void removeThresholdsWithPrefix(String delete, boolean onMemory)
	{
		if(onMemory)
		{
			return;
		}

    	String thresh_file=propsDir + File.separatorChar+"threshold.props";

    	try
    	{
    		Properties tProps=new Properties();
    		tProps.load(new BufferedInputStream(new FileInputStream(thresh_file)));
    		Log.logger.info("Using the following parameters from file {} ",thresh_file);
    		Log.logger.info(tProps.toString());

    		// Iterates over a Hashtable copy of the keys, so removing from tProps during the loop
    		// does not disturb the iteration.
    		for (Object propKeyObj : new Hashtable(tProps).keySet())
    		{
    			String propKey = (String)propKeyObj;
    			if (propKey.startsWith(delete))
    				tProps.remove(propKey);
    		}
    		// store rewrites the whole file with a header ending in the node id. A missing file
    		// makes the load throw first, so nothing is written.
    		tProps.store(new FileOutputStream(thresholdFile) ,"Please, Don't edit below threshold.details for the component : " + OffloadConfig.getNodeId());	
    	}
    	catch(FileNotFoundException fe)
    	{
    		Log.logger.warn("Thresh file not found {} : {}",thresh_file,fe.getMessage());
    	}
		catch(IOException e)
    	{
			Log.logger.warn("IOException while trying to read from {} : {}",thresh_file,e);
    	}	
	}
	
    /**
     * Reloads per-pattern thresholds from threshold.props: auto thresholds from "Thresh4B>" keys
     * when BusinessTransTest is true, and manual ones from "Thresh4KB>" keys when
     * KBusinessTransTest is true. Nothing happens unless both flags exist in props, and a missing
     * or unreadable file is only logged. The maps are merged into, not cleared.
     */
    static void loadThresholdProps()
    {

    	if (!props.containsKey("KBusinessTransTest") || !props.containsKey("BusinessTransTest"))
    		return;
    	
    	String thresh_file=propsDir + File.separatorChar+"threshold.props";
    	try
    	{
    		Properties tProps=new Properties();
    		tProps.load(new BufferedInputStream(new FileInputStream(thresh_file)));
    		Log.logger.info("Using the following parameters from file {}",thresh_file);
    		Log.logger.info(tProps.toString());
    		// Relies on the flag value being a String, as it is when loaded from a file.
    		if(((String)props.get("BusinessTransTest")).equalsIgnoreCase("true"))
    			setAutoThresholds(extractThresholds(tProps, "Thresh4B>"));

    		if(((String)props.get("KBusinessTransTest")).equalsIgnoreCase("true"))
    			setManualThresholds(extractThresholds(tProps, "Thresh4KB>"));
    	}
    	catch(FileNotFoundException fe)
    	{
    		Log.logger.warn("Config file not found {} : {}",thresh_file,fe.getMessage());	
    	}
		catch(IOException e)
    	{
			Log.logger.warn("IOException while trying to read from {} : {}",thresh_file,e);
    	}	
    }
    
	/**
	 * Returns the entries whose key starts with prefix, with the prefix text removed; the props
	 * parameter shadows the static field. replace removes every occurrence, so "Thresh4B>/login"
	 * becomes "/login".
	 */
	private static Hashtable extractThresholds(Properties props,String prefix)
	{
		Iterator keyIterator=props.keySet().iterator();
		Hashtable thresholdHolder = new Hashtable();
		while(keyIterator.hasNext())
		{
			String propName=(String)keyIterator.next();
			String propValue=(String)props.get(propName);
			if(propName.startsWith(prefix))
				thresholdHolder.put(propName.replace(prefix,""), propValue);
		}
		return thresholdHolder;
	}
	
    /**
     * Sets componentGuid from the system property or, when that is blank, from COMPONENT_GUID in
     * props. When neither has text, componentGuid keeps its value and false is returned; eg_props
     * only appears in the warning.
     */
    private static boolean validateJvmGuid(String eg_props)
    {
    	boolean correctGuid=false;
		String guid = System.getProperty("eG_Component_GUID");
		if (guid == null || guid.length() <= 0)
		{
			guid = props.getProperty("COMPONENT_GUID");
		}
		if(guid != null && guid.length()> 0)
		{
			componentGuid = guid;
			Log.logger.info("JVM is assigned with the GUID : {}",componentGuid);
			correctGuid=true;
		} else
		{
			Log.logger.warn("JVM GUID is not available in the {} ",eg_props);
		}
		return correctGuid;
    }
    
    public static boolean isPushToAgentMode()
    {
    	return pushToAgentMode;
    }
    
    static void setPushToAgentMode(boolean push)
    {
    	pushToAgentMode=push;
    }
    
	/**
	 * Turns "method/url" strings into StallInfo entries: the text before the first slash is the
	 * method cut-off and the text after it is the URL cut-off. A value that fails to parse is
	 * logged, and any older entry for that name stays.
	 */
	private static void parseThresholds(Hashtable thresholdHolder,ConcurrentHashMap<String,StallInfo> thresholdSet)
	{
		for (Object thresholdNameObj : thresholdHolder.keySet())
		{
			String thresholdName = (String)thresholdNameObj;
			String thresholds=(String)thresholdHolder.get(thresholdName);
			double methodCutOff=250;
			double urlCutOff=60000;
			
			int position=thresholds.indexOf("/");
			// indexOf returns -1 with no slash and 0 with a leading one; both cases are skipped.
			if(position <= 0)
				continue;
			String methodThreshold=thresholds.substring(0,position);
			String urlThreshold=thresholds.substring(position+1);
			
			// No "Unlimited": both parts are numbers, so "250/4000" gives StallInfo(4000.0,
			// 250.0), with the URL cut-off first.
			if(thresholds.indexOf("Unlimited") == -1)
			{
				try
				{
					methodCutOff=Double.parseDouble(methodThreshold);
					urlCutOff = Double.parseDouble(urlThreshold);
					StallInfo thresholdLimits=new StallInfo(urlCutOff,methodCutOff);
					thresholdSet.put(thresholdName,thresholdLimits);
				}
				catch(Exception e)
				{
					Log.logger.warn("Invalid threshold for the pattern : {} & Value : {} , {} ",thresholdName,methodThreshold,urlThreshold);
				}
			} else if(thresholds.indexOf("Unlimited") == 0)
			{
				try
				{
					// "Unlimited" at the start: the method part must look like "Unlimited#300", so
					// "Unlimited#300/5000" gives StallInfo(true, 5000.0, 300.0). Without a '#'
					// after the first character, the entry is skipped silently.
					int index = methodThreshold.indexOf("#");
					if(index > 0)
					{
						methodCutOff= Double.parseDouble(methodThreshold.substring(index + 1));
						urlCutOff = Double.parseDouble(urlThreshold);
						StallInfo thresholdLimits=new StallInfo(true,urlCutOff,methodCutOff);
						thresholdSet.put(thresholdName,thresholdLimits);
					}
				}
				catch(Exception e)
				{
					Log.logger.warn("Invalid threshold for the pattern : {} & Value : {} , {} ",thresholdName,methodThreshold,urlThreshold);
				}
			}  
			else if(thresholds.indexOf("Unlimited") > 0)
			{
				try
				{
						// "Unlimited" later on: only a URL part exactly equal to "Unlimited"
						// counts, so "250/Unlimited" gives StallInfo(-1.0, 250.0, true). Other
						// placements are ignored.
						String value = urlThreshold;
						if(value!=null && value.equals("Unlimited"))
						{
							Log.logger.info("Threshold configured for the pattern \"{}\" is Unlimited.!!!",thresholdName);
							methodCutOff=Double.parseDouble(methodThreshold);
							StallInfo thresholdLimits=new StallInfo(-1d,methodCutOff,true);
							thresholdSet.put(thresholdName,thresholdLimits);
						}
				}
				catch(Exception e)
				{
					Log.logger.warn("Invalid threshold for the pattern : {} & Value : {} , {} ",thresholdName,methodThreshold,urlThreshold);
				}
			}
		}
	}
	
	/**
	 * Merges into the existing auto map, leaving entries not named in thresholdHolder in place.
	 */
	static void setAutoThresholds(Hashtable thresholdHolder)
	{
		parseThresholds(thresholdHolder, autoThresholds);
		Log.logger.info("Thresholds for Auto Patterns : {} ",autoThresholds);
	}
	
	/**
	 * Same merge for the manual map.
	 */
	static void setManualThresholds(Hashtable thresholdHolder)
	{
		parseThresholds(thresholdHolder, manualThresholds);
		Log.logger.info("Thresholds for Auto Patterns : {} ",manualThresholds);
	}
	
	/**
	 * Applies the positional props list received from the agent. Elements 1, 2 and 21
	 * depend on whether testType is BusinessTransTest; elements from 26 on are sent
	 * only by agents of version 6.3 or higher.
	 */
    static void updateFromAgentProps(ArrayList props, String testType)
    {
    	// Within this method, props names the ArrayList parameter and shadows the static
    	// Properties. The update*Prop helpers still read and write the static map.
    	Log.logger.info("Received props from agent: {} from : {} ", props,testType);
    	// Only the exact string "BusinessTransTest" selects the auto branches; any other test type
    	// takes the manual ones.
    	boolean auto=false;
    	if(testType.equals("BusinessTransTest"))
    	{
    		auto=true;
    	}

    	// Elements 0 to 25 are read by position and must exist. Only the reads of elements 23 and
    	// 24 sit inside try blocks.
    	int len=props.size();
    	
    	int i=0;
    	// Each step stores the string through an update*Prop helper and runs the typed update only
    	// when that helper reports a change, so an unchanged value triggers no side effects.
    	String monitoringMode=(String)props.get(i++);
    	if(updateIntProp(Monitoring_Mode,monitoringMode))
    	{
    		updateMonitoringMode(monitoringMode);
    	}
    	
    	if (auto)
    	{
        	String urlSegments=(String)props.get(i++);
    		if(updateIntProp(Max_URL_Segments,urlSegments))
    			PatternRegistry.setGroupLimit(urlSegments);
    	}
    	else {
	    	String urlPatterns=(String)props.get(i++);
	    	// The stored value keeps only entries with exactly one colon, and isAuto true lets
	    	// "None" pass as is. PatternRegistry still receives the unfiltered string; for
	    	// "A:/a*,b" the stored text is "A:/a*".
	    	if(updatePropIfChanged(URL_Patterns,filterValidPatterns(urlPatterns, true)))
	    		PatternRegistry.updateUrlPatterns(urlPatterns);
			
			// Runs whether or not the stored value changed. "none" in any case disables the
			// registry, and any other non-blank text enables it.
			if(urlPatterns != null && urlPatterns.trim().length() > 0)
			{
				if(urlPatterns.equalsIgnoreCase("none"))
				{
					PatternRegistry.setEnabled(false);
				}
				else
				{
					PatternRegistry.setEnabled(true);	
				}	
			}	
    	}
    	if (auto)
    	{
        	String excludePatterns=(String)props.get(i++);
        	// normalizeList only decides whether the value changed; the registry gets the raw
        	// string.
        	if(updatePropIfChanged(Excluded_Patterns, normalizeList(excludePatterns)))
        		PatternRegistry.setFilterPatterns(excludePatterns);
    	}
    	else {
	    	String manualExcludedPatterns=(String)props.get(i++);
	    	if(updatePropIfChanged(Manual_Excluded_Patterns,normalizeList(manualExcludedPatterns)))
	    		PatternRegistry.setDesignatedFilterPatterns(manualExcludedPatterns);
    	}
    	
    	
    	// Thresholds go through updateDoubleProp, which compares numerically, so "4000" after
    	// "4000.0" counts as unchanged and nothing is recalculated.
    	String slowCutOffTimeStr=(String)props.get(i++);
    	if(updateDoubleProp(Slow_URL_Threshold,slowCutOffTimeStr))
    	{
    		updateSlowUrlThreshold(slowCutOffTimeStr);
    	}

		String stalledCutOffTimeStr=(String)props.get(i++);
		if(updateDoubleProp(Stalled_URL_Threshold,stalledCutOffTimeStr))
		{
			updateStalledThreshold(stalledCutOffTimeStr);
		}

		String methodCutOffStr=(String)props.get(i++);
		if(updateDoubleProp(Method_Exec_CutOff,methodCutOffStr))
		{
			updateMethodCutOff(methodCutOffStr);
		}

		String sqlCutOffStr=(String)props.get(i++);
		if(updateDoubleProp(SQL_Exec_CutOff,sqlCutOffStr))
		{
			updateSqlCutOff(sqlCutOffStr);
		}	
    	
		String maxSlowUrlsStr=(String)props.get(i++);

		if(updateIntProp(Max_Slow_URLs_Per_Test_Period,maxSlowUrlsStr))
		{
			updateMaxSlowUrls(maxSlowUrlsStr);
		}
		
		String maxErrorUrlsStr=(String)props.get(i++);
		
		if(updateIntProp(Max_Error_URLs_Per_Test_Period,maxErrorUrlsStr))
		{
			updateMaxErrorUrls(maxErrorUrlsStr);
		}

		String maxHealthyUrlsStr=(String)props.get(i++);

		if(updateIntProp(Max_Healthy_URLs_Per_Test_Period,maxHealthyUrlsStr))
		{
			updateMaxHealthyUrls(maxHealthyUrlsStr);
		}
		
		String maxStalledUrlsStr=(String)props.get(i++);

		if(updateIntProp(Max_Stalled_URLs_Per_Test_Period,maxStalledUrlsStr))
		{
			updateMaxStalledUrls(maxStalledUrlsStr);
		}

    	
    	String healthyUrlTraceStr=(String)props.get(i++);
    	if(updatePropIfChanged(Healthy_URL_Trace,healthyUrlTraceStr))
    	{
    		updateHealthyUrlTrace(healthyUrlTraceStr);
    	}
    	
		// The agent sends the measure period in seconds; updateMeasurePeriod converts it to
		// milliseconds.
		String measurePeriod=(String)props.get(i++);
		if(updateLongProp(egMeasPeriod,measurePeriod))
		{
			updateMeasurePeriod(measurePeriod);
		}

    	

		String pojoTraceCount=(String)props.get(i++);
		if(updateLongProp(MAX_POJO_CALL_TRACE_COUNT,pojoTraceCount))
		{
			updatePojoTraceCount(pojoTraceCount);
		}

		// Seconds from the agent; updatePojoTraceTime multiplies by 1000.
		String pojoTraceTime=(String)props.get(i++);
		if(updateIntProp(MAX_POJO_CALL_TRACE_TIME,pojoTraceTime))
		{
			updatePojoTraceTime(pojoTraceTime);
		}
		
		String recursiveTrace=(String)props.get(i++);
		if(updateLongProp(RECURSION_TRACE_LIMIT,recursiveTrace))
		{
			updateRecursionTraceLimit(recursiveTrace);
		}
		
		
		String pointCutLimit=(String)props.get(i++);
		if(updateLongProp(MAX_POINTCUT_LIMIT,pointCutLimit))
		{
			updatePointcutLimit(pointCutLimit);
		}

		String exceptionLineCount=(String)props.get(i++);
		if(updateIntProp(MAX_EXCEPTION_TRACE_LINE_COUNT,exceptionLineCount))
		{
			updateMaxExceptionLines(exceptionLineCount);
		}
		
		String includeExceptions=(String)props.get(i++);
		if(updatePropIfChanged(INCLUDE_EXCEPTIONS,includeExceptions))
		{
			updateIncludedExceptions(includeExceptions);
		}

		String ignoredExceptions=(String)props.get(i++);
		if(updatePropIfChanged(IGNORE_EXCEPTIONS,ignoredExceptions))
		{
			updateIgnoredExceptions(ignoredExceptions);
		}
		
		String excluded_chars_Str=(String)props.get(i++);
		if(updatePropIfChanged(Chars_TO_Exclude,excluded_chars_Str))
		{
			updateExcludedChars(excluded_chars_Str);
		}
    	
		// Element 21 is the auto grouping limit for the auto test and the manual limit otherwise.
		if (auto)
		{
	    	String maxAutoGroupedURLs=(String)props.get(i++);
	    	
	    	if(updateIntProp(MAX_AUTO_GROUPED_URLS,maxAutoGroupedURLs))
	    		updateMaxAutoGroupedUrls(maxAutoGroupedURLs);
		}
		else
		{
			String maxManualUrls=(String)props.get(i++);
			
			if(updateIntProp(MAX_MANUAL_GROUPED_URLS,maxManualUrls))
				updateMaxManualGroupedUrls(maxManualUrls);
		}

    	String sqlCountStr=(String)props.get(i++);
    	
    	if(updateIntProp(MAX_SQL_QUERY_COUNT,sqlCountStr))
    		updateSqlTraceCount(sqlCountStr);
    	
		// Failures here, such as a missing element, are only logged, and the tracking flag keeps
		// its previous value.
		try
		{
			String statusCodeTrackingStr=(String)props.get(i++);
			
			if(updatePropIfChanged(HTTP_STATUS_CODE,statusCodeTrackingStr))
				updateHttpStatusCodeTracking(statusCodeTrackingStr);
		}
		catch(Exception e)
		{
			Log.logger.warn("Problem while getting value for {} , Assigning default value of \"false\" ",HTTP_STATUS_CODE);
		}
		
		try
		{
			String httpCoookieTracking=(String)props.get(i++);
			
			if(updatePropIfChanged(HTTP_COOKIES,httpCoookieTracking))
				updateHttpCookiesTracking(httpCoookieTracking);
		}
		catch(Exception e)
		{
			Log.logger.warn("Problem while getting value for {} , Assigning default value of \"false\"",HTTP_COOKIES);
		}
		// Reads element 25 without advancing i; the block below sets i to 26 anyway.
		String httpHeadersTracking=(String)props.get(i);
		
		try
		{	
			if(updatePropIfChanged(HTTP_HEADERS,httpHeadersTracking))
				updateHttpHeadersTracking(httpHeadersTracking);	
		}
		catch(Exception e)
		{
			Log.logger.warn("Problem while getting value for  {} , Assigning default value of \"false\" ",HTTP_HEADERS);
		} 
		
		// More than 26 elements marks the longer list whose extra values start at index 26.
		if(len > 26)
		{
			i=26;
			
			try
			{
				// Anything but "-" here sets agentVersion63, widens urlCategoryCount to all 12
				// categories and pads PatternMeasure's shared list. "-" leaves the count as it
				// was.
				String trackingCPUTime=(String)props.get(i);
				if(!trackingCPUTime.equalsIgnoreCase("-"))
				{
					agentVersion63=true;
					urlCategoryCount=urlCategories.length;
					PatternMeasure.padSharedList();
					Log.logger.info("Nimbus Agent Version is 6.3 or higher !!!.");
				}
				if(updatePropIfChanged(TRACK_CPU_TIME,trackingCPUTime))
					ThreadTimeSampler.setCpuEnabled(trackingCPUTime);
			}
			catch(Exception e)
			{
				Log.logger.warn("Problem while getting value for {} Assigning default value of \"false\" ",TRACK_CPU_TIME);
			}
			i++;
			
			try
			{
				String trackingBlockedAndWaitedTime=(String)props.get(i);
				if(updatePropIfChanged(TRACK_BLOCKED_WAITED_TIME,trackingBlockedAndWaitedTime))
					ThreadTimeSampler.setContentionEnabled(trackingBlockedAndWaitedTime);	
			}
			catch(Exception e)
			{
				Log.logger.warn("Problem while getting value for {} Assigning default value of \"false\" ",TRACK_BLOCKED_WAITED_TIME);
			}	
			i++;
			
			try
			{
				String maxMongoQueryLength=(String)props.get(i);
				
				if(updateIntProp(MAX_MONGODB_QUERY_LENGTH,maxMongoQueryLength))
					updateMaxMongoQueryLength(maxMongoQueryLength);
			}
			catch(Exception e)
			{
				Log.logger.warn("Problem while getting value for {} Assigning default value of \"1024\"",MAX_MONGODB_QUERY_LENGTH);
			}
			i++;

	    	// Elements 29 to 32 are read outside any try, so a list with more than 26 but fewer
	    	// than 33 elements throws here, before the list is cleared.
	    	String sqlErrorCountStr=(String)props.get(i);
	    	
	    	if(updateIntProp(MAX_SQL_ERROR_QUERY_COUNT,sqlErrorCountStr))
	    		updateSqlErrorTraceCount(sqlErrorCountStr);
	    	i++;
	    	
	    	// The stack trace limit is applied before the FQEN limit, and the FQEN limit before
	    	// the trace count, because each later value is stored net of the earlier ones.
	    	String maxExeStackTraceCapture=(String)props.get(i);
	    	if(updateIntProp(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT,maxExeStackTraceCapture))
	    		updateExceptionStackTraceLimit(maxExeStackTraceCapture);
	    	i++;
	    	
	    	String maxExeFQENCapture=(String)props.get(i);
	    	if(updateIntProp(MAX_EXCE_FQEN_CAPTURE_LIMIT,maxExeFQENCapture))
	    		updateExceptionFqenLimit(maxExeFQENCapture);
	    	i++;
	    	
	    	String maxExecTrcCapture=(String)props.get(i);
	    	if(updateIntProp(MAX_EXCE_TRACE_COUNT_LIMIT,maxExecTrcCapture))
	    		updateExceptionTraceCount(maxExecTrcCapture);
	    	i++;
	    	
			try
			{
				// remove takes the node id out of the list, which is cleared at the end anyway.
				String nodeId=(String)props.remove(i);					
				
				if(updatePropIfChanged("NODE_ID",nodeId))
					OffloadConfig.setNodeId(nodeId);
			}
			catch(Exception e)
			{
				Log.logger.warn("Problem while getting value for {}, Assigning default value of \"None\" ","NODE_ID");
			}
			
		}
		
		else
		{
			// With 26 elements or fewer, the count drops back to 9 categories and PatternMeasure
			// trims its shared list.
			Log.logger.info("Nimbus Agent Version is less than 6.3 !!!.");
			urlCategoryCount=urlCategories.length-3;
			PatternMeasure.trimSharedList();
		}
		// Clears the received list, not the static props.
		props.clear();
    }
	
	/**
	 * Re-derives every typed setting from props, calling each update method even when nothing
	 * changed. Thresholds, offload configuration and the GUID are reloaded only when the
	 * backward-compat check is disabled or push mode is off. Manual URL patterns are reapplied
	 * only when KBusinessTransTest is true. applyProps then reads the remaining settings, and the
	 * discovery handlers are refreshed last.
	 */
	static void reloadAllProps()
	{
		if(!BtmServerStarter.isBackwardCompatCheckDisabled() && isPushToAgentMode())
		{
			;
		}
		else
		{
			loadThresholdProps();
		}
		// Missing keys reach the update methods as null; for example, updateMaxSlowUrls(null) hits
		// a NumberFormatException and sets 10.
		updateMonitoringMode(props.getProperty(Monitoring_Mode));
		PatternRegistry.setGroupLimit(props.getProperty(Max_URL_Segments));
		PatternRegistry.setFilterPatterns(props.getProperty(Excluded_Patterns));
		// Slow, then stalled: each successful parse calls recalcTracePeriod, so the second call
		// builds defaultThreshold from both new values.
		updateSlowUrlThreshold(props.getProperty(Slow_URL_Threshold));
		updateStalledThreshold(props.getProperty(Stalled_URL_Threshold));
		updateMethodCutOff(props.getProperty(Method_Exec_CutOff));
		updateSqlCutOff(props.getProperty(SQL_Exec_CutOff));
		updateMaxSlowUrls(props.getProperty(Max_Slow_URLs_Per_Test_Period));
		updateMaxErrorUrls(props.getProperty(Max_Error_URLs_Per_Test_Period));
		updateMaxHealthyUrls(props.getProperty(Max_Healthy_URLs_Per_Test_Period));
		updateMaxStalledUrls(props.getProperty(Max_Stalled_URLs_Per_Test_Period));
		updateHealthyUrlTrace(props.getProperty(Healthy_URL_Trace));
		updateMeasurePeriod(props.getProperty(egMeasPeriod));
		updatePojoTraceCount(props.getProperty(MAX_POJO_CALL_TRACE_COUNT));
		updatePojoTraceTime(props.getProperty(MAX_POJO_CALL_TRACE_TIME));
		updateSqlTraceCount(props.getProperty(MAX_SQL_QUERY_COUNT));
		updateSqlErrorTraceCount(props.getProperty(MAX_SQL_ERROR_QUERY_COUNT));
		updateExcludedChars(props.getProperty(Chars_TO_Exclude));

		updateRecursionTraceLimit(props.getProperty(RECURSION_TRACE_LIMIT));
		updatePointcutLimit(props.getProperty(MAX_POINTCUT_LIMIT));
		updateMaxExceptionLines(props.getProperty(MAX_EXCEPTION_TRACE_LINE_COUNT));
		updateIncludedExceptions(props.getProperty(INCLUDE_EXCEPTIONS));
		updateIgnoredExceptions(props.getProperty(IGNORE_EXCEPTIONS));
		updateMaxAutoGroupedUrls(props.getProperty(MAX_AUTO_GROUPED_URLS));
		if(!BtmServerStarter.isBackwardCompatCheckDisabled() && isPushToAgentMode())
		{
		}
		else
		{	
			OffloadConfig.loadConfiguration();
			validateJvmGuid(propsDir + File.separatorChar + "config.props");
		}
		
		// An absent or non-"true" KBusinessTransTest leaves PatternRegistry's manual patterns as
		// they were.
		if(props.containsKey("KBusinessTransTest") && props.getProperty("KBusinessTransTest").equalsIgnoreCase("true")) {
			applyUrlPatterns(props.getProperty("URL_Patterns"));
		}
		
		updateMaxManualGroupedUrls(props.getProperty(MAX_MANUAL_GROUPED_URLS));
		updateHttpCookiesTracking(props.getProperty(HTTP_COOKIES));
		updateHttpHeadersTracking(props.getProperty(HTTP_HEADERS));
		updateHttpStatusCodeTracking(props.getProperty(HTTP_STATUS_CODE));
		updateMaxMongoQueryLength(props.getProperty(MAX_MONGODB_QUERY_LENGTH));
		ThreadTimeSampler.setCpuEnabled(props.getProperty(TRACK_CPU_TIME));
		ThreadTimeSampler.setContentionEnabled(props.getProperty(TRACK_BLOCKED_WAITED_TIME));
		applyProps();
		DiscoveryHandlerRegistry.getInstance().refresh();
	}

	/**
	 * Passes the raw string to PatternRegistry. "none" in any case also disables the registry and
	 * empties the local urlPatterns map, other text enables it, and null or blank leaves the
	 * enabled state alone.
	 */
	private static void applyUrlPatterns(String urlPatternsStr) {
		PatternRegistry.updateUrlPatterns(urlPatternsStr);
		if(urlPatternsStr != null && urlPatternsStr.trim().length() > 0)
		{
			if(urlPatternsStr.equalsIgnoreCase("none"))
			{
				PatternRegistry.setEnabled(false);
				urlPatterns.clear();
			}
			else
			{
				PatternRegistry.setEnabled(true);	
			}	
		}	
	}
    
    /**
     * Reads the settings that have no slot in the agent's positional list: lazy period,
     * instrumentation level, call-graph logging, SQL call limit, error status ranges, remote
     * header and request invoke count. It then hands the whole props to the pointcut and exception
     * registries. The common GUID configuration is merged into props first, so its values are
     * visible to every step below.
     */
    public static void applyProps()
    {
    	CommonGuidConfig commonConfig=CommonGuidConfig.getInstance();
    	if(commonConfig.isLoaded())
    		commonConfig.addConfigProperties(props);
    	
		// A non-empty system property overrides the props value; text such as "abc", or no value
		// at all, gives 180.
		String lazyTime = System.getProperty("LazyTimePeriod");
		
		Log.logger.info("System property value of LazyTimePeriod :"+lazyTime);
    	
		if(lazyTime == null || lazyTime.length()==0 )
		{
	    	lazyTime =props.getProperty("LazyTimePeriod");	
		}
		if(lazyTime != null && lazyTime.length()> 0)
		{
			try
			{
				lazyTimePeriod=Integer.parseInt(lazyTime);
			}
			catch(Exception e)
			{
				lazyTimePeriod = 180;	
			}
		} else
		{
			lazyTimePeriod =180;
		}
		
		// Instrumentation level: system property first, then the props.
		
		String instrumentationLevelStr = System.getProperty(INSTRUMENTATION_LEVEL);
		
		Log.logger.info("System property value of Instrumentation Level :"+instrumentationLevelStr);
    	
		if(instrumentationLevelStr == null || instrumentationLevelStr.length()==0 )
		{
			instrumentationLevelStr =props.getProperty(INSTRUMENTATION_LEVEL);	
		}
		
		// "1" and "2" select levels ONE and TWO; any other non-empty value, such as "5", falls to
		// THREE.
		if(instrumentationLevelStr != null && instrumentationLevelStr.length()> 0)
		{
			if(instrumentationLevelStr.equalsIgnoreCase("1"))
			{
				instrumentationLevel = InstrumentationLevel.ONE;
			}
			else if(instrumentationLevelStr.equalsIgnoreCase("2"))
			{
				instrumentationLevel = InstrumentationLevel.TWO;
			}
			else
			{
				instrumentationLevel = InstrumentationLevel.THREE;
			}
			Log.logger.info("Assigned Level of Instrumentation :"+instrumentationLevel);
		} 
		else
		{
			//Default Level 3 Instrumentation.
			instrumentationLevel = InstrumentationLevel.THREE;
			Log.logger.info("Assigned Default Level of Instrumentation :"+instrumentationLevel);
		}
		
		//Updating the property SHOW_CALLGRAPH_IN_LOG dynamically
		
		String logCallGraph=props.getProperty(SHOW_CALLGRAPH_IN_LOG);
		
		// A missing or empty key leaves the current call-graph setting unchanged.
		if(logCallGraph != null && logCallGraph.length()> 0)
		{
			if(logCallGraph.equalsIgnoreCase("true"))
				setCallGraphInLog(true);
			else
				setCallGraphInLog(false);
		}
    	
		String sqlCallCountStr = props.getProperty(MAX_SQL_CALL_COUNT_LIMIT);
		
		// An unparsable value is logged, and the previous limit stays.
		if (sqlCallCountStr != null && sqlCallCountStr.trim().length() > 0) {
			try {
				long sqlCallLimit=Long.parseLong(sqlCallCountStr);
				setSqlCallCountLimit(sqlCallLimit);
				Log.logger.trace("Updated Max.SQL call limit as {} ", getSqlCallCountLimit());
			} catch (Exception e) {
				Log.logger.warn("Exception occurred while converting the value : {} for the property {} ",sqlCallCountStr,MAX_SQL_CALL_COUNT_LIMIT);	
			}	
		}
		
		String errorRangeStr=props.getProperty(ERROR_STATUS_CODE_RANGE);
		
		if (errorRangeStr != null && errorRangeStr.trim().length() > 0)
		{
			HttpErrorStatusRanges.parseRanges(errorRangeStr);
	    	
		}
		String remoteHeaderAddr=props.getProperty(REMOTE_HEADER_ADDRESS);
		
		if(remoteHeaderAddr != null && remoteHeaderAddr.length() >0)
			remoteHeaderAddress=remoteHeaderAddr;
		
		else
			remoteHeaderAddress = "X-Forwarded-For";
		
		// Either branch leaves requestInvokeCount equal to the parsed value; they differ only in
		// the log line.
		String reqInvokeCountVal = props.getProperty(REQUEST_INVOKE_COUNT);
		if(reqInvokeCountVal != null && reqInvokeCountVal.length() >0)
		{
			long prevReqCountVal=Long.parseLong(reqInvokeCountVal);
			 
		    if(prevReqCountVal > 0 && prevReqCountVal  ==  requestInvokeCount)
			{
				Log.logger.debug(" value is not updated using previous value "+prevReqCountVal+" for auto discovery...." );
			}
			else 
			{
				requestInvokeCount = prevReqCountVal;
				Log.logger.debug(" updating auto discovery request counter with : "+getRequestInvokeCount());
			}
		}
		// Both registries receive the full props, including keys merged from the common
		// configuration.
		CustomPointCutRegistry.getInstance().updateProperties(props);
		ExceptionConfig.loadConfig(props);
		
		RumConfig.loadConfig();
    }


	/**
	 * Builds the seven file paths and File objects from propsDir. Call it after propsDir is set
	 * and before anything that reads these fields, such as removeThresholdsWithPrefix,
	 * updateThresholdsFromMap or getExcludeFileLastModified.
	 */
	static void initFilePaths() {
		btmLoggingPath=propsDir + File.separatorChar+"btmLogging.props"; 
		btmLoggingFile = new File(btmLoggingPath);
		
		btmOtherPath=propsDir + File.separatorChar+"btmOther.props";
		btmOtherFile = new File(btmOtherPath);
		
		configPath = propsDir + File.separatorChar+"config.props";
		configFile = new File(configPath);
		
		customPath = propsDir + File.separatorChar+"custom.props";
		customFile = new File(customPath);
				
		thresholdPath = propsDir + File.separatorChar+"threshold.props";
		thresholdFile = new File(thresholdPath);
		
		autodiscoveryPath = propsDir + File.separatorChar+"autodiscovery.props";
		autodiscoveryFile = new File(autodiscoveryPath);
		
		excludePath = propsDir + File.separatorChar+"exclude.props";
		excludeFile = new File(excludePath);
	}

	/**
	 * False for null, a missing path, a directory, a zero-length file or any exception from the
	 * checks.
	 */
	public static boolean isFileNonEmpty(File file)
	{
		if ( file != null )
		{
		try
		{
			return file.exists() && file.isFile() && file.length() != 0 ;
		} catch (Exception e) 
		{
		}
		}
		return false;
	}



	/**
	 * Stores propValue under propName when it is non-empty and differs from the stored text, and
	 * returns true only then. The comparison is exact, so "True" after "true" counts as a change.
	 * Null returns false silently, and an empty string is logged and rejected.
	 */
	private static boolean updatePropIfChanged(String propName, String propValue)
	{
		if(propValue == null )
			return false;
		if(propValue.length()!= 0)
		{
			if(!propValue.equals(props.getProperty(propName)))
			{
				props.setProperty(propName, propValue);
				Log.logger.info("Updated param {} with : {} ",propName, propValue);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			Log.logger.warn("Cannot update property {} with blank value. ",propName);
			return false;
		}
	}
	
	
	
	/**
	 * Compares numerically but stores the original text, so "4000" replacing "4000.0" is no
	 * change. Incoming values must parse above -1; others are logged, and the previous text is
	 * kept.
	 */
	private static boolean updateDoubleProp(String propertyName,String propertyVal)
	{
		if(propertyVal == null)
			return false;
		
		double incomingVal = CommonUtils.parseDoubleOrDefault (propertyVal);
		
		String propsValue = props.getProperty(propertyName);
		
		if(incomingVal > -1 )
		{
			if(incomingVal != CommonUtils.parseDoubleOrDefault(propsValue))
			{
				props.setProperty(propertyName,propertyVal);
				Log.logger.info("Updated prop {} with : {}",propertyName,propertyVal);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			Log.logger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ",propertyName,propertyVal,propsValue);
		}
		
		return false;
	}
	
	
			
	
	/**
	 * Same rules as updateDoubleProp with long parsing, so "300" after "0300" is unchanged.
	 */
	private static boolean updateLongProp(String propertyName,String propertyVal)
	{
		if(propertyVal == null)
			return false;
		
		long incomingVal = CommonUtils.parseLongOrDefault(propertyVal);
		
		String propsValue = props.getProperty(propertyName);
		
		if(incomingVal > -1 )
		{
			if(incomingVal != CommonUtils.parseLongOrDefault(propsValue))
			{
				props.setProperty(propertyName,propertyVal);
				Log.logger.info("Updated prop {} with : {}",propertyName,propertyVal);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			Log.logger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ",propertyName,propertyVal,propsValue);
		}
		
			
		return false;
	}
		

	
	/**
	 * Same rules with int parsing; used for most count and mode keys.
	 */
	private static boolean updateIntProp(String propertyName, String propertyVal)
	{
		if(propertyVal == null)
			return false;
		
		int incomingVal = CommonUtils.parseIntOrDefault(propertyVal);
		
		String propsValue = props.getProperty(propertyName);
		
		if(incomingVal > -1 )
		{
			if(incomingVal != CommonUtils.parseIntOrDefault(propsValue))
			{
				props.setProperty(propertyName,propertyVal);
				Log.logger.info("Updated prop {} with : {}",propertyName,propertyVal);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			Log.logger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ",propertyName,propertyVal,propsValue);
		}

		return false;
	}
		
	/**
	 * Produces the comma list used to detect changes. Null becomes "None", "None" in any case is
	 * returned as given, and otherwise blank elements and exact repeats are dropped in first-seen
	 * order. Elements are not trimmed, so "a,,b,a" gives "a,b", but " a" and "a" both stay.
	 */
	private static String normalizeList(String strInput)
	{
		if(strInput == null)
			return "None";

		if(strInput.trim().equalsIgnoreCase("None"))
		{
			return strInput;
		}
				
		String elements[] = strInput.split(",");
		StringBuffer outputStr= new StringBuffer();
		
		ArrayList history = new ArrayList();
		for(int i =0; i < elements.length ; i++)
		{
			String element = elements[i];
			if(element != null)
			{
				if(element.trim().length()> 0)
				{
					if(!history.contains(element))
					{
						history.add(element);
						if(outputStr.length() == 0)
						{
							outputStr.append(element);
						} else
						{
							outputStr.append(",");
							outputStr.append(element);
						}
					}
				}
			}
		}
		history.clear();
		return outputStr.toString();
	}
	
	/**
	 * Keeps only elements with exactly one colon, joined by commas. With isAuto true, "None" in
	 * any case is returned as given; with false, it has no colon and yields an empty result. For
	 * example, "Home:/home*,bad,x:y:z" gives "Home:/home*".
	 */
	private static String filterValidPatterns(String strInput, boolean isAuto)
	{
		if(strInput == null)
			return null;

		if(isAuto && strInput.trim().equalsIgnoreCase("None"))
		{
			return strInput;
		} else
		{
			String elements[] = strInput.split(",");
			StringBuffer outputStr = new StringBuffer();
			if(elements == null || elements.length == 0)
			{
				return outputStr.toString();
			} else
			{
				for(int i = 0; i < elements.length; i++)
				{
					if(isValidPattern(elements[i]))
					{
						if(outputStr.length() == 0)
							outputStr.append(elements[i]);
						else
							outputStr.append(",").append(elements[i]);
					}
				}

			return outputStr.toString();
			}
		}
	}

	/**
	 * True when the first colon has no second one after it, so "a:b" passes while "a" and "a:b:c"
	 * fail.
	 */
	private static boolean isValidPattern(String pattern)
	{
		int position=pattern.indexOf(':');
		
		if(position != -1)
		{
			// Second one not allowed.
			int pos2 = pattern.substring(position+1).indexOf(':');
			if (pos2 == -1)
				return true;
			else
				return false;
		} else
			return false;
	}
	
		/**
		 * Unlike setBtmEnabled, prints a timestamped line to standard output.
		 */
		public static void enableBtm()
		{
			System.out.println( new Date() + " *** BTM is ENABLED ***");
			
			btmEnabled=true;
		}

	
	/**
	 * Also called by the static initializer, so class loading prints this line once.
	 */
	public static void disableBtm()
	{
		System.out.println( new Date() + " *** BTM is DISABLED ***");
		
		btmEnabled=false;
	}

	public static double getSqlCutOff() {
		return sqlCutOff;
	}

	public static void setSqlCutOff(double sqlCutOff) {
		PropsManager.sqlCutOff = sqlCutOff;
	}
	
	public static long getMaxPojoTraceCount() {
		return maxPojoTraceCount;
	}

	
	/**
	 * Null or empty input leaves the limit, and unparsable text resets it to 1000. Any parsed int,
	 * including zero or a negative, is stored.
	 */
	private static void updateRecursionTraceLimit(String recursiveTrace) 
	{
		if(recursiveTrace != null && recursiveTrace.length() >0 )
		{
			try
			{
				int numVal = Integer.parseInt(recursiveTrace);
				if(numVal != getRecursionTraceLimit() )
				{
					recursionTraceLimit= numVal;
				}
			}
			catch(Exception e)
			{
				recursionTraceLimit=1000;
			}
		}
		
	}


	/**
	 * Stores the absolute value, so "-50" gives 50. Unparsable text resets to 1000, null or empty
	 * leaves the count, and the result is logged either way.
	 */
	public static void updatePojoTraceCount(String maxPojoTraceCountStr) 
	{
		if(maxPojoTraceCountStr != null && maxPojoTraceCountStr.length() >0 )
		{
			try
			{
				long numVal = Math.abs(Long.parseLong(maxPojoTraceCountStr));
				
				if(getMaxPojoTraceCount() != numVal )
				{
					maxPojoTraceCount= numVal;
				}
			}
			catch(Exception e)
			{
				maxPojoTraceCount=1000;
			}
		}
		Log.logger.info("Max POJO Trace count is changed to {} ", getMaxPojoTraceCount());
	}
	
	/**
	 * Converts seconds to milliseconds after taking the absolute value, so "10" and "-10" both
	 * give 10000; unparsable text also gives 10000. recalcTracePeriod runs in every case, even for
	 * null input.
	 */
	public static void updatePojoTraceTime(String maxPojoTraceTimeStr) 
	{
		if(maxPojoTraceTimeStr != null && maxPojoTraceTimeStr.length() >0 )
		{
			try
			{
				long numVal = Math.abs(Integer.parseInt(maxPojoTraceTimeStr));
				
				numVal *= 1000; // the agent sends the value in seconds
				
				
				if(getTraceTimeoutMs()  != numVal )
				{
					traceTimeoutMs = numVal;
				}
			}
			catch(Exception e)
			{
				traceTimeoutMs = 10000;
			}
		}
		recalcTracePeriod();
	}



	private static long getTraceTimeoutMs()
	{
		return traceTimeoutMs;
	}
	

	

	/**
	 * Must run after the trace timeout, slow threshold or stalled threshold changes. It sets
	 * tracePeriod to timeout plus the slow threshold with the fraction dropped (10000 + 4000.7
	 * gives 14000) and rebuilds defaultThreshold from the current slow and stalled values.
	 */
	private static void recalcTracePeriod()
	{
	  tracePeriod = getTraceTimeoutMs () + (long) slowUrlThreshold;
	  defaultThreshold = new StallInfo(slowUrlThreshold, stalledThresholdTime);
	  Log.logger.info("Max.Trace Period is changed to {} milliseconds",getTracePeriod());
	}

	
	static long getTracePeriod()
	{
		return tracePeriod ;
	}
	
	
	static long getMaxSqlTraceCount()
	{
		return maxSqlTraceCount;
	}
	
	static long getMaxSqlErrorTraceCount()
	{
		return maxSqlErrorTraceCount;
	}
	


	/**
	 * Stores the absolute value, so "-500" gives 500. Unparsable text resets to 500, and null or
	 * empty leaves the count.
	 */
	private static void updateSqlTraceCount(String maxSqlTraceCountStr) 
	{
		if(maxSqlTraceCountStr != null && maxSqlTraceCountStr.length() >0 )
		{
			try
			{
				long numVal = Math.abs(Long.parseLong(maxSqlTraceCountStr));
				
				if(getMaxSqlTraceCount() != numVal )
				{
					maxSqlTraceCount= numVal;
				}
			}
			catch(Exception e)
			{
				maxSqlTraceCount=500;
			}
		}
		Log.logger.info("Max.SQL Trace count is changed to {} ", getMaxSqlTraceCount());
	}
	
	/**
	 * No absolute value here, so a negative count is stored; unparsable text resets to 10.
	 */
	private static void updateSqlErrorTraceCount(String maxSqlErrorTraceCountStr) 
	{
		if(maxSqlErrorTraceCountStr != null && maxSqlErrorTraceCountStr.length() >0 )
		{
			try
			{
				long numVal = Long.parseLong(maxSqlErrorTraceCountStr);
				
				if(getMaxSqlErrorTraceCount() != numVal )
				{
					maxSqlErrorTraceCount= numVal;
				}
			}
			catch(Exception e)
			{
				maxSqlErrorTraceCount= 10;
			}
		}
		Log.logger.info("Max.SQL Error Trace count is changed to {} ", getMaxSqlErrorTraceCount());
	}
	
	
	/**
	 * First of the three exception tiers. The FQEN and trace-count updates subtract it, so it has
	 * to be updated before them.
	 */
	private static void updateExceptionStackTraceLimit(String exceptionStackTraceLimitStr) 
	{
		if(exceptionStackTraceLimitStr != null && exceptionStackTraceLimitStr.length()>0)
		{
			try
			{
				long numVal = Long.parseLong(exceptionStackTraceLimitStr);
				if(getExceptionStackTraceLimit() != numVal)
				{
					exceptionStackTraceLimit = numVal ;
				}
			} catch(Exception e)
			{
				exceptionStackTraceLimit = 5;
			}
		}
		Log.logger.info("Max.Exception with stack trace capture limit is changed to {} ", getExceptionStackTraceLimit());
	
	}
	
	/**
	 * With a stack-trace limit of 5, "100" gives 95, while "4" is not above 5 and is stored as 4.
	 * Unparsable text resets to 100.
	 */
	private static void updateExceptionFqenLimit(String exceptionFqenLimitStr) 
	{
		if(exceptionFqenLimitStr != null && exceptionFqenLimitStr.length()> 0)
		{
			try
			{
				long numVal = Long.parseLong(exceptionFqenLimitStr);
				// The FQEN limit excludes the exceptions already captured with stack trace.
				if(numVal > getExceptionStackTraceLimit())
					numVal = numVal - getExceptionStackTraceLimit() ;
				if(getExceptionFqenLimit() != numVal)
				{
					exceptionFqenLimit = numVal;	
				}
			} catch(Exception e)
			{
				exceptionFqenLimit = 100;
			}
		}
		Log.logger.info("Max.Exception FQEN capture limit is changed to {} ", getExceptionFqenLimit());
	}
	
	/**
	 * Stores the total minus both earlier tiers. With 5 and 95 set, "1000" gives 1000 - (95 + 5) =
	 * 900, and "50" gives -50. Unparsable text resets to 1000.
	 */
	private static void updateExceptionTraceCount(String exceptionTraceCountStr) 
	{
		if(exceptionTraceCountStr != null && exceptionTraceCountStr.length() >0)
		{
			try
			{    
				long numVal = Long.parseLong(exceptionTraceCountStr);
				numVal = numVal - (getExceptionFqenLimit()+getExceptionStackTraceLimit());
				
				if(getExceptionTraceCount() != numVal)
				{
					exceptionTraceCount = numVal;
				}
			}catch(Exception e)
			{
				//Default Exception Trace count.
				exceptionTraceCount= 1000;
			}
		}
		Log.logger.info("Max.Exception trace capture limit is changed to {} ",getExceptionTraceCount());
	}
	
	
	public static long getExceptionStackTraceLimit() 
	{
		return exceptionStackTraceLimit;
	}

	public static long getExceptionFqenLimit() 
	{
		return exceptionFqenLimit;
	}

	public static long getExceptionTraceCount() 
	{
		return exceptionTraceCount;
	}

	public static int getMaxExceptionTraceLines() 
	{
		return maxExceptionTraceLines;
	}



	/**
	 * Splits on commas, trims, drops repeats and replaces the contents of includedExceptions in
	 * place; null or empty clears it. The default "None" becomes a single entry "None".
	 */
	private static void updateIncludedExceptions(
			String includedExceptionsStr) {
		if(includedExceptionsStr != null && includedExceptionsStr.length() > 0)
		{
			String elements[] = includedExceptionsStr.split(",");
			if(elements != null)
			{
				ArrayList history = new ArrayList();
				String elem=null;
				for(int i = 0; i < elements.length; i++)
				{
					elem = elements[i].trim();
					if( !history.contains(elem))
						history.add(elem);
				}
				includedExceptions.clear();
				includedExceptions.addAll(history);
				elements=null;
			}
		} else
		{
			includedExceptions.clear();
		}
	}
	
	/**
	 * Same handling for ignoredExceptions: "A, B,A" gives [A, B], and null or empty empties the
	 * list.
	 */
	private static void updateIgnoredExceptions(
			String ignoredExceptionsStr) {
		if(ignoredExceptionsStr != null && ignoredExceptionsStr.length() > 0)
		{
			String elements[] = ignoredExceptionsStr.split(",");
			if(elements != null)
			{
				ArrayList history = new ArrayList();
				String elem=null;
				for(int i = 0; i < elements.length; i++)
				{
					elem = elements[i].trim();
					if( !history.contains(elem))
						history.add(elem);
				}
				ignoredExceptions.clear();
				ignoredExceptions.addAll(history);
				elements=null;
			}
		} else
		{
			ignoredExceptions.clear();
		}
	}
	
	/**
	 * Replaces the excluded characters with the distinct comma-separated tokens, untrimmed and in
	 * HashSet order. Null or empty input leaves the previous list unchanged, unlike the exception
	 * lists.
	 */
	private static void updateExcludedChars(String excludedCharsStr)
	{
		if(excludedCharsStr != null && excludedCharsStr.length()> 0)
		{
			String elements[] = excludedCharsStr.split(",");
			
			if(elements != null && elements.length>0)
			{
				HashSet chars= new HashSet();
				for(String element:elements)
				{
					chars.add(element);
				}
				Log.logger.info("Exclude the URLs that contanis the chars from the list {} ",chars);
				excludedChars.clear();
				excludedChars.addAll(chars);
				elements=null;
			}
		}
	}


	
	/**
	 * -1 means no limit. Other values below 10 are raised to 10, so "3" and "-5" both give 10.
	 * Unparsable text resets to 10, and null or empty leaves the value.
	 */
	private static void updateMaxExceptionLines(String maxExceptionTraceLineCountStr) 
	{
		if(maxExceptionTraceLineCountStr != null && maxExceptionTraceLineCountStr.length() >0 )
		{	
			try
			{
				int maxExceptionLineNumn = Integer.parseInt(maxExceptionTraceLineCountStr );
				
				if(getMaxExceptionTraceLines() != maxExceptionLineNumn )
				{
					if(maxExceptionLineNumn == -1)
					{
						//Unlimited Exception trace lines.
						maxExceptionTraceLines = maxExceptionLineNumn;
					} 
					else if(maxExceptionLineNumn < 10)
					{
						maxExceptionTraceLines = 10;
					} 
					else
					{
						maxExceptionTraceLines = maxExceptionLineNumn;
					}
					
				}
			}	
			catch(Exception e)
			{
				maxExceptionTraceLines = 10;
				Log.logger.warn("[PropsManager - updateOtherProps ] parsing Exception : {} ",e);
			}
			
		}	
		Log.logger.info("Max Exception trace Line count is changed to : {}", maxExceptionTraceLines);	
	}
	
	/**
	 * Exact, case-sensitive match against the names from updateIgnoredExceptions.
	 */
	public static boolean isIgnoredException(String exceptionName)
	{
		try
		{
		return ignoredExceptions.contains(exceptionName);
		} catch(Exception e)
		{
			return false;
		}
	}
	
	public static boolean isIncludedException(String exceptionName)
	{
		try
		{
		return includedExceptions.contains(exceptionName);
		} catch(Exception e)
		{
			return false;
		}
	}

	static int getPointcutLimit() {
		return pointcutLimit;
	}

	/**
	 * Only values above 100 replace the limit, so "50" and "100" are logged and ignored;
	 * unparsable text resets to 1000.
	 */
	private static void updatePointcutLimit(String pointCutLimitStr) 
	{
		if(pointCutLimitStr != null && pointCutLimitStr.length() >0)
		{
			try
			{
				int numVal = Integer.parseInt(pointCutLimitStr);
				int currentLimit=getPointcutLimit();
				if(numVal > 100)
				{
					if(currentLimit != numVal)
						pointcutLimit = numVal ;
					
				} else
				{
					Log.logger.info("{}  is too low, setting the current value : {} ",PropsManager.MAX_POINTCUT_LIMIT,currentLimit);
				}
			}
			catch(Exception e)
			{
				pointcutLimit = 1000;
				Log.logger.warn("Invalid {} value : {} {} ",PropsManager.MAX_POINTCUT_LIMIT,pointCutLimitStr,e);
			}
		}
	}

	static int getRecursionTraceLimit() {
		return recursionTraceLimit;
	}

	/**
	 * 
	 * @return  whether to log call graph in logs
	 * 
	 * 
	 */
	static boolean isCallGraphInLog()
	{
	  return callGraphInLog;	
	}
	
	private static void setCallGraphInLog(boolean value)
	{
		callGraphInLog = value;
	}
	
	/**
	 * Only "true" in any case enables tracing; null or any other value disables it.
	 */
	private static void updateHealthyUrlTrace(String healthyUrlTraceStr)
	{
		if(healthyUrlTraceStr!=null && healthyUrlTraceStr.equalsIgnoreCase("true"))
		{
			healthyUrlTrace=true;
			Log.logger.info("Healthy URL Tracing flag set to true");
		} else
		{
			healthyUrlTrace=false;
			Log.logger.info("Healthy URL Tracing flag set to false");
		}
	}

	/**
	 * Null or unparsable input gives 10 through the NumberFormatException; the parsed value is not
	 * range-checked.
	 */
	private static void updateMaxHealthyUrls(String maxHealthyUrlsPerTestStr)
	{
		try
		{
			maxHealthyUrls= Integer.parseInt(maxHealthyUrlsPerTestStr);
		}
		catch(NumberFormatException e)
		{
			maxHealthyUrls=10;
		}
		Log.logger.info("Maximum number of Healthy URLs  set to {} ",getMaxHealthyUrls());
	}
	
	static int getMaxHealthyUrls()
	{
		return maxHealthyUrls;
	}

	static int getMaxSlowUrls()
	{
		return maxSlowUrls;
	}
	
	static int getMaxStalledUrls()
	{
		return maxStalledUrls;
	}
	
	
	private static void updateMaxStalledUrls(String maxStalledUrlsPerTestStr) 
	{
		try
		{
			maxStalledUrls= Integer.parseInt(maxStalledUrlsPerTestStr);
		}
		catch(NumberFormatException e)
		{
			maxStalledUrls=10;
		}
		Log.logger.info("Maximum number of stalled URLs  set to {} ",getMaxStalledUrls());
	}

	private static void updateMaxSlowUrls(String maxSlowUrlsPerTestStr) 
	{
		try
		{
			maxSlowUrls= Integer.parseInt(maxSlowUrlsPerTestStr);
		}
		catch(NumberFormatException e)
		{
			maxSlowUrls=10;
		}
		Log.logger.info("Maximum number of slow URLs  set to {} ",getMaxSlowUrls());
	}

	static int getMaxErrorUrls()
	{
		return maxErrorUrls;
	}
	
	private static void updateMaxErrorUrls(String maxErrorUrlsPerTestStr)
	{
		try
		{
			maxErrorUrls= Integer.parseInt(maxErrorUrlsPerTestStr);
		}
		catch(NumberFormatException e)
		{
			maxErrorUrls=10;
		}
		Log.logger.info("Maximum number of Error URLs  set to {} ",getMaxErrorUrls());
	}

	static double getMethodCutOff() {
		return methodCutOff;
	}

	/**
	 * Unparsable text resets the cut-off to 250 without a log line.
	 */
	private static void updateMethodCutOff(String methodCutOffStr)
	{
		try
		{
		methodCutOff= Double.parseDouble(methodCutOffStr);
		Log.logger.info("Method execution cutoff parsed and set to {} milliseconds ", getMethodCutOff());
		}
		catch(NumberFormatException e)
		{
			methodCutOff= 250.0;
		}	
	}

	static boolean isHealthyUrlTrace()
	{
		return healthyUrlTrace;
	}

	

	/**
	 * The local sqlCutOff shadows the field. The value is set through setSqlCutOff, and unparsable
	 * text gives 50.0.
	 */
	private static void updateSqlCutOff(String sqlCutOffStr)
	{	double sqlCutOff;
		try
		{
			sqlCutOff=Double.parseDouble(sqlCutOffStr);
			setSqlCutOff(sqlCutOff);
			Log.logger.info("SQL execution cutoff parsed and set to {} milliseconds",sqlCutOff);
		}
		catch(NumberFormatException e)
		{
			setSqlCutOff(50.0);
		}	
	}

	
	/**
	 * recalcTracePeriod runs only after a successful parse; on a NumberFormatException, the
	 * threshold becomes 4000.0 without it.
	 */
	private static void updateSlowUrlThreshold(String slowUrlThresholdStr) 
	{	
		try
		{
		slowUrlThreshold= Double.parseDouble(slowUrlThresholdStr);
		recalcTracePeriod();
		Log.logger.info("Slow_URL_Threshold parsed and set to {} milliseconds",slowUrlThreshold);
		}
		catch(NumberFormatException e)
		{
			slowUrlThreshold=4000.0;
		}	
	}


	/**
	 * Any parse failure, including null, sets mode 1; an equal value changes nothing and is not
	 * logged.
	 */
	private static void updateMonitoringMode(String monitoringModeStr)
	{
		int currentMode=monitoringMode;
		try
		{
			int modeFromEG= Integer.parseInt(monitoringModeStr);
			if(currentMode != modeFromEG)
			{
				monitoringMode = modeFromEG;
				Log.logger.info("Monitoring_Mode parsed and set to {} ", getMonitoringMode());
			}
		}
		catch(Exception e)
		{
			monitoringMode=1;
		}	
	}
	

	static int getMonitoringMode()
	{
		return monitoringMode;
	}


	/**
	 * Converts seconds to milliseconds (300 gives 300000) and returns early if that equals the
	 * current period. In push mode, it reschedules the snapshot task, sets the switchover cut-off
	 * to ten periods and marks the period changed in PatternRegistry. Otherwise it passes the
	 * period to OffloadConfig and cancels the snapshot task if its timer exists. Unparsable text
	 * is ignored silently.
	 */
	private static void updateMeasurePeriod(String measurePeriodStr)
	{
		long currentPeriod=measurePeriod;

		try
		{
		
			long egMeasPeriodSeconds= (long) Long.parseLong(measurePeriodStr);

			long egMeasurePeriodMilliSeconds=egMeasPeriodSeconds * 1000;

			if(currentPeriod == egMeasurePeriodMilliSeconds)
			{
				Log.logger.info(" Both Current Measure Period and Measure Period from Nimbus Agent are same");
				return;
			}

			// Assigned before branching, so both paths and getMeasurePeriod see the new value.
			measurePeriod = egMeasurePeriodMilliSeconds;
			if(pushToAgentMode)
			{
				SnapshotScheduler.scheduleSnapshotTaker();
				switchoverCutOff=measurePeriod * 10;
				Log.logger.info("Registered Agent Switchover cut off is {} milliseconds",switchoverCutOff);
				PatternRegistry.markMeasurePeriodChanged();
			}
			else
			{
				Log.logger.info(" PropsManager.egMeasPeriod : {} ", measurePeriod);
				OffloadConfig.updateMaxWaitTime(measurePeriod);
				if(SnapshotScheduler.timer != null)
				{
					SnapshotScheduler.cancelSnapshotTaker();
				}
			}
		}
		catch(NumberFormatException ne)
		{
		}	
	}
	


	static long getMeasurePeriod()
	{
		return measurePeriod;
	}
	
	
	/**
	 * Parsed as a double and truncated, so "60000.9" gives 60000. recalcTracePeriod runs only on
	 * success, and any failure, including null, sets 60000.
	 */
	private static void updateStalledThreshold(String stalledThresholdStr)
	{
		try
		{
			stalledThresholdTime= (long) Double.parseDouble(stalledThresholdStr);
			Log.logger.info("Stalled threshold time is set to : {} milliseconds ",stalledThresholdTime);
			recalcTracePeriod();
		}
		catch(Exception e)
		{
			stalledThresholdTime=60000;
			Log.logger.info("Stalled threshold time is set to : {} milliseconds ",stalledThresholdTime);
		}
	}


	public static int getThreadCount() {
		return threadCount;
	}

    public static void setThreadCount(int threadCount) {
		PropsManager.threadCount = threadCount;
	}
    
	static int getMaxAutoGroupedUrls()
	{
		return maxAutoGroupedUrls;
	}
	
	/**
	 * Values above zero replace the limit; zero, negatives and unparsable text give 50; null or
	 * empty leaves it.
	 */
	private static void updateMaxAutoGroupedUrls(String maxAutoGroupedUrlsStr)
	{
		if(maxAutoGroupedUrlsStr != null && maxAutoGroupedUrlsStr.length() >0 )
		{
			try 
			{
				int maxAutoGroupedUrlsVal=Integer.parseInt(maxAutoGroupedUrlsStr);
				
				if(maxAutoGroupedUrlsVal > 0)
				{
					if(getMaxAutoGroupedUrls() != maxAutoGroupedUrlsVal)
					{
						maxAutoGroupedUrls = maxAutoGroupedUrlsVal;
					}
				}
				else
				{
					Log.logger.warn("Assigned {} Value is less than zero.",MAX_AUTO_GROUPED_URLS);
					maxAutoGroupedUrls = DEFAULT_GROUPED_URLS;	
				}
				
			}
			catch(Exception e)
			{
				Log.logger.warn("{} Value is invalid. Assigning default Value {} ",MAX_AUTO_GROUPED_URLS,DEFAULT_GROUPED_URLS);
				maxAutoGroupedUrls = DEFAULT_GROUPED_URLS;
			}
		}
		Log.logger.info("Assigning MAX_AUTO_GROUPED_URLS : {}", maxAutoGroupedUrls );
	}

	static int getMaxManualGroupedUrls()
	{
		return maxManualGroupedUrls;
	}
	
	/**
	 * Same rules for the manual limit; the log line shows the received string, not the stored
	 * number.
	 */
	private static void updateMaxManualGroupedUrls(String maxManualGroupedUrlsStr)
	{
		if(maxManualGroupedUrlsStr != null && maxManualGroupedUrlsStr.length() >0 )
		{
			try 
			{
				int maxManualGroupedUrlsVal=Integer.parseInt(maxManualGroupedUrlsStr);
				
				if(maxManualGroupedUrlsVal > 0)
				{
					if(getMaxManualGroupedUrls() != maxManualGroupedUrlsVal)
					{
						maxManualGroupedUrls = maxManualGroupedUrlsVal;
					}	
				}
				else
				{
					Log.logger.warn("Assigned {} Value is less than zero.",MAX_MANUAL_GROUPED_URLS);
					maxManualGroupedUrls = DEFAULT_GROUPED_URLS;
				}	
			}
			catch(Exception e)
			{
				Log.logger.warn("{} Value is invalid.Assigning default Value {}",MAX_MANUAL_GROUPED_URLS,DEFAULT_GROUPED_URLS);
				maxManualGroupedUrls = DEFAULT_GROUPED_URLS;
			}
		}
		Log.logger.info("Assinging MAX_MANUAL_GROUPED_URLS :{}", maxManualGroupedUrlsStr);
	}
	
	/**
	 * Key transactions look in manualThresholds and others in autoThresholds; a pattern with no
	 * entry gets the shared defaultThreshold. patternName must not be null, since
	 * ConcurrentHashMap rejects null keys.
	 */
	static StallInfo getThreshold(boolean isKeyTransaction, String patternName)
	{
		StallInfo threshold=null;
		if(isKeyTransaction)
		  threshold=manualThresholds.get(patternName);
		else
		  threshold=autoThresholds.get(patternName);
		if (threshold == null)
			threshold=defaultThreshold;
		return threshold;
	}
	
	
	static boolean isHttpStatusCodeTracking()
	{
		return httpStatusCodeTracking;
	}

	
	/**
	 * parseBoolean accepts only "true" in any case; null or other text turns tracking off.
	 */
	private static void updateHttpStatusCodeTracking(String httpStatusCodeTrackingStr)
	{
		try
		{
			httpStatusCodeTracking= Boolean.parseBoolean(httpStatusCodeTrackingStr);
			
			if(httpStatusCodeTracking)
				Log.logger.info("BTM Engine will now capture Http Status code for each transactions");
			else
				Log.logger.info("Http Status code tracking is disable for BTM Engine !!!");
		
		}
		catch(Exception e)
		{
		}
	}
	
	public static boolean isHttpHeadersTracking()
	{
		return httpHeadersTracking;
	}

	
	/**
	 * Same parsing for header tracking.
	 */
	private static void updateHttpHeadersTracking(String httpHeadersTrackingStr)
	{	
		httpHeadersTracking= Boolean.parseBoolean(httpHeadersTrackingStr);	
		if(httpHeadersTracking)
			Log.logger.info("BTM Engine will now capture Http headers details for each transactions");
		else
			Log.logger.info("Http headers details tracking is disable for BTM Engine !!!");
	}
	
	public static boolean isHttpCookiesTracking()
	{
		return httpCookiesTracking;
	}

	
	private static void updateHttpCookiesTracking(
			String httpCookieTrackingStr)
	{	
	
			httpCookiesTracking= Boolean.parseBoolean(httpCookieTrackingStr);
			if(httpCookiesTracking)
				Log.logger.info("BTM Engine will now capture Http cookies details for each transactions");
			else
				Log.logger.info("Http cookies details tracking is disable for BTM Engine !!!");
	}



	/**
	 * Raw text from props, or null when the key is absent.
	 */
	static String getDebugProp()
	{
		try
		{
			return props.getProperty("Debug");
		}
		catch(Exception e)
		{}
		return null;
	}

	
	static String getBtmPort()
	{
		try
		{
			return props.getProperty("BTM_Port");
		}
		catch(Exception e)
		{}
		return null;
	}

	static String getDesignatedAgent()
	{
		try
		{
			return props.getProperty("Designated_Agent");
		}
		catch(Exception e)
		{}
		return null;
	}

	/**
	 * Changes the flag without the console line printed by enableBtm and disableBtm.
	 */
	static void setBtmEnabled(boolean enabled)
	{
		PropsManager.btmEnabled = enabled;
	}

	public static boolean isBtmEnabled()
	{
		return btmEnabled;
	}

	/**
	 * Returns the live Vector that updateExcludedChars clears and refills.
	 */
	public static Vector getExcludedChars()
	{
		return excludedChars;
	}
	
	static boolean isAgentVersion63()
	{
		return agentVersion63;
	}
	
	/**
	 * 9 until the longer agent list widens it to 12, and back to 9 for a short list.
	 */
	static int getUrlCategoryCount()
	{
		return urlCategoryCount;
	}

	public static int getMaxMongoQueryLength()
	{
		return maxMongoQueryLength;
		
	}

	public static String getRemoteHeaderAddress()
	{
		return remoteHeaderAddress;
	}
	

	private static void updateMaxMongoQueryLength( String maxMongoQueryLengthStr) 
	{
		if(maxMongoQueryLengthStr!= null && maxMongoQueryLengthStr.length() >0 )
		{
			try
			{
				int mongoQueryLength = Integer.parseInt(maxMongoQueryLengthStr);
				
				if(getMaxMongoQueryLength() != mongoQueryLength )
				{
					maxMongoQueryLength= mongoQueryLength;
				}
			}
			catch(Exception e)
			{
				maxMongoQueryLength=1024;
			}
		}
		Log.logger.info("Max.MongoDB Query Length count is changed to {} ", getMaxMongoQueryLength());
		
	}


	static long getSwitchoverCutOff()
	{
		return switchoverCutOff;
	}

	/**
	 * Returns the raw text of any key, or null when it is absent.
	 */
	static String getProperty(String propName)
	{
		try
		{
			return props.getProperty(propName);
		}
		catch(Exception e)
		{}
		return null;
	}

	public static final String getComponentGuid()
	{
		return componentGuid;
	}
	
	
	/**
	 * Makes sure a component GUID exists and sets the offload mode. When none is set, it generates
	 * "DISCOVER_ME_" plus a random UUID for both COMPONENT_GUID and NODE_ID, keeps it in
	 * onMemoryProps, sends it to OffloadConfig, switches to discovery mode and reloads
	 * config.props. An existing GUID with the DISCOVER_ME prefix keeps discovery mode; any other
	 * selects data collection.
	 */
	static void ensureJvmGuid()
	{
		if(componentGuid == null || componentGuid.equalsIgnoreCase("none"))
		{
			componentGuid= "DISCOVER_ME_" + UUID.randomUUID().toString();
			
			HashMap override = new HashMap();
			override.put("COMPONENT_GUID",componentGuid );
			override.put("NODE_ID", componentGuid);
	 
			// Stored before the reload, so loadConfigProps can re-apply it over the file when disk
			// write is enabled.
			onMemoryProps.putAll(override);
 			 		
 	    	OffloadConfig.updateConfigProps(override);
 	    	
 	    	OffloadConfig.setOffloadMode(OffloadMode.OFFLOAD_DISCOVERY);
 	    	// Reloading reruns validateJvmGuid, which takes the GUID from the system property or
 	    	// from props.
 	    	loadConfigProps();
		}
		else
		{ 	    	
			if (componentGuid.startsWith("DISCOVER_ME"))
				OffloadConfig.setOffloadMode(OffloadMode.OFFLOAD_DISCOVERY);
			else 
				OffloadConfig.setOffloadMode(OffloadMode.OFFLOAD_DATA_COLLECTION);				
		}
	}


	/**
	 * Adds a new key or replaces a differing value; a null key is ignored. value must not be null,
	 * because Properties, being a Hashtable, rejects null values.
	 */
	static void putPropIfChanged(String key, String value) 
	{
		if(key != null && props.containsKey(key))
		{
			if ( !((String)props.get(key)).equals(value) )
			{
				props.put(key, value);
			} 
		} else if ( key != null )
		{
			props.put(key, value);
		}
	}


	/**
	 * Applies a threshold map. With disk write enabled, it parses the "Thresh4B>" and "Thresh4KB>"
	 * entries straight into the auto and manual maps for the enabled tests; otherwise it merges
	 * the map into threshold.props. An empty map does nothing.
	 */
	static void updateThresholdsFromMap(HashMap threshProps) 
	{
		if(threshProps.size() == 0)
		{
			return;
		}
		
		if(OffloadConfig.isDiskWriteEnabled())
		{
			Properties tProps = new Properties();
			tProps.putAll(threshProps);
			
			String businessTransTest = (String)props.get("BusinessTransTest");
			
			if(businessTransTest != null && businessTransTest.equalsIgnoreCase("true") )
			{
				// Synchronized on the class, so concurrent updates do not interleave their map
				// merges or file writes.
				synchronized (PropsManager.class)
				{
					setAutoThresholds(extractThresholds(tProps, "Thresh4B>"));
				}
			}
			
			String KBusinessTransTest = (String)props.get("KBusinessTransTest");		
			
			if(KBusinessTransTest != null && KBusinessTransTest.equalsIgnoreCase("true"))
			{
				synchronized (PropsManager.class)
				{
					setManualThresholds(extractThresholds(tProps, "Thresh4KB>"));
				}
			}
			
		}
		else
		{
			// Needs thresholdFile from initFilePaths; a null or uncreatable file makes
			// ensureFileExists return false, and nothing is written.
			if(!ensureFileExists(thresholdFile))
				return;

			synchronized (PropsManager.class)
			{
				// In this branch the in-memory maps are not touched; they change when
				// loadThresholdProps reads the file again.
				writePropsFile(thresholdFile , threshProps,
						"Please, Don't edit below threshold.details for the component : ",false);
			}
		}
	}



		/**
		 * Merges propsToPublish into an existing props file. It creates the file if missing, loads
		 * its entries into an OrderedProperties, optionally clears them, overlays the new map and
		 * stores the result with the header followed by the node id. A load failure is only
		 * logged, and the store still runs with what was read plus the new entries; every failure
		 * is logged, never thrown.
		 */
		static void writePropsFile(File propsFile,Map propsToPublish,String header,boolean clearAll)
		{
			String propsFIleName = propsFile.getName();
			try
			{
				OrderedProperties updatingProps	 = new OrderedProperties();
				
				if (!propsFile.exists())
				{
					propsFile.createNewFile();
				}
				
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(propsFile);
					updatingProps.load(fis);
				}
				catch (Exception e)
				{
					Log.logger.warn(" Unable to load props  from {} - (}",propsFIleName,e);
				}
				finally
				{
					if(fis!= null)
					{
						try
						{
							fis.close();
						} catch(Exception e)
						{}
						fis= null;
					}
				}
				
				// clearAll true replaces the file content with propsToPublish alone.
				if(clearAll)
				{
					updatingProps.clear();
				}
				
				updatingProps.putAll(propsToPublish);
				
				FileOutputStream os = null;
				try
				{
					os = new FileOutputStream(propsFile);
					updatingProps.store(os, header+ " "+OffloadConfig.getNodeId());
				}
				catch (Exception e)
				{
					Log.logger.warn(" Unable to store {} to {} - {} ",updatingProps,propsFIleName,e);
				} finally
				{
					if ( os != null)
					{
						try
						{
							os.close();	
						} catch(Exception e )
						{}
						os = null;
					}
				}
				updatingProps.clear();
			}
			catch(Exception e)
			{
				Log.logger.warn("Failure to update props on the file {} due to {} ",propsFIleName,e);	
			}
		}

	
	/**
	 * True when the file exists or was just created. An exception, including one from a null file,
	 * is logged and gives false.
	 */
	static boolean ensureFileExists(File file)
	{
		try
		{
			if(!file.exists())
			{
				file.createNewFile();
			}
			return true;
		}
		catch(Exception e)
		{
			Log.logger.warn(" Unable to create props file file {} : {} ",file,e);	
		}
		return false;
	}


	public static InstrumentationLevel getInstrumentationLevel()
	{
		return instrumentationLevel;
	}


	static long getSqlCallCountLimit() {
		return sqlCallCountLimit;
	}



	private static void setSqlCallCountLimit(long sqlCallCountLimit) {
		PropsManager.sqlCallCountLimit = sqlCallCountLimit;
	}
	
	public static long getRequestInvokeCount()
	{
		return requestInvokeCount;
	}
	
	/**
	 * Merges a received map into props and onMemoryProps, then validates the GUID, reloads the JVM
	 * monitor and offload configuration and reapplies the business-test flags. Keeping the map in
	 * onMemoryProps lets loadConfigProps re-apply it over config.props when disk write is enabled.
	 * onMemory true keeps the business-test changes in memory only.
	 */
	static final  void updateFromMap(Map incomingMap, boolean onMemory)
	{
		props.putAll(incomingMap);
		onMemoryProps.putAll(incomingMap);
		Log.logger.info(props.toString());
		
		boolean validGuid=validateGuid(props.getProperty("COMPONENT_GUID"),onMemory);
		Log.logger.debug("On-Memory update ; Is JVM GUID valid ? {} ",validGuid);

		JvmMonitorConfig.getInstance().load();
		OffloadConfig.loadConfiguration();
		
		applyBusinessTransTests(onMemory);
	}

 /**
  * Like validateJvmGuid, but takes the fallback GUID as a parameter; blank input leaves
  * componentGuid unchanged and returns false.
  */
 private static boolean validateGuid(String propsguid,boolean onMemory)
    {
    	boolean correctGuid=false;
		String guid = System.getProperty("eG_Component_GUID");
		
		if (guid == null || guid.length() <= 0)
		{
			guid = propsguid;
		}
		if(guid != null && guid.length()> 0)
		{
			componentGuid = guid;
			Log.logger.info("JVM is assigned with the GUID : {}",componentGuid);
			correctGuid=true;
		} else
		{
			Log.logger.warn("JVM GUID is Null or Empty !!! ");
		}
		return correctGuid;
    }

 /**
  * Returns a new map on each call, with every default as text in props form. Times are in the
  * units the update methods expect, so MAX_POJO_CALL_TRACE_TIME "10" becomes 10000 ms, and the
  * measure period "300" becomes 300000 ms.
  */
 static HashMap<String,String> getDefaultProperties()
 {
	 HashMap<String,String> defaultConfig=new HashMap<String, String>();
		
		defaultConfig.put(Monitoring_Mode,"1");
		defaultConfig.put(Max_URL_Segments,"3");
		defaultConfig.put(Excluded_Patterns,defaultExcludedPatterns);
		defaultConfig.put(Slow_URL_Threshold,"4000.0");
		defaultConfig.put(Stalled_URL_Threshold,"60000.0");
		defaultConfig.put(Method_Exec_CutOff,"250.0");
		defaultConfig.put(SQL_Exec_CutOff,"50.0");
		defaultConfig.put(Max_Slow_URLs_Per_Test_Period,DEFAULT_LIMIT + "");
		defaultConfig.put(Max_Error_URLs_Per_Test_Period,DEFAULT_LIMIT + "");
		defaultConfig.put(Max_Stalled_URLs_Per_Test_Period,DEFAULT_LIMIT + "");
		defaultConfig.put(Max_Healthy_URLs_Per_Test_Period,DEFAULT_LIMIT + "");
		defaultConfig.put(Healthy_URL_Trace,"false");
		defaultConfig.put(egMeasPeriod,"300");
		defaultConfig.put(Manual_Excluded_Patterns, defaultExcludedPatterns);
		//Url patterns : None default
		defaultConfig.put("URL_Patterns", "None");
		defaultConfig.put(MAX_POJO_CALL_TRACE_COUNT, "1000");
		defaultConfig.put(MAX_POJO_CALL_TRACE_TIME,"10");
		defaultConfig.put(RECURSION_TRACE_LIMIT,"1000");
		defaultConfig.put(MAX_POINTCUT_LIMIT,"1000");
		defaultConfig.put(MAX_EXCEPTION_TRACE_LINE_COUNT,DEFAULT_LIMIT + "");
		defaultConfig.put(INCLUDE_EXCEPTIONS,"None");
		defaultConfig.put(IGNORE_EXCEPTIONS,"None");
		// The Java literal is one backslash character.
		defaultConfig.put(Chars_TO_Exclude,"\\");
		defaultConfig.put(MAX_AUTO_GROUPED_URLS,DEFAULT_GROUPED_URLS + "");
		defaultConfig.put(MAX_MANUAL_GROUPED_URLS,DEFAULT_GROUPED_URLS + "");
		defaultConfig.put(MAX_SQL_QUERY_COUNT,"500");
		defaultConfig.put(HTTP_STATUS_CODE, "false");
		defaultConfig.put(HTTP_COOKIES,"false");
		defaultConfig.put(HTTP_HEADERS,"false");
		defaultConfig.put(TRACK_CPU_TIME,"false");
		defaultConfig.put(TRACK_BLOCKED_WAITED_TIME,"false");
		defaultConfig.put(MAX_MONGODB_QUERY_LENGTH,"1024");
		defaultConfig.put(MAX_SQL_ERROR_QUERY_COUNT,"10");
		defaultConfig.put(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT,"5");
		defaultConfig.put(MAX_EXCE_FQEN_CAPTURE_LIMIT,"100");
		defaultConfig.put(MAX_EXCE_TRACE_COUNT_LIMIT,"1000");
		defaultConfig.put(REMOTE_HEADER_ADDRESS, "X-Forwarded-For");
		
		return defaultConfig;
 }

 
    public static int getLazyTimePeriod() {
    	return lazyTimePeriod;
    }


	static String getExcludePath() {
		return excludePath;
	}

	static File getExcludeFile() {
		return excludeFile;
	}
	
	/**
	 * Returns -1 when the exclude file is null, missing, empty or unreadable.
	 */
	static long getExcludeFileLastModified(){
		if(isFileNonEmpty(excludeFile))
		{
			try
			{
				return excludeFile.lastModified();
			}
			catch(Exception e)
			{
				return -1L;
			}
		}
		return -1L;
	}

	
	
	/**
	 * Logs at info on every call.
	 */
	static boolean isRequestFullConfigs()
	{
		Log.logger.info(" Request full test configs from Nimbus Agent : {}",requestFullConfigs);

		return requestFullConfigs;
	}
	
	static void setRequestFullConfigs(boolean value)
	{
		Log.logger.info(" Request full test configs from Nimbus Agent set to : {}",value);

		requestFullConfigs=value;
	}
	

	/**
	 * Any Throwable, such as a SecurityException, is logged, and an empty Properties is returned.
	 */
	static Properties getSystemProperties() {
		try {
			return System.getProperties();
		}
		catch(Throwable n)
		{ Log.logger.warn("Getting Exception while fetching System.getProperties() {}",n);
			;
		}
		return new Properties();
	}
	
	/**
	 * Any Throwable is logged, and an empty HashMap is returned.
	 */
	static Map getSystemEnv() {
		try
		{
		return System.getenv();
		}
		catch(Throwable n)
		{ Log.logger.warn("Getting Exception while fetching System.getSystemEnvVariable() {}",n);
		;
		}
		return new HashMap();
	}
	/**
	 * These file getters return null until initFilePaths has run.
	 */
	static File getBtmLoggingFile() {
		return btmLoggingFile;
	}



	static File getBtmOtherFile() {
		return btmOtherFile;
	}



	static File getConfigFile() {
		return configFile;
	}



	static File getCustomFile() {
		return customFile;
	}
	

	static File getThresholdFile() {
		return thresholdFile;
	}

	
	static File getAutodiscoveryFile() {
		return autodiscoveryFile;
	}

	static String getBtmOtherPath() {
		return btmOtherPath;
	}

	static String getBtmLoggingPath() {
		return btmLoggingPath;
	}
}
