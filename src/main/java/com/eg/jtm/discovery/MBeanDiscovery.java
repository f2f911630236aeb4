/*
 * Server-specific discovery runs in two phases. connectMBeanServer first waits for an MBean
 * server, then calls the subclass's discoverDetails until a port list appears in the shared
 * DiscoveryResult. Both phases poll in 10-second steps up to limits from OffloadConfig, and on
 * time-out fall back to the user's settings through DiscoveryResult.forceDiscovery. If asking the
 * agent's initializer throws, the server is looked up directly through ManagementFactory or
 * MBeanServerFactory.
 */
package com.eg.jtm.discovery;

import com.eg.agent.MBeanServerInitializer;
import com.eg.btm.Log;
import com.eg.btm.OffloadConfig;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public abstract class MBeanDiscovery {

    /**
     * Null until connectMBeanServer sets it; discoverDetails implementations read it, so they
     * depend on a prior successful connect.
     */
    protected MBeanServer		mbeanServer 		= null;
    public DiscoveryResult	discoveryResult		= DiscoveryResult.getInstance();
    public static final String  DISCOVERY_NAME = "APM Server Discovery";

    /**
     * Connect to Platform MBean Server
     *
     */
    public void connectMBeanServer(){

        // waitTime counts attempts in 10000 ms steps rather than measuring time. With a maximum of
        // 30000, four readiness checks fail, each followed by a 10-second sleep, before the
        // time-out branch calls forceDiscovery.
        final long maxWaitTime =  OffloadConfig.getDiscoveryMaxWaitTime();
        long waitTime = 0;
        while (true) {

            if (mbeanServer == null){
                try{
                    if (MBeanServerInitializer.getInstance().isReady()){
                        mbeanServer = MBeanServerInitializer.getInstance().getServer();
                        if (mbeanServer != null) {
                            Log.AgentLogger.warn("INFO:- [{}] connection to Platform MBean Server and Platform MXBeans initialized sucessfully : {}",DISCOVERY_NAME,mbeanServer);
                            break;
                        }
                    }
                    if (waitTime < maxWaitTime) {
                        waitTime += 10000;
                        Log.AgentLogger.warn("INFO:- [{}] connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",DISCOVERY_NAME, waitTime);
                        continue;
                    }else {
                        Log.AgentLogger.warn("INFO:- [{}] time out for Platform MBean Server and Platform MXBeans connection...",DISCOVERY_NAME);
                        Log.AgentLogger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type] if available");
                        discoveryResult.forceDiscovery();
                        break;
                    }
                }catch(Exception e){
                    // if any exception during the connection, it will find the platfrom mbean server via Managemnet Factory.
                    findPlatformMBeanServer();
                }finally{
                    // Runs after each attempt, including the continue and break paths inside the
                    // try: a null server means a 10-second sleep before the next pass, and a found
                    // server ends the loop.
                    if (mbeanServer == null){
                        DiscoveryUtils.sleep(10000);
                    } else{
                        break;
                    }
                }
                continue;
            }
            break;
        }

        if (mbeanServer != null) {
            waitTime = 0;
            Log.AgentLogger.warn("INFO:- [{}]connection to Platform MBean Server and Platform MXBeans is initialized collecting details...",DISCOVERY_NAME);
            while (true) {
                // Any non-null list, even an empty one, counts as finished.
                if (discoveryResult.getPorts() == null) {
                    try {

                        discoverDetails();

                        // The limit is checked after discoverDetails, so the pass that reaches it
                        // still tries once before forceDiscovery runs.
                        if (waitTime < OffloadConfig.getMbeanMaxWaitTime()) {
                            waitTime = waitTime + 10000;
                        } else {
                            Log.AgentLogger.warn("INFO:-[{}] connection to Platform MBean Server available but MBean object not initialized waited for = [{}] ms.",
                                    DISCOVERY_NAME,OffloadConfig.getMbeanMaxWaitTime());
                            Log.AgentLogger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type] if available");
                            discoveryResult.forceDiscovery();
                            break;
                        }
                    } catch (Exception e) {
                        Log.AgentLogger.warn(
                                "INFO:- [{}]exception while collecting details using mbean server {} ",DISCOVERY_NAME, e);


                    } finally {
                        // Once ports are stored, by discovery or by forceDiscovery, the manual
                        // flag is set and the loop ends; otherwise it sleeps 10 seconds and
                        // retries.
                        if (discoveryResult.getPorts() == null) {
                            DiscoveryUtils.sleep(10000);
                        } else {
                            discoveryResult.setManualDiscovery(true);
                            break;
                        }
                    }
                } else {
                    break;
                }

            }
        } else {
            Log.AgentLogger.warn("INFO:- [{}] unable to get Platform MBean Server object...",DISCOVERY_NAME);
        }
    }

    /**
     * Reads ManagementFactory's private platformMBeanServer field by reflection. That value may be
     * null, in which case the caller sleeps and retries. If reflection throws, the first server
     * registered with MBeanServerFactory is taken.
     */
    private final void findPlatformMBeanServer(){
        try{
            Field platformServerField = ManagementFactory.class.getDeclaredField("platformMBeanServer");
            platformServerField.setAccessible(true);
            mbeanServer = (MBeanServer) platformServerField.get(null);
            Log.AgentLogger.warn("INFO:- [{}] Discovered PlatformMBeanServer !!!.",DISCOVERY_NAME);
        }catch (Exception e){
            try{
                List mbeanServer = MBeanServerFactory.findMBeanServer(null);
                if (mbeanServer.size() > 0) {
                    Log.AgentLogger.warn("INFO:- [{}] Discovered " + mbeanServer.size() + " MBeanServer via Factory : {} ",DISCOVERY_NAME, mbeanServer);
                    this.mbeanServer =  ((MBeanServer) mbeanServer.get(0));
                }

            }catch(Exception ex){
                Log.AgentLogger.error("INFO:- [{}] Lacking permissions to obtain platformMBeanServer object {} ",DISCOVERY_NAME,ex);
            }
        }
    }

    /**
     * Called repeatedly while DiscoveryResult has no port list, so implementations signal success
     * by storing ports and must cope with repeat calls; exceptions are logged by the caller.
     */
    protected abstract void discoverDetails ();

}
