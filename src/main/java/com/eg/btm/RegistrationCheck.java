/*
 * Treats any discovery message as proof of a live connection by stamping the current time,
 * returning true.
 */
package com.eg.btm;

class RegistrationCheck implements DiscoveryMessageHandler {

    public boolean handle(String message) {
        try {
            OffloadConfig.setLastActiveConnectionTime(CommonUtils.currentTimeMillis());
            return true;
        } catch (RegistrationGuard re) {
            return false;
        }
        

    }
}
