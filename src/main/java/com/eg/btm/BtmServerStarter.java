/*
 * Starts Java BTM at most once per JVM, using a double-checked flag under the class lock. Startup
 * runs bootstrap steps, then validates the home directory, the connection properties file and the
 * port. It then starts discovery, reloads config and starts the offload checker, metric collector
 * and stall watcher. Only after that does it enable BTM and start the daemon server thread. Each
 * abort path disables BTM, sets the flag and returns false, so the block is not run again. stop()
 * asks the server thread to stop, and only after a successful start.
 */
package com.eg.btm;

import com.eg.jtm.learning.LearningConfig;
import com.eg.jvmmonitor.JvmMetricCollector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * BTMServer gets invoked from here.
 */
public class BtmServerStarter {

  /**
   * Set true on the abort paths as well as on success, so the startup block is entered at most
   * once.
   */
  static boolean started = false;
  static ServerThread btmServer = null;

  public static boolean start() {

    try {
      if (!started) {
        synchronized (BtmServerStarter.class) {
          if (!started) {

            ContainerDetector.getInstance();
            Log.initialize();
            // BTM stays disabled through bootstrap and validation; enableBtm is called only after
            // every check has passed and the background pieces are running.
            PropsManager.disableBtm();

            ConfigBootstrap.init();

            Log.logger.info("*******************************************************************************************");
            Log.logger.info("******************** eG Java Business Transaction Monitoring (BTM) Begins *****************");
            Log.logger.info("*******************************************************************************************");

            // Without a properties directory none of the file checks below can run, so startup
            // ends here.
            if (PropsManager.propsDir == null) {
              Log.logger.error("BTM_Error: EG_BTM_HOME property was not set!! Aborting BTM startup...");
              PropsManager.disableBtm();
              started = true;
              return false;
            }

            //Validate the BTM configuration
            if (!validateConfiguration()) {
              Log.logger.error("BTM_Error: Aborting BTM Startup");
              PropsManager.disableBtm();
              started = true;
              return false;
            }

            Log.logger.info("Working in directory {} ", PropsManager.propsDir);
            PropsManager.ensureJvmGuid();

            ContainerDiscovery.startDiscovery();

            CommonGuidConfig config = CommonGuidConfig.getInstance();
            // A config that is already loaded is refreshed through CommonGuidConfig; otherwise
            // every property file is read afresh through PropsManager.
            if (config.isLoaded()) {
              config.reloadConfig();
            } else {
              PropsManager.reloadAllProps();
            }
            PropertyFilesTracker.startTracking();

            // The offload check thread starts unless the backward compatibility check is switched
            // off, and then only when the checker's current type reports isSet.
            if (!isBackwardCompatCheckDisabled()) {
              OffloadChecker offloadChecker = OffloadChecker.getInstance();
              if (offloadChecker.getCheckType().isSet()) {
                offloadChecker.setCheckType(CheckType.OFFLOAD);
                Thread checkerThread = new Thread(offloadChecker, "Offload_Checker_Frm_StartServer");
                checkerThread.setDaemon(true);
                checkerThread.start();
              }
            }

            new JvmMetricCollector(PropsManager.getComponentGuid());
            StallWatcher.start(); // here, not from the first request, whose context its thread would inherit

            // Enabled before the server thread starts, so the thread sees BTM switched on from its
            // first run.
            PropsManager.enableBtm();
            btmServer = new ServerThread();
            btmServer.setDaemon(true);
            btmServer.setName("BTM_Server");
            btmServer.start();
            // Set only after the server thread has started; an exception thrown earlier leaves it
            // false, and start() then returns false.
            started = true;

            LearningConfig.getInstance();
            ThreadMxBeanHolder.getThreadMXBean();
            new LoggerRegistrationThread().start();
          }
          // Runs for any caller that got past the outer check, including the call that just
          // finished startup.
          ContainerDiscovery.logDiscoveryDetails();
        }
      }

    } catch (Exception e) {
      // Written with System.out and printStackTrace instead of Log, so the failure shows even when
      // it happened before or inside Log.initialize.
      System.out.println("Exception While Starting Thread...");
      e.printStackTrace();
    }
    return started;
  }

  public static void stop() {
    System.out.println(" stopBTMServer : btmSrv :" + btmServer + " started :" + started);
    // Does nothing before a successful start, or when startup aborted before the thread was
    // created.
    if (btmServer != null && started) {
      btmServer.stopServer();
    }
  }

  /**
   * Returns true only when the property equals "false" in any letter case, for example "FALSE". A
   * missing value, any other value or a StartupException leaves the check enabled.
   */
  public static boolean isBackwardCompatCheckDisabled() {
    boolean backwardCompatCheckDisabled = false;
    try {
      String value = PropsManager.getProperty(ConfigKeys.BACKWARD_COMPATIBILITY_CHECK_KEY);
      if (value != null && value.equalsIgnoreCase("false")) {
        backwardCompatCheckDisabled = true;
      }
    } catch (StartupException e) {
      // ignore exception.
    }
    return backwardCompatCheckDisabled;
  }

  //check EG_BTM_HOME exsits, can read connection props, then port available.
  private static boolean validateConfiguration() {

    // Validation order matters: initFilePaths must run before getBtmOtherFile is used, and the
    // port is read from the file before the full property load.
    if (new File(PropsManager.propsDir).isDirectory() == false) {
      Log.logger.error("BTM_Error: Cannot find EG_BTM_HOME directory : {} ", PropsManager.propsDir);
      return false;
    }

    PropsManager.initFilePaths();

    //check connection props exist and not empty.
    if (PropsManager.isFileNonEmpty(PropsManager.getBtmOtherFile()) == false) {
      Log.logger.error("BTM_Error: Could not find BTM connection properties file in {} or the file is empty ",
        PropsManager.propsDir);
      return false;
    }

    Properties p = new Properties();
    try {
      // The file is parsed here only to read BTM_Port; the full property load happens further
      // down.
      p.load(new BufferedInputStream(new FileInputStream(PropsManager.getBtmOtherFile())));
    } catch (IOException e) {
      Log.logger.error("BTM_Error: Exception while getting props from {} {} ",
        PropsManager.getBtmOtherPath(), e);
      return false;
    }

    // Only the presence of the entry is checked here; the value reaches checkPortAvailability as a
    // string.
    String port = p.getProperty("BTM_Port");
    if (port == null) {
      Log.logger.error("BTM_Error: Could not find BTM_Port entry in the connection properties file.");
      return false;
    }

    PropsManager.loadDefaults();

    // Checked again before the full load; if the file is empty at this point, the defaults loaded
    // just above stay in effect.
    if (PropsManager.isFileNonEmpty(PropsManager.getBtmOtherFile()))
      PropsManager.loadAllProps(true);
    else
      Log.logger.warn("Props file was not valid. Could not load props from file."
        + " Using default values instead");

    // check if port is available.
    if (isBackwardCompatCheckDisabled() == false || PropsManager.isPushToAgentMode()) {
      // A non-null message means the port cannot be used and startup is aborted. This check is
      // skipped only when the backward compatibility check is off and push-to-agent mode is off.
      String errMsg = CommonUtils.checkPortAvailability(port);
      if (errMsg != null) {
        Log.logger.error("BTM_Error: " + errMsg);
        return false;
      }
    }

    System.out.println("OK to start BTM");
    return true;
  }

}
