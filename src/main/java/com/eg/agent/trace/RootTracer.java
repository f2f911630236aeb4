/*
 * Provides the static hooks that instrumented application methods call on entry, on exit and when
 * they throw, and turns those calls into monitoring events for the request running on the current
 * thread. Nearly every hook first asks MethodEventProcessor.getRequestInfo() for the thread's
 * MonitorContext and gives up quietly when there is none or it is stopped. A begin hook builds a
 * property map describing the call (JDBC, SQL, HTTP, JMS, LDAP, threads, web services and so on)
 * and returns MethodEventProcessor.startEvent's answer. The matching end hook closes the event and
 * passes true when the result code is 191. Two thread locals gate POJO tracing and SQL statement
 * tracing, and the JDBC connection hooks close and reopen the SQL gate around their own work. Most
 * hooks catch Throwable and only log it, so a failure here does not change the host method's
 * outcome.
 */
package com.eg.agent.trace;

import com.eg.agent.trace.utils.AsyncWrappers;
import com.eg.agent.trace.utils.DataBaseInfoUtils;
import com.eg.agent.trace.utils.ExceptionReporter;
import com.eg.agent.trace.utils.OutputCapture;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.agent.wrapper.CallableWrapper;
import com.eg.agent.wrapper.RunnableWrapper;
import com.eg.btm.CommonUtils;
import com.eg.btm.JdbcUrlRegistry;
import com.eg.btm.Log;
import com.eg.btm.MethodEventProcessor;
import com.eg.btm.MethodInfo;
import com.eg.btm.MonitorContext;
import com.eg.btm.PatternRegistry;
import com.eg.btm.PropsManager;
import com.eg.btm.RumConfig;
import com.eg.btm.SwitchHolder;
import com.eg.btm.ToggleHolder;
import com.eg.jtm.discovery.DiscoveryConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPEndpoint;

/**
 * Holds only static hooks and the two shared thread locals; the private constructor below keeps it
 * from being instantiated.
 */
public class RootTracer {
	
    /**
     * Per-thread gate for POJO tracing: pojoMethodBegin proceeds only when this thread's holder is
     * present and getEnabled() is false. A missing holder or an enabled one suppresses POJO
     * events, and pojoMethodBegin clears the holder when it finds no request context.
     */
    public static ThreadLocal<ToggleHolder> pojoBlockLocal = new ThreadLocal<ToggleHolder>();
    /**
     * Per-thread gate for the SQL statement hooks (jtds*, iBatisMethodBegin): a holder with
     * enabled=false opens them and null closes them. setSQLThreadLocal opens the gate. The JDBC
     * connection and batch begin hooks null it so the SQL hooks stay shut while those calls run.
     * The gated hooks null it again when they find no context or their attempt throws.
     */
    public static ThreadLocal<SwitchHolder> sqlBlockLocal = new ThreadLocal<SwitchHolder>();
    
    private RootTracer() {
        // Prevent instantiation
    }

    /**
     * Records one argument value as a measure for the current request. The second parameter is
     * logged as the measure id and the third is passed on as the method name. Nothing is recorded
     * when there is no context or measuring is disabled for it. The overloads below differ only in
     * the value type, and primitives are autoboxed when added to the list.
     */
    public static final void measureMethodBegin(final Object value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                // A single-element list lets every overload share
                // TraceUtils.setMethodArgumentMeasure; the list holds exactly the one value
                // supplied.
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Object; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            // Any failure, including one inside TraceUtils, is logged at warn level and swallowed
            // so the instrumented method continues unaffected.
            Log.logger.warn("[RootTracer] [measureMethodBegin - Object] - {} ", e);
        }
    }

    /**
     * String variant; a null value is still added, so TraceUtils receives a list whose only
     * element is null.
     */
    public static final void measureMethodBegin(final String value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type String; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - String] - {} ", e);
        }
    }

    /**
     * boolean variant; the value is autoboxed, for example false is added as Boolean.FALSE.
     */
    public static final void measureMethodBegin(final boolean value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Boolean; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - boolean] - {} ", e);
        }
    }

    /**
     * byte variant; the value is autoboxed to Byte, for example -1 stays -1 and is not widened to
     * 255.
     */
    public static final void measureMethodBegin(final byte value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Byte; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - byte] - {} ", e);
        }
    }

    /**
     * byte[] variant; the whole array is added as one list element rather than one element per
     * byte, and the log line prints the array reference rather than its contents.
     */
    public static final void measureMethodBegin(final byte[] value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Byte Array; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }

        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - byte[]] - {} ", e);
        }
    }

    /**
     * char variant; the value is added as a Character, for example 'x', not as its int code.
     */
    public static final void measureMethodBegin(final char value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Char; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - char] - {} ", e);
        }

    }

    /**
     * int variant; for example 42 is added as Integer 42.
     */
    public static final void measureMethodBegin(final int value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Int; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);

            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - int] - {} ", e);
        }

    }

    /**
     * long variant; the value is autoboxed to Long with no narrowing.
     */
    public static final void measureMethodBegin(final long value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Long; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - long] - {} ", e);
        }
    }

    /**
     * short variant; the value is autoboxed to Short.
     */
    public static final void measureMethodBegin(final short value, final String methodName, final String mthdName) {

        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Short; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }

        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - short] - {} ", e);
        }
    }

    /**
     * double variant; the value is autoboxed to Double.
     */
    public static final void measureMethodBegin(final double value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Double; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - double] - {} ", e);
        }
    }

    /**
     * float variant; the value is autoboxed to Float, not widened to Double.
     */
    public static final void measureMethodBegin(final float value, final String methodName, final String mthdName) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }

            if (!reqInfo.isMeasureDisabled()) {
                final List args = new ArrayList();
                args.add(value);
                Log.logger.info("[IC_for_APM] Going to set value of type Float; [Measure id = {}] : Value = {}", methodName, value);
                TraceUtils.setMethodArgumentMeasure(args, methodName, mthdName, reqInfo);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [measureMethodBegin - float] - {} ", e);
        }
    }

    /**
     * Runs after the call that hands out the response writer. It registers the returned object as
     * the request's writer and forgets any output stream, so only writes through this exact writer
     * are captured later. A null result is ignored, which leaves the earlier registration in
     * place.
     */
    public static final void getOutEnd(Object obj1, Object obj2, String className, String methodName, String descriptor) {
        try {
            if (obj1 == null) {
                return;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                reqInfo.setWriter(obj1);
                reqInfo.setOutputStream(null);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][getOutEnd] - {} ", e);
        }
    }

    /**
     * Capture hook for the writer's write calls. Only the writer registered by getOutEnd or
     * getWriterMethodEnd counts, and only while the context's output block is off. The className
     * argument is the string handed to OutputCapture.capture.
     */
    public static final void jspWriterWriteEnd(Object obj1, String className, String methodName, String descriptor,
	    String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            // Identity comparison: a different writer instance is ignored even if it would compare
            // equal, which keeps output written to unrelated writers out of the capture.
            if (reqInfo.getWriter() != obj1) {
                return;
            }
            // Capture is suppressed while the output block reports enabled; this check is repeated
            // in every capture hook below.
            if (!reqInfo.getOutputBlock().getEnabled()) {
                OutputCapture.capture(reqInfo, className);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jspWriterWriteEnd] - {} ", e);
        }
    }

    /**
     * Same registration as getOutEnd: the returned writer becomes the tracked target and any
     * tracked output stream is cleared, so only one of the two is followed at a time.
     */
    public static final void getWriterMethodEnd(Object obj1, String className, String methodName, String descriptor) {
        try {
            if (obj1 == null) {
                return;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                reqInfo.setWriter(obj1);
                reqInfo.setOutputStream(null);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][getWriterMethodEnd] - {} ", e);
        }
    }

    /**
     * Handles single-character writes by collecting them and handing the collected text to capture
     * each time a '>' arrives. For example, the writes 'a', '<', 'b', '>' create the buffer "a",
     * append "<b>" and on the '>' capture "a<b>", then reset the buffer.
     */
    public static final void intWriterEnd(Object obj1, int value, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (reqInfo.getWriter() != obj1) {
                return;
            }
            if (!reqInfo.getOutputBlock().getEnabled()) {
                // The int is cast to char, keeping its low 16 bits; 62 becomes '>'.
                char chr1 = (char) value;
                // The first character only creates the buffer. Because the '>' test sits in the
                // else branch, a '>' that arrives while the buffer is null starts the buffer and
                // is not captured on its own.
                if (reqInfo.getCharBuffer() == null) {
                    reqInfo.setCharBuffer(String.valueOf(chr1));
                } else {
                    reqInfo.getCharBuffer().append(String.valueOf(chr1));
                    if (value == '>') {
                        OutputCapture.capture(reqInfo, reqInfo.getCharBuffer().toString());
                        // The buffer is reset to an empty string rather than null, so the next
                        // character takes the append branch and can trigger a capture.
                        reqInfo.setCharBuffer("");
                    }
                }
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][intWriterEnd] - {} ", e);
        }
    }

    /**
     * Captures text written through the tracked writer. data is used as a String when it is one;
     * otherwise it is cast to char[]. A null or any other type makes the cast or the String
     * constructor throw, and the outer catch logs it with nothing captured.
     */
    public static final void printWriterEnd(Object obj1, Object data, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (reqInfo.getWriter() != obj1) {
                return;
            }
            if (!reqInfo.getOutputBlock().getEnabled()) {
                String capString = null;
                if (data instanceof String) {
                    capString = data.toString();
                } else {
                    capString = new String((char[]) (char[]) data);
                }
                OutputCapture.capture(reqInfo, capString);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][printWriterEnd] - {} ", e);
        }
    }

    /**
     * Mirror of the writer registration for output streams: it tracks the returned stream and
     * clears the writer, so byte writes are captured only through this stream.
     */
    public static final void getOutputStreamMethodEnd(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            if (obj1 == null) {
                return;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                reqInfo.setOutputStream(obj1);
                reqInfo.setWriter(null);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][getOutputStreamMethodEnd] - {} ", e);
        }
    }

    /**
     * Captures byte writes made through the tracked output stream. The bytes are decoded with the
     * platform default charset through new String(byte[]).
     */
    public static final void outputStreamWriterEnd(Object obj1, Object data, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (reqInfo.getOutputStream() != obj1) {
                return;
            }

            if (!reqInfo.getOutputBlock().getEnabled()) {
                String capString = null;
                byte[] dataArr = null;
                // A failed cast or decode is handled locally: the context's parse status is set to
                // PARSE_ERROR and nothing is captured for this write.
                try {
                    dataArr = (byte[]) (byte[]) data;
                    capString = new String(dataArr);
                    OutputCapture.capture(reqInfo, capString);
                } catch (Exception e) {
                    Log.logger.warn("Exception occurred while converting byte[] to String, So assiging PARSE_ERROR ", e);
                    reqInfo.setParseStatus(OutputCapture.ParseStatus.PARSE_ERROR);
                    dataArr = null;
                }
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][outputStreamWriterEnd] - {} ", e);
        }
    }

    /**
     * Output-stream counterpart of jspWriterWriteEnd: it captures the className string when obj1
     * is the tracked stream and the output block is off.
     */
    public static final void outputStreamPrintMethodEnd(Object obj1, String className, String methodName,
	    String descriptor, String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (reqInfo.getOutputStream() != obj1) {
                return;
            }
            if (!reqInfo.getOutputBlock().getEnabled()) {
                OutputCapture.capture(reqInfo, className);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][outputStreamPrintMethodEnd] - {} ", e);
        }
    }

    /**
     * Marks the request as being inside a dispatcher call. It returns true only when a context
     * existed and the flag was set, and false when there is no context or on failure.
     */
    public static final boolean requestDispatcherMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return false;
            }
            reqInfo.setDispatcherActive(true);
            return true;
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][requestDispatcherMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Derives request details from TraceUtils only when no context exists yet. With an existing
     * context an empty map is returned, so a nested top component does not derive the details
     * again. TraceUtils may return null, and the caller checks for that.
     */
    private static HashMap getRequestMap(Object arg1, Object arg2, MonitorContext reqInfo) {
        HashMap identifier = new HashMap();
        if (reqInfo == null) {
            identifier = TraceUtils.getRequestDetails(arg1, arg2);
        }

        return identifier;
    }
    
    /**
     * Runs container-name discovery after an init call whenever discovery is enabled or no server
     * information is held yet. Once server info exists and discovery is off, the call is skipped.
     */
    public static final void initMethodEnd(Object arg1, Object arg2, String className, String methodName,
	    String descriptor) {
    	try {
    		if(DiscoveryConfig.getInstance().isDiscoveryEnabled() || !DiscoveryConfig.getInstance().hasServerInfo()) {
    			TraceUtils.discoverContainerName(arg1, arg2);
    		}
    	} catch(Throwable e) {
            Log.logger.warn("[RootTracer][initMethodEnd] - {} ", e);
        }
    }

    /**
     * Marks the first servlet for script injection. It returns false without marking when there is
     * no context or injection is off in RumConfig.
     */
    public static final boolean injectMethodBegin(Object arg1, String className, String methodName, String descriptor,
	    String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || !RumConfig.isInjectScript()) {
                return false;
            }
            TraceUtils.markFirstServlet(arg1, className, identifier);
            return true;
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][injectMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Completes auto-instrumentation for a call, but only when the caller reports it was traced. A
     * result code of 0 is passed to TraceUtils.autoInstrumentationEnd.
     */
    public static final void autoInstrumentValidator(Object arg1, Object arg2, String className, String methodName,
	    String descriptor, String identifier, boolean traced) {
        try {
            if (!traced) {
                return;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                TraceUtils.autoInstrumentationEnd(reqInfo, arg1, arg2, identifier, className, methodName, descriptor, 0);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][autoInstrumentValidator] - {} ", e);
        }
    }

    /**
     * Entry-point hook that can open the root event of a request. It does nothing when BTM is
     * disabled. Request details are derived only when no context exists yet, and servletUrl is
     * used as the event type. The three objects are passed to startEventWithContext in reverse
     * order (arg3, arg2, arg1).
     */
    public static final boolean topComponentMethodBegin(Object arg1, Object arg2, Object arg3, String className,
	    String methodName, String descriptor, String identifier, String servletUrl) {
        boolean status = false;
        try {
            if (!PropsManager.isBtmEnabled()) {
                return status;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            Map detailMap = getRequestMap(arg2, arg3, reqInfo);
            String match = null;
            // The "MATCH" entry is taken out of the map before the event starts, so it travels as
            // the separate match argument and is not kept among the event properties.
            if (detailMap != null && detailMap.containsKey("MATCH")) {
                match = (String) detailMap.remove("MATCH");
            }
            status = MethodEventProcessor.startEventWithContext(reqInfo, detailMap, servletUrl, className, methodName,
		    descriptor, CommonUtils.currentTimeMillis(), match, arg3, arg2, arg1);
            // Script injection marking happens only after a successful start with a non-empty
            // identifier. A null identifier throws here after status was set; the catch logs it
            // and the status already obtained is still returned.
            if (identifier.length() > 0 && status && RumConfig.isInjectScript()) {
                TraceUtils.markFirstServlet(arg3, className, identifier);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][topComponentMethodBegin] - {} ", e);
        }
        return status;
    }

    /**
     * Closes the root event opened by topComponentMethodBegin; a result of 191 is passed as true.
     * Auto-instrumentation end runs first, so it works against the context before the root event
     * is closed.
     */
    public static final void topComponentMethodEnd(Object arg1, Object arg2, Object arg3, String className,
	    String methodName, String descriptor, String identifier, int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            TraceUtils.autoInstrumentationEnd(reqInfo, arg1, arg3, identifier, className, methodName,
		    descriptor, result);
            MethodEventProcessor.rootEventEnded(reqInfo, result == 191, CommonUtils.currentTimeMillis(), arg3, arg2,
		    arg1);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][topComponentMethodEnd] - {} ", e);
        }
    }


    /**
     * Records the response status code and message, if given, on the current context. It returns
     * false on every path, so no event is started for it.
     */
    public static final boolean responseMethodBegin(Object arg1, int arg2, Object arg3, String className,
	    String methodName, String descriptor, String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                reqInfo.setResponseStatus(arg2);
                if (arg3 != null) {
                    reqInfo.setResponseMessage(arg3.toString());

                }
		Log.logger.debug(
			"[RootTracer - responseMethodBegin] - {} : {} Status Code : {} Status Message : {} : {} : {} : {} : {}",
			reqInfo.getGuid(), arg1, arg2, arg3, className, methodName, descriptor, identifier);

            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][responseMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts an event whose type is the identifier string, with no properties. It is skipped when
     * there is no context or the context is stopped.
     */
    public static final boolean renderMethodBegin(String className, String methodName, String descriptor,
	    String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, null, identifier, className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][renderMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts an EMAIL event. The server address is looked up only for methods other than "send"; a
     * failed lookup leaves it null, and "-" is then stored as endPoint. For example, send yields
     * {method=send, endPoint=-}.
     */
    public static final boolean mailMethodBegin(Object arg1, String className, String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            String endPoint = null;
            if (!methodName.equals("send")) {
                endPoint = TraceUtils.getEmailServerAddress(arg1);
            }
            if (endPoint == null) {
                endPoint = "-";
            }
            Map mailProps = new HashMap();
            mailProps.put("method", methodName);
            mailProps.put("endPoint", endPoint);
            return MethodEventProcessor.startEvent(reqInfo, mailProps, "EMAIL", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][mailMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a POJO trace only when this thread's POJO gate is open, that is, a holder is present
     * and not enabled. With no context the gate is cleared, so later calls on this thread return
     * false at the first check.
     */
    public static final boolean pojoMethodBegin(String className, String methodName, String descriptor) {
        try {
            ToggleHolder sBlock = pojoBlockLocal.get();
            if (sBlock == null || sBlock.getEnabled()) {
                return false;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                pojoBlockLocal.set(null);
                return false;
            }
            return reqInfo.startPojoTrace(className, methodName, descriptor, CommonUtils.currentTimeMillis(), null,
		    "POJO");
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][pojoMethodBegin] - {} ", e);
            return false;
        }
    }

    /**
     * Closes the event opened by pojoMethodBegin; a result of 191 is passed as true.
     */
    public static final void pojoMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.eventEnded(reqInfo, result == 191, CommonUtils.currentTimeMillis());
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][pojoMethodEnd] {} ", e);
        }
    }

    /**
     * Starts a THREAD_INIT-free, property-less event of type THREAD_JOIN around a join call when a
     * live context exists.
     */
    public static final boolean threadJoinMethodBegin(String className, String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }

            return MethodEventProcessor.startEvent(reqInfo, null, "THREAD_JOIN", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][threadJoinMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * A result of 191 closes the join event through eventEnded with true; any other result closes
     * it through pojoEventEnded with false.
     */
    public static final void threadJoinMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (result == 191) {
                MethodEventProcessor.eventEnded(reqInfo, true, CommonUtils.currentTimeMillis());
            } else {
                MethodEventProcessor.pojoEventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][threadJoinMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts a JDBC event for the connection call. It nulls the SQL gate first, so the SQL
     * statement hooks stay closed until jdbcConnectionMethodEnd reopens it.
     */
    public static final boolean jdbcConnectionMethodBegin(String className, String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            sqlBlockLocal.set(null);
            return MethodEventProcessor.startEvent(reqInfo, null, "JDBC", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcConnectionMethodBegin] - {} ", e);
        }
        return false;
    }
    
    /**
     * Installs a fresh holder with enabled=false, which opens the SQL gate for the statement hooks
     * on this thread.
     */
    private static void setSQLThreadLocal() {
	 SwitchHolder sBlock = new SwitchHolder();
         sBlock.setEnabled(false);
         sqlBlockLocal.set(sBlock);
    }
  
 
    /**
     * Closes the connection event. On a normal result it first records database details for the
     * returned connection obj1, then ends the event. On either path the SQL gate is reopened
     * afterwards, so statements on the new connection can be traced.
     */
    public static final void jdbcConnectionMethodEnd(Object obj1, String className, String methodName,
	    String descriptor, int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (result == 191) {
                MethodEventProcessor.eventEnded(reqInfo, true, CommonUtils.currentTimeMillis());
            } else {
        	updateDBDetails(obj1);
                MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
            }
            setSQLThreadLocal();
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcConnectionMethodEnd] - {} ", e);
        }
    }
    
    
    /**
     * Looks up the JDBC URL of the connection through reflection (getMetaData then getURL). When
     * the registry has no entry for that URL, it stores the database info derived from the
     * connection. A null obj1 returns at once and leaves the gate untouched. Otherwise the gate is
     * closed during the lookup and reopened afterwards, even after a failure, because the catch
     * falls through to setSQLThreadLocal.
     */
    private static void updateDBDetails(Object obj1){
    	if (obj1 == null) {
		return;
	}
	// Closing the gate here means any SQL hook reached while the metadata calls run finds it shut.
	sqlBlockLocal.set(null);
	try {
	    Method dbMethod = obj1.getClass().getMethod("getMetaData");
	    // setAccessible allows the reflective call when the driver's implementation class is not
	    // public, which would otherwise raise IllegalAccessException.
	    dbMethod.setAccessible(true);
	    Object metaData = dbMethod.invoke(obj1, TraceUtils.NO_ARGS);
	    if (metaData != null) {
		Method dbURL = metaData.getClass().getMethod("getURL");
		dbURL.setAccessible(true);
		// toString is called on the getURL result, so a null URL throws here and is handled by the
		// catch below, with nothing registered.
		String jdbcUrl = dbURL.invoke(metaData, TraceUtils.NO_ARGS).toString();
		// Database info is computed only for URLs the registry does not already hold, so the work
		// runs once per URL rather than on every connection.
		if (JdbcUrlRegistry.get(jdbcUrl) == null) {
		    JdbcUrlRegistry.put(jdbcUrl, DataBaseInfoUtils.getDbInfo(obj1));
		}
	    }
	} catch (Throwable e) {
	    Log.logger.warn("Could not find DB information due to the following error {} ", e);
	}
	setSQLThreadLocal();
    }
   
    /**
     * Shared LDAP event starter. The "method" property joins class and method with the "[*#*]"
     * separator, for example "a.B" and "search" give "a.B[*#*]search", and the endpoint is stored
     * as given.
     */
    private static final boolean ldapEventStarted(MonitorContext reqInfo, String endPoint, String className,
	    String methodName, String descriptor) {
        Map propMap = new HashMap();
        propMap.put("method", className + "[*#*]" + methodName);
        propMap.put("endPoint", endPoint);
        return MethodEventProcessor.startEvent(reqInfo, propMap, "LDAP", className, methodName, descriptor,
		CommonUtils.currentTimeMillis(), null);
    }

    /**
     * LDAP variant whose endpoint is the host name TraceUtils extracts from arg1.
     */
    public static final boolean ldapPointCutType1MethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }

            String endPoint = TraceUtils.getLdapHostName(arg1);
            return ldapEventStarted(reqInfo, endPoint, className, methodName, descriptor);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ldapPointCutType1MethodBegin] - {} ", e);
        }

        return false;

    }

    /**
     * LDAP variant whose endpoint is arg1's string form; a null arg1 throws on toString, which is
     * caught, and false is returned.
     */
    public static final boolean ldapPointCutType2MethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }

            String endPoint = arg1.toString();
            if (endPoint == null) {
                endPoint = "-";
            }
            return ldapEventStarted(reqInfo, endPoint, className, methodName, descriptor);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ldapPointCutType2MethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Returns the current time as a start marker when a live context exists, and -1 otherwise. The
     * end hook treats any non-positive marker as "do not record".
     */
    public static final long ehCachePointCutMethodBegin(String className, String methodName, String descriptor) {
	long startTime = -1L;
        try {

            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return startTime;
            }
            startTime = CommonUtils.currentTimeMillis();
          
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ehCachePointCutMethodBegin] - {} ", e);
        }
        return startTime;
    }

    /**
     * Adds the elapsed time of a cache call to the context's per-method execution totals; no event
     * is started or ended. For example, a start of 1000 and an end of 1250 add 250 under
     * methodName.
     */
    public static final void ehCachePointCutMethodEnd(String className, String methodName, String descriptor, long startTime, 
    	int result) {
    	
	// The check sits before the try, so a -1 from the begin hook, or a zero, returns without
	// touching the context.
	if(startTime <= 0L) {
	    return;
	}
	try {
	    MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
	    if (reqInfo == null) {
		return;
	    }
	    long methodExeTime = CommonUtils.currentTimeMillis() - startTime;
	    Log.logger.info(" className : {} methodName : {} methodExeTime : {} code : {} ",className,methodName,methodExeTime,result);
    	  
	    reqInfo.addMethodExecutionTime(methodName,methodExeTime);
	} catch (Throwable e) {
	    Log.logger.warn("[RootTracer][ehCachePointCutMethodEnd] - {} ", e);
	}
    }

    /**
     * LDAP variant whose endpoint is the URL TraceUtils reads from a naming enumeration object.
     */
    public static final boolean ldapPointCutType3MethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }

            String endPoint = TraceUtils.getLdapNamingEnumerationUrl(arg1);
            return ldapEventStarted(reqInfo, endPoint, className, methodName, descriptor);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ldapPointCutType3MethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * LDAP variant whose endpoint is the URL TraceUtils derives from an initial context object,
     * with the context passed along.
     */
    public static final boolean ldapPointCutType4MethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }

            String endPoint = TraceUtils.getInitialLdapContextUrl(arg1, reqInfo);
            return ldapEventStarted(reqInfo, endPoint, className, methodName, descriptor);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ldapPointCutType4MethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts an event typed by the configured identifier, with no properties, for user-defined
     * pointcuts.
     */
    public static final boolean customPointCutMethodBegin(String className, String methodName, String descriptor,
	    String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }

            return MethodEventProcessor.startEvent(reqInfo, null, identifier, className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][customPointCutMethodBegin] - {} ", e);
        }
        return false;
    }
  
    /**
     * Starts a property-less WAITFOR event when a live context exists.
     */
    public static final boolean waitForPointCutMethodBegin(String className, String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, null, "WAITFOR", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][waitForPointCutMethodBegin] - {} ", e);
        }
        return false;
    }
    
    
    /**
     * Starts a RUNTIME event for a ProcessBuilder launch, with the command in the COMMAND
     * property. It returns false when the current event belongs to java/lang/Runtime (internal
     * name form), so a launch made inside an already-traced Runtime call is not recorded twice. A
     * null current method throws; the catch logs it and false is returned.
     */
    public static final boolean processBuilderPointCutMethodBegin(final ProcessBuilder pb, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            if (reqInfo.getCurrentMethod().getClassName().equals("java/lang/Runtime")) {
                return false;
            }
            // Each command element is followed by two spaces: ["ls", "-l"] gives "ls  -l  ". A
            // null command list leaves COMMAND empty.
            StringBuffer command = new StringBuffer();
            List cmdList = pb.command();
            if (cmdList != null) {
                for (int i = 0; i < cmdList.size(); i++) {
                    command.append((String) cmdList.get(i)).append("  ");
                }
            }
            Map map = new HashMap();
            map.put("COMMAND", command.toString());
            return MethodEventProcessor.startEvent(reqInfo, map, "RUNTIME", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][processBuilderPointCutMethodBegin] - {} ", e);
        }
        return false;
    }
   

    /**
     * Starts a RUNTIME event for a command-array exec. Each element is followed by one space, so
     * ["ls", "-l"] gives "ls -l "; a null array yields an empty COMMAND.
     */
    public static final boolean runtimePointCutMethodBegin(String[] cmdArray, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            StringBuffer command = new StringBuffer();
            if (cmdArray != null) {
                for (int i = 0; i < cmdArray.length; i++) {
                    command.append(cmdArray[i]);
                    command.append(" ");
                }
            }
            Map map = new HashMap();
            map.put("COMMAND", command.toString());
            return MethodEventProcessor.startEvent(reqInfo, map, "RUNTIME", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][runtimePointCutMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Entry hook for the Mule message path. It is gated only by BTM being enabled, so it may pass
     * a null context to startEventWithContext. It gets request details from arg2, refuses when
     * they are null, and moves any "MATCH" entry into the match argument.
     */
    public static final boolean mulePointCutMethodBegin(Object arg1, Object arg2, String className, String methodName,
	    String descriptor) {
        try {
            if (!PropsManager.isBtmEnabled()) {
                return false;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();

            HashMap detailMap = TraceUtils.getMuleRequestDetails(arg2);
            if (detailMap == null) {
                return false;
            }
            String match = null;
            if (detailMap.containsKey("MATCH")) {
                match = (String) detailMap.remove("MATCH");
            }

            return MethodEventProcessor.startEventWithContext(reqInfo, detailMap, "MULE", className, methodName,
		    descriptor, CommonUtils.currentTimeMillis(), match, null, null, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][mulePointCutMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Closes the root event started by mulePointCutMethodBegin; a result of 191 is passed as true.
     */
    public static final void mulePointCutMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.rootEventEnded(reqInfo, result == 191, CommonUtils.currentTimeMillis(), null, null,
		    null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][mulePointCutMethodEnd] - {} ", e);
        }
    }

    public static final boolean rmiPointCutMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            boolean isStreamCall = arg1 instanceof StreamRemoteCall;

            Map map = new HashMap();
            if (isStreamCall) {
                TCPEndpoint endPoint = (TCPEndpoint) ((StreamRemoteCall) arg1).getConnection().getChannel()
		    .getEndpoint();
                if (endPoint != null) {
                    map = new HashMap();
                    map.put("host", endPoint.toString());
                    map.put("protocol", "jrmp://");
                }
            }
            return MethodEventProcessor.startEvent(reqInfo, map, "RMI", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][rmiPointCutMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts an EJB event with no properties for the common EJB exit point.
     */
    public static final boolean ejbExitCommonPointCutBegin(String className, String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, null, "EJB", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ejbExitCommonPointCutBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Container-specific EJB exit: the details come from TraceUtils and the event type is
     * EJB_HIDE.
     */
    public static final boolean ejbExitWebspherePointCutBegin(Object arg1, Object arg2, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, TraceUtils.getWebsphereEjbDetails(arg1, arg2, reqInfo),
		    "EJB_HIDE", className, methodName, descriptor, CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ejbExitWebspherePointCutBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Container-specific EJB exit that starts an event only when TraceUtils returns a non-empty
     * detail map; a null or empty map returns false.
     */
    public static final boolean ejbExitWeblogicPointCutBegin(Object arg1, Object arg2, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            HashMap detailMap = TraceUtils.getWeblogicEjbDetails(arg1, arg2, reqInfo);
            if (detailMap == null || detailMap.size() == 0) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, detailMap, "EJB_HIDE", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ejbExitWeblogicPointCutBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Container-specific EJB exit with three call arguments; the details are passed to startEvent
     * even when TraceUtils returns null.
     */
    public static final boolean ejbExitJbossPointCutBegin(Object arg1, Object arg2, Object arg3, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, TraceUtils.getJbossEjbDetails(arg1, arg2, arg3, reqInfo),
		    "EJB_HIDE", className, methodName, descriptor, CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][ejbExitJbossPointCutBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a JDBC event for prepareCall or prepareStatement. updateDBDetails runs first,
     * registering the database behind obj1 and, for a non-null obj1, reopening the SQL gate when
     * it finishes.
     */
    public static final boolean jdbcPrepareCallPreparedStatmentMethodBegin(Object obj1, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            updateDBDetails(obj1);
            return MethodEventProcessor.startEvent(reqInfo, null, "JDBC", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcPrepareCallPreparedStatmentMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Closes the prepare event through eventEndedWithBlock, handing over the returned statement
     * and class name; 191 selects the error flag true.
     */
    public static final void jdbcPrepareCallPreparedStatmentMethodEnd(Object obj1, String className, String methodName,
	    String descriptor, String identifier, int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (result == 191) {
                MethodEventProcessor.eventEndedWithBlock(reqInfo, true, CommonUtils.currentTimeMillis(), obj1,
		    className);
            } else {
                MethodEventProcessor.eventEndedWithBlock(reqInfo, false, CommonUtils.currentTimeMillis(), obj1,
		    className);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcPrepareCallPreparedStatmentMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts a JDBC event for commit, close or rollback. Database details are refreshed for every
     * method except close, and a null methodName also skips the refresh.
     */
    public static final boolean jdbcCommitCloseRollbackMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            if (methodName != null && !methodName.equals("close")) {
                updateDBDetails(obj1);
            }
            return MethodEventProcessor.startEvent(reqInfo, null, "JDBC", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcCommitCloseRollbackMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Records obj1 as closed on any existing context before the stopped check, so the close is
     * noted even when no event will be started.
     */
    public static final boolean jdbcCloseMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return false;
            } else {
                reqInfo.recordClose(arg1);
            }
            if (reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, null, "JDBC", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcCloseMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a JDBC event for executeBatch and closes the SQL gate, so individual statement hooks
     * stay closed until jdbcExecuteBatchMethodEnd reopens it.
     */
    public static final boolean jdbcExecuteBatchMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            sqlBlockLocal.set(null);
            return MethodEventProcessor.startEvent(reqInfo, null, "JDBC", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcExecuteBatchMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a plain JDBC event for a statement method; obj1 is not used to enrich it.
     */
    public static final boolean jdbcStatmentMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, null, "JDBC", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcStatmentMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Runs only while this thread's SQL gate is open. It builds an SQL event whose sqlStmt is
     * arg2, whose jdbcUrl is read from the statement, and whose sqlError is "-". When startEvent
     * is reached its result is returned and the gate is left open. The gate is closed only when no
     * context exists or building the event throws.
     */
    public static final boolean jtdsStatmentMethodBegin(Object obj1, String arg2, String className, String methodName,
	    String descriptor) {
	SwitchHolder sBlock = sqlBlockLocal.get();
        if (sBlock != null && !sBlock.getEnabled()) {
            try {
                MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
                if (reqInfo != null) {
                    String jdbcUrl = getJdbcUrl(obj1);
                    Map sqlMap = new HashMap();
                    sqlMap.put("sqlStmt", arg2);
                    sqlMap.put("jdbcUrl", jdbcUrl);
                    sqlMap.put("sqlError", "-");
                    return MethodEventProcessor.startEvent(reqInfo, sqlMap, "SQL", className, methodName, descriptor,
			    CommonUtils.currentTimeMillis(), null);
                }
            } catch (Throwable e) {
                Log.logger.warn("[RootTracer][jtdsStatmentMethodBegin] - {} ", e);
            }
            sqlBlockLocal.set(null);
        }
        return false;
    }

    /**
     * Finds the JDBC URL through reflection: getConnection on the statement, then getMetaData,
     * then getURL. It returns "-" when metadata is null or any step throws an Exception. An unseen
     * URL also triggers updateDBDetails on the connection, which reopens the SQL gate afterwards.
     */
    private static final String getJdbcUrl(Object arg1) {
        String jdbcUrl = "-";
        try {
            Method connn = arg1.getClass().getMethod("getConnection");
            connn.setAccessible(true);
            Object connObj = connn.invoke(arg1, TraceUtils.NO_ARGS);
            Method dbMethod = connObj.getClass().getMethod("getMetaData");
            dbMethod.setAccessible(true);
            Object metaData = dbMethod.invoke(connObj, TraceUtils.NO_ARGS);
            if (metaData != null) {
                Method dbURL = metaData.getClass().getMethod("getURL");
                dbURL.setAccessible(true);
                jdbcUrl = dbURL.invoke(metaData, TraceUtils.NO_ARGS).toString();
                if (!JdbcUrlRegistry.contains(jdbcUrl)) {
                    updateDBDetails(connObj);
                }
            }
        } catch (Exception e) {
            Log.logger.warn("Exception occured while getting JDBC URL from statment Object {}", e.getMessage());
            Log.logger.error("{}",e);
        }
        return jdbcUrl;
    }

    /**
     * Closes the statement event with the error flag false whatever the result code.
     */
    public static final void jtdsStatmentMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jtdsStatmentMethodEnd] - {} ", e);
        }
    }
    
    /**
     * Closes the executeBatch event with the error flag false, then reopens the SQL gate closed by
     * the begin hook.
     */
    public static final void jdbcExecuteBatchMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
            setSQLThreadLocal();
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jdbcExecuteBatchMethodEnd] - {} ", e);
        }
    }

    /**
     * Overload with the statement object: closes through sqlEventEnded with the flag true and
     * passes obj1 on.
     */
    public static final void jtdsStatmentMethodEnd(Object obj1, String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.sqlEventEnded(reqInfo, true, CommonUtils.currentTimeMillis(), obj1);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jtdsStatmentMethodEnd] - {} ", e);
        }
    }

    /**
     * Gated like jtdsStatmentMethodBegin, but the SQL text is the one cached on the context for
     * this statement. A cached value of "-" returns false and leaves the gate open; a null value
     * throws, which closes the gate through the catch path.
     */
    public static final boolean jtdsCallableOrPreparedStatmentMethodBegin(Object obj1, String className,
	    String methodName, String descriptor) {
	SwitchHolder sBlock = sqlBlockLocal.get();
        if (sBlock != null && !sBlock.getEnabled()) {
            try {
                MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
                if (reqInfo != null) {
                    String sqlStmt = reqInfo.getCachedSql(obj1);
                    if (sqlStmt.equals("-")) {
                        return false;
                    } else {
                        String jdbcUrl = getJdbcUrl(obj1);
                        Map sqlMap = new HashMap();
                        sqlMap.put("sqlStmt", sqlStmt);
                        sqlMap.put("jdbcUrl", jdbcUrl);
                        sqlMap.put("sqlError", "-");
                        return MethodEventProcessor.startEvent(reqInfo, sqlMap, "SQL", className, methodName,
			        descriptor, CommonUtils.currentTimeMillis(), null);
                    }
                }
            } catch (Throwable e) {
                Log.logger.warn("[RootTracer][jtdsCallableOrPreparedStatmentMethodBegin] - {} ", e);
            }
            sqlBlockLocal.set(null);
        }
        return false;
    }

    /**
     * Closes the callable or prepared statement event with the error flag false whatever the
     * result code.
     */
    public static final void jtdsCallableOrPreparedStatmentMethodEnd(String className, String methodName,
	    String descriptor, int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jtdsCallableOrPreparedStatmentMethodEnd] - {} ", e);
        }
    }

    /**
     * Overload with the statement object: closes through sqlEventEnded with the flag true and
     * passes obj1 on.
     */
    public static final void jtdsCallableOrPreparedStatmentMethodEnd(Object obj1, String className, String methodName,
	    String descriptor, int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.sqlEventEnded(reqInfo, true, CommonUtils.currentTimeMillis(), obj1);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][jtdsCallableOrPreparedStatmentMethodEnd] - {} ", e);
        }

    }

    /**
     * Starts a MONGODB event. The host and port come from the context's cache for arg1, or else
     * from TraceUtils. Without a host/port or a detail map, no event is started.
     */
    public static final boolean mongoDBPointCutMethodBegin(Object arg1, Object arg2, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            String[] ipport = reqInfo.getCachedDetails(arg1);
            if (ipport == null) {
                ipport = TraceUtils.getMongoHostPort(arg1, reqInfo);
            }
            if (ipport == null) {
                return false;
            }
            Map detailMap = TraceUtils.getMongoDbDetails(arg1, arg2, ipport, methodName);
            if (detailMap == null) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, detailMap, "MONGODB", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][mongoDBPointCutMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Variant for calls without a second argument; it delegates with a null arg2 and the
     * delegate's own error handling applies.
     */
    public static final boolean mongoDBPointCutDropMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            return mongoDBPointCutMethodBegin(arg1, null, className, methodName, descriptor);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][mongoDBPointCutDropMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Only reports whether a request context exists; there is no try block here.
     */
    public static final boolean redisSendCommandMethodBegin() {
        if (MethodEventProcessor.getRequestInfo() == null) {
            return false;
        }
        return true;
    }

    /**
     * Runs after a Redis command is sent. It resolves the host and port, from the cache or else
     * TraceUtils, and records the command text arg2.toString() on the context. No event is started
     * here; redisReadCommandMethodBegin later uses the map cached on the context.
     */
    public static final void redisSendCommandMethodEnd(Object arg1, Object arg2) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            String[] ipport = reqInfo.getCachedDetails(arg1);
            if (ipport == null) {
                ipport = TraceUtils.getRedisHostPort(arg1, reqInfo);
            }
            if (ipport == null) {
                return;
            }
            TraceUtils.updateRedisDetails(arg1, ipport, arg2.toString(), reqInfo);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][redisSendCommandMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts a REDIS event from the detail map cached on the context. For "getAll" the
     * getCachedMap(true) variant is used; a null map returns false.
     */
    public static final boolean redisReadCommandMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return false;
            }
            Map detailMap = null;
            if (methodName.equals("getAll")) {
                detailMap = reqInfo.getCachedMap(true);
            } else {
                detailMap = reqInfo.getCachedMap();
            }
            if (detailMap == null) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, detailMap, "REDIS", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][redisReadCommandMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a WEBSERVICE event whose properties come from the SOAP call information TraceUtils
     * extracts from the two arguments.
     */
    public static final boolean soapWebServiceMethodBegin(Object arg1, Object arg2, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, TraceUtils.getSoapCallInfo(arg1, arg2), "WEBSERVICE",
		    className, methodName, descriptor, CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][soapWebServiceMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a WEBSERVICE event for an outgoing CXF call, with properties taken from
     * TraceUtils.getCxfCallInfo.
     */
    public static final boolean apacheCxfExitWebServiceMethodBegin(Object arg1, Object arg2, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, TraceUtils.getCxfCallInfo(arg1, arg2), "WEBSERVICE",
		    className, methodName, descriptor, CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][apacheCxfExitWebServiceMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a property-less WEBSERVICE_ENTRY event for an incoming CXF call inside an existing
     * context.
     */
    public static final boolean apacheCxfEntryWebServiceMethodBegin(String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, null, "WEBSERVICE_ENTRY", className, methodName,
		    descriptor, CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][apacheCxfEntryWebServiceMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a WEBSERVICE event for an Axis call, with properties from TraceUtils.getAxisCallInfo.
     */
    public static final boolean axisWebServiceMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, TraceUtils.getAxisCallInfo(arg1), "WEBSERVICE", className,
		    methodName, descriptor, CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][axisWebServiceMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts a property-less HTTPErrorStream event; obj1 is not examined.
     */
    public static final boolean httpOtherMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, null, "HTTPErrorStream", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer][httpOtherMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts an event for a URL connection call. The type becomes HTTP when the properties contain
     * an "HTTP" key and HttpConn otherwise; a null property map returns false.
     */
    public static final boolean httpUrlConnMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            Map propMap = TraceUtils.getHttpCallInfo(obj1, reqInfo);
            if (propMap == null) {
                return false;
            }
            String eventType = "HttpConn";
            if (propMap.containsKey("HTTP")) {
                eventType = "HTTP";
            }
            return MethodEventProcessor.startEvent(reqInfo, propMap, eventType, className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [httpUrlConnMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Clears the context's HTTP state before closing the event; 191 selects the error flag true.
     */
    public static final void httpUrlConnMethodEnd(Object obj1, String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            reqInfo.clearHttpState();
            if (result == 191) {
                MethodEventProcessor.eventEnded(reqInfo, true, CommonUtils.currentTimeMillis());
            } else {
                MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [httpUrlConnMethodEnd] - {} ", e);
        }
    }

    /**
     * Collects the HTTP response details from obj1 into the context before the event is closed, so
     * they are available when it ends.
     */
    public static final void inputStreamEnd(Object obj1, String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            TraceUtils.collectHttpResponse(obj1, reqInfo);
            if (result == 191) {
                MethodEventProcessor.eventEnded(reqInfo, true, CommonUtils.currentTimeMillis());
            } else {
                MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [inputStreamEnd] - {} ", e);
        }
    }

    /**
     * Starts an HTTPStream event only when obj1 is an HTTP URL connection, as TraceUtils decides.
     * NODE_ORDER and EXTURL are attached only when the context has a node order and an external
     * URL recorded for it; otherwise the properties are null.
     */
    public static final boolean httpStreamMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            if (!TraceUtils.isHttpUrlConnection(obj1)) {
                return false;
            } else {
                String eventType = "HTTPStream";
                String nxo = reqInfo.getNodeOrder();
                Map propMap = null;
                if (nxo != null) {
                    String extUrl = reqInfo.getExternalUrl(nxo);
                    if (extUrl != null) {
                        propMap = new HashMap();
                        propMap.put("NODE_ORDER", nxo);
                        propMap.put("EXTURL", extUrl);
                    }
                }
                return MethodEventProcessor.startEvent(reqInfo, propMap, eventType, className, methodName, descriptor,
			CommonUtils.currentTimeMillis(), null);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [httpStreamMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts an HTTP event whose properties come from the request pair; a null property map
     * returns false.
     */
    public static final boolean apacheHttpRequestMethodBegin(Object arg1, Object arg2, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            Map urlM = TraceUtils.getApacheHttpCallInfo(arg1, arg2, reqInfo);
            if (urlM == null) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, urlM, "HTTP", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [apacheHttpRequestMethodBegin] - {} ", e);
        }
        return false;

    }

    /**
     * URI-only variant: passes null as the first argument to the same TraceUtils lookup used by
     * apacheHttpRequestMethodBegin.
     */
    public static final boolean apacheHttpUriMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            Map propMap = TraceUtils.getApacheHttpCallInfo(null, arg1, reqInfo);
            if (propMap == null) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, propMap, "HTTP", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [apacheHttpUriMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Starts an HTTP event for the commons HTTP client, using its own TraceUtils lookup.
     */
    public static final boolean apacheCommonHttpMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            Map propMap = TraceUtils.getApacheHttpCommonCallInfo(arg1, reqInfo);
            if (propMap == null) {
                return false;
            }
            return MethodEventProcessor.startEvent(reqInfo, propMap, "HTTP", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [apacheCommonHttpMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Collects the HTTP status only on a non-191 result, with flag false, before closing the
     * event.
     */
    public static final void apacheCommonHttpMethodEnd(Object arg1, String className, String methodName,
	    String descriptor, int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (result == 191) {
                MethodEventProcessor.eventEnded(reqInfo, true, CommonUtils.currentTimeMillis());
            } else {
                TraceUtils.collectHttpStatus(arg1, reqInfo, false);
                MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [apacheCommonHttpMethodEnd] - {} ", e);
        }
    }

    /**
     * Same as apacheCommonHttpMethodEnd but passes true to collectHttpStatus.
     */
    public static final void apacheHttpMethodEnd(Object arg1, String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (result == 191) {
                MethodEventProcessor.eventEnded(reqInfo, true, CommonUtils.currentTimeMillis());
            } else {
                TraceUtils.collectHttpStatus(arg1, reqInfo, true);
                MethodEventProcessor.eventEnded(reqInfo, false, CommonUtils.currentTimeMillis());
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [apacheHttpMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts a THREAD event when a Thread's run method begins. It is gated by BTM being enabled
     * and arg1 being a Thread; a missing context is passed to startEvent as null.
     */
    public static final boolean threadRunMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            if (!PropsManager.isBtmEnabled()) {
                return false;
            } else if (!(arg1 instanceof java.lang.Thread)) {
                return false;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            return MethodEventProcessor.startEvent(reqInfo, null, "THREAD", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);

        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [threadRunMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Closes the THREAD event through rootEventEnded; a result of 191 is passed as true.
     */
    public static final void threadRunMethodEnd(Object arg1, String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();

            MethodEventProcessor.rootEventEnded(reqInfo, result == 191, CommonUtils.currentTimeMillis(), null,
		    null, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [threadRunMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts a THREAD_INIT event in the parent thread when it starts a Thread, unless
     * AsyncWrappers reports the thread is already wrapped for this request.
     */
    public static final boolean threadStartMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped() || reqInfo.isRunnableSkipped()) { // an executor starting its worker
                return false;
            } else if (!(arg1 instanceof java.lang.Thread)) {
                return false;
            }
            Thread t = (Thread) arg1;
            String sourceName = t.getClass().getName();
            String sourceMethod = t.getName();
            long threadId = t.getId();
            String guid = reqInfo.getGuid();
            if (AsyncWrappers.isAlreadyWrapped(t, sourceName, sourceMethod, threadId, guid)) {
                return false;
            }
            // The thread details built by AsyncWrappers are appended to the descriptor, so the
            // event identifies the thread being started by its name and id within this request.
            String source = AsyncWrappers.buildThreadDetails(reqInfo, guid, sourceMethod, threadId);
            long startTime = CommonUtils.currentTimeMillis();
            return MethodEventProcessor.startEvent(reqInfo, null, "THREAD_INIT", className, methodName,
		    descriptor + source, startTime, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [threadStartMethodBegin] - {} ", e);
        }

        return false;
    }

    /**
     * Starts a tracked THREAD event when a Runnable or Callable begins running. The task object is
     * passed to startTrackedEvent so it can be matched to its parent request; the context may be
     * null here.
     */
    public static final boolean runnableOrCallableMethodBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        if (!PropsManager.isBtmEnabled()) {
            return false;
        }
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            Log.logger.debug(
		    "Executor - Runnable/Callable : Class & Method Names are {} & {} for the Req.Id {} ",
		    className, methodName, reqInfo);
            return MethodEventProcessor.startTrackedEvent(reqInfo, arg1, "THREAD", className, methodName,
		    descriptor, CommonUtils.currentTimeMillis());
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [runnableOrCallableMethodBegin] - {} ", e);
        }
        return false;
    }
   

    /**
     * Closes a root event for asynchronous work; a result of 191 is passed as true.
     */
    public static final void asyncMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.rootEventEnded(reqInfo, result == 191, CommonUtils.currentTimeMillis(), null,
		    null, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [asyncMethodEnd] - {} ", e);
        }
    }

    /**
     * Closes the current event for an advice-style pointcut; a result of 191 is passed as true.
     */
    public static final void adviceEnd(String className, String methodName, String descriptor,
	    int result) {
        try {

            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.eventEnded(reqInfo, result == 191, CommonUtils.currentTimeMillis());
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [adviceEnd] - {} ", e);
        }
    }
  

    /**
     * Replaces a task submitted to an executor with the wrapper from AsyncWrappers, so the task
     * can be tied to this request. The original task is returned when there is no context, it is
     * stopped, runnables are skipped, or wrapping throws, so the executor still receives a task.
     */
    public static final Runnable executorMethodBeginForRunnable(Runnable arg1, String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped() || reqInfo.isRunnableSkipped()) {
                return arg1;
            }
            Log.logger.trace(
		"Wrapping begins for the Runnable Object: {} for the Request GUID {}",
		arg1.getClass().getName(), reqInfo.getGuid());
            Runnable wtarget = AsyncWrappers.wrapRunnable(reqInfo, arg1, identifier);
            Log.logger.trace(
		"Wrapping done for the Runnable Object: {} for the Request GUID {}",
		arg1.getClass().getName(), reqInfo.getGuid());
            return wtarget;
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [executorMethodBeginForRunnable] - {} ", e);
        }

        return arg1;
    }

    /**
     * Callable counterpart of the wrapping hook. Unlike the Runnable version it does not consult
     * isRunnableSkipped. The original is returned on any failure.
     */
    public static final Callable<?> executorMethodBeginForCallable(Callable<?> arg1, String identifier) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return arg1;
            }
            Log.logger.trace(
		"Wrapping begins for the Callable Object: {} for the Request GUID {}",
		arg1.getClass().getName(), reqInfo.getGuid());
            Callable wtarget = AsyncWrappers.wrapCallable(reqInfo, arg1, identifier);
            Log.logger.trace(
		"Wrapping done for the Callable Object: {} for the Request GUID {}",
		arg1.getClass().getName(), reqInfo.getGuid());
            return wtarget;
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [executorMethodBeginForCallable] - {} ", e);
        }

        return arg1;
    }


    /**
     * Starts a THREAD_INIT event when an executor processes a task that is already a
     * RunnableWrapper. The descriptor is the identifier followed by the wrapper's source name. The
     * context is read outside the try, so a failure there is not caught here.
     */
    public static final boolean executorMethodBeginForRunnable(Runnable arg1, String className, String methodName,
	    String identifier) {
        MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
        if (reqInfo == null || reqInfo.isStopped()) {
            return false;
        }
        try {
            boolean iwtarget = arg1 instanceof RunnableWrapper;
	    Log.logger.trace(
			"Java Executor processing object: {} using the method {} for the GUID {}. isWrapper? {}",
			arg1.getClass().getName(), methodName, reqInfo.getGuid(), iwtarget);
            
            if (!iwtarget) {
                return false;
            }
            String sourceName = ((RunnableWrapper) arg1).getSourceName();
            long startTime = CommonUtils.currentTimeMillis();
            return MethodEventProcessor.startEvent(reqInfo, null, "THREAD_INIT", className, methodName,
		    identifier + sourceName, startTime, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [executorMethodBeginForRunnable] - {} ", e);
        }
        return false;
    }

    /**
     * Callable counterpart: only a CallableWrapper starts a THREAD_INIT event, and its descriptor
     * is the identifier plus source name.
     */
    public static final boolean executorMethodBeginForCallable(Callable<?> arg1, String className, String methodName,
	    String identifier) {
        MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
        if (reqInfo == null || reqInfo.isStopped()) {
            return false;
        }

        try {
            boolean iwtarget = arg1 instanceof CallableWrapper;

	    Log.logger.trace(
			"Java Executor processing object: {} using the method {} for the GUID {}. isWrapper? {}",
			arg1.getClass().getName(), methodName, reqInfo.getGuid(), iwtarget);

            if (!iwtarget) {
                return false;
            }
            String sourceName = ((CallableWrapper) arg1).getSourceName();
            long startTime = CommonUtils.currentTimeMillis();
    
            return MethodEventProcessor.startEvent(reqInfo, null, "THREAD_INIT", className, methodName,
		    identifier + sourceName, startTime, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [executorMethodBeginForCallable] - {} ", e);
        }
        return false;
    }

    /**
     * Marks the context's async processing as complete. It returns false on every path, so no
     * event is started.
     */
    public static final boolean asyncContextCompleteBegin(String className, String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                reqInfo.setAsyncComplete(true);
                Log.logger.trace(
		"Servlet 3.x - AsyncContext.{}. GUID: {} className: {} ", methodName, reqInfo.getGuid(),
		className);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [asyncContextCompleteBegin] - {} ", e);
        }
        return false;
    }


    /**
     * Starts a THREAD_INIT event for an async dispatch, appending the async string from
     * AsyncWrappers to the descriptor. Failures return false without logging.
     */
    public static final boolean asyncContextDispatchBegin(Object arg1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            String identifier = AsyncWrappers.getAsyncString(reqInfo, arg1);
            long startTime = CommonUtils.currentTimeMillis();

	    Log.logger.trace(
			"Servlet 3.x - AsyncContext.{}. GUID: {}  asyncString: {} className: {} ",
			methodName, reqInfo.getGuid(), identifier, className);
            return MethodEventProcessor.startEvent(reqInfo, null, "THREAD_INIT", className, methodName,
		    descriptor + identifier, startTime, null);
        } catch (Throwable e) {
            return false;
        }
    }

     /**
      * Starts a JMS event for a queue or topic put or get. It reads the destination name and its
      * queue manager name through reflection, using classes loaded from obj1's class loader. Any
      * reflection failure returns false with no event.
      */
     public static final boolean ibmMQMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
    	try {
    		MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
    		if (reqInfo == null || reqInfo.isStopped()) {
				return false;
		}
		String provider = "IBM WebSphere MQ", qmName = "-", mqQueue = "-";
		Map props = new HashMap();
		ClassLoader loader = obj1.getClass().getClassLoader();
		Object[] emptyArrayObj = new Object[0];
		Object obj = null;
		try {
			Class qClass = loader.loadClass("com.ibm.mq.MQDestination");
			Method q = qClass.getMethod("getName");
			q.setAccessible(true);
			obj = q.invoke(obj1, emptyArrayObj);
			if (obj != null) {
			    mqQueue = obj.toString().trim();
			}
			Method qManager = qClass.getMethod("getConnectionReference");
			qManager.setAccessible(true);
			obj = qManager.invoke(obj1, emptyArrayObj);
			q = loader.loadClass("com.ibm.mq.MQQueueManager").getMethod("getName");
			q.setAccessible(true);
			obj = q.invoke(obj, emptyArrayObj);
			Class<?> class1 = obj1.getClass();
			boolean isQueue = class1.isAssignableFrom(loader.loadClass("com.ibm.mq.MQQueue"));
			boolean isTopic = class1.isAssignableFrom(loader.loadClass("com.ibm.mq.MQTopic"));
			// JMS-QUEUE becomes "manager/destination", for example "QM1/ORDERS", only when one of
			// the two class checks holds; otherwise it stays "-".
			if (isQueue) {
			    qmName = obj + "/" + mqQueue;
			} else if (isTopic) {
			    qmName = obj + "/" + mqQueue;
			}
			props.put("JMS-QUEUE", qmName);
			String producer = "PRODUCER";
			// Only the "get" method is classed as CONSUMER; every other method is recorded as
			// PRODUCER.
			if (methodName.equals("get")) {
			    producer = "CONSUMER";
			}
			props.put("TYPE", producer);
			props.put("JMS-PROVIDER", provider);
			// TFT_KEY joins provider, queue and type with "::", for example provider +
			// "::QM1/ORDERS::PRODUCER".
			props.put("TFT_KEY", provider + "::" + qmName + "::" + producer);
		} catch (Exception e) {
			return false;
		}
		return MethodEventProcessor.startEvent(reqInfo, props, "JMS", className, methodName, descriptor,
			CommonUtils.currentTimeMillis(), null);
    	} catch(Throwable th) {
    		Log.logger.warn("[RootTracer] [ibmMQMethodBegin] - {} ", th);
    	}
	return false;

    }

   
    public static final boolean ibmMQDistributionMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
    	try {
			MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
			if (reqInfo == null || reqInfo.isStopped()) {
				return false;
			}
			String provider = "IBM WebSphere MQ";
			Map props = new HashMap();
			ClassLoader loader = obj1.getClass().getClassLoader();
			Object[] emptyArrayObj = new Object[0];
			Object obj = null;
			try {
			    String topic = "*";
			    Method q = loader.loadClass("com.ibm.mq.MQDestination").getMethod("getConnectionReference");
			    q.setAccessible(true);
			    obj = q.invoke(obj1, emptyArrayObj);
			    q = loader.loadClass("com.ibm.mq.MQQueueManager").getMethod("getName");
			    q.setAccessible(true);
			    obj = q.invoke(obj, emptyArrayObj);
			    obj = obj + "/" + topic;
			    String producer = "PRODUCER";
			    props.put("JMS-QUEUE", obj);
			    props.put("TYPE", producer);
			    props.put("JMS-PROVIDER", provider);
			    props.put("TFT_KEY", provider + "::" + obj + "::" + producer);
			} catch (Exception e) {
			    return false;
			}
			return MethodEventProcessor.startEvent(reqInfo, props, "JMS", className, methodName, descriptor, CommonUtils.currentTimeMillis(), null);
    	 } catch(Throwable th) {
         	Log.logger.warn("[RootTracer] [ibmMQDistributionMethodBegin] - {} ", th);
         }
		return false;

    }

    /**
     * Reports whether a request context exists, so callers can skip JMS work outside a request.
     */
    public static boolean jmsMethodBegin() {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return false;
            }
            return true;
        } catch(Throwable e) {
            Log.logger.warn("[RootTracer] [jmsMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * After a connection is created, stores the provider name derived from arg2 against obj1.
     * Failed calls (191) and null arguments are skipped.
     */
    public static final void jmsConnectionMethodEnd(Object obj1, Object arg2, String className, String methodName,
	    String descriptor, int result) {
        try {
            if (result == 191 || arg2 == null || obj1 == null) {
                return;
            }
            String provider = TraceUtils.getJmsProviderName(arg2);
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            reqInfo.setJmsProviderName(obj1, provider);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsConnectionMethodEnd] - {} ", e);
        }
    }

    /**
     * After a producer is created, stores destination details for obj1. With a destination, the
     * full details are resolved (flag true). Otherwise only the destination name is stored in a
     * one-element array, which jms2ProducerMethodBegin later expands.
     */
    public static final void jmsCreateProducerMethodEnd(Object obj1, Object arg2, Object arg3, String className,
	    String methodName, String descriptor, int result) {
        try {
            if (result == 191 || arg2 == null || obj1 == null) {
                return;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null && arg3 != null) {
                reqInfo.setJmsDestination(obj1, TraceUtils.getJmsDestinationDetails(obj1, arg3,
		    reqInfo.getJmsDestinationName(arg2), true));
            } else {
                String jmsObjectName = reqInfo.getJmsDestinationName(arg2);
                reqInfo.setJmsDestination(obj1, new String[] {
								jmsObjectName });
            }

        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsCreateProducerMethodEnd] - {} ", e);
        }
    }


    /**
     * Starts a JMS send event. No event is opened when the current event is already of type JMS.
     * The details come from the cache or TraceUtils; a one-element cached array is expanded
     * against arg2 first.
     */
    public static final boolean jms2ProducerMethodBegin(Object obj1, Object arg2, Object arg3, String className,
	    String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            if (reqInfo.getCurrentMethod().getType().equals("JMS")) {
                return false;
            }
            boolean gotDetails = false;
            String provider = "-";
            String producer = "-";
            String qmName = "-";
            try {
                String jmsDetails[] = reqInfo.getCachedJmsDetails(obj1);
                if (jmsDetails == null) {
                    jmsDetails = TraceUtils.getJmsProducerDetails(obj1, arg3, reqInfo);
                }
                if (jmsDetails != null) {
                    if (jmsDetails.length == 1) {
                        jmsDetails = TraceUtils.getJmsDestinationDetails(obj1, arg2, jmsDetails[0], true);
                    }
                    // Array index 0 goes to JMS-QUEUE, index 1 to TYPE and index 2 to JMS-PROVIDER
                    // in the map below, whatever the local variable names suggest.
                    producer = jmsDetails[0];
                    qmName = jmsDetails[1];
                    provider = jmsDetails[2];
                    gotDetails = true;
                }
            } catch (Exception e) {
		Log.logger.error("EXCEPTION - [jms2ProducerMethodBegin] {} ",e);
            }
            if (!gotDetails) {
                return false;
            }
		// addJmsGuidProperty on the message returns the node order used to link this send with its
		// consumer. A null result means no event is started.
		String nxo = TraceUtils.addJmsGuidProperty(arg3, reqInfo, provider, producer, qmName);
		if (nxo == null) {
		    return false;
		}
		Map detailMap = new HashMap();
		detailMap.put("JMS-PROVIDER", provider);
		detailMap.put("JMS-QUEUE", producer);
		detailMap.put("TYPE", qmName);
		detailMap.put("TFT_KEY", provider + "::" + producer + "::" + qmName);
		detailMap.put("NODE_ORDER", nxo);
		return MethodEventProcessor.startEvent(reqInfo, detailMap, "JMS", className, methodName, descriptor,
			CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jms2ProducerMethodBegin] - {} ", e);
        }
       return false;

    }

    /**
     * Same as jms2ProducerMethodBegin except that the message is arg2 and the cached details are
     * used as they are, without expanding a one-element array.
     */
    public static final boolean jmsProducerMethodBegin(Object obj1, Object arg2, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            if (reqInfo.getCurrentMethod().getType().equals("JMS")) {
                return false;
            }
            boolean gotDetails = false;
            String provider = "-";
            String producer = "-";
            String qmName = "-";
            try {
                String jmsDetails[] = reqInfo.getCachedJmsDetails(obj1);
                if (jmsDetails == null) {
                    jmsDetails = TraceUtils.getJmsProducerDetails(obj1, arg2, reqInfo);
                }
                if (jmsDetails != null) {
                    producer = jmsDetails[0];
                    qmName = jmsDetails[1];
                    provider = jmsDetails[2];
                    gotDetails = true;
                }
            } catch (Exception e) {
		Log.logger.error("EXCEPTION - [jmsProducerMethodBegin] {} ",e);
            }
            if (!gotDetails) {
                return false;
            }
            String nxo = TraceUtils.addJmsGuidProperty(arg2, reqInfo, provider, producer, qmName);
            if (nxo == null) {
                return false;
            }
            Map detailMap = new HashMap();
            detailMap.put("JMS-PROVIDER", provider);
            detailMap.put("JMS-QUEUE", producer);
            detailMap.put("TYPE", qmName);
            detailMap.put("TFT_KEY", provider + "::" + producer + "::" + qmName);
            detailMap.put("NODE_ORDER", nxo);
            return MethodEventProcessor.startEvent(reqInfo, detailMap, "JMS", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsProducerMethodBegin] - {} ", e);
        }
        return false;

    }

    /**
     * Stores destination details for a newly created sender (flag true) or receiver (flag false),
     * keyed by the created object obj1.
     */
    public static final void
	    jmsCreateSenderOrCreateReceiverMethodEnd(Object obj1, Object arg2, Object arg3, String className,
		    String methodName, String descriptor, int result) {
        try {
            if (result == 191 || arg2 == null || arg3 == null || obj1 == null) {
                return;
            }
            MonitorContext reqInfo = null;
            reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                String destName = reqInfo.getJmsDestinationName(arg2);
                String jmsDetails[];
                if (methodName.equals("createSender")) {
                    jmsDetails = TraceUtils.getJmsDestinationDetails(obj1, arg3, destName, true);
                } else {
                    jmsDetails = TraceUtils.getJmsDestinationDetails(obj1, arg3, destName, false);
                }
                reqInfo.setJmsDestination(obj1, jmsDetails);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsCreateSenderOrCreateReceiverMethodEnd] - {} ", e);
        }
    }

    /**
     * Stores destination details for a newly created publisher (flag true) or subscriber (flag
     * false), keyed by obj1.
     */
    public static final void
	    jmsCreateSubscriberOrPublisherMethodEnd(Object obj1, Object arg2, Object arg3, String className,
		    String methodName, String descriptor, int result) {
        try {
            if (result == 191 || arg2 == null || arg3 == null || obj1 == null) {
                return;
            }
            MonitorContext reqInfo = null;
            reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                String destName = reqInfo.getJmsDestinationName(arg2);
                String jmsDetails[];
                if (methodName.equals("createPublisher")) {
                    jmsDetails = TraceUtils.getJmsDestinationDetails(obj1, arg3, destName, true);
                } else {
                    jmsDetails = TraceUtils.getJmsDestinationDetails(obj1, arg3, destName, false);
                }
                reqInfo.setJmsDestination(obj1, jmsDetails);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsCreateSubscriberOrPublisherMethodEnd] - {} ", e);
        }
    }

    /**
     * Stores destination details for a newly created consumer with the flag false.
     */
    public static final void jmsCreateConsumerMethodEnd(Object obj1, Object arg2, Object arg3, String className,
	    String methodName, String descriptor, int result) {
        try {
            if (result == 191 || arg2 == null || obj1 == null || arg3 == null) {
                return;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                reqInfo.setJmsDestination(obj1, TraceUtils.getJmsDestinationDetails(obj1, arg3,
		    reqInfo.getJmsDestinationName(arg2), false));
            }

        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsCreateConsumerMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts an event when a message listener receives a message. With no context it becomes a
     * JMS_ENTRY root event whose details come from the message. With a context it is a
     * JMS_LISTENER event with an empty map. Any "MATCH" entry is moved into the match argument.
     */
    public static final boolean jmsOnMessageMethodBegin(Object obj1, Object arg2, String className, String methodName,
	    String descriptor) {
        try {
            if (!PropsManager.isBtmEnabled()) {
                return false;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            HashMap detailMap = new HashMap();
            String match = null;
            String eventType = "JMS_ENTRY";
            if (reqInfo == null) {
                detailMap = TraceUtils.getJmsEntryDetails(obj1, arg2);
            } else {
                eventType = "JMS_LISTENER";
            }
            if (detailMap != null && detailMap.containsKey("MATCH")) {
                match = (String) detailMap.remove("MATCH");
            }
            return MethodEventProcessor.startEventWithContext(reqInfo, detailMap, eventType, className, methodName,
		    descriptor, CommonUtils.currentTimeMillis(), match, null, null, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsOnMessageMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Closes the listener event through rootEventEnded; a result of 191 is passed as true.
     */
    public static final void jmsOnMessageMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            MethodEventProcessor.rootEventEnded(reqInfo, result == 191, CommonUtils.currentTimeMillis(), null,
		    null, null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsOnMessageMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts a JMS receive event from cached details only. gotDetails becomes true even when
     * nothing is cached, so an event with "-" fields (TFT_KEY "-::-::-") is started unless the
     * cache lookup throws.
     */
    public static final boolean jmsConsumerMethodBegin(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }

            boolean gotDetails = false;
            String provider = "-";
            String producer = "-";
            String qmName = "-";
            try {
                String jmsDetails[] = reqInfo.getCachedJmsDetails(obj1);
                if (jmsDetails != null) {
                    producer = jmsDetails[0];
                    qmName = jmsDetails[1];
                    provider = jmsDetails[2];
                }
                gotDetails = true;
            } catch (Exception e) {
		Log.logger.error("EXCEPTION - [jmsConsumerMethodBegin] {} ", e);
            }
            if (!gotDetails) {
                return false;
            }
            Map detailMap = new HashMap();
            detailMap.put("JMS-PROVIDER", provider);
            detailMap.put("JMS-QUEUE", producer);
            detailMap.put("TYPE", qmName);
            detailMap.put("TFT_KEY", provider + "::" + producer + "::" + qmName);
            return MethodEventProcessor.startEvent(reqInfo, detailMap, "JMS", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsConsumerMethodBegin] - {} ", e);
        }
        return false;

    }

    /**
     * Drops the destination details stored for obj1 when it is closed.
     */
    public static final void jmsCloseMethod(Object obj1) {
        try {
            if (obj1 == null) {
                return;
            }
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo != null) {
                reqInfo.clearJmsDestination(obj1);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [jmsCloseMethod] - {} ", e);
        }
    }

    /**
     * Gated by the SQL gate like the jtds hooks. TraceUtils.getMyBatisQuery is expected to return
     * [sql, bindParams]; any other shape leaves sqlStmt "-" and no bindParam. The JDBC URL is read
     * from arg1.
     */
    public static final boolean iBatisMethodBegin(Object arg0, Object arg1, String className, String methodName,
	    String descriptor) {
	SwitchHolder sBlock = sqlBlockLocal.get();
        if (sBlock != null && !sBlock.getEnabled()) {
            try {
                MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
                if (reqInfo != null) {
                    Map sqlMap = new HashMap();
                    String jdbcUrl = getJdbcUrl(arg1);
                    Object[] myData = TraceUtils.getMyBatisQuery(arg0, reqInfo);
                    String sqlStmt = "-";
                    if (myData != null && myData.length == 2) {
                        if (myData[0] != null) {
                            sqlStmt = myData[0].toString();
                        }
                        if (myData[1] != null) {
                            sqlMap.put("bindParam", myData[1]);
                        }
                    }
                    sqlMap.put("sqlStmt", sqlStmt);
                    sqlMap.put("jdbcUrl", jdbcUrl);
                    sqlMap.put("sqlError", "-");
                    return MethodEventProcessor.startEvent(reqInfo, sqlMap, "SQL", className, methodName, descriptor,
			    CommonUtils.currentTimeMillis(), null);
                }
            } catch (Throwable e) {
                Log.logger.warn("[RootTracer] [iBatisMethodBegin] - {} ", e);
            }
            sqlBlockLocal.set(null);
        }
        return false;
    }

    /**
     * Logs bind values with the result code and a single end time, then closes the event with that
     * same time; 191 selects the error flag true.
     */
    public static final void iBatisMethodEnd(String className, String methodName, String descriptor,
	    int result) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            long endTime = CommonUtils.currentTimeMillis();
            TraceUtils.logBindValues(reqInfo, result, endTime);
            if (result == 191) {
                MethodEventProcessor.eventEnded(reqInfo, true, endTime);
            } else {
                MethodEventProcessor.eventEnded(reqInfo, false, endTime);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [iBatisMethodEnd] - {} ", e);
        }
    }

    /**
     * Starts a "SAP JCO" event describing the client connection. The getters of the JCO$Client
     * class loaded from arg1's loader are called through reflection, and any getter returning null
     * leaves "-". A failure in any getter returns false with no event. The map ends up with eleven
     * connection entries plus JCOFunction, which is arg2 or "-".
     */
    public static final boolean sapConnectMethodBegin(Object arg1, String arg2, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null || reqInfo.isStopped()) {
                return false;
            }
            String jcoASHost = "-", jcoClient = "-", jcoGWHost = "-", jcoGWServ = "-", jcoMSHost = "-",
	    jcoGroup = "-", jcoSystemId = "-", jcoSystemNumber = "-", jcoTPName = "-", jcoUser = "-", jcoURL = "-";
            ClassLoader loader = arg1.getClass().getClassLoader();
            Object[] emptyArrayObj = new Object[0];
            Object obj = null;

            Map propertyMap = new HashMap();
            Class jcoCl;
            Method q;
            try {

                jcoCl = loader.loadClass("com.sap.mw.jco.JCO$Client");
                Log.logger.info(" JCO Class loaded successfully : {} ", jcoCl);
                q = jcoCl.getMethod("getASHost");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoASHost {} ", obj);
                if (obj != null) {
                    jcoASHost = obj.toString();
                }

                q = jcoCl.getMethod("getClient");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoClient {} ", obj);
                if (obj != null) {
                    jcoClient = obj.toString();
                }

                q = jcoCl.getMethod("getGWHost");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoGWHost {}", obj);
                if (obj != null) {
                    jcoGWHost = obj.toString();
                }
                q = jcoCl.getMethod("getGWServ");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoGWServ {}", obj);
                if (obj != null) {
                    jcoGWServ = obj.toString();
                }

                q = jcoCl.getMethod("getMSHost");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoMSHost {}", obj);
                if (obj != null) {
                    jcoMSHost = obj.toString();
                }
                q = jcoCl.getMethod("getGroup");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoGroup {}", obj);
                if (obj != null) {
                    jcoGroup = obj.toString();
                }

                q = jcoCl.getMethod("getSystemID");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoSystemId {}", obj);
                if (obj != null) {
                    jcoSystemId = obj.toString();
                }
                q = jcoCl.getMethod("getSystemNumber");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoSystemNumber {}", obj);
                if (obj != null) {
                    jcoSystemNumber = obj.toString();
                }

                q = jcoCl.getMethod("getTPName");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoTPName {}", obj);
                if (obj != null) {
                    jcoTPName = obj.toString();
                }

                q = jcoCl.getMethod("getURL");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoURL {}", obj);
                if (obj != null) {
                    jcoURL = obj.toString();
                }
                q = jcoCl.getMethod("getUser");
                q.setAccessible(true);
                obj = q.invoke(arg1, emptyArrayObj);
                Log.logger.debug(" [JCO] - jcoUser {}", obj);
                if (obj != null) {
                    jcoUser = obj.toString();
                }

            } catch (Throwable e) {
		Log.logger.error("EXCEPTION - [sapConnectMethodBegin] {} ", e);
                return false;
            }
            if (arg2 == null) {
                arg2 = "-";
            }
            propertyMap.put("ASHost", jcoASHost);
            propertyMap.put("CLIENT", jcoClient);
            propertyMap.put("GWHost", jcoGWHost);
            propertyMap.put("GWServ", jcoGWServ);
            propertyMap.put("MSHost", jcoMSHost);
            propertyMap.put("Group", jcoGroup);
            propertyMap.put("systemID", jcoSystemId);
            propertyMap.put("SystemNo", jcoSystemNumber);
            propertyMap.put("TPName", jcoTPName);
            propertyMap.put("User", jcoUser);
            propertyMap.put("URL", jcoURL);
            propertyMap.put("JCOFunction", arg2);
            return MethodEventProcessor.startEvent(reqInfo, propertyMap, "SAP JCO", className, methodName, descriptor,
		    CommonUtils.currentTimeMillis(), null);
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [sapConnectMethodBegin] - {} ", e);
        }
        return false;
    }

    /**
     * Records a thrown object against the current method. Non-Throwables are ignored. Exceptions
     * not on the included list are registered only the first time the context sees that throwable,
     * so rethrows up the stack keep the innermost method. Included exceptions go through
     * recordSQLException instead.
     */
    public static final void recordPOJOException(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (!(obj1 instanceof Throwable)) {
                return;
            }
            Throwable throwable = (Throwable) obj1;
            if (!PropsManager.isIncludedException(obj1.getClass().getName())) {
                if (isFirstPOJOThrown(throwable, reqInfo)) {
                    MethodInfo mi = reqInfo.getCurrentMethod();
                    if (mi != null) {
                        registerPOJOException(throwable, mi, reqInfo);
                    }
                }
            } else {
                recordSQLException(throwable, className, methodName, descriptor);
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [recordPOJOException] - {} ", e);
        }
    }

    /**
     * Guarded overload: records only when a positive start time shows the method was timed; 0 or
     * -1 skips.
     */
    public static final void recordPOJOException(Object obj1, String className, String methodName, String descriptor,long startTime) {
    	if(startTime > 0L) {
    		recordPOJOException(obj1, className, methodName, descriptor);
    	}
    }

    /**
     * Handles an exception at an entry point. Ignored exceptions that are not also included are
     * skipped. If the current method is not the start component, the exception is treated as a
     * POJO exception. Otherwise, on first sight, it is reported and either recorded as a new
     * EXCEPTION event or used to turn the POJO event that first saw it into an EXCEPTION event.
     */
    public static final void recordEntryPointException(Object obj1, String className, String methodName,
	    String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (PropsManager.isIgnoredException(obj1.getClass().getName())
		    && !PropsManager.isIncludedException(obj1.getClass().getName())) {
                return;
            }
            MethodInfo mi = reqInfo.getCurrentMethod();
            if (!mi.isStartComponent()) {
                recordPOJOException(obj1, className, methodName, descriptor);
                return;
            }

            if (!(obj1 instanceof Throwable)) {
                return;
            }
            Throwable throwable = (Throwable) obj1;
            if (!isFirstEntryAndSqlThrown(throwable, reqInfo)) {
                return;
            }

            Throwable tCase = null;
            // The cause, when present, is the throwable reported and looked up below; with no
            // cause the throwable itself is used.
            tCase = throwable.getCause();

            if (tCase == null) {
                tCase = throwable;
                ExceptionReporter.reportCause(throwable, reqInfo);
            } else {
                if (reqInfo.isChainReporting()) {
                    ExceptionReporter.reportChain(throwable, reqInfo);
                } else {
                    ExceptionReporter.reportCause(throwable, reqInfo);
                }
            }

            MethodInfo eventInfo = reqInfo.getMethodInfoForException(tCase);

            // When no POJO event holds this throwable, the request is marked as having an entry
            // error and a separate zero-length EXCEPTION event is recorded.
            if (eventInfo == null || !eventInfo.getType().equals("POJO")) {
                reqInfo.markEntryAndSqlError(true);
                recordEntryandSqlException(throwable, className, methodName, descriptor, reqInfo);
            } else {
                HashMap detailMap = new HashMap();
                // doExceptionTrack returning true means the per-request limits are exhausted, so
                // the POJO event is left unchanged.
                if (!doExceptionTrack(throwable, reqInfo, detailMap)) {
                    eventInfo.setType("EXCEPTION");
                    eventInfo.setProperties(detailMap);
                   
                    long executionTime = eventInfo.getExecutionTime();
                    reqInfo.getMethodInfo().setErrorURL(true); 
                    
                     // A converted event is attached under the entry method only when its
                     // execution time is within the measure period and it is not the entry method
                     // itself. A direct child is added once. A deeper event loses its own
                     // children, has its execution time set again, is attached directly, and its
                     // cause is registered as a recorded child.
                     if (executionTime <= PatternRegistry.getMeasurePeriod()
		    && !mi.equals(eventInfo)) {
                        MethodInfo mf = null;
                        mf = eventInfo.getParent();
                        if (mf != null && mi.equals(mf)) {
                            if (!mi.getChildMinfos().contains(eventInfo.getId())) {
                                mi.addToChildInfo(reqInfo.getChildInfos(), eventInfo);
                            }
                        } else {
                            eventInfo.clearAllChildInfos(reqInfo.getChildInfos());
                            eventInfo.setExecutionTime();
                            mi.addToChildInfo(reqInfo.getChildInfos(), eventInfo);
                            reqInfo.registerRecordedChild(tCase);
                        }
                    } 
                }
            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [recordEntryPointException] - {} ", e);
        }
    }

    /**
     * Records an SQL or included exception. Ignored-but-not-included classes are skipped, and only
     * the first sighting of a throwable on the context is reported (chain or cause) and recorded
     * as an EXCEPTION event.
     */
    public static final void recordSQLException(Object obj1, String className, String methodName, String descriptor) {
        try {
            MonitorContext reqInfo = MethodEventProcessor.getRequestInfo();
            if (reqInfo == null) {
                return;
            }
            if (PropsManager.isIgnoredException(obj1.getClass().getName())
		    && !PropsManager.isIncludedException(obj1.getClass().getName())) {
                return;
            }
            if (obj1 instanceof Throwable) {
                Throwable throwable = (Throwable) obj1;
                if (isFirstEntryAndSqlThrown(throwable, reqInfo)) {
                    if (reqInfo.isChainReporting()) {
                        ExceptionReporter.reportChain(throwable, reqInfo);
                    } else {
                        ExceptionReporter.reportCause(throwable, reqInfo);
                    }
                    recordEntryandSqlException(throwable, className, methodName, descriptor, reqInfo);
                }

            }
        } catch (Throwable e) {
            Log.logger.warn("[RootTracer] [recordSQLException] - {} ", e);
        }
    }

    /**
     * Fills detailMap with exception text and returns true when the exception should not be
     * tracked. Past the per-request exception count limit it returns true without counting. Stack
     * traces are stored until the stack-trace limit is reached, and after that only
     * "class?^?message" lines are stored until the FQEN limit. For example, a null message gives
     * "java.io.IOException?^?-".
     */
    private static boolean doExceptionTrack(Throwable obj1, MonitorContext reqInfo, Map detailMap) {
        if (reqInfo.getExceptionCount() > PropsManager.getExceptionTraceCount()) {
            return true;
        }
        reqInfo.incrementExceptionCount();
        if (reqInfo.isExceptionLimited() && reqInfo.isTraceCountExceeded()) {
            return true;
        }
        if (reqInfo.getExceptionTraceCount() < PropsManager.getExceptionStackTraceLimit()) {
            detailMap.put("EXCEPTION",
		    TraceUtils.getStackTraceLines(obj1, PropsManager.getMaxExceptionTraceLines()));
            reqInfo.incrementExceptionTraceCount();
            reqInfo.setExceptionTraced(true);
        } else {
            reqInfo.setExceptionLimited(true);
        }
        // This check runs after the stack-trace branch, so once the limited flag is set, an
        // earlier stack trace placed in the same map is replaced by the short form.
        if (reqInfo.isExceptionLimited()) {
            if (reqInfo.getFqenCount() < PropsManager.getExceptionFqenLimit()) {
                StringBuilder exceptionStr = new StringBuilder();
                String str = obj1.getMessage();
                if (obj1.getMessage() == null) {
                    str = "-";
                }
                exceptionStr.append(obj1.getClass().getName()).append("?^?").append(str);
                detailMap.put("EXCEPTION", exceptionStr.toString());
                reqInfo.incrementFqenCount();
            } else {
                reqInfo.setFqenLimited(true);
            }
        }
        return false;
    }

    /**
     * Registers the exception as seen, then starts and at once ends an EXCEPTION event with the
     * same timestamp, giving it zero duration. The request's URL is flagged as an error only when
     * the event actually started.
     */
    private static void recordEntryandSqlException(Throwable obj1, String className, String methodName,
	    String descriptor, MonitorContext reqInfo) {
        if (reqInfo == null || reqInfo.isStopped()) {
            return;
        }
        HashMap detailMap = new HashMap();
        if (doExceptionTrack(obj1, reqInfo, detailMap)) {
            return;
        }
        registerEntryAndSqlException(obj1, reqInfo);
        final long now = CommonUtils.currentTimeMillis();
        if (MethodEventProcessor.startEvent(reqInfo, detailMap, "EXCEPTION", className, methodName, descriptor,
		now, null)) {
            MethodEventProcessor.eventEnded(reqInfo, false, now);
            reqInfo.getMethodInfo().setErrorURL(true);
        }
    }

    /**
     * True when no method is registered yet for this throwable on the context, meaning this is its
     * first POJO sighting.
     */
    private static boolean isFirstPOJOThrown(Object obj1, MonitorContext reqInfo) {
        if (reqInfo.getMethodInfoForException(obj1) == null) {
            return true;
        } else {
            return false;
        }
    }

    private static void registerPOJOException(Object obj1, MethodInfo mi, MonitorContext reqInfo) {
        reqInfo.registerPojoException(obj1, mi);
    }

    /**
     * True when the context has no entry-exception record for this throwable, so it is reported
     * only once however many hooks see it.
     */
    private static boolean isFirstEntryAndSqlThrown(Object obj1, MonitorContext reqInfo) {
        if (reqInfo.getEntryExceptionInfo(obj1) == null) {
            return true;
        } else {
            return false;
        }
    }

    private static void registerEntryAndSqlException(Object obj1, MonitorContext reqInfo) {
        reqInfo.registerEntryException(obj1);
    }
}
