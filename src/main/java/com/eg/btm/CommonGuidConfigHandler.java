package com.eg.btm;

import java.util.HashMap;
import java.util.Properties;

/**
 * This class is used to handle the Common GUID configuration operations via BTM engine.
 * 
 *
 */

public class CommonGuidConfigHandler implements ConfigHandler {

    /**
     * Completion flag reported by isCompleted()
     */
    private boolean processed = false;

    /**
     * Key whose presence in the configuration map marks a common guid configuration request.
     */
    private String configKey = null;

    /**
     * Status appended to the response once the configuration is processed,
     * example : "COMMON_GUID_CONFIG_OK"+"!;-;!"
     */
    private static final String okResponse = "COMMON_GUID_CONFIG_OK";

    public CommonGuidConfigHandler(String key) {
        this.configKey = key;
        this.processed = false;
    }

    /**
     * Removes the marker key from the caller's map. A non-empty value applies the remaining
     * entries as common properties and returns "COMMON_GUID_CONFIG_OK!;-;!". A missing or empty
     * value returns null and applies nothing.
     */
    public StringBuilder process(HashMap configMap) {
        StringBuilder cmdback = null;
        String commonPropsEnabled = (String) configMap.remove(configKey);
        if (commonPropsEnabled != null && commonPropsEnabled.length() > 0) {
            Properties props = new Properties();
            props.putAll(configMap);

            CommonGuidConfig.getInstance().applyConfiguration(props);

            cmdback = new StringBuilder();
            cmdback.append(okResponse).append("!;-;!");
        }
        return cmdback;

    }
    public boolean isCompleted() {
        return processed;
    }

    public boolean isActive() {
        return false;
    }
}//end of class
