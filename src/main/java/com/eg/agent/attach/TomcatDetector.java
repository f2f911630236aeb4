package com.eg.agent.attach;

import com.eg.btm.Log;

public class TomcatDetector implements ServerDetector {

    /**
     * catalina.base is read only when catalina.home is unset. An empty catalina.home gives false
     * without trying catalina.base.
     */
    public boolean isDetected() {
        String home = System.getProperty("catalina.home");
        if (home == null) {
            home = System.getProperty("catalina.base");
        }
        if (home != null && home.length() > 0) {
            Log.log.info("Found Catalina/Tomcat container !!!");
            return true;
        } else
            return false;
    }

    public void onClassSeen(Class<?> clazz) {
        // do nothing - this would be for classes we are explicitly looking for to match
    }

}
