/*
 * Adds identity and deployment properties to outgoing data through one eagerly created instance.
 * addBaseProperties puts the component GUID and node id into a MethodInfo's property map,
 * addPropertiesWithApp adds the application and tier names, and addAllProperties also lets
 * JdbcUrlRegistry fill the map. addSystemProperties writes the same four entries, plus system
 * properties and the environment text, into a discovery map. Existing keys are overwritten, and
 * only RegistryFailureException is swallowed, so a NullPointerException from a null argument
 * reaches the caller.
 */
package com.eg.btm;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class, adds properties like JVM GUID, node ID, application and tier
 * names, JDBC URLs and system properties to outgoing data
 *
 */
public final class PropertyDecorator {

    private static PropertyDecorator instance;
    private static final String JVM_GUID_KEY = "JvmGUID";
    private static final String NODE_ID_KEY = "NodeID";
    private static final String SYSTEM_PROPERTIES_KEY = "SYSTEM_PROPERITES";
    private static final String SYSTEM_ENV_KEY = "SYSTEM_ENVIRONMENT_VARIABLES";
    private static final String APP_NAME_KEY = "appName";
    private static final String TIER_NAME_KEY = "tierName";

    static {
        try {
            instance = new PropertyDecorator();
        } catch (RegistryFailureException ignored) {
        }
    }

    private PropertyDecorator() {
    }

    public static PropertyDecorator getInstance() {
        return instance;
    }

    public void addBaseProperties(MethodInfo methodMetric) {
        try {
            Map methodProperties = methodMetric.getProperties();
            methodProperties.put(JVM_GUID_KEY, PropsManager.getComponentGuid());
            methodProperties.put(NODE_ID_KEY, OffloadConfig.getNodeId());
        } catch (RegistryFailureException ignored) {
        }
    }

    public void addPropertiesWithApp(MethodInfo methodMetric, boolean addContainerName) {
        try {
            Map methodProperties = methodMetric.getProperties();
            methodProperties.put(JVM_GUID_KEY, PropsManager.getComponentGuid());
            methodProperties.put(NODE_ID_KEY, OffloadConfig.getNodeId());
            methodProperties.put(APP_NAME_KEY, OffloadConfig.getApplicationName());
            methodProperties.put(TIER_NAME_KEY, OffloadConfig.getTierName());
        } catch (RegistryFailureException ignored) {
        }
    }

    /**
     * OffloadWorker.sendMethodInfo calls this on each MethodInfo just before serializing it, so
     * these entries travel with the object.
     */
    public void addAllProperties(MethodInfo methodMetric, boolean addContainerName, boolean addSystemProperties) {
        try {
            Map methodProperties = methodMetric.getProperties();
            methodProperties.put(JVM_GUID_KEY, PropsManager.getComponentGuid());
            methodProperties.put(NODE_ID_KEY, OffloadConfig.getNodeId());
            methodProperties.put(APP_NAME_KEY, OffloadConfig.getApplicationName());
            methodProperties.put(TIER_NAME_KEY, OffloadConfig.getTierName());
            JdbcUrlRegistry.populate(methodProperties);
        } catch (RegistryFailureException ignored) {
        }
    }

    public void addSystemProperties(HashMap discoveryDetails, boolean addDockerName) {
        try {
            discoveryDetails.put(JVM_GUID_KEY, PropsManager.getComponentGuid());
            discoveryDetails.put(NODE_ID_KEY, OffloadConfig.getNodeId());
            discoveryDetails.put(APP_NAME_KEY, OffloadConfig.getApplicationName());
            discoveryDetails.put(TIER_NAME_KEY, OffloadConfig.getTierName());
            discoveryDetails.put(SYSTEM_PROPERTIES_KEY, PropsManager.getSystemProperties());
            // The environment is stored as its toString text rather than as a map, while system
            // properties go in as the object PropsManager returns.
            discoveryDetails.put(SYSTEM_ENV_KEY, PropsManager.getSystemEnv().toString());
        } catch (RegistryFailureException ignored) {
        }
    }
}
