/*
 * Holds the property key names, the acknowledgement prefix, the message separator and the default
 * application and tier names.
 */
package com.eg.btm;

public class ConfigKeys {

    public static final String ACK_PREFIX = "ACK4BTM_";
    /**
     * Placed between the ping token and the component GUID in OffloadChecker's ping message.
     */
    public static final String SEPARATOR = "!;-;!";

    /**
     * Several keys in this group have an alternate spelling with an eG_ prefix, declared right
     * after them.
     */
    public static final String COMPONENT_GUID_KEY = "COMPONENT_GUID";
    public static final String COMPONENT_GUID_ALT_KEY = "eG_Component_GUID";
    public static final String NODE_ID_KEY = "NODE_ID";
    public static final String NODE_ID_ALT_KEY = "eG_Node_ID";

    public static final String DISCOVER_AGENT_IP_KEY = "DISCOVER_AGENT_IP";

    public static final String WRITE_CONFIG_IN_DISK_KEY = "WRITE_CONFIG_IN_DISK";
    public static final String DISCOVER_CONTAINER_ON_STARTUP_KEY = "DISCOVER_CONTAINER_ON_STARTUP";

    // Max Wait times
    public static final String DISCOVERY_MAX_WAIT_TIME_KEY = "DISCOVERY_MAX_WAIT_TIME";
    public static final String MBEAN_OBJECT_MAX_WAIT_TIME_KEY = "MBEAN_OBJECT_MAX_WAIT_TIME";
  	public static final String HEARTBEAT_INTERVAL_TIME_KEY = "HEARTBEAT_INTERVAL_TIME";

    public final static String AGENT_IP_KEY = "AGENT_IP";
    public final static String AGENT_CONTAINER_IP_KEY = "AGENT_CONTAINER_IP";
    public final static String AGENT_PORT_KEY = "AGENT_PORT";
    public static final String APPLICATION_NAME_KEY = "APPLICATION_NAME";
    public static final String APPLICATION_NAME_ALT_KEY = "eG_Application_Name";
    public static final String SERVICE_NAME_KEY = "SERVICE_NAME";
    public static final String SERVICE_NAME_ALT_KEY = "eG_Service_Name";
    public static final String TIER_NAME_KEY = "TIER_NAME";
    public static final String TIER_NAME_ALT_KEY = "eG_Tier_Name";
    public static final String GROUP_NAME_KEY = "GROUP_NAME";
    public static final String GROUP_NAME_ALT_KEY = "eG_Group_Name";
    public static final String AUTO_NAMING_KEY = "AUTO_NAMING";

    /**
     * Default names, for use where no application or tier name is configured.
     */
    public static final String DEFAULT_APPLICATION_NAME = "MyApp";
    public static final String DEFAULT_TIER_NAME = "MyTier";

    public static final String AGENT_PORT_ORDER_KEY = "AGENT_PORT_ORDER";
    public static final String AGENT_SOCKET_TIMEOUT_KEY = "AGENT_SOCKET_TIMEOUT";
    public static final String PUSH_TO_AGENT_MODE_KEY = "PUSH_TO_AGENT_MODE";
    /**
     * BtmServerStarter reads this key; the value "false" in any case turns the backward
     * compatibility check off.
     */
    public static final String BACKWARD_COMPATIBILITY_CHECK_KEY = "BACKWARD_COMPATIBILITY_CHECK";
}
