/*
 * Pulls call details out of framework objects by reflection and carries a tag-and-follow value,
 * guid#~#nodeOrder, from incoming servlet, Mule and JMS requests to outgoing HTTP, JMS, EJB and
 * database calls. Entry methods return maps with fixed keys such as EXTURL, METHOD, NODE_ORDER,
 * TFT_KEY, MATCH and requestID, which the probes read. Outgoing HTTP helpers read the current
 * GUID, derive the next node order from the request's MonitorContext, write the header back onto
 * the call and store the new order in that context, so calls made within one request are numbered
 * in sequence. Static state is shared by all threads: a per-context-path ServletTypeInfo cache,
 * two date formats used only under their own locks, the discovered server name and the discovery
 * request counter. Most reflection failures are logged and turned into "-" values, empty maps or
 * null.
 */
package com.eg.agent.trace.utils;

import static com.eg.btm.Log.AgentLogger;

import com.eg.agent.trace.AsyncAuxContext;
import com.eg.agent.measure.Measure;
import com.eg.agent.measure.MeasureManager;
import com.eg.btm.CommonUtils;
import com.eg.btm.ContainerDetector;
import com.eg.btm.ContainerDiscovery;
import com.eg.btm.Log;
import com.eg.btm.MethodEventProcessor;
import com.eg.btm.MethodInfo;
import com.eg.btm.MonitorContext;
import com.eg.btm.OffloadConfig;
import com.eg.btm.PropsManager;
import com.eg.btm.RedisDetails;
import com.eg.btm.RumConfig;
import com.eg.btm.StateFlags;
import com.eg.jtm.discovery.DiscoveryConfig;
import com.eg.jtm.discovery.DiscoveryResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains the general utility methods to process the data coming from the
 * trace system probes.
 */
public final class TraceUtils
{

	/**
	 * 12-hour pattern with an AM/PM marker in the JVM default time zone, used only for the
	 * human-readable requestID text built by formatDate.
	 */
	private static final String DATE_TIME_PATTERN = "dd/MM/yy hh:mm:ss a";

	/**
	 * SimpleDateFormat keeps mutable state while formatting, so formatDate uses this shared
	 * instance only inside a block synchronized on it.
	 */
	private static final SimpleDateFormat requestDateFormat = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);

	// ServletTypeInfo cache
	private static final ConcurrentHashMap<Object, ServletTypeInfo> contextCache = new ConcurrentHashMap<Object, ServletTypeInfo>();

	/**
	 * 24-hour format switched to UTC by the static block; formatUtcDate synchronizes on it for the
	 * same reason as requestDateFormat, and its output goes under the UTC key of request maps.
	 */
	private static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

	public static final int DEFAULT_LIMIT = 10;

	/**
	 * getStackTraceLines appends this marker after every kept stack line, the last included, so
	 * readers split on it rather than on newlines.
	 */
	public static final String TRACE_LINE_DELIMITER = "?^?";

	private static final String ADD_HEADER_METHOD = "addHeader";

	private static final String ADD_REQUEST_HEADER_METHOD = "addRequestHeader";

	private static final String UNKNOWN_HOST_MARKER = "UNKNOWN_HOST";

	/**
	 * Placeholder stored in result maps when a value is unknown, and the usual default handed to
	 * invokeGetterOrDefault.
	 */
	private static final String EMPTY_VALUE = "-";

	/**
	 * Lower bound of the status range that checkStatusAttribute treats as a forwarded error-page
	 * status; 404 is tested first and reported apart.
	 */
	private static final int HTTP_STATUS_MIN_SUCCESS = 200;

	/**
	 * Exclusive upper bound of that range, so 599 is inside it and 600 is not.
	 */
	private static final int HTTP_STATUS_LIMIT = 600;

	/**
	 * Shared empty argument array for reflective calls to no-argument getters; it is never
	 * written, so sharing it across threads is harmless.
	 */
	public static final Object[] NO_ARGS = new Object[0] ;

	/**
	 * Container server info text, filled once from ServletContext.getServerInfo by
	 * discoverContainerName or replaced by the configured server type, and copied into both
	 * discovery maps as CONTAINER_SERVER_NAME.
	 */
	private static String serverName = null;

	/**
	 * Set once the per-request discovery count reaches PropsManager.getRequestInvokeCount();
	 * nothing in this class sets it back to false.
	 */
	public static boolean autoDiscoveryStopped = false;

	/**
	 * Number of requests whose details discoverServerDetails has added to the discovery table;
	 * compared against the configured request limit before each new attempt.
	 */
	private static long discoveryRequestCount = 0l;

	/**
	 * Methods are picked by position: [0] request URI, [1] remote address, [2] query string, [3]
	 * session id, [4] context path, [5] HTTP method, [6] servlet context, [7] getAttribute, [8]
	 * parameter map. Reordering this array changes what every indexed call reads.
	 */
	private static final String[] servletRequestMethods = { "getRequestURI", "getRemoteAddr", "getQueryString", "getRequestedSessionId", "getContextPath", "getMethod", "getServletContext", "getAttribute", "getParameterMap", "getContentType" };

	/**
	 * getCxfCallInfo uses entries 1 to 4 in order to walk from the proxy to its conduit selector,
	 * endpoint, endpoint info and finally the address.
	 */
	private static final String[] cxfMethods = { "getName", "getConduitSelector", "getEndpoint", "getEndpointInfo", "getAddress", "getService" };

	/**
	 * Entries 0, 3 and 4 are read from each request in discoverServerDetails; entries 1 and 2 form
	 * the getServletContext().getServerInfo() chain in discoverContainerName.
	 */
	private static final String[] serverMethods = { "getServerName", "getServletContext", "getServerInfo", "getServerPort", "getScheme" };

	/**
	 * Runs once at class initialisation, so every later formatUtcDate call already formats in UTC.
	 */
	static 
	{
		try {
			utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		} catch (CounterException ex) {
		}
	}

	/**
	 * All members are static; the private constructor keeps the class from being instantiated.
	 */
	private TraceUtils()
	{
	}

	/**
	 * Gets the details of the call made to a CXF proxy object.
	 * 
	 * @param cxfObject
	 *            the cxf proxy object.
	 * @param ctx
	 *            request specific data object.
	 * @return a map containing the call details.
	 */
	public static Map getCxfCallInfo(Object cxfObject, Object ctx) {

		// Each step goes through invokeGetterOrDefault, so a missing getter or null result turns
		// into the String "-"; the next step then looks for the CXF getter on String, fails, and
		// yields "-" again, making TargetUrl "-". A null cxfObject throws on getClass and lands in
		// the catch with both values "-". OperationName is always "-".
		HashMap cxfCallInfo = new HashMap();

		try {

			// Get the client conduit of the dynamic proxy.
			Object clientSelector = invokeGetterOrDefault(cxfObject, cxfObject.getClass(),
					cxfMethods[1], EMPTY_VALUE);

			// Get the client endpoint.
			Object endpoint = invokeGetterOrDefault(clientSelector, clientSelector.getClass(), cxfMethods[2],
					EMPTY_VALUE);

			// Get the endpoint info.
			Object endPointInfo = invokeGetterOrDefault(endpoint, endpoint.getClass(), cxfMethods[3],
					EMPTY_VALUE);

			// Extract the URL from the endpoint info.
			Object url = invokeGetterOrDefault(endPointInfo, endPointInfo.getClass(), cxfMethods[4], EMPTY_VALUE);
			String operationName = EMPTY_VALUE;
			String targetUrl = url.toString();

			// Set the details.
			cxfCallInfo.put("OperationName", operationName);
			cxfCallInfo.put("TargetUrl", targetUrl);
			
			// TFT_KEY is only added when StateFlags reports the feature enabled, and it carries
			// the same text as TargetUrl.
			if (StateFlags.isEnabled())
				cxfCallInfo.put("TFT_KEY", targetUrl);

		} catch (Exception e) {

			// If an exception occurs, add default values.
			cxfCallInfo.put("OperationName", EMPTY_VALUE);
			cxfCallInfo.put("TargetUrl", EMPTY_VALUE);

			AgentLogger.error("Exception occured while fetching CXF details {} ", e);

		}

		// The map is never null; on failure it still holds OperationName and TargetUrl set to "-".
		return cxfCallInfo;
	}

	/**
	 * Gets the details of the call made to a SOAP web service proxy object.
	 * 
	 * @param soapObject
	 *            the SOAP web service proxy object.
	 * @param endpointAddress
	 *            the target endpoint address.
	 * @return a map containing the call details.
	 */
	public static HashMap getSoapCallInfo(Object soapObject, Object endpointAddress) {

		// No reflection is used here: TargetUrl is endpointAddress.toString(), or "-" when it is
		// null, and OperationName is always "-".
		HashMap soapCallInfo = new HashMap();

		Object targetUrl = null;
		Object operationName = "-";
		// Get the target(called) address.
		targetUrl = "-";
		if (endpointAddress != null)
			targetUrl = endpointAddress;

		// TFT_KEY is only recorded for a String or URL address; null and other types are left out
		// even when the feature is on.
		if (StateFlags.isEnabled())
			if (endpointAddress instanceof String || endpointAddress instanceof URL)
				soapCallInfo.put("TFT_KEY", endpointAddress.toString());

		// Set the operation name and target address to the map.

		soapCallInfo.put("OperationName", operationName.toString());
		soapCallInfo.put("TargetUrl", targetUrl.toString());
		AgentLogger.debug(" getSOAPCallInfo :{}", soapCallInfo);
		return soapCallInfo;
	}

	/**
	 * Appends the HTTP status message to status code and sets the value to ctx.
	 * 
	 * @param httpStatusInstance
	 *            the object instance which contains the getter method of the HTTP status message.
	 * @param httpStatusCode
	 *            the HTTP status code.
	 * @param getterMethodName
	 *            the getter method name to get the HTTP status message.
	 * @param ctx
	 *            request specific data object.
	 */
	private static void applyStatusCode(Object httpStatusInstance, String httpStatusCode, String getterMethodName, 
			MonitorContext ctx) {

		// Records an outgoing call's HTTP status in ctx, reading the reason text through the named
		// getter only for error codes.
		Method m = null;

		try {

			// A non-numeric code throws NumberFormatException into the catch and nothing is
			// recorded. Codes of 400 and up are stored with their message, e.g. "503" and "Service
			// Unavailable" go to setHttpClientErrorStatus(503, ...); codes 1 to 399 go to
			// setHttpClientStatus; 0 and negatives are ignored.
			int statusCode = Integer.parseInt(httpStatusCode);

			// Append HTTP status message to status code if any error or unknown
			// status code.
			if (statusCode >= 400) {

				m = httpStatusInstance.getClass().getMethod(getterMethodName);

				m.setAccessible(true);

				Object statusMessage = m.invoke(httpStatusInstance, NO_ARGS);

				// An error code whose reason getter returns null is not recorded at all, not even
				// as a plain status.
				if (statusMessage != null) {
					ctx.setHttpClientErrorStatus(statusCode, statusMessage.toString());
				}				
			} else if (statusCode > 0){
				 ctx.setHttpClientStatus(statusCode);
			}

		} catch (Exception e) {

			AgentLogger.warn("Exception while converting HTTP Status code for the GUID : {} from the {} {}", ctx.getGuid(), httpStatusCode, e);

		}

	}

	/**
	 * It collects the HTTP Status Code value from the HTTP Response objects such as ApacheHttpCommonsCall and standard HttpUrlConnection
	 * 
	 * @param httpResponseObject
	 *            - Object.
	 * @param ctx
	 *            request specific data object.
	 * @param isApachehttpClientCall
	 */
	public static void collectHttpStatus(Object httpResponseObject, MonitorContext ctx, boolean isApachehttpClientCall) {

		// The flag picks the client style: true reads the remote JVM id with getFirstHeader, then
		// status from getStatusLine().getStatusCode() and text from getReasonPhrase; false reads
		// it with getResponseHeader and takes getStatusCode and getStatusText from the response
		// object itself.
		Method m = null;

		Object response = null;
		Object statusCode = null;

		if (isApachehttpClientCall) {

			/**
			 * If it is Apache HTTP Response (HTTPClient 4), getStatusLine() method will be called on the HTTP Response object StatusLine statusLine = response.getStatusLine(); then getStatusCode() method will be called on the StatusLine
			 * 
			 */
			collectJvmGuid(httpResponseObject, true, ctx);

			try {
				// getMethod finds only public methods, so a response class without a public
				// getStatusLine throws NoSuchMethodException and only warning and error logs
				// result.
				m = httpResponseObject.getClass().getMethod("getStatusLine");

				m.setAccessible(true);

				Object httpStatusInstance = m.invoke(httpResponseObject, NO_ARGS);
				if (httpStatusInstance != null) {
					m = httpStatusInstance.getClass().getMethod("getStatusCode");
					m.setAccessible(true);
					statusCode = m.invoke(httpStatusInstance, NO_ARGS);
					if (statusCode != null) {
						applyStatusCode(httpStatusInstance, statusCode.toString(), "getReasonPhrase", ctx);
					}

				}
			} catch (Exception e) {
				AgentLogger.warn("Exception while fetching HTTP Status code for the GUID : {} : {} ", ctx.getGuid(), e.getMessage());
				AgentLogger.error("Exception for the GUID : {} is {}", ctx.getGuid(), e);
			}
		} else {
			collectJvmGuid(httpResponseObject, false, ctx);

			/**
			 * If it is Standard HTTP Response (BrowserLauncher), getStatusCode() method will be called on the HTTP Response object
			 * 
			 */
			try {
				m = httpResponseObject.getClass().getMethod("getStatusCode");

				m.setAccessible(true);

				statusCode = m.invoke(httpResponseObject, NO_ARGS);
				if (statusCode != null) {
					applyStatusCode(httpResponseObject, statusCode.toString(), "getStatusText", ctx);
				}

			} catch (Exception e) {
				AgentLogger.warn("Exception while fetching HTTP Status code for the GUID : {} {} ", ctx.getGuid(), e.getMessage());
				AgentLogger.error("Exception for the GUID : {} is {} ", ctx.getGuid(), e);
			}
		}

	}

	/**
	 * Check whether target class's super class belonging to "http.HttpURLConnection" or not
	 * 
	 * @param object
	 *            target Class Object.
	 */
	public static boolean isHttpUrlConnection(Object object) {

		// Returns exactly the instanceof result: true for HttpURLConnection and its subclasses,
		// false for null and any other type.
		boolean isAHttpUrlConnection = false;
		if (object instanceof HttpURLConnection) {
			try {
				HttpURLConnection httpUrlConnection = (HttpURLConnection) object;
				isAHttpUrlConnection = true;
			} catch (Exception e) {
				AgentLogger.warn("Exception while casting HTTPCall Object {} ", e);
			}
		}

		return isAHttpUrlConnection;
	}

	/**
	 * It collects the HTTP Status Code values from the HTTP Call objects such as ApacheHTTPClient call object and standard HttpUrlConnection object
	 * 
	 * @param httpCallObject
	 *            - Object
	 * @param ctx
	 *            - request specific data object
	 */
	public static void collectHttpResponse(Object httpCallObject, MonitorContext ctx) {

		// startResponseCollection and endResponseCollection bracket the work below, so a nested
		// call for the same ctx made while it is in progress returns here and the status is not
		// recorded twice.
		if(ctx.isResponseCollectionActive())
			return;
		
		HttpURLConnection httpUrlConnection = null;
		if (httpCallObject instanceof HttpURLConnection) {
			try {
				httpUrlConnection = (HttpURLConnection) httpCallObject;
			} catch (Exception e) {
				AgentLogger.warn("Exception while casting HTTPCall Object {} ", e);
				return;
			}
		}

		// Non-HttpURLConnection objects leave the context untouched, including its
		// response-collection flag.
		if (httpUrlConnection == null)
			return;

		// The matching endResponseCollection call is reached on every path, because the status
		// read and the JVM id lookup each catch their own exceptions.
		ctx.startResponseCollection();
		String resUrl = httpUrlConnection.getURL().toString();
		try {
			// getResponseCode connects if needed and returns -1 when no valid status line can be
			// read; -1 is below 400 and so goes to setHttpClientStatus.
			int statusCode = httpUrlConnection.getResponseCode();
			AgentLogger.info("Found status code {} for the GUID : {} & URL : {} ", statusCode, ctx.getGuid(), resUrl);
			if (statusCode >= 400) {
				String reasonPhrase = httpUrlConnection.getResponseMessage();
				ctx.setHttpClientErrorStatus(statusCode, reasonPhrase);
			} else {
				ctx.setHttpClientStatus(statusCode);
			}

		} catch (Exception e) {
			AgentLogger.warn("Exception while fetching HTTP Status code for the GUID : {} & URL : {} ", ctx.getGuid(), resUrl);
			AgentLogger.error("Exception for the GUID : {} & URL : {} {}", ctx.getGuid(), resUrl, e);
		}

		// Runs after the status has been read, so the response headers the JVM id lookup needs are
		// already available on the connection.
		collectJvmGuidFromUrlConnection(httpUrlConnection, ctx, resUrl);
		ctx.endResponseCollection();

	}

	/**
	 * Gets the details of the call made to a HttpUrlConnection object.
	 * 
	 * @param httpObject
	 *            the HttpUrlConnection object.
	 * @param ctx
	 *            request specific data object.
	 * @return a map containing the call details.
	 */

	public static HashMap<String, String> getHttpCallInfo(Object httpObject, MonitorContext ctx) {

		// Returns null, not an empty map, for a null argument or a non-HttpURLConnection call
		// object; callers must handle both results.
		if (ctx == null || httpObject == null)
			return null;

		if (!(httpObject instanceof HttpURLConnection)) {
			return null;
		}

		HttpURLConnection httpUrlConnection = (HttpURLConnection) httpObject;
		URL url = httpUrlConnection.getURL();
		String externalURL = url.toString();
		String methodType = httpUrlConnection.getRequestMethod();

		HashMap<String, String> urlCallInfo = new HashMap<String, String>();

		boolean isAlreadyConnected = false;
		boolean isTFTEnabled = StateFlags.isEnabled();

		try {
			boolean hasAccessedConnection = false;
			Class c = httpObject.getClass();
			while (!hasAccessedConnection) {
				String className = c.getName();
				if (className == null)
					break;
				// The "connecting" field may be absent on some JDKs; NoSuchFieldException is
				// ignored and the walk continues to URLConnection.
				if (className.equals("sun.net.www.protocol.http.HttpURLConnection")) {
					try {
						Field httpURLConnectionField = c.getDeclaredField("connecting");
						httpURLConnectionField.setAccessible(true);
						Boolean connectingFieldObjectValues = (Boolean) httpURLConnectionField.get(httpObject);
						if (connectingFieldObjectValues.booleanValue() == true) {
							httpURLConnectionField.setBoolean(httpObject, false);
							AgentLogger.debug(" Successfully modified : {}  field as false for the Class Name {} ", "connecting", className);

						}
					} catch (NoSuchFieldException nsfe) {
					} catch (Exception e) {
						AgentLogger.warn("Exception occured while modifing : {} {} ", "connecting", e.getMessage());
					}
				} else if (className.equals("java.net.URLConnection" ) || className.equals("java.lang.Object")) {
					// Setting the flag here ends the loop after the superclass step; a failure
					// reading "connected" jumps to the outer catch with isAlreadyConnected still
					// false, which leaves the header untouched.
					hasAccessedConnection = true;
					Field httpURLConnectionField = c.getDeclaredField("connected");
					httpURLConnectionField.setAccessible(true);
					Object connectedFieldObjectValues = httpURLConnectionField.get(httpObject);
					if (((Boolean) connectedFieldObjectValues).booleanValue() != true) {
						isAlreadyConnected = true;
					}
					AgentLogger.debug("{} {} for the Arguments : {} {} {}  ", "connected", connectedFieldObjectValues, httpObject, isAlreadyConnected, ctx);
				}
				c = c.getSuperclass();
			}
		} catch (Exception e) {
			AgentLogger.warn("Exception occured when retriving {} for the Arguments : {} {} {} {} ", "connected", httpObject, isAlreadyConnected,
					ctx, e);
		}

		AgentLogger.debug("[TraceUtils - getHttpCallInfo] is already not connected ? {} ", isAlreadyConnected);

		if (isAlreadyConnected) {

			// A GUID already written onto this connection wins; otherwise the GUID of the current
			// thread's request is used.
			String guidString = httpUrlConnection.getRequestProperty("eG-GUID");

			String nodeOrderString = null;

			if (guidString == null || guidString.trim().length() == 0)
				guidString = MethodEventProcessor.getCurrentGuid();

			// With no GUID in reach the call is reported without a node order and no header is
			// written.
			if (guidString == null) {
				urlCallInfo.put("EXTURL", externalURL);
				urlCallInfo.put("METHOD", methodType);
				
				if (isTFTEnabled)
					urlCallInfo.put("TFT_KEY", url.toString());
				
				AgentLogger.debug("[TraceUtils - getHttpCallInfo] guidString is null, returning {} ", urlCallInfo);
				return urlCallInfo;
			}

			// The value is split at the last "#~#": "abc#~#1.2" gives guid "abc" and nodeOrder
			// "1.2". A value without the separator makes substring(0, -1) throw, and that
			// exception leaves this method.
			String guid = guidString.substring(0, guidString.lastIndexOf("#~#"));
			String nodeOrder = guidString.substring(guidString.lastIndexOf("#~#") + 3);

			// Update the node order.

			nodeOrderString = ctx.getNodeOrder();

			// First outgoing call of a request: the incoming order gets ".1" appended and is
			// stored in ctx at once, so "1.2" becomes "1.2.1". nodeOrder always comes from a
			// substring, so it is never null here.
			if (nodeOrderString == null) {

				// If no node order is set yet, append '.1' to the node order.
				if (nodeOrder != null) {
					ctx.setNodeOrder(nodeOrder + ".1", externalURL);
				}
				nodeOrderString = ctx.getNodeOrder();
				AgentLogger.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is null, so assigning : {} ",nodeOrderString);

			} else {
				
				AgentLogger.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is : {} ",nodeOrderString);
				
				// Later calls raise the last dot-separated number by one, e.g. "1.2.1" becomes
				// "1.2.2". Orders set by the first-call branch always contain a dot; a non-numeric
				// last part is logged and the same order is sent again.
				String currentNodeStr = nodeOrderString.substring(nodeOrderString.lastIndexOf(".") + 1);
				String nodeOrderPrefix = nodeOrderString.substring(0, nodeOrderString.lastIndexOf("."));

				try {
					int newNodeValue = Integer.parseInt(currentNodeStr) + 1;					
					nodeOrderString = nodeOrderPrefix + "." + newNodeValue;					
				} catch (Exception ex) {
					AgentLogger.error("[TraceUtils - getHttpCallInfo] Exception Occured {} ", ex);
				}

			}

			try {

				// The downstream server receives guid#~#order, e.g. "abc#~#1.2.2", and starts its
				// own numbering from that order.
				String requestHeader = guid + "#~#" + nodeOrderString;
				httpUrlConnection.setRequestProperty("eG-GUID", requestHeader);

				// Only a successful setRequestProperty stores a raised order in ctx; if it throws,
				// the next call raises from the old value again.
				ctx.setNodeOrder(nodeOrderString, externalURL);

				urlCallInfo.put("NODE_ORDER", nodeOrderString);

				AgentLogger.debug(" Added Successfully tag and follow header : {} ", requestHeader);
				urlCallInfo.put("HTTP", "HTTP");

				try {					
					if (isTFTEnabled) {
						urlCallInfo.put("TFT_KEY", url.toString());
					}
				} catch (Exception e) {
					AgentLogger.error("Error occured while adding TFT details on the HTTP Headers !!! {} ", e);
				}

			} catch (Throwable th) {

				// URLConnection.setRequestProperty throws IllegalStateException once the
				// connection is connected; that case is reported as CONNECTED=ALREADY instead of a
				// node order.
				if (th.getMessage().equals("Already connected")) {

					urlCallInfo.put("CONNECTED", "ALREADY");

				}
			}

			urlCallInfo.put("EXTURL", externalURL);
			urlCallInfo.put("METHOD", methodType);				
			
			// When the header could not be written, NODE_ORDER falls back to whatever order ctx
			// holds, which for a first call is the order stored before the header attempt.
			if(!urlCallInfo.containsKey("NODE_ORDER")) {
				if(ctx != null && ctx.getNodeOrder() != null)
					urlCallInfo.put("NODE_ORDER", ctx.getNodeOrder());
			}
		} else {
			// An open connection gets no header and no details: the returned map is empty, not
			// null.
			String nodeOrderString = ctx.getNodeOrder();
			AgentLogger.debug("[TraceUtils - getHttpCallInfo] Already HTTP Connection is established !!! {} ",nodeOrderString);
		}

		AgentLogger.debug("[TraceUtils - getHttpCallInfo] Final Result : {} {} ", urlCallInfo, isAlreadyConnected);

		return urlCallInfo;
	}

	/**
	 * Gets the details of the call made to a Apache HTTP Client object.
	 * 
	 * @param extUrlObject
	 *            the target host object.
	 * @param httpMethodObject
	 *            the HTTP method object.
	 * @return a map containing the call details.
	 */

	public static Map getApacheHttpCallInfo(Object extUrlObject, Object httpMethodObject, MonitorContext ctx) {

		// extUrlObject is the target host, when given: its toURI text becomes EXTURL; when it is
		// null the URL comes from the method object's getURI. The GUID is taken from an existing
		// eG-GUID header on the method or from the current thread, then passed on with the
		// addHeader method.
		HashMap urlCallInfo = null;

		if (httpMethodObject == null)
			return null;

		urlCallInfo = new HashMap();

		String extUrl = EMPTY_VALUE;
		String methodType = EMPTY_VALUE;

		Class httpMethodClass = httpMethodObject.getClass();

		String szGuid = null;

		boolean isTFTEnabled = StateFlags.isEnabled();

		try {

			// getMethod runs first, so a failure here leaves both methodType and EXTURL at "-" and
			// szGuid null, and the call is reported without a header.
			Method m = httpMethodClass.getMethod("getMethod");
			m.setAccessible(true);
			methodType = (String) m.invoke(httpMethodObject, NO_ARGS);

			// The two branches read host, port and scheme for TFT_KEY through different getter
			// names, matching the URI object and the host object.
			if (extUrlObject == null) {

				m = httpMethodClass.getMethod("getURI");
				m.setAccessible(true);
				Object result = m.invoke(httpMethodObject, NO_ARGS);
				extUrl = result.toString();

				if (isTFTEnabled) {

					putHostDetails(result, "getHost", "getPort", "getScheme", urlCallInfo);

				}

			} else {

				Method meth = extUrlObject.getClass().getMethod("toURI");
				meth.setAccessible(true);
				Object result = meth.invoke(extUrlObject, NO_ARGS);
				extUrl = result.toString();

				if (isTFTEnabled) {
					putHostDetails(extUrlObject, "getHostName", "getPort", "getSchemeName", urlCallInfo);
				}

			}

			// The String argument for containsHeader and the header lookup is the literal header
			// name eG-GUID.
			m = httpMethodClass.getMethod("containsHeader", String.class);
			m.setAccessible(true);

			Boolean headerExists = (Boolean) m.invoke(httpMethodObject, new String("eG-GUID"));

			if (headerExists.booleanValue() == true) {
				// If an eG-GUID header exists but its value can't be read, szGuid stays null and
				// the thread's current GUID is not tried.
				szGuid = getEgGuidFromHeader(httpMethodObject, "eG-GUID");
			} else {
				szGuid = MethodEventProcessor.getCurrentGuid();
			}

		} catch (Exception e) {

			AgentLogger.error("[TraceUtils - getApacheHttpCallInfo] Exception Occured {} ", e);
		}

		// Without a GUID no header is added and NODE_ORDER is left out of the result.
		if (szGuid == null) {

			// When no guid to send to the remote server.
			urlCallInfo.put("EXTURL", extUrl);
			urlCallInfo.put("METHOD", methodType);

			return urlCallInfo;
		}

		// Node order derivation and header writing are shared with the Commons-style path; only
		// the name of the header-adding method differs.
		addEgGuidToRequestHeader(szGuid, httpMethodObject, urlCallInfo, NO_ARGS, extUrl, methodType, ctx, httpMethodClass, ADD_HEADER_METHOD,
				isTFTEnabled);

		urlCallInfo.put("EXTURL", extUrl);
		urlCallInfo.put("METHOD", methodType);
		
		if(!urlCallInfo.containsKey("NODE_ORDER")) {
			if(ctx != null && ctx.getNodeOrder() != null)
				urlCallInfo.put("NODE_ORDER", ctx.getNodeOrder());
		}
		
		return urlCallInfo;
	}

	private static void putHostDetails(Object obj, String hostMethod, String portMethod, String schemeMethod, Map urlCallInfo) {

		Method m;

		StringBuffer serverDetails = new StringBuffer();

		Class uriClass = obj.getClass();

		try {

			m = uriClass.getMethod(hostMethod);

			m.setAccessible(true);
			Object result = m.invoke(obj, NO_ARGS);

			String serverIp = (String) result;

			m = uriClass.getMethod(portMethod);

			m.setAccessible(true);

			result = m.invoke(obj, NO_ARGS);

			int portNum = ((Integer) result).intValue();
			m = uriClass.getMethod(schemeMethod);
			m.setAccessible(true);
			result = m.invoke(obj, NO_ARGS);
			String scheme = (String) result;

			// The text is assembled only after all three getters succeed, which is why a failure
			// leaves the buffer empty rather than half-filled.
			if (portNum < 0) {
				serverDetails.append(scheme).append("://").append(serverIp);
			} else {
				serverDetails.append(scheme).append("://").append(serverIp).append(":").append(portNum);
			}

		} catch (Exception ex) {
			AgentLogger.error("[TraceUtils - updateHostIpDetails] Exception Occured {} ", ex);
		}

		urlCallInfo.put("TFT_KEY", serverDetails.toString());

	}

	/**
	 * Gets the details of the call made to a Apache HTTP Common object.
	 * 
	 * @param httpMethodObject
	 *            the HTTP method object.
	 * @param ctx
	 *            request specific data object.
	 * @return a map containing the call details.
	 */

	public static Map getApacheHttpCommonCallInfo(Object httpMethodObject, MonitorContext ctx) {

		// Reads the method name via getName and the URL via getURI. The GUID comes from the first
		// eG-GUID request header, or the thread's current GUID when that is absent or blank, and
		// the header is written back with addRequestHeader.
		HashMap urlCallInfo = null;

		if (ctx == null || httpMethodObject == null)
			return null;

		urlCallInfo = new HashMap();

		String extUrl = EMPTY_VALUE;
		String methodType = EMPTY_VALUE;

		Class httpMethodClass = httpMethodObject.getClass();

		String szGuid = null;
		StringBuffer endPointInfo = new StringBuffer();

		boolean isTFTOn = StateFlags.isEnabled();

		try {

			Method m = httpMethodClass.getMethod("getName");
			m.setAccessible(true);
			methodType = (String) m.invoke(httpMethodObject, NO_ARGS);
			m = httpMethodClass.getMethod("getURI");
			m.setAccessible(true);
			Object result = m.invoke(httpMethodObject, NO_ARGS);
			extUrl = result.toString();

			// For getting host name (using by TFT)
			if (isTFTOn) {
				putHostDetails(result, "getHost", "getPort", "getScheme", urlCallInfo);
			}

			// getRequestHeaders(String) returns an array; only its first element's value is used,
			// and an empty array means no inherited GUID.
			m = httpMethodClass.getMethod("getRequestHeaders", String.class);
			m.setAccessible(true);

			Object[] reqHeaders = (Object[]) m.invoke(httpMethodObject, new String("eG-GUID"));

			if (reqHeaders.length != 0) {
				Method meth = reqHeaders[0].getClass().getMethod("getValue");
				meth.setAccessible(true);
				szGuid = (String) meth.invoke(reqHeaders[0], NO_ARGS);
			}

			// Blank header values count as missing, so the thread's GUID is used instead.
			if (szGuid == null || szGuid.trim().length()==0) {
				szGuid = MethodEventProcessor.getCurrentGuid();
			}

			if (szGuid == null) {

				// When no guid to send to the remote server.
				urlCallInfo.put("EXTURL", extUrl);
				urlCallInfo.put("METHOD", methodType);
				return urlCallInfo;
			}

		} catch (Exception e) {
			AgentLogger.error("[TraceUtils - getApacheHttpCommonCallInfo] Exception Occured {} ", e);
		}

		// If reflection failed before the null check, szGuid can still be null here; the helper
		// then fails inside its own try, and the map ends with EXTURL, METHOD and, if ctx has one,
		// NODE_ORDER.
		addEgGuidToRequestHeader(szGuid, httpMethodObject, urlCallInfo, NO_ARGS, extUrl, methodType, ctx, httpMethodClass, ADD_REQUEST_HEADER_METHOD,
				isTFTOn);

		urlCallInfo.put("EXTURL", extUrl);
		urlCallInfo.put("METHOD", methodType);

		if(!urlCallInfo.containsKey("NODE_ORDER")) {
			if(ctx != null) {
				String nodeOrderStr = ctx.getNodeOrder();
				if (nodeOrderStr != null)
					urlCallInfo.put("NODE_ORDER", nodeOrderStr);
			}
		}

		return urlCallInfo;

	}

	/**
	 * Splits the GUID, derives the next node order exactly as getHttpCallInfo does, and calls the
	 * named two-String method to add eG-GUID. A failure is logged and leaves the map without
	 * NODE_ORDER.
	 */
	private static void addEgGuidToRequestHeader(String guidString, Object httpMethodObject, HashMap urlCallInfo, Object[] params, String extUrl,
			String methodType, MonitorContext ctx, Class httpMethodClass, String addHeaderMethodName, boolean isTFTOn) {
		Method m;

		String nodeOrderStr;

		try {

			// Expects a value containing "#~#", e.g. "abc#~#1.2" gives guid "abc" and order "1.2";
			// without it substring throws and the outer catch logs it.
			String guid = guidString.substring(0, guidString.lastIndexOf("#~#"));
			String nodeOrder = guidString.substring(guidString.lastIndexOf("#~#") + 3);

			// Update the node order.

			nodeOrderStr = ctx.getNodeOrder();

			if (nodeOrderStr == null) {

				// If no node order is set yet, append '.1' to the node order.
				if (nodeOrder != null) {
					ctx.setNodeOrder(nodeOrder + ".1", extUrl);
				}
				nodeOrderStr = ctx.getNodeOrder();

			} else {
				String currentNodeStr = nodeOrderStr.substring(nodeOrderStr.lastIndexOf(".") + 1);
				String nodeOrderPrefix = nodeOrderStr.substring(0, nodeOrderStr.lastIndexOf("."));

				try {
					int newNodeValue = Integer.parseInt(currentNodeStr) + 1;
					nodeOrderStr = nodeOrderPrefix + "." + newNodeValue;
				} catch (Exception ex) {
					AgentLogger.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {} ", ex);
				}
			}

			try {

				String tagAndFollowHeader = guid + "#~#" + nodeOrderStr;

				// The header method is looked up by exact name and a (String, String) signature
				// among public methods.
				m = httpMethodClass.getMethod(addHeaderMethodName, new Class[] { String.class, String.class });
				m.setAccessible(true);

				m.invoke(httpMethodObject, new Object[] { new String("eG-GUID"), new String(tagAndFollowHeader) });

				// ctx is updated only after the header was added, so a failed add doesn't advance
				// the order except through the first-call branch.
				ctx.setNodeOrder(nodeOrderStr, extUrl);

				urlCallInfo.put("NODE_ORDER", nodeOrderStr);

				AgentLogger.debug(" Added Successfully tag and follow header :{}", tagAndFollowHeader);

			} catch (Throwable th) {

				if (th.getMessage().equals("Already connected")) {

					urlCallInfo.put("CONNECTED", "ALREADY");

				}
			}

		} catch (Exception e) {
			AgentLogger.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {}", e);

		}

	}

	/**
	 * Returns the value of the first header with the given name, or null when the lookup fails or
	 * no such header exists; an empty array throws inside the try and gives null.
	 */
	private static String getEgGuidFromHeader(Object httpMethodObject, String header) {

		Method m;

		Class httpMethodClass = httpMethodObject.getClass();

		String tagAndFollowHeader = null;

		try {

			m = httpMethodClass.getMethod("getHeaders", String.class);
			m.setAccessible(true);

			Object[] reqHeaders = (Object[]) m.invoke(httpMethodObject, new String(header));

			Method meth = reqHeaders[0].getClass().getMethod("getValue");
			meth.setAccessible(true);
			Object result = meth.invoke(reqHeaders[0], NO_ARGS);

			tagAndFollowHeader = (String) result;

		} catch (Exception e) {
			AgentLogger.error(" [TraceUtils - getEgGuidFromHeader] Exception Occured {} ", e);
		}

		return tagAndFollowHeader;

	}

	/**
	 * Gets the details of the call made to a AXIS web service proxy object.
	 * 
	 * @param axisObj
	 *            the AXIS web service proxy object.
	 * @return a map containing the call details.
	 */

	public static HashMap getAxisCallInfo(Object axisObj) {

		// Reads getTargetEndpointAddress from the Axis call object; a null result or any failure
		// gives TargetUrl "-". OperationName is always "-".
		HashMap axisCallInfo = new HashMap();

		Method m;
		Object result;

		Object targetUrl = EMPTY_VALUE;
		Object operationName;

		try {

			operationName = EMPTY_VALUE;

			m = axisObj.getClass().getMethod("getTargetEndpointAddress");
			m.setAccessible(true);
			result = m.invoke(axisObj, NO_ARGS);
			targetUrl = result;
			if (result == null)
				targetUrl = EMPTY_VALUE;

			// TFT_KEY holds the address object itself, not its string form as in the other maps.
			if (StateFlags.isEnabled())
				axisCallInfo.put("TFT_KEY", targetUrl);

		} catch (Exception e) {
			operationName = EMPTY_VALUE;
			AgentLogger.error("[TraceUtils - getAxisCallInfo] Exception Occured {} ", e);
		}

		// Set values for operation name and target address in the axisCallInfo
		// object.
		axisCallInfo.put("OperationName", operationName.toString());
		axisCallInfo.put("TargetUrl", targetUrl.toString());

		AgentLogger.debug(" getAxisCallInfo :{}", axisCallInfo);

		return axisCallInfo;

	}

	/**
	 * Extracts various details from a servlet HTTP request obj
	 * 
	 * @param servletRequestObj
	 *            the HTTP request obj.
	 * @param servletResponseObj
	 *            the HTTP response obj.
	 * @return a map containing the request details.
	 */
	public static HashMap getRequestDetails(Object servletRequestObj, Object servletResponseObj) {

		// Returns null for a request that is not to be traced: a failing getClass, a 404 status
		// attribute, or a URI excluded by configuration. Otherwise it builds the map of request
		// details, which stays partly filled if a later reflective step fails.
		Class requestClass;
		try {
			requestClass = servletRequestObj.getClass();
		} catch (Exception e) {
			AgentLogger.error("Exception while getting the Class Object using reflection {} ", e);
			return null;
		}

		// URI and context path fall back to "-", so requests whose context path can't be read all
		// share one cache entry under "-".
		Object requestUri = invokeGetterOrDefault(servletRequestObj, requestClass, servletRequestMethods[0], EMPTY_VALUE);

		Object contextPath = invokeGetterOrDefault(servletRequestObj, requestClass, servletRequestMethods[4], EMPTY_VALUE);

		// Fetch servlet context instance
		ServletTypeInfo servletTypeInfo = contextCache.get(contextPath);

		// A miss fetches the servlet context and caches the derived type info per context path;
		// two threads missing the same path at once both compute and store an entry.
		if (servletTypeInfo == null) {
			servletTypeInfo = ServletTypeInfo.fromContext(invokeGetterOrDefault(servletRequestObj, requestClass,
					servletRequestMethods[6], EMPTY_VALUE));
			contextCache.put(contextPath, servletTypeInfo);
		}

		// The status-code attribute name comes from the cached type info; flag 0 means status 404
		// and flag 1 means any other status from 200 to 599.
		boolean[] httpUrlOutcomeStatus = checkStatusAttribute(servletRequestObj, requestClass, servletTypeInfo.getStatusCodeAttribute(), true);
		if (httpUrlOutcomeStatus[0]) {

			String currentThreadID = Thread.currentThread().getName() + "." + Thread.currentThread().getId();
			AgentLogger.warn("Status code 404 Found for the URL :" + requestUri.toString() + "  Thread ID :" + currentThreadID);
			// A 404 is only counted and logged; no details map is returned, so the request is not
			// traced.
			StatusCodeReporter.addCounts(0.0, 1.0);
			return null;
		}

		if (isExcludedUri(requestUri.toString())) {
			return null;
		}

		HashMap requestDetails = new HashMap();

		try {

			Object remoteHost = invokeGetterOrDefault(servletRequestObj, requestClass, servletRequestMethods[1],
					UNKNOWN_HOST_MARKER);

			Object queryString = invokeGetterOrDefault(servletRequestObj, requestClass, servletRequestMethods[2],
					EMPTY_VALUE);

			Object sessionId = invokeGetterOrDefault(servletRequestObj, requestClass, servletRequestMethods[3],
					EMPTY_VALUE);

			Object methodType = invokeGetterOrDefault(servletRequestObj, requestClass, servletRequestMethods[5], EMPTY_VALUE);

			Object result;
			Method m = requestClass.getMethod("getHeader", String.class);

			m.setAccessible(true);

			// The GUID header is tried in two spellings, the mixed-case name first, then all
			// lowercase.
			result = m.invoke(servletRequestObj, "eG-GUID");

			if (result == null)

				result = m.invoke(servletRequestObj, "eg-guid");

			String tagAndFollowHeader = null;

			Object tagAndFollowHeaderForAsync = "-";

			// Only for Jakarta containers: with no GUID header, the async context saved as a
			// request attribute is read and removed, and its GUID and node order rebuild the
			// guid#~#order value. Its thread GUID, match pattern and key-transaction flag are
			// copied too.
			if (result == null && servletTypeInfo.isJakarta()) {
				Object auxContextObj = takeAttribute(servletRequestObj, requestClass, "eG$auxContext");

				if (auxContextObj != null && auxContextObj instanceof AsyncAuxContext) {
					try {
						AsyncAuxContext jakartaAuxContext = (AsyncAuxContext) auxContextObj;
						tagAndFollowHeaderForAsync = jakartaAuxContext.getThreadGuid();
						result = jakartaAuxContext.getGuid() + "#~#" + jakartaAuxContext.getNodeOrder();
						tagAndFollowHeader = jakartaAuxContext.getMatchPattern();
						if (jakartaAuxContext.isKeyTransaction())
							requestDetails.put("KEY_TRANSACTION", "TRUE");
					} catch (Exception e) {
						AgentLogger.error("[TraceUtils - requestDetails] Exception Occured when fetching detail from AsyncContext Dispatch {}",
								e);
					}
				}
			}

			// Collect the 'EGRUM' header value to find whether it is AJAX call or not
			Object egrumheader = null;
			// The EGRUM header marks a browser script call; only the exact value "isAjax:true"
			// sets AJAX below.
			egrumheader = m.invoke(servletRequestObj, "EGRUM");

			Object refererObj = null;

			// Collect the 'referer' header value to get the previous request inorder to track the flows.
			boolean isTrackHeaders = PropsManager.isHttpHeadersTracking();
			boolean isTrackCookies = PropsManager.isHttpCookiesTracking();

			// Three collection modes: both flags keep every header, headers-only keeps all but
			// cookie, and cookies-only keeps just cookie and referer. The getHeader method is
			// reused for each name.
			if (isTrackHeaders || isTrackCookies) {

				// via reflection  java.util.Enumeration headerEnum = servletRequestObj.getHeaderNames();
				Method headerNamesMethod = requestClass.getMethod("getHeaderNames");
				headerNamesMethod.setAccessible(true);
				Object headersEnumObj = headerNamesMethod.invoke(servletRequestObj, NO_ARGS);
				java.util.Hashtable headers = new java.util.Hashtable();
				if (headersEnumObj != null) {
					Enumeration e = (Enumeration) headersEnumObj;

					// Afterwards the referer entry is removed with the exact lowercase key and
					// reported apart as REFERER; a header listed under any other letter case stays
					// in HEADERS, and REFERER then becomes "-".
					if (isTrackHeaders && isTrackCookies) {
						while (e.hasMoreElements()) {
							String key = (String) e.nextElement();
							// via reflection headers.put(key, servletRequestObj.getHeader(key));
							headers.put(key, m.invoke(servletRequestObj, key));
						}
					} else if (isTrackHeaders) {
						while (e.hasMoreElements()) {
							String key = (String) e.nextElement();
							if (key.equalsIgnoreCase("cookie"))
								continue;
							// via reflection headers.put(key, servletRequestObj.getHeader(key));
							headers.put(key, m.invoke(servletRequestObj, key));
						}
					} else {
						// Only the cookie and referer headers are collected.
						while (e.hasMoreElements()) {
							String key = (String) e.nextElement();
							if (key.equalsIgnoreCase("cookie") || key.equalsIgnoreCase("referer")) {
								// via reflection headers.put(key, servletRequestObj.getHeader(key));
								headers.put(key, m.invoke(servletRequestObj, key));
							}
						}
					}
					//Always Remove Referrer Header
					refererObj = headers.remove("referer");
				}

				// HEADERS is stored even when the enumeration was null, as an empty table.
				requestDetails.put("HEADERS", headers);
			} else {
				// via reflection referrerHeader = servletRequestObj.getHeader("referer");
				refererObj = m.invoke(servletRequestObj, "referer");
			}

			// Collect the configured remote address header.
			putRemoteAddressHeader(isTrackHeaders, requestDetails, servletRequestObj);

			// Mark the request as an AJAX call
			if (egrumheader != null && egrumheader.toString().equals("isAjax:true")) {
				requestDetails.put("AJAX", "true");
			}

			// A request counts as a forwarded error page when the exception attribute is present
			// or when the status attribute holds a code from 200 to 599 other than 404.
			boolean isRedirectErrorPage = false;

			isRedirectErrorPage = checkStatusAttribute(servletRequestObj, requestClass, servletTypeInfo.getExceptionAttribute(), false)[1];

			isRedirectErrorPage = isRedirectErrorPage || httpUrlOutcomeStatus[1];

			requestDetails.put("REDIRECTED_ERROR_PAGE", isRedirectErrorPage);

			// A non-null value means the request carries a GUID from an upstream caller; the
			// response then gets UNIQUE_JVM_GUID so that caller can name this JVM.
			if (result != null) {
				// Add jvm guid to the response header for TFT
				addJvmGuidHeader(servletResponseObj);
				String eGGuidToAddInNodeDetails = result.toString();
				// Error-page requests get ".E.1" appended so they form their own branch, e.g.
				// "abc#~#1.2" becomes "abc#~#1.2.E.1".
				if (isRedirectErrorPage) {
					// Changing the GUID with '.E' to make the segregation between error page redirection.
					eGGuidToAddInNodeDetails += ".E.1";
					AgentLogger.debug("Given HTTP Request is ErrorPage Redirect Page, So adding GUID with '.E'  {}", eGGuidToAddInNodeDetails);
				}

				requestDetails.put("eG-GUID", eGGuidToAddInNodeDetails);
			}

			if (refererObj == null)
				refererObj = EMPTY_VALUE;

			StringBuilder threadDetail = new StringBuilder();
			threadDetail.append(Thread.currentThread().getName()).append("[").append(Thread.currentThread().getId()).append("]");

			requestDetails.put("QUERYSTRING", queryString);
			requestDetails.put("THREAD", threadDetail.toString());
			requestDetails.put("SESSIONID", sessionId);
			requestDetails.put("CONTEXT", contextPath);
			requestDetails.put("REFERER", refererObj);
			requestDetails.put("DEVICE", "-");
			requestDetails.put("OS", EMPTY_VALUE);
			requestDetails.put("BROWSER", EMPTY_VALUE);
			requestDetails.put("METHODTYPE", methodType);

			String uri = requestUri.toString();

			// A match pattern taken from the async context replaces pattern matching and is
			// flagged with ChangeType YES.
			if (tagAndFollowHeader != null) {
				requestDetails.put("MATCH", tagAndFollowHeader);
				requestDetails.put("ChangeType", "YES");
			} else {
				putMatchDetails(uri, requestDetails, queryString);
			}
			// Adding requestID to find out the request on realtime.
			Date startTime = new Date();
			// requestID joins the raw URI and the local start time, e.g. "/shop/cart @ " followed
			// by the formatted time; UTC holds the same instant in UTC.
			String startTimeStr = formatDate(startTime);
			String startTimeUTC = formatUtcDate(startTime);
			StringBuilder requestID = new StringBuilder();
			requestID.append(requestUri.toString()).append(" @ ").append(startTimeStr);
			requestDetails.put("requestID", requestID.toString());
			requestDetails.put("Thread_GUID", tagAndFollowHeaderForAsync);
			requestDetails.put("RequestURI", requestUri.toString());
			requestDetails.put("remoteHost", remoteHost);
			requestDetails.put("UTC", startTimeUTC);

		} catch (SecurityException e) {
			AgentLogger.error("[TraceUtils - requestDetails] SecurityException Occured {}", e);
		} catch (NoSuchMethodException e) {
			AgentLogger.error("[TraceUtils - requestDetails] NoSuchMethodException Occured {}", e);
		} catch (Exception e) {
			AgentLogger.error("[TraceUtils - requestDetails] Exception Occured {}", e);

		}

		AgentLogger.debug("NEW REQUEST FOUND !!! Details =  :{}", requestDetails);

		return requestDetails;

	}

	/**
	 * Three checks, each returning true on its first hit: any configured excluded substring in the
	 * URI, then a wildcard match against the pending slow URL list, then the pending stalled URL
	 * list. Any exception counts as not excluded, so the request is traced.
	 */
	private static boolean isExcludedUri(String uri) {
		try {
			for (Object excludeCharObj : PropsManager.getExcludedChars()) {
				String excludeChar = (String) excludeCharObj;

				if (uri.toString().indexOf(excludeChar) > -1) {
					AgentLogger.debug("Excluded character is found in the Request URI, Hence not tracing this request. URI is : {}  \t Excluded charater is {} ", uri.toString(), excludeChar);
					return true;
				}
			}

			// These lists are read directly from PropsManager's public static fields as Object
			// elements cast to String.
			for (Object keyTransactionObj : PropsManager.pendingSlowUrls) {
				String keyTransaction = (String) keyTransactionObj;

				if (CommonUtils.wildcardMatches(uri.toString(), keyTransaction)) {
					AgentLogger.debug("Excluded pattern from Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ", uri.toString(), keyTransaction);
					return true;
				}
			}
			for (Object keyTransactionObj : PropsManager.pendingStalledUrls) {
				String keyTransaction = (String) keyTransactionObj;

				if (CommonUtils.wildcardMatches(uri.toString(), keyTransaction)) {
					AgentLogger.debug("Excluded pattern from Key Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ", uri.toString(),
							keyTransaction);
					return true;
				}
			}
		} catch (Exception e) {
			AgentLogger.error("Exception while exclude pattern and exclude char check {} ", e);
		}
		return false;
	}

	/**
	 * When all headers are tracked, the remote-address and user-agent values are already in
	 * HEADERS and are not read again; the configured header name is recorded in every case.
	 */
	private static void putRemoteAddressHeader(boolean isTrackHeaders, HashMap requestDetails, Object servletRequestObj) {

		String remoteAddressHeaderName = PropsManager.getRemoteHeaderAddress();

		if (!isTrackHeaders) {
			Object remoteAddressHeaderValue = getRequestHeaderValue(servletRequestObj, remoteAddressHeaderName);

			if (remoteAddressHeaderValue != null)
				requestDetails.put("REMOTE_ADDRESS_HEADER_VALUE", remoteAddressHeaderValue);

			// The lowercase name serves both as the header to read and as the key in the details
			// map.
			String userAgentName = "User-Agent".toLowerCase();
			Object userAgentValue = getRequestHeaderValue(servletRequestObj, userAgentName);

			if (userAgentValue != null)
				requestDetails.put(userAgentName, userAgentValue);
		}

		requestDetails.put("REMOTE_ADDRESS_HEADER_NAME", remoteAddressHeaderName);
	}

	/**
	 * Reads a request attribute and removes it when the value was not null, so a second call for
	 * the same attribute returns null. Errors in either step are ignored and give null.
	 */
	private static Object takeAttribute(Object servletRequestObj, Class requestClass, String attribute) {

		Object result = null;
		Method m;
		try {
			// via reflection
			// Object value = servletRequestObj.getAttribute(attribute);
			m = requestClass.getMethod(servletRequestMethods[7], String.class);
			m.setAccessible(true);
			result = m.invoke(servletRequestObj, new String[] { attribute });

		} catch (Exception e) {

		} finally {
			// Removal sits in finally so it follows a successful read; a null value means nothing
			// is removed.
			if (result != null) {
				try {
					// via reflection servletRequestObj.removeAttribute(attribute);
					m = requestClass.getMethod("removeAttribute", String.class);
					m.setAccessible(true);
					m.invoke(servletRequestObj, new String[] { attribute });
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Returns two flags, [0] for status 404 and [1] for a status from 200 to 599 or, in exception
	 * mode, any non-null attribute. For example 404 gives {true, false}, 302 or 500 gives {false,
	 * true}, 199 gives {false, false}; a non-Integer status or a reflection failure is logged and
	 * gives {false, false}.
	 */
	private static boolean[] checkStatusAttribute(Object servletRequestObj, Class requestClass, String attribute, boolean isStatusCodeAttribute) {

		boolean[] returnVal = { false, false };
		Method m;
		try {
			// via reflection Object statusAttribute = servletRequestObj.getAttribute(attribute);
			m = requestClass.getMethod(servletRequestMethods[7], String.class);
			m.setAccessible(true);
			Object statusAttribute = m.invoke(servletRequestObj, new String[] { attribute });

			if (statusAttribute != null) {
				if (isStatusCodeAttribute) {
					int statusCode = ((Integer) statusAttribute).intValue();
					if (statusCode == 404)
						returnVal[0] = true;
					else if (statusCode >= HTTP_STATUS_MIN_SUCCESS && statusCode < HTTP_STATUS_LIMIT)
						returnVal[1] = true;
				} else {
					returnVal[1] = true;
				}
			}
		} catch (Exception e) {
			AgentLogger.warn("Exception occured while invoking  {} :  with attribute {} ", servletRequestMethods[7],
					attribute);
			AgentLogger.error("", e);
		}
		return returnVal;
	}

	/**
	 * Calls a public no-argument method found on targetClass or its ancestors and returns
	 * defaultValue when the method is missing, the call throws, the target is null or the result
	 * is null. defaultValue may itself be null.
	 */
	private static Object invokeGetterOrDefault(Object targetObj, Class targetClass, String methodName, String defaultValue) {

		Method m;
		
		Object result;
		try {

			m = targetClass.getMethod(methodName);
			m.setAccessible(true);

			result = m.invoke(targetObj, NO_ARGS);
			if (result == null)
				result = defaultValue;

		} catch (Exception e) {
			result = defaultValue;
		}
		return result;

	}

	/**
	 * Reads a field declared directly on targetClass, not inherited ones, with the same default
	 * rules as invokeGetterOrDefault.
	 */
	private static Object getFieldOrDefault(Object targetObj, Class targetClass, String fieldName, String defaultValue) {

		Field f;
		
		Object result;
		try {

			f = targetClass.getDeclaredField(fieldName);
			f.setAccessible(true);

			result = f.get(targetObj);
			if (result == null)
				result = defaultValue;

		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Returns the 'content-type' of the response, or an empty string if it cannot be read.
	 * 
	 * @param servletResponseObj
	 * @param uri
	 * @return
	 */
	public static String getContentType(Object servletResponseObj, String uri) {

		// Returns "" only when reflection fails; a response whose getContentType returns null
		// yields null.
		Method m;
		
		String contenthdr = "";
		try {
			// via reflection contenthdr = servletResponseObj.getContentType();
			m = servletResponseObj.getClass().getMethod("getContentType");
			m.setAccessible(true);
			contenthdr = (String) m.invoke(servletResponseObj, NO_ARGS);
		} catch (Exception e) {
			AgentLogger.warn("Couldn't find ContentType of the URL : {} {} ", uri, e);
		}
		return contenthdr;

	}

	/**
	 * Returns the status that the response's getStatus produces, boxed, or null if the method is
	 * missing or fails.
	 */
	public static Object getResponseStatus(Object servletResponseObj) {

		Method m;
		Object responseStatusCode = null;
		try {
			// via reflection int statusCode =getStatus();
			m = servletResponseObj.getClass().getMethod("getStatus");
			m.setAccessible(true);
			responseStatusCode = m.invoke(servletResponseObj, NO_ARGS);

		} catch (SecurityException e) {

			AgentLogger.error("[TraceUtils - responseDetails] SecurityException Occured {} ", e);
		} catch (NoSuchMethodException e) {

			AgentLogger.error("[TraceUtils - responseDetails] NoSuchMethodException Occured {} ", e);
		} catch (Exception e) {
			AgentLogger.error("[TraceUtils - responseDetails] Exception Occured {} ", e);
		}

		return responseStatusCode;

	}

	/**
	 * Read-only access to the type info cached by getRequestDetails; null until a request with
	 * that context path has been seen.
	 */
	public static ServletTypeInfo getCachedContext(Object contextPath) {
		try {
			return contextCache.get(contextPath);
		} catch (CounterException e) {
			return null;
		}
	}

	// Truncates a long URL path and strips the jsessionid suffix.
	private static String truncateUrlPath(String path) {

		// Keeps at most PropsManager.getThreadCount() slash-separated segments and cuts off a
		// ";jsessionid=" suffix found after the first character. With a limit of 3,
		// "/a/b/c/d;jsessionid=X" becomes "/a/b/c/" (trailing slash added) and "/a/b;jsessionid=X"
		// becomes "/a/b"; null comes back as null.
		if (path != null) {
			StringTokenizer st = new StringTokenizer(path,"/");
			int tokenCount = st.countTokens();
			String updatedPath = path;

			if (tokenCount <= PropsManager.getThreadCount()) {
				int ind = updatedPath.indexOf(";jsessionid=");
				if (ind > 0) {
					updatedPath = updatedPath.substring(0, ind);
				}
				return updatedPath;
			} else {

				// The truncated form is rebuilt from tokens, so repeated slashes collapse and a
				// trailing "/" is always present.
				StringBuffer tmpPath = new StringBuffer();
				tmpPath.append("/");
				for (int iCount = 0; iCount < PropsManager.getThreadCount(); iCount++) {
					tmpPath.append(st.nextToken());
					tmpPath.append("/");
				}
				updatedPath = tmpPath.toString();
				int ind = updatedPath.indexOf(";jsessionid=");
				if (ind > 0) {
					updatedPath = updatedPath.substring(0, ind);
				}

				return updatedPath;
			}
		} else {
			return path;
		}
	}

	/**
	 * Gets details of a JBOSS EJB invocation.
	 * 
	 * @param channelAssociations
	 *            the object holding the channel associations.
	 * @param invocation
	 *            the EJBInvocation object.
	 * @param receiver
	 *            the EJB receiver.
	 * @param ctx
	 *            the request specific data object.
	 * @return the map containing the details.
	 */
	public static HashMap getJbossEjbDetails(Object channelAssociations, Object invocation, Object receiver, MonitorContext ctx) {
		// Gets the invoked method, then the receiver's EJB receiver context, which serves as the
		// key into the private channelAssociations map; the matching client channel's private
		// "channel" field names the host. Both method and channel must be found, otherwise the map
		// comes back empty.
		Method m;
		HashMap jbossDetails = new HashMap();
		Object method = null;
		Object channel = null;

		try {

			Class clazz = invocation.getClass();
			// via reflection Method method =
			// invocation.getInvokedMethod();
			m = clazz.getMethod("getInvokedMethod");
			m.setAccessible(true);
			method = m.invoke(invocation, NO_ARGS);

			// via reflection Map contextMap = invocation.getContextData();
			m = clazz.getMethod("getContextData");
			m.setAccessible(true);
			m.invoke(invocation, NO_ARGS);

			// via reflection Object org.jboss.ejb.client.EJBReceiverContext ejbReceiverContext =
			// receiver.getEjbReceiverContext();
			m = receiver.getClass().getMethod("getEjbReceiverContext");
			m.setAccessible(true);
			Object receiverContext = m.invoke(receiver, NO_ARGS);

			// Reflection for  private final Map<EJBReceiverContext, EJBClientChannel> channelAssociations;
			Class channelAssClass = channelAssociations.getClass();

			Field clazzField = channelAssClass.getDeclaredField("channelAssociations");
			clazzField.setAccessible(true);
			Object obj = clazzField.get(channelAssociations);

			// A receiver context with no entry in the map makes getClass throw on null, which ends
			// in the catch with an empty map.
			if (obj instanceof Map) {
				Map chanMap = (Map) obj;

				Object ejbClientChannel = chanMap.get(receiverContext);

				Class ejbClientChannelClass = ejbClientChannel.getClass();
				Field channelField = ejbClientChannelClass.getDeclaredField("channel");
				channelField.setAccessible(true);
				channel = channelField.get(ejbClientChannel);
			}

			// put values to map.
			if (method != null && channel != null) {
				jbossDetails.put("method", method.toString());
				jbossDetails.put("ejbhost", channel.toString());
			}

		} catch (Exception e) {
			AgentLogger.error("Error occured while getting jboss ejb exit point cut details... {} ", e);
		}

		return jbossDetails;

	}

	/**
	 * Gets details of a Weblogic EJB invocation.
	 * 
	 * @param ref
	 *            the BasicRemoteRef object.
	 * @param this1
	 *            the invoked method object.
	 * @param ctx
	 *            the request specific data object.
	 * @return the map containing the details.
	 */
	public static HashMap getWeblogicEjbDetails(Object ref, Object this1, MonitorContext ctx) {

		Method m;
		Class clazz;
		Class clazz1;
		Class clazz2;
		HashMap weblogicDetails = null;
		Object channel = null;
		Object port = null;
		Object URL = null;
		Object ipAddress = null;
		clazz = ref.getClass();
		String incomingClassName = clazz.getName();

		// The class name must match exactly; subclasses of these reference types are not handled.
		if (incomingClassName.equals("weblogic.rmi.internal.BasicRemoteRef") || incomingClassName.equals("weblogic.rmi.internal.activation.ActivatableRemoteRef")
				|| incomingClassName.equals("weblogic.rmi.cluster.ClusterableRemoteRef")) {
			try {
				weblogicDetails = new HashMap();
				clazz1 = ref.getClass();

				// via reflection getChannel.
				m = clazz1.getMethod("getChannel");
				m.setAccessible(true);
				channel = m.invoke(ref, NO_ARGS);
				clazz2 = channel.getClass();

				m = clazz2.getMethod("getInetAddress");
				m.setAccessible(true);
				ipAddress = m.invoke(channel, NO_ARGS);

				m = clazz2.getMethod("getPublicPort");
				m.setAccessible(true);
				port = m.invoke(channel, NO_ARGS);

				m = clazz2.getMethod("getProtocolPrefix");
				m.setAccessible(true);
				URL = m.invoke(channel, NO_ARGS);

				m = ipAddress.getClass().getMethod("getHostAddress");
				m.setAccessible(true);
				ipAddress = m.invoke(ipAddress, NO_ARGS);

			} catch (Exception e) {
				AgentLogger.error("Error occured while getting weblogic ejb exit point cut details... {} ", e);
			}
			// put values to map.
			if (URL != null && ipAddress != null && port != null) {
				weblogicDetails.put("method", this1.toString());
				weblogicDetails.put("ejbhost", URL + "://" + ipAddress + ":" + port);
			} else if (channel != null) {
				weblogicDetails.put("method", this1.toString());
				weblogicDetails.put("ejbhost", channel.toString());
			}

		}
		return weblogicDetails;
	}

	/**
	 * Gets details of a WebSphere EJB invocation.
	 * 
	 * @param this1
	 *            the ContainerRequestStub object.
	 * @param ejbRequest
	 *            the incoming ejb request.
	 * @param ctx
	 *            the request specific data object.
	 * @return the map containing the details.
	 */
	public static HashMap getWebsphereEjbDetails(Object this1, Object ejbRequest, MonitorContext ctx) {

		// Builds ejbhost as "//address:port" from the request's connection data and method as the
		// target's class name plus "." plus the operation name and "()". Any failure leaves the
		// map empty.
		Method m;
		HashMap websphereDetails = new HashMap();

		try {
			Class clazz = ejbRequest.getClass();
			// via reflection Object incomingTarget = ejbRequest.target();
			m = clazz.getMethod("target");
			m.setAccessible(true);
			Object incomingTarget = m.invoke(ejbRequest, NO_ARGS);

			// via reflection String incomingMethodName = ejbRequest.operation();
			m = clazz.getMethod("operation");
			m.setAccessible(true);
			Object incomingMethodName = m.invoke(ejbRequest, NO_ARGS);

			// via reflection ConnectionData connectionData = ejbRequest.getConnectionData();
			m = clazz.getMethod("getConnectionData");
			m.setAccessible(true);
			Object connectionData = m.invoke(ejbRequest, NO_ARGS);

			// Remote host and port from the ConnectionData.
			clazz = connectionData.getClass();
			Method m1 = clazz.getMethod("getRemoteHost");
			m1.setAccessible(true);
			Object tmp = m1.invoke(connectionData, NO_ARGS);
			// InetAddress.getByName may resolve a host name through DNS; the textual address it
			// yields is what ejbhost carries.
			String remoteAddress = InetAddress.getByName(tmp.toString()).getHostAddress();

			m = clazz.getMethod("getRemotePort");
			m.setAccessible(true);
			Object remotePort = m.invoke(connectionData, NO_ARGS);

			if (incomingTarget != null && incomingMethodName != null && remoteAddress != null) {
				websphereDetails.put("ejbhost", "//" + remoteAddress + ":" + remotePort);
				websphereDetails.put("method", incomingTarget.getClass().getName().toString() + "." + incomingMethodName.toString() + "()");
			}
		} catch (Exception e) {
			AgentLogger.error("Error occured while getting websphere ejb exit point cut details.. {} ", e);
		}

		return websphereDetails;
	}

	/**
	 * Method to update the node order.
	 * 
	 * @param ctx
	 *            request specific data object.
	 * @param url
	 *            the URL recorded with the node order.
	 * @return the updated node order.
	 */

	static String updateNodeOrder(MonitorContext ctx, String url) {

		// Initialize variables.
		String nodeOrder;

		// Derives the next node order from ctx alone and stores it there. The first call uses the
		// part of ctx's GUID after the last "#~#" plus ".1"; later calls raise the last number,
		// e.g. "1.2.3" becomes "1.2.4".
		String guidString = ctx.getGuid();

		String guidString1 = guidString.substring(guidString.lastIndexOf("#~#") + 3);

		// Update the node order.

		String nodeOrderStr = ctx.getNodeOrder();

		// An empty stored order counts as none. A non-numeric last part is logged and the old
		// order is returned without storing anything.
		if (nodeOrderStr != null && nodeOrderStr.length() > 0) {

			nodeOrder = nodeOrderStr.substring(nodeOrderStr.lastIndexOf(".") + 1);

			String nodeOrderPrefix = nodeOrderStr.substring(0, nodeOrderStr.lastIndexOf("."));

			try {
				int newNodeValue = Integer.parseInt(nodeOrder) + 1;
				nodeOrderStr = nodeOrderPrefix + "." + newNodeValue;
				ctx.setNodeOrder(nodeOrderStr, url);
			} catch (Exception ex) {
				AgentLogger.error("[TraceUtils.nodeOrderAndExtraDetails] Exception Occured {} ", ex);
			}

		} else {

			// If no node order is set yet, append '.1' to the node order.
			if (guidString1 != null) {
				ctx.setNodeOrder(guidString1 + ".1", url);
			}
			nodeOrderStr = ctx.getNodeOrder();

		}

		return nodeOrderStr;

	}

	/**
	 * Writes the eGGUID string property onto an outgoing JMS message and returns the node order
	 * used, or null if anything failed. The value joins five fields with "^@^": guid#~#order,
	 * "Async_Listener_" plus destination, provider, destination, and "consumer" or "subscriber".
	 */
	public static final String addJmsGuidProperty(Object msg, MonitorContext ctx, String jmsProviderName, String destination, String destinationType) {

		Method m;
		
		String nodeOrderStr = null;
		try {
			Class clazz = msg.getClass();
			// setStringProperty is looked up on the superclass of the message's runtime class, so
			// it must be public there.
			clazz = clazz.getSuperclass();
			String guidString = ctx.getGuid();

			String jvmGuid = guidString.substring(0, guidString.lastIndexOf("#~#"));

			String url = "Async_Listener_" + destination;

			// The node order in ctx is advanced before the property is written, so a later failure
			// still leaves ctx with the new order.
			nodeOrderStr = updateNodeOrder(ctx, url);

			String tagAndFollowProperty = jvmGuid + "#~#" + nodeOrderStr;

			StringBuilder jmsAsyncKey = new StringBuilder();
			jmsAsyncKey.append(tagAndFollowProperty).append("^@^");
			jmsAsyncKey.append(url).append("^@^");
			jmsAsyncKey.append(jmsProviderName).append("^@^");
			jmsAsyncKey.append(destination).append("^@^");
			// A "producer" side, compared without regard to case, maps to "consumer" on the
			// receiving end; every other value maps to "subscriber".
			if (destinationType.equalsIgnoreCase("producer")) {
				jmsAsyncKey.append("consumer");
			} else {
				jmsAsyncKey.append("subscriber");
			}

			String jmsAsyncKeyValue = jmsAsyncKey.toString();

			// via reflection msg.setStringProperty("eGGUID", jmsAsyncKeyValue);
			m = clazz.getMethod("setStringProperty", new Class[] { String.class, String.class });
			m.setAccessible(true);
			m.invoke(msg, new Object[] { "eGGUID", jmsAsyncKeyValue });

			AgentLogger.debug("Added Successfully GUID details to the JMS message property {}", jmsAsyncKeyValue);

			return nodeOrderStr;

		} catch (Exception e) {
			AgentLogger.warn("Exception occured while adding GUID details to JMS Message {} ", e);
			return null;
		}
	}

	// This method is to get the JMS Tag & Follow Property from the JMS message
	private static String getJmsGuidProperty(Object msg) {

		// Reads eGGUID via getStringProperty looked up on the message class's superclass; returns
		// null when it is absent or unreadable.
		Method m;
		Class clazz = msg.getClass();
		clazz = clazz.getSuperclass();
		
		String tagAndFollowProperty = null;

		try {

			// via reflection msg.getStringProperty("eGGUID");
			m = clazz.getMethod("getStringProperty", new Class[] { String.class });
			m.setAccessible(true);

			tagAndFollowProperty = (String) m.invoke(msg, new String("eGGUID"));
			AgentLogger.debug("Successfully fetched JMS tag from the JMS message : {} ", tagAndFollowProperty);

		} catch (Exception e) {
			AgentLogger.error("Exception Occured while fetching JMS tag from the JMS message {}", e);

		}

		return tagAndFollowProperty;

	}

	// This method is to get the JMS Entry details, with or without GUID details
	public static HashMap getJmsEntryDetails(Object adaptorObj, Object msg) {

		// Invoke getJmsGuidProperty to find GUID details from JMS msg.
		String tagAndFollowProperty = getJmsGuidProperty(msg);

		// A message without eGGUID is still traced as a JMS entry, only without a GUID.
		HashMap requestDetails = new HashMap();
		AgentLogger.debug("JMS Entry  - JMS tag details : {}", tagAndFollowProperty);
		if (tagAndFollowProperty != null) {
			// StringTokenizer treats '^' and '@' each as a delimiter, not the three-character
			// group, so a field containing either character splits into extra tokens. Fewer than
			// five tokens makes nextToken throw NoSuchElementException out of this method.
			StringTokenizer st = new StringTokenizer(tagAndFollowProperty, "^@^");

			// Order : TagAndFollow JMSID Provider Destination Type
			String tagAndFollow = st.nextToken();
			String jmsId = st.nextToken();
			String provider = st.nextToken();
			String destination = st.nextToken();
			String destinationType = st.nextToken();
			// Populate all JMS Details
			putJmsDetails(requestDetails, tagAndFollow, jmsId, provider, destination, destinationType);
		} else {
			try {
				// Without the property, the destination's string form sets both the name and the
				// "Async_Listener_" id, so messages from one destination share one name.
				Object osg = invokeGetterOrDefault(msg, msg.getClass(), "getJMSDestination", EMPTY_VALUE);

				AgentLogger.info("JMS Entry  - JMS tag details not found for Destination : {} ", osg);

				String jmsDestinationType = getJmsDestinationType(osg);
				String destination = osg.toString();
				String jmsMessageId = "Async_Listener_" + destination;

				// Identify ActiveMQ from the message class name.
				String className = msg.getClass().getName();
				String jmsProviderName = "-";
				// Only a message class name containing lowercase "activemq" sets a provider name;
				// all others report "-".
				if (className != null && className.indexOf("activemq") >= 0) {
					jmsProviderName = "ActiveMQ";
				}
				putJmsDetails(requestDetails, null, jmsMessageId, jmsProviderName, destination, jmsDestinationType);
			} catch (Exception e) {
				AgentLogger.error(" Exception Occured while retrieving JMS destination {} ", e);
			}
		}

		return requestDetails;
	}

	/**
	 * The Topic interface is loaded through the destination's own class loader, so the check
	 * matches the JMS API the application uses. A loading failure is caught, and null or non-topic
	 * destinations give CONSUMER.
	 */
	private static final String getJmsDestinationType(Object jmsDestination) {
		String destType = "CONSUMER";
		if (jmsDestination != null) {
			ClassLoader loader = jmsDestination.getClass().getClassLoader();
			
			Class jmsTopicClass = null;
			try {
				jmsTopicClass = loader.loadClass("javax.jms.Topic");
				boolean isTopic = jmsTopicClass.isInstance(jmsDestination);
				if (isTopic)
					destType = "SUBSCRIBER";
			} catch (Throwable th) {
				AgentLogger.error(" Exception occured while finding JMS Type for the Destination Obj {} - {}", jmsDestination, th);
			}
		}
		return destType;
	}

	/**
	 * With a tag, eG-GUID becomes tag + "." + bracketed node id + "!~!" + five random characters,
	 * e.g. "abc#~#1.2" with node id 7 gives "abc#~#1.2.[7]!~!" followed by the suffix. Both
	 * RequestURI and MATCH get the id, then the shared defaults are added.
	 */
	private static void putJmsDetails(HashMap requestMap, String tagAndFollowProperty, String jmsProviderID, String JMSProvider, String destination,
			String destType) {

		try {
		
		// Added the TAG and FOLLOW details with JMS Entry.
		if (tagAndFollowProperty != null)
		{
			boolean isBoolean = false;
			
			// Node ids may arrive bare or already bracketed; a value ending in "]" is used as is,
			// so "7" and "[7]" both give "[7]".
			String newNodeStr = OffloadConfig.getNodeId();
			if (newNodeStr.endsWith("]")) {
				isBoolean = true;				
			}
			
			// nodeid is like 1 or [1]
			StringBuilder tagAndFollow = new StringBuilder();
			tagAndFollow.append(tagAndFollowProperty).append(".");
			if (isBoolean)
				tagAndFollow.append(newNodeStr);
			else
				tagAndFollow.append("[").append(newNodeStr).append("]");
			tagAndFollow.append("!~!");
			tagAndFollow.append(generateRandomSuffix());
			requestMap.put("eG-GUID", tagAndFollow.toString());
		}
		String threadName = Thread.currentThread().getName() + "[" + Thread.currentThread().getId() + "]";
		// Adding requestID to find out the request on realtime.
		Date startTime = new Date();
		String startTimeStr = formatDate(startTime);
		String startTimeUTC = formatUtcDate(startTime);
		requestMap.put("requestID" , " -  @ " + startTimeStr);
		requestMap.put("UTC" , startTimeUTC);
		requestMap.put("THREAD", threadName);
		requestMap.put("RequestURI", jmsProviderID);
		requestMap.put("JMS-PROVIDER", JMSProvider);
		requestMap.put("JMS-QUEUE", destination);
		requestMap.put("TYPE", destType);
		requestMap.put("MATCH", jmsProviderID);

		putDefaultRequestDetails(requestMap, "JMS_ENTRY");
		}
		catch (CounterException ce) {
			
		}
	}

	// This method will be collecting the JMS information and send the response
	public static final String[] getMuleJmsDetails(Object endPointObj, Object adaptorObj, MonitorContext ctx) {
		// The provider name is kept in ctx per connection; a cached "-" triggers a lookup from the
		// connection's metadata, while a cached null returns null without a lookup. A resolved
		// name is stored back, then the endpoint's destination is classified and cached in ctx per
		// endpoint.
		Method m;
		try {
			// via reflection Connection conn = ((AbstractConnector)adaptorObj).getConnection();
			m = adaptorObj.getClass().getMethod("getConnection");
			m.setAccessible(true);
			Object conn = m.invoke(adaptorObj, NO_ARGS);

			String jmsProviderName = ctx.getJmsDestinationName(conn);
			if (jmsProviderName != null && jmsProviderName.equals(EMPTY_VALUE)) {

				jmsProviderName = getJmsProviderName(conn);
			}

			if (jmsProviderName == null || jmsProviderName.equals(EMPTY_VALUE))
				return null;

			ctx.setJmsProviderName(conn, jmsProviderName);

			// via reflection Destination mdest = endPoint.getDestination();
			m = endPointObj.getClass().getMethod("getDestination");
			m.setAccessible(true);
			Object mdest = m.invoke(endPointObj, NO_ARGS);

			String[] jmsInfo = getJmsDestinationDetails(endPointObj, mdest, jmsProviderName, true);

			ctx.setJmsDestination(endPointObj, jmsInfo);

			return jmsInfo;

		} catch (Exception e) {
			AgentLogger.warn("Exception occured in the method getMuleJMSDetails {} ", e);
			return null;
		}

	}

	/**
	 * Details of a JMS producer whose creation was not seen (created outside a request): the
	 * destination of the producer (MessageProducer.getDestination) or else of the message.
	 * 
	 * @return {destination, PRODUCER/PUBLISHER, provider}, or {provider} alone when the destination
	 *         is not known yet (a JMS 2.0 JMSProducer, which is given the destination with send)
	 */
	public static final String[] getJmsProducerDetails(Object producer, Object message, MonitorContext ctx) {
		// Returns {provider} alone when no destination can be found, else {destination, PRODUCER
		// or PUBLISHER, provider}, which is also cached in ctx against the producer object.
		String provider = ctx.getJmsDestinationName(producer);
		Object destination = null;
		try {
			Method m = producer.getClass().getMethod("getDestination");
			m.setAccessible(true);
			destination = m.invoke(producer, NO_ARGS);
		} catch (Exception e) {
			// not a MessageProducer
		}
		// The message's own JMSDestination is the fallback when the producer has no public
		// getDestination or returns null for it.
		if (destination == null && message != null) {
			try {
				Method m = message.getClass().getMethod("getJMSDestination");
				m.setAccessible(true);
				destination = m.invoke(message, NO_ARGS);
			} catch (Exception e) {
				AgentLogger.debug("JMS destination of the message not found {} ", e);
			}
		}
		if (destination == null)
			return new String[] { provider };

		String[] jmsInfo = getJmsDestinationDetails(producer, destination, provider, true);
		ctx.setJmsDestination(producer, jmsInfo);
		return jmsInfo;
	}

	// Returns the JMS provider name from the connection metadata
	public static final String getJmsProviderName(Object jmsConnection) {
		// Goes through getMetaData and getJMSProviderName with "-" defaults; if metadata can't be
		// read, the second lookup runs on the String "-", fails, and "-" is returned.
		String providerName = EMPTY_VALUE;

		if (jmsConnection != null) {
			try {

				Object metadata = invokeGetterOrDefault(jmsConnection, jmsConnection.getClass(), "getMetaData", EMPTY_VALUE);

				Object providerNameObj = invokeGetterOrDefault(metadata, metadata.getClass(), "getJMSProviderName", EMPTY_VALUE);
				if (providerNameObj != null)
					providerName = providerNameObj.toString();
			} catch (Exception cc) {
				AgentLogger.error(" Exception occured while getting details from JMS connection object {} ", cc);
			}

		}

		return providerName;
	}

	/**
	 * Returns {name, type, provider}. isClient picks PRODUCER or PUBLISHER rather than CONSUMER or
	 * SUBSCRIBER; temporary queues and topics are renamed TEMP-QUEUE and TEMP-TOPIC; a destination
	 * that is neither keeps type "-".
	 */
	public static final String[] getJmsDestinationDetails(Object endpoint, Object osg, String jmsProviderName, boolean isClient) {

		// The JMS interfaces are loaded through the endpoint's class loader; a loading failure is
		// caught and leaves the "-" defaults.
		ClassLoader loader = endpoint.getClass().getClassLoader();
		Class jmsQueueClass;
		Class jmsTopicClass;
		
		Class jmsTempQueue;
		Class jmsTempTopic;

		String jmsDestinationType = EMPTY_VALUE;
		String jmsDestinationName = EMPTY_VALUE;
	
		if (osg != null)
			jmsDestinationName = osg.toString();
		boolean isTempQueue = false;
		boolean isTempTopic = false;
		String[] destinationObj = new String[3];

		boolean isQueue = false;
		boolean isTopic = false;
		try {
			jmsQueueClass = loader.loadClass("javax.jms.Queue");
			isQueue = jmsQueueClass.isInstance(osg);

			if (isQueue) {
				if (isClient)
					jmsDestinationType = "PRODUCER";
				else
					jmsDestinationType = "CONSUMER";

				jmsTempQueue = loader.loadClass("javax.jms.TemporaryQueue");
				isTempQueue = jmsTempQueue.isInstance(osg);
				if (isTempQueue)
					jmsDestinationName = "TEMP-QUEUE";

			} else {
				jmsTopicClass = loader.loadClass("javax.jms.Topic");
				isTopic = jmsTopicClass.isInstance(osg);
				if (isTopic) {

					if (isClient)
						jmsDestinationType = "PUBLISHER";
					else
						jmsDestinationType = "SUBSCRIBER";

					jmsTempTopic = loader.loadClass("javax.jms.TemporaryTopic");
					isTempTopic = jmsTempTopic.isInstance(osg);
					if (isTempTopic)
						jmsDestinationName = "TEMP-TOPIC";

				}
			}
		} catch (Throwable th) {
			AgentLogger.error(" Exception occured while finding JMS Type {} ", th);
		}

		destinationObj[0] = jmsDestinationName;
		destinationObj[1] = jmsDestinationType;
		destinationObj[2] = jmsProviderName;

		return destinationObj;
	}

	/**
	 * Fills the columns an entry type doesn't supply with "-". Only JMS_ENTRY also blanks query
	 * string, method, remote host and context; every type blanks session, referer, device, OS and
	 * browser.
	 */
	private static void putDefaultRequestDetails(Map requestDetails, String transactionSourceType) {
		
		if ("JMS_ENTRY".equals(transactionSourceType)) {
			requestDetails.put("QUERYSTRING", EMPTY_VALUE);
			requestDetails.put("METHODTYPE", EMPTY_VALUE);
			requestDetails.put("remoteHost", EMPTY_VALUE);
			requestDetails.put("CONTEXT", EMPTY_VALUE);
		}

		requestDetails.put("SESSIONID", EMPTY_VALUE);
		requestDetails.put("REFERER", EMPTY_VALUE);
		requestDetails.put("DEVICE", EMPTY_VALUE);
		requestDetails.put("OS", EMPTY_VALUE);
		requestDetails.put("BROWSER", EMPTY_VALUE);

	}

	/**
	 * Reads all values from the Mule message's inbound properties. For POST the query string
	 * column holds the query parameters instead. Any failure, including a missing method or path
	 * property, returns null instead of a partial map.
	 */
	public static HashMap getMuleRequestDetails(Object this1) {

		Method m;
		Class muleServletClass = this1.getClass();
		Object gUid;
		String uri;
		Object queryString;
		
		HashMap RequestMap = new HashMap();
		try {
			// via reflection Object rxMsg = event.getMessage();
			m = muleServletClass.getMethod("getMessage");
			m.setAccessible(true);
			Object rxMsg = m.invoke(this1, NO_ARGS);

			// Object guidVal = rxMsg.getInboundProperty("eG-GUID");

			m = rxMsg.getClass().getMethod("getInboundProperty", String.class);

			m.setAccessible(true);

			gUid = m.invoke(rxMsg, new String("eG-GUID"));

			Object contextPath = m.invoke(rxMsg, new String("http.context.path"));

			Object methodType = m.invoke(rxMsg, new String("http.method"));

			Object remoteHost = m.invoke(rxMsg, new String("MULE_REMOTE_CLIENT_ADDRESS"));

			queryString = m.invoke(rxMsg, new String("http.query.string"));

			Object queryParams = m.invoke(rxMsg, new String("http.query.params"));
			
			Object path = m.invoke(rxMsg, new String("http.request.path"));
			
			// With header tracking on, HEADERS holds the inbound header map as it is, or "-" when
			// absent.
			if (PropsManager.isHttpHeadersTracking()) {

				// via reflection Object header = rxMsg.getInboundProperty("http.headers");
				Object header = m.invoke(rxMsg, new String("http.headers"));
				Object tmpHeader = "-";
				if (header != null) {
					tmpHeader = (HashMap) header;
				}
				RequestMap.put("HEADERS", tmpHeader);

			}

			// assigning value for query params
			String queryParamsVal;
			if (queryParams != null)
				queryParamsVal = queryParams.toString();
			else
				queryParamsVal = EMPTY_VALUE;

			if (gUid != null) {
				RequestMap.put("eG-GUID", gUid);
			}
			RequestMap.put("CONTEXT", contextPath);
			RequestMap.put("METHODTYPE", methodType);
			RequestMap.put("remoteHost", remoteHost);
			RequestMap.put("QUERYSTRING", methodType.equals("POST") ? queryParamsVal : queryString);
			StringBuilder thdName = new StringBuilder(Thread.currentThread().getName()).append("[").append(Thread.currentThread().getId()).append("]");
			uri = path.toString();
			
			
			// Adding requestID to find out the request on realtime.
			Date startTime = new Date();
			String startTimeStr = formatDate(startTime);
			String startTimeUTC = formatUtcDate(startTime);
			StringBuilder requestID = new StringBuilder();
			requestID.append(uri).append(" @ ").append(startTimeStr);
			
			RequestMap.put("UTC" , startTimeUTC);
			RequestMap.put("requestID" , requestID.toString());
			RequestMap.put("RequestURI", uri);
			RequestMap.put("THREAD", thdName.toString());
			putMatchDetails(uri, RequestMap, queryString);
			putDefaultRequestDetails(RequestMap, "MULE");
			AgentLogger.debug("NEW MULE REQUEST FOUND !!! Details =  : {} ", RequestMap);

		} catch (Exception e) {
			AgentLogger.error("Exception occured when collecting details from MULE Request {} ", e);
			RequestMap = null;
		}
		return RequestMap;

	}

	/**
	 * Puts the matched URL pattern (or the truncated URI) and the key transaction flag into the request map.
	 * 
	 * @param uri
	 * @param requestMap
	 * @param queryString
	 */
	private static void putMatchDetails(String uri, HashMap requestMap, Object queryString) {

		// Tries every configured URL pattern against "uri?query" and stops at the first match,
		// which sets MATCH and KEY_TRANSACTION. Hashtable key order is not fixed, so with
		// overlapping patterns the winner isn't predictable. With a query of "-" the text tested
		// is like "/shop/cart?-".
		String szMatch = null;
		boolean isUriMatched = false;

		if (PropsManager.urlPatterns.size() > 0) {
			Enumeration URLPatternKeys = PropsManager.urlPatterns.keys();

			String uriWithQueryString = uri + "?" + queryString;

			while (URLPatternKeys.hasMoreElements()) {
				String urlPattern = (String) URLPatternKeys.nextElement();

				if (CommonUtils.wildcardMatches(uriWithQueryString, PropsManager.urlPatterns.get(urlPattern))) {
					isUriMatched = true;
					szMatch = urlPattern;
					requestMap.put("MATCH", urlPattern);
					break;
				}

			}
		}

		if (isUriMatched)
			requestMap.put("KEY_TRANSACTION", "TRUE");
		else {

			// Truncate the long URL and strip the jsession id
			String szTmpUrl = truncateUrlPath(uri);
			// Without a pattern match MATCH falls back to the truncated URI, and the
			// key-transaction flag depends on TraceSettings alone.
			requestMap.put("MATCH", szTmpUrl);

			// Checking url and its queryString to find whether it is part of
			// configured KeyBusinessTransaction URL pattern
			if (TraceSettings.isKeyTransactionUrl(uri + "?" + queryString))
				requestMap.put("KEY_TRANSACTION", "TRUE");
		}

	}

	/**
	 * Returns the transport's getURLName text, or null when it can't be read.
	 */
	public static String getEmailServerAddress(Object transportObj) {
		// Find the Email sever address using reflection
		Method m;
		Class mailClass = transportObj.getClass();
		try {

			// via reflection String serverAddress = transportObj.getURLName().toString();
			m = mailClass.getMethod("getURLName");
			m.setAccessible(true);
			Object serverAddress = m.invoke(transportObj, NO_ARGS);
			return serverAddress.toString();

		} catch (Exception ex) {
			AgentLogger.error("Exception Occured in [TraceUtils.getEmailServerAddress] {} ", ex);
			return null;
		}
	}

	// This method will return the call stack
	public static String getStackTraceLines(Throwable exception, int LINES_TO_FETCH) {
		try {
			StringWriter writer = new StringWriter();
			exception.printStackTrace(new PrintWriter(writer));

			StringBuilder result = new StringBuilder();
			String stackTrace = writer.toString().trim();
			StringTokenizer st = new StringTokenizer(stackTrace, "\n");

			StringBuilder stackTraceLines = new StringBuilder();
			int totalLines = st.countTokens();
			int toFetch = LINES_TO_FETCH;
			if (toFetch < 1 || toFetch > totalLines)
				toFetch = totalLines;

			String errorMsg = exception.getMessage();

			while (st.hasMoreTokens() && toFetch >= 0) {
				String line = st.nextToken();

				// Lines containing "...", such as "... 5 more", are dropped and not counted,
				// unless the exception message itself contains "...".
				if (! (line.indexOf("...") > -1 && (errorMsg == null || errorMsg.indexOf("...") <= -1) ) && (line.length()>0 )) {
					stackTraceLines.append(line.trim());
					stackTraceLines.append(TRACE_LINE_DELIMITER);
					toFetch--;
				}
			}
			result.append(stackTraceLines);

			return result.toString();
		} catch (CounterException e) {
			return null;
		}
	}

	//Method added to get the host and port details for REDIS
	public static String[] getRedisHostPort(Object obj,MonitorContext ctx)
	{		
		// Returns {host, port} as strings and caches it in ctx against the client object; null
		// when either getter fails or returns null.
		Method m;
		Object hostName = null;		
		Object portNumber = null;		
		Class redisClass = obj.getClass();

		String[] redisServerInfo = null;	

		try
		{			
			// via reflection Object hostName = obj.getHost();
			m = redisClass.getMethod("getHost");
			m.setAccessible(true);
			hostName = m.invoke(obj, NO_ARGS);			

			// via reflection Object portNumber = obj.getPort();
			m = redisClass.getMethod("getPort");
			m.setAccessible(true);
			portNumber = m.invoke(obj, NO_ARGS);		

			redisServerInfo = new String[2];
			redisServerInfo[0] = hostName.toString();
			redisServerInfo[1] = portNumber.toString();			

			ctx.putServerInfo(obj,redisServerInfo);						

		}
		catch(Exception ex)
		{
			AgentLogger.error("Exception Occured in [TraceUtils.getRedisHostPortDetails] {} ", ex);			
		}		
		return redisServerInfo;
	}

	/**
	 * Records one Redis call in ctx from the {host, port} pair given by getRedisHostPort, the
	 * client's current DB and the method name; a failure is logged and nothing is recorded.
	 */
	public static void updateRedisDetails(Object obj,String[] redisServerInfo,String methodName,MonitorContext ctx)
	{		
		Method m;
		Class redisClass = obj.getClass();
		Object dbInstance = null;		
		try
		{			
			// via reflection Object dbInstance = obj.getDB();
			m = redisClass.getMethod("getDB");
			m.setAccessible(true);
			dbInstance = m.invoke(obj, NO_ARGS);		


			RedisDetails redisInstance = new RedisDetails(redisServerInfo[0],redisServerInfo[1],dbInstance.toString(),methodName);


			ctx.addRedisDetails(redisInstance);
		}
		catch(Exception ex)
		{
			AgentLogger.error("Exception Occured in [TraceUtils.updateRedisDetails] {} ", ex);			
		}		

	}	

	/**
	 * Follows getDB, getMongo and getAddress and returns a one-element array with the server
	 * address, also cached in ctx against the object; null on failure.
	 */
	public static String[] getMongoHostPort(Object obj,MonitorContext ctx)
	{

		Method m;
		Object dbObj = null;
		Object mongoClient = null;
		Object hostName = null;		
		
		Object portNumber = null;		
		Class mongoClientClass = obj.getClass();		

		String[] mongoServerInfo = null;	

		try
		{			
			// via reflection Object dbObj = mongoObj.getDB();
			m = mongoClientClass.getMethod("getDB");
			m.setAccessible(true);
			dbObj = m.invoke(obj, NO_ARGS);

			// via reflection Object mongoClient = dbObj.getMongo();
			m = dbObj.getClass().getMethod("getMongo");
			m.setAccessible(true);
			mongoClient = m.invoke(dbObj, NO_ARGS);			

			// via reflection Object hostName = mongoClient.getAddress();
			m = mongoClient.getClass().getMethod("getAddress");
			m.setAccessible(true);
			hostName = m.invoke(mongoClient, NO_ARGS);

			mongoServerInfo = new String[1];
			mongoServerInfo[0] = hostName.toString();


			ctx.putServerInfo(obj,mongoServerInfo);

		}
		catch(Exception ex)
		{
			AgentLogger.error("Exception Occured in [TraceUtils.getMongoHostPortDetails] ", ex);			
		}
		return mongoServerInfo;
	}


	/**
	 * Splits the full namespace at the first dot, so "shop.orders.archive" gives database "shop"
	 * and collection "orders.archive"; a name without a dot leaves both "-". Any failure,
	 * including a null server info array, returns null.
	 */
	public static Map getMongoDbDetails(Object dbObject, Object obj, String[] mongoServerInfo, String mongoMethodName) 
	{
		Method m;
		Class dbClass = dbObject.getClass();
		
		String mongoDbStr = EMPTY_VALUE;
		String mongoTableStr = EMPTY_VALUE;
		String mongoQueryStr = EMPTY_VALUE;
		Map mongoDbDetails = new HashMap();	


		try
		{
			// via reflection Object fullName = dbObject.getFullName();
			m = dbClass.getMethod("getFullName");
			m.setAccessible(true);
			Object fullName = m.invoke(dbObject, NO_ARGS);


			String mongoDbInfo = (String)fullName;
			int indexChar = mongoDbInfo.indexOf(".");

			if(indexChar>-1)
			{
				mongoDbStr = mongoDbInfo.substring(0,indexChar);
				mongoTableStr = mongoDbInfo.substring(indexChar + 1);
			}

			if(obj!=null)
			{
				Class queryClass = obj.getClass();
				String queryObjectInfo = queryClass.getName();

				// Only a BasicDBObject (via toJson), a String or an Arrays.asList list gives a
				// query text; other query types leave "-".
				if(queryObjectInfo.equals("com.mongodb.BasicDBObject") ) 
				{					
					// via reflection  String result = obj.toJson();
					m = queryClass.getMethod("toJson");
					m.setAccessible(true);
					mongoQueryStr = (String) m.invoke(obj, NO_ARGS); 					
				}
				else if(queryObjectInfo.equals("java.lang.String") || queryObjectInfo.equals("java.util.Arrays$ArrayList")) 
				{				
					// via reflection result = obj.toString();
					m = queryClass.getMethod("toString");
					m.setAccessible(true);
					mongoQueryStr = (String) m.invoke(obj, NO_ARGS);	
				}

				// Truncate the query if it exceeds the configured maximum length
				int MONGO_QUERY_LIMIT_COUNT = PropsManager.getMaxMongoQueryLength();
				// Longer queries are cut to L-3 characters plus "...", so with L = 10 a
				// 15-character query keeps 7 characters and is exactly 10 long. A limit below 3
				// makes substring throw and returns null.
				if(mongoQueryStr.length() > MONGO_QUERY_LIMIT_COUNT)
				{
					mongoQueryStr = mongoQueryStr.substring(0, (MONGO_QUERY_LIMIT_COUNT-3))+"...";
				}
			}

			mongoDbDetails.put("mongoServerDetails",mongoServerInfo[0]);		
			mongoDbDetails.put("mongoDBName",mongoDbStr);	
			mongoDbDetails.put("mongoTableName",mongoTableStr);					
			mongoDbDetails.put("mongoMethodName",mongoMethodName);	
			mongoDbDetails.put("mongoQuery",mongoQueryStr);

		}
		catch (Exception ex) 
		{
			AgentLogger.error("Exception Occured in [TraceUtils.getMongoDBDetails] {} ", ex);
			mongoDbDetails = null;
		}
		return mongoDbDetails;
	}	

	/**
	 * Reads the private homeCtx field from the enumeration class or up to two ancestors, then
	 * calls getURL declared directly on that context's class; any failure gives "-".
	 */
	public static String getLdapNamingEnumerationUrl(Object enumObject)
	{
		Method m;
		Object result = null;

		Object homeCtxObj = getInheritedFieldValue(enumObject.getClass(), "homeCtx", enumObject);
		if (homeCtxObj != null) {

			Class clazz = homeCtxObj.getClass();
			try {
				m = clazz.getDeclaredMethod("getURL");
				m.setAccessible(true);
				result = m.invoke(homeCtxObj, NO_ARGS);

				AgentLogger.trace("TraceUtils.ldapNamingEnumerationURL()  ====> {} ", result);
			} catch (Exception ex) {
			}
		}
		if (result == null)
			result = EMPTY_VALUE;

		return result.toString();

	}

	/**
	 * Looks for a declared field on the given class and at most its next two superclasses (three
	 * tries in all). Null is returned when none has it or when the field's value is null. If the
	 * chain runs out before the third try, the warning's getName call on a null class throws out
	 * of this method.
	 */
	public static Object getInheritedFieldValue(Class<?> findClass, String fieldName, Object invocationObj) {

		Class sclass = findClass;
		Field field;
		Object value;
		int count = 0;
		
		while(count<=2) {
			try {
				field = sclass.getDeclaredField(fieldName);
				field.setAccessible(true);

				value = field.get(invocationObj);
				return value;
				
			} catch (Exception ex) {
				
				count++;
				sclass = sclass.getSuperclass();
				AgentLogger.warn("Warnning field '{}' is not available in current class '{}' looking in super class {}", 
						fieldName, sclass.getName() , sclass.getName());
				
			}
		}

		return null;
	}

	// This method will return the HostName Details of the configured LDAP context URL [Printing Expected LDAP URL]
	public static String getLdapHostName(Object ldapClientObj) {

		// Reads the private conn field, then its host and port fields, and returns "host:port", or
		// "" when any step fails or either value is null.
		Class clazz = ldapClientObj.getClass();
		Object connectionPool;
		Object host;
		Object port;
		Field f;
		StringBuilder ldapURL = new StringBuilder();

		try {
			f = clazz.getDeclaredField("conn");
			f.setAccessible(true);
			connectionPool = f.get(ldapClientObj);

			Class clazz2 = connectionPool.getClass();
			f = clazz2.getDeclaredField("host");
			f.setAccessible(true);
			host = f.get(connectionPool);

			if (host != null) {
				f = clazz2.getDeclaredField("port");
				f.setAccessible(true);
				port = f.get(connectionPool);

				if (port != null)
					ldapURL.append(host).append(":").append(port);
			}
		} catch (Exception e) {
			AgentLogger.error("Exception occured while getting LDAP HostName from the ldapClientURL {} ", e);
		}

		AgentLogger.debug("LDAP HostName from the ldapClientURL() : {} ", ldapURL);

		return ldapURL.toString();
	}

	public static String getInitialLdapContextUrl(Object obj, MonitorContext ctx) {

		// The URL is cached in ctx per context object, failures included: a missing getEnvironment
		// or provider URL key stores and returns "-".
		String ldapURL = ctx.getLdapUrl(obj);

		if (ldapURL != null) {
			AgentLogger.debug("LDAP HostName from the initialLdapContextURL() : {}", ldapURL);
			return ldapURL;
		}

		Method m;
		Object result = null;

		try {
			// via reflection Hashtable result = (Hashtable)obj.getEnvironment();
			m = obj.getClass().getMethod("getEnvironment");
			m.setAccessible(true);
			result = m.invoke(obj, NO_ARGS);

			// A missing provider URL key makes toString throw on null, caught below, which leaves
			// ldapURL null and so "-".
			if (result != null)
				ldapURL = ((Hashtable) result).get("java.naming.provider.url").toString();
			else
				AgentLogger.error("LDAP Details provided by getEnvironment is null");
		} catch (Exception ex) {
			AgentLogger.error("Exception Occured in [TraceUtils.initialLdapContextURL] {}", ex);
		}

		if (ldapURL == null)
			ldapURL = EMPTY_VALUE;

		ctx.putLdapUrl(obj, ldapURL);

		AgentLogger.debug("LDAP HostName from the initialLdapContextURL() : {}", ldapURL);

		return ldapURL;

	}

	/**
	 * Gets the server and ip address of the requested server using ServletRequestObj and set to the rootProps using SetEvent.
	 * 
	 * @param servletRequestObj
	 *            - current invoked request Object.
	 * @param rootProps
	 *            - HashMap used to add the extracted server details and sent to the agent.
	 */
	public static void discoverServerDetails(Object servletRequestObj, Map rootProps) {

		// Runs only with offload discovery on and below the configured request limit; each
		// successful run adds one to the count. The local serverName holds this request's host,
		// while TraceUtils.serverName is the static container name.
		if (!OffloadConfig.isOffloadDiscovery())
			return;

		// Once the limit is reached, every later request logs and sets the stopped flag again; a
		// null request is logged without setting it.
		if (getDiscoveryRequestCount() >= PropsManager.getRequestInvokeCount() || servletRequestObj == null) {
			if (servletRequestObj == null)
				AgentLogger.error("Request object is null auto discovery not done for this request...");
			else {

				AgentLogger.error("Auto discovery has been stopped, because request reached max limit : {} ", PropsManager.getRequestInvokeCount());
				setAutoDiscoveryStopped(true);
			}

			return;
		}

		try {

			Class servletRequestClazz = servletRequestObj.getClass();
			Object serverName = invokeGetterOrDefault(servletRequestObj, servletRequestClazz, serverMethods[0], EMPTY_VALUE);

			if (serverName != null) {
				String host = serverName.toString();
				// Loopback names, "localhost", "127." addresses and "0:0:0:0:0:0:0:1", are
				// replaced by the local host's address so the agent gets a reachable one.
				if (host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("0:0:0:0:0:0:0:1"))
					serverName = InetAddress.getLocalHost().getHostAddress();
			}

			Object portName = invokeGetterOrDefault(servletRequestObj, servletRequestClazz, serverMethods[3], EMPTY_VALUE);
			Object schemeObj = invokeGetterOrDefault(servletRequestObj, servletRequestClazz, serverMethods[4], EMPTY_VALUE);

			// The request object stands in for the config object, since discoverContainerName only
			// calls getServletContext on it.
			if (TraceUtils.serverName == null) {
				discoverContainerName(null, servletRequestObj);
			}

			DiscoveryConfig discoveryConfig = DiscoveryConfig.getInstance();
			// Configured values win over discovered ones when the matching discovery switch is
			// off.
			if (!discoveryConfig.getPortDiscoveryEnabled() && (discoveryConfig.getServerPort() != null)) {
				portName = discoveryConfig.getServerPort();
			}
			if (!discoveryConfig.getTypeDiscoveryEnabled() && (discoveryConfig.hasServerInfo())) {
				TraceUtils.serverName = discoveryConfig.getServerType();
			}

			String discoveryProcessName = ContainerDiscovery.getDiscoveryValue("CONTAINER_NAME");
			rootProps.put("CONTAINER_NAME", discoveryProcessName.toString());

			Hashtable containerDiscoveryDetails = new Hashtable();

			containerDiscoveryDetails.put("CONTAINER_REQUESTED_IP", serverName.toString());
			String hostName = ContainerDetector.getInstance().getHostName();
			containerDiscoveryDetails.put("CONTAINER_IP", hostName);
			containerDiscoveryDetails.put("CONTAINER_HOST_NAME", hostName);
			containerDiscoveryDetails.put("CONTAINER_SCHEME", schemeObj.toString());
			containerDiscoveryDetails.put("CONTAINER_PORT", portName.toString());
			containerDiscoveryDetails.put("CONTAINER_REQUESTED_PORT", portName.toString());
			containerDiscoveryDetails.put("CONTAINER_NAME", discoveryProcessName.toString());
			containerDiscoveryDetails.put("CONTAINER_ID", discoveryProcessName.toString());
			containerDiscoveryDetails.put("CONTAINER_SERVER_NAME", TraceUtils.serverName + "");
			containerDiscoveryDetails.put("CONTAINER_SERVER_VERSION_NAME", TraceUtils.serverName + "");
			containerDiscoveryDetails.put("DISCOVERED", "DISCOVERED");

			// The manually found HTTP/HTTPS port list is added only when manual discovery is set
			// and ports exist.
			if(DiscoveryResult.getInstance().getManualDiscovery() && DiscoveryResult.getInstance().hasPorts())
				containerDiscoveryDetails.put("CONTAINER_HTTP_HTTPS_PORT_LIST", DiscoveryResult.getInstance().getPorts());

			// Adding the collected details to offloadDiscovery hashtable.
			ContainerDiscovery.getDiscoveryDetails().putAll(containerDiscoveryDetails);
			incrementDiscoveryRequestCount();

			AgentLogger.debug("Auto discovery has been completed for request number : {}, rootProps {}", getDiscoveryRequestCount(), rootProps);

		} catch (Exception e) {
			AgentLogger.error("Exception while getting the Server details using reflection...", e);
		}
	}

	/**
	 * True whenever the property is set, even to an empty string.
	 */
	private static boolean hasSystemProperty(String systemProperty) {

		String propertyValue = System.getProperty(systemProperty);

		if (propertyValue == null)
			return false;
		else
			return true;
	}

	/**
	 * Tries to discover the container name during server startup.
	 * 
	 * @param servletObj
	 * @param servletConfigObj
	 */
	public static void discoverContainerName(Object servletObj, Object servletConfigObj) {
		// Sets the static serverName from getServletContext().getServerInfo() on the given object
		// and adds IP, host name, port, discovered flag and server name to the startup discovery
		// table. Returns early once both the name and the startup details exist.
		try {
			if (serverName != null && !ContainerDiscovery.getStartupDiscoveryDetails().isEmpty()) {
				AgentLogger.debug("Auto discovery has already discovered server Name using init method and send the startup discovery details to agent  : serverName : {} ", serverName);

				return;
			}
			// A null result from getServletContext skips all of this and only logs an error; a
			// null config object throws into the outer catch.
			Object serverConfigObj = invokeGetterOrDefault(servletConfigObj, servletConfigObj.getClass(), serverMethods[1], null);

			if (serverConfigObj != null) {

				Object serverNameObj = invokeGetterOrDefault(serverConfigObj, serverConfigObj.getClass(), serverMethods[2], null);

				if (serverNameObj != null && serverName == null) {

					serverName = serverNameObj.toString();
				}
				
				try {
					String ipAdr = ContainerDetector.getInstance().getHostName();

					AgentLogger.debug("Hostname as IP address : {}", ipAdr);

					Hashtable containerDiscoveryDetails = new Hashtable();
					containerDiscoveryDetails.put("CONTAINER_IP", ipAdr);
					containerDiscoveryDetails.put("CONTAINER_HOST_NAME", ipAdr);

					boolean portFound = false;
					// "0000" marks a port not yet known: with manual discovery it becomes the
					// configured port when port discovery is off, else the first discovered port.
					// A missing entry is set to "0000"; any other existing value is left alone.
					String containerPort = (String) ContainerDiscovery.getStartupDiscoveryDetails().get("CONTAINER_PORT");
					if (containerPort != null && containerPort.equalsIgnoreCase("0000")) {
						if (DiscoveryResult.getInstance().getManualDiscovery()) {
							
							DiscoveryConfig discoveryConfig = DiscoveryConfig.getInstance();
							ArrayList ports = (ArrayList) DiscoveryResult.getInstance().getPorts();
							if (!discoveryConfig.getPortDiscoveryEnabled() && (discoveryConfig.getServerPort() != null)) {
								ports = new ArrayList();
								ports.add(discoveryConfig.getServerPort());
							}
							if (ports != null && ports.size() > 0) {
								containerDiscoveryDetails.put("CONTAINER_PORT", ports.get(0));
								portFound = true;
							} else if (discoveryConfig.getServerPort() != null) {
								containerDiscoveryDetails.put("CONTAINER_PORT", discoveryConfig.getServerPort());
								portFound = true;
							}

						}
					} else if (containerPort == null)

						containerDiscoveryDetails.put("CONTAINER_PORT", "0000");

					boolean processFound = ContainerDetector.getInstance().isContainerFound();

					// DISCOVERED is set only with startup discovery on and either the container
					// process or a port found.
					if (OffloadConfig.isContainerStartupDiscovery() && processFound) {
						containerDiscoveryDetails.put("DISCOVERED", "DISCOVERED");
					} else if (OffloadConfig.isContainerStartupDiscovery() && portFound) {
						containerDiscoveryDetails.put("DISCOVERED", "DISCOVERED");
					}
					// A configured server type replaces the name read from getServerInfo when type
					// discovery is off.
					if (!DiscoveryConfig.getInstance().getTypeDiscoveryEnabled() && (DiscoveryConfig.getInstance().hasServerInfo())) {
						serverName = DiscoveryConfig.getInstance().getServerType();
					}
					containerDiscoveryDetails.put("CONTAINER_SERVER_NAME", serverName + "");
					containerDiscoveryDetails.put("CONTAINER_SERVER_VERSION_NAME", serverName + "");
					ContainerDiscovery.getStartupDiscoveryDetails().putAll(containerDiscoveryDetails);
				} catch (Exception xEx) {
					AgentLogger.error("[Discovery] Exception occurs during container name discovery ", xEx);
				}
				AgentLogger.debug("[Discovery] Found container : {}", serverName);
			} else {
				AgentLogger.error("[Discovery] Unable to find container details due to ServletConfig object is null");
			}
		} catch (Exception e) {
			AgentLogger.error("[Discovery] Exception occurs during container name discovery ", e);
		}
	}

	 /**
	 * This method is to update the sessionID into MethodInfo properties.
	 * @param servletRequestObj
	 * @param info
	 * @param guidString
	 * @param extUrl
	 */
	public static void updateSessionId(Object servletRequestObj, MethodInfo info, String guidString, String extUrl) {

		Method m;
		Object result = null;

		try {
			// via reflection HttpSession session = getSession(false);
			m = servletRequestObj.getClass().getMethod("getSession", new Class[] { boolean.class });
			m.setAccessible(true);
			// getSession(false) returns null instead of creating a session, so only requests that
			// already have a session record a SESSIONID.
			result = m.invoke(servletRequestObj, new Boolean(false));

			if (result != null) {
				// via reflection sessionId = result.getId();
				m = result.getClass().getMethod("getId");
				m.setAccessible(true);
				Object sessionID = m.invoke(result, NO_ARGS);

				if (sessionID != null) {
					if (info.getProperties() != null) {
						info.getProperties().put("SESSIONID", sessionID);
						AgentLogger.info("[updateSessionID] is updated : {}  for the GUID : {} URL : {} ", sessionID, guidString, extUrl);
					}
				}
			}
		} catch (Exception ex) {
			AgentLogger.error("Exception in the method updateSessionID {} ", ex);
		}

	}

	// This method will return the Pattern URL
	public static String resolveCpcPattern(Object ctx, Map requestDetails, String nonPatternURL, String guidString) {
		// ctx here is the servlet request: its parameter map is read through getParameterMap. Key
		// transactions use the key pattern resolver, other requests the plain one, each only when
		// its switch is on; a null or empty name falls back to nonPatternURL.
		Class servletRequestClass = null;

		try 
		{
			servletRequestClass = ctx.getClass();
		} 
		catch (Exception e) {

		}

		if (servletRequestClass == null)
			return nonPatternURL;

		Map requestParamsMap = null;
		
		String btName = null;

		// Presence of KEY_TRANSACTION selects the path, whatever its value.
		if (requestDetails.containsKey("KEY_TRANSACTION")) {
			if (TraceSettings.isKeyBtPatternEnabled()) {
				AgentLogger.debug("[UpdateCPCPattern] - Trying to get BTName for the GUID : {}", guidString);

				requestParamsMap = (Map) invokeGetterOrDefault(ctx, servletRequestClass, servletRequestMethods[8], null);

				btName = TraceSettings.resolveKeyBtName((String) requestDetails.get("RequestURI"),
						(String) requestDetails.get("QUERYSTRING"), requestParamsMap, (Hashtable) requestDetails.get("HEADERS"),
						nonPatternURL);

				AgentLogger.info("[UpdateCPCPattern] - for the GUID : {} - {} & Final Key BT is {} ", guidString, nonPatternURL, btName);
			}
		} else {
			if (TraceSettings.isBtPatternEnabled()) {
				AgentLogger.debug("[UpdateCPCPattern] - Trying to get BTName for the GUID : {}", guidString);
				requestParamsMap = (Map) invokeGetterOrDefault(ctx, servletRequestClass, servletRequestMethods[8], null);
				btName = TraceSettings.resolveBtName((String) requestDetails.get("RequestURI"),
						(String) requestDetails.get("QUERYSTRING"), requestParamsMap, (Hashtable) requestDetails.get("HEADERS"));
				AgentLogger.info("[UpdateCPCPattern] - for the GUID : {} - {} & Result BT is {} ", guidString, nonPatternURL, btName);
			}
		}

		if (btName == null || btName.length() == 0)
			btName = nonPatternURL;

		AgentLogger.info("[UpdateCPCPattern] - for the GUID : {} & Decided Pattern is {} ", guidString, btName);

		return btName;
	}	

	public static boolean isAutoDiscoveryStopped() 
	{	
		// Becomes true once discoverServerDetails has reached the request limit.
		return autoDiscoveryStopped;
	}

	private static void setAutoDiscoveryStopped(boolean discoveryStopped) 
	{	
		autoDiscoveryStopped = discoveryStopped;
	}

	/**
	 * @return the requestCount
	 */	

	private static long getDiscoveryRequestCount() {
		// Plain read of the static counter, with no locking.
		return discoveryRequestCount;
	}

	/**
	 * Increment the Discovery Request Count
	 */
	private static void incrementDiscoveryRequestCount() {
		try 
		{
			discoveryRequestCount++;
		} 
		catch (CounterException cEx) {
		}
	}

	/**
	 * Added the jvm guid to the response header for TFT
	 * @param servletResponseObj
	 */
	private static void addJvmGuidHeader(Object servletResponseObj) {
		// setHeader replaces any existing UNIQUE_JVM_GUID; the calling JVM reads it back through
		// collectJvmGuid or collectJvmGuidFromUrlConnection and stores it as the remote JVM id.
		try {
			if (servletResponseObj != null) {
				Method m = servletResponseObj.getClass().getMethod("setHeader", new Class[] { String.class,
						String.class });
				m.setAccessible(true);
				m.invoke(servletResponseObj, new Object[] { "UNIQUE_JVM_GUID", PropsManager.getComponentGuid() });
				AgentLogger.info("Successfully added JVM GUID {} into Response Header for TFT", PropsManager.getComponentGuid());
			} else {
				AgentLogger.warn("ServletResponse Object is null. So not adding JVM GUID to Response Header.");
			}
		} catch (Exception ex) {
			AgentLogger.error("Exception while adding JVM GUID into Response Header {} ", ex);
		}
	}

	private static Object getRequestHeaderValue(Object servletRequestObj, String headerName) {

		Object headerValue = null;

		// A header name of "None", compared without regard to case, switches the lookup off, as
		// does null.
		if (headerName == null || headerName.equalsIgnoreCase("None"))
			return headerValue;

		try {
			if (servletRequestObj != null) {
				// servletRequestObj.getHeader(headerName);
				Method m = servletRequestObj.getClass().getMethod("getHeader", new Class[] { String.class });
				if (m != null) {
					m.setAccessible(true);
					Object hdrValue = m.invoke(servletRequestObj, new Object[] { headerName });
					if (hdrValue != null) {
						headerValue = hdrValue;
					}
				}
			}
		} catch (Exception e) {
			AgentLogger.warn("[TraceUtils - getRequestHeaderValue] Exception while getting request header {} {} ", headerName, e);
		}
		return headerValue;
	}

	/**
	 * Collect & Set the JVM_GUID from the HTTP Response object...
	 * @param httpResponse
	 * @param isJustReturnHeader
	 * @param ctx
	 */
	public static void collectJvmGuid(Object httpResponse, boolean isJustReturnHeader, MonitorContext ctx)
	{
		// Reads UNIQUE_JVM_GUID from an HTTP client response and stores its value in ctx as the
		// remote JVM id. If the header is missing the getter returns null, the next reflective
		// step throws, and only a warning results.
		String headerName;
		
		Method m;
		
		// Pick the header getter of the response object
		if (isJustReturnHeader)
			headerName = "getFirstHeader";
		else
			headerName = "getResponseHeader";

		if (httpResponse != null) {
			Object requestHeader;
			try 
			{
				// The getter name chosen by the flag is called with the header name and must
				// return an object with a public getValue.
				m = httpResponse.getClass().getMethod(headerName, String.class);
				m.setAccessible(true);

				requestHeader = m.invoke(httpResponse, "UNIQUE_JVM_GUID");

				m = requestHeader.getClass().getMethod("getValue");
				m.setAccessible(true);
				String jvmGuid = (String) m.invoke(requestHeader, NO_ARGS);

				ctx.setRemoteJvmGuid(jvmGuid);
			} 
			catch (Exception ex) 
			{
				AgentLogger.warn("Exception while fetching JVM GUID from Apache HTTP client : {} ", ex);
			}
		}
	}

	/**
	 * Collects the JVM GUID from the response headers of the HttpURLConnection.
	 * @param this1
	 * @param ctx
	 * @param resUrl
	 */
	private static void collectJvmGuidFromUrlConnection(HttpURLConnection this1, MonitorContext ctx, String resUrl) 
	{
		Object jvmGuidObject = null;
		Object headerMap = null;
		Method m;

		try 
		{
			if (ctx.isJvmGuidCollected())
				return;
			
			headerMap = getInheritedFieldValue(this1.getClass(), "responses", this1);

			m = headerMap.getClass().getMethod("findValue", String.class);
			m.setAccessible(true);

			// Retrieve the JVM_GUID from Response Header for TFT
			jvmGuidObject = m.invoke(headerMap, "UNIQUE_JVM_GUID");

			if (jvmGuidObject == null)
				jvmGuidObject = resUrl;

			String jvmGuid = jvmGuidObject.toString();

			ctx.setRemoteJvmGuid(jvmGuid);
			// The same value is kept as both the remote JVM id and the URL-connection id.
			ctx.setUrlConnectionJvmGuid(jvmGuid);

		} 
		catch (Exception ex) 
		{
			AgentLogger.warn("Exception while fetching JVM GUID from HTTP UrlConnection Object : {} ", ex);
		}
	}

	/**
	 * This method is being used to extract measurement-related info from current method's argument values.
	 * 
	 * @param valueList
	 * 		  current method's argument values 
	 * @param methodName 
	 * @param className
	 * @param ctx
	 * 				request specific data object.
	 */
	public static final void setMethodArgumentMeasure(List valueList, String methodName, String className, MonitorContext ctx){
		
		// Finds the measure configured for this class and method. Target types 1 and 2 are skipped
		// once ctx reports that type done; otherwise, if the request URL without session id
		// matches a measure pattern, the first argument's string form goes into the primary or
		// secondary slot.
		try{
			
			Measure m = null;
			String val;
			
			boolean isContinue = true;
			
			m = MeasureManager.findMeasureByKey(className, methodName);
			
			if (m != null) {  // found matching measure
				
				int mType = m.getTargetType();
			
				boolean isUrlFilterCompleted = ctx.isTypeOneDone();
				boolean isCookieFilterCompleted = ctx.isTypeTwoDone();
				
				if (isUrlFilterCompleted && mType == 1) {	// url-filter is done earlier. So, return.
					isContinue = false;					
				} else if (isCookieFilterCompleted && mType == 2) {	// Cookie-filter is done earlier. So, return
					isContinue = false;
				}
				
				if (isContinue && MeasureManager.matchesAny(MeasureManager.stripSessionId(ctx.getMethodInfo().getRawURL()), m.getUrlPatterns())) { // URL match for this measure id
					
					// evaluate & store measured value to one of the special slots of current mi 
					val = String.valueOf(valueList.get(0));
					
					if (val != null) {
						
						if (m.usesFirstSlot()) {
							ctx.setMeasureValue(val);
						}
						else {
							ctx.setSecondaryMeasureValue(val);
						}
						
						
						Log.AgentLogger.debug("[IC_For_APM] Measured value set successfully; [Measure id = {}] ; Value = {} ", m.getId(), val);
					}
				}
			}

		}catch(Exception e){
			Log.AgentLogger.warn("[IC_For_APM] Exception occured while setting Method Argument Measure values... {} ", e);
		}
	}

	// Generates a random five character suffix for the JMS entry GUID.
	private static String generateRandomSuffix() {
		// Builds a new five-character suffix on each call from 62 letters and digits; nextFloat
		// lies in [0, 1), so the index is always 0 to 61.
		try {
			String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			StringBuilder suffix = new StringBuilder();
			Random random = new Random();
			while (suffix.length() < 5) {
				suffix.append(chars.charAt((int) (random.nextFloat() * chars.length())));
			}
			return suffix.toString();
		} catch (CounterException e) {
			return null;
		}
	}

	/*
	 * Formatting the request time.
	 */
	static String formatDate(Date date) {
		// Formats under the instance's lock, since SimpleDateFormat instances are not safe for
		// concurrent use.
		try {
			synchronized (requestDateFormat) {
				return requestDateFormat.format(date);
			}
		} catch (CounterException e) {
			return null;
		}
	}

	// Formats the request time in UTC; falls back to the current time on failure.
	static String formatUtcDate(Date date) {
		// On a formatting failure, a null date for instance, the current time is formatted
		// instead, so a UTC value is still returned.
		try {
			String utcDate;
			synchronized (utcDateFormat) {
				utcDate = utcDateFormat.format(date);
			}
			AgentLogger.debug("UTC Date for the Request Time - {} is {} ", date, utcDate);
			return utcDate;
		} catch (Exception e) {
			AgentLogger.warn("Exception during converting UTC Date from {} {} ", date, e);
			long currentTimeMillis = System.currentTimeMillis();
			Date currentDate = new Date(currentTimeMillis);
			String utcDate;
			synchronized (utcDateFormat) {
				utcDate = utcDateFormat.format(currentDate);
			}
			AgentLogger.debug("UTC Date for the Request Time - {} is {} ", currentDate, utcDate);
			return utcDate;
		}
	}

	// Remembers the first servlet of the request, where the RUM script is injected.
	public static void markFirstServlet(Object servletObj, String className, String servletKey) {
		// Only the first servlet seen in a request is recorded, as "className_servletKey" together
		// with the servlet object; later servlets leave it unchanged.
		MonitorContext ctx = MethodEventProcessor.getRequestInfo();
		try {
			if (ctx != null && ctx.getFirstServlet() == null) {
				String firstServlet = className + "_" + servletKey;
				AgentLogger.debug("[AUTO-RUM] [injectMethodBegin] Identifying the  FirstServlet to inject RUMScript : {} ",
						firstServlet);
				ctx.setFirstServlet(firstServlet, servletObj);
			}
		} catch (Exception e) {
			AgentLogger.warn("[AUTO-RUM] [injectMethodBegin] Unable to identify the FirstServlet to inject RUMScript due to ",
					e);
		}
	}

	public static void autoInstrumentationEnd(MonitorContext ctx, Object target, Object arg, String servletKey, String className,
			String methodName, String desc, int eventType) {
		// An empty servlet key, script injection switched off, or event type 191 skips the end
		// handling.
		if (servletKey.length() > 0 && RumConfig.isInjectScript() && eventType != 191) {
			String requestUri = (String) ctx.getMethodInfo().getProperties().get("RequestURI");
			// The test is include-match OR not exclude-match, so a URI matching both lists still
			// proceeds.
			if (RumConfig.matchesInclude(requestUri) || !RumConfig.matchesExclude(requestUri)) {
				endFirstServlet(target, arg, className, methodName, desc, servletKey, ctx);
			}
		}
	}

	/**
	 * Injects the RUM script only when this servlet's key equals the recorded first servlet,
	 * marking it ended first. Returns false only on a mismatch; true also when injection throws.
	 */
	private static boolean endFirstServlet(Object target, Object arg, String className, String methodName, String desc, String servletKey,
			MonitorContext ctx) {
		AgentLogger.debug("[AUTO-RUM][autoInstrumentationEnd] CLASS_NAME : {} \t METHOD_NAME : {} \t DESC: {} ", className,
				methodName, desc);
		try {
			String thisServlet = className + "_" + servletKey;
			String firstServlet = ctx.getFirstServlet();
			AgentLogger.debug("[AUTO-RUM][autoInstrumentationEnd] THIS_Servlet : {}  FIRST_Servlet : {} ", thisServlet, firstServlet);
			if (!thisServlet.equals(firstServlet)) {
				AgentLogger.debug("[AUTO-RUM] [autoInstrumentationEnd]  RETURN : This is not the First Servlet.");
				return false;
			}
			ctx.setFirstServletEnded(true);
			MethodEventProcessor.injectRumScript(ctx, false);
		} catch (Exception e) {
			AgentLogger.warn("[AUTO-RUM][autoInstrumentationEnd]Exception occured {}", e.getMessage());
			AgentLogger.trace("Exception : {} ", e);
		}
		return true;
	}

	/**
	 * Finds the typeHandlerRegistry and configuration fields on the handler's class. If either is
	 * missing there, both are taken from its direct superclass. Slots stay null for fields not
	 * found, so the array always has two entries.
	 */
	private static Field[] getRequiredFields(Object statementHandler, Object parameterObj) {
		Field registryField = null;
		Field configurationField = null;
		String registryFieldName = "typeHandlerRegistry";
		String configurationFieldName = "configuration";
		try {
			Class handlerClass = statementHandler.getClass();
			try {
				registryField = handlerClass.getDeclaredField(registryFieldName);
				if (registryField != null) {
					configurationField = handlerClass.getDeclaredField(configurationFieldName);
				}
			} catch (NoSuchFieldException e) {
				try {
					Class superClass = statementHandler.getClass().getSuperclass();
					superClass.getName();
					if (superClass != null) {
						registryField = superClass.getDeclaredField(registryFieldName);
						configurationField = superClass.getDeclaredField(configurationFieldName);
					}
				} catch (NoSuchFieldException e2) {
					AgentLogger.warn("[getRequiredFields] - Fields {} or {} are not found in the super class {} ",
							registryFieldName, configurationFieldName, e2);
				}
			}
		} catch (Exception e) {
			AgentLogger.warn("[getRequiredFields] - Field {} not found {} ", registryFieldName, e);
		}
		return new Field[] { registryField, configurationField };
	}

	/**
	 * Asks the registry whether a type handler exists for the parameter's runtime class; any
	 * failure, including a null parameter, gives false.
	 */
	private static boolean hasTypeHandler(Field registryField, Object statementHandler, Object parameterObj) {
		boolean hasHandler = false;
		if (registryField != null) {
			try {
				registryField.setAccessible(true);
				Object registry = registryField.get(statementHandler);
				Class[] paramTypes = { Class.class };
				Object[] args = { parameterObj.getClass() };
				Boolean result = (Boolean) invokeMethod(registry, registry.getClass(), "hasTypeHandler", paramTypes, args);
				if (result != null) {
					hasHandler = result;
				}
			} catch (Exception e) {
				AgentLogger.warn("[isTypeHandlerRegistryContains] - Exception due to {} ", e);
			}
		}
		return hasHandler;
	}

	/**
	 * Calls configuration.newMetaObject(parameter) so properties can be read by name; null when
	 * the field is missing, the parameter is null or the call fails.
	 */
	private static Object getMetaObject(Field configurationField, Object statementHandler, Object parameterObj) {
		Object metaObject = null;
		try {
			if (configurationField != null) {
				configurationField.setAccessible(true);
				Object configuration = configurationField.get(statementHandler);
				AgentLogger.debug("[getMetaObject] - configurationObject {} ", configuration);
				if (parameterObj != null) {
					Class[] paramTypes = { Object.class };
					Object[] args = { parameterObj };
					metaObject = invokeMethod(configuration, configuration.getClass(), "newMetaObject", paramTypes, args);
					AgentLogger.debug("[getMetaObject] - metaObject {} ", metaObject);
				}
			}
		} catch (Exception e) {
			AgentLogger.warn("[getMetaObject] - Exception due to {} ", e);
		}
		return metaObject;
	}

	/**
	 * Keeps only mappings whose mode text starts with "IN", so IN and INOUT but not OUT. Each kept
	 * entry is {propertyName, value}; a mapping that throws is skipped and the others are kept.
	 */
	private static ArrayList getBindValues(List mappingList, Object parameterObj, Object boundSql, boolean hasTypeHandler, Object metaObject) {
		int size = mappingList.size();
		ArrayList bindValues = new ArrayList();
		for (int i = 0; i < size; i++) {
			Object parameterMapping = mappingList.get(i);
			AgentLogger.debug("[getBindValues] - parameterMappingObj : {} - {}", i, parameterMapping);
			try {
				Class mappingClass = parameterMapping.getClass();
				Object mode = invokeNoArgMethod(parameterMapping, mappingClass, "getMode");
				if (mode != null && mode.toString().startsWith("IN")) {
					String propertyName = (String) invokeNoArgMethod(parameterMapping, mappingClass, "getProperty");
					AgentLogger.debug("[getBindValues] - propertyName is {}", propertyName);
					Class boundSqlClass = boundSql.getClass();
					Class[] paramTypes = { String.class };
					Object[] args = { propertyName };
					Boolean hasParameter = (Boolean) invokeMethod(boundSql, boundSqlClass, "hasAdditionalParameter", paramTypes, args);
					AgentLogger.debug("[getBindValues] - hasAdditionalParameter result {} - resultObj.booleanValue() {} ",
							hasParameter, Boolean.valueOf(hasParameter.booleanValue()));
					Object value = null;
					// Value sources in order of preference: an additional parameter of that name,
					// null for a null parameter object, the parameter itself when a type handler
					// exists for its class, then the property read through the meta object.
					if (hasParameter != null && hasParameter) {
						value = invokeMethod(boundSql, boundSqlClass, "getAdditionalParameter", paramTypes, args);
					} else if (parameterObj == null) {
						value = null;
					} else if (hasTypeHandler) {
						value = parameterObj;
					} else if (metaObject != null) {
						value = invokeMethod(metaObject, metaObject.getClass(), "getValue", paramTypes, args);
					}
					AgentLogger.info("[getBindValues] - [{}]:{} - {}", i, propertyName, value);
					bindValues.add(new Object[] { propertyName, value });
				}
			} catch (Exception e) {
				AgentLogger.warn("[getBindValues] - Exception due to {} ", e);
			}
		}
		return bindValues;
	}

	/**
	 * Logs the SQL, GUID, raw URL, elapsed time and bind values only when bind values were stored
	 * on the current method. Elapsed time is endTime minus the method's start time, and event type
	 * 191 logs at warn level instead of info.
	 */
	public static void logBindValues(MonitorContext ctx, int eventType, long endTime) {
		try {
			Map properties = ctx.getCurrentMethod().getProperties();
			Object bindParam = properties.get("bindParam");
			String sqlStmt = (String) properties.get("sqlStmt");
			long executionTime = endTime - ctx.getCurrentMethod().getStartTime();
			if (bindParam != null) {
				String guid = ctx.getGuid();
				String rawURL = ctx.getMethodInfo().getRawURL();
				StringBuilder bindValues = formatBindValues(bindParam);
				if (eventType == 191) {
					Log.QueryLogger.warn("GUID :{}, URL:{}, QUERY:{}, EXE.TIME:{} ms , BIND_VALUES:{}", guid, rawURL, sqlStmt,
							executionTime, bindValues.toString());
				} else {
					Log.QueryLogger.info("GUID : {}, URL:{}, QUERY:{}, EXE.TIME:{} ms , BIND_VALUES:{}", guid, rawURL, sqlStmt,
							executionTime, bindValues.toString());
				}
			}
		} catch (Exception e) {
			AgentLogger.warn("Exception occured when printing bind values due to {} ", e);
		}
	}

	/**
	 * A list of {name, value} pairs gives "[a=1 , b=2]"; any other value is wrapped as is, so "NO
	 * BIND PARAMETER" gives "[NO BIND PARAMETER]".
	 */
	private static StringBuilder formatBindValues(Object bindParam) {
		try {
			StringBuilder formatted = new StringBuilder();
			formatted.append("[");
			if (bindParam instanceof ArrayList) {
				ArrayList bindList = (ArrayList) bindParam;
				Object[] first = (Object[]) bindList.get(0);
				formatted.append(String.valueOf(first[0])).append("=").append(String.valueOf(first[1]));
				for (int i = 1; i < bindList.size(); i++) {
					Object[] entry = (Object[]) bindList.get(i);
					formatted.append(" , ");
					formatted.append(String.valueOf(entry[0])).append("=").append(String.valueOf(entry[1]));
				}
			} else {
				formatted.append(bindParam.toString());
			}
			formatted.append("]");
			return formatted;
		} catch (CounterException e) {
			return null;
		}
	}

	// Returns the MyBatis query and its bind values.
	public static Object[] getMyBatisQuery(Object statementHandler, MonitorContext ctx) {
		// Returns {sql, bindValues}: sql is "-" when getSql gives null, slot 1 is "NO BIND
		// PARAMETER" without parameter mappings, and both stay null when the handler or bound SQL
		// is missing.
		Object[] queryDetails = new Object[2];
		if (statementHandler != null) {
			try {
				Object boundSql = invokeNoArgMethod(statementHandler, statementHandler.getClass(), "getBoundSql");
				if (boundSql != null) {
					Class boundSqlClass = boundSql.getClass();
					String sql = (String) invokeNoArgMethod(boundSql, boundSqlClass, "getSql");
					AgentLogger.info("[MyBatis - getSql] - QUERY {} ", sql);
					if (sql == null) {
						sql = "-";
					}
					queryDetails[0] = sql;
					List mappingList = (List) invokeNoArgMethod(boundSql, boundSqlClass, "getParameterMappings");
					AgentLogger.debug("[MyBatis - getParameterMappings] - mappingList {} ", mappingList);
					// A null parameter object leaves slot 1 null, because the debug call on its
					// class throws into the catch.
					if (mappingList != null && !mappingList.isEmpty()) {
						Object parameterObj = invokeNoArgMethod(boundSql, boundSqlClass, "getParameterObject");
						AgentLogger.debug("[MyBatis - getParameterObject] - parameterObject {} & Class is {}", parameterObj,
								parameterObj.getClass());
						Field[] fields = getRequiredFields(statementHandler, parameterObj);
						if (fields != null && (fields.length == 2 && parameterObj != null)) {
							queryDetails[1] = getBindValues(mappingList, parameterObj, boundSql,
									hasTypeHandler(fields[0], statementHandler, parameterObj),
									getMetaObject(fields[1], statementHandler, parameterObj));
						}
					} else {
						AgentLogger.debug("[MyBatis - getParameterMappings] is null or empty");
						queryDetails[1] = "NO BIND PARAMETER";
					}
				} else {
					AgentLogger.info("[MyBatis] - boundSqlObj is NULL");
				}
			} catch (Exception e) {
				AgentLogger.warn("[MyBatis] - Exception while getting Query Object {}", e);
			}
		}
		return queryDetails;
	}

	/**
	 * Finds a public no-argument method and returns its result, or null after a warning on any
	 * failure.
	 */
	private static Object invokeNoArgMethod(Object target, Class<?> targetClass, String methodName) {
		Object result = null;
		try {
			Method m = targetClass.getMethod(methodName);
			m.setAccessible(true);
			result = m.invoke(target);
		} catch (Exception e) {
			AgentLogger.warn("[getInvokedObject] - Exception when invoking {} on the {} due to {} ", methodName, target, e);
		}
		return result;
	}

	/**
	 * The parameter types must match the public method's declared signature exactly, as getMethod
	 * does no widening; any failure gives null.
	 */
	private static Object invokeMethod(Object target, Class<?> targetClass, String methodName, Class<?>[] paramTypes, Object[] args) {
		Object result = null;
		try {
			Method m = targetClass.getMethod(methodName, paramTypes);
			m.setAccessible(true);
			result = m.invoke(target, args);
		} catch (Exception e) {
			AgentLogger.warn("[getInvokedObject] - Exception when invoking {} on the {} due to {} ", methodName, target, e);
		}
		return result;
	}

}
