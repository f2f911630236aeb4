/*
 * Shared record of what discovery found: server type and version, listening ports, a JMX port and
 * a manual-discovery flag. The MBeanDiscovery subclasses and DiscoveryConfig.forceManualDiscovery
 * write into the one instance. buildContainerProperties then merges it with DiscoveryConfig into a
 * property table, letting configured values override discovered ones when the matching discovery
 * flag is off.
 */
package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DiscoveryResult {

    private boolean			        manualDiscovery		= false;
    /**
     * Stays null until some path stores a list. MBeanDiscovery keeps calling discoverDetails while
     * it is null, so storing even an empty list ends that loop.
     */
    private List<String> 		    ports				= null;
    private String 		  	        serverVersion		= null;
    private String					listenPort			= null;
    private String				    instancePort		= null;
    private String					instanceName    	= null;
    private String					buildLabel	    	= null;
    private String					instanceId			= null;
    private String					serverType			= null;
    /**
     * May hold "-" when discovery could not resolve the JMX port.
     */
    private String      		    jmxPort         	= null;
    private static DiscoveryResult	instance			= null;

    private DiscoveryResult() {

    }

    /**
     * Same double-checked locking as DiscoveryConfig.getInstance: the second null check prevents
     * two instances.
     */
    public static DiscoveryResult getInstance() {
        if (instance == null) {
            synchronized (DiscoveryResult.class) {
                if (instance == null) {
                    instance =  new DiscoveryResult();
                }
            }
        }
        return instance;
    }

    public boolean getManualDiscovery(){
        return manualDiscovery;
    }

    public void setManualDiscovery(boolean manualDiscovery){
        try {
            this.manualDiscovery = manualDiscovery;
        } catch (ResultWriteException e){
        }
    }

    public List<String> getPorts(){
        return ports;
    }

    /**
     * Stores the caller's list object itself, so later changes the caller makes to that list are
     * visible here.
     */
    public void setPorts(List<String> ports){
        try {
            this.ports = ports;
        } catch (ResultWriteException e){
        }
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        try {
            this.serverVersion = serverVersion;
        } catch (ResultWriteException e){
        }
    }

    public String getListenPort() {
        return listenPort;
    }

    public void setListenPort(String listenPort) {
        try {
            this.listenPort = listenPort;
        } catch (ResultWriteException e){
        }
    }

    public String getJmxPort() {
        return instancePort;
    }

    public void setInstancePort(String instancePort) {
        try {
            this.instancePort = instancePort;
        } catch (ResultWriteException e){
        }
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        try {
            this.instanceName = instanceName;
        } catch (ResultWriteException e){
        }
    }

    public String getBuildLabel() {
        return buildLabel;
    }

    public void setBuildLabel(String buildLabel) {
        try {
            this.buildLabel = buildLabel;
        } catch (ResultWriteException e){
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        try {
            this.instanceId = instanceId;
        } catch (ResultWriteException e){
        }
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        try {
            this.serverType = serverType;
        } catch (ResultWriteException e){
        }
    }

    public String getJmxPortValue() {
        return jmxPort;
    }

    public void setJmxPortValue(String jmxPort) {
        try {
            this.jmxPort = jmxPort;
        } catch (ResultWriteException e){
        }
    }

    /**
     * Forcing Manual Discovery Using System Property
     *
     */
    public void forceDiscovery(){
        try {
            DiscoveryConfig config = DiscoveryConfig.getInstance();
            config.forceManualDiscovery();
        } catch (ResultWriteException e){
        }
    }

    /**
     * Uses List.indexOf, an exact equals match, so "8080" and " 8080" count as different ports;
     * returns false while no list is stored.
     */
    public boolean containsPort(String portNo){
        try {
            if (getPorts() != null){
                return getPorts().indexOf(portNo) >= 0;
            }
        } catch (ResultWriteException e){
        }
        return false;
    }

    /**
     * True only for a stored, non-empty list.
     */
    public boolean hasPorts() {
        boolean hasPorts = false;
        List portList = getPorts();
        if (portList != null && portList.size() > 0){
            hasPorts = true;
        }
        return hasPorts;
    }

    /**
     * Fills the table in three steps: container port, JMX port, then name and version. Each key is
     * put only for a non-null, non-empty value.
     */
    public Hashtable buildContainerProperties() {
        Hashtable containerServer = new Hashtable();
        DiscoveryConfig discovery = DiscoveryConfig.getInstance();
        ArrayList containerPorts = (ArrayList) instance.getPorts();
        // With port discovery off, a configured port replaces the discovered list and is also
        // written back into this result as a one-element list.
        if (!discovery.getPortDiscoveryEnabled() && discovery.getServerPort() != null){
            containerPorts = new ArrayList();
            containerPorts.add(discovery.getServerPort());
            setPorts(containerPorts);
        }
        // Only the first port is exposed; e.g. a list ["8443","8080"] gives CONTAINER_PORT "8443".
        // The else branch falls back to the configured port when discovery stored no ports.
        if (containerPorts != null && containerPorts.size() > 0) {
            containerServer.put("CONTAINER_PORT",
                    containerPorts.get(0));
        } else if (discovery.getServerPort() != null) {
            containerServer.put("CONTAINER_PORT", discovery.getServerPort());
        }
        String jmxPort = instance.getJmxPortValue();
        // Requiring more than one character excludes the "-" placeholder stored when a port could
        // not be resolved.
        if (jmxPort != null && jmxPort.length() > 1) {
            containerServer.put("CONTAINER_JMX_PORT", jmxPort);
        }

        String containerName = instance.getServerType();
        String containerVersion = instance.getServerVersion();

        // With type discovery off and some setting configured, the configured type becomes both
        // name and version. If only a port was configured, that type is null and neither key is
        // written.
        if (!discovery.getTypeDiscoveryEnabled() && discovery.hasServerInfo()){
            containerName = discovery.getServerType();
            containerVersion = containerName;
        }

        if (containerName != null && containerName.length() > 0) {
            containerServer.put("CONTAINER_SERVER_NAME", containerName);
        }
        if (containerVersion != null && containerVersion.length() > 0) {
            containerServer.put("CONTAINER_SERVER_VERSION_NAME", containerVersion);

        }
        return containerServer;
    }

}
