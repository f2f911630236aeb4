/*
 * Discovers a Jetty server. It reads the version from the server MBeans to set the type and
 * version, then gathers the connector ports. When no connector port is found, it falls back to
 * forceDiscovery.
 */
package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import com.eg.btm.Log;

public class JettyDiscovery extends MBeanDiscovery {
		
	@Override
	protected void discoverDetails() {

		try{

			ObjectName serverInstances = new ObjectName("org.eclipse.jetty.server:type=server,id=*");
			
			//Get Jetty Version
			Object version = null;
			
			Set<ObjectInstance> servers = mbeanServer.queryMBeans(serverInstances,null);
			
			// With several server MBeans, the version of the last one enumerated is kept.
			for (ObjectInstance eachServer : servers) {
			
				version = mbeanServer.getAttribute(eachServer.getObjectName(), "version");
			
			}
			
			String serverVersion = (version!=null)?version.toString():"-";

			if (!serverVersion.equals("-")) {			
				discoveryResult.setServerVersion("JETTY/"+serverVersion);
				discoveryResult.setServerType("Jetty_server");
				Log.logger.warn("INFO:- [Server Type Discovery] server name/version : {}/{}","JETTY",serverVersion);
			}
			
			// Ports are collected even when no version was found.
			this.findAllPorts();
			
		}catch (Exception ex){
			
			Log.logger.error("exception in jetty discovery getOtherDetailsUsingMBeanServer method {} ",ex);
		}
	}
	
	private final void findAllPorts() {

		// The HashSet drops duplicate ports across connectors but keeps no order.
		HashSet<String> portList = new HashSet<String>();

		try {
			
			if(mbeanServer != null ){
				
				ObjectName portsname = new ObjectName("org.eclipse.jetty.server:context=*,type=serverconnector,id=*");
				
				Set<ObjectInstance> ports = mbeanServer.queryMBeans(portsname,null);
				
				for (ObjectInstance eachPort : ports) {
					// getAttribute is called directly, so one failing connector ends the loop in
					// the catch below, and then neither ports nor forceDiscovery are set.
					portList.add(mbeanServer.getAttribute(eachPort.getObjectName(),"port").toString());
				}
				
				if(portList.size() >= 1){
					discoveryResult.setPorts(new ArrayList<String>(portList));
					Log.logger.warn("INFO:- [Server Type Discovery] {} listening on : {} ports ",discoveryResult.getServerType(),portList);
				}else {
					Log.logger.warn("INFO:- [Server Type Discovery] found server as : {} but unable to collect the port details",discoveryResult.getServerVersion());
					Log.logger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");
					discoveryResult.forceDiscovery();
				}
			}
			
		} catch (Exception e) {
			Log.logger.error("exception in jetty discovery findAllPorts method {} ",e);	
		}
	}
	
}
