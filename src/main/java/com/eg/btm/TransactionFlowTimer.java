/*
 * Accumulates per-key timing for one node of a transaction and reports it along with a node
 * summary. recordTiming and recordDetailed add into a shared map of {calls, total time, errors}
 * arrays and a running total. getNodeDetails adds a NODE_DETAILS_ entry derived from that total
 * before returning the map itself. markSeen and isSeen track keys already handled.
 */
package com.eg.btm;

import java.util.HashMap;
import java.util.Map;

public class TransactionFlowTimer {

    // Key : {CALL_COUNT , RESPONSE_TIME , ERROR_COUNT}
    private HashMap<String, double[]> timings = null;
    private HashMap<String, Boolean> seenKeys = null;
    private String nodeName;
    private String guid;
    private boolean nodeFlag;
    /**
     * Sum of every recorded time across all keys, used by getNodeDetails.
     */
    private double totalTime = 0;

    public TransactionFlowTimer(String nodeName, String guid, boolean type) {
        this.nodeName = nodeName;
        this.guid = guid;
        this.nodeFlag = type;
        timings = new HashMap<String, double[]>();
        seenKeys = new HashMap<String, Boolean>();
    }

    public void recordTiming(String key, double time, boolean incrementCount) {
        try {
            double[] flow = timings.get(key);

            flow = accumulate(flow, time, incrementCount, false);
            timings.put(key, flow);
        } catch (Exception fge) {
            double[] flow = { 1, time, 0 };
            if (incrementCount) {
                flow[2] = 1;
            }
            timings.put(key, flow);
        }
        totalTime += time;
        Log.logger.debug("[Transaction Flow Test] KeyString : {} Time: {}  ERROR:  {} GUID : {} ", key, time, incrementCount,
            guid);
    }

    public void recordDetailed(String key, double time, boolean error, boolean redisFlag) {
        try {
            double[] flow = timings.get(key);

            // With redisFlag set, the time and error are added but the call count is not:
            // recordTiming("a",5,false) twice, then recordDetailed("a",3,true,true), leaves {2,
            // 13, 1}.
            flow = accumulate(flow, time, error, redisFlag);
            timings.put(key, flow);
        } catch (Exception fge) {
            double[] flow = { 1, time, 0 };
            if (error) {
                flow[2] = 1;
            }
            timings.put(key, flow);
        }
        totalTime += time;
        Log.logger.debug("[Transaction Flow Test] KeyString : {} Time: {}  ERROR:  {} GUID : {} ", key, time, error,
            guid);
    }

    private final double[] accumulate(double[] flow, double time, boolean error, boolean redisFlag) {
        try {
            if (flow == null) {
                flow = new double[3];
            }
            if (!redisFlag) {
                ++flow[0];
            }
            flow[1] = flow[1] + time;
            if (error) {
                ++flow[2];
            }
            return flow;
        } catch (FlowGuard e) {
            return null;
        }
    }

    public Map<String, double[]> getNodeDetails(double nodeTime, boolean error, String type) {
        double[] flow = null;
        // JMS_ENTRY reports the recorded total; other types report the node time minus it. With a
        // total of 13 and nodeTime 20, a non-JMS node gets {20, 7, error, flag}.
        double transTime = type.equals("JMS_ENTRY") ? totalTime : (nodeTime - totalTime);
        flow = new double[] { nodeTime, transTime, 0, 0 };
        if (nodeFlag) {
            flow[3] = 1;
        }
        if (error) {
            flow[2] = 1;
        }
        timings.put("NODE_DETAILS_" + nodeName, flow);
        // Returns the live map, so later recordings change what the caller holds.
        return timings;
    }

    public Boolean isSeen(String key) {
        try {
            return seenKeys.containsKey(key);
        } catch (FlowGuard e) {
            return null;
        }
    }

    public void markSeen(String key) {
        try {
            seenKeys.put(key, true);
        } catch (FlowGuard fe) {

        }
    }
}
