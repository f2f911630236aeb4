/*
 * Routes instrumentation callbacks for method entry and exit into per-thread monitoring contexts
 * and turns a finished top-level request into statistics. The start methods either add a nested
 * event to a context the caller already holds, or create a new MonitorContext, bind it to both the
 * plain and the inheritable thread-local through bindContext, and begin its root event; a thread
 * created during a request finds the parent's context through the inheritable slot. The end
 * methods close events, and rootEventEnded does its full work only once the root MethodInfo is
 * completed. At that point it clears thread state, gathers thread times, IC measures, session and
 * RUM data, then either records into PatternRegistry in push-to-agent mode or queues the
 * MethodInfo on ThreadPoolManager. Request, session and response objects arrive as plain Object
 * and are reached only through reflection.
 */
package com.eg.btm;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.TraceWrapper;
import com.eg.agent.trace.utils.AsyncWrappers;
import com.eg.agent.trace.utils.ServletTypeInfo;
import com.eg.agent.trace.utils.SessionEncoder;
import com.eg.agent.trace.utils.StatusCodeReporter;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.agent.measure.Measure;
import com.eg.agent.measure.MeasureManager;
import com.eg.jtm.discovery.DiscoveryConfig;
import com.eg.jtm.learning.LearningConfig;
import com.eg.jtm.learning.LearningExecutor;
import com.eg.jtm.learning.LearningTask;
import com.eg.rum.RumSender;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the start and end of monitored events and manages the request context
 * of the current thread.
 *
 * Request context propagation is implemented using
 * ThreadLocal and InheritableThreadLocal.
 */

public class MethodEventProcessor
{
    /**
     * Property key under which the matched URL pattern is stored on a MethodInfo before it is
     * queued in non-push mode, both in rootEventEnded and in recordStalledUrl.
     */
    private static final String PS_KEY ="PS";
    /**
     * Holds the context bound on this thread only; getCurrentGuid and getRequestInfo read this
     * slot and never the inheritable one.
     */
    private static ThreadLocal<MonitorContext> requestContext;
    /**
     * Threads created while this slot is set start with the same MonitorContext reference, because
     * InheritableThreadLocal's default childValue returns the parent's value.
     * startEventWithContext relies on this to detect a child thread of a running request and open
     * a separate context for it.
     */
    private static InheritableThreadLocal<MonitorContext> inheritableRequestContext;

    /**
     * Both thread-locals are created once, when the class initializes, and are shared by all
     * threads; each thread still sees only its own value in each slot.
     */
    static 
    {
        try 
        {	
            requestContext = new ThreadLocal<>();
            inheritableRequestContext = new InheritableThreadLocal<MonitorContext>();

        }
        catch(ConfigException2 e) 
        {
            // Ignore
        }

    }

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MethodEventProcessor()
    {
    }

    /**
     * Returns the GUID of the current active request.
     *
     * @return current request GUID, or null if not present
     */
    public static String getCurrentGuid()
    {
        // Stays null when no context is bound on this thread.
        String guid = null;
        // Only the non-inheritable slot is read, so a child thread that has not bound a context of
        // its own gets null here even while its parent has one.
        MonitorContext mInfo = requestContext.get();
        if (mInfo != null) 
            guid = mInfo.getGuid();
        return guid;
    }

    /**
     * Returns the current request context.
     *
     * @return MonitorContext associated with current thread
     */
    public static MonitorContext getRequestInfo() 
    {
        try 
        {	
            // Returns null when this thread has no bound context; the value is the same object
            // bindContext stored.
            return requestContext.get();
        } 
        catch(ConfigException2 e) 
        {
            return null;
        }
    }

    /**
     * Clears all thread-local state associated with the current request.
     */
    static void clearThreadState() 
    {
        // Called from rootEventEnded once the root completes and from the failure path of
        // startEventWithContext, so a pooled thread does not carry one request's context into the
        // next.
        try 
        {	
            // Both slots are removed, not just set to null, so the thread's map drops the entries.
            requestContext.remove();
            inheritableRequestContext.remove();
            // The POJO and SQL block holders that bindContext installed are blanked together with
            // the context, because they belong to the same request.
            RootTracer.pojoBlockLocal.set(null);
            RootTracer.sqlBlockLocal.set(null);
        } 
        catch(ConfigException2 e) 
        {
            //Ignore
        }
    }

    /**
     * Clears all thread-local state associated with the current request.
     */
    static void resetThreadState() 
    {
        // Only delegates; it has the same effect as clearThreadState.
        clearThreadState();
    }

    /**
     * Starts tracking a method invocation.
     *
     * @param mCtx            current transaction context
     * @param object          instrumented object
     * @param type            method type
     * @param className       class name
     * @param methodName      method name
     * @param methodDesc      method descriptor
     * @param startTime       start timestamp
     *
     * @return true if tracking started successfully
     */
    public static boolean startTrackedEvent(MonitorContext mCtx, Object object, String type, String className, String methodName, String methodDesc, long startTime)
    {
        // Stays false unless beginEvent or beginTrackedEvent reports that an event was opened, so
        // every early return reports false.
        boolean executionStatus = false;
        if(mCtx != null)
        {
            // THREAD events on an existing context get extra filtering so that wrapper classes and
            // repeated entries into the current method do not create nested events.
            if(type.equals("THREAD"))
            {
                // Methods of classes in the agent's wrapper package are never tracked as events in
                // their own right.
                if(className.startsWith("com/eg/agent/wrapper/"))
                    return executionStatus;

                // Class name of the root method of the context, in internal slash form, as the
                // prefix check below expects.
                String rootClass = mCtx.getMethodInfo().getClassName();
                Log.logger.trace("[{}] - Class name of the Root MethodInfo: {}", type, mCtx.getMethodInfo().getClassName());
                // When the root was opened for a wrapper class, the first real method run inside
                // it replaces the root's signature instead of becoming a child event, so the
                // transaction is named after the wrapped task. The result is still false because
                // no new event was begun.
                if(rootClass.startsWith("com/eg/agent/wrapper/"))
                {
                    mCtx.getMethodInfo().updateSignature(className, methodName, methodDesc);
                    return executionStatus;
                }
                else if(mCtx.getCurrentMethod().getClassName().equals(className) && mCtx.getCurrentMethod().getMethodName().equals(methodName))
                    return executionStatus;
            }
            // Nested event on the caller's context; an exception from beginEvent is swallowed, and
            // the result stays false.
            try {
                executionStatus = mCtx.beginEvent(className, methodName, methodDesc, startTime, null, type);
                Log.logger.debug("{}    EventStarted    {}    {}    {} ",type,mCtx.getGuid(),className,methodName);
            }catch(Exception e) {//Ignore
            }
        }
        else 
        {
            // Without a context, only TraceWrapper objects can start one here; any other object
            // returns false. The object must not be null on this path, since its class is read for
            // the log line.
            boolean isAsyncRunnableObject= (object instanceof TraceWrapper);
            Log.logger.debug("Verifying wrapper check - eGWrapper? {}, Class & Method Names are {} & {}",isAsyncRunnableObject,object.getClass().getName(),methodName);
            if(isAsyncRunnableObject)
            {
                TraceWrapper asyncRunnableObj= (TraceWrapper) object;
                // The already-tracked flag keeps a wrapper that runs more than once from starting
                // a second context.
                if(!asyncRunnableObj.isAlreadyTracked())
                {
                    String pojoName = asyncRunnableObj.getClassName();
                    String methodNameTmp= asyncRunnableObj.getMethodName();
                    // The new context's GUID joins the wrapper's class and method with "#~#"; for
                    // class "Job" and method "run" it is "Job#~#run".
                    StringBuilder guidBuilder = new StringBuilder(pojoName).append("#~#").append(methodNameTmp);
                    String pattern= asyncRunnableObj.getPattern();
                    boolean isKeyTransaction= asyncRunnableObj.isKeyTransaction();
                    long threadId = Thread.currentThread().getId();
                    String threadName= Thread.currentThread().getName();
                    // Thread detail is name plus id in brackets; thread "worker-3" with id 42
                    // gives "worker-3[42]".
                    String threadDetail = new StringBuilder(threadName).append("[").append(threadId).append("]").toString();
                    Map<String,String> requestDetailMap = new HashMap<>();
                    requestDetailMap.put("THREAD",threadDetail);
                    // AsyncWrappers adds further entries taken from the wrapper to the same detail
                    // map, so the map passed to beginTrackedEvent holds both.
                    AsyncWrappers.addThreadDetails(requestDetailMap,asyncRunnableObj);
                    Log.logger.debug("NEW ASYNC CALL FOUND FOR PATTERN : {} & THREAD DETAILS : {} isKeyTransaction? {} ",pattern, threadDetail,isKeyTransaction);

                    // A fresh MethodInfo and a "Thread" context; bindContext runs with no request
                    // object, so no RUM injection can follow for it.
                    MonitorContext monitorCtx = new MonitorContext(new MethodInfo(),"Thread",guidBuilder.toString(),startTime,isKeyTransaction);
                    bindContext(monitorCtx,null);
                    // The context is bound before its root event begins, so calls made on this
                    // thread while the root runs find it through the thread-locals.
                    executionStatus=monitorCtx.beginTrackedEvent(className,methodName,methodDesc,startTime,requestDetailMap,type,pattern);
                    Log.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,monitorCtx.getGuid(),requestDetailMap.get("requestID"),className,methodName);
                }
                else
                {
                    // Logged at info level and skipped; executionStatus stays false.
                    Log.logger.info("{} - {} # {} , is already tracked, so discarding !!!",asyncRunnableObj.getPattern(),asyncRunnableObj.getClassName(),asyncRunnableObj.getMethodName());

                }
            }
        }
        return executionStatus;
    }

    /**
     * Starts event tracking without request, session or response objects.
     *
     * @return true if successfully started
     */
    public static boolean startEvent(MonitorContext mCtx, Map<String,String> requestDetails, String type, String className, String methodName, String methodDesc, long startTime, String pattern)
    {
        // Same as startEventWithContext without request, session or response objects, so neither
        // IC measures nor RUM data are processed at start.
        try 
        {
            return startEventWithContext(mCtx, requestDetails, type, className, methodName, methodDesc, startTime, pattern, null, null, null);
        } 
        catch(ConfigException2 e) 
        {
            return false;
        }
    }

    /**
     * Starts and tracks an event, creating a new MonitorContext if necessary.
     *
     * @return true if tracking started successfully
     */
    public static boolean startEventWithContext(MonitorContext mCtx, Map<String,String> requestDetails, String type, String className, String methodName, String methodDesc, long startTime, String pattern, Object requestObject, Object sessionObject, Object responseObject)
    {
        // Any exception below is logged, clears all thread state and returns false, so a partly
        // bound context is not left on the thread.
        try 
        {	
            // Set only by beginEvent or beginTrackedEvent; every other branch returns false.
            boolean executionStatus = false;
            // If start of execution, context will be null
            if(mCtx == null)
            {
                // Check already inside execution ? If yes, then store child execution details
                mCtx = inheritableRequestContext.get();

                // If inside execution
                if(mCtx != null)
                {
                    // Check if it is for THREAD style
                    if(type.equals("THREAD")) 
                    {
                        // Reached when the inheritable slot is set but the caller had no context,
                        // as in a thread started by a monitored request.
                        long threadId = Thread.currentThread().getId();
                        String threadName= Thread.currentThread().getName();	
                        Log.logger.debug("NEW THREAD CALL found {} & ID {} . Is RequestIdentifier Object ( from inheritReqIdTL ) Presents?  {} ",threadName,threadId,(mCtx != null));

                        // Returns null when the parent context has no record for this thread id,
                        // and then no child context is started. Otherwise index 0 becomes the
                        // Thread_GUID entry and index 1 the new context's GUID.
                        String[] threadDetails= mCtx.getParentThreadDetails(threadId);
                        if(threadDetails== null)
                        {
                            Log.logger.debug("Parent Details Not Found for THREAD CALL : {}  & ID {} ",threadName,threadId);
                            return executionStatus;
                        }

                        // The parent's root MethodInfo supplies the pattern and request properties
                        // the child copies.
                        MethodInfo mInfoTmp = mCtx.getMethodInfo();
                        boolean isKeyTransaction = mCtx.isKeyTransaction();
                        String patternTmp = null;
                        if(mInfoTmp != null) 
                        {
                            // A null MethodInfo leaves the pattern null, which skips the child
                            // context below.
                            patternTmp = mInfoTmp.getUrlPatternsMatched();
                        }
                        // Only a parent that matched a URL pattern gets a child context; otherwise
                        // the method returns false without binding anything.
                        if(patternTmp != null)
                        {
                            Map<String,Object> prop= mInfoTmp.getProperties();
                            // Same name[id] form as in startTrackedEvent, stored under the THREAD
                            // key by buildRequestProperties.
                            String id= threadName+ "[" + threadId + "]" ;
                            String reqIdKey= threadDetails[0];
                            String tGuid= threadDetails[1];
                            // Copies the parent's request properties with "-" for missing values,
                            // adding the THREAD and Thread_GUID entries.
                            HashMap<String,Object> threadRequestDetails = buildRequestProperties(prop, id, reqIdKey);	
                            // The child always uses the parent's pattern, overriding any pattern
                            // the caller passed.
                            pattern = patternTmp;
                            Log.logger.debug("NEW ASYNC CALL FOUND FOR PATTERN : {} & THREAD DETAILS : {} isKeyTransaction? {} ",patternTmp,id,isKeyTransaction);

                            // Binding replaces the inherited value in both slots on this thread
                            // only, so the parent thread keeps its own context.
                            MonitorContext subCtx = new MonitorContext(new MethodInfo(),"Thread",tGuid,startTime,isKeyTransaction);
                            bindContext(subCtx,null);
                            // The copied property map, not the caller's requestDetails, becomes
                            // the child's request details.
                            executionStatus=subCtx.beginTrackedEvent(className,methodName,methodDesc,startTime,threadRequestDetails,type,pattern);
                            Log.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,subCtx.getGuid(),threadRequestDetails.get("requestID"),className,methodName);													
                        }
                    }
                    else if(type.equals("JMS_ENTRY"))		// EVENT for JMS Consumer
                    {
                        // A JMS consumer event inside a running request opens its own "Web"
                        // context carrying the key-transaction flag of the enclosing one.
                        boolean isKeyTransaction = mCtx.isKeyTransaction();
                        // Without request details no JMS context is created and false is returned.
                        if(requestDetails != null)
                        {
                            String guid= requestDetails.get("eG-GUID");

                            // A GUID of "-" means the message is not tracked; a missing GUID still
                            // opens a context with a null GUID.
                            if(guid!=null && guid.equals("-"))
                                return executionStatus;

                            MonitorContext subCtx = new MonitorContext(new MethodInfo(),"Web", guid, startTime, isKeyTransaction);
                            bindContext(subCtx,null);
                            // The caller's requestDetails and pattern are passed through
                            // unchanged.
                            executionStatus = subCtx.beginTrackedEvent(className,methodName,methodDesc,startTime,requestDetails,type,pattern);
                            Log.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,subCtx.getGuid(),requestDetails.get("requestID"),className,methodName);
                        }	
                    }
                }
                else
                {
                    // With no context at all, only front-end component types with a non-null
                    // pattern start a new root; anything else returns false.
                    if(pattern != null && MethodInfo.isFrontEndComponent(type))
                    {
                        String guid = null;
                        boolean isKeyTransaction = false;
                        String contextType= "Web";
                        if(requestDetails != null) 
                        {
                            // The GUID comes from request details when present, otherwise null is
                            // passed to the new context.
                            if(requestDetails.containsKey("eG-GUID")) 
                                guid = requestDetails.get("eG-GUID");
                            else 
                                guid = null;											

                            // Presence of the KEY_TRANSACTION key alone marks a key transaction;
                            // its value is not read.
                            if(requestDetails.containsKey("KEY_TRANSACTION")) 
                                isKeyTransaction = true;						
                            // Presence of the ChangeType key turns the request into a "Thread"
                            // context with type THREAD before the root event begins.
                            if(requestDetails.containsKey("ChangeType")) 
                            {
                                contextType= "Thread";
                                type= "THREAD";
                            }
                        }

                        // contextType defaults to "Web" unless ChangeType switched it above.
                        MonitorContext newMonitorCtx = new MonitorContext(new MethodInfo(),contextType,guid,startTime, isKeyTransaction);
                        // The request object is stored on the context; injectRumScript later reads
                        // it back through getRequestObject and writes the script through it.
                        bindContext(newMonitorCtx,requestObject);
                        executionStatus = newMonitorCtx.beginTrackedEvent(className,methodName,methodDesc,startTime,requestDetails,type,pattern);
                        Log.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,newMonitorCtx.getGuid(),(requestDetails != null ? requestDetails.get("requestID") : null),className,methodName);
                        // IC measures run at start only when both session and response objects are
                        // given and MeasureManager is enabled; start mode selects measures flagged
                        // static.
                        if(sessionObject != null && responseObject != null && MeasureManager.isEnabled())
                            processIcMeasures(requestObject, sessionObject, responseObject, newMonitorCtx, true);
                        // requestDetails must not be null here, because its CONTEXT entry is read
                        // to find the cached servlet type info.
                        if(requestObject != null && newMonitorCtx.isRumEligible()) 
                        {
                            // At start the response time is not known yet, so "-" is sent in its
                            // place.
                            String responseTime="-";
                            ServletTypeInfo servletTypeContext = TraceUtils.getCachedContext(requestDetails.get("CONTEXT"));
                            String cookieClassName = servletTypeContext.getCookieClass();

                            // The session object is passed where sendRumData expects its response
                            // argument.
                            sendRumData(newMonitorCtx,requestObject,sessionObject,responseTime,requestDetails,cookieClassName);
                        }
                    }
                }
            }
            else
            {
                // A context supplied by the caller gets a nested event; failures in beginEvent are
                // swallowed and the result stays false.
                try
                {		
                    executionStatus = mCtx.beginEvent(className, methodName, methodDesc, startTime, requestDetails, type);
                    Log.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,mCtx.getGuid(),className,methodName,requestDetails);
                }
                catch(Exception e) 
                {
                    //Ignore
                }
            }
            // Reached on all non-exceptional paths with the result of the branch taken.
            return executionStatus;
        }
        catch(Exception e)
        {
            // Logged at warn with the exception, then thread state is cleared before false is
            // returned.
            Log.logger.warn("[MethodEventProcessor - eventStarted ] Exception while recording an event start",e);
            clearThreadState();
            return false;
        }
    }

    /**
     * Ends the current SQL event and records execution time.
     */
    public static void sqlEventEnded(MonitorContext mCtx, boolean isException, long endTime, Object block)
    {
        // Exceptions are logged and never propagated, so the instrumented code continues
        // regardless.
        try 
        {	
            if(mCtx != null)
            {
                // The current method is read before endSqlEvent, so the log shows the event being
                // closed.
                Log.logger.debug("{}    EventEnded    {}    {}    {}",mCtx.getCurrentMethod().getType(),mCtx.getGuid(),mCtx.getCurrentMethod().getClassName(),mCtx.getCurrentMethod().getMethodName());
                // endSqlEvent closes the SQL event and applies the block object; its result
                // changes nothing because the method ends either way.
                if(mCtx.endSqlEvent(isException, endTime, block))
                    return;
            }
        } 
        catch (Exception e) 
        {
            // Logged at warn, with the exception as the only argument.
            Log.logger.warn("[MethodEventProcessor - sqlEventEnded ] Exception {} ",e);
        }
    }

    /**
     * Collects the static, session and request parameter measures configured for the request URL.
     */
    private static void processIcMeasures(Object requestObject, Object sessionObject, Object responseObject, MonitorContext mCtx, boolean isStartMode)
    {
        // A discarded context gets no IC measures at all.
        if(mCtx.isDiscarded())
        	return;
        
        try 
        {
            // The raw URL is used for session measures; the copy stripped of its session id is
            // used for every pattern match.
            String url = mCtx.getMethodInfo().getRawURL();
            String strippedUrl = MeasureManager.stripSessionId(url);
            // Stages run in order: static method measures, session attribute measures, request
            // parameter measures.
            processStaticMeasures(requestObject, sessionObject, responseObject, isStartMode, strippedUrl, mCtx);
            
            // Discard state is checked again after each stage, so a context discarded during one
            // stage skips the rest.
            if(mCtx.isDiscarded())
            	return;
            	
            processSessionMeasures(requestObject, sessionObject, responseObject, isStartMode, strippedUrl, mCtx, url);
            if(mCtx.isDiscarded())
            	return;
            
            // Receives the session object as the object whose getParameter method is looked up.
            processRequestParameterMeasures(sessionObject, mCtx, strippedUrl);
            
        } 
        catch (Exception e) 
        {
            // Any failure stops the remaining stages and is only logged.
            Log.logger.warn("[IC_for_APM] Exception occured while processing IC Measures !!!.. {} ",e);
        }		
    }

    /**
     * Collects the request parameter measures whose URL patterns match the request URL.
     */
    private static void processRequestParameterMeasures(Object requestObject, MonitorContext mCtx, String strippedUrl) 
    {
        try 
        {	
            // Iterates every configured URL measure from MeasureManager.
            Enumeration<?> enumObj = MeasureManager.getUrlMeasures().elements();
            while(enumObj.hasMoreElements()) 
            {
                Measure measure = (Measure)enumObj.nextElement();
                if(measure == null)
                    continue;
                int type =measure.getTargetType();
                // The done flags are read again for each measure because collecting one measure
                // can complete a target type.
                boolean isTypeOneCollected= mCtx.isTypeOneDone();
                boolean isTypeTwoCollected= mCtx.isTypeTwoDone();
                // When both target types 1 and 2 are done, no further measure can add anything, so
                // the loop stops.
                if(isTypeOneCollected && isTypeTwoCollected)
                    break;
                else if((type==1 && isTypeOneCollected) || (type==2 && isTypeTwoCollected))
                    continue;
                String paramName = measure.getParameterName();
                String measureId = measure.getId();

                ArrayList<?> list = measure.getUrlPatterns();
                // Patterns are tried in list order, and the first match decides the measure.
                for(int i=0;i<list.size();i++) 
                {
                    String pattern= (String)list.get(i);
                    if (strippedUrl != null && pattern != null) 
                    {
                        // Wildcard comparison against the URL stripped of its session id.
                        boolean urlMatched= CommonUtils.wildcardMatches(strippedUrl, pattern);
                        if(urlMatched)
                        {
                            Log.logger.info("[IC_for_APM] Started to process HTTP Request parameter measure for the URL Pattern : {} & Parameter Name : {} [Measure id = {}] ",pattern,paramName,measureId);
                            // Null when the parameter is absent or reflection fails.
                            Object result= getRequestParameter(requestObject, paramName);
                            Log.logger.info("[IC_for_APM] Result of HTTP Request parameter measure for the URL Pattern : {} & Parameter Name : {} result = {} ",pattern,paramName,result);
                            if(result != null) 
                            {
                                String returnValue= result.toString();
                                boolean isSingleValue=measure.isSingleValue();
                                // Single-value measures go through addUniqueMeasure, others
                                // through addMeasure, both keyed by target type.
                                if(isSingleValue) 
                                {
                                    mCtx.addUniqueMeasure(measure.getTargetType(), returnValue);
                                    Log.logger.debug("[IC_for_APM] Processed Request Parameter measure for the [Measure id = {}] Result : {} ",measureId,returnValue);
                                }
                                else
                                {
                                    mCtx.addMeasure(measure.getTargetType(), returnValue);
                                    Log.logger.debug("[IC_for_APM] Processed Request Parameter measure for the [Measure id = {}] Result : {} ",measureId,returnValue);
                                }
                            }
                            // The pattern loop stops after the first match even if the parameter
                            // had no value.
                            break;
                        }
                    }
                }
            }
        } 
        catch(ConfigException2 e) 
        {
            //Ignore
        }

    }

    /**
     * Reads a request parameter through reflection; returns null on failure.
     */
    private static Object getRequestParameter(Object requestObject, String paramName)
    {
        Object returnValue = null;
        Object paramValue = null;
        Method method = null;
        try 
        {	
            // A null request object throws here and ends in the catch, returning null.
            Class<?> requestObjectClazz= requestObject.getClass();

            // Only a public getParameter(String) is found, since getMethod searches public
            // methods.
            method= requestObjectClazz.getMethod("getParameter", String.class);
            method.setAccessible(true);

            // A new String with the same characters is passed as the argument.
            paramValue = new String(paramName);
            // Any failure, including a missing method, is logged and null is returned.
            returnValue = method.invoke(requestObject, paramValue);
        } 
        catch (Exception e) 
        {
            Log.logger.warn("[IC_for_APM] Exception occured while processing getRequestParameter !!!.. {} ",e);
        }
        return returnValue;
    }

    /**
     * Collects the static method measures whose URL patterns match the request URL.
     */
    private static void processStaticMeasures(Object requestObject, Object sessionObject, Object responseObject, boolean isStartMode, String strippedUrl, MonitorContext mCtx)
    {
        // Holds the static flag of the last matched measure only.
        boolean isStatic =false;
        try 
        {
            // A null map from MeasureManager means no static method measures are collected.
            ConcurrentHashMap<?,?> map = MeasureManager.getRequestMeasures();
            if(map != null)
            {
                Enumeration<?> enumObj = map.elements();
                while (enumObj.hasMoreElements()) 
                {
                    Measure measure = (Measure)enumObj.nextElement();
                    if (measure != null) 
                    {
                        int type =measure.getTargetType();
                        // Same early stop and skip by target type as in
                        // processRequestParameterMeasures.
                        boolean isTypeOneCollected= mCtx.isTypeOneDone();
                        boolean isTypeTwoCollected= mCtx.isTypeTwoDone();
                        if(isTypeOneCollected && isTypeTwoCollected)
                            break;
                        else if((type==1 && isTypeOneCollected) || (type==2 && isTypeTwoCollected))
                            continue;
                        // First matching pattern decides, as in the other measure loops.
                        ArrayList<?> list = measure.getUrlPatterns();
                        for(int i=0;i<list.size();i++) 
                        {
                            String pattern= (String)list.get(i);
                            if (strippedUrl != null && pattern != null) 
                            {
                                boolean urlMatched= CommonUtils.wildcardMatches(strippedUrl, pattern);
                                if(urlMatched)
                                {
                                    // The flag selects the phase: static measures run at request
                                    // start, the rest at request end.
                                    isStatic = measure.isStatic();
                                    String measureId = measure.getId();
                                    // Start mode runs only static measures and end mode only
                                    // non-static ones, so each measure runs in one phase. A
                                    // matched static measure seen at the end is passed over.
                                    if (isStartMode && isStatic) 
                                    {
                                        Log.logger.info("[IC_for_APM] Started to process IC static measure in the Start of the transaction [Measure id = {}]",measureId);
                                        // The session object is passed as the request argument and
                                        // the response object as the method object.
                                        invokeStaticMeasure(sessionObject, responseObject, measure, mCtx);	
                                        Log.logger.info("[IC_for_APM] Processed the IC static Measure in the Start of the transaction [Measure id = {}]",measureId);
                                    } 
                                    else if (!isStartMode && !isStatic)
                                    {
                                        Log.logger.info("[IC_for_APM] Started to process IC static measure in the End of the transaction [Measure id = {}]",measureId);
                                        invokeStaticMeasure(sessionObject, responseObject, measure, mCtx);
                                        Log.logger.info("[IC_for_APM] Processed the IC static Measure in the End of the transaction [Measure id = {}]",measureId);
                                    }
                                    // Stops at the first matching pattern even when the phase did
                                    // not allow the measure to run.
                                    break;
                                }
                            }

                        }
                    }
                }
            }
        } 
        catch(Exception e)
        {
            // Logged at warn; measures not yet handled in this call are skipped.
            Log.logger.warn("Exception while processing Static method measure..{}",e);
        }
    }

    /**
     * Collects the session attribute measures whose URL patterns match the request URL.
     */
    private static void processSessionMeasures(Object requestObject, Object sessionObject,Object responseObject, boolean isStartMode, String strippedUrl, MonitorContext mCtx, String url) 
    {
        try 
        {
            // Session attribute measures; an empty or null map skips the stage.
            ConcurrentHashMap<?,?> map = MeasureManager.getSessionMeasures();
            if(map != null && map.size()>0)
            {
                Method methodCheckCommitted = null;
                // Session values are only read while the response is not yet committed
                boolean reponseCommitedStatus = false;
                if (requestObject != null) 
                {
                    Class<?> reqClz = requestObject.getClass();
                    // getMethod throws rather than returning null when isCommitted is absent, so
                    // such a class ends in the catch and no session measure is read.
                    methodCheckCommitted = reqClz.getMethod("isCommitted");
                    if(methodCheckCommitted != null) 
                    {
                        methodCheckCommitted.setAccessible(true);
                        // Called with TraceUtils.NO_ARGS; a true result skips every session
                        // measure.
                        Object returnVal = methodCheckCommitted.invoke(requestObject, TraceUtils.NO_ARGS);
                        if(returnVal !=null) 
                        {
                            reponseCommitedStatus=((Boolean)returnVal).booleanValue();
                        }

                    }
                }
                // Measures are read only before the response is committed, as the comment above
                // states.
                if (!reponseCommitedStatus) 
                {
                    Enumeration<?> enumObj = map.elements();
                    while (enumObj.hasMoreElements()) 
                    {
                        Measure measure = (Measure)enumObj.nextElement();
                        if (measure != null) 
                        {
                            int type =measure.getTargetType();
                            // Same early stop and skip by target type as the other measure loops.
                            boolean isTypeOneCollected= mCtx.isTypeOneDone();
                            boolean isTypeTwoCollected= mCtx.isTypeTwoDone();
                            if(isTypeOneCollected && isTypeTwoCollected)
                                break;
                            else if((type==1 && isTypeOneCollected) || (type==2 && isTypeTwoCollected))
                                continue;

                            ArrayList<?> list = measure.getUrlPatterns();
                            for(int i=0;i<list.size();i++) 
                            {
                                String pattern= (String)list.get(i);
                                if (strippedUrl != null && pattern != null) 
                                {
                                    boolean urlMatched= CommonUtils.wildcardMatches(strippedUrl, pattern);
                                    if(urlMatched)
                                    {
                                        // Same phase rule as for static measures: static at start,
                                        // non-static at end.
                                        boolean isStatic= measure.isStatic();
                                        String measureId= measure.getId();
                                        if (isStartMode && isStatic) 
                                        {
                                            Log.logger.info("[IC_for_APM] Started to process IC Session Measure in the Start of the transaction [Measure id = {}]",measureId);
                                            getSessionValue(requestObject, sessionObject, measure, mCtx);	
                                            Log.logger.info("[IC_for_APM] Processed the IC Session Measure in the Start of the transaction [Measure id = {}]",measureId);
                                        } 
                                        else if (!isStartMode && !isStatic) 
                                        {
                                            Log.logger.info("[IC_for_APM] Started to process IC Session Measure in the End of the transaction [Measure id = {}]",measureId);
                                            getSessionValue(requestObject, sessionObject, measure, mCtx);	
                                            Log.logger.info("[IC_for_APM] Processed the IC Session Measure in the End of the transaction [Measure id = {}]",measureId);
                                        }
                                        // Only the first matching pattern of each measure is
                                        // considered.
                                        break;
                                    }
                                }
                            }
                        }
                    }	
                } 
            }
        } 
        catch (Exception e)
        {
            // Logged at warn; the remaining session measures are skipped.
            Log.logger.warn("Exception while processing Session Attribute measure.. {}",e);
        }
    }



    /**
     * Reads the configured session attribute and records it on the context.
     */
    private static void getSessionValue(Object requestObject, Object sessionObject,Measure measure, MonitorContext mCtx) 
    {
        // Stays null for the debug log unless an attribute value was found.
        String returnValue = null;
        try 
        {
            Log.logger.info("[IC_for_APM] Started to get the Session value [Measure id = {}]",measure.getId());
            Method m = null;
            Class<?> clazz = null;
            String sessionAttrName = measure.getParameterName();
            // With no session object nothing is read and no debug line is written.
            if (sessionObject != null) 
            {
                // A no-argument getSession method is looked up through MeasureManager.findMethod
                // and called to obtain the session.
                m = MeasureManager.findMethod(sessionObject.getClass(), "getSession", null, true);
                if (m != null)
                {
                    m.setAccessible(true);
                    Object sessiObject = m.invoke(sessionObject, TraceUtils.NO_ARGS);
                    if (sessiObject != null) 
                    {
                        clazz = sessiObject.getClass();
                        if (clazz != null)
                        {
                            // The attribute is read with getAttribute(String), using the measure's
                            // parameter name as the attribute name.
                            Method attributeMethod = MeasureManager.findMethod(clazz, "getAttribute", new Class[] {String.class },true);
                            if (attributeMethod != null) 
                            {
                                attributeMethod.setAccessible(true);
                                Object objectV = attributeMethod.invoke(sessiObject, sessionAttrName);

                                if (objectV != null)
                                {
                                    // The attribute is recorded as its toString form.
                                    returnValue = objectV.toString();
                                    boolean isSingleValue=measure.isSingleValue();

                                    if(returnValue!=null)
                                    {
                                        // Single-value measures go through addUniqueMeasure,
                                        // others through addMeasure.
                                        if(isSingleValue)
                                            mCtx.addUniqueMeasure(measure.getTargetType(), returnValue);
                                        else
                                            mCtx.addMeasure(measure.getTargetType(), returnValue);
                                    }
                                }
                            }
                        }
                    }
                }
            	Log.logger.debug("[IC_for_APM] Set the Session value for the Measure [Measure id= {}] ; Value = {}",measure.getId(),returnValue);
            }
        } 
        catch (Exception e) 
        {
            // Any reflection failure is logged and leaves the context unchanged.
            Log.logger.warn("[IC_for_APM] Exception while getting Session values.. {} ",e);
        }

    }

    /**
     * Invokes the configured static method and records its return value on the context.
     */
    private static void invokeStaticMeasure(Object requestObject, Object methodObject, Measure measure, MonitorContext context) 
    {
        // Stays null unless the invoked method returned a value with a usable toString.
        String returnValueStr = null;

        try 
        {
        	Log.logger.info("[IC_for_APM] Started to get the Static method return value [Measure id = {}]",measure.getId());
            String measureId=measure.getId();
            Object returnValue = null;
            // By default the configured method is looked up with no parameters and called with no
            // arguments.
            Class<?> methodArr[] = new Class[0];
            Object objArr[] = new Object[0];
            // Measures that take a context argument are looked up with one Object parameter and
            // receive requestObject as that argument.
            if(measure.takesContextArgument()) 
            {
                methodArr = new Class[]{Object.class};
                objArr = new Object[]{requestObject};
            }
            ClassLoader classLoaderObj = null;

            Method m = null;
            Class<?> clazz = null;
            
            // The context class loader is fetched only when a method object is given; otherwise
            // the class is never loaded.
            if(methodObject!=null) 
            {
                try 
                {
                    classLoaderObj = Thread.currentThread().getContextClassLoader();
                } 
                catch (Exception exObj) 
                {
                    classLoaderObj = null;
                    Log.logger.warn("[IC_for_APM] Exception occured while getting the Classloader, so it is set to null!!...{}",exObj);
                }
            }

            try 
            {
                // With no loader clazz stays null, and that null is what findMethod receives
                // below.
                if (classLoaderObj != null) 
                    clazz = classLoaderObj.loadClass(measure.getClassName());
            }
            catch (Exception e) 
            {
                Log.logger.warn("[IC_for_APM] Couldn't able to load the configured class.. [Measure id = {}] & exception is {} ",measureId,e);
            }


            // Looked up through MeasureManager.findMethod with the parameter types chosen above.
            m = MeasureManager.findMethod(clazz, measure.getMethodName(), methodArr, false);

            if (m != null) 
            {
                try 
                {
                    m.setAccessible(true);
                    // A void return type cannot produce a value, so the measure is removed through
                    // MeasureManager.removeMeasure.
                    if("void".equalsIgnoreCase(m.getReturnType().toString())) 
                    {
                        Log.logger.warn("[IC_For_APM] Invalid Measure; Method return type is VOID type [Measure id = {}]",measureId);
                        MeasureManager.removeMeasure(measureId, measureId,2);
                    }
                    // A null target means the method is called as a static method.
                    returnValue = m.invoke(null, objArr);

                } 
                catch (Exception me) 
                {
                    Log.logger.warn("[IC_for_APM] Couldn't possible to invoke the declared Method for the [Measure id = {}] & exception is {}",measureId,me);
                }
            }

            // A null return value records nothing.
            if (returnValue != null) 
            {
                try
                {    
                    // A toString failure is logged and leaves the value null, so nothing is
                    // recorded.
                    returnValueStr = returnValue.toString();
                }
                catch(Exception e)
                {
                    returnValueStr=null;
                    Log.logger.warn("[IC_for_APM] Exception occured while performing type conversion for the [Measure id = {}] & exception is {}",measureId,e);
                }

                // Single-value measures go through addUniqueMeasure, others through addMeasure.
                boolean isSingleValue=measure.isSingleValue();
                if(returnValueStr!=null)
                {
                    if(isSingleValue)
                        context.addUniqueMeasure(measure.getTargetType(), returnValueStr);
                    else
                        context.addMeasure(measure.getTargetType(), returnValueStr);
                }
            }
            Log.logger.debug("[IC_for_APM] Static Value for the configured method [Measure id = {}]  , Value =  {}",measureId,returnValueStr);      

        } 
        catch (Exception exp) 
        {
            // Any other failure is logged and leaves the context unchanged.
            Log.logger.warn("[IC_for_APM] Exception while getting getStaticMeasure values : {} ",exp);
        }
    }

    /**
     * Writes the RUM script through the writer or output stream already used by the response.
     */
    private static void injectRumTag(Object responseObject, MonitorContext rumContext, String scriptData, String url) 
    {
        try 
        {
            // The script is written through whichever of writer or output stream the context
            // recorded for the response; the writer is checked first, and if neither is set
            // nothing is written.
            if(rumContext.getWriter() != null) 
                writeRumScript(responseObject, scriptData, "getWriter", "println", new Class[] {String.class}, false);
            else if(rumContext.getOutputStream() != null)
                writeRumScript(responseObject, scriptData, "getOutputStream", "write", new Class[] {byte[].class}, true);
        } 
        catch(Exception e) 
        {
            Log.logger.warn("[MethodEventProcessor] [injectRumScript] Exception occured {} ",e);
        }
    }

    /**
     * Obtains the response writer or stream through reflection and writes the script to it.
     */
    private static void writeRumScript(Object responseObject, String scriptData, String requriedGetMethodLoss, String requriedWriteMethodName, Class<?>[] requiredParameterType, boolean isOutputStreamByteArray) 
    {
        try 
        {	
            Method m=null;
            Class<?> responseClazz =  responseObject.getClass();
            // The getter is looked up by name among the response's public methods, getWriter or
            // getOutputStream.
            m = responseClazz.getMethod(requriedGetMethodLoss);
            m.setAccessible(true);
            // Invoked with TraceUtils.NO_ARGS; the writer or stream the response already uses
            // receives the script.
            Object outputObj = m.invoke(responseObject, TraceUtils.NO_ARGS);
            m=null;
            Object[] methodArgValues= null;
            if(isOutputStreamByteArray)
            {
                // write is taken from OutputStream and println from PrintWriter, so the call works
                // on any subclass the getter returns. getBytes uses the platform default charset.
                m = OutputStream.class.getMethod(requriedWriteMethodName, byte[].class);
                methodArgValues=new Object[]{scriptData.getBytes()};
            }
            else
            {
                m = PrintWriter.class.getMethod(requriedWriteMethodName, requiredParameterType);
                methodArgValues = new Object[]{scriptData};
            }
            m.setAccessible(true);
            // Any failure is logged with the getter name and the script is not written.
            m.invoke(outputObj, methodArgValues);
            Log.logger.info("[MethodEventProcessor][writeRumScript] eGRum Script Injection Success using {} ",requriedGetMethodLoss);
        } 
        catch (Exception e) 
        {
            Log.logger.warn("[MethodEventProcessor][writeRumScript] Exception occured  when using {} {} ",requriedGetMethodLoss,e);	
        }		
    }

    /**
     * Stores the CPU, blocked and waited times in the properties, keeping the
     * CPU time within the execution time where possible.
     *
     * @return the CPU time recorded
     */
    static long recordThreadTimes(MonitorContext mCtx, MethodInfo mInfo)
	{
		// Negative values, as returned by the context, are left out of the sum.
		long cpuTime = 0, blockedTime = 0, waitedTime = 0;
	
		cpuTime= mCtx.getCpuTime();
		long totalTime = 0;
		blockedTime = mCtx.getBlockedTime();
		waitedTime = mCtx.getWaitedTime();
		// CPU time counts only when it is zero or more.
		if (cpuTime >= 0) 
			totalTime += cpuTime;
		
		// Waited time is added only when blocked time is zero or more, and it is never checked on
		// its own.
		if (blockedTime >= 0) 
			totalTime += blockedTime + waitedTime;
		
		// If the times exceed the execution time, the excess is taken from CPU time only, and only
		// when CPU time can absorb all of it. Example: CPU 80, blocked 30, waited 10, execution
		// 100 gives total 120, excess 20, CPU 60. With CPU 15 and the same excess, CPU stays 15.
		if(totalTime > mInfo.getExecutionTime())
		{
			Log.logger.info("Thread diagnosis time is higher than response time !!!! for the GUID {} ",mCtx.getGuid());
			long diffTime = totalTime - mInfo.getExecutionTime();
			if(cpuTime >= diffTime)
				cpuTime -= diffTime;
		}

		// Blocked and waited times are stored unadjusted; only CPU time may have been reduced.
		Map<String,Object> properties = mInfo.getProperties();
		properties.put("cpuTime",cpuTime);
		properties.put("blockedTime",blockedTime);
		properties.put("waitedTime",waitedTime);
		// The stored CPU time is returned so callers use the adjusted value.
		return cpuTime;
	}

    /**
     * Ends the current event and records execution time.
     */
    public static void rootEventEnded(MonitorContext mInfo, boolean isException, long endTime, Object requestObject, Object sessionObject, Object responseObject)
	{
		try 
		{	
			// Nothing happens without a context.
			if(mInfo == null)
			    return;

			Log.logger.debug("{}    EventEnded    {}    {}    {}",mInfo.getCurrentMethod().getType(),mInfo.getGuid(),mInfo.getCurrentMethod().getClassName(),mInfo.getCurrentMethod().getMethodName());
			// endEvent reports whether the root event is now complete; ending a nested event
			// returns here.
			boolean rootEventCompleted = mInfo.endEvent(isException, endTime);
			if(!rootEventCompleted)
			    return;

			MethodInfo tInfo = mInfo.getMethodInfo();
			// The root MethodInfo must also report completion before request-end work runs.
			if(!tInfo.isCompleted())
			    return;
			
			// Thread-locals are cleared first, so the thread is free for its next request even if
			// a later step throws; the context object is still used through the parameter.
			clearThreadState();
			// The invoke count is raised once per completed root.
			mInfo.incrementRequestInvokeCount();

			// Adjusted CPU time from recordThreadTimes; blocked and waited times are read again
			// from the context, unadjusted.
			long cpuTime= recordThreadTimes(mInfo,tInfo);
			long blockedTime= mInfo.getBlockedTime();
			long waitedTime= mInfo.getWaitedTime();
			Map<String,Object> prop = tInfo.getProperties();
			// The matched pattern may be replaced below by resolveCpcPattern; the replacement is
			// passed to calculateMinfo and stored under PS_KEY.
			String urlPattern= tInfo.getUrlPatternsMatched();
			
			// Session id update, IC measures at end and pattern resolution all need a session
			// object.
			if(sessionObject != null)
			{	
			    TraceUtils.updateSessionId(sessionObject, tInfo, mInfo.getGuid(), mInfo.getSessionKey());
			    // End mode selects non-static measures.
			    if(responseObject != null && MeasureManager.isEnabled())
			    	processIcMeasures(requestObject, sessionObject, responseObject, mInfo, false); 	
			    urlPattern= TraceUtils.resolveCpcPattern(sessionObject,prop,urlPattern,mInfo.getGuid());
			}
			
			// Captured before markRequestEnd so later steps see the values of the request that
			// just ended.
			String requestType= mInfo.getRequestType();
			boolean firstNode= mInfo.isFirstNode();
			long execTime= tInfo.getExecutionTime();
			mInfo.markRequestEnd();
			
			// RUM injection, response status and RUM data need the request object.
			if(requestObject != null)
			    registerSessionDetails(sessionObject,requestObject,mInfo,isException,requestType,firstNode,execTime,prop);
			
			// Adds user name, session mapping and business context to the properties.
			addSessionDetails(mInfo, prop);
			// Uses the possibly resolved pattern.
			tInfo.calculateMinfo(mInfo, true, urlPattern);
			
			// A 404 response is only counted through StatusCodeReporter; no statistics are
			// recorded and no learning task is submitted.
			if(mInfo.isNotFound()) // 404 Status check
			{
				String url= (String)prop.get("requestID");
				Log.logger.warn("Status code 404 Found for the URL : {}  & GUID : {} ",url,mInfo.getGuid());
				StatusCodeReporter.addCounts(1.0,0.0);
				mInfo.finishTracking();
				return;
			}	
			
			// Server discovery runs unless auto discovery is stopped, and then only if discovery
			// is enabled or no server information exists yet.
			if((!(TraceUtils.isAutoDiscoveryStopped())) && (DiscoveryConfig.getInstance().isDiscoveryEnabled() || (!DiscoveryConfig.getInstance().hasServerInfo())))
			{
		        TraceUtils.discoverServerDetails(sessionObject,prop);
			}	
			boolean keyTransaction= mInfo.isKeyTransaction();
			
			// In push-to-agent mode statistics are recorded on this thread; otherwise the
			// MethodInfo is queued for ThreadPoolManager.
			if(PropsManager.isPushToAgentMode())
			{
				// The pattern of a non-key transaction is added to manualUrlPatterns the first
				// time it is seen, and ensurePatternEntries is called so a stats entry can exist
				// before recording.
				if(!keyTransaction)
				{
				    String pattern= tInfo.getUrlPatternsMatched();
				    if(PropsManager.manualUrlPatterns.get(pattern)==null)
				    {
				    	PropsManager.manualUrlPatterns.put(pattern,pattern);
				    	PatternRegistry.ensurePatternEntries(); 
				    }
				}	
				
				// Error or slow URLs go to recordErrorUrl; the rest go to the stalled recorder if
				// stalled, otherwise to recordCompletedUrl.
				if((!tInfo.isErrorURL()) && (!tInfo.isSlowURL()))
				{
					if(tInfo.isStalled())
						recordStalledUrlStats(tInfo,firstNode,keyTransaction,requestType,cpuTime,blockedTime,waitedTime);
				    else
						recordCompletedUrl(tInfo,firstNode,keyTransaction,requestType,cpuTime,blockedTime,waitedTime);
				}	
				else
					recordErrorUrl(tInfo,firstNode,keyTransaction,requestType,cpuTime,blockedTime,waitedTime);
			}	
			else
			{
				// The flags the push branch uses are copied into the properties, so whatever
				// consumes the queue reads them from the MethodInfo alone.
				prop.put("firstNode",firstNode);
				prop.put("keyTransaction",keyTransaction);
				prop.put("requestType",requestType);
				prop.put("isStalled",tInfo.isStalled());
				prop.put("isSlowURL",tInfo.isSlowURL());
				prop.put("isErrorURL",tInfo.isErrorURL());
				prop.put("isSQLPresent",tInfo.isSQLPresent());
				prop.put(PS_KEY,urlPattern);
				
				ThreadPoolManager tPool= ThreadPoolManager.getInstance();
				// The MethodInfo is handed over to the pool's queue.
				tPool.enqueue(tInfo);
		
				Log.logger.info("REQUEST END !!! Details = GUID :{}, TYPE :{}, URL :{} , PATTERN :{} , EXE.TIME :{} ms ",mInfo.getGuid(),requestType,prop.get("requestID"),urlPattern,execTime);
				Log.logger.debug("eG Java BTM metrics are added into the queue & current queue size is {} ",tPool.getQueueSize());

			}	
			
			// The learning maps are submitted in both modes, except for 404 responses, which
			// returned above.
			if(LearningConfig.isLearningMode())
			    submitLearningTask(mInfo.getLearningMapA(),mInfo.getLearningMapB());

			// finishTracking runs on every path after completion, including the catch below.
			mInfo.finishTracking();
			return;	
		} 
		
		catch (Exception e) 
		{
			// Logged at warn, and tracking is still finished so the context is not left open.
			Log.logger.warn("[MethodEventProcessor - rootEventEnded ] Exception {} ",e);
			mInfo.finishTracking();
		}	
	}

    /**
     * Method that injects the eG RUM script
     * @param monitorContext
     * @param isException
     */
    public static void injectRumScript(MonitorContext monitorContext, boolean isException) 
    {
    	try
        {
            // Stays null unless an injection path builds it.
            String eGScript= null;
            // The object bindContext stored on the context is the target the script is written
            // through.
            Object responseObject = monitorContext.getRequestObject();
            // Don't inject, if RESPONSE object is NULL or RUM is skipped
            if (responseObject == null || monitorContext.isSkipRum()) 
                return;
            
            String url= null;
            String scriptToInject = null;
            Map<String,Object> reqProperties = null;

            MethodInfo mInfo = monitorContext.getMethodInfo();
            reqProperties = mInfo.getProperties();
            // The URL in logs and the null check below comes from the RequestURI property.
            url = (String) reqProperties.get("RequestURI");

            // Don't inject the script, if RUM injection is disabled OR Exception occurred OR AJAX call OR not a eligible URL
            if (RumConfig.isInjectScript() && monitorContext.isRumAllowed()) 
            {
                scriptToInject = RumConfig.getScriptSnippet();
                // An empty snippet means nothing is injected.
                if(scriptToInject.length()>0)
                {
                    // No injection after an exception or for an AJAX request.
                    if (!isException && !monitorContext.isAjaxRequest())
                    {
                        if(url != null)
                        {
                            // Only text/html content is eligible.
                            boolean isValidRumContent = monitorContext.getContentKind() == MonitorContext.ContentType.TEXT_HTML ;

                            if(isValidRumContent)	// Appropriate content-type for RUM Injection 
                            {
                                // The tag status must show that a page tag was found in the
                                // response.
                                if(monitorContext.getTagStatus().isFound())
                                {
                                    Log.logger.info("Tag Found : {} presents for the URL : {}  is eligible for RUM Injection & contentType :  {} ",monitorContext.getTagStatus(),url, monitorContext.getContentTypeHeader());

                                    // Eligible contexts get a script block that sets the GUID,
                                    // execution time, component GUID and encoded session data
                                    // ahead of the snippet; others get the snippet alone.
                                    if(monitorContext.isRumEligible())
                                    {
                                        MethodInfo info = monitorContext.getMethodInfo();
                                        long responseTime= info.getExecutionTime();
                                        String guid = monitorContext.getGuid();
                                        String nodeGuid= PropsManager.getComponentGuid();	// GUID of eG Agent
                                        Map<String,Object> properties= info.getProperties();
                                        String sessionId= (String) properties.get("SESSIONID");
                                        String userName= monitorContext.getUserName();	

                                        // The session suffix goes after the first seven
                                        // characters: session "ABCDEFGHIJ" with suffix "X" becomes
                                        // "ABCDEFGXHIJ". Ids of seven characters or fewer, or "-",
                                        // are sent unchanged.
                                        if (sessionId != null && (sessionId.length()>7) && !sessionId.equals("-") ) 
                                        {
                                            String sessionSuffix= monitorContext.getSessionSuffix();
                                            sessionId= sessionId.substring(0,7) + sessionSuffix+ sessionId.substring(7);
                                        }
                                        else 
                                            Log.logger.info("[MethodEventProcessor] SessionID length should be greater than 7. SesssionID: {} ",sessionId);
                                        // Session id and user name are joined with "#|#" before
                                        // encoding.
                                        String encodedSessionData= SessionEncoder.encode(sessionId+"#|#"+userName);
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("<script> ");
                                        builder.append("window['eg_btm_guid']='").append(guid).append("';");
                                        builder.append("window['eg_btm_exe_time']='").append(responseTime).append("';");
                                        builder.append("window['eg_btm_node_guid']='").append(nodeGuid).append("';");
                                        builder.append("window['eg_btm_session_id']='").append(encodedSessionData).append("';");
                                        builder.append("</script> ");
                                        eGScript= builder.toString();
                                        eGScript= eGScript+ scriptToInject;
                                    }
                                    else
                                        eGScript=scriptToInject;
                                    // Writing goes through injectRumTag, which picks the writer or
                                    // the stream.
                                    injectRumTag(responseObject,monitorContext,eGScript,url);
                                }
                                else
                                    Log.logger.info("Due to the absense of tags - <!doctype..> or <html> or <body> - RUM Injection not happens for the URL : {} & contentType  : {} TAG Status : {} ",url, monitorContext.getContentTypeHeader(),monitorContext.getTagStatus());
                            }
                            else
                                Log.logger.info("URL :{} is Not eligible for RUM Injection. Response content type is {} {} ",url, monitorContext.getContentTypeHeader(),monitorContext.getContentKind());
                        }
                    }
                    else
                        Log.logger.info("RUM script will not be injected for the URL : {} either EXCEPTION or AJAX call ",url);
                }
                else
                    Log.logger.info("Specified RUM script is {}, So it will not be injected for the URL : {}",scriptToInject, url);
            }
            // RUM state is cleared whenever the method gets past the early return, whether or not
            // anything was injected.
            monitorContext.clearRumState();
        } catch(ConfigException2 e) {
            //Ignore
        }      	
    }

    /**
     * Injects the RUM script, records the response status and sends the RUM data at the end of a request.
     */
    private static final void registerSessionDetails (Object sessionObject, Object requestObject, MonitorContext info, boolean isException, String requestType, boolean isFirstNode, long executionTime, Map<String,Object> props)
    {
        // Injection runs before the status is read and before RUM data is sent.
        if(!info.isSkipRum())
        	injectRumScript(info, isException);
        
        // The cached servlet type info for the CONTEXT property supplies both the Jakarta check
        // and the cookie class.
        ServletTypeInfo servletTypeContext = TraceUtils.getCachedContext((String)props.get("CONTEXT"));
        // The status is read only for Jakarta contexts, and only when status-code tracking is on
        // or the agent is suspended.
        if ((PropsManager.isHttpStatusCodeTracking() || StateFlags.isSuspended()) && servletTypeContext.isJakarta()) 
        {
            setResponseStatus(info, props, requestObject);
        }
        
        if(info.isRumEligible())
        {
            // At request end the execution time in milliseconds is sent as a string, in place of
            // the "-" sent at start.
            String responseTime = String.valueOf(executionTime);
            String cookieClassName = servletTypeContext.getCookieClass();
           
            sendRumData(info,requestObject,sessionObject,responseTime,props,cookieClassName);
        }
    }

    /*
     * Stores the response status code in the properties, adjusting it for
     * redirected error pages and for URLs already marked as errors.
     */
    private static void setResponseStatus(MonitorContext info, Map<String, Object> props, Object objectResponse) 
    {
        // A null status leaves the properties unchanged.
        Object statusObject = TraceUtils.getResponseStatus(objectResponse);
        // The REDIRECTED_ERROR_PAGE property must hold a Boolean here, because it is unboxed
        // without a null check.
        boolean sendRedirectionInvoked=((Boolean)props.get("REDIRECTED_ERROR_PAGE")).booleanValue();            
        
        if (statusObject != null) 
        {
            // The status object is unboxed to int.
            int returnValue=(int)statusObject;
            // A URL not yet marked as an error is reported as 200 when it was redirected to an
            // error page; otherwise an error-range status marks it as an error URL.
            if(!info.getMethodInfo().isErrorURL())
            {
                if(sendRedirectionInvoked)
                    returnValue=200;
                else if(HttpErrorStatusRanges.isErrorStatus(returnValue))
                    info.getMethodInfo().setErrorURL(true);	
            }	
            else
            {
                // A URL already marked as an error whose context says to mark errors has a 200
                // status reported as 500; any other status is kept.
                if(info.shouldMarkError())
                {
                    if(returnValue==200)
                        returnValue=500;
                }
            }
            props.put("STATUS",returnValue);
        }
    }

    /**
     * Ends the current event and records execution time.
     */
    public static void eventEnded(MonitorContext mInfo, boolean isException, long endTime)
    {
        try 
        {	
            if(mInfo != null) 
            {
                Log.logger.debug("{}    EventEnded    {}    {}    {} ",mInfo.getCurrentMethod().getType(),mInfo.getGuid(),mInfo.getCurrentMethod().getClassName(),mInfo.getCurrentMethod().getMethodName());
                // The result of endEvent is ignored, so completing a root here does none of
                // rootEventEnded's request-end work.
                mInfo.endEvent(isException, endTime);
            }
        } 
        catch (Exception e) 
        {
            // Failures are logged and never reach the instrumented code.
            Log.logger.warn("[MethodEventProcessor - eventEnded ] Exception ",e);
        }
    }

    /**
     * Ends the current event and records execution time.
     */
    public static void eventEndedWithBlock(MonitorContext mInfo, boolean isException, long endTime, Object block, String returnTypeName)
    {
        try 
        {	
            if(mInfo != null) 
            {
                Log.logger.debug("{}    EventEnded    {}    {}    {}",mInfo.getCurrentMethod().getType(),mInfo.getGuid(),mInfo.getCurrentMethod().getClassName(),mInfo.getCurrentMethod().getMethodName());
                // The block information is set after the event has ended.
                mInfo.endEvent(isException, endTime);
                mInfo.setBlockInfo(block,returnTypeName);
            }
        }
        catch (Exception e) 
        {
            Log.logger.warn("[MethodEventProcessor - eventEnded ] Exception {} ",e);
        }
    }

    /**
     * Adds the user name, session-user mapping and business context to the properties.
     */
    private static void addSessionDetails(MonitorContext monitorContext, Map<String,Object> headerDataMap) 
    {
        // A user name of "-" means none is known, and no user entries are added.
        String userName = monitorContext.getUserName();
        try 
        {
            // A null user name throws here, ends in the catch, and nothing is added, the business
            // context included.
            if(!userName.equals("-")) 
            {
                String sessionId= (String)headerDataMap.get("SESSIONID");
                // The session-user pair is recorded only for a real session id; push mode
                // registers it with JdbcUrlRegistry, otherwise it is stored as a two-element
                // array.
                if(!sessionId.equals("-"))
                {
                    if(PropsManager.isPushToAgentMode()) 
                        JdbcUrlRegistry.captureSession(userName,sessionId);
                    else
                        headerDataMap.put("sessionUserMapping",new String[] {userName,sessionId});
                }
                // The user name is stored whenever it is known, even without a session id.
                headerDataMap.put("Username",userName);
            }
            // The business context is added only when the context has one.
            String bcValue = monitorContext.getBusinessContext();
            if (bcValue != null) 
            {
            	headerDataMap.put("BusinessContext",bcValue);
            }
        } 
        catch(Exception e) 
        {
            Log.logger.warn("[IC_For_APM] Error while adding IC values... {} ",e);
        }
    }

    /**
     * Submits a learning task when at least one of the maps has entries.
     */
    public static void submitLearningTask(HashMap<?,?> mapA, HashMap<?,?> mapB)
    {
        try 
        {	
            // Nothing is submitted when both maps are null or both are empty; one non-empty map is
            // enough.
            if(mapA == null && mapB == null) 
                return;
            int sizeForA= 0;
            int sizeForB= 0;

            if(mapA != null) 
                sizeForA= mapA.size();
            if(mapB != null)
                sizeForB = mapB.size();
            if(sizeForA == 0 && sizeForB == 0)
                return;

            // The task is handed to the shared LearningExecutor instance.
            LearningTask lTask= new LearningTask(mapA,mapB);
            LearningExecutor.getInstance().execute(lTask);	
            return;
        } 
        catch(ConfigException2 e) 
        {
            //Ignore
        }
    }

    /**
     * Ends the current event and records execution time.
     */
    public static void pojoEventEnded(MonitorContext mInfo, boolean isException, long endTime)
    {
        try 
        {	
            // Unlike eventEnded, no debug line is written before the event ends.
            if(mInfo != null) 
                mInfo.endEvent(isException, endTime);
        } 
        catch (Exception e) 
        {	
            // Failures are logged and never reach the instrumented code.
            Log.logger.warn("[MethodEventProcessor - pojoEventEnded ] Exception {} ",e);
        }
    }
    /**
     * Records completed URL statistics into PatternRegistry.
     */
    private static void recordCompletedUrl(MethodInfo threadInfo, boolean isFirstNode,boolean isKeyTransaction, String requestType,long cpuTime,long totalBlockTime, long totalWaitTime)
    {
        try 
        {
            // Logs the request URL, its execution time and its matched pattern at info level.
            Log.logger.info(" URL {} : {} ms & matched patterns : {} ",threadInfo.getProperties().get("requestID"),threadInfo.getExecutionTime(),threadInfo.getUrlPatternsMatched());	
            String pattern= threadInfo.getUrlPatternsMatched();
            // Stats are looked up by matched pattern in the key-transaction or regular map; with
            // no entry for the pattern nothing is recorded.
            Map<?,?> webBTs= PatternRegistry.getStats(isKeyTransaction);
            PatternStats stats= (PatternStats)webBTs.get(pattern);
            if(stats!=null) 
                stats.recordAllUrls(threadInfo,isFirstNode,requestType,cpuTime,totalBlockTime,totalWaitTime);
        } 
        catch(Exception e) 
        {
            // On any failure the MethodInfo's URL tree is cleared.
            if(threadInfo != null)
                threadInfo.clearURLTree();
        }		
    }

    /**
     * Records Error URL statistics into PatternRegistry.
     */
    private static void recordErrorUrl(MethodInfo threadInfo, boolean isFirstNode,boolean isKeyTransaction, String requestType,long cpuTime,long totalBlockTime, long totalWaitTime)
    {
        try 
        {
            Log.logger.info(" URL {} : {} ms & matched patterns : {} ",threadInfo.getProperties().get("requestID"),threadInfo.getExecutionTime(),threadInfo.getUrlPatternsMatched());	
            String pattern= threadInfo.getUrlPatternsMatched();
            Map<?,?> webBTs= PatternRegistry.getStats(isKeyTransaction);
            PatternStats stats= (PatternStats)webBTs.get(pattern);
            // Error and slow URLs are recorded through recordThreadUrl.
            if(stats!=null) 
                stats.recordThreadUrl(threadInfo,isFirstNode,requestType,cpuTime,totalBlockTime,totalWaitTime);
        } 
        catch(Exception e) 
        {
            // On any failure the MethodInfo's URL tree is cleared.
            if(threadInfo != null)
                threadInfo.clearURLTree();
        }		
    }

    /**
     * Records Stalled URL statistics into PatternRegistry.
     */
    private static void recordStalledUrlStats(MethodInfo threadInfo, boolean isFirstNode,boolean isKeyTransaction, String requestType,long cpuTime,long totalBlockTime, long totalWaitTime)
    {
        try 
        {
            Log.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ",threadInfo.getProperties().get("requestID"),threadInfo.getExecutionTime(),threadInfo.getUrlPatternsMatched());	
            String pattern= threadInfo.getUrlPatternsMatched();
            Map<?,?> webBTs= PatternRegistry.getStats(isKeyTransaction);
            PatternStats stats= (PatternStats)webBTs.get(pattern);
            // Stalled URLs are recorded through recordWebUrl.
            if(stats!=null) 
                stats.recordWebUrl(threadInfo,isFirstNode,requestType,cpuTime,totalBlockTime,totalWaitTime);
        } 
        catch(Exception e) 
        {
            // On any failure the MethodInfo's URL tree is cleared.
            if(threadInfo != null)
                threadInfo.clearURLTree();
        }		
    }

    /**
     * Records stalled request metrics and submits them to the thread pool.
     */
    public static void recordStalledUrl(MethodInfo tInfo, boolean isFirstNode, MonitorContext mInfo,long cpuTime,long totalBlockTime, long totalWaitTime)
	{
		// Same split as rootEventEnded: in push mode stats are recorded here, otherwise the
		// MethodInfo is queued.
		if(PropsManager.isPushToAgentMode())
		{
			try 
			{
				Log.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ",tInfo.getProperties().get("requestID"),tInfo.getExecutionTime(),tInfo.getUrlPatternsMatched());	
				boolean isKeyTransaction= mInfo.isKeyTransaction();
				String reqType= mInfo.getRequestType();
				String pattern= tInfo.getUrlPatternsMatched();
				// A non-key pattern is registered in manualUrlPatterns the first time it is seen,
				// and ensurePatternEntries is called before the stats lookup.
				if(!isKeyTransaction && PropsManager.manualUrlPatterns.get(pattern)==null)
				{
					PropsManager.manualUrlPatterns.put(pattern,pattern);
					PatternRegistry.ensurePatternEntries();
				}
				Map<?,?> webBTs= PatternRegistry.getStats(isKeyTransaction);
				PatternStats stats= (PatternStats)webBTs.get(pattern);
				// With no stats entry for the pattern nothing is recorded.
				if(stats!=null) 
					stats.recordWebUrl(tInfo,isFirstNode,reqType,cpuTime,totalBlockTime,totalWaitTime);
			} 
			catch(Exception e) 
			{
				// On any failure the MethodInfo's URL tree is cleared.
				if(tInfo != null)
					tInfo.clearURLTree();
			}
			// The learning task is submitted even when recording failed, but only in push mode.
			submitLearningTask(mInfo.getLearningMapA(),mInfo.getLearningMapB());
		}
		else
		{	
			// The same flags as in rootEventEnded's queue branch are copied into the properties.
			Map<String,Object> properties= tInfo.getProperties();
            boolean isKeyTransaction= mInfo.isKeyTransaction();
            String requestType= mInfo.getRequestType();
            properties.put("firstNode",isFirstNode);
            properties.put("keyTransaction",isKeyTransaction);
            properties.put("requestType",requestType);
            properties.put("isStalled",tInfo.isStalled());	
            properties.put("isSlowURL",tInfo.isSlowURL());
            properties.put("isErrorURL",tInfo.isErrorURL());
            properties.put("isSQLPresent",tInfo.isSQLPresent());
            properties.put(PS_KEY,tInfo.getUrlPatternsMatched());
            
            Log.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ",tInfo.getProperties().get("requestID"),tInfo.getExecutionTime(),tInfo.getUrlPatternsMatched());
            ThreadPoolManager tPool= ThreadPoolManager.getInstance();
            // The queue consumer receives the stalled MethodInfo with its flags and matched
            // pattern.
            tPool.enqueue(tInfo);
            Log.logger.debug(" Added Stalled Minfo into the queue. Queue size is : {} ", tPool.getQueueSize());
		}
	
	}

    /**
     * Copies the request details of the parent request for a child thread,
     * using "-" for missing values.
     */
    private static HashMap<String,Object> buildRequestProperties(Map<String,Object> properties, String id, String reqIdKey)
    {
        try 
        {
            // A new map is built, so later changes to it do not touch the parent's properties.
            HashMap<String,Object> returnHashMap = new HashMap<>();
            String url = (String)properties.get("requestID");
            String uri = (String)properties.get("RequestURI");
            String context = (String)properties.get("CONTEXT");
            String remoteHost = (String)properties.get("remoteHost");
            String queryString = (String)properties.get("QUERYSTRING");
            String sessionId = (String)properties.get("SESSIONID");
            String referer = (String)properties.get("REFERER");
            String deviceDetail = (String)properties.get("DEVICE");
            String osInfo = (String)properties.get("OS");
            String browser = (String)properties.get("BROWSER");
            String utcOffSet = (String)properties.get("UTC");

            // Each missing value becomes "-", so every one of the eleven keys is always present.
            url= ( (url ==null) ? "-" : url );
            uri= ( (uri ==null) ? "-" : uri );
            context= ( (context ==null) ? "-" : context );
            remoteHost= ( (remoteHost ==null) ? "-" : remoteHost );
            queryString= ( (queryString ==null) ? "-" : queryString );
            sessionId= ( (sessionId ==null) ? "-" : sessionId );

            referer= ( (referer ==null) ? "-" : referer );
            deviceDetail= ( (deviceDetail ==null) ? "-" : deviceDetail );
            osInfo= ( (osInfo ==null) ? "-" : osInfo );
            browser= ( (browser ==null) ? "-" : browser );
            utcOffSet= ( (utcOffSet ==null) ? "-" : utcOffSet );

            returnHashMap.put("requestID",url);
            returnHashMap.put("RequestURI",uri);
            returnHashMap.put("CONTEXT",context);
            returnHashMap.put("remoteHost",remoteHost);
            returnHashMap.put("QUERYSTRING",queryString);
            returnHashMap.put("SESSIONID",sessionId);

            returnHashMap.put("REFERER",referer);
            returnHashMap.put("DEVICE",deviceDetail);
            returnHashMap.put("OS",osInfo);
            returnHashMap.put("BROWSER",browser);
            returnHashMap.put("UTC",utcOffSet);
            // THREAD holds the child's name[id] and Thread_GUID holds the key taken from the
            // parent's thread details.
            returnHashMap.put("THREAD",id);
            returnHashMap.put("Thread_GUID",reqIdKey);
            return returnHashMap;
        } 
        catch(ConfigException2 e) 
        {
            return null;
        }
    }
    /**
     * Binds the context and fresh block holders to the current thread.
     */
    private static void bindContext(MonitorContext mCtx, Object requestObject)
    {
        // Both slots get the same context, so getRequestInfo finds it on this thread and threads
        // started from here inherit it.
        requestContext.set(mCtx);
        inheritableRequestContext.set(mCtx);
        // Stored for injectRumScript, which later writes through it; null for thread and JMS
        // contexts.
        mCtx.setRequestObject(requestObject);


        // In monitoring mode 2 no POJO block holder is used
        if(PropsManager.getMonitoringMode() == 2)
            RootTracer.pojoBlockLocal.set(null);
        else
        {
            // A fresh holder, starting disabled, is bound for each new context so no earlier
            // request's state is reused.
            ToggleHolder blk = new ToggleHolder();
            blk.setEnabled(false);
            RootTracer.pojoBlockLocal.set(blk);
        }
        // The SQL holder is always replaced with a fresh disabled one, whatever the monitoring
        // mode.
        SwitchHolder switchHolder = new SwitchHolder();
        switchHolder.setEnabled(false);
        RootTracer.sqlBlockLocal.set(switchHolder);
    }	

    /**
     * Passes the request details of the context to the RUM sender.
     */
    private static void sendRumData(MonitorContext monCtx, Object requestObject, Object responseObject,String responseTime, Map<?,?> properties,String cookieContext)
    {
    	try
        {
	        // The URL is stripped of its session id, and the session id comes from the SESSIONID
	        // property rather than from the context.
	        RumSender.send(requestObject,responseObject,monCtx.getGuid(),responseTime,MeasureManager.stripSessionId(monCtx.getMethodInfo().getRawURL()),monCtx.isAjaxRequest(),
	        (String)properties.get("SESSIONID"),monCtx.getUserName(),monCtx.getSessionSuffix(),cookieContext);
        }
		catch(ConfigException2 e)
		{
			//Ignore
		}
    }

}
