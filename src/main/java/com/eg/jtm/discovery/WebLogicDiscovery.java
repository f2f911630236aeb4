/*
 * Reads WebLogic server details through a runtime MBeanServer fetched by reflection from the
 * static runtimeMBeanServer field of ManagementService. discoverDetails runs the steps in order:
 * connect, read the server name from the weblogic.Name system property, then record ports, then
 * version and server type, in the inherited discoveryResult. The query methods need mbeanServer2
 * to be set by connectMBeanServer2 first and otherwise return null or an empty list. Most of them
 * address the MBean com.bea:Name=<server>,Type=ServerRuntime, built once and cached. Exceptions
 * are logged, not rethrown.
 */
package com.eg.jtm.discovery;

import com.eg.btm.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class WebLogicDiscovery extends MBeanDiscovery {

  /**
   * Cached after the first successful build; later calls reuse it whatever server name they pass.
   */
  private ObjectName serverRuntimeName = null;

  /**
   * Stays null until connectMBeanServer2 finds the runtime server; each query checks it first.
   */
  private MBeanServer mbeanServer2 = null;

  @Override
  protected void discoverDetails() {
    try {
      // Must come first, because collectPorts and collectServerVersion do nothing while
      // mbeanServer2 is null.
      connectMBeanServer2();
      String serverName = getServerName();
      collectPorts(serverName);
      collectServerVersion(serverName);

    } catch (Exception e) {
      Log.logger.error(
          "exception in jboss discovery getOtherDetailsUsingMBeanServer method {} ", e);
    }
  }

  // Looks up the WebLogic runtime MBeanServer, retrying up to 12 times.
  public void connectMBeanServer2() {
    try {
      int count = 0;
      // The loop is skipped entirely if a server was already found. It makes at most 12 tries with
      // a 10-second pause after each miss, about two minutes, before giving up with the field
      // still null.
      while (mbeanServer2 == null && count < 12) {

        // A ClassNotFoundException or a missing field lands in the outer catch, which ends the
        // retries at once.
        Class<?> msClass = Thread.currentThread().getContextClassLoader()
            .loadClass("weblogic.management.provider.ManagementService");

        Field f = msClass.getDeclaredField("runtimeMBeanServer");
        f.setAccessible(true);

        // Field.get on a static field ignores its argument, so passing the class object still
        // reads the static value.
        mbeanServer2 = (MBeanServer) f.get(msClass);

        if (mbeanServer2 != null) {

          // On success it waits a further 30 seconds before marking the result as manual discovery
          // and leaving the loop.
          DiscoveryUtils.sleep(30000);
          super.discoveryResult.setManualDiscovery(true);

          Log.logger
              .warn("INFO:- [Server Type Discovery] Found MBeanServer Object : {} ",
                  mbeanServer2);
          break;
        }

        count++;

        Log.logger
            .warn(
                "INFO:- [Server Type Discovery] MBeanServer Object not found sleeping for 6 sec and retrying number : {} ",
                count);

        DiscoveryUtils.sleep(10000);

      }

    } catch (Exception e) {
      Log.logger.error(
          "exception in weblogic discovery constructMbeanObject method {} ", e);
    }
  }

  private final ObjectName getServerRuntimeObject(String serverName) {
    try {

      if (this.serverRuntimeName == null) {
        // A null serverName yields "Name=null" in the string; a malformed name throws, and that is
        // logged and returned as null.
        this.serverRuntimeName = new ObjectName(
            "com.bea:" + "Name=" + serverName
                + ",Type=" + "ServerRuntime");
      }

      return this.serverRuntimeName;

    } catch (Exception e) {
      Log.logger.error(
          "exception in weblogic discovery getServerRuntimeObject method {} ", e);
      return null;

    }
  }

  public String getServerName() {
    try {
      return System.getProperty("weblogic.Name");
    } catch (PropertyReadException p) {

    }
    return null;
  }

  /**
   * Reads the SSLListenPortEnabled and ListenPortEnabled flags, then the SSLListenPort and/or
   * ListenPort values they allow, SSL first; e.g. both enabled on 7002 and 7001 gives [7002,
   * 7001]. When neither flag is true the plain ListenPort is still read. A null flag attribute
   * makes toString throw, so nothing is recorded and the error is logged.
   */
  public void collectPorts(String serverName) {

    try {
      if (null != mbeanServer2) {

        List<String> ports = new ArrayList<String>();

        ObjectName serverRuntimeObject = getServerRuntimeObject(serverName);

        Object s_sslPort = DiscoveryHelper.getMBeanAttribute(mbeanServer2,
            serverRuntimeObject, "SSLListenPortEnabled",
            serverName);

        Object n_sslPort = DiscoveryHelper.getMBeanAttribute(mbeanServer2,
            serverRuntimeObject, "ListenPortEnabled",
            serverName);

        // parseBoolean is true only for the text "true" in any letter case, so any other value
        // counts as disabled.
        boolean isSSLEnabled = Boolean.parseBoolean(s_sslPort.toString());
        boolean isNormalEnabled = Boolean
            .parseBoolean(n_sslPort.toString());

        String sslPort = "null";
        String nport = "null";

        if (isSSLEnabled && isNormalEnabled) {

          sslPort = mbeanServer2
              .getAttribute(serverRuntimeObject,
                  "SSLListenPort")
              .toString();
          nport = mbeanServer2
              .getAttribute(serverRuntimeObject,
                  "ListenPort")
              .toString();

          ports.add(sslPort);
          ports.add(nport);

        } else if (isSSLEnabled) {
          sslPort = mbeanServer2
              .getAttribute(serverRuntimeObject,
                  "SSLListenPort")
              .toString();
          ports.add(sslPort);
        } else {
          nport = mbeanServer2
              .getAttribute(serverRuntimeObject,
                  "ListenPort")
              .toString();
          ports.add(nport);
        }

        if (ports.size() > 0) {

          Log.logger.warn(
              "INFO:- [Server Type Discovery] {} listening on : {} ports ",
              serverName, ports);
          super.discoveryResult.setPorts(ports);

        } else {
          Log.logger
              .warn(
                  "INFO:- [Server Type Discovery] unable to find port for looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");
          super.discoveryResult.forceDiscovery();
        }
      }

    } catch (Exception e) {
      Log.logger.error("exception in weblogic discovery getPort method {} ", e);
    }
  }

  /**
   * Reads WeblogicVersion first, so if that read throws, neither the server type nor the version
   * is set.
   */
  public void collectServerVersion(String serverName) {

    try {
      if (null != mbeanServer2) {

        ObjectName serverRuntimeObject = getServerRuntimeObject(serverName);

        String version = mbeanServer2
            .getAttribute(serverRuntimeObject,
                "WeblogicVersion")
            .toString();
        super.discoveryResult
            .setServerType("WebLogic_server");

        Log.logger.warn("INFO:- [Server Type Discovery] Version : {} ",
            version);

        super.discoveryResult.setServerVersion(version);

      }

    } catch (Exception e) {
      Log.logger.error(
          "exception in weblogic discovery getServerVersion method {} ", e);
    }

  }

  /**
   * ActivationTime is returned as its string form, or null when there is no server or the read
   * fails.
   */
  public String getStartupDuration(String serverName) {

    try {
      if (null != mbeanServer2) {

        ObjectName serverRuntimeObject = getServerRuntimeObject(serverName);

        String startupDuration = mbeanServer2
            .getAttribute(serverRuntimeObject, "ActivationTime")
            .toString();
        Log.logger.warn(
            "INFO:- [Server Type Discovery] {} ActivationTime is [{}] milliseconds ",
            serverName, startupDuration);

        return startupDuration;
      }
    } catch (Exception e) {
      Log.logger.error(
          "exception in weblogic discovery getStartupDuration method {} ", e);
    }
    return null;
  }

  public String getHomeDirectory(String serverName) {

    try {
      if (null != mbeanServer2) {

        // Same cached ServerRuntime name, so a different serverName here still reads the first
        // server's WeblogicHome.
        ObjectName serverRuntimeObject = getServerRuntimeObject(serverName);

        String homeDirectory = mbeanServer2
            .getAttribute(serverRuntimeObject,
                "WeblogicHome")
            .toString();

        Log.logger.warn(
            "INFO:- [Server Type Discovery] {} Home Directory : {} ",
            serverName, homeDirectory);

        return homeDirectory;
      }
    } catch (Exception e) {
      Log.logger.error("exception in weblogic discovery getHomeDir method {} ",
          e);
    }
    return null;
  }

  public String getScheme(String serverName) {

    try {
      if (null != mbeanServer2) {

      }

    } catch (Exception e) {
      Log.logger.error("exception in weblogic discovery getScheme method {} ",
          e);
    }
    return null;

  }

  // Returns context root and status of each deployed web application, in pairs.
  public List<String> getDeployedApplications(String serverName) {

    List<String> appList = new ArrayList<String>();

    try {
      if (null != mbeanServer2) {

        // A pattern name with wildcards for Name and ApplicationRuntime matches every
        // WebAppComponentRuntime under this server; it is built here instead of using the cached
        // ServerRuntime name.
        ObjectName serverRuntimeObject = new ObjectName(
            "com.bea:" + "ServerRuntime="
                + serverName + "," + "Name=*,ApplicationRuntime=*,"
                + "Type=WebAppComponentRuntime");

        Set<ObjectInstance> set = mbeanServer2.queryMBeans(serverRuntimeObject,
            null);

        // Each match adds two entries, context root then status, so two applications give a list
        // of four: ctxA, statusA, ctxB, statusB.
        for (ObjectInstance instance : set) {

          String contextPath = mbeanServer2
              .getAttribute(instance.getObjectName(),
                  "ContextRoot")
              .toString();
          appList.add(contextPath);
          String appStatus = mbeanServer2
              .getAttribute(instance.getObjectName(), "Status").toString();
          appList.add(appStatus);

        }
        Log.logger.warn(
            "INFO:- [Server Type Discovery] List of deployed application under {} : {} ",
            serverName, appList);

      }
    } catch (Exception e) {
      Log.logger.error(
          "exception in weblogic discovery getServiceName method {} ", e);
    }

    // An error partway through still returns the pairs gathered so far; without a server the list
    // is empty.
    return appList;

  }

  public String getState(String serverName) {

    try {
      if (null != mbeanServer2) {

        // Reads the State attribute of the cached ServerRuntime MBean; null when there is no
        // server or the read fails.
        ObjectName serverRuntimeObject = getServerRuntimeObject(serverName);

        String state = mbeanServer2
            .getAttribute(serverRuntimeObject, "State")
            .toString();
        Log.logger.warn("INFO:- [Server Type Discovery] {} is in [{}] state",
            serverName, state);

        return state;
      }

    } catch (Exception e) {
      Log.logger.error("exception in weblogic discovery getState method {} ",
          e);
    }
    return null;
  }

  public String getDefaultValue() {
    return null;
  }
}
