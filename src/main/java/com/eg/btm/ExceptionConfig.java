/*
 * Holds process-wide settings for capturing exception causes: a maximum cause depth defaulting to
 * 15 and a capture flag defaulting to false. loadConfig overrides either value from a Properties
 * object, and blank or missing keys leave the current value in place.
 */
package com.eg.btm;

import java.util.Properties;

public class ExceptionConfig {

    private static final int DEFAULT_MAX_DEPTH = 15;
    private static int maxExceptionCauseDepth;
    private static boolean captureCause;

    private static final String MAX_DEPTH_KEY = "MAX_EXCEPTION_CAUSE_DEPTH";
    private static final String CAPTURE_CAUSE_KEY = "CAPTURE_CAUSE_OF_EXCEPTION";
    
    static {
        try {
            maxExceptionCauseDepth = DEFAULT_MAX_DEPTH;
            captureCause = false;
        }
        catch (ExceptionConfigGuard ecg) {
            
        }
        
    }
    
    public static boolean isCaptureCause() {
        return captureCause;
    }

    public static int getMaxExceptionCauseDepth() {
        return maxExceptionCauseDepth;
    }
    
    static void loadConfig(Properties props) {
        String maxDepthVal = props.getProperty(MAX_DEPTH_KEY);
        if(maxDepthVal != null && maxDepthVal.trim().length() > 0) {
            // -1 marks a failed parse, so non-numeric text and any negative value keep the
            // previous depth; "20" sets 20 and "0" sets 0, while " 20" fails because parseInt does
            // not trim.
            int maxDepth = -1;
            try {
                maxDepth = Integer.parseInt(maxDepthVal);
            }
            catch(Exception e) {
                Log.logger.warn("[Ex.Config] - Exception occured while converting the value : {} for the property {} ",
                        maxDepthVal, MAX_DEPTH_KEY);
            }
            if(maxDepth > -1) {
                maxExceptionCauseDepth = maxDepth;
                Log.logger.debug("[Ex.Config] - Assigning : {}  for the property  : {} ",maxDepth, MAX_DEPTH_KEY);
            }
        }
        maxDepthVal = props.getProperty(CAPTURE_CAUSE_KEY);
        if(maxDepthVal != null && maxDepthVal.trim().length() > 0) {
            boolean isCapture = false;
            try {
                // Only true, yes or on, in any case and with surrounding spaces, enable capture;
                // any other non-blank text such as "1" disables it.
                maxDepthVal = maxDepthVal.trim().toLowerCase();
                if(maxDepthVal.equals("true") || maxDepthVal.equals("yes") || maxDepthVal.equals("on")) {
                    isCapture = true;
                }
            }
            catch(Exception e) {
                Log.logger.warn("[Ex.Config] - Exception occured while converting the value {} for the property {} ",
                        maxDepthVal, CAPTURE_CAUSE_KEY);
            }
            captureCause = isCapture;
            Log.logger.debug("[Ex.Config] - Assigning {} for the property  {} ",isCapture, CAPTURE_CAUSE_KEY);
        }
    }
    
}
