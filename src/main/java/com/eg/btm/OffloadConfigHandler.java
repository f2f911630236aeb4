package com.eg.btm;

import java.util.HashMap;

/**
 * This class is used to handle the configuration offloading operations via BTM engine.
 * 
 *
 */

public class OffloadConfigHandler implements ConfigHandler {

    /**
     * A constant which holds the string values "OFFLOAD_CONFIG_OK"
     */
    private static final String okResponse = "OFFLOAD_CONFIG_OK";

    /**
     * Completion flag reported by isCompleted()
     */
    private boolean offloaded = false;

    /**
     * Key whose presence in the configuration map marks an offload request.
     */
    private String configKey = null;

    /**
     * initialize a attribute configKey and setting as false for offloaded instance
     * 
     * @param key  It will have String reference of value passed
     */
    public OffloadConfigHandler(String key) {
        this.configKey = key;
        this.offloaded = false;
    }

    /**
     * Removes the marker key from the caller's map. Any non-null value, even an empty one,
     * offloads the remaining entries, returns "OFFLOAD_CONFIG_OK!;-;!" and stops requests for full
     * configs. Otherwise it returns null.
     */
    public StringBuilder process(HashMap configMap) {
        StringBuilder cmdback = null;
        String offloadEnabled = (String) configMap.remove(configKey);
        if (offloadEnabled != null) {
            OffloadConfig.updateConfigProps(configMap);//Updating the configuration properties
            cmdback = new StringBuilder();
            cmdback.append(okResponse).append("!;-;!");//setting the status to okResponse
            //full configuration data no longer has to be requested
            PropsManager.setRequestFullConfigs(false);
        }
        return cmdback;
    }

    public boolean isCompleted() {
        return offloaded;
    }

    public boolean isActive() {
        return true;
    }
}//end of class
