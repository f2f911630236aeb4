/*
 * Holds one process-wide, static set of settings for sending collected data to a collector agent,
 * and reacts to the agent's control replies. loadConfiguration reads each value from system
 * properties, the environment or PropsManager, and hands it to an apply or set method that parses
 * it, checks it and falls back to a default when it is bad. handleDiscoveryMessage and
 * handleOffloadMessage read agent replies, switch the offload mode and FlagSet flags, save learned
 * values through updateConfigProps and start ThreadPoolManager and PropertyFilesTracker work.
 * checkAgentConnection records the last successful contact; once the agent has been silent for
 * maxWaitTime it turns collection off and empties the send queue. The fields are plain statics;
 * only writes of property files or memory copies go through configLock.
 */
package com.eg.btm;

import com.eg.agent.trace.utils.TraceSettings;
import com.eg.jtm.discovery.DiscoveryResult;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

/**
 * A holder that cannot be instantiated: every member is static, so all callers in the JVM share
 * one configuration.
 */
public final class OffloadConfig {

	/**
	 * Property keys read in loadConfiguration; the log messages of the matching apply methods also
	 * use them.
	 */
	private static final String TRANSMIT_WORKERS_KEY = "TRANSMIT_WORKERS";
	private static final String EVENT_QUEUE_CAPACITY_KEY = "EVENT_QUEUE_CAPACITY";
	/**
	 * A reply counts as the pong only if it starts with this text and its first "!;-;!" segment
	 * equals it, ignoring case.
	 */
	private static final String PONG_MESSAGE = "OFFLOAD - PONG";
	private static final String JVM_GUID_OK_MESSAGE = "New_JvmGuid_OK";
	static final String APP_RENAME_OK_MESSAGE = "APP_RENAME_OK";
	static final String TIER_RENAME_OK_MESSAGE = "TIER_RENAME_OK";
	/**
	 * Spelled as the agent sends it; everything after this prefix in a discovery reply is taken as
	 * the JVM GUID.
	 */
	private static final String COMPONENT_DISCOVERED_PREFIX = "COMPONENT_DISCOVERD_";

	private static final String LOG_FILE_CLEAN_UP_KEY = "LOG_FILE_CLEAN_UP";
	private static final String LOG_PERMISSION_KEY = "GRANT_LOG_HOME_FILE_ACCESS_FOR_AGENT";

	public static final String DATA_COLLECTING_TIME_PERCENTAGE_KEY = "DATA_COLLECTING_TIME_PERCENTAGE";

	/**
	 * Starts at the same value as DEFAULT_TRANSMIT_WORKERS and changes only when TRANSMIT_WORKERS
	 * is set.
	 */
	private static int transmitWorkers = 5;
	private static int eventQueueCapacity = 100000;
	/**
	 * Loopback default; it is replaced only when setCollectorAgentIp resolves a non-empty address.
	 */
	private static String collectorAgentIp = "127.0.0.1";
	private static boolean logFileCleanUpEnabled = true;
	private static boolean logFilePermissionEnabled = true;

	private static String applicationName = "MyApp";
	private static String tierName = "MyTier";
	private static boolean autoNaming = true;
	private static boolean agentIpDiscovery = true;
	private static boolean containerStartupDiscovery = false;
	/**
	 * Also the last-resort value that applyCollectorAgentPort assigns when the configured port
	 * cannot be parsed.
	 */
	private static int collectorAgentPort = 13700;
	/**
	 * applySocketTimeout never stores less than 1000.
	 */
	private static int socketConnectionTimeout = 1000;
	/**
	 * Replaced only by a positive parsed value in loadConfiguration.
	 */
	private static int dataCollectingTimePercentage = 20;

	/**
	 * Idle limit used by checkAgentConnection; setMaxWaitTime stores twice the given test
	 * frequency.
	 */
	private static long maxWaitTime = 300000; //5mins in milliseconds
	/**
	 * The setting is given in minutes and stored here in milliseconds.
	 */
	private static long heartBeatIntervalTime = 180000; //3mins in milliseconds
	private static long discoveryMaxWaitTime = 900000; //15mins in milliseconds
	private static long mbeanMaxWaitTime = 180000; //3mins in milliseconds
	/**
	 * -1 means no contact has been recorded yet, and checkAgentConnection treats any value of 0 or
	 * less as its first call.
	 */
	private static long lastActiveConnectionTime = -1;

	/**
	 * Keeps the unreachable warning, and the logged queue clearing, to one per outage until a
	 * successful contact resets it.
	 */
	private static boolean agentUnreachableWarned = false;
	private static final int DEFAULT_TRANSMIT_WORKERS = 5;
	private static final int DEFAULT_EVENT_QUEUE_CAPACITY = 100000;
	/**
	 * Fallback order that getAgentPortOrder returns when AGENT_PORT_ORDER is empty or cannot be
	 * read.
	 */
	private static final String[] agentPortOrder = new String[]{"11700", "12700", "13700", "14700", "15700", "16700", "17700", "18700", "19700", "20700"};
	/**
	 * Stays "NONE" until setNodeId receives a non-empty value.
	 */
	private static String nodeId = "NONE";
	/**
	 * Makes writes through PropsManager in updateConfigProps and updateCustomProps take turns; no
	 * other field here is guarded by it.
	 */
	private static final Object configLock = new Object();
	/**
	 * False by default, so updateConfigProps and updateCustomProps write to the property files
	 * unless WRITE_CONFIG_IN_DISK is "no" or "false".
	 */
	private static boolean diskWriteEnabled = false;

	private OffloadConfig() {
	}

	/**
	 * True only while the mode is OFFLOAD_DISCOVERY; handleDiscoveryMessage moves it to data
	 * collection once a GUID arrives.
	 */
	public static boolean isOffloadDiscovery() {
		return offloadMode == OffloadMode.OFFLOAD_DISCOVERY;
	}

	public static boolean isOffloadDataCollection() {
		return offloadMode == OffloadMode.OFFLOAD_DATA_COLLECTION;
	}

	public static void setOffloadMode(OffloadMode mode) {
		OffloadConfig.offloadMode = mode;
	}

	/**
	 * Declared after the methods that use it, but it is set when the class initialises, so those
	 * methods always see it set unless setOffloadMode assigned null.
	 */
	private static OffloadMode offloadMode = OffloadMode.OFFLOAD_DATA_COLLECTION;

	static int getTransmitWorkers() {
		return transmitWorkers;
	}

	/**
	 * Private: only applyTransmitWorkers calls it, after the value has been checked.
	 */
	private static void setTransmitWorkers(int transmitWorkers) {
		OffloadConfig.transmitWorkers = transmitWorkers;
		Log.logger.info("Assigning {} worker threads for sending data to eG Agent", OffloadConfig.transmitWorkers);
	}

	static int getEventQueueCapacity() {
		return eventQueueCapacity;
	}

	private static void setEventQueueCapacity(int eventQueueCapacity) {
		OffloadConfig.eventQueueCapacity = eventQueueCapacity;
		Log.logger.info("Assigning offLoad worker threads queue capacity as  : {}", OffloadConfig.eventQueueCapacity);
	}

	/**
	 * The stored limit is doubled: a test frequency of 300000 gives a maxWaitTime of 600000.
	 */
	static void updateMaxWaitTime(long maxWaitTime) {
		setMaxWaitTime(maxWaitTime);
	}

	/**
	 * Returns the port strings to try, in order. Arrays.asList gives a fixed-size list, so callers
	 * cannot add or remove entries.
	 */
	static List getAgentPortOrder() {
		String[] agentPortOrders = agentPortOrder;
		List agentPortOrder = Arrays.asList(agentPortOrders);
		String agentPortClassic = "";
		try {
			agentPortClassic = PropsManager.getProperty("AGENT_PORT_ORDER");
			if (agentPortClassic != null && agentPortClassic.length() > 0) {
				// Split on bare commas without trimming: "12700, 13700" yields "12700" and "
				// 13700", leading space kept.
				agentPortOrders = agentPortClassic.split(",");
			} else {
				Log.logger.warn(" AGENT_PORT_ORDER empty , so using default port order :{} ", agentPortOrders);
			}
			agentPortOrder = Arrays.asList(agentPortOrders);
			Log.logger.info(" Given AGENT_PORT_ORDER : {}", agentPortOrder);
		} catch (Exception e) {
			Log.logger.debug(" Given AGENT_PORT_ORDER : {}", agentPortClassic);
			Log.logger.warn(" Unable to parse AGENT_PORT_ORDER , so using default port order :{} ", agentPortOrders, e);
		}
		return agentPortOrder;
	}

	/**
	 * Example: a frequency of 180000 stores 360000, so one missed cycle does not count as the
	 * agent being unreachable.
	 */
	private static void setMaxWaitTime(long maxWaitTime) {
		//sets double of the actual test frequency
		OffloadConfig.maxWaitTime = (2 * maxWaitTime);
		Log.logger.debug(" Assigned maxWaitTime is  : {} for the test frequency of {} ", OffloadConfig.maxWaitTime, maxWaitTime);
	}

	static void setLastActiveConnectionTime(long lastActiveConnectionTime) {
		OffloadConfig.lastActiveConnectionTime = lastActiveConnectionTime;
		Log.logger.trace(" Last Agent active connection Time : {} ", OffloadConfig.lastActiveConnectionTime);
	}

	/**
	 * On the first call this only stamps the current time. After that, a connected call refreshes
	 * the time and turns collection back on through PropsManager.setBtmEnabled. A disconnected
	 * call compares the idle time with maxWaitTime. Example: last contact at 1000, now 601000,
	 * limit 600000, so idle is 600000 and collection is turned off.
	 */
	static void checkAgentConnection(boolean isAgentConnected) {
		if (lastActiveConnectionTime <= 0) {
			lastActiveConnectionTime = CommonUtils.currentTimeMillis();
			// First contact is assumed good, so no warning is pending.
			agentUnreachableWarned = false;
		} else {
			if (isAgentConnected) {
				lastActiveConnectionTime = CommonUtils.currentTimeMillis();
				PropsManager.setBtmEnabled(true);
				agentUnreachableWarned = false;
				Log.logger.info("eG Java BTM is able to talk with eG Agent & lastActiveConnectionTime is {} ", new Date(lastActiveConnectionTime));
			} else {
				//Disabling BTM because of eG Agent is not reachable
				long idleTime = CommonUtils.currentTimeMillis() - lastActiveConnectionTime;
				// Under the limit, nothing changes and queued data is kept.
				if (idleTime >= maxWaitTime) {
					PropsManager.setBtmEnabled(false);
					if (!agentUnreachableWarned) {
						Log.logger.warn("eG Agent is not reachable from {} ", new Date(lastActiveConnectionTime));
						// The size is read again after clearing, so the logged number is the size
						// left after clearQueue.
						if (ThreadPoolManager.getInstance().getQueueSize() > 0) {
							ThreadPoolManager.getInstance().clearQueue();
							int queueSize = ThreadPoolManager.getInstance().getQueueSize();
							Log.logger.warn(" Clearing collected information to avoid performance overhead. Current Queue size is : {} ", queueSize);
						}
					}
					// Set even when the queue was already empty, so the warning is not repeated on
					// later calls.
					agentUnreachableWarned = true;
					// Runs on every call past the limit, not only the first, so data queued during
					// the outage keeps being dropped.
					ThreadPoolManager.getInstance().clearQueue();
				}
			}
		}
	}

	/**
	 * Null or empty input leaves the current count. Non-positive or unparsable input resets it to
	 * 5. Example: "8" gives 8, "0" gives 5, "abc" gives 5.
	 */
	private static void applyTransmitWorkers(String value) {
		if (value != null && value.length() > 0) {
			try {
				int workers = Integer.parseInt(value);
				if (workers > 0) {
					setTransmitWorkers(workers);
				} else {
					Log.logger.info("Given value for {} is not valid, so considering default value", TRANSMIT_WORKERS_KEY);
					setTransmitWorkers(DEFAULT_TRANSMIT_WORKERS);
				}
			} catch (Exception e1) {
				setTransmitWorkers(DEFAULT_TRANSMIT_WORKERS);
			}
		}
	}

	/**
	 * Null or empty input keeps the current setting. Boolean.parseBoolean gives true only for
	 * "true" in any case, so "yes" turns clean-up off.
	 */
	private static void applyLogFileCleanUp(String value) {
		if (value != null && value.length() > 0) {
			try {
				setLogFileCleanUp(Boolean.parseBoolean(value));
			} catch (Exception e1) {
				setLogFileCleanUp(true);
			}
		}
	}

	private static void setLogFileCleanUp(boolean logFileCleanUpEnabled) {
		OffloadConfig.logFileCleanUpEnabled = logFileCleanUpEnabled;
		Log.logger.info("Assigning status {} for log file clean-up on eG BTM", OffloadConfig.logFileCleanUpEnabled);
	}

	public static boolean isLogFileCleanUp() {
		return logFileCleanUpEnabled;
	}

	/**
	 * Same parsing as applyLogFileCleanUp: only "true", ignoring case, enables it, and null or
	 * empty keeps the current value.
	 */
	private static void applyLogFilePermission(String value) {
		if (value != null && value.length() > 0) {
			try {
				setLogFilePermission(Boolean.parseBoolean(value));
			} catch (Exception e1) {
				setLogFilePermission(true);
			}
		}
	}

	private static void setLogFilePermission(boolean logFilePermissionEnabled) {
		OffloadConfig.logFilePermissionEnabled = logFilePermissionEnabled;
		Log.logger.info("Assigning status {} for log file permission change", OffloadConfig.logFilePermissionEnabled);
	}

	public static boolean isLogFilePermission() {
		return logFilePermissionEnabled;
	}

	/**
	 * Same rules as applyTransmitWorkers, with 100000 as the fallback for non-positive or
	 * unparsable values.
	 */
	private static void applyEventQueueCapacity(String value) {
		if (value != null && value.length() > 0) {
			try {
				int capacity = Integer.parseInt(value);
				if (capacity > 0) {
					setEventQueueCapacity(capacity);
				} else {
					Log.logger.info("Given value for {}  is not valid, so considering default value", EVENT_QUEUE_CAPACITY_KEY);
					setEventQueueCapacity(DEFAULT_EVENT_QUEUE_CAPACITY);
				}
			} catch (Exception e1) {
				setEventQueueCapacity(DEFAULT_EVENT_QUEUE_CAPACITY);
			}
		}
	}

	/**
	 * The collector counts as configured when an IP is held and the port is above 1024; it runs
	 * after either value changes so FlagSet stays in step.
	 */
	private static void updateCollectorConfig() {
		if (collectorAgentIp != null && collectorAgentPort > 1024) {
			FlagSet.getInstance().setCollectorConfigured(true);
			Log.logger.debug("Collector Agent IP & Port is - {} {} ", collectorAgentIp, collectorAgentPort);
		} else {
			FlagSet.getInstance().setCollectorConfigured(false);
		}
	}

	/**
	 * The env variable or system property found by resolveCollectorIp overrides the argument. A
	 * null or empty result keeps the old IP and leaves the configured flag as it was.
	 */
	static void setCollectorAgentIp(String collectorAgentIp) {
		String coll_ip = resolveCollectorIp(collectorAgentIp, false);
		if (coll_ip != null && coll_ip.length() > 0) {
			OffloadConfig.collectorAgentIp = coll_ip;
			Log.logger.debug("Collector AgentIP is assigned as : {} ", OffloadConfig.collectorAgentIp);
			updateCollectorConfig();
		} else {
			Log.logger.warn("Collector AgentIP is not avaialble {} ", coll_ip);
		}
	}

	/**
	 * Precedence: the EG_COLLECTOR_IP environment variable, otherwise the system property
	 * eg.agent.ip or eg.collector.ip, depending on isAgent. If the environment variable is set but
	 * is not a valid IPv4 address, the system property is not checked and the passed ip is
	 * returned. Any exception is logged and the passed ip is returned.
	 */
	static String resolveCollectorIp(String ip, boolean isAgent) {
		try {
			boolean isSysProp = false;
			String collectorIPProperty = System.getenv("EG_COLLECTOR_IP");
			if (collectorIPProperty == null) {
				// isSysProp is set here, so the message below names where the address came from.
				collectorIPProperty = isAgent ? System.getProperty("eg.agent.ip") : System.getProperty("eg.collector.ip");
				isSysProp = true;
			}
			if (collectorIPProperty != null && CommonUtils.isValidIpv4(collectorIPProperty)) {
				if (isSysProp) {
					Log.logger.warn("INFO : [eG Collector IP] from system property is   : {} ", collectorIPProperty);
					logConsole("INFO", "[eG Collector IP] from system property is : " + collectorIPProperty + "");
				} else {
					Log.logger.warn("INFO : [eG Collector IP] from environment variable is   : {} ", collectorIPProperty);
					logConsole("INFO", "[eG Collector IP] from environment variable is : " + collectorIPProperty + "");
				}
				// Only a value that passed the IPv4 check replaces the caller's ip.
				ip = collectorIPProperty;
			} else {
				Log.logger.warn("INFO : [eG Collector IP] unable to find collector ip using environment variable / system property using the existing one i.e : {} ", ip);
				logConsole("INFO", "[eG Collector IP] unable to find collector ip using environment variable / system property using the existing one i.e  : " + ip + "");
			}
		} catch (Exception e1) {
			Log.logger.error("exception while finding collector AgentIP using Environment Variable / System Properties : {} ", e1);
		}
		return ip;
	}

	/**
	 * Writes straight to standard output with the current date, so the messages appear even when
	 * the logger writes elsewhere. A null message prints nothing.
	 */
	private static void logConsole(String logLevel, String message) {
		if (null == logLevel || logLevel.length() == 0) {
			logLevel = "INFO";
		}
		if (message != null) {
			System.out.println(new Date() + " " + logLevel + "  [eG BTM] - " + message);
		}
	}

	/**
	 * Only ports above 1024 are stored; they are then passed to OffloadChecker and the configured
	 * flag is recomputed. Example: "8080" is applied, while "80" is logged and the old port stays.
	 * Unparsable text resets the port to 13700 without telling OffloadChecker or recomputing the
	 * flag.
	 */
	private static void applyCollectorAgentPort(String value) {
		if (value != null && value.length() > 0) {
			try {
				int port = Integer.parseInt(value);
				if (port > 1024) {
					OffloadConfig.collectorAgentPort = port;
					OffloadChecker.getInstance().setPort(OffloadConfig.collectorAgentPort);
					Log.logger.debug("collectorAgentPort : {} ", collectorAgentPort);
					updateCollectorConfig();
				} else {
					Log.logger.debug("collectorAgentPort is not Valid :{} ", port);
				}
			} catch (Exception e) {
				collectorAgentPort = 13700;
				Log.logger.debug("collectorAgentPort is not Valid : {} , Assigning default value of {} ", value, collectorAgentPort);
			}
		}
	}

	/**
	 * Values of 1000 or less become 1000, as does unparsable text. Example: "500" gives 1000 and
	 * "5000" gives 5000. Null or empty input keeps the current value.
	 */
	private static void applySocketTimeout(String value) {
		if (value != null && value.length() > 0) {
			try {
				int timeout = Integer.parseInt(value);
				if (timeout > 1000) {
					OffloadConfig.socketConnectionTimeout = timeout;
				} else {
					OffloadConfig.socketConnectionTimeout = 1000;
				}
				Log.logger.debug("Assigned SocketConnection TimeOut as {} ", socketConnectionTimeout);
			} catch (Exception e) {
				OffloadConfig.socketConnectionTimeout = 1000;
				Log.logger.debug("SocketConnection TimeOut is not Valid : {} , Assigning default value of  {} ", value, socketConnectionTimeout);
			}
		}
	}

	/**
	 * Any non-empty name other than "none" is stored. "none", in any case, resets to "MyApp" only
	 * if the name differs from it; otherwise it only reaches the log branch. Null or empty input
	 * keeps the current name.
	 */
	static void setApplicationName(String applicationName) {
		try {
			if (applicationName != null && applicationName.length() > 0 && !applicationName.equalsIgnoreCase("none")) {
				OffloadConfig.applicationName = applicationName;
				Log.logger.debug("Application Name | Service Name assigned as : {} ", OffloadConfig.applicationName);
			} else if (applicationName != null && applicationName.equalsIgnoreCase("none") && !OffloadConfig.applicationName.equals("MyApp")) {
				OffloadConfig.applicationName = "MyApp";
				Log.logger.debug("Default Application Name | Service Name assigned : {} ", OffloadConfig.applicationName);
			} else {
				Log.logger.debug("Application Name is not valid {} ", applicationName);
			}
		} catch (Exception e) {
			OffloadConfig.applicationName = "MyApp";
			Log.logger.warn("Application Name is not valid {} ", e);
		}
	}

	/**
	 * Same rules as setApplicationName, except that the check against "MyTier" ignores case.
	 */
	static void setTierName(String tierName) {
		try {
			if (tierName != null && tierName.length() > 0 && !tierName.equalsIgnoreCase("none")) {
				OffloadConfig.tierName = tierName;
				Log.logger.debug("Tier Name | Group Name assigned as : {} ", OffloadConfig.tierName);
			} else if (tierName != null && tierName.equalsIgnoreCase("none") && !OffloadConfig.tierName.equalsIgnoreCase("MyTier")) {
				OffloadConfig.tierName = "MyTier";
				Log.logger.debug("Default Tier Name | Group Name assigned : {} ", OffloadConfig.tierName);
			} else {
				Log.logger.debug("Tier Name is not valid {} ", tierName);
			}
		} catch (Exception e) {
			OffloadConfig.tierName = "MyTier";
			Log.logger.warn("Tier Name - {} - is not Valid {}", tierName, e);
		}
	}

	/**
	 * "yes" or "true" sets the flag and "no" or "false" clears it, ignoring case; any other text
	 * leaves it unchanged.
	 */
	private static void applyAutoNaming(String value) {
		try {
			if (value != null && value.length() > 0) {
				if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
					autoNaming = true;
				} else if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					autoNaming = false;
				}
				Log.logger.debug("AutoNaming value is set as : {}", autoNaming);
			} else {
				Log.logger.debug("AutoNaming value is not valid {} ", value);
			}
		} catch (Exception e) {
			Log.logger.warn("AutoNaming value {}  is not Valid {} ", value, e);
		}
	}

	/**
	 * Minutes become milliseconds: "5" gives 5 * 60 * 1000L = 300000. The multiplication ends in
	 * long arithmetic. Zero, negative or unparsable values give 180000.
	 */
	private static void applyHeartBeatInterval(String value) {
		if (value != null && value.length() > 0) {
			try {
				int heartbeatInterval = Integer.parseInt(value);
				if (heartbeatInterval > 0) {
					OffloadConfig.heartBeatIntervalTime = heartbeatInterval * 60 * 1000L;
				} else {
					OffloadConfig.heartBeatIntervalTime = 180000;
				}
				Log.logger.debug("Assigned Heart Beat Interval Time as {} ", heartBeatIntervalTime);
			} catch (Exception e) {
				heartBeatIntervalTime = 180000;
				Log.logger.debug("Heart Beat Interval Time is not Valid : {} , Assigning default value of  {} ", value, heartBeatIntervalTime);
			}
		}
	}

	static long getHeartBeatIntervalTime() {
		return heartBeatIntervalTime;
	}

	static boolean isAutoNaming() {
		return autoNaming;
	}

	static String getCollectorAgentIp() {
		return collectorAgentIp;
	}

	static String getApplicationName() {
		return applicationName;
	}

	static String getTierName() {
		return tierName;
	}

	static int getCollectorAgentPort() {
		return collectorAgentPort;
	}

	static int getSocketConnectionTimeout() {
		return socketConnectionTimeout;
	}

	/**
	 * This and the flag methods that follow keep no state here; they read and write the FlagSet
	 * singleton.
	 */
	static void setDataCollectionFlag(boolean value) {
		FlagSet.getInstance().setDiscoveryDone(value);
	}

	public static boolean isDiscoveryDone() {
		return FlagSet.getInstance().isDiscoveryDone();
	}

	static boolean isAckReceived() {
		return FlagSet.getInstance().isAckReceived();
	}

	static void resetAckReceived() {
		FlagSet.getInstance().setAckReceived(false);
	}

	static boolean isOffloadAgent() {
		return FlagSet.getInstance().isOffloadAgent();
	}

	/**
	 * Clears the offload-agent flag in FlagSet; nothing else is reset.
	 */
	static void markOffloadFailed() {
		FlagSet.getInstance().setOffloadAgent(false);
	}

	static boolean isDiscoveryComplete() {
		return FlagSet.getInstance().isDiscoveryComplete();
	}

	public static boolean isDiscoveryUpdateRequested() {
		return FlagSet.getInstance().isDiscoveryUpdateRequested();
	}

	static void clearDiscoveryUpdateRequest() {
		FlagSet.getInstance().setDiscoveryUpdateRequested(false);
	}

	public static boolean isDiscoveryRequested() {
		return FlagSet.getInstance().isDiscoveryRequested();
	}

	static void clearDiscoveryRequest() {
		FlagSet.getInstance().setDiscoveryRequested(false);
	}

	/**
	 * msg must not be null, because equals is called on it directly. The text "null" and the empty
	 * string are rejected. A GUID reply turns collection on, marks discovery done, switches to
	 * data collection, saves COMPONENT_GUID, restarts the thread pool, then queues an ack and the
	 * port list. Any other text is passed to handleOffloadMessage.
	 */
	static boolean handleDiscoveryMessage(String msg, FlaggedSocket writeContext, String transID) {
		if (msg.equals("null") || msg.equals("")) {
			return false;
		}

		if (msg.startsWith(COMPONENT_DISCOVERED_PREFIX)) {
			// replace removes every occurrence of the prefix, not only the leading one. Example:
			// "COMPONENT_DISCOVERD_abc" yields "abc", and a bare prefix yields "" and is rejected.
			String jvmGuid = msg.replace(COMPONENT_DISCOVERED_PREFIX, "");
			if (jvmGuid.equals("")) {
				Log.logger.warn("Found Invalid message from eG Agent during Discovery - {}.", msg);
				return false;
			}

			PropsManager.setBtmEnabled(true);

			FlagSet flagSet = FlagSet.getInstance();
			flagSet.setDiscoveryDone(true);
			flagSet.enableFlagsEFG();

			// From here on isOffloadDiscovery is false and isOffloadDataCollection is true.
			OffloadConfig.setOffloadMode(OffloadMode.OFFLOAD_DATA_COLLECTION);

			HashMap<String, String> configMap = new HashMap();
			configMap.put("COMPONENT_GUID", jvmGuid);

			Log.logger.warn("********************************************************************************");
			Log.logger.info("Found JVM GUID for this JVM during Discovery - {}.", jvmGuid);
			Log.logger.warn("INFO:- Found JVM GUID for this JVM during Discovery - {}.", jvmGuid);
			Log.logger.warn("********************************************************************************");
			ContainerDiscovery.logMessage("INFO", " Component GUID  : "+jvmGuid);

			// Saved before the ack is built; the ack reads the GUID back through
			// PropsManager.getComponentGuid, not from jvmGuid.
			updateConfigProps(configMap);
			// The restarted pool is used for both enqueue calls below.
			ThreadPoolManager threadPoolManager = ThreadPoolManager.restart(true);
			StringBuilder ackMessage = new StringBuilder();
			// Ack layout: "ACK4BTM_", then the GUID, then JVM_GUID_OK_MESSAGE, joined by the
			// "!;-;!" separator.
			ackMessage.append("ACK4BTM_").append("!;-;!");
			ackMessage.append(PropsManager.getComponentGuid()).append("!;-;!");
			ackMessage.append(JVM_GUID_OK_MESSAGE);
			threadPoolManager.enqueue(ackMessage.toString());
			// Queued after the ack, so the port list follows the GUID confirmation.
			addPortListToQueue(threadPoolManager);
			Log.logger.info("[COMPONENT_DISCOVERD] message [{}] added into the queue & current queue size {} ", ackMessage, threadPoolManager.getQueueSize());
			return true;
		} else if (!handleOffloadMessage(msg, writeContext, getCollectorAgentPort(), transID)) {
			Log.logger.warn("Found Invalid message from eG Agent during Discovery - {}.", msg);
			return false;
		}

		return true;
	}

	/**
	 * Wraps the GUID, a fixed node ID of 0 and the port list from DiscoveryResult into a
	 * MethodInfo for the send queue. Failures are only logged at debug level, so discovery
	 * handling still returns normally.
	 */
	private static void addPortListToQueue(final ThreadPoolManager threadPoolManager) {
		try {
			final MethodInfo methodInfo = new MethodInfo();
			final Map<String, Object> properties = new HashMap();
			properties.put("JvmGUID", PropsManager.getComponentGuid());
			properties.put("NodeID", new Long(0));
			properties.put("CONTAINER_HTTP_HTTPS_PORT_LIST", DiscoveryResult.getInstance().getPorts());
			methodInfo.setProperties(properties);
			threadPoolManager.enqueue(methodInfo);
			Log.logger.debug("Added the HTTP port list to queue : {} ", properties);
		} catch (Exception exception) {
			Log.logger.debug("Unable to add HTTP port list into queue - {}.", exception);
		}
	}

	/**
	 * Null, "null" and empty input return false. A handler found in DiscoveryHandlerRegistry
	 * decides the result, and the pong check is skipped. Example: "OFFLOAD - PONG!;-;!x" has first
	 * segment "OFFLOAD - PONG" and enables offload mode, but "OFFLOAD - PONGX" passes startsWith
	 * and fails the segment check.
	 */
	static boolean handleOffloadMessage(String msg, FlaggedSocket writeContext, int port, String transID) {
		if (msg != null && !msg.equals("null") && !msg.equals("")) {
			DiscoveryMessageHandler handler = DiscoveryHandlerRegistry.getInstance().getHandler(msg);
			if (handler != null) {
				return handler.handle(transID);
			}

			if (msg.startsWith(PONG_MESSAGE)) {
				String[] message = msg.split("!;-;!");
				if (message[0].equalsIgnoreCase(PONG_MESSAGE)) {
					Log.logger.debug("[ACK] Received {} from eG Agent, marking this JVM running as OFFLoad mode.", PONG_MESSAGE);
					enableOffloadMode(writeContext, String.valueOf(port));
					return true;
				}
			}
			return false;
		}
		return false;
	}


	/**
	 * Order: switch the PropsManager and FlagSet state, register the port, save the settings, mark
	 * the socket handled, stop the other server, start tracking the property files, then create
	 * the thread pool.
	 */
	private static void enableOffloadMode(FlaggedSocket writeContext, String port) {
		PropsManager.setPushToAgentMode(false);
		PropsManager.setBtmEnabled(true);
		FlagSet.getInstance().enableFlagsBCD();

		//Registering given port
		applyCollectorAgentPort(port);
		Log.logger.info("eG Agent OFFLoad Port (new) {} is assigned for this JVM.", port);

		HashMap<String, String> configMap = new HashMap();
		configMap.put("PUSH_TO_AGENT_MODE", "true");
		configMap.put("BACKWARD_COMPATIBILITY_CHECK", "false");
		configMap.put("AGENT_PORT", port);

		updateConfigProps(configMap);

		// Flags the socket that carried the pong as handled.
		writeContext.setHandled(true);

		// Stopped only when a server exists and has started.
		if (BtmServerStarter.btmServer != null && BtmServerStarter.started) {
			BtmServerStarter.stop();
		}

		Log.logger.debug("This JVM is running in OFFLoad mode, shutting down Non-Offload mode.");

		// A new daemon Timer is created each time; the timer and task fields must be set before
		// startTracking runs.
		PropertyFilesTracker.trackerTimer = new Timer("eG BTM PropFilesTracker", true);
		PropertyFilesTracker.trackerTask = new TrackerTask();
		PropertyFilesTracker.startTracking();

		Log.logger.debug("Initializing Java BTM ThreadPool Manager & Worker Threads for OFFLoad mode.");
		// Called for its side effect of creating the pool and its worker threads if they do not
		// exist yet.
		ThreadPoolManager.getInstance();
	}

	/**
	 * The order matters: the IP is set before the port, so the configured check after the port
	 * sees the IP. One outer try covers every step, so an exception that escapes a step skips all
	 * later steps.
	 */
	static void loadConfiguration() {
		try {
			String conf_value = PropsManager.getProperty(TRANSMIT_WORKERS_KEY);
			applyTransmitWorkers(conf_value);

			conf_value = PropsManager.getProperty(EVENT_QUEUE_CAPACITY_KEY);
			applyEventQueueCapacity(conf_value);

			// The eG_Node_ID system property wins; NODE_ID from the props is read only when it is
			// missing or empty.
			String node_id = System.getProperty("eG_Node_ID");
			if (node_id == null || node_id.length() <= 0) {
				node_id = PropsManager.getProperty("NODE_ID");
			}
			setNodeId(node_id);
			if (ContainerDetector.getInstance().isContainerFound()) { //inside a container the agent IP is taken from AGENT_CONTAINER_IP
				setCollectorAgentIp(PropsManager.getProperty("AGENT_CONTAINER_IP"));
			} else {
				setCollectorAgentIp(PropsManager.getProperty("AGENT_IP"));
			}
			// Read after the IP, so updateCollectorConfig inside applyCollectorAgentPort can judge
			// both values.
			conf_value = PropsManager.getProperty("AGENT_PORT");
			applyCollectorAgentPort(conf_value);

			conf_value = PropsManager.getProperty("AGENT_SOCKET_TIMEOUT");
			applySocketTimeout(conf_value);


			// Precedence: eG_Application_Name, then eG_Service_Name, then APPLICATION_NAME from
			// the props.
			String appName = System.getProperty("eG_Application_Name");
			if (appName == null || appName.length() <= 0) {
				appName = System.getProperty("eG_Service_Name");
			}
			if (appName == null || appName.length() <= 0) {
				appName = PropsManager.getProperty("APPLICATION_NAME");
			}
			setApplicationName(appName);

			// Precedence: eG_Tier_Name, then eG_Group_Name, then TIER_NAME from the props.
			String tierName = System.getProperty("eG_Tier_Name");
			if (tierName == null || tierName.length() <= 0) {
				tierName = System.getProperty("eG_Group_Name");
			}
			if (tierName == null || tierName.length() <= 0) {
				tierName = PropsManager.getProperty("TIER_NAME");
			}
			setTierName(tierName);

			conf_value = PropsManager.getProperty("AUTO_NAMING");

			applyAutoNaming(conf_value);

			String conf_key = PropsManager.getProperty("DISCOVER_AGENT_IP");
			applyAgentIpDiscovery(conf_key);

			conf_key = PropsManager.getProperty("WRITE_CONFIG_IN_DISK");
			applyDiskWrite(conf_key);

			conf_key = PropsManager.getProperty("DISCOVER_CONTAINER_ON_STARTUP");
			applyContainerStartupDiscovery(conf_key);

			conf_key = PropsManager.getProperty("DISCOVERY_MAX_WAIT_TIME");
			applyDiscoveryMaxWaitTime(conf_key);

			conf_key = PropsManager.getProperty("MBEAN_OBJECT_MAX_WAIT_TIME");
			applyMbeanMaxWaitTime(conf_key);

			conf_key = PropsManager.getProperty("HEARTBEAT_INTERVAL_TIME");
			applyHeartBeatInterval(conf_key);

			conf_key = PropsManager.getProperty(LOG_FILE_CLEAN_UP_KEY);
			applyLogFileCleanUp(conf_key);

			conf_key = PropsManager.getProperty(LOG_PERMISSION_KEY);
			applyLogFilePermission(conf_key);

			// Trim is used only for the emptiness check; parseInt gets the raw text, so " 30"
			// throws, is logged and the percentage stays at 20. Zero or negative values are
			// ignored, and there is no upper bound.
			String surefireProp = PropsManager.getProperty(DATA_COLLECTING_TIME_PERCENTAGE_KEY);
			if (surefireProp != null && surefireProp.trim().length() > 0) {
				try {
					int percentage = Integer.parseInt(surefireProp);
					if (percentage > 0) {
						setDataCollectingTimePercentage(percentage);
					}
				} catch (Exception e) {
					Log.logger.warn("Exception occurred while converting the value : {} for the property {} ", surefireProp, DATA_COLLECTING_TIME_PERCENTAGE_KEY);
				}
			}

		} catch (Exception e) {
			Log.logger.warn(" Unable to update offload configs from props file {}", e);
		}
	}

	/**
	 * An empty map does nothing. When diskWriteEnabled is set, only PropsManager's memory copy is
	 * updated. Otherwise the config file is written with a header line, and only if
	 * ensureFileExists reports success. Both paths hold configLock.
	 */
	static void updateConfigProps(HashMap<String, String> configMap) {
		if (configMap.size() == 0) {
			return;
		}
		if (OffloadConfig.isDiskWriteEnabled()) {
			Log.logger.info("Memory copy updated for the properties from {}, Updated Details are {} ", "config.props", configMap);
			synchronized (configLock) {
				PropsManager.updateFromMap(configMap, true);
			}
		} else {
			if (!PropsManager.ensureFileExists(PropsManager.getConfigFile())) {
				return;
			}
			synchronized (configLock) {
				PropsManager.writePropsFile(PropsManager.getConfigFile(), configMap, "Please, Don't edit below config for the component", false);
			}
		}
	}

	/**
	 * Same choice as updateConfigProps. In the memory path the values go to TraceSettings as
	 * Properties without taking configLock. The file path writes the custom file with no header.
	 */
	static void updateCustomProps(HashMap<String, String> configMap) {
		if (configMap.size() == 0) {
			return;
		}
		if (OffloadConfig.isDiskWriteEnabled()) {
			Log.logger.info("Memory copy updated for the properties from {}, Updated Details are {} ", "custom.props", configMap);
			Properties props = new Properties();
			props.putAll(configMap);
			TraceSettings.updateProperties(props);
		} else {
			if (!PropsManager.ensureFileExists(PropsManager.getCustomFile())) {
				return;
			}
			synchronized (configLock) {
				PropsManager.writePropsFile(PropsManager.getCustomFile(), configMap, null, true);
			}
		}
	}

	/**
	 * Null or empty input keeps the previous ID, which starts as "NONE".
	 */
	static void setNodeId(String nodeId) {
		if (nodeId != null && nodeId.length() != 0) {
			OffloadConfig.nodeId = nodeId;
			Log.logger.info("This JVM is assigned with Node ID: {}", OffloadConfig.nodeId);
		} else {
			Log.logger.trace("Invalid Node ID for this JVM - {}", nodeId);
		}
	}

	public static String getNodeId() {
		return nodeId;
	}

	static boolean isDiskWriteEnabled() {
		return diskWriteEnabled;
	}

	/**
	 * Same rules as applyAutoNaming: yes/true or no/false, ignoring case; any other text keeps the
	 * current value.
	 */
	static void applyAgentIpDiscovery(String value) {
		try {
			if (value != null && value.length() > 0) {
				if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
					agentIpDiscovery = true;
				} else if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					agentIpDiscovery = false;
				}
				Log.logger.debug("Agent Ip Discovery value is set as : {}", agentIpDiscovery);
			} else {
				Log.logger.debug("Agent Ip Discovery value is not valid {} ", value);
			}
		} catch (Exception e) {
			Log.logger.warn("Agent Ip Discovery value {}  is not Valid {} ", value, e);
		}
	}

	static boolean isAgentIpDiscovery() {
		return agentIpDiscovery;
	}

	// the flag is set when WRITE_CONFIG_IN_DISK is "no"/"false"; updates then stay in memory only
	static void applyDiskWrite(String value) {
		try {
			// Any text other than yes, true, no or false leaves the flag as it was.
			if (value != null && value.length() > 0) {
				if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
					diskWriteEnabled = false;
				} else if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					diskWriteEnabled = true;
				}
				Log.logger.debug("DiskWrite value is set as : {}", diskWriteEnabled);
			} else {
				Log.logger.debug("DiskWrite value is not valid {} ", value);
			}
		} catch (Exception e) {
			Log.logger.warn("DiskWrite value {}  is not Valid {} ", value, e);
		}
	}

	/**
	 * yes/true enables and no/false disables, ignoring case; the flag starts false.
	 */
	static void applyContainerStartupDiscovery(String value) {
		try {
			if (value != null && value.length() > 0) {
				if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
					containerStartupDiscovery = true;
				} else if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					containerStartupDiscovery = false;
				}
				Log.logger.debug("Container Startup Discovery value is set as : {}", containerStartupDiscovery);
			} else {
				Log.logger.debug("Container Startup Discovery value is not valid {} ", value);
			}
		} catch (Exception e) {
			Log.logger.warn("Container Discovery value {}  is not Valid {} ", value, e);
		}
	}

	public static boolean isContainerStartupDiscovery() {
		return containerStartupDiscovery;
	}

	/**
	 * Minutes become milliseconds: "5" gives 300000. Zero or negative input keeps the current
	 * value, and unparsable text resets it to 180000.
	 */
	private static void applyMbeanMaxWaitTime(String value) {
		if (value != null && value.length() > 0) {
			try {
				int waitTimeValue = Integer.parseInt(value);
				if (waitTimeValue > 0) {
					OffloadConfig.mbeanMaxWaitTime = waitTimeValue * 60 * 1000;
					Log.logger.debug("discoveryMaxWaitTime : {} ", OffloadConfig.discoveryMaxWaitTime);
				}
			} catch (Exception exception) {
				OffloadConfig.mbeanMaxWaitTime = 180000;
				Log.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} ", value, OffloadConfig.discoveryMaxWaitTime);
			}
		}
	}

	public static long getMbeanMaxWaitTime() {
		return mbeanMaxWaitTime;
	}

	/**
	 * Minutes become milliseconds: "15" gives 900000. Zero or negative input is logged and
	 * ignored, and unparsable text resets it to 900000.
	 */
	private static void applyDiscoveryMaxWaitTime(String value) {
		if (value != null && value.length() > 0) {
			try {
				int waitTimeValue = Integer.parseInt(value);
				if (waitTimeValue > 0) {
					OffloadConfig.discoveryMaxWaitTime = waitTimeValue * 60 * 1000;
					Log.logger.debug("discoveryMaxWaitTime : {} ", OffloadConfig.discoveryMaxWaitTime);
				} else {
					Log.logger.debug("discoveryMaxWaitTime is not valid :{} ", waitTimeValue);
				}
			} catch (Exception exception) {
				OffloadConfig.discoveryMaxWaitTime = 900000;
				Log.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} ", value, OffloadConfig.discoveryMaxWaitTime);
			}
		}
	}

	public static long getDiscoveryMaxWaitTime() {
		return discoveryMaxWaitTime;
	}

	/**
	 * Stays true until FlagSet reports that the discovery details have been finalized.
	 */
	static boolean isDiscoveryNotFinalized() {
		FlagSet flags = FlagSet.getInstance();
		return !flags.isDiscoveryDetailsFinalized();
	}

	/**
	 * Clears both discovery flags together, so isDiscoveryNotFinalized returns true again and the
	 * data can be sent again.
	 */
	static void resetDiscoveryAckFlags() {
		FlagSet flags = FlagSet.getInstance();
		flags.setDiscoveryDetailsFinalized(false);
		flags.setAckReceivedForDiscovery(false);
		Log.logger.debug("Discovery Data Fail-Safe [Data resend]:- Resetting ACK flags, isDiscoveryDetailsFinalized: {}, isAckReceivedForDiscovery: {}", flags.isDiscoveryDetailsFinalized(), flags.isAckReceivedForDiscovery());
	}

	/**
	 * Wraps one key and value in a map, so a single entry follows the same memory or file choice
	 * as updateConfigProps.
	 */
	static void putConfigEntry(String key, String value) {
		HashMap<String, String> configMap = new HashMap();
		configMap.put(key, value);
		OffloadConfig.updateConfigProps(configMap);

	}
	/**
	 * 20 unless loadConfiguration read a positive DATA_COLLECTING_TIME_PERCENTAGE.
	 */
	public static int getDataCollectingTimePercentage() {
		return dataCollectingTimePercentage;
	}

	private static void setDataCollectingTimePercentage(int dataCollectingTimePercentage) {
		OffloadConfig.dataCollectingTimePercentage = dataCollectingTimePercentage;
	}
}
