/*
 * Fetches the platform ThreadMXBean lazily on the first request, using double-checked locking on
 * the class, and caches it. If the fetch throws, the error is logged and null is returned, and the
 * next call tries again.
 */
package com.eg.btm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadMxBeanHolder {
    private static ThreadMXBean threadMxBean;
    private ThreadMxBeanHolder() {}
    public static ThreadMXBean getThreadMXBean(){
        if(threadMxBean == null) {
            synchronized (ThreadMxBeanHolder.class){
                if(threadMxBean == null) {
                    try {
                        threadMxBean = ManagementFactory.getThreadMXBean();
                    }catch (Exception e){
                        Log.logger.error("Exceprion while initializing the ThreadMx Bean ");
                    }
                }
            }
        }
        return threadMxBean;
    }
}
