/*
 * Contract for server detectors: onClassSeen gets the matched class, then isDetected decides.
 */
package com.eg.agent.attach;

public interface ServerDetector {

    public void onClassSeen(Class<?> clazz);
    public boolean isDetected();

}
