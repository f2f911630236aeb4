/*
 * Detects an application server through its "amx" MBean domain and fills DiscoveryResult with the
 * server version, JMX port and network-listener ports. If "amx" is absent, discoverDetails invokes
 * bootAMX once and checks again. It then takes the instance name from the com.sun.aas.instanceName
 * property and follows that instance's config reference to its virtual servers and their
 * listeners, reading each listener's port and SSL flag. Port values written as placeholders are
 * resolved from system properties. If that route finds no listeners, it falls back to
 * forceDiscovery. Without amx, a named instance other than "server" has its ports read from fixed
 * system properties. MBeanDiscovery.connectMBeanServer calls discoverDetails again while no ports
 * are stored.
 */
package com.eg.jtm.discovery;

import com.eg.btm.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class GlassFishDiscovery extends MBeanDiscovery {

    @Override
    protected void discoverDetails() {

        try{
            // Besides reporting "amx", checkAmxDomain sets the server type as soon as an
            // amx-support or boot-amx domain is present.
            boolean isAmxDomain = checkAmxDomain(mbeanServer);

            // bootAMX is invoked at most once per call; if it throws, the error is logged and the
            // non-amx branch below runs.
            if (!isAmxDomain){
                // trying to check once agan by invoking bootAMX()...
                try{
                    String serviceName = "amx-support:type=boot-amx";
                    ObjectName objectName = new ObjectName(serviceName);
                    mbeanServer.invoke (objectName, "bootAMX", new Object[]{}, new String[]{});
                    isAmxDomain = checkAmxDomain(mbeanServer);
                }catch (Exception e){
                    Log.AgentLogger.error("Exception while invoking bootAMX() operation on GlassFish Server {} ",e);
                }
            }

            Log.AgentLogger.warn("INFO:- [Server Type Discovery] GlassFish Server - is amx domain available?{} ",isAmxDomain);

            String name = getInstanceName();

            if (isAmxDomain && name != null){

                ArrayList sslPorts = new ArrayList();
                ArrayList nonSslPorts = new ArrayList();

                // Without a config reference none of the per-config ObjectNames can be built, so
                // the method returns and connectMBeanServer's loop calls it again after its sleep.
                String configName = getConfigRef(name);

                if (configName == null){
                    Log.AgentLogger.warn("INFO:- [Server Type Discovery] unable to find {} instance config reference name, not doing auto discovery ",name);
                    return;
                }

                ArrayList virtualServerNames = getVirtualServerListeners(configName);
                ObjectName domainRootService = new ObjectName("amx:pp=,type=domain-root");
                ObjectName jmxPortService = new ObjectName("amx:pp=/domain/configs/config["+configName+"]/admin-service,type=jmx-connector,name=system");
                Object version = DiscoveryHelper.getMBeanAttribute(mbeanServer, domainRootService,"ApplicationServerFullVersion", "[GlassFish Server]");

                Object jmxPort = DiscoveryHelper.getMBeanAttribute(mbeanServer, jmxPortService, "Port", "[GlassFish Server]");

                // "-" marks an unknown port and is stored when the connector has no Port
                // attribute; buildContainerProperties skips values that short.
                String jmxPortValue = "-";

                if (jmxPort != null){
                    jmxPortValue = resolvePortValue(jmxPort);
                }
                Log.AgentLogger.warn("INFO:- [Server Type Discovery] found JMX port for [{}] instance : {}",name, jmxPortValue);
                discoveryResult.setJmxPortValue(jmxPortValue);

                // The version attribute from the domain-root MBean is preferred, and the
                // glassfish.version property is the fallback. With neither, the type and version
                // are left as they were.
                if (version != null){
                    discoveryResult.setServerVersion(version.toString());
                    discoveryResult.setServerType("GlassFish_server");
                    Log.AgentLogger.warn("INFO:- [Server Type Discovery] {} is using [{}] file for this JVM !!!",version,configName);
                }else{
                    version = System.getProperty("glassfish.version");// System Property
                    if (version != null){
                        discoveryResult.setServerVersion(version.toString());
                        discoveryResult.setServerType("GlassFish_server");
                        Log.AgentLogger.warn("INFO:- [Server Type Discovery] {} is using [{}] file for this JVM !!!",version,configName);
                    }
                }

                // Names are trimmed because splitting the NetworkListeners value on commas can
                // leave spaces, e.g. "a, b" yields "a" and " b".
                for (int i=0 ; i < virtualServerNames.size(); i++){
                    String listener = ((String) virtualServerNames.get(i)).trim();

                    // The listener name doubles as the protocol name for the SSL lookup.
                    boolean isSSLServer = isSslEnabled(configName, listener);

                    ObjectName serverPort = new ObjectName("amx:pp=/domain/configs/config["+configName+"]/network-config/network-listeners,type=network-listener,name="+listener);

                    Object port = DiscoveryHelper.getMBeanAttribute(mbeanServer, serverPort, "Port", "[GlassFish Server]");
                    String portValue = "-";

                    if (port != null){
                        portValue = resolvePortValue(port);
                    }
                    // A listener whose port attribute is missing is still recorded, as "-".
                    if (isSSLServer){
                        sslPorts.add(portValue);
                    }else{
                        nonSslPorts.add(portValue);
                    }
                }

                // Both lists empty means no listener names were found, so the configured port and
                // type are used instead.
                if (sslPorts.size() < 1 && nonSslPorts.size() < 1){
                    Log.AgentLogger.warn(
                            "INFO:- [Server Type Discovery] found server as {} but unable to collect the port details for [{}] instance",version,name);
                    Log.AgentLogger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");
                    discoveryResult.forceDiscovery();
                }else{
                    // SSL ports come first in the stored list, so buildContainerProperties, which
                    // exposes only the first port, reports an SSL port whenever one exists.
                    sslPorts.addAll(nonSslPorts);
                    discoveryResult.setPorts(sslPorts);
                    Log.AgentLogger.warn("INFO:- [Server Type Discovery] {} instance listening on : {} ports ",name,sslPorts);

                }

            }else{
                Log.AgentLogger.warn("INFO:- [Server Type Discovery] domain AMX and instance name is not available at this point for GlassFish Server, collecting ports details from SystemProperty...");
                // trying to get server details from System.getPropety
                if (name != null && !name.equals("server")){
                    collectSystemPropertyPorts();
                }
            }
        }catch(Exception e){
            Log.AgentLogger.error("Exception while checking Platform MBean Server for GlassFish Server {} ",e);

        }
    }

    /**
     * Reads the protocol's SecurityEnabled attribute. A missing attribute or an exception counts
     * as not SSL, and Boolean.parseBoolean gives true only for "true" in any letter case.
     */
    private final boolean isSslEnabled(String configName, String listenerName){

        try{
            ObjectName protocol = new ObjectName("amx:pp=/domain/configs/config["+configName+"]/network-config/protocols,type=protocol,name="+listenerName);
            Object isSecure = DiscoveryHelper.getMBeanAttribute(mbeanServer, protocol, "SecurityEnabled", configName+" ["+listenerName+"]");
            if (isSecure == null){
                return false;
            }
            Log.AgentLogger.warn("INFO:- [Server Type Discovery] SSL Enabled for {} : {} ",listenerName,isSecure);
            return Boolean.parseBoolean(isSecure.toString());
        }catch(Exception e){
            Log.AgentLogger.error("Exception while checking SecurityEnabled for GlassFish Server {} ",e);
        }
        return false;
    }

    /**
     * Queries every virtual-server MBean of the config through a name wildcard and gathers their
     * NetworkListeners values. Returns null when there is no MBean server or a call throws.
     */
    private final ArrayList<String> getVirtualServerListeners(String configName){

        try{
            if (mbeanServer == null){
                return null;
            }
            ArrayList listeners = new ArrayList();

            final ObjectName on = new ObjectName("amx:pp=/domain/configs/config["+configName+"]/http-service,type=virtual-server,name=*");
            Set dataSet = mbeanServer.queryMBeans(on,null);

            Iterator itr = dataSet.iterator();
            while (itr.hasNext()) {
                ObjectInstance instance = (ObjectInstance) itr.next();
                Object networkListeners = mbeanServer.getAttribute(instance.getObjectName(), "NetworkListeners");
                String portLisetsnerArray = networkListeners.toString();
                StringTokenizer st =null;
                // A comma at position zero is not treated as a separator, so such a value is added
                // whole.
                if (portLisetsnerArray.indexOf(",") > 0){
                    st = new StringTokenizer(portLisetsnerArray, ",");
                    while(st.hasMoreTokens()){
                        listeners.add(st.nextToken());
                    }
                }else{
                    listeners.add(portLisetsnerArray);
                }
            }
            return listeners;
        }catch (Exception ex) {
            Log.AgentLogger.error("Exception while getting virtual server names for GlassFish Server {} ",ex);
        }

        return null;
    }

    /**
     * A value isValidPortNumber accepts is returned unchanged. Otherwise the text between the
     * first "{" and the first "}" is looked up as a system property: "${HTTP_PORT}" with
     * HTTP_PORT=8080 gives "8080", and an unset property gives "-". Text without both braces is
     * returned as read.
     */
    private final String resolvePortValue(Object portObj){
        String portValue =  portObj.toString();

        try{

            if (DiscoveryUtils.isValidPortNumber(portValue)){
                return portValue;
            } else{
                int startIndex = portValue.indexOf("{");
                int endIndex = portValue.indexOf("}");

                if (startIndex > -1 && endIndex > -1){
                    portValue = getSystemPropertyValue(portValue.substring(startIndex+1, endIndex));
                }
            }
        }catch(Exception e){
            Log.AgentLogger.error("Exception while extracting System Properties for GlassFish Server : {} ",e);
        }

        return portValue;
    }


    /**
     * Scans every domain rather than stopping at the first match, so the type can be set from
     * amx-support or boot-amx in the same pass that finds amx.
     */
    private final boolean checkAmxDomain(MBeanServerConnection mbsc){
        boolean isAmxDomain = false;
        try {
            String[] mbeanDomains = mbsc.getDomains();
            for (int i=0 ; i< mbeanDomains.length ; i++){
                if (mbeanDomains[i].equalsIgnoreCase("amx")){
                    isAmxDomain = true;
                }else if (mbeanDomains[i].equalsIgnoreCase("amx-support")){
                    discoveryResult.setServerType("GlassFish_server");
                }else if (mbeanDomains[i].equalsIgnoreCase("boot-amx")){
                    discoveryResult.setServerType("GlassFish_server");
                }
            }
        } catch (Exception e) {
            Log.AgentLogger.error("Exception while checking amx domain name in GlassFish server {} ",e);
        }

        return isAmxDomain;
    }

    /**
     * Returns null, after a warning, when the property is unset or empty.
     */
    private final String getInstanceName(){
        try{
            String instanceName = System.getProperty("com.sun.aas.instanceName");
            if (instanceName != null && instanceName.length() > 0){
                return instanceName;
            } else{
                Log.AgentLogger.warn("INFO:- [Server Type Discovery] Unable to find instance name of GlassFish server from {} ",instanceName);
            }
        }catch(GlassFishLookupException e){
        }
        return null;
    }

    /**
     * Reads ConfigRef from the server MBean named after the instance; returns null, after a
     * warning, when the attribute is missing or the lookup throws.
     */
    private final String getConfigRef(String instanceName){
        try{

            ObjectName serverType = new ObjectName("amx:pp=/domain/servers,type=server,name="+instanceName);
            Object configName = DiscoveryHelper.getMBeanAttribute(mbeanServer, serverType,"ConfigRef", "[GlassFish Server]");
            if (configName != null){
                return configName.toString();
            }
        }catch(Exception e){
            Log.AgentLogger.warn("Exception while finding config.name of GlassFish server", e);
        }
        Log.AgentLogger.warn("INFO:- [Server Type Discovery] Unable to find config.name of GlassFish server");

        return null;
    }

    /**
     * Returns "-" when the property is unset or reading it throws.
     */
    private final String getSystemPropertyValue(String propertyName){

        String propValue = "-";

        try {
            String value = System.getProperty(propertyName);
            if (value != null) {
                propValue = value;
            }
        }catch(Exception e) {
            Log.AgentLogger.warn("Exception while getting [System] Property - {} & Exception is {}", propertyName, e);
        }
        return propValue;
    }

    /**
     * Checks the HTTPS, HTTP and admin listener properties in that order, skipping ports the
     * result already holds. The JMX property goes to the JMX port value instead, unless it is
     * already among the result's ports.
     */
    private final void collectSystemPropertyPorts(){

        try {

            ArrayList ports = new ArrayList();

            String httpsPort = System.getProperty("HTTP_SSL_LISTENER_PORT");
            if (httpsPort != null){
                if (!discoveryResult.containsPort(httpsPort)){
                    ports.add(httpsPort);
                }
            }

            String httpPort = System.getProperty("HTTP_LISTENER_PORT");
            if (httpPort != null){
                if (!discoveryResult.containsPort(httpPort)){
                    ports.add(httpPort);
                }
            }

            String adminPort = System.getProperty("ASADMIN_LISTENER_PORT");
            if (adminPort != null){
                if (!discoveryResult.containsPort(adminPort)){
                    ports.add(adminPort);
                }
            }

            String jmxPort = System.getProperty("JMX_SYSTEM_CONNECTOR_PORT");

            if (jmxPort != null){
                if (!discoveryResult.containsPort(jmxPort)){
                    discoveryResult.setJmxPortValue(jmxPort);
                }
            }

            if (ports.size() > 0){
                // Replaces any earlier port list rather than appending to it.
                discoveryResult.setPorts(ports);
                discoveryResult.setServerType("GlassFish_server");
                Log.AgentLogger.warn("INFO:- [Server Type Discovery] {} listening on : {} ports ",discoveryResult.getServerVersion(),ports);
            }else{
                Log.AgentLogger.warn(
                        "INFO:- [Server Type Discovery] found server as : {} but unable to collect the port details",discoveryResult.getServerVersion());
                Log.AgentLogger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");
                discoveryResult.forceDiscovery();
            }
        }catch(Exception e) {
            Log.AgentLogger.warn("Exception while getting discovery details from [System] Properties.", e);
        }
    }
}
