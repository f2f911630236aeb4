package com.eg.agent.attach;

import com.eg.btm.Log;

public class SpringBootDetector implements ServerDetector {
    String containerName = null;

    public SpringBootDetector(){
        super();
    }

    public SpringBootDetector(String containerName){
        super();
        this.containerName = containerName;
    }

    /**
     * Always true, since the factory class being loaded is enough. containerName only changes the
     * log line.
     */
    public boolean isDetected() {
        if(this.containerName != null) {
            Log.log.info("Found Spring Boot Web Application - {} !!!", this.containerName);
        }else {
            Log.log.info("Found Spring Boot Java Application !!!");
        }
        return true;
    }

    public void onClassSeen(Class<?> clazz) {
        // do nothing - this would be for classes we are explicitly looking for to match
    }
}
