/*
 * Performs no MBean lookups: each discoverDetails call logs a warning and hands over to the
 * configured port and type through forceDiscovery.
 */
package com.eg.jtm.discovery;

import com.eg.btm.Log;

public class WebSphereDiscovery extends MBeanDiscovery {

	
	@Override
	protected void discoverDetails(){
		try{
			Log.AgentLogger.warn(
					"INFO:- [Server Type Discovery] unable to find the server type for websphere looking these system property to managed "
					+ "the component [egbtm.instance.port,egbtm.instance.type]");
			discoveryResult.forceDiscovery();
		}catch(Exception e){
			Log.AgentLogger.error("exception in JavaDiscovery getOtherDetailsUsingMBeanServer method {} ",e);
		}
	}

}
