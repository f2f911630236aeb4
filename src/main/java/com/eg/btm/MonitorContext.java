package com.eg.btm;

import com.eg.agent.measure.MeasureManager;
import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.utils.OutputCapture;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.jtm.learning.LearningConfig;
import com.eg.jtm.sampling.Sample;
import com.eg.jtm.sampling.SampleQueue;
import com.eg.jtm.sampling.SampleRecorder;
import com.eg.jtm.sampling.SamplingController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The transaction context of one request (or one traced thread) on the thread that runs it,
 * bound by MethodEventProcessor.bindContext.
 *
 * It builds the call tree: the start component (getMethodInfo) holds in its properties, under
 * "CHILD_MAP", the map id -> MethodInfo of all nodes; each node lists the ids of its children.
 * Events begin (beginEvent/startPojoTrace) and end (endEvent) in stack order.
 * <ul>
 * <li>Limits (PropsManager): total nodes (pointcut limit), stack depth (recursion limit), POJO nodes,
 * SQL nodes kept in the tree, erroneous SQL nodes, SQL calls timed, and the trace period after which
 * the request is no longer traced and is finalized as stalled (StallWatcher, ThreadLocalCleaner).</li>
 * <li>Cut-off: a POJO or JDBC node that ends within the method cut-off and has no child left is
 * dropped from the tree. Other nodes (SQL, HTTP, JMS, THREAD_INIT, EXCEPTION, ...) stay.</li>
 * <li>Root properties written here: GUID, CHILD_MAP, SlowSQLTime (ArrayList of SQL times, read by
 * PatternStats), FirstExceptionClass, LastExceptionClass, ExceptionFrames, TFT_DETAILS (the
 * TransactionFlowTimer map, when the TransactionFlowTest is on), EHCACHE_DETAILS (method -> {count,
 * total ms}), Samples (the thread samples of a diagnostic session).</li>
 * <li>Learning maps (learning mode): A holds the POJO methods slower than the cut-off, B the faster
 * ones; key MethodInfo.getLearningKey() ("class#method#desc"), value the number of calls (Long),
 * at most LearningConfig.getSlowMethodsPerRequest() / getFastMethodsPerRequest() keys.</li>
 * </ul>
 * Objects of the drivers (statements, JMS sessions and producers, connections) outlive a request,
 * so what is learnt about them is kept in maps shared by all requests, weakly keyed.
 * The "request object" is the ServletResponse (MethodEventProcessor passes its arguments so).
 */
public class MonitorContext
{
	public enum ContentType
	{
		TEXT_HTML, OTHER, UNKNOWN
	}

	private static final String GUID_SEPARATOR = "#~#";
	private static final String FIRST_NODE_ORDER = "1";

	// what is learnt about driver objects, shared by the requests
	private static final Map<Object, String> sqlByStatement = Collections.synchronizedMap(new WeakHashMap<Object, String>());
	private static final Map<Object, String[]> serverInfoByObject = Collections.synchronizedMap(new WeakHashMap<Object, String[]>());
	private static final Map<Object, String> jmsProviderByObject = Collections.synchronizedMap(new WeakHashMap<Object, String>());
	private static final Map<Object, String[]> jmsDestinationByObject = Collections.synchronizedMap(new WeakHashMap<Object, String[]>());
	private static final Map<Object, String> ldapUrlByObject = Collections.synchronizedMap(new WeakHashMap<Object, String>());

	// identity
	private final String guid;
	private final String requestType;
	private final boolean keyTransaction;
	private final boolean firstNode;
	private final long startTime;

	// call tree
	private MethodInfo methodInfo;
	private final HashMap<Long, MethodInfo> childMap = new HashMap<Long, MethodInfo>();
	private final ArrayList<MethodInfo> openNodes = new ArrayList<MethodInfo>();
	private long lastNodeId = 0;
	private int nodeCount = 0;
	private int pojoCount = 0;
	private int sqlCallCount = 0;
	private int sqlTracedCount = 0;
	private int sqlErrorCount = 0;
	private boolean stopped = false;
	private final Map<MethodInfo, Boolean> errorNodes = new IdentityHashMap<MethodInfo, Boolean>();

	// life cycle
	private volatile boolean completed = false;
	private boolean committed = false;
	private volatile boolean discarded = false;
	private long requestInvokeCount = 0;
	private Thread requestThread;
	private ToggleHolder pojoBlock;
	private SwitchHolder sqlBlock;

	// helpers
	private ThreadTimeSampler threadTimes;
	private TransactionFlowTimer flowTimer;
	private SampleRecorder sampleRecorder;
	private final HashMap<String, Long> learningMapA = new HashMap<String, Long>();
	private final HashMap<String, Long> learningMapB = new HashMap<String, Long>();

	// tag & follow
	private String nodeOrder;
	private final HashMap<String, String> externalUrls = new HashMap<String, String>();
	private final ConcurrentHashMap<Long, String[]> childThreads = new ConcurrentHashMap<Long, String[]>();
	private boolean jvmGuidCollected = false;
	private boolean responseCollectionActive = false;

	// redis commands sent and not yet read
	private final ArrayList<RedisDetails> pendingRedis = new ArrayList<RedisDetails>();

	// exceptions
	private final Map<Object, MethodInfo> pojoExceptions = new IdentityHashMap<Object, MethodInfo>();
	private final Map<Object, Boolean> entryExceptions = new IdentityHashMap<Object, Boolean>();
	private final Map<Object, Boolean> recordedChildren = new IdentityHashMap<Object, Boolean>();
	private boolean error = false;
	private long exceptionCount = 0;
	private long exceptionTraceCount = 0;
	private long fqenCount = 0;
	private boolean exceptionLimited = false;
	private boolean exceptionTraced = false;
	private boolean fqenLimited = false;

	// servlet, RUM and output capture
	private Object requestObject;
	private int responseStatus = -1;
	private String responseMessage;
	private boolean dispatcherActive = false;
	private boolean asyncComplete = false;
	private String firstServlet;
	private Object firstServletObject;
	private boolean firstServletEnded = false;
	private Object writer;
	private Object outputStream;
	private StringBuilder charBuffer;
	private final ToggleHolder outputBlock = new ToggleHolder();
	private OutputCapture.ParseStatus parseStatus = OutputCapture.ParseStatus.NOT_STARTED;
	private int capturedLength = 0;
	private boolean rumDone = false;
	private String sessionSuffix;

	// IC measures: slot 1 = user name, slot 2 = business context
	private String measureValue;
	private String secondaryMeasureValue;
	private boolean typeOneDone = false;
	private boolean typeTwoDone = false;

	/**
	 * @param methodInfo     placeholder for the start component, replaced by beginTrackedEvent
	 * @param requestType    "Web" or "Thread" (the PatternStats category)
	 * @param guid           the "eG-GUID" of the caller ("&lt;transaction id&gt;#~#&lt;node order&gt;"), or
	 *                       null when this JVM is the first node of the transaction
	 * @param startTime      start of the request
	 * @param keyTransaction whether the request matched a key transaction pattern
	 */
	public MonitorContext(MethodInfo methodInfo, String requestType, String guid, long startTime, boolean keyTransaction)
	{
		this.methodInfo = methodInfo;
		this.requestType = requestType;
		this.startTime = startTime;
		this.keyTransaction = keyTransaction;
		this.firstNode = (guid == null || guid.length() == 0);
		this.guid = firstNode ? UUID.randomUUID().toString().replace("-", "") + GUID_SEPARATOR + FIRST_NODE_ORDER : guid;
	}

	// ------------------------------------------------------------------ life cycle

	/**
	 * Creates the start component of the request and starts what follows it: thread times,
	 * transaction flow timings, thread sampling and the watch for a stall.
	 */
	public synchronized boolean beginTrackedEvent(String className, String methodName, String desc, long start,
			Map<String, ?> details, String type, String pattern)
	{
		MethodInfo root = new MethodInfo(className, methodName, desc, null, pattern, start, childMap);
		root.setStartTime(start);
		root.setType(type);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		if (details != null)
			properties.putAll(details);
		properties.put("CHILD_MAP", childMap);
		properties.put("GUID", guid);
		root.setProperties(properties);
		methodInfo = root;
		openNodes.clear();
		openNodes.add(root);

		requestThread = Thread.currentThread();
		pojoBlock = RootTracer.pojoBlockLocal.get();
		sqlBlock = RootTracer.sqlBlockLocal.get();

		threadTimes = new ThreadTimeSampler();
		threadTimes.sample(true);
		if (StateFlags.isEnabled())
			flowTimer = new TransactionFlowTimer(PropsManager.getComponentGuid(), guid, firstNode);
		startSampling(pattern, (String) properties.get("RequestURI"));
		StallWatcher.watch(this);
		return true;
	}

	private void startSampling(String pattern, String url)
	{
		try {
			SamplingController controller = SamplingController.getInstance();
			if (controller.isEnabled() && controller.isSamplingEligible(pattern, url)) {
				sampleRecorder = new SampleRecorder(guid);
				SampleQueue.getInstance().enqueue(this, requestThread, sampleRecorder, guid);
			}
		} catch (Exception e) {
			Log.logger.warn("[MonitorContext] Unable to start the sampling of {} {} ", guid, e);
		}
	}

	/**
	 * Starts a child event of the current node.
	 *
	 * @return false when the request is no longer traced or a limit is reached
	 */
	public boolean beginEvent(String className, String methodName, String desc, long start, Map<String, ?> details,
			String type)
	{
		return addNode(className, methodName, desc, start, details, type, false);
	}

	/**
	 * Starts a POJO child event of the current node, within the POJO limit.
	 */
	public boolean startPojoTrace(String className, String methodName, String desc, long start, Map<String, ?> details,
			String type)
	{
		return addNode(className, methodName, desc, start, details, type, true);
	}

	private synchronized boolean addNode(String className, String methodName, String desc, long start,
			Map<String, ?> details, String type, boolean pojo)
	{
		if (methodInfo == null || openNodes.isEmpty() || isStopped())
			return false;
		if (nodeCount >= PropsManager.getPointcutLimit()) {
			stopped = true;
			Log.logger.info("[MonitorContext] Pointcut limit {} reached for {}, tracing stops", PropsManager.getPointcutLimit(),
					guid);
			return false;
		}
		if (openNodes.size() > PropsManager.getRecursionTraceLimit())
			return false;
		MethodInfo current = openNodes.get(openNodes.size() - 1);
		if (pojo) {
			if (pojoCount >= PropsManager.getMaxPojoTraceCount()) {
				if (pojoBlock != null)
					pojoBlock.setEnabled(true);
				return false;
			}
			pojoCount++;
		}
		if ("SQL".equals(type)) {
			// a pool's statement proxy calls the driver's statement: one SQL event
			if ("SQL".equals(current.getType()))
				return false;
			if (++sqlCallCount > PropsManager.getSqlCallCountLimit())
				return false;
			methodInfo.setSQLPresent(true);
		}
		MethodInfo node = new MethodInfo(className, methodName, desc, current, ++lastNodeId, childMap);
		node.setStartTime(start);
		node.setType(type);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		if (details != null)
			properties.putAll(details);
		node.setProperties(properties);
		current.addChildMinfo(node, childMap);
		openNodes.add(node);
		nodeCount++;
		return true;
	}

	/**
	 * Ends the current node.
	 *
	 * @return true only when the start component ended (and the request is to be reported by
	 *         the caller, i.e. it was not finalized as stalled before)
	 */
	public synchronized boolean endEvent(boolean isException, long end)
	{
		if (openNodes.isEmpty())
			return false;
		MethodInfo node = openNodes.remove(openNodes.size() - 1);
		node.setEndTime(end, isException);
		if (node == methodInfo) {
			openNodes.clear();
			finishRoot(isException);
			if (committed)
				return false;
			committed = true;
			return true;
		}

		long time = node.getExecutionTime();
		String type = node.getType();
		Map properties = node.getProperties();
		Object flowKey = properties.get("TFT_KEY");
		if (flowTimer != null && flowKey != null)
			flowTimer.recordTiming(flowKey.toString(), time, isException || errorNodes.containsKey(node));

		MethodInfo parent = node.getParent();
		if ("SQL".equals(type)) {
			addSqlTime(time);
			boolean keep;
			if (isException)
				keep = sqlErrorCount++ < PropsManager.getMaxSqlErrorTraceCount();
			else
				keep = sqlTracedCount++ < PropsManager.getMaxSqlTraceCount();
			if (!keep && parent != null)
				parent.removeChildMinfo(node, childMap);
		} else if ("POJO".equals(type) || "JDBC".equals(type)) {
			boolean fast = time <= PropsManager.getMethodCutOff();
			if ("POJO".equals(type) && LearningConfig.isLearningMode())
				learn(node.getLearningKey(), fast);
			if (fast && node.getChildMinfos().isEmpty() && parent != null)
				parent.removeChildMinfo(node, childMap);
		}
		return false;
	}

	/**
	 * Ends the current (SQL) node; on an exception the node gets the message and the stack trace.
	 */
	public synchronized boolean endSqlEvent(boolean isException, long end, Object thrown)
	{
		if (openNodes.isEmpty())
			return false;
		MethodInfo node = openNodes.get(openNodes.size() - 1);
		if (isException && thrown instanceof Throwable) {
			Throwable t = (Throwable) thrown;
			Map properties = node.getProperties();
			properties.put("sqlError", t.getMessage() == null ? t.getClass().getName() : t.getMessage());
			properties.put("stackTrace", CommonUtils.getShortStackTrace(t));
			errorNodes.put(node, Boolean.TRUE);
		}
		endEvent(isException, end);
		return true;
	}

	private void addSqlTime(long time)
	{
		Map properties = methodInfo.getProperties();
		ArrayList<Double> sqlTimes = (ArrayList<Double>) properties.get("SlowSQLTime");
		if (sqlTimes == null) {
			sqlTimes = new ArrayList<Double>();
			properties.put("SlowSQLTime", sqlTimes);
		}
		sqlTimes.add((double) time);
	}

	private void learn(String key, boolean fast)
	{
		HashMap<String, Long> map = fast ? learningMapB : learningMapA;
		int limit = fast ? LearningConfig.getFastMethodsPerRequest() : LearningConfig.getSlowMethodsPerRequest();
		Long count = map.get(key);
		if (count != null)
			map.put(key, count + 1);
		else if (map.size() < limit)
			map.put(key, 1L);
	}

	private void finishRoot(boolean isException)
	{
		StallWatcher.unwatch(this);
		if (threadTimes != null)
			threadTimes.sample(false);
		if (flowTimer != null) {
			methodInfo.getProperties().put("TFT_DETAILS",
					flowTimer.getNodeDetails(methodInfo.getExecutionTime(), isException || error, methodInfo.getType()));
			flowTimer = null;
		}
	}

	/**
	 * The end of the request: sampling stops and its samples go with the request.
	 */
	public synchronized void markRequestEnd()
	{
		completed = true;
		keepSamples();
	}

	private void keepSamples()
	{
		SampleRecorder recorder = sampleRecorder;
		sampleRecorder = null;
		if (recorder == null)
			return;
		try {
			if (recorder.isValid())
				methodInfo.getProperties().put("Samples", new ArrayList<Sample>(recorder.getSamples()));
		} catch (Exception e) {
			Log.logger.warn("[MonitorContext] Unable to keep the samples of {} {} ", guid, e);
		}
	}

	/**
	 * Called by MethodInfo.calculateMinfo when the request is complete.
	 */
	public void markCompleted()
	{
		completed = true;
	}

	/**
	 * @return true once the request is complete (read by the sampling thread)
	 */
	public boolean isCompleted()
	{
		return completed;
	}

	/**
	 * Releases what the request holds once it has been reported.
	 */
	public synchronized void finishTracking()
	{
		StallWatcher.unwatch(this);
		completed = true;
		requestObject = null;
		writer = null;
		outputStream = null;
		charBuffer = null;
		firstServletObject = null;
		sampleRecorder = null;
		pendingRedis.clear();
		childThreads.clear();
	}

	public void incrementRequestInvokeCount()
	{
		requestInvokeCount++;
	}

	// ------------------------------------------------------------------ stalled requests

	/**
	 * @return a cleaner that finalizes this request as stalled (StallWatcher)
	 */
	ThreadLocalCleaner createCleaner()
	{
		return new ThreadLocalCleaner(this, pojoBlock, sqlBlock, requestThread);
	}

	long getStartTime()
	{
		return methodInfo != null && methodInfo.getStartTime() > 0 ? methodInfo.getStartTime() : startTime;
	}

	/**
	 * Ends every open node, the start component included, at waitStart.
	 */
	public synchronized void checkCompletion(boolean isException, long waitStart)
	{
		while (!openNodes.isEmpty()) {
			MethodInfo node = openNodes.remove(openNodes.size() - 1);
			if (!node.isCompleted())
				node.setEndTime(waitStart, isException);
		}
		completed = true;
	}

	/**
	 * @return true when the caller is the one to report the request (the thread of the request
	 *         did not end it first)
	 */
	public synchronized boolean shouldCommit()
	{
		if (committed)
			return false;
		committed = true;
		return true;
	}

	/**
	 * Ends the thread times, flow timings and sampling of a stalled request.
	 */
	public synchronized void endTracking()
	{
		finishRoot(false);
		keepSamples();
	}

	/**
	 * Drops the calls still pending (open nodes, unread Redis commands).
	 */
	public synchronized void flushCalls()
	{
		openNodes.clear();
		pendingRedis.clear();
	}

	/**
	 * @return the execution time of the start component
	 */
	public long getMethodTime()
	{
		return methodInfo.getExecutionTime();
	}

	public void release()
	{
		discarded = true;
		finishTracking();
	}

	// ------------------------------------------------------------------ identity and state

	public String getGuid()
	{
		return guid;
	}

	public String getRequestType()
	{
		return requestType;
	}

	public boolean isKeyTransaction()
	{
		return keyTransaction;
	}

	/**
	 * @return the key of the thresholds (PropsManager.getThreshold): whether it is a key transaction
	 */
	public boolean getThresholdKey()
	{
		return keyTransaction;
	}

	public boolean isFirstNode()
	{
		return firstNode;
	}

	/**
	 * @return true when the request is no longer traced: a limit was reached, it ran past the trace
	 *         period, or it was finalized as stalled
	 */
	public boolean isStopped()
	{
		return stopped || discarded || committed
				|| (CommonUtils.currentTimeMillis() - getStartTime() > PropsManager.getTracePeriod());
	}

	/**
	 * @return true once the request was released (finalized as stalled)
	 */
	public boolean isDiscarded()
	{
		return discarded;
	}

	/**
	 * @return true when the response status is 404
	 */
	public boolean isNotFound()
	{
		if (responseStatus == 404)
			return true;
		Object status = methodInfo.getProperties() == null ? null : methodInfo.getProperties().get("STATUS");
		return status != null && "404".equals(status.toString());
	}

	public boolean hasError()
	{
		return error;
	}

	/**
	 * @return true when an exception reached the entry point or a SQL call, so that a response
	 *         status of 200 is reported as 500
	 */
	public boolean shouldMarkError()
	{
		return error;
	}

	public Object getRequestObject()
	{
		return requestObject;
	}

	public void setRequestObject(Object requestObject)
	{
		this.requestObject = requestObject;
	}

	/**
	 * Registers a thread started by the request (AsyncWrappers.buildThreadDetails).
	 *
	 * @param details {GUID of this request, GUID of the child}
	 */
	public void addChildThread(long threadId, String[] details)
	{
		childThreads.put(threadId, details);
	}

	/**
	 * @return {GUID of this request, GUID of the child} for a thread it started, or null
	 */
	public String[] getParentThreadDetails(long threadId)
	{
		return childThreads.get(threadId);
	}

	/**
	 * @return true while an executor submission is traced: the task it hands on internally is not
	 *         wrapped a second time (submit(Callable) executes a FutureTask)
	 */
	public synchronized boolean isRunnableSkipped()
	{
		return !openNodes.isEmpty() && "THREAD_INIT".equals(openNodes.get(openNodes.size() - 1).getType());
	}

	// ------------------------------------------------------------------ tree access

	/**
	 * @return the start component of the request
	 */
	public MethodInfo getMethodInfo()
	{
		return methodInfo;
	}

	/**
	 * @return the innermost open node (the start component when no other is open)
	 */
	public synchronized MethodInfo getCurrentMethod()
	{
		return openNodes.isEmpty() ? methodInfo : openNodes.get(openNodes.size() - 1);
	}

	public HashMap<Long, MethodInfo> getChildInfos()
	{
		return childMap;
	}

	// ------------------------------------------------------------------ thread times

	public long getCpuTime()
	{
		return threadTimes == null ? -1 : threadTimes.getCpuTime();
	}

	public long getBlockedTime()
	{
		return threadTimes == null ? -1 : threadTimes.getBlockedTime();
	}

	public long getWaitedTime()
	{
		return threadTimes == null ? -1 : threadTimes.getWaitedTime();
	}

	// ------------------------------------------------------------------ tag & follow

	/**
	 * @return the node order given to the last outgoing call, or null
	 */
	public String getNodeOrder()
	{
		return nodeOrder;
	}

	public void setNodeOrder(String nodeOrder, String url)
	{
		this.nodeOrder = nodeOrder;
		if (nodeOrder != null)
			externalUrls.put(nodeOrder, url);
	}

	public String getExternalUrl(String nodeOrder)
	{
		return externalUrls.get(nodeOrder);
	}

	/**
	 * Puts the JVM GUID answered by the called server on the current node.
	 */
	public void setRemoteJvmGuid(String jvmGuid)
	{
		if (jvmGuid != null)
			getCurrentMethod().getProperties().put("JVM_GUID", jvmGuid);
	}

	public void setUrlConnectionJvmGuid(String jvmGuid)
	{
		jvmGuidCollected = true;
	}

	public boolean isJvmGuidCollected()
	{
		return jvmGuidCollected;
	}

	/**
	 * Puts the status of an outgoing HTTP call ("SC") on the current node.
	 */
	public void setHttpClientStatus(int status)
	{
		getCurrentMethod().getProperties().put("SC", String.valueOf(status));
	}

	/**
	 * Puts the error status ("SC") and its message ("RM") on the current node, which then counts
	 * as an error in the transaction flow timings.
	 */
	public synchronized void setHttpClientErrorStatus(int status, String message)
	{
		MethodInfo node = getCurrentMethod();
		node.getProperties().put("SC", String.valueOf(status));
		node.getProperties().put("RM", message == null ? "-" : message);
		errorNodes.put(node, Boolean.TRUE);
	}

	public boolean isResponseCollectionActive()
	{
		return responseCollectionActive;
	}

	public void startResponseCollection()
	{
		responseCollectionActive = true;
	}

	public void endResponseCollection()
	{
		responseCollectionActive = false;
	}

	/**
	 * Resets the state of the HTTP connection that ends.
	 */
	public void clearHttpState()
	{
		responseCollectionActive = false;
		jvmGuidCollected = false;
	}

	// ------------------------------------------------------------------ driver object caches

	public void putServerInfo(Object connection, String[] serverInfo)
	{
		if (connection != null && serverInfo != null)
			serverInfoByObject.put(connection, serverInfo);
	}

	public String[] getCachedDetails(Object connection)
	{
		return connection == null ? null : serverInfoByObject.get(connection);
	}

	public void setJmsProviderName(Object jmsObject, String provider)
	{
		if (jmsObject != null && provider != null)
			jmsProviderByObject.put(jmsObject, provider);
	}

	/**
	 * @return the JMS provider name learnt for a JMS session or connection, "-" when unknown
	 */
	public String getJmsDestinationName(Object jmsObject)
	{
		String provider = jmsObject == null ? null : jmsProviderByObject.get(jmsObject);
		return provider == null ? "-" : provider;
	}

	/**
	 * @param details {destination, type, provider}
	 */
	public void setJmsDestination(Object jmsObject, String[] details)
	{
		if (jmsObject != null && details != null)
			jmsDestinationByObject.put(jmsObject, details);
	}

	public String[] getCachedJmsDetails(Object jmsObject)
	{
		return jmsObject == null ? null : jmsDestinationByObject.get(jmsObject);
	}

	public void clearJmsDestination(Object jmsObject)
	{
		jmsDestinationByObject.remove(jmsObject);
		jmsProviderByObject.remove(jmsObject);
	}

	public void putLdapUrl(Object context, String url)
	{
		if (context != null && url != null)
			ldapUrlByObject.put(context, url);
	}

	public String getLdapUrl(Object context)
	{
		return context == null ? null : ldapUrlByObject.get(context);
	}

	/**
	 * Remembers the SQL text of a statement prepared by the request.
	 */
	public void setBlockInfo(Object statement, String sql)
	{
		if (statement != null && sql != null)
			sqlByStatement.put(statement, sql);
	}

	/**
	 * @return the SQL text the statement was prepared with, "-" when unknown
	 */
	public String getCachedSql(Object statement)
	{
		String sql = statement == null ? null : sqlByStatement.get(statement);
		return sql == null ? "-" : sql;
	}

	public void recordClose(Object statement)
	{
		if (statement != null)
			sqlByStatement.remove(statement);
	}

	public synchronized void addRedisDetails(RedisDetails details)
	{
		pendingRedis.add(details);
	}

	/**
	 * @return the details of the oldest Redis command not read yet (redisIP, redisPort,
	 *         redisDetails), or null
	 */
	public Map getCachedMap()
	{
		return getCachedMap(false);
	}

	/**
	 * @param all true to take every command not read yet (a pipeline read with getAll)
	 */
	public synchronized Map getCachedMap(boolean all)
	{
		if (pendingRedis.isEmpty())
			return null;
		RedisDetails first = pendingRedis.remove(0);
		StringBuilder commands = new StringBuilder(describe(first));
		if (all) {
			for (RedisDetails details : pendingRedis)
				commands.append(", ").append(describe(details));
			pendingRedis.clear();
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("redisIP", first.getHost());
		map.put("redisPort", first.getPort());
		map.put("redisDetails", commands.toString());
		return map;
	}

	private static String describe(RedisDetails details)
	{
		return details.getCommand() + " (DB " + details.getDb() + ")";
	}

	/**
	 * Adds the time of an EhCache call to the root property EHCACHE_DETAILS: method -> {count, total ms}.
	 */
	public synchronized void addMethodExecutionTime(String method, long time)
	{
		Map properties = methodInfo.getProperties();
		HashMap<String, double[]> times = (HashMap<String, double[]>) properties.get("EHCACHE_DETAILS");
		if (times == null) {
			times = new HashMap<String, double[]>();
			properties.put("EHCACHE_DETAILS", times);
		}
		double[] entry = times.get(method);
		if (entry == null) {
			entry = new double[2];
			times.put(method, entry);
		}
		entry[0]++;
		entry[1] += time;
	}

	// ------------------------------------------------------------------ exceptions

	public synchronized MethodInfo getMethodInfoForException(Object throwable)
	{
		return pojoExceptions.get(throwable);
	}

	public synchronized void registerPojoException(Object throwable, MethodInfo node)
	{
		pojoExceptions.put(throwable, node);
	}

	/**
	 * @return non-null when the throwable was already recorded at the entry point or a SQL call
	 */
	public synchronized Object getEntryExceptionInfo(Object throwable)
	{
		return entryExceptions.get(throwable);
	}

	public synchronized void registerEntryException(Object throwable)
	{
		entryExceptions.put(throwable, Boolean.TRUE);
	}

	/**
	 * Notes a POJO exception node moved under the start component.
	 */
	public synchronized void registerRecordedChild(Throwable throwable)
	{
		recordedChildren.put(throwable, Boolean.TRUE);
	}

	public void markEntryAndSqlError(boolean error)
	{
		this.error = error;
	}

	/**
	 * @return true when the whole cause chain of an exception is reported (ExceptionConfig
	 *         CAPTURE_CAUSE_OF_EXCEPTION), false for the exception and its root cause
	 */
	public boolean isChainReporting()
	{
		return ExceptionConfig.isCaptureCause();
	}

	public void setFirstExceptionClass(String className)
	{
		methodInfo.getProperties().put("FirstExceptionClass", className);
	}

	public void setLastExceptionClass(String className)
	{
		methodInfo.getProperties().put("LastExceptionClass", className);
	}

	/**
	 * @param frames class name and message of each exception reported, in pairs
	 */
	public void setExceptionFrames(String[] frames)
	{
		methodInfo.getProperties().put("ExceptionFrames", frames);
	}

	public long getExceptionCount()
	{
		return exceptionCount;
	}

	public void incrementExceptionCount()
	{
		exceptionCount++;
	}

	public long getExceptionTraceCount()
	{
		return exceptionTraceCount;
	}

	public void incrementExceptionTraceCount()
	{
		exceptionTraceCount++;
	}

	public long getFqenCount()
	{
		return fqenCount;
	}

	public void incrementFqenCount()
	{
		fqenCount++;
	}

	public boolean isExceptionLimited()
	{
		return exceptionLimited;
	}

	public void setExceptionLimited(boolean exceptionLimited)
	{
		this.exceptionLimited = exceptionLimited;
	}

	/**
	 * @return true when the stack traces of the request reached PropsManager's stack trace limit
	 */
	public boolean isTraceCountExceeded()
	{
		return exceptionTraceCount >= PropsManager.getExceptionStackTraceLimit();
	}

	public void setExceptionTraced(boolean exceptionTraced)
	{
		this.exceptionTraced = exceptionTraced;
	}

	public void setFqenLimited(boolean fqenLimited)
	{
		this.fqenLimited = fqenLimited;
	}

	// ------------------------------------------------------------------ servlet, RUM, output

	public void setResponseStatus(int status)
	{
		this.responseStatus = status;
	}

	public void setResponseMessage(String message)
	{
		this.responseMessage = message;
	}

	public void setDispatcherActive(boolean active)
	{
		this.dispatcherActive = active;
	}

	public void setAsyncComplete(boolean complete)
	{
		this.asyncComplete = complete;
	}

	public String getFirstServlet()
	{
		return firstServlet;
	}

	public void setFirstServlet(String firstServlet, Object servlet)
	{
		this.firstServlet = firstServlet;
		this.firstServletObject = servlet;
	}

	public void setFirstServletEnded(boolean ended)
	{
		this.firstServletEnded = ended;
	}

	public Object getWriter()
	{
		return writer;
	}

	public void setWriter(Object writer)
	{
		this.writer = writer;
	}

	public Object getOutputStream()
	{
		return outputStream;
	}

	public void setOutputStream(Object outputStream)
	{
		this.outputStream = outputStream;
	}

	/**
	 * @return the characters written one by one since the last '&gt;', or null
	 */
	public StringBuilder getCharBuffer()
	{
		return charBuffer;
	}

	public void setCharBuffer(String text)
	{
		this.charBuffer = new StringBuilder(text);
	}

	/**
	 * @return enabled once the response output no longer needs to be looked at
	 */
	public ToggleHolder getOutputBlock()
	{
		return outputBlock;
	}

	public void setParseStatus(OutputCapture.ParseStatus status)
	{
		this.parseStatus = status;
	}

	public OutputCapture.ParseStatus getTagStatus()
	{
		return parseStatus;
	}

	/**
	 * @return the length of the response text looked at so far, including length
	 */
	public int addCapturedLength(int length)
	{
		capturedLength += length;
		return capturedLength;
	}

	/**
	 * @return the Content-Type of the response
	 */
	public String getContentTypeHeader()
	{
		if (requestObject == null)
			return null;
		return TraceUtils.getContentType(requestObject, getSessionKey());
	}

	public ContentType getContentKind()
	{
		String header = getContentTypeHeader();
		if (header == null || header.length() == 0)
			return ContentType.UNKNOWN;
		return header.toLowerCase().startsWith("text/html") ? ContentType.TEXT_HTML : ContentType.OTHER;
	}

	/**
	 * @return true when the RUM-BTM integration (GUID in the script, cookie) is on
	 */
	public boolean isRumEligible()
	{
		return RumConfig.isDropBtmCookie();
	}

	/**
	 * @return true when the request URI is included in, or not excluded from, RUM injection
	 */
	public boolean isRumAllowed()
	{
		String uri = getSessionKey();
		return uri != null && (RumConfig.matchesInclude(uri) || !RumConfig.matchesExclude(uri));
	}

	/**
	 * @return true once the RUM script was handled for this request
	 */
	public boolean isSkipRum()
	{
		return rumDone;
	}

	public boolean isAjaxRequest()
	{
		Map properties = methodInfo.getProperties();
		return properties != null && "true".equals(properties.get("AJAX"));
	}

	public void clearRumState()
	{
		rumDone = true;
		writer = null;
		outputStream = null;
		charBuffer = null;
		outputBlock.setEnabled(true);
	}

	/**
	 * @return the request URI
	 */
	public String getSessionKey()
	{
		Map properties = methodInfo.getProperties();
		Object uri = properties == null ? null : properties.get("RequestURI");
		return uri == null ? null : uri.toString();
	}

	/**
	 * @return the token of this request inserted at index 7 of the session id handed to RUM
	 */
	public synchronized String getSessionSuffix()
	{
		if (sessionSuffix == null) {
			String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			StringBuilder suffix = new StringBuilder();
			ThreadLocalRandom random = ThreadLocalRandom.current();
			while (suffix.length() < 5)
				suffix.append(chars.charAt(random.nextInt(chars.length())));
			sessionSuffix = suffix.toString();
		}
		return sessionSuffix;
	}

	// ------------------------------------------------------------------ IC measures

	/**
	 * @return the user name (first measure slot), "-" when none
	 */
	public String getUserName()
	{
		return measureValue == null ? "-" : measureValue;
	}

	/**
	 * @return the business context (second measure slot), or null
	 */
	public String getBusinessContext()
	{
		return secondaryMeasureValue;
	}

	/**
	 * @return true when no method argument measure is to be taken
	 */
	public boolean isMeasureDisabled()
	{
		return !MeasureManager.isEnabled() || (typeOneDone && typeTwoDone);
	}

	public boolean isTypeOneDone()
	{
		return typeOneDone;
	}

	public boolean isTypeTwoDone()
	{
		return typeTwoDone;
	}

	public void setMeasureValue(String value)
	{
		measureValue = value;
		typeOneDone = true;
	}

	public void setSecondaryMeasureValue(String value)
	{
		secondaryMeasureValue = value;
		typeTwoDone = true;
	}

	/**
	 * A measure taken once: the first value fills the slot (1 or 2) for good.
	 */
	public void addUniqueMeasure(int slot, String value)
	{
		if (slot == 1 && !typeOneDone)
			setMeasureValue(value);
		else if (slot == 2 && !typeTwoDone)
			setSecondaryMeasureValue(value);
	}

	/**
	 * A measure taken every time: the slot (1 or 2) keeps the latest value.
	 */
	public void addMeasure(int slot, String value)
	{
		if (slot == 1 && !typeOneDone)
			measureValue = value;
		else if (slot == 2 && !typeTwoDone)
			secondaryMeasureValue = value;
	}

	// ------------------------------------------------------------------ learning

	/**
	 * @return the POJO methods of the request slower than the cut-off, with their call counts
	 */
	public HashMap<String, Long> getLearningMapA()
	{
		return learningMapA;
	}

	/**
	 * @return the POJO methods of the request within the cut-off, with their call counts
	 */
	public HashMap<String, Long> getLearningMapB()
	{
		return learningMapB;
	}
}
