/*
 * Timer job that, on each run, polls the modification times of the agent's property files and
 * reloads any that changed. It also drives the heartbeat, JVM monitoring start-up, daylight-time
 * tracking and periodic log maintenance. The constructor resolves the properties directory and
 * notes whether the logging, other, config and threshold files are non-empty; this instance
 * watches those four only if they were. Messages for the agent go through ThreadPoolManager's
 * queue as fields joined by !;-;!. The heartbeat timer, the log timers and the run counter are
 * static and shared by every instance.
 */
package com.eg.btm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TimerTask;

public class TrackerTask extends TimerTask {

	/**
	 * Last seen modification time of each file. -1 means none seen yet, so for the config,
	 * threshold, other and common files the first run counts as a change and triggers a reload.
	 */
	private long mainPropsModified = -1;

	private long otherPropsModified = -1;

	private long configPropsModified = -1;

	private long thresholdPropsModified = -1;

	private long commonPropsModified = -1;

	private String homeDir = null;

	private boolean homeDirValid;

	/**
	 * Set once in the constructor; a file that becomes non-empty later is not watched by this
	 * instance.
	 */
	private boolean mainPropsEnabled = false;

	private boolean otherPropsEnabled = false;

	private boolean configPropsEnabled = false;

	private boolean thresholdPropsEnabled = false;

	private String btmPort;

	private String designatedAgentHost;

	/**
	 * -1 means the action has never run, which makes the first eligible check act at once.
	 */
	private static long lastHeartbeatTime = -1;
	private static long lastFileAccessGrantedTime = -1;
	private static long lastLogDeleteTime = -1;
	private static long lastLogFileUpdateTime = -1;
	private static long waitInterval = 360 * 60 * 1000; // 6hr; 
	/**
	 * Counts both runs and constructions. Log maintenance fires when the counter is a multiple of
	 * 60, and loading of the common props is retried when it is a multiple of 5.
	 */
	private static long trackerCounter = 0;
	/**
	 * Starts true so the first heartbeat check also asks for the test configuration.
	 */
	private static boolean heartbeatPending = true;

	private static final String MODIFIED_PREFIX = "Modification detected for file ";

	private long lastFilePropsModified = -1;

	private long lastCustomPropsModified = -1;

	public TrackerTask() {
		try {
			// When the file paths are not set yet, the directory comes from the EG_BTM_HOME system
			// property and the paths are derived from it.
			if ((PropsManager.getBtmOtherFile() == null) || (PropsManager.getBtmLoggingFile() == null)) {
				PropsManager.propsDir = System.getProperty("EG_BTM_HOME");
				this.homeDir = PropsManager.propsDir;
				PropsManager.initFilePaths();
			}
			this.mainPropsEnabled = PropsManager.isFileNonEmpty(PropsManager.getBtmLoggingFile());
			this.otherPropsEnabled = PropsManager.isFileNonEmpty(PropsManager.getBtmOtherFile());
			this.configPropsEnabled = PropsManager.isFileNonEmpty(PropsManager.getConfigFile());
			this.thresholdPropsEnabled = PropsManager.isFileNonEmpty(PropsManager.getThresholdFile());
			if (this.otherPropsEnabled) {
				PropsManager.loadDefaults();
				PropsManager.loadAllProps(true);
				// The class filter configuration is reloaded when either exclude count is zero or
				// less.
				if ((com.eg.agent.ClassFilter.getExcludeClassCount() <= 0) || (com.eg.agent.ClassFilter.getExcludePojoCount() <= 0)) {
					com.eg.agent.ClassFilter.loadFilterConfig();
				}

			}

			// Read again after loading. A null or empty directory turns off the config, threshold
			// and other file checks.
			this.homeDir = PropsManager.propsDir;
			if ((this.homeDir != null) && (this.homeDir.length() > 0)) {
				this.homeDirValid = true;
			} else {
				this.homeDirValid = false;
			}
		} catch (Exception ex) {
			System.out.println(" Exception Occured in  TrackerTask Contructor.....");
			ex.printStackTrace();
			this.homeDirValid = false;
		}
		trackerCounter++;
	}

	@Override
	public void run() {
		// One timestamp serves the whole run, so every timed check compares against the same
		// instant.
		final long now = System.currentTimeMillis();
		checkMainProps();
		checkOtherProps();
		this.checkJvmMonitoring();
		TimeZoneTracker.checkDaylightChange();
		com.eg.agent.trace.utils.StatusCodeReporter.sendStatusCodes();
		// Config, threshold and heartbeat handling are skipped in push-to-agent mode; threshold
		// and heartbeat handling also need offload data collection.
		if (!PropsManager.isPushToAgentMode()) {
			checkConfigProps();
			if (OffloadConfig.isOffloadDataCollection()) {
				checkThresholdProps();
				checkHeartbeat(now);
			}
		}

		checkCustomProps();
		checkFileProps();
		checkCommonProps();
		// Log file access, clean-up and path update run once every 60 runs
		if (trackerCounter % 60 == 0 ? true : false) {
			grantLogFileAccess(now);
			cleanUpLogFolder(now);
			updateLogFilePath(now);

			// Resetting to 0 before the increment below leaves the counter at 1, as before the
			// first run, so the block fires again 60 runs later. Each method inside still applies
			// its own six-hour gate.
			trackerCounter = 0;
		}

		trackerCounter++;
		// Read only for the debug log line that follows.
		boolean isRunning = com.eg.jtm.sampling.SamplingController.getInstance().isEnabled();
		Log.logger.debug("TrackerTask - Currently Sampling is running ? {}", isRunning);
	}

	private final void updateLogFilePath(long currentTime) {
		try {
			if (!OffloadConfig.isOffloadDataCollection()) {
				return;
			}

			boolean isUpdate = false;
			// The first call updates at once; later calls update only after waitInterval has
			// passed. For example, with the last update at 0 ms, a run at 21,000,000 ms skips and
			// a run at 21,600,000 ms updates.
			if (lastLogFileUpdateTime > -1) {
				if ((currentTime - lastLogFileUpdateTime) >= waitInterval) {
					isUpdate = true;
					lastLogFileUpdateTime = currentTime;
				}
			} else {
				isUpdate = true;
				lastLogFileUpdateTime = currentTime;
			}
			Log.logger.trace("[eG BTM Log File Update] previousLogFileUpdatedTime: {} ms & Waittime: {} ms & Update modfied time : {} ",
					lastLogFileUpdateTime, waitInterval, isUpdate);

			if (isUpdate) {
				ThreadPoolManager threadMngr = ThreadPoolManager.getInstance();
				StringBuilder logPathMsg = new StringBuilder();
				// The message fields are LogPath, the component GUID, the log folder and the log
				// file path.
				logPathMsg.append("LogPath").append("!;-;!").append(PropsManager.getComponentGuid())
						.append("!;-;!").append(LogFileManager.getInstance().getLogFolder()).append("!;-;!")
						.append(LogPaths.getInstance().getLogFilePath());

				threadMngr.enqueue(logPathMsg.toString());
				Log.logger.info("[LogPath] message [{}] added into the queue & current queue size {} ", logPathMsg,
						threadMngr.getQueueSize());
				// The log file manager is given the same path after the message is queued.
				LogFileManager.getInstance().setLogFilePath(LogPaths.getInstance().getLogFilePath());
			}
		} catch (Exception ex) {
			Log.logger.warn(" Unable to track BTM log file path and send status ", ex);
		}
	}

	private final void cleanUpLogFolder(long currentTime) {
		try {
			if (!OffloadConfig.isLogFileCleanUp()) {
				return;
			}

			boolean isCleanUp = false;
			if (lastLogDeleteTime > -1) {
				if ((currentTime - lastLogDeleteTime) >= waitInterval) {
					isCleanUp = true;
					lastLogDeleteTime = currentTime;
				}
			} else {
				isCleanUp = true;
				lastLogDeleteTime = currentTime;
			}
			Log.logger.trace("[eG BTM Log Folder Clean-up] previousLogFileDeleteTime: {} ms & fileFileDeleteWaitTime: {} ms & delete logs: {} ",
					lastLogDeleteTime, waitInterval, isCleanUp);

			if (isCleanUp) {
				LogFileManager.getInstance().cleanUpOldLogs();
			}
		} catch (Exception ex) {
			Log.logger.warn(" Unable to track BTM log file deletion process ", ex);
		}
	}

	private final void grantLogFileAccess(long currentTime) {
		try {
			if (!OffloadConfig.isLogFilePermission()) {
				return;
			}
			// Permission granting applies only on Linux, and only when the permission option is
			// on.
			if (!ContainerDetector.getInstance().isLinux()) {
				return;
			}
			boolean isLogAccess = false;
			if (lastFileAccessGrantedTime > -1) {
				if ((currentTime - lastFileAccessGrantedTime) >= waitInterval) {
					isLogAccess = true;
					lastFileAccessGrantedTime = currentTime;
				}
			} else {
				isLogAccess = true;
				lastFileAccessGrantedTime = currentTime;
			}
			Log.logger.trace("[BTM Log File Access ] previousLogFileAccessGrantedTime: {} ms & fileAccessWaitTime: {} ms & grantAccess: {} ",
					lastFileAccessGrantedTime, waitInterval, isLogAccess);

			if (isLogAccess) {

				// Runs the discovery that grants access to the BTM log files, passing 5 as its
				// retry count.
				ContainerDiscovery.runDiscoveryWithRetries(DiscoveryType.GRANT_BTM_LOGS_FILE_ACCESS, 5);
			}
		} catch (Exception ex) {
			Log.logger.info(" Unable to track BTM log file permission granting process ", ex);
		}
	}

	private final void checkCustomProps() {
		if (com.eg.agent.trace.utils.TraceSettings.isEnabled()) {
			long saved = com.eg.agent.trace.utils.TraceSettings.lastModified();
			// The first sighting only records a baseline, so no reload happens at start-up.
			if (this.lastCustomPropsModified == -1) {
				this.lastCustomPropsModified = saved;
				return;
			}

			if (this.lastCustomPropsModified != saved) {
				final String fileName = "custom.props";
				Log.logger.info("{} {}", MODIFIED_PREFIX, fileName);
				com.eg.agent.trace.utils.TraceSettings.reload(com.eg.agent.trace.utils.TraceSettings.getFilePath());
				this.lastCustomPropsModified = saved;
			}
		} else {
			this.lastCustomPropsModified = 0; // a custom.props created later counts as modified
		}
	}

	private final void checkCommonProps() {
		CommonGuidConfig gc = CommonGuidConfig.getInstance();
		// Once the config is loaded, any change in its modification time, including on the first
		// run, triggers a reload. The reload covers the common config, the IC config, the RUM
		// config and the trace settings, in that order.
		if (gc.isLoaded()) {
			try {
				long mods = gc.getLastModified();
				if (commonPropsModified != mods) {
					final String fName = gc.getPropsFilePath();
					Log.logger.info("{} {}", MODIFIED_PREFIX, fName);
					gc.reloadConfig();
					gc.applyIcConfig();
					RumConfig.loadConfig();
					com.eg.agent.trace.utils.TraceSettings.reload(com.eg.agent.trace.utils.TraceSettings.getFilePath());
					commonPropsModified = mods;
				}
			} catch (Exception excp) {
				if (Log.logger != null) {
					Log.logger.warn("Exception occured while tracking CommonProps {}", excp);
				}
			}
		} else {
			// Until the config loads, loading is retried only on runs where the counter is a
			// multiple of 5.
			if (trackerCounter % 5 != 0) {
				return;
			}
			gc.load();
			gc.reloadConfig();
		}
	}

	private final void checkHeartbeat(long now) {
		// Before the first heartbeat, lastHeartbeatTime is -1, which makes this gap larger than
		// any interval.
		long prevTime = (now - lastHeartbeatTime);
		Log.logger.trace("[HB-Check] Time since recent heartbeat {} ms & measurement period {} ms & Current HeartBeat Intervel Time {} ms, tracker counter : {} ",
				prevTime, PropsManager.getMeasurePeriod(), OffloadConfig.getHeartBeatIntervalTime(), trackerCounter);

		// Example: with a heartbeat interval of 300,000 ms and a measure period of 60,000 ms, a
		// gap of 90,000 ms only resets the registry. A gap of 300,000 ms, or a pending first
		// heartbeat, sends a heartbeat.
		if (!heartbeatPending && (prevTime < OffloadConfig.getHeartBeatIntervalTime())) {
			if (prevTime >= PropsManager.getMeasurePeriod()) {
				JdbcUrlRegistry.reset();
			}
		} else {
			ThreadPoolManager threadMngr = ThreadPoolManager.getInstance();
			// The configuration request is queued ahead of the plain heartbeat on the first
			// heartbeat, or when full configs are requested.
			if (heartbeatPending || PropsManager.isRequestFullConfigs()) {
				StringBuilder eGTestConfig = new StringBuilder();
				eGTestConfig.append("HeartBeatCheck").append("!;-;!").append(PropsManager.getComponentGuid())
						.append("!;-;!").append("eGTest_Config_Request");
				threadMngr.enqueue(eGTestConfig.toString());
				Log.logger.info("[HB-Check&Config-Request] message [{}] added into the queue & current queue size {} ", eGTestConfig,
						threadMngr.getQueueSize());
			}
			StringBuilder checkBeat = new StringBuilder();
			checkBeat.append("HeartBeatCheck").append("!;-;!").append(PropsManager.getComponentGuid());
			threadMngr.enqueue(checkBeat.toString());
			Log.logger.info("[HB-Check] message [{}] added into the queue & current queue size {} ", checkBeat, threadMngr.getQueueSize());
			// Recording the time and clearing the pending flag restart the interval count for
			// later runs.
			lastHeartbeatTime = now;
			heartbeatPending = false;
			JdbcUrlRegistry.reset();
		}
	}

	private final void checkConfigProps() {
		if ((!this.configPropsEnabled) || (!this.homeDirValid)) {
			return;
		}

		try {
			long mods = PropsManager.getConfigFile().lastModified();
			if (this.configPropsModified != mods) {
				final String fName = "config.props";
				Log.logger.info("{} {}", MODIFIED_PREFIX, fName);
				PropsManager.loadConfigProps();
				this.configPropsModified = mods;
			}
		} catch (Exception excp) {
			if (Log.logger != null) {
				Log.logger.warn("Exception occured while tracking configProps {}", excp);
			}
		}
		// Port discovery is checked on each run that passes the gates above, even when
		// config.props did not change.
		checkAgentPortDiscovery();
	}

	private final void checkAgentPortDiscovery() {
		try {
			// parseBoolean gives false for null and for any text other than true, so a missing
			// property disables discovery.
			boolean isAgentDiscovery = Boolean.parseBoolean(PropsManager.getProperty("AGENT_PORT_DISCOVERY"));
			Log.logger.debug(" Offload agent port discovery : {} & Is BTM worker able to send data to eG Agent : {} ", isAgentDiscovery,
					OffloadConfig.isDiscoveryDone());
			// Marks offload as failed and then starts the port finder, only while discovery is not
			// done.
			if (isAgentDiscovery && !OffloadConfig.isDiscoveryDone()) {
				OffloadConfig.markOffloadFailed();
				OffloadWorker.startOffloadPortFinder("TrackerTask");
			}
		} catch (Exception excp) {
			Log.logger.warn("Exception occured while tracking offload agent port {}", excp);
		}
	}

	private final void checkJvmMonitoring() {
		boolean jvmMonitorLoaded = com.eg.btm.JvmMonitorConfig.getInstance().isCollectorThreadRunning();
		// Collection starts only when no collector thread is running, the mode is not
		// push-to-agent, discovery is done and metric collection is on.
		if (!jvmMonitorLoaded) {
			boolean agmode = com.eg.btm.JvmMonitorConfig.getInstance().isMetricCollection();
			Log.logger.debug("[TrackerTask] - Trying to enable JVM Monitoring & is JAR mode enabled? {}", agmode);
			if (!PropsManager.isPushToAgentMode()) {
				if (OffloadConfig.isDiscoveryDone() && agmode) {
					Log.logger.info("[TrackerTask] - Enabling JVM Monitoring !!!");
					new com.eg.jvmmonitor.JvmMetricCollector(PropsManager.getComponentGuid());
				}
			}
		}
	}

	private final void checkThresholdProps() {
		if ((!this.thresholdPropsEnabled) || (!this.homeDirValid)) {
			return;
		}

		try {
			long mods = PropsManager.getThresholdFile().lastModified();
			if (this.thresholdPropsModified != mods) {
				final String fName = "threshold.props";
				Log.logger.info("{} {}", MODIFIED_PREFIX, fName);

				PropsManager.loadThresholdProps();
				this.thresholdPropsModified = mods;
			}
		} catch (Exception excp) {
			if (Log.logger != null) {
				Log.logger.warn("Exception occured while tracking threshProps {}", excp);
			}
		}
	}

	private final void checkOtherProps() {
		try {
			if ((!this.otherPropsEnabled) || (!this.homeDirValid)) {
				return;
			}
			long mods = PropsManager.getBtmOtherFile().lastModified();
			if (this.otherPropsModified != mods) {
				final String fName = "btmOther.props";
				Log.logger.info("{} {}", MODIFIED_PREFIX, fName);
				// All properties are reloaded and applied before the designated agent and port are
				// read from them.
				PropsManager.loadAllProps(false);
				PropsManager.applyProps();
				updateAgentAndPort(PropsManager.getDesignatedAgent(), PropsManager.getBtmPort());
				this.otherPropsModified = mods;
			}
		} catch (Exception otherExp) {
			System.out.println("Exception Occured in trackOtherProps ....");
			otherExp.printStackTrace();
		}
	}

	private final void checkFileProps() {
		long filePropsModifed = PropsManager.getExcludeFileLastModified();
		// As with the custom props, the first reading only sets the baseline.
		if (this.lastFilePropsModified == -1) {
			this.lastFilePropsModified = filePropsModifed;
			return;
		}

		if (this.lastFilePropsModified != filePropsModifed) {
			final String fileName = PropsManager.getExcludePath();
			Log.logger.info("{} {}", MODIFIED_PREFIX, fileName);

			Properties exProps = new Properties();
			try {
				exProps.load((new BufferedInputStream(new FileInputStream(fileName))));
				com.eg.agent.measure.MeasureManager.configure(exProps);
			} catch (Exception excp) {
				Log.logger.warn("Exception during reading properties from {} {}", fileName, excp);
			}
			// The time is stored even when reading failed, so a file that failed to load is read
			// again only after its next change.
			this.lastFilePropsModified = filePropsModifed;
		}
	}

	private final void checkMainProps() {
		// Skipped when logging is disabled, or when the logging file was empty at construction.
		if ((!this.mainPropsEnabled) || (Log.disabled)) {
			return;
		}

		long mods = PropsManager.getBtmLoggingFile().lastModified();
		if (this.mainPropsModified == -1) {
			this.mainPropsModified = mods;
			return;
		}

		if (this.mainPropsModified != mods) {
			final String fileName = PropsManager.getBtmLoggingPath();
			Log.logger.info("{} {}", MODIFIED_PREFIX, fileName);
			loadMainProps();
			this.mainPropsModified = mods;
		}
	}

	private final void loadMainProps() {
		Properties loggingProps = new Properties();
		try {
			loggingProps.load((new BufferedInputStream(new FileInputStream(PropsManager.getBtmLoggingPath()))));
			// The logger factory is reconfigured from the freshly read logging properties.
			BtmLoggerFactory.getInstance().reconfigure(loggingProps);
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	private final void updateAgentAndPort(String newAgentHost, String newPort) {
		// Agent and port updates apply only in push-to-agent mode.
		if (!PropsManager.isPushToAgentMode()) {
			return;
		}

		// A null or empty host clears the designated agent.
		if ((newAgentHost == null) || (newAgentHost.length() <= 0)) {
			this.designatedAgentHost = null;
			PatternRegistry.clearDesignatedAgent();
		} else {
			// The host is validated only when it differs from the stored one. An invalid host
			// leaves the previous agent registered.
			if ((this.designatedAgentHost == null) || (!this.designatedAgentHost.equals(newAgentHost))) {
				String error = validateAgentHost(newAgentHost);
				if (error == null) {
					PatternRegistry.setDesignatedAgent(newAgentHost);
					this.designatedAgentHost = newAgentHost;
				} else {
					Log.logger.warn("New Designated Agent in btm connection properties file seems to be invalid : {}  . Please rectify. ",
							error);
				}
			}
		}

		if (newPort != null) {
			if ((this.btmPort == null) || (!this.btmPort.equals(newPort))) {
				// A null result from the availability check means the port can be used.
				String error = CommonUtils.checkPortAvailability(newPort);
				if (error == null) {
					PatternRegistry.setPort(newPort);
					this.btmPort = newPort;
				} else {
					Log.logger.warn("New port in btm connection properties file is invalid/unavailable : {} . Please rectify.", error);
				}
			}
		} else {
			Log.logger.warn("Please provide the BTM Port value in the BTM connection properties file.");
		}
	}

	private final String validateAgentHost(String DesigAgtToChk) {
		try {
			// Only name resolution is tested. Null means valid, and the two error texts separate
			// an unresolvable name from any other failure.
			InetAddress addy = InetAddress.getByName(DesigAgtToChk);
			return null;
		} catch (UnknownHostException e) {
			return "Designated Agent cannot be resolved.";
		} catch (Exception e) {
			Log.logger.error("[chkDesigAgtValidity] - DesigAgtToChk : {} {}", DesigAgtToChk, e);
			return "Cannot determine validity of designated agent." + e.toString();
		}
	}
}
