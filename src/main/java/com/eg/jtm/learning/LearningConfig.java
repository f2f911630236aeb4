/*
 * Holds the learning-mode switch and tuning values for learning work (per-request method counts,
 * an invocation limit and thread-pool settings) as static fields with built-in defaults. The
 * private constructor runs once, when getInstance first loads InstanceHolder. It reads
 * btmOther.props from PropsManager.propsDir and overwrites those fields, so until then the static
 * getters return the defaults. Missing or unparseable values fall back to their defaults; the pool
 * values also reject negatives, and the maximum pool size is raised above the core size.
 */
package com.eg.jtm.learning;

import com.eg.btm.PropsManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class LearningConfig {

    // Custom properties file for [BTM learning]
    private final Properties properties = new Properties();

    // Default values.
    private static boolean learningMode = false;
    /**
     * Per-request counts; since only parse failures fall back here, the file may set these to any
     * int, negatives included.
     */
    private static int slowMethodsPerRequest = 100;
    private static int fastMethodsPerRequest = 100;
    private static int slowMethodInvocationLimit = 25;
    /**
     * The defaults 2 and 3 already keep the maximum above the core size, as the constructor's
     * adjustment requires.
     */
    private static int corePoolSize = 2;
    private static int maxPoolSize = 3;
    /**
     * Milliseconds, since LearningExecutor passes it with TimeUnit.MILLISECONDS.
     */
    private static long keepAliveTime = 5000L;
    private static int queueCapacity = 50;

    static {
        // Reassigns the same values as the initializers above, so nothing observable changes.
        try {
            learningMode = false;
            slowMethodsPerRequest = 100;
            fastMethodsPerRequest = 100;
            slowMethodInvocationLimit = 25;
            corePoolSize = 2;
            maxPoolSize = 3;
            keepAliveTime = 5000L;
            queueCapacity = 50;
        }
        catch (PropertyException e) {
            
        }
    }

    // Load properties from file.
    private LearningConfig(){
        
        // Declared outside the try so finally can close it; if opening fails it stays null, and
        // the close throws into the empty catch.
        BufferedInputStream in =null;
        
        try {

            in = new BufferedInputStream(new FileInputStream(PropsManager.propsDir + "/" + "btmOther.props"));
        // A missing file or a read error jumps to the IOException catch and skips every assignment
        // below, so all values keep their defaults and learning mode stays off.
        properties.load(in);
        properties.keySet();
      
      learningMode = readLearningMode();

      // Read learning properties from [btmOther.props].
      // default values are used if value is not provided in [btmOther.props].
      try {
        // parseInt(null) throws NumberFormatException, so an absent key lands in the catch just
        // like a malformed one; zero is accepted.
        corePoolSize = Integer.parseInt(properties.getProperty("Core_Pool_Size"));
        if (corePoolSize < 0) {
          corePoolSize = 2;
        }
      }
      catch (Exception e) {
        corePoolSize = 2;
      }

      try {
        maxPoolSize = Integer.parseInt(properties.getProperty("Max_Pool_Size"));
        if (maxPoolSize < 0) {
          maxPoolSize = 3;
        }
      }
      catch (Exception e) {
        maxPoolSize = 3;
      }

      // ThreadPoolExecutor rejects a maximum below the core size; this keeps max strictly above
      // core, e.g. Core_Pool_Size=4 with Max_Pool_Size=3 gives 5, and 4 with 4 also gives 5.
      if (maxPoolSize <= corePoolSize) {
        maxPoolSize = corePoolSize + 1;
      }

      try {
        keepAliveTime = Long.parseLong(properties.getProperty("Keep_Alive_Time"));
        if (keepAliveTime < 0L) {
          keepAliveTime = 5000;
        }
      }
      catch (Exception e) {
        keepAliveTime = 5000;
      }

      try {
        queueCapacity = Integer.parseInt(properties.getProperty("Queue_Capacity"));
        if (queueCapacity < 0) {
          queueCapacity = 50;
        }
      }
      catch (Exception e) {
        queueCapacity = 50;
      }

      // No range check here, so a negative value from the file is kept.
      try {
        fastMethodsPerRequest = Integer.parseInt(properties.getProperty("Fast_Methods_Per_Request"));
      }
      catch (Exception e) {
        fastMethodsPerRequest = 100;
      }

      try {
        slowMethodsPerRequest = Integer.parseInt(properties.getProperty("Slow_Methods_Per_Request"));
      }
      catch (Exception e) {
        slowMethodsPerRequest = 100;
      }

      try {
        slowMethodInvocationLimit = Integer.parseInt(properties.getProperty("Slow_Method_Invocation_Limit"));
      }
      catch (Exception e) {
        slowMethodInvocationLimit = 25;
      }

        }
        catch (IOException e) {
            // Ignore failure.
        } finally {
            try{
                in.close();
            }catch(Exception e){}
        }
        

    }

    
    /**
     * The JVM runs this static block only on first access to INSTANCE, under class-initialization
     * locking, so the file is read once.
     */
    private static class InstanceHolder {
        private static LearningConfig INSTANCE;
        
        static{
            try{
                INSTANCE = new LearningConfig();
            }catch(PropertyException p){
                
            }
        }
    }

    /**
     * Calling this is what loads the file; the static getters alone never trigger it.
     */
    public static LearningConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private final String getProperty(String name){
        
        try{
            return properties.getProperty(name);
            
        }catch(PropertyException p){
            
        }
        
        return null;
    }
    
    private final boolean hasProperty(String name){
        try{
            return properties.containsKey(name);
            
        }catch(PropertyException p){
            
        }
        return false;
    }

    /**
     * Only ON, TRUE or YES in any letter case turn learning mode on; a missing key or any other
     * text leaves it off.
     */
    private final boolean readLearningMode() {
        String value = properties.getProperty("Learning_Mode");
        boolean mode = false;
    
        if (value != null
            && (value.equalsIgnoreCase("ON")
                || value.equalsIgnoreCase("TRUE") || value
                  .equalsIgnoreCase("YES"))) {
          mode = true;
        }
    
        return mode;
    }

    public static int getSlowMethodsPerRequest() {
        return slowMethodsPerRequest;
    }

    public static int getFastMethodsPerRequest() {
        return fastMethodsPerRequest;
    }

    public static int getCorePoolSize() {
        return corePoolSize;
    }

    public static int getMaxPoolSize() {
        return maxPoolSize;
    }

    public static long getKeepAliveTime() {
        return keepAliveTime;
    }

    public static int getQueueCapacity() {
        return queueCapacity;
    }

    public static boolean isLearningMode() {
        return learningMode;
    }

    public static int getSlowMethodInvocationLimit() {
        return slowMethodInvocationLimit;
    }

    
}
