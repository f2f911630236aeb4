package com.eg.agent;

import com.eg.btm.JvmMonitorConfig;
import com.eg.btm.Log;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;

/**
 * Background singleton that waits for the MBean server builder class to load before creating the
 * platform MBeanServer, so a builder named through javax.management.builder.initial can take
 * effect.
 */
public class MBeanServerInitializer implements Runnable {
  private MBeanServer server = null;
  private static MBeanServerInitializer instance = null;
  private static final String BUILDER_PROPERTY =
      "javax.management.builder.initial";
  private static final String THREAD_NAME = "MBeanServerInitializer";
  private static String builderClassName = null;
  
  private MBeanServerInitializer() { }
  
  public static MBeanServerInitializer getInstance() {
    // The polling thread is started only when the instance is created.
    if (instance == null) {
      synchronized(MBeanServerInitializer.class) {
        if (instance == null) {
          instance = new MBeanServerInitializer();
          // Start the polling thread when the instance is first created
          Thread thread = new Thread(instance);
          thread.setDaemon(true);
          thread.setName(THREAD_NAME);
          thread.start();
        }
      }
    }
    
    return instance;
  }
  
  /**
   * False until initServer succeeds; it stays false if the wait times out or the call throws.
   */
  public boolean isReady() {
    try {
      if (server != null)
        return true;
      else
        return false;
    } catch (AgentException2 e) {
      return false;
    }
  }

  public MBeanServer getServer() {
    return server;
  }
  
  private final void initServer() {
    try {
      Log.agent.info("{} - Invoking ManagementFactory.getPlatformMBeanServer() !!!", 
          THREAD_NAME);
      // A failure is logged and leaves server null.
      server = ManagementFactory.getPlatformMBeanServer();
    } catch (Throwable e) {
      Log.agent.error("{} - Exception when invoking PlatformMBeanServer {} ", 
          THREAD_NAME, e);
    }
    
  }
  
  /**
   * Poll for the builder property a fixed number of times
   * 
   * @param pollInterval interval between the polls
   * @return true if property found, false otherwise
   */
  private final boolean pollBuilderProperty(final long pollInterval) {
    boolean retVal = false;
    
    // Six tries, each followed by a sleep. With the 10 s interval from run, this waits up to about
    // 60 s.
    for (int i = 0; i < 6; i++) {
      retVal = readBuilderProperty();
      if (retVal) {
          break;
      }
      
      try {
        Thread.sleep(pollInterval);
      } catch (Exception ex) {}
    }
    
    return retVal;
  }
  
  private final boolean readBuilderProperty() {
    boolean retVal = false;
    
    String property = System.getProperty(BUILDER_PROPERTY);
    
    if (property != null && property.trim().length() > 0) {
      // Kept for run, which prefers it over the default builder class name.
      builderClassName = property.trim();
      retVal = true;
      Log.agent.info("{} - System property {} found with the value {} ",
          THREAD_NAME, BUILDER_PROPERTY, property);
    }
    
    return retVal;
  }
  
  /**
   * Get currently loaded classes
   * 
   * @return list of classes as defined in Java agent
   */
  private final Class<?>[] loadAllClasses() {
    Class[] retArr = null;
    try {
      retArr = ((JavaAgent)Agent.getJavaAgentObject()).getAllLoadedClasses();
    } catch (Throwable e) {
      Log.agent.warn("{} - Exception while getting loaded classes {}", 
          THREAD_NAME, e);
    }
    
    return retArr;
  }
  
  /**
   * Check whether agent builder class loaded or not, if yes, then call
   * initServer to invoke ManagementFactory class
   * 
   * @param allCls currently loaded classes
   * @param builderClassName name of the builder class
   * @param pollInterval time between checks
   * @return true if found, false otherwise
   */
  private final boolean checkBuilderClassLoaded(final Class<?>[] allCls,
      final String builderClassName, final long pollInterval) {
    boolean retVal = false;
    
    // Loop around all classes and see whether required class is loaded
    for (int i = 0; i < allCls.length; i++) {
      try {
        if (allCls[i] != null) {
          // getCanonicalName returns null for anonymous and local classes; such classes never
          // match.
          String name = allCls[i].getCanonicalName();
          if (name != null && name.equals(builderClassName)) {
            // Class name found
            Log.agent.info("{} - Found Builder Class from loaded class {} ", 
                THREAD_NAME, name);
            retVal = true;
            break;
          }
        }
      } catch (Throwable e) {
        Log.agent.warn("{} - Can't get className due to exception {} ", THREAD_NAME,
            e);
        // Continue execution
      }
    }
    
    
    if (retVal) {
      // With a 10 s interval, this waits 60 s after the builder class is seen.
      try {
        // Wait for a sufficient time before calling Factory
        Thread.sleep(pollInterval * 6);
      } catch (Exception ex) {}

      initServer();
    }

    return retVal;
  }
  
  @Override
  public void run() {
    Log.agent.info("{} - Thread has started !!!", THREAD_NAME);
    boolean cont = true;
    // Time to sleep between checks
    long pollInterval = TimeUnit.SECONDS.toMillis(10);
    
    // Poll for builder property and we might not get it
    pollBuilderProperty(pollInterval);

    // Deadline in ms, counted from after the property polling. It is checked only after each 20 s
    // sleep, so the loop can run past it by up to one sleep.
    long delay = JvmMonitorConfig.getInstance().getMbeanAccessDelay();
    long startTime = System.currentTimeMillis();
    
    while(cont) {
      Class[] allLoadedCls = loadAllClasses();
      if (allLoadedCls != null && allLoadedCls.length > 0) {
        Log.agent.debug("{} Already loaded classes {} ", THREAD_NAME, allLoadedCls
            .length);
        String tempClassName = "javax.management.MBeanServerBuilder";
        
        // The property is re-read on every pass, so a value set late is still used.
        if (readBuilderProperty()) {
          tempClassName = builderClassName;
        }
        
        if (checkBuilderClassLoaded(allLoadedCls, tempClassName, pollInterval)) {
          cont = false;
        }
      }
      
      if (!cont) {
        Log.agent.debug("{} - After invoking PlatFormServer, breaking the loop !!!", 
            THREAD_NAME);
        break;
      }
      
      try {
        Thread.sleep(pollInterval * 2);
      } catch (Exception ex) {}
      
      // Check for delay crossed condition
      if ((System.currentTimeMillis() - startTime) >= delay) {
        // Delay crossed, break the loop
        int classesSize = 0;
        Log.agent.warn("{} - Breaking the loop due to delay period [{} ms] " +
            "crossed !!!", THREAD_NAME, delay);
        break;
      }
    }
  }
}
