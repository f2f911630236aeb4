/*
 * Finishes tracking for one monitored thread. It first removes that thread's monitoring objects
 * from its thread-local maps through reflection. It then polls until the method info reports
 * completion, ends tracking, flushes calls, computes timings and records stalled-URL data when
 * commit is due. Finally it releases the context and drops it, so a later run does nothing.
 */
package com.eg.btm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ThreadLocalCleaner implements Runnable {

  /**
   * These references are compared by identity against thread-local values, so only these exact
   * objects are cleared.
   */
  private MonitorContext context = null;
  private Thread thread = null;
  private ToggleHolder store = null;
  private SwitchHolder session = null;
  
  public ThreadLocalCleaner(MonitorContext context,
                            ToggleHolder store,
                            SwitchHolder session,
                            Thread thread) {
    this.context = context;
    this.thread = thread;
    this.store = store;
    this.session = session;
  }
  
  public void run() {
    // Without both a context and a target thread, nothing is cleared or recorded.
    if (context != null && thread != null) {
      MethodEventProcessor.clearThreadState();
      clearThreadLocals();
      clearInheritableThreadLocals();
      MethodInfo minfo = context.getMethodInfo();
      long waitStart = CommonUtils.currentTimeMillis();
      // The loop ends only when isCompleted turns true. On each pass, checkCompletion receives the
      // same start time taken just before the loop.
      while (!minfo.isCompleted()) {
        context.checkCompletion(false, waitStart);
        try {
          // Pauses about one millisecond between polls, and an interrupt is swallowed so polling
          // continues.
          Thread.currentThread().sleep(1);
        } catch (Exception ex) {}
      }
      // Read before endTracking and flushCalls run; it decides whether recordStalledUrl is called
      // at the end.
      boolean commitData = context.shouldCommit();
      context.endTracking();
      context.flushCalls();
      
      //record and reset stuff here
      
      
      long tTime = MethodEventProcessor.recordThreadTimes(context, minfo);
      long method_time = context.getMethodTime();
      long cpuTime = context.getCpuTime();
      String urlPatternMatched = minfo.getUrlPatternsMatched(); 
      minfo.calculateMinfo(context, false, urlPatternMatched);
      if (commitData)
        MethodEventProcessor.recordStalledUrl(minfo, context.isFirstNode(), context, tTime, context.getBlockedTime(), context.getWaitedTime());
      // Nulling the field after release makes the guard above skip any repeated run.
      context.release();
      context = null;
    }
  }
  
  /**
   * Walks the table array of the thread's ThreadLocalMap and, for any slot whose value is the held
   * context, store or session, sets that value to null while the entry itself stays. It returns
   * true if at least one value was cleared. Any throwable during the scan ends it early and
   * returns what was found so far.
   */
  private final boolean clearThreadLocals() {

    boolean foundIt = false;
    if (thread == null) return foundIt;

    Field threadLocalsFld = null;
    try {
      threadLocalsFld = Thread.class.getDeclaredField("threadLocals");
      threadLocalsFld.setAccessible(true);

      Class tlmClass = null;
      Field tableField = null;
      Object tlm = null;
      Object table = null;
      Object entry = null;
      Object value = null;

      try {
        tlmClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
      } catch (ClassNotFoundException ex) {
        return foundIt;
      }

      try {
        tableField = tlmClass.getDeclaredField("table");
        tableField.setAccessible(true);
        tlm = threadLocalsFld.get(thread);
        if (tlm != null) {
          table = tableField.get(tlm);
          if (table != null) {
            int len = Array.getLength(table);
            // Empty slots in the table are null and are skipped.
            for (int i = 0; i < len; i++) {
              entry = Array.get(table, i);
              if (entry != null) {
                try {
                  Field valueFld = entry.getClass().getDeclaredField("value");
                  valueFld.setAccessible(true);
                  value = valueFld.get(entry);
                  // Only values whose class name starts with com.eg.btm. are examined further.
                  if (value != null &&
                    value.getClass().getName().startsWith("com.eg.btm.")) {
                    if (value instanceof MonitorContext) {
                      if (this.context == value) {
                        valueFld.set(entry, null);
                        foundIt = true;
                      }
                    } else if (value instanceof ToggleHolder) {
                      if (this.store == value) {
                        valueFld.set(entry, null);
                        foundIt = true;
                      }
                    } else if (value instanceof SwitchHolder) {
                      if (this.session == value) {
                        valueFld.set(entry, null);
                        foundIt = true;
                      }
                    }
                  }
                } catch (Exception ex2) { return foundIt;}
              }
            }
          }
        }
      } catch (SecurityException e3) {   return foundIt;
      } catch (NoSuchFieldException e4) {return foundIt;
      } catch (IllegalArgumentException e5) {return foundIt;
      } catch (IllegalAccessException e6) { return foundIt;
      } catch (Throwable t) { return foundIt;}

      
    } catch (SecurityException e1) { return foundIt; } 
    catch (NoSuchFieldException e2) { return foundIt; }
    return foundIt;
  }
  
  /**
   * Same scan over the inheritable thread-local map, but only the held MonitorContext is cleared,
   * and values are not filtered by package name.
   */
  private final boolean clearInheritableThreadLocals() {
    boolean foundIt = false;
    if (thread == null) return foundIt;
    
    Field inheritableThreadLocalsFld = null;
    try {
      inheritableThreadLocalsFld = Thread.class.getDeclaredField("inheritableThreadLocals");
      inheritableThreadLocalsFld.setAccessible(true);
      
      Class tlmClass = null;
      Field tableField = null;
      Object tlm = null;
      Object table = null;
      Object entry = null;
      Object value = null;
      
      try {
        tlmClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
      } catch (ClassNotFoundException ex) {
        return foundIt;
      }
      
      try {
        tableField = tlmClass.getDeclaredField("table");;
        tableField.setAccessible(true);
        tlm = inheritableThreadLocalsFld.get(thread);
        if (tlm != null) {
          table = tableField.get(tlm);
          if (table != null) {
            int len = Array.getLength(table);
            for (int i = 0; i < len; i++) {
              entry = Array.get(table, i);
              if (entry != null) {
                try {
                  Field valueFld = entry.getClass().getDeclaredField("value");
                  valueFld.setAccessible(true);
                  value = valueFld.get(entry);
                  if (value != null) {
                    if (value instanceof MonitorContext) {
                      if (this.context == value) {
                        valueFld.set(entry, null);
                        foundIt = true;
                      }
                    }
                  }
                } catch (Exception ex2) {  return foundIt; }
              }
            }
          }
        }
      } catch (SecurityException e3) { return foundIt;
      } catch (NoSuchFieldException e4) { return foundIt;
      } catch (IllegalArgumentException e5) { return foundIt;
      } catch (IllegalAccessException e6) { return foundIt;
      } catch (Throwable t) { return foundIt;}
      
    } catch (SecurityException e1) { return foundIt;
    } catch (NoSuchFieldException e2) { return foundIt;}
    return foundIt;
  }
}
