package com.eg.jtm.learning;

import com.eg.btm.Log;

import java.util.HashMap;

/**
 * Learns from the methods one request traced, off the request thread (LearningExecutor).
 * Both maps are keyed by MethodInfo.getLearningKey() = class#method#desc; the values are not read.
 * Slow methods (kept in the call tree) are worth tracing: they go to learning.xml, and after a restart
 * MethodTagClassVisitor does not tag them. Fast methods (dropped by the cut-off) are not: their static flag is
 * set, so the POJO advice stops tracing them in this run.
 */
public class LearningTask implements Runnable {

    // The learned methods, read from learning.xml once and saved back when they grow.
    private static LearningData learningData = null;

    private HashMap<?, ?> slowMethods;
    private HashMap<?, ?> fastMethods;

    public LearningTask(HashMap<?, ?> slowMethods, HashMap<?, ?> fastMethods) {
        this.slowMethods = slowMethods;
        this.fastMethods = fastMethods;
    }

    @Override
    public void run() {
        try {
            synchronized (LearningTask.class) {
                if (learningData == null) {
                    learningData = JaxbContextHolder.load();
                }
                boolean changed = false;
                if (slowMethods != null) {
                    for (Object key : slowMethods.keySet()) {
                        String[] m = String.valueOf(key).split("#", 3);
                        if (m.length == 3 && learningData.add(m[0], m[1], m[2])) {
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    JaxbContextHolder.save(learningData);
                }
                if (fastMethods != null) {
                    for (Object key : fastMethods.keySet()) {
                        String[] m = String.valueOf(key).split("#", 3);
                        // a method once seen slow stays traced
                        if (m.length == 3 && !learningData.contains(m[0], m[1], m[2])) {
                            StaticFlagSetter.setStaticFlag(m[0], m[1], m[2]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.logger.warn("[LearningTask] Exception while learning {}", e);
        }
    }
}
