package com.eg.agent.measure;

import com.eg.agent.RetransformThread;
import com.eg.agent.adapter.MeasureMethodVisitor;
import com.eg.btm.CommonUtils;
import com.eg.btm.Log;
import com.eg.btm.MeasureException;
import com.eg.btm.Reserved;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 
 * This is main class, which provides the all functionality & APIS for 
 * Instrumentation capability.
 * 
 */
public final class MeasureManager
{

	/** Store for Measure configuration - Method type*/
	private static final ConcurrentHashMap<String, Measure> methodMeasures = new ConcurrentHashMap<String, Measure>();

	/**Store for Measure configuration - Request Parameter type*/
	private static final ConcurrentHashMap<String, Measure> requestMeasures = new ConcurrentHashMap<String, Measure>();

	/**Store for Measure configuration - HTTP Session type*/
	private static final ConcurrentHashMap<String, Measure> sessionMeasures = new ConcurrentHashMap<String, Measure>();
	
	/**Store for Measure configuration - URL pattern type*/
	private static final ConcurrentHashMap<String, Measure> urlMeasures = new ConcurrentHashMap<String, Measure>();

	/**Instrumentation capability initialized starts with this variable.*/
	private static boolean enabled = false;
	
	/** Measure: New Method keys which needs to be instrumented*/
	private static final ConcurrentHashMap pendingMethodKeys = new ConcurrentHashMap();
	
	/** Measure: Previous batch of Method keys which needs to be instrumented*/
	private static final ConcurrentHashMap previousMethodKeys = new ConcurrentHashMap();
	

	/** Measure: Collection to hold the method descriptors & types*/
	private static final HashMap<Object, Object> typeDescriptors = new HashMap<Object, Object>();
	
	//Initialize the method descriptors & types with available data types.
	static {			
		//Primitive types
		typeDescriptors.put("void", Type.VOID_TYPE);
		// Primitive names map to ASM Type objects whose toString gives the one-letter descriptor,
		// e.g. "int" gives "I"; toMethodDescriptor relies on that.
		typeDescriptors.put("boolean", Type.BOOLEAN_TYPE);
		typeDescriptors.put("char", Type.CHAR_TYPE);
		typeDescriptors.put("byte", Type.BYTE_TYPE);
		typeDescriptors.put("short", Type.SHORT_TYPE);
		typeDescriptors.put("int", Type.INT_TYPE);
		typeDescriptors.put("float", Type.FLOAT_TYPE);
		typeDescriptors.put("long", Type.LONG_TYPE);
		typeDescriptors.put("double", Type.DOUBLE_TYPE);
		
		//Primitive arrays
		typeDescriptors.put("boolean[]", Type.getDescriptor(boolean[].class));
		// Primitive arrays map straight to descriptor strings, e.g. "int[]" gives "[I".
		typeDescriptors.put("char[]", Type.getDescriptor(char[].class));
		typeDescriptors.put("byte[]", Type.getDescriptor(byte[].class));
		typeDescriptors.put("short[]", Type.getDescriptor(short[].class));
		typeDescriptors.put("int[]", Type.getDescriptor(int[].class));
		typeDescriptors.put("float[]", Type.getDescriptor(float[].class));
		typeDescriptors.put("long[]", Type.getDescriptor(long[].class));
		typeDescriptors.put("double[]", Type.getDescriptor(double[].class));
	}

	private MeasureManager()
	{
		//No operation
	}

	/**
	 * Configures the BT and IC Measures
	 * 
	 * @param properties The properties
	 */
	public static void configure(Properties properties)
	{
		// Any MeasureException is swallowed here; loadMeasures catches and logs other failures
		// itself.
		try
			{
				String icIDs = "IC_IDS";
				String icPrefix = "IC_";
				loadMeasures(properties, icIDs, icPrefix);
			}
		catch (MeasureException exception)
			{
				//No Operation
			}
	}

	/**
	 * Configures the BT measures only, by using this we can confirm only
	 * Business transaction measures
	 * 
	 * @param properties The properties
	 * @param delimiter Not used
	 */
	public static void configureBt(Properties properties, String delimiter)
	{
		try	
			{
				// BT IDs and entries live under this longer prefix but are loaded into the same
				// maps as the plain IC measures.
				String btIDs = "business.context.conf.bt.IC_IDS";
				String btPrefix = "business.context.conf.bt.";
	
				loadMeasures(properties, btIDs, btPrefix);
			}
		catch (MeasureException exception)
			{
				//No Operation
			}

	}

	/**
	 * <p>
	 * 	Reads the measure configurations from the properties file.
	 * </p>
	 * 
	 * 
	 * @param props The properties
	 * @param PROPERTY_IDS The IDs (for the IDs and BT)
	 * @param PROPERTY_PREFIX The prefix (for the IDs and BT)
	 */
	public static void loadMeasures(Properties props, String PROPERTY_IDS, String PROPERTY_PREFIX)
	{
		
		Log.logger.info("[IC_for_APM] Entering to add the IC Measure...");

		try	
			{
				String[] ids = null;
				int len = 0;
				String strIds = props.getProperty(PROPERTY_IDS, null);
				
				if(strIds!=null)
					{
						// IDs and each measure's value are split on the literal three-character
						// separator "~|~"; for example "A~|~B" yields the IDs A and B.
						ids = strIds.split("\\~\\|\\~");
					
						if(ids==null)
							ids = new String[]{strIds};
	
						len = ids.length;
						
						// Set once any ID property is present; this class never resets it to
						// false.
						if(len>0)
							enabled = true;
					}

				if (Log.logger.isDebugEnabled())
					Log.logger.debug("[IC_for_APM] IC Measure IDs: " + Arrays.toString(ids));
				

				String props_content = "";
				String fieldDesc = null;
				Integer fieldType = -1;
				Integer fetchType = -1;
				String methodSig = null;
				String methodName = null;
				String className = null;
				
				Integer methodArgIdx = -1;
				Boolean fetchOnce = true;
				Boolean reqObj = false;
				Boolean readIC_Begin = false;
				
				String sessionName = null;
				String urlPattern = "*";
				String measureID = null;

				// An ID without its own prefixed property is skipped without a warning.
				for (int i = 0; i < len; i++) 
					{
						measureID = ids[i];
						props_content = props.getProperty(PROPERTY_PREFIX + measureID, null);
	
						Log.logger.debug("[IC_for_APM] - Property & Value {} : {} ", PROPERTY_PREFIX + measureID, props_content);
	
						if (props_content != null)
							{
								// Field positions are fixed: 0 description, 1 field type, 2 fetch
								// type, 3 class, 4 method, 5 signature, 6 argument index, 7 fetch
								// once, 8 request object, 9 execute at begin, 10 session name, 11
								// URL pattern. A shorter value logs a warning for each missing
								// field and keeps its default.
								String[] values = props_content.split("\\~\\|\\~");
								
								//Description
								fieldDesc=null;
								// These locals are declared outside the loop, so each one is reset
								// before its read; without the reset, a field missing from this
								// measure would keep the previous measure's value.
								try {
									fieldDesc = values[0];
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Measure Description from props!!.. Setting the default value..{Measure id = {} ", measureID);
								}
	
								//Field type
								fieldType=-1;
								try {
									fieldType = parseIntOrDefault(values[1], -1);
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Field Type from props!!.. Setting the default value..{Measure id = {} ", measureID);
								}
	
								//Instrumentation Type
								fetchType=-1;
								try {
									fetchType = parseIntOrDefault(values[2], -1);
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Fetch Type from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
	
								//Method class name
								className=null;
								try {
									className = values[3];
									
									// Only request measures (fetch type 2) have slashes turned
									// into dots here.
									if(fetchType==2 && className!=null)
										className = className.replaceAll("/", ".");
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Classname from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
								
								//Method name
								methodName=null;
								try {
									methodName = values[4];
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Methodname from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
	
								//Method signature
								methodSig=null;
								try {
									methodSig = values[5];
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Method Signature from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
	
								//Method argument index
								methodArgIdx=-1;
								try {
									methodArgIdx = parseIntOrDefault(values[6], -1);
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Method Argument Index from props!!.. Setting the default value..{Measure id = {}", measureID);
								}	
	
								//Method argument captured the first time or every time
								fetchOnce=true;
								try {
									fetchOnce = parseBooleanOrDefault(values[7], true);
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading FetchOnce from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
	
								//Request Object
								reqObj=false;
								try {
									reqObj = parseBooleanOrDefault(values[8], false);
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Request Object from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
	
								//Execute at Begin or End
								readIC_Begin=false;
								try {
									readIC_Begin = parseBooleanOrDefault(values[9], false);
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Execute at Begin or End from props!!.. Setting the default value..{Measure id = {}", measureID);
								}				
	
								//Session attribute name
								sessionName=null;
								try {
									sessionName = values[10];
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading Session attribute name from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
	
								//URL pattern (any one)
								urlPattern="*";
								try {
									urlPattern = values[11];
								} catch (Exception e) {
									Log.logger.warn("[IC_For_APM] Exception while reading URL patterns from props!!.. Setting the default value..{Measure id = {}", measureID);
								}
								
								boolean validMeasure = validateMeasure(measureID, fieldType, fetchType, className, methodName, methodSig, methodArgIdx, fetchOnce, reqObj, readIC_Begin, sessionName, urlPattern);
	
								Measure measure = null;
	
								//@NOTE: Once you add new IC Type, you need to add the instrumentation functionality also for the same
	
								if(validMeasure)
									{
										measure = new Measure();
										measure.setId(measureID);
										measure.setDescription(fieldDesc);
										measure.setFieldType(fieldType);
										measure.setFetchType(fetchType);
										measure.setClassName(className);
										measure.setMethodName(methodName);
										measure.setMethodDescriptor(methodSig);
										measure.setArgumentIndex(methodArgIdx);
										measure.setFetchOnce(fetchOnce);
										measure.setPassRequestObject(reqObj);
										measure.setExecuteAtBegin(readIC_Begin);
										measure.setSessionName(sessionName);
										measure.setUrlPattern(urlPattern);
			
										//Holds this Measure object into a collection
										registerMeasure(measure);
		
										if (fetchType == 1)
											{
												// These keys use the raw configured signature, not
												// the converted descriptor; only their equality
												// between loads matters here.
												ArrayList methodkeys = (ArrayList) pendingMethodKeys.get(className);
		
												if (methodkeys == null)
													{
														methodkeys = new ArrayList();
														methodkeys.add(methodName + "#" + methodSig);
														pendingMethodKeys.put(className, methodkeys);
													}
												else
													methodkeys.add(methodName + "#" + methodSig);
											}
									}

								Log.logger.debug("_MEASURE_ID = {} ; _MEASURE_NAME= {} ; _MEASURE_METHOD_TYPE= {} ; _MEASURE_CLASS_NAME= {} ; _MEASURE_METHOD_NAME= {} ; _MEASURE_METHOD_DESC= {} ; _MEASURE_ARGUMENT_INDEX= {} ; _MEASURE_CAPTURE_FIRST_EXECUTION= {} ; _MEASURE_PASS_REQUEST_OBJ= {} ; _MEASURE_EXECUTE_AT_BEGIN= {} ; _MEASURE_SESSION_NAME= {} ; _MEASURE_URL_PATTERN= {} ", measureID, fieldDesc, fetchType, className, methodName, methodSig, methodArgIdx, fetchOnce, reqObj, readIC_Begin, sessionName, urlPattern);
							}
					}

				// Runs after every load. A load with no method measures still replaces the
				// previous batch with an empty one, so the next load treats every class as new.
				if (pendingMethodKeys != null)
					notifyChangedClasses();
			}
		catch (Exception exp)
			{

				Log.logger.warn("[IC_For_APM] Error while setting the IC Measures  : {} ", exp);
			} 

	}

     /**
     * During configuration changes, instruments the newly added measures
     */
	private static void notifyChangedClasses()
	{
		Hashtable notifyTbl = new Hashtable();
		ArrayList cur_methodKeys = null;
		ArrayList prev_methodKeys = null;
		String className = null;

		Enumeration newItr = pendingMethodKeys.keys();

		while (newItr.hasMoreElements())
			{				
				className = (String) newItr.nextElement();
				cur_methodKeys = (ArrayList) pendingMethodKeys.get(className);
				// Sorting in place lets the comparison ignore configuration order; lists keep
				// duplicates, so a repeated key counts as a change.
				Collections.sort(cur_methodKeys);

				if (previousMethodKeys.containsKey(className))
					{
						prev_methodKeys = (ArrayList) previousMethodKeys.get(className);
						Collections.sort(prev_methodKeys);

						boolean isNotEqual = !(cur_methodKeys.equals(prev_methodKeys));

						if (isNotEqual)
							notifyTbl.put(className, cur_methodKeys);
					}
				else
					notifyTbl.put(className, cur_methodKeys);
			}

		// The previous batch must be replaced before pending is cleared. Both maps then hold the
		// same list objects, and clearing pending removes only its entries, not the lists.
		previousMethodKeys.clear();
		previousMethodKeys.putAll(pendingMethodKeys);
		pendingMethodKeys.clear();

		if (notifyTbl.size() > 0)
			{
				// Only classes that are new or whose key list changed are retransformed; a class
				// dropped from the configuration is not in the table. Only class names are handed
				// on.
				ArrayList classNotifyList = new ArrayList(notifyTbl.keySet());
				
				//To Instrument the methods using new thread.. after updating the notifyTbl 				
				new RetransformThread(classNotifyList);
			}
	}

     /**
     * This API will helps you to the Validate your IC Measure (Legacy Agent).
     * 
     * @param measureID The measure ID
     * @param fieldType The field type
     * @param fetchType The fetch type
     * @param className The class name
     * @param methodName The method name
     * @param methodSig The method signature
     * @param methodArgIdx The method argument index
     * @param fetchOnce The fetch once
     * @param reqObj The request object
     * @param readIC_Begin The IC begin
     * @param sessionName The session name
     * @param urlPattern The URL pattern
     * @return The boolean indicating that measure is valid or not
     */
	private static boolean validateMeasure(String measureID, int fieldType, int fetchType, String className, String methodName, String methodSig, int methodArgIdx, boolean fetchOnce, boolean reqObj, boolean readIC_Begin, String sessionName, String urlPattern)
	{
				
		if (!isValidFieldType(fieldType))
			{
				Log.logger.warn(" Invalid Measure, you have entered invalid FieldType.. [Measure id = {}]", measureID );
				return false;
			}
		
		if (!isValidFetchType(fetchType))
			{
				Log.logger.warn(" Invalid Measure, you have entered invalid FetchType.. [Measure id = {}]", measureID );
				return false;
			}

		if (!isValidTarget(fetchType, className, true))
			{
				Log.logger.warn(" Invalid Measure, you have entered invalid ClassName.. [Measure id = {}]", measureID );
				return false;
			}

		if (!isValidTarget(fetchType, methodName, false))
			{
				Log.logger.warn(" Invalid Measure, you have entered invalid MethodName.. [Measure id = {}]", measureID );
				return false;
			}

		if (!isValidMethodDesc(fetchType, methodSig))
			{
				Log.logger.warn(" Invalid Measure, you have entered invalid MethodDesc.. [Measure id = {}]", measureID );
				return false;
			}

		if (!isValidArgumentIndex(fetchType, methodArgIdx))
			{
				Log.logger.warn(" Invalid Measure, you have entered invalid MethodArgumentIndex.. [Measure id = {}]", measureID );
				return false;
			}
		
		// Only URL measures (fetch type 4) require a session name and URL pattern. Checks run in
		// this order, and only the first failure is logged.
		if (fetchType == 4)
			{
				if (sessionName == null)
					{
						Log.logger.warn(" Invalid Measure, Request Parameter Name is NULL.. [Measure id = {}]", measureID );
						return false;
					}

				if (urlPattern == null)
					{
						Log.logger.warn(" Invalid Measure, URL Pattern is NULL.. [Measure id = {}]", measureID );
						return false;
					}
			}
		
		return true;
	}

	private static boolean isValidFieldType(int fieldType)
	{
		boolean retValue = false;
		
		if(1==fieldType ||  2==fieldType)
			retValue = true;
		
		return retValue;
	}
	
	private static boolean isValidFetchType(int fetchType)
	{
		boolean retValue = false;
		
		if(1==fetchType || 2==fetchType ||  3==fetchType ||  4==fetchType)
			retValue = true;		
		
		return retValue;
	}

	private static boolean isValidTarget(int fetchType, String target, boolean is_classname)
	{
		boolean retValue = false;
		
		if(1==fetchType || 2==fetchType)
			{
				// For method and request measures, each dot-separated part must start with a
				// letter, '_' or '$' and must not be a reserved word; "com/x/Svc" is checked as
				// "com.x.Svc". Fetch types 3 and 4 accept any value, including null.
				Pattern pattern = Pattern.compile("[A-Za-z_$]+[a-zA-Z0-9_$]*");
				
				if (target == null)
					return false;
				
				if (is_classname)
					{
						if (target.contains("/"))
							target = target.replaceAll("/", ".");
					}
	
				String[] tokens = target.split("\\.");
	
				for (String token : tokens)
					{
						if (Reserved.keywords.contains(token) || !pattern.matcher(token).matches())
							return false;
					}
				
				retValue = true;
			}
		else if(3==fetchType || 4==fetchType)
				retValue = true;
		
		return retValue;
	}

	/**
	 * Method measures need a descriptor containing parentheses; the other
	 * fetch types accept any descriptor.
	 * 
	 * @param fetchType The fetch type
	 * @param methodDesc The method descriptor
	 */
	private static boolean isValidMethodDesc(int fetchType, String methodDesc)
	{
		boolean retValue = false;
		
		if(1==fetchType && methodDesc != null && methodDesc.indexOf("(") > -1 && methodDesc.indexOf(")") > -1)
			retValue = true;
		else if(2==fetchType || 3==fetchType || 4==fetchType)
			retValue = true;
		
		return retValue;
	}

	/**
	 * Method measures need a positive argument index; the other fetch types
	 * accept any index.
	 * 
	 * @param fetchType The fetch type
	 * @param argIndex The argument index
	 */
	private static boolean isValidArgumentIndex(int fetchType, int argIndex)
	{
		boolean retValue = false;
		
		if(1==fetchType && argIndex > 0)
			retValue = true;
		else if(2==fetchType || 3==fetchType || 4==fetchType)
			retValue = true;
		
		return retValue;		
	}

	/**
	 * 
	 * Register the IC Measures to corresponding collection 
	 * 
	 * @param measure The measure
	 */
	private static void registerMeasure(Measure measure)
	{
		String identifier = measure.getId();
		Log.logger.info("[IC_For_APM] Started to add the Measure...[Measure id = {}]", identifier);
		
		int fetchType = measure.getFetchType();
		
		if(fetchType==1)
			{
				// Method measures are keyed by class, method and converted parameter descriptor,
				// e.g. "com/x/Svc.run.Ljava/lang/String;I". The other types are keyed by measure
				// ID, so a repeated ID replaces the earlier measure.
				String methodDesc = toMethodDescriptor(measure.getMethodDescriptor());
				// The class name goes into the key as configured (only fetch type 2 has slashes
				// turned into dots), so it matches a lookup only if the owner passed to
				// findMeasure is written the same way.
				String classWithMethodKey = buildMethodKey(measure.getClassName(), measure.getMethodName(), methodDesc);
	
				if (classWithMethodKey != null)
					{
						// The stored measure keeps the converted descriptor, not the configured
						// text.
						measure.setMethodDescriptor(methodDesc);
						methodMeasures.put(classWithMethodKey, measure);
					}
			}
		else if(2==fetchType)
			requestMeasures.put(identifier, measure);
		else if(3==fetchType)
			sessionMeasures.put(identifier, measure);
		else if(4==fetchType)
			urlMeasures.put(identifier, measure);
	}

	/**
	 * To find out the measure based on the key. Key is generated based on the
	 * ClassName,MethodName, MethodDescription values.
	 * If we pass null, then we have to get an exception that should be handled
	 * 
	 * @param className The class name
	 * @param methodName The method name
	 * @param methodDesc The method description
	 * @return The object array
	 */
	private static Object[] findMeasure(String className, String methodName, String methodDesc)
	{
		Object[] result = null;
		
		try
			{
				// Text between the first character and the last ')' is used, so the return type is
				// dropped: "(Ljava/lang/String;I)V" gives "Ljava/lang/String;I", and methods
				// differing only in return type share a key. A descriptor without ')' makes
				// substring throw; that is logged and null is returned, so no measure is found.
				String methodSignature = extractSignature(methodDesc);
				
				if(methodSignature!=null)
					{
						String classWithMethodKey = buildMethodKey(className, methodName, methodSignature);
	
						if (methodMeasures.containsKey(classWithMethodKey))
							{
								Log.logger.debug("[IC_for_APM] [MeasureUtil] Getting Meaure for classWithMethodKey : {} ", classWithMethodKey);
								Measure measure = methodMeasures.get(classWithMethodKey);
								result = new Object[2];
								result[0] = measure;
								result[1] = classWithMethodKey;
								
								Log.logger.debug("[IC_for_APM] [MeasureUtil] Found Meaure: {} for classWithMethodKey : {} ", measure.getId(), classWithMethodKey);
							}
					}
			}
		catch(MeasureException exception)
			{
				//No operation
			}
		
		return result;
	}

	/**
	 * To generate the key for collection (methodMeasures). Key will generate based on
	 * these 3 values only. In order to uniquely identify the corresponding IC.
	 * 
	 * @param className The class name
	 * @param methodName The method name
	 * @param methodDesc The method description
	 * @return The method key as string
	 */
	private static String buildMethodKey(String className, String methodName, String methodDesc)
	{
		String key = null;
		try
			{
				// Returns null if any part is null, so such a measure is never stored.
				if(className!=null && methodName!=null && methodDesc!=null)
					key = className + "." + methodName + "." + methodDesc;
			}
		catch(MeasureException exception)
			{
				//No operation
			}
				
		return key;
	}

	/**
	 * To get the IC_Measures (Methods) from the collection
	 * 
	 * @return java.util.concurrent.ConcurrentHashMap
	 */
	private static ConcurrentHashMap<String, Measure> getMethodMeasures()
	{
		return methodMeasures;
	}

	/**
	 * @return the requestMeasures
	 */
	public static ConcurrentHashMap<String, Measure> getRequestMeasures() {
		return requestMeasures;
	}

	/**
	 * @return the sessionMeasures
	 */
	public static ConcurrentHashMap<String, Measure> getSessionMeasures() {
		return sessionMeasures;
	}

	/**
	 * @return the urlMeasures
	 */
	public static ConcurrentHashMap<String, Measure> getUrlMeasures() {
		return urlMeasures;
	}

	/**
	 * Cuts the value at its last '@' and removes the session id from the URL
	 * 
	 * @return the url with URL pattern matching
	 */
	public static String stripSessionId(String requestURL)
	{
		String url = null;
		
		// Returns null when there is no '@'. For "/shop/cart;jsessionid=42 @node" the result is
		// "/shop/cart"; a ";jsessionid=" at position 0 is left in place.
		if(requestURL!=null && requestURL.lastIndexOf("@") > -1)
			{
				url = requestURL.substring(0, requestURL.lastIndexOf("@")).trim();
				int idx = url.indexOf(";jsessionid=");
	
				if(idx>0)
					url = url.substring(0, idx);
			}
		
		return url;
	}

	/**
	 * To check whether the URL has matches atleast one of the value in the URL patterns array or not
	 * 
	 * @param urlToCheck The URL to check
	 * @param patternsArray The URL patterns
	 * 
	 * @return boolean whether the URL has matches atleast one of the value in the URL patterns array or not
	 */
	public static boolean matchesAny(String urlToCheck, ArrayList patternsArray)
	{
		boolean result = false;

		// The list must be non-null. A null URL or null entries never match, and the first match
		// returns at once.
		for (int i = 0; i < patternsArray.size(); i++)
		{
			String pattern = (String) patternsArray.get(i);

			if (urlToCheck != null && pattern != null)
			{
				result = CommonUtils.wildcardMatches(urlToCheck, pattern);

				if (result)
					return result;
			}
		}

		return result;
	}

	/**
	 * To remove the Measure
	 * 
	 * @param measureID The measure ID
	 * @param keyValue The key value
	 * @param fetchType The fetch type
	 */
	public static void removeMeasure(String measureID, String keyValue, int fetchType)
	{
		ConcurrentHashMap<String, Measure> measuresMap = null;
		
		if (measureID != null && keyValue != null)
			{
				try {
						// Only the method (1) and request (2) maps are handled. For method
						// measures keyValue is the class-method-descriptor key, for request
						// measures the measure ID. Other fetch types remove nothing but still log
						// success.
						if(1==fetchType)
							measuresMap = getMethodMeasures();
						else if(2==fetchType)
							measuresMap = getRequestMeasures();

						//Remove the Measure for tuning
						if(measuresMap!=null)
							measuresMap.remove(keyValue);
						
						Log.logger.debug("[IC_For_APM] Successfully removed the measure.. [Measure id = {}]", measureID);

					} 
				catch (Exception exp)
					{
						Log.logger.warn("[IC_For_APM] Couldnt able to remove the measure..[Measure id = {}]", measureID);
						Log.logger.trace("Exception : {}", exp);
					} 
			}
	}

	/**
	 *
	 * Finds out the particular measure object from the list by matching the
	 * key
	 * 
	 * @param keyValue The key value
	 * @param measureID The measure ID
	 * @return The measure
	 */
	public static Measure findMeasureByKey(String keyValue, String measureID)
	{
		Measure measure = null;

		try {
			// Only method measures are searched; measureID is used only in the warning.
			measure = methodMeasures.get(keyValue);
		}
		catch (Exception exp)
		{
			Log.logger.warn("Exception while retrieving Method Argument Measures by its key...[Measure id = {}]", measureID);
		}

		return measure;
	}
	
	/**
	 * This API will returns 'Integer' from the given string, if its not proper
	 * one then assign the default value.
	 * 
	 * @param intValue The value to parse
	 * @param defaultValue The default value
	 */
	private static Integer parseIntOrDefault(String intValue, int defaultValue)
	{
		Integer intValueObj = defaultValue;
		
		// Null, blank and the literal text "null" keep the default; non-numeric text is logged and
		// also keeps the default, while " 3 " gives 3.
		if(intValue!=null && !intValue.equals("null"))
			{	
				try
					{
						if(intValue!=null)
							{
								String strValue = intValue.trim();
						
								if(strValue.length()>0)
									intValueObj = Integer.parseInt(strValue);
							}
					}
				catch(Exception exc)
					{
						Log.logger.warn("Exception while parsing String to int, so default value has set..{}", exc);
					}				
			}

		return intValueObj;
	}

	/**
	 * This API will returns 'boolean' value from the string.
	 * 
	 * @param booleanValue The value to parse
	 * @param defaultValue The default value
	 */
	private static Boolean parseBooleanOrDefault(String booleanValue, boolean defaultValue)
	{
		// Any non-blank value other than "true", ignoring case, gives false rather than the
		// default: "yes" yields false.
		Boolean booleanValueObj = defaultValue;
		
		try
			{
				if(booleanValue!=null)
					{
						String strValue = booleanValue.trim();
						
						if(strValue.length()>0)
							booleanValueObj = Boolean.parseBoolean(strValue);
					}
			}
		catch(Exception exc)
			{
				Log.logger.warn("Exception while parsing String to boolean, so default value has set..{}", exc);
			}				
		
		return booleanValueObj;
	}

	/**
	 * Converts a parenthesized, comma separated parameter list into concatenated
	 * type descriptors, e.g. (java/lang/String,int) -> Ljava/lang/String;I
	 * 
	 * @param methodDesc The parameter list
	 */
	private static String toMethodDescriptor(String methodDesc)
	{
		// Returns an empty string, never null, when the value is null, has no '(' or fails to
		// parse.
		String new_methodDesc = "";
		
		try
			{
				String methodStr = null;
				
				if(methodDesc!=null)
					methodStr = methodDesc.replaceAll("\\s","");
				
				 if(methodStr!=null && methodStr.indexOf("(") > -1)
				 	{				 	
					    // The first and last characters are dropped as the parentheses, so the
					    // value must be wrapped in them; for example "(java/lang/String, int[],
					    // long)" becomes "Ljava/lang/String;[IJ" once spaces are removed.
					    List<String> list = Arrays.asList(methodStr.substring(1, methodStr.length() - 1).split(","));
					    List<String> arguments = new ArrayList<String>(list);
					    
					    if(arguments!=null)
					    	{
							    for (int i = 0; i < arguments.size(); i++)
							    	{
							    		String current = (String) arguments.get(i);
							    		
							            if(current!=null && current.length()>0)
							            	{
										       if (typeDescriptors.containsKey(current))
										    	   {
											            	String dataType = (typeDescriptors.get(current)).toString();
								            				new_methodDesc = new_methodDesc + "" + dataType;
										            }
										       else if(current!=null && current.lastIndexOf("[") > -1)
										       		{
										       			// Non-primitive arrays get a single "[L" prefix,
										       			// e.g. "java/lang/String[]" becomes
										       			// "[Ljava/lang/String;".
										       			String arrayType = current.substring(0, current.lastIndexOf("["));
										       			String dataType = "";
										       			
										       			if(arrayType.length()>0)
										       				dataType = "[L" + arrayType +";";
										       			
							            				new_methodDesc = new_methodDesc + "" + dataType;
										       		}
										       else
										       		{
										              	// Class names are copied as written, so they must
										              	// use the slash form to match a JVM descriptor.
										              	String dataType = "L" + current +";";
						           				
							            				new_methodDesc = new_methodDesc + "" + dataType;
										       		}
							            	}
							    	}
					    	}
				 	}
			}
		catch(Exception exc)
			{
				Log.logger.warn("[IC_For_APM] Error while parsing the method description.. {}", exc);
			}
		
		return new_methodDesc;
	}
	
	/**
	 * This API will helps you to the extract signature from the Method description.
	 * 
	 * @param methodDesc The method descriptor
	 */
	private static String extractSignature(String methodDesc)
	{
		String methodSignature = null;
		
		try
			{
				if(methodDesc!=null)
					methodSignature = methodDesc.substring(1, methodDesc.lastIndexOf(")"));
			}
		catch(Exception exc)
			{
				Log.logger.warn("[IC_For_APM] Exception while getting Method signature from Method description {} ", exc);
			}
		
		return methodSignature;
	}

	/**
	 * Wraps the method visitor when a method measure is configured for the method.
	 * 
	 * @param access The access flags
	 * @param mv The method visitor
	 * @param name The method name
	 * @param descriptor The method descriptor
	 * @param owner The class name
	 * @return The wrapped or the given method visitor
	 */
	public static MethodVisitor wrapVisitor(final int access, final MethodVisitor mv, final String name, final String descriptor, final String owner)
	{

		MethodVisitor mvr = mv;

		// Skips descriptor parsing for every visited method when no method measure exists.
		if(MeasureManager.getMethodMeasures().isEmpty())
			return mvr;

		Object[] measureDetails = findMeasure(owner, name, descriptor);

		// The visitor is wrapped only on an exact class, method and parameter descriptor match.
		if (measureDetails!=null && measureDetails.length==2) 
			{
				Measure measureObj = (Measure) measureDetails[0];
				String classWithMethodKey = (String) measureDetails[1];
				
				String measureID = measureObj.getId();				
				int methodArgIndex = measureObj.getArgumentIndex();
				
				Log.logger.debug("[IC_for_APM] [MeasureUtil] Instrumenting Meaure ID: {} ", measureID);
				
				mvr = new MeasureMethodVisitor(access, mvr, name, descriptor, owner, measureID, methodArgIndex, classWithMethodKey);
			}
		
		return mvr;
	}

	/**
	 * To get the Method object based on the method name heavily depends on this.
	 * Its an utility to avoid NoSuchMethodException.
	 * 
	 * @param cls class --> Class through which the we need the java.lang.reflect.method object
	 * @param methodName String --> name of the method which we need
	 * @param args Class[]--> parameter list for the method
	 * @param getSuperClazz boolean --> If list of super classes needs to be searched or not
	 * @return java.lang.reflect.Method
	 * 
	 */
	public static Method findMethod(Class cls, String methodName, Class[] args, boolean getSuperClazz) {
		Method method = null;

		if(cls!=null)
		{
			try
			{
				// getMethod sees only public methods, including inherited ones. Null is returned
				// when nothing is found.
				method = cls.getMethod(methodName, args);
			}
			catch(Exception exc1)

			{
				try
				{
					if(getSuperClazz)
					{
						// Walks up the superclasses until a matching public method is found or
						// Object is reached.
						while (method == null && !cls.getName().equals("java.lang.Object"))
						{
							if(method==null)
								cls = cls.getSuperclass();

							try
							{
								method = cls.getMethod(methodName, args);
							}
							catch(Exception ex)
							{
								//no need to log any messages.. it may happen in more cases & it is expected..
							}
						}
					}
				}
				catch(Exception exc2)
				{
					Log.logger.warn("[IC_For_APM] Exception while getting Method from available class.{}",exc2);
				}
			}
		}

		return method;
	}

	/**
	 * Tells whether any measure IDs have been configured.
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}


}
