/*
 * Fallback for a JVM whose server type is unknown: it logs which instance port and type system
 * properties are needed and calls forceDiscovery on the inherited discovery result.
 */
package com.eg.jtm.discovery;

import com.eg.btm.Log;

public class JavaApplicationDiscovery extends MBeanDiscovery {


	@Override
	protected void discoverDetails() {
		
		try {
			
			Log.logger.warn("INFO:- [Server Type Discovery] unable to find the server type looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");

			super.discoveryResult.forceDiscovery();
			
		} catch (Exception e) {
			
			Log.logger.error("exception in JavaDiscovery getOtherDetailsUsingMBeanServer method {} ",e);
		}

	}

}
