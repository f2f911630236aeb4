package com.eg.agent.trace.utils;

import com.eg.btm.MethodInfo;
import com.eg.btm.PropsManager;
import com.eg.btm.ThreadPoolManager;
import com.eg.btm.OffloadConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to report 404 status code errors count to agent
 *
 */
public class StatusCodeReporter {
    /**
     * Accumulated counts; lock guards access to them.
     */
    private static double[] counters;
    private static String lock;

    static {
        try {
            counters = new double[]{0, 0};
            // A new String gives a private monitor, whereas the interned literal "status" could
            // also be locked by unrelated code.
            lock = new String("status");
        } catch (InitializationException e) {

        }
    }

    /**
     * Static utility; not instantiated.
     */
    private StatusCodeReporter() {
    }

    /**
     * Adds the given values to the two counters.
     *
     * @param   h              value added to the first counter
     * @param   hs             value added to the second counter
     */
    public static void addCounts (double h, double hs) {
        // update the counters
        synchronized (lock) {
            // Both additions happen under the lock, so takeCounts never sees only one of them.
            counters[0] += h;
            counters[1] += hs;
        }
    }
    // inner utility methods

    /**
     * Get a copy of the accumulated counts while atomically zero-ing the
     * counts.
     *
     *
     * @return                 a two-element copy of the accumulated counts
     */
    private static double[] takeCounts () {
        double[] copy = new double[]{0, 0};

        // copy the counters
        synchronized (lock) {
            // Copying and zeroing under one lock hold means each add lands wholly before or after
            // the copy and is never lost.
            copy[0] = counters[0];
            copy[1] = counters[1];

            // do the zero
            resetCounts();
        }
        return copy;
    }

    /**
     * Reset the counts back to zero.
     */
    private static void resetCounts () {
        try {
            // Only called from takeCounts, which already holds lock.
            counters[0] = 0;
            counters[1] = 0;
        } catch (InitializationException e) {
        }
    }

    /**
     * Takes the current collected counts and sends to agent.
     */
    public static void sendStatusCodes() {
        // The counts are zeroed here even when nothing is sent below.
        double[] statuses = takeCounts();

        // skip sending when nothing was counted
        if (statuses[0] > 0 || statuses[1] > 0) {

            // The report is queued on ThreadPoolManager rather than sent on this thread.
            MethodInfo methodInfo = new MethodInfo("statusCode");
            Map<String,Object> rootProps = new HashMap<String,Object> ();
            rootProps.put("JvmGUID", PropsManager.getComponentGuid());
            rootProps.put("NodeID", OffloadConfig.getNodeId());
            // The array holds the two counts in addCounts order.
            rootProps.put("404RequestDetails", statuses);
            rootProps.put("is404Request", true);
            methodInfo.setProperties(rootProps);
            com.eg.btm.Log.logger.debug(
                    "sending 404 requests details to agent with rootProps as : {} ", rootProps);
            ThreadPoolManager.getInstance().enqueue(methodInfo);

        }
    }
}
