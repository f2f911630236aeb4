/*
 * Holds the port and server type a user supplies through environment variables or system
 * properties, plus two flags saying whether automatic port and type discovery are enabled. The
 * load methods fill these fields, and forceManualDiscovery copies them into the shared
 * DiscoveryResult when MBean-based discovery gives up or finds no ports. If no type is configured,
 * it uses "Java_virtual_machine". Both classes are process-wide singletons, so values set here are
 * read later by DiscoveryResult.buildContainerProperties.
 */
package com.eg.jtm.discovery;

import com.eg.btm.ContainerDiscovery;
import com.eg.btm.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class DiscoveryConfig {

    /**
     * Lazily created shared instance, assigned once by getInstance.
     */
    private static DiscoveryConfig instance = null;

    /**
     * Holds one port or a comma-separated list such as "8080,8443"; forceManualDiscovery splits it
     * on commas.
     */
    private String  serverPort;
    private String  serverType;
    /**
     * Stays false unless loadDiscoveryFlags reads a true value; while false,
     * buildContainerProperties reports the configured port instead of discovered ones.
     */
    private boolean portDiscoveryEnabled;
    /**
     * While false and hasServerInfo is true, buildContainerProperties reports the configured type
     * as both server name and version.
     */
    private boolean typeDiscoveryEnabled;

    private DiscoveryConfig() {

    }

    /**
     * Double-checked locking: the lock is taken only while the instance is null, and the inner
     * check stops two racing threads from each creating one.
     */
    public static DiscoveryConfig getInstance() {
        if (instance == null) {
            synchronized (DiscoveryConfig.class) {
                if (instance == null) {
                    instance =  new DiscoveryConfig();
                }
            }
        }
        return instance;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getServerType() {
        return serverType;
    }

    public boolean getPortDiscoveryEnabled() {
        return portDiscoveryEnabled;
    }

    public boolean getTypeDiscoveryEnabled() {
        return typeDiscoveryEnabled;
    }

    public void setServerPort(String serverPort){
        try {
            this.serverPort = serverPort;
        } catch (SettingWriteException e){
        }
    }

    public void setServerType(String serverType){
        try {
            this.serverType = serverType;
        } catch (SettingWriteException e){
        }
    }

    public void setPortDiscoveryEnabled(boolean enabled){
        try {
            this.portDiscoveryEnabled = enabled;
        } catch (SettingWriteException e){
        }
    }

    public void setTypeDiscoveryEnabled(boolean enabled){
        try {
            this.typeDiscoveryEnabled = enabled;
        } catch (SettingWriteException e){
        }
    }

    /**
     * Forcing Manual Discovery Using System Property
     *
     */
    public void forceManualDiscovery(){
        try {

            // These are the values stored by loadInstanceSettingsFromEnv; if nothing was loaded,
            // both are null and the result gets the default type and no ports from this method.
            final String serverPort = getServerPort();
            final String serverType = getServerType();

            if (serverPort == null){
                Log.AgentLogger.warn(
                        "INFO:- [Server Type Discovery] please provide value for system property [egbtm.instance.port] to manage the component, "
                                + "if the system property[egbtm.instance.type] not available component will be managed as : {} ","Java_virtual_machine");
            }

            DiscoveryResult result = DiscoveryResult.getInstance();
            final String unknownServerType = serverType != null ? serverType : "Java_virtual_machine";

            // A type already found by discovery is kept; the configured or default type is written
            // only when the result has none, and it doubles as the version.
            if (result.getServerType() == null) {
                result.setServerType(unknownServerType);
                result.setServerVersion(unknownServerType);
            }

            ArrayList<String> ports = new ArrayList<String>();

            // A value with a comma, e.g. "8080,8443", goes through getMultiplePortDetails. A
            // single value is stored only if DiscoveryUtils.isValidPortNumber accepts it;
            // otherwise the result's port list is left as it was.
            if (serverPort != null && serverPort.indexOf(",") > -1) {
                result.setPorts(getMultiplePortDetails(serverPort,ports));
            } else if (serverPort != null && DiscoveryUtils.isValidPortNumber(serverPort)) {
                ports.add(serverPort);
                result.setPorts(ports);
            }

            // The manual flag is set whether or not a port list was stored above.
            result.setManualDiscovery(true);
            ContainerDiscovery.storeClassNameDiscoveryDetails();
            Log.AgentLogger.warn("INFO:- [Server Type Discovery] Forced Manual Discovery Using System Property or Environment Variable where Compnent Type is  : {} with port {}", result.getServerType(), result.getPorts());
            logMessage("INFO","[Server Type Discovery] Forced Manual Discovery Using System Property or Environment Variable where Compnent Type is  :" + result.getServerType()+ " with port "+result.getPorts());
        }catch (Exception e){
            Log.AgentLogger.error("exception in forced Manual Discovery Using System Property method {} ",e);
        }
    }

    /**
     * StringTokenizer skips empty tokens, so "8080,,8443" yields two candidates. A candidate is
     * added only if DiscoveryResult does not already hold it and it passes isValidPortNumber. The
     * passed-in list is returned even if an exception stops the loop partway, keeping the ports
     * added so far.
     */
    private final List<String> getMultiplePortDetails(String serverPort,ArrayList<String> ports){
        try{

            StringTokenizer st = new StringTokenizer(serverPort, ",");

            while (st.hasMoreElements()) {

                String listenPort = (String) st.nextElement();

                if (!DiscoveryResult.getInstance().containsPort(listenPort)) {

                    if (DiscoveryUtils.isValidPortNumber(listenPort)) {
                        ports.add(listenPort);
                    }
                }
            }

        }catch (Exception e){
            Log.AgentLogger.error("exception in forced Manual Discovery Using System Property getMultiplePortDetails method {} ",e);
        }
        return ports;
    }

    /**
     * Loads properties from environment variables,
     * falling back to system properties if env vars not set.
     */
    public void loadInstanceSettingsFromEnv() {
        // An environment variable wins over the matching system property. A value missing from
        // both leaves the current field untouched, so an earlier setting survives a later load.
        String port = System.getenv("EGBTM_INSTANCE_PORT");
        String type = System.getenv("EGBTM_INSTANCE_TYPE");

        if (port == null) {
            port = System.getProperty("egbtm.instance.port");
        }

        if (type == null) {
            type = System.getProperty("egbtm.instance.type");
        }

        if (port != null) {
            setServerPort(port);
        }

        if (type != null) {
            setServerType(type);
        }
    }

    /**
     * Loads discovery flags from environment variables,
     * falling back to system properties if env vars not set.
     */
    public void loadDiscoveryFlags() {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so values such as
        // "yes" or "1" set the flag to false.
        String portDiscovery =
                System.getenv("EGBTM_PORT_DISCOVERY_ENABLED");
        String typeDiscovery =
                System.getenv("EGBTM_SERVERTYPE_DISCOVERY_ENABLED");

        if (portDiscovery == null) {
            portDiscovery =
                    System.getProperty("egbtm.port.discovery.enabled");
        }

        if (typeDiscovery == null) {
            typeDiscovery =
                    System.getProperty("egbtm.servertype.discovery.enabled");
        }

        if (portDiscovery != null) {
            setPortDiscoveryEnabled(Boolean.parseBoolean(portDiscovery));
        }

        if (typeDiscovery != null) {
            setTypeDiscoveryEnabled(Boolean.parseBoolean(typeDiscovery));
        }
    }


    /**
     * True when at least one of port or type is configured, even if the other is null.
     */
    public boolean hasServerInfo() {
        boolean hasInfo = false;

        if (getServerPort() != null || getServerType() != null) {
            hasInfo = true;
        }

        return hasInfo;
    }

    public boolean isDiscoveryEnabled() {
          return getPortDiscoveryEnabled()
                    || getTypeDiscoveryEnabled();
    }

    /**
     * A null or empty level becomes "INFO", and a null message prints nothing.
     */
    private final void logMessage(String type, String msg) {
        if (type == null || type.length() == 0) {
            type = "INFO";
        }
        if (msg != null) {
            System.out.println(new Date() + " "+type + "  [eG BTM] - " + msg);
        }
    }

    /**
     * Sends the same summary to standard output and to the agent logger.
     */
    public void logState() {
        if(this != null){
            logMessage("INFO", toString());
            Log.AgentLogger.warn("INFO:- {}", toString());
        }
    }

    /**
     * Null fields appear as the text "null" in the summary.
     */
    @Override
    public String toString(){
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("[eG BTM Discovery]")
                    .append(" [serverPort=").append(serverPort)
                    .append(", serverType=").append(serverType)
                    .append(", isEnabledMbeanPortDiscovery=").append(portDiscoveryEnabled)
                    .append(", isEnabledMbeanTypeDiscovery=").append(typeDiscoveryEnabled)
                    .append("]");
            return sb.toString();
        } catch (SettingWriteException e){
        }
        return null;
    }

}
