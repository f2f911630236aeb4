/*
 * Finds the Tomcat server MBean in the inherited mbeanServer, records its version and server type,
 * then collects the ports of HTTP connectors and whether any of them uses https. Results go into
 * the inherited discoveryResult. When no connector port is found it calls forceDiscovery instead
 * of setting ports. Any exception is logged and ends the method without being rethrown.
 */
package com.eg.jtm.discovery;

import com.eg.btm.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class TomcatDiscovery extends MBeanDiscovery {

  @Override
  protected void discoverDetails() {
    try {
      Set<String> ports = new HashSet<String>();
      String version = null;
      String registeredServerName = null;
      Set<String> https = new HashSet<String>();
      boolean isHttps = false;

      ObjectName serverName = null;

      String domains[] = mbeanServer.getDomains();
      // The first of the three known domains, in getDomains order, wins; if none is present,
      // discovery stops before anything is recorded.
      for (int domain = 0; domain < domains.length; domain++) {
        if (("Catalina".equals(domains[domain]))
            || ("Standalone".equals(domains[domain]))
            || ("Tomcat".equals(domains[domain]))) {
          serverName = new ObjectName(domains[domain] + ":type=Server");
          break;
        }
      }

      if (serverName == null) {
        Log.logger
            .warn(
                "INFO:- [Server Type Discovery] server mbean domain not found for  : [{}] server, stopping the auto discovery process ",
                "TOMCAT");
        return;
      }

      Log.logger
          .warn("INFO:- [Server Type Discovery] server mbean object : {} ", serverName);

      Object result = DiscoveryHelper.getMBeanAttribute(mbeanServer, serverName,
          "serverInfo", "[Tomcat_server]");
      // A missing serverInfo becomes "-", which skips setting version and type but still lets port
      // collection run.
      version = (result != null) ? result.toString() : "-";
      if (!version.equals("-")) {
        discoveryResult.setServerVersion(version);
        discoveryResult.setServerType("Tomcat_server");
        Log.logger
            .warn("INFO:- [Server Type Discovery] server name/version : {} ", version);
      }

      // HTTP connectors are matched either by "HTTP/1.1" or by an "Http11" protocol class name.
      QueryExp highVersionHTTP = Query.match(Query.attr("protocol"),
          Query.value("HTTP/1.1"));
      QueryExp lowerVersionHTTP = Query.anySubString(Query.attr("protocol"),
          Query.value("Http11"));
      QueryExp workingHTTP = Query.or(highVersionHTTP, lowerVersionHTTP);

      // The ObjectName pattern matches every Connector in any domain, and workingHTTP then narrows
      // that to HTTP connectors.
      for (Iterator<ObjectName> iter = mbeanServer
          .queryNames(new ObjectName("*:type=Connector,*"), workingHTTP)
          .iterator(); iter.hasNext();) {
        ObjectName objname = iter.next();
        result = DiscoveryHelper.getMBeanAttribute(mbeanServer, objname, "scheme",
            "[Tomcat_server]");
        String scheme = (result != null) ? result.toString() : "-";
        // The port comes from the object name's port key rather than from an attribute; a name
        // without that key adds null.
        String port = objname.getKeyProperty("port");
        // A missing scheme attribute reads as "-" and so counts as plain http.
        if (scheme.equalsIgnoreCase("https")) {
          https.add(port);
          isHttps = true;
        } else {
          ports.add(port);
        }
      }
      if (https.size() < 1 && ports.size() < 1) {
        Log.logger
            .warn(
                "INFO:- [Server Type Discovery] found server as : {} but unable to collect the port details",
                version);
        Log.logger
            .warn(
                "INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");
        discoveryResult.forceDiscovery();
      } else {
        // Both sets are merged into one HashSet, so list order is arbitrary and a port seen twice
        // appears once; e.g. an http connector on 8080 and an https one on 8443 give ports 8080
        // and 8443 in some order, and instance name https.
        https.addAll(ports);
        discoveryResult.setPorts(new ArrayList<String>(https));
        Log.logger.warn("INFO:- [Server Type Discovery] {} listening on : {} ports ",
            version, https);
      }
      // Set even when no port was found, so forced discovery still records "http".
      String scheme = (isHttps) ? "https" : "http";
      discoveryResult.setInstanceName(scheme);
      Log.logger.warn("INFO:- [Server Type Discovery] {} is using scheme as : {} ",
          version, scheme);
    } catch (Exception any) {
      Log.logger
          .error("Exception while collecting Tomcat server details for auto discovery : {} ",
              any);
    }
  }
}
