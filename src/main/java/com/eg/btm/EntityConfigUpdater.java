/*
 * Handles a configuration message for one named entity. process looks the entity up in the message
 * map and, when it is present, applies the ordered agent properties and the modified-properties
 * table, then turns off full-config requests in PropsManager. The returned builder holds
 * acknowledgement tokens, and isCompleted reports whether the last call matched.
 */
package com.eg.btm;

import java.util.ArrayList;
import java.util.HashMap;

public class EntityConfigUpdater implements ConfigHandler {
    /**
     * Reset at the start of every process call, so it reflects only the most recent message.
     */
    private boolean matched = false;
    private String entityName;
    private static HashMap<String, String> tokens;

    static {
        // Maps each of the two known entity names to the token appended as the final
        // acknowledgement.
        try {
            tokens = new HashMap<String, String>(2);
            tokens.put("BusinessTransTest", "BTM_PROPS_OK");
            tokens.put("KBusinessTransTest", "KBTM_PROPS_OK");
        }
        catch (EntityConfigGuard ceg) {
            
        }
        
    }

    public EntityConfigUpdater(String entityName) {
        this.entityName = entityName;
        this.matched = false;
    }

    public StringBuilder process(HashMap map) {
        matched = false;
        String entity = (String) map.get(entityName);
        StringBuilder result = null;
        if (entity != null) {
            matched = true;
            result = applyEntityConfig(entity, map);
            PropsManager.setRequestFullConfigs(false);
        }
        return result;
    }

    public boolean isCompleted() {
        return matched;
    }
    
    public boolean isActive() {
        return false;
    }

    /**
     * Applies the modified properties of the entity and builds the acknowledgement tokens,
     * each followed by the separator "!;-;!".
     */
    private final StringBuilder applyEntityConfig(String entity, HashMap configData) {
        ArrayList propsValuesByOrder = (ArrayList) configData.get("PropsValuesByOrder");
        HashMap configProps = (HashMap) configData.get("ModifiedPropsTable");
        Log.logger.debug("Updating config for the entity : {} Properties : {} Values : {}", entity,
            propsValuesByOrder, configProps); 
        StringBuilder result = new StringBuilder();
        // The ordered list is applied only when non-empty; an absent key leaves agent properties
        // untouched.
        if (propsValuesByOrder != null && propsValuesByOrder.size() > 0) {
            PropsManager.updateFromAgentProps(propsValuesByOrder, entity);
        }
        if (configProps != null && configProps.size() > 0) {
            boolean appRenameOk = false;
            boolean tierRenameOk = false;
            boolean isApplyAppName = false;
            boolean isApplyTierName = false;
            String appName = (String) configProps.get("APPLICATION_NAME");
            String tierName = (String) configProps.get("TIER_NAME");
            try {
                // A name is applied when it differs from the placeholder, or when it is the
                // placeholder and the current name is not: incoming "Orders" always applies, while
                // incoming "MyApp" applies over a current "Shop" but not over a current "MyApp";
                // the tier check matches this but ignores case.
                if (appName != null && appName.length() > 0) {
                    if (appName.equals("MyApp") && !OffloadConfig.getApplicationName().equals("MyApp")) {
                        isApplyAppName = true;
                    } else if (!appName.equals("MyApp")) {
                        isApplyAppName = true;
                    }
                } else {
                    // Missing or empty names become "none", which then takes part in the
                    // AUTO_NAMING comparison below.
                    appName = "none";
                }
                if (tierName != null && tierName.length() > 0) {
                    if (tierName.equalsIgnoreCase("MyTier") && !OffloadConfig.getTierName().equalsIgnoreCase("MyTier")) {
                        isApplyTierName = true;
                    } else if (!tierName.equalsIgnoreCase("MyTier")) {
                        isApplyTierName = true;
                    }
                } else {
                    tierName = "none";
                }
                
                // If either incoming name already equals the current one, AUTO_NAMING is set to
                // "true" in the table later passed to updateConfigProps.
                if(OffloadConfig.getApplicationName().equals(appName) || OffloadConfig.getTierName().equals(tierName)){
                    configProps.put("AUTO_NAMING","true");
                }
            } catch (Exception e) {
                Log.logger.debug(" Unable to process App&Tier data from BTM Agent. {} ",e);
            }           
            // With auto naming off, the names are stripped so updateConfigProps never sees them
            // and no rename token is emitted.
            if (!OffloadConfig.isAutoNaming()) { 
                configProps.remove("APPLICATION_NAME");
                configProps.remove("TIER_NAME");
            } else {
                if (isApplyAppName) {
                    OffloadConfig.setApplicationName(appName);                      
                    appRenameOk = true;
                }
                if (isApplyTierName) {
                    OffloadConfig.setTierName(tierName);                   
                    tierRenameOk = true;
                }
                if (appRenameOk) {
                    result.append("APP_RENAME_OK").append("!;-;!");
                }
                if (tierRenameOk) {
                    result.append("TIER_RENAME_OK").append("!;-;!");
                }
            }
        }
        // Re-checked because removing the two names can leave the table empty.
        if (configProps != null && configProps.size() > 0) {
            OffloadConfig.updateConfigProps(configProps);
        }
        // The entity's token always ends the reply; for BusinessTransTest with both renames it
        // reads APP_RENAME_OK!;-;!TIER_RENAME_OK!;-;!BTM_PROPS_OK!;-;!, and an entity outside the
        // table appends the text null.
        result.append(tokens.get(entity)).append("!;-;!");
        return result;
    }
}
