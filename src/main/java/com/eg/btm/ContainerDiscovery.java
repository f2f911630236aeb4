/*
 * Collects facts about the running JVM and, where it runs in a Linux container, about that
 * container. At class load it fills two shared tables with the same default values and sets OS
 * flags from the os.name property. startDiscovery then runs discovery threads in a fixed order and
 * stores the resolved agent IP in the config. The helper methods find the container id, the
 * container IP and the Docker host IP by running shell commands. Each takes only the first output
 * line and falls back to another command when the result is empty. The startup table is the one
 * read by getDiscoveryValue and written by putDiscoveryDetail and storeClassNameDiscoveryDetails;
 * within this class the other table only receives the defaults.
 */
package com.eg.btm;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import com.eg.jtm.discovery.DiscoveryResult;

/**
 * Holds only static state and static methods, and the private constructor keeps it from being
 * instantiated.
 */
public final class ContainerDiscovery {
    private static final String HOSTNAME_PATH = "/etc/hostname";
    private static final String K8S_NAMESPACE_PATH = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";

    /**
     * These are set once in the static initializer. readFile uses IS_WINDOWS to stay quiet about
     * missing Linux-only files.
     */
    private static boolean IS_WINDOWS = false;
    private static boolean IS_SOLARIS = false;
    private static boolean IS_LINUX = false;
    private static boolean IS_AIX = false;
    private static boolean IS_HPUX = false;

    /**
     * Raw Hashtables, so each single call is synchronized but a sequence of calls is not. Both
     * tables are handed out live by their getters.
     */
    private static final Hashtable startupDiscoveryDetails = new Hashtable();
    private static final Hashtable discoveryDetails = new Hashtable();

    private static final String LOG_PREFIX = "[CONTAINER DISCOVERY] ";

    static {
        // Runs before the OS flags are set, so the defaults must not depend on them. It asks
        // ContainerDetector for the host name and PID during class initialization.
        initDiscoveryDefaults();
        // Lower-casing makes the checks case-insensitive. For example, "Windows 10" becomes
        // "windows 10" and passes startsWith("windows"), and "SunOS" becomes "sunos" and sets
        // IS_SOLARIS.
        String osName = System.getProperty("os.name").toLowerCase();
        try {
            IS_WINDOWS = osName.startsWith("windows") && osName.indexOf("windows") >= 0;
            IS_SOLARIS = osName.indexOf("sun") >= 0;
            IS_LINUX = osName.indexOf("linux") >= 0;
            IS_AIX = osName.indexOf("aix") >= 0;
            IS_HPUX = osName.indexOf("hp-ux") >= 0;
        } catch (Exception e) {
            Log.logger.warn("{} Exception due to {} ", LOG_PREFIX, e);
        }
    }

    private ContainerDiscovery() {
    }

    /**
     * Steps run in order. Host IP discovery runs only if enabled and is given 5 checks of 50 ms,
     * about 250 ms. Full container discovery is given 10 checks, about 500 ms. The startup
     * discovery thread is then created without waiting on it. Last, the agent IP is resolved and
     * stored.
     */
    static void startDiscovery() {
        ContainerDetector ctr = ContainerDetector.getInstance();

        if (Log.logger.isInfoEnabled()) {
            Log.logger.info("****************************************************************************************");
            Log.logger.info("********************** Starting D I S C O V E R Y Process ******************************");
            Log.logger.info("****************************************************************************************");
            Log.logger.info("Acme Agent IP Address Discovery Enabled : {}", OffloadConfig.isAgentIpDiscovery());
            Log.logger.info("PID of this JAVA Process              : {}", ctr.getProcessId());
            Log.logger.info("PID + Hostname of this JAVA Process   : {} @ {}", ctr.getProcessId(), ctr.getHostName());
            Log.logger.info("Acme BTM Log Folder Path                : {}", LogPaths.getInstance().getLogSubfolderDir());
            Log.logger.info("*****************************************************************************************");
            Log.logger.info("{} Name of the OS :{} , Windows :{}, Linux :{}, AIX :{}, HP-UX :{} , SOLARIS :{}",
                    LOG_PREFIX, System.getProperty("os.name"), IS_WINDOWS, IS_LINUX, IS_AIX, IS_HPUX, IS_SOLARIS);
        }

        if (OffloadConfig.isAgentIpDiscovery()) {
            runDiscoveryWithRetries(DiscoveryType.DISCOVER_CONTAINER_HOST_IP, 5);
        }

        runDiscoveryWithRetries(DiscoveryType.DISCOVER_FULL_CONTAINER_DETAILS, 10);

        Log.logger.info("{} Container startup discovery enabled {}", LOG_PREFIX, OffloadConfig.isContainerStartupDiscovery());

        // Initiate the Startup Discovery
        ThreadPoolManager.getInstance();
        if (OffloadConfig.isContainerStartupDiscovery()) {
            startDiscoveryThread(DiscoveryType.SUBMIT_DISCOVERD_CONTAINER_DETAILS);
        }

        // Resolve the Agent IP and store in the config
        String agentIp = OffloadConfig.resolveCollectorIp(null, true);
        // A null IP leaves the config untouched. Otherwise the IP is stored under
        // AGENT_CONTAINER_IP when a container was detected, or under AGENT_IP when not, and it
        // becomes the collector agent IP in both cases.
        if (agentIp != null) {
            if (ContainerDetector.getInstance().isContainerFound()) {
                OffloadConfig.putConfigEntry("AGENT_CONTAINER_IP", agentIp);
            } else {
                OffloadConfig.putConfigEntry("AGENT_IP", agentIp);
            }
            OffloadConfig.setCollectorAgentIp(agentIp);
        }
    }

    /**
     * Read the contents of provided file based on the file path
     *
     * @param filePath : Path of the file to be read
     * @return the contents of the file
     */
    private static String readFile(String filePath) {
        // Every line gets "\n" appended, the last one included, so a file holding "web-1" yields
        // "web-1\n". On a missing or unreadable file it returns whatever was read so far, which is
        // "" if nothing was read. The finally block closes the reader on every path.
        BufferedReader br = null;
        StringBuilder content = new StringBuilder();

        try {
            br = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (FileNotFoundException ex) {
            if (!IS_WINDOWS) {
                Log.logger.info("{} Unable to locate : {}", LOG_PREFIX, filePath);
            }
        } catch (Exception e) {
            Log.logger.warn("{} Unable to read : {}, {}", LOG_PREFIX, filePath, e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return content.toString();
    }

    /**
     * Returns the file contents untrimmed, with the trailing newline. A missing file gives "", and
     * null is returned only when a DiscoveryException escapes readFile.
     */
    static String readHostname() {
        try {
            return readFile(HOSTNAME_PATH);
        } catch (DiscoveryException e) {
            return null;
        }
    }

    /**
     * Reads the service-account namespace file that Kubernetes mounts into pods. The result is
     * untrimmed, is "" outside a pod, and is null only on a DiscoveryException.
     */
    static String readNamespace() {
        try {
            return readFile(K8S_NAMESPACE_PATH);
        } catch (DiscoveryException e) {
            return null;
        }
    }

    /**
     * If the container type has no id command, this returns "" and sets nothing on the detector.
     * Otherwise an empty command result falls back to cgroup parsing, and any non-empty id is
     * trimmed and stored.
     */
    static String discoverContainerId() {
        ContainerDetector container = ContainerDetector.getInstance();
        String cmd = container.getContainerType().getContainerIdCommand();

        String id = "";
        if (cmd != null) {
            // Find the CONTAINER Id using the command of the container type
            id = runContainerIdCommand(cmd, container.getContainerType().toString());

            // We may have to correlate CGroup output to get the CONTAINER Id, if above command fails
            if (id == null || id.length() == 0) {
                id = discoverContainerIdFromCgroup();
            }

            // Shorten a full-length Container Id to its first 12 characters
            if (id != null && id.length() > 0) {
                id = id.trim();
                // The id is trimmed before its length is measured, so surrounding whitespace does
                // not count. A 64-character hex id keeps its first 12 characters, while ids of 1
                // to 63 characters are stored whole.
                if (id.length() >= 64) {
                    id = id.trim().substring(0, 12);
                }
                container.setContainerId(id);
            }
        }
        return id;
    }

    /**
     * Tries several patterns in turn on the first cpu-related line of /proc/self/cgroup, moving on
     * only while the result is empty. For example, a line ending in "/docker-abc123.scope" gives
     * "abc123". This relies on runContainerIdCommand never returning null, since length() is
     * called on every result.
     */
    static String discoverContainerIdFromCgroup() {
        String id = runContainerIdCommand("cat /proc/self/cgroup | grep -e \"cpu\" | grep -o  -e \"docker-.*.scope\" | head -n 1 | sed \"s/docker-\\(.*\\).scope/\\\\1/\"",
                "DOCKER");
        if (id.length() == 0) {
            id = runContainerIdCommand("cat /proc/self/cgroup | grep -e \"cpu\" | grep -o  -e \"crio-.*\" | head -n 1 | sed \"s/crio-\\(.*\\)/\\\\1/\"",
                    "CRI-O_K8S");
        }
        if (id.length() == 0) {
            id = runContainerIdCommand("cat /proc/self/cgroup | grep -e \"cpu\" | grep -o  -e \"crio-.*.scope\" | head -n 1 | sed \"s/crio-\\(.*\\).scope/\\\\1/\"",
                    "CRI-O");
        }
        if (id.length() == 0) {
            // The cloud fallback takes the last "/"-separated field of the first cpu line. For
            // "3:cpu:/ecs/task/xyz" it returns "xyz".
            id = runContainerIdCommand("cat /proc/self/cgroup  | grep -e \"cpu\" | awk -F\"/\" '{print $NF}' | head -n 1", "AWS-EKS-ECS");
        }
        if (id.length() == 0) {
            runContainerIdCommand("cat /proc/self/cgroup | head -1", "CONTAINER");
        }
        return id;
    }

    private static String runContainerIdCommand(String cmd, String info) {
        // Returns "" when there is no output, when the first line is empty or when the command
        // throws. Later lines are ignored. The info label prefixes both log entries, so the log
        // shows which attempt produced which output.
        String out = "";
        // Use commands to get CONTAINER Id
        ArrayList outPut;
        try {
            outPut = CommonUtils.runShellCommand(cmd);
            Log.logger.info(info + ":- container ID by using {} & output : {}", cmd, outPut);
            logMessage("INFO", info + ":- cmd : " + cmd + ", outPut :" + outPut);

            if (outPut != null && outPut.size() > 0) {
                String val = outPut.get(0).toString();
                if (val != null && val.length() > 0) {
                    out = val;
                }
            }
        } catch (Exception e) {
            Log.logger.error(info + ":- Unable to get output for : {}", cmd);
        }
        return out;
    }

    /**
     * "hostname -i" can print several addresses on one line, so extractIpAddress picks from the
     * first line. If that yields "", the first field of the last line of /etc/hosts is tried. This
     * relies on extractIpAddress returning a non-null value.
     */
    static String discoverContainerIp() {

        String ip = "";
        // Use commands to get CONTAINER IP
        String cmd = "hostname -i";
        ArrayList outPut = CommonUtils.runShellCommand(cmd);
        Log.logger.info("{} CONTAINER Container IP by using [{}] , output is {}", LOG_PREFIX, cmd, outPut);

        if (outPut != null && outPut.size() > 0) {
            ip = CommonUtils.extractIpAddress(outPut.get(0).toString());
        }

        if (ip.length() == 0) {
            cmd = "awk 'END{print $1}' /etc/hosts";
            outPut = CommonUtils.runShellCommand(cmd);
            Log.logger.info("{} 2nd attempt: CONTAINER Container IP by using [{}] , output is {}", LOG_PREFIX, cmd, outPut);

            if (outPut != null && outPut.size() > 0) {
                ip = CommonUtils.extractIpAddress(outPut.get(0).toString());
            }
        }
        return ip;
    }

    static String discoverDockerHostIp() {
        String ip = "";
        // Use commands to get DOCKER HOST IP
        String cmd = "/sbin/ip route | awk '/default/ { print $3 }'";
        ArrayList outPut = CommonUtils.runShellCommand(cmd);
        Log.logger.info("DOCKER Host IP by using {} & output : {}", cmd, outPut);

        if (outPut != null && outPut.size() > 0) {
            String val = outPut.get(0).toString();
            if (CommonUtils.isValidIpv4(val)) {
                ip = val;
            }
        }
        return ip;
    }

    /**
     * Creates the discovery thread object but keeps no reference, so nothing waits on it or can
     * interrupt it afterwards.
     */
    private static void startDiscoveryThread(DiscoveryType type) {
        try {
            new DiscoveryThread(type);
        } catch (DiscoveryException e) {
        }
    }

    /**
     * Run discovery with retries and timeout.
     */
    static void runDiscoveryWithRetries(DiscoveryType type, int retries) {
        // Sleeps 50 ms before each check, and the do-while runs exactly `retries` checks, or one
        // check when retries is 0 or less. With retries 5, checks happen at about 50, 100, 150,
        // 200 and 250 ms, and a still-running thread is then interrupted. Exceptions are logged,
        // not rethrown.
        DiscoveryThread discovery = null;
        try {
            discovery = new DiscoveryThread(type);
            long sleep = 50L; // milliseconds
            int attempts = 0;
            do {
                sleep(sleep);
                if (discovery.isFinished()) {
                    return;
                }
            } while (++attempts < retries);

            // DISCOVERY was somehow blocked
            discovery.interrupt();
        } catch (Exception e) {
            Log.logger.warn("{} - Unable to get details for  {} due to {}", LOG_PREFIX, type.toString(), e);
        }
    }

    /**
     * An interruption ends the sleep early but is otherwise ignored, so the wait loop simply moves
     * on to its next check.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            // Silently ignored
        }
    }

    /**
     * All defaults go into one local table first and are copied into both shared tables at the
     * end. If a DiscoveryException occurs partway through, neither table receives any defaults.
     * The IP defaults use the host name until discovery replaces them.
     */
    private static void initDiscoveryDefaults() {
        try {
            Hashtable defDetails = new Hashtable();
            defDetails.put("IS_STANDALONE", "false");
            defDetails.put("IS_CONTAINER", "false");
            defDetails.put("IS_KUBERNETES", "false");
            defDetails.put("IS_OTHER_TYPES", "false");
            defDetails.put("CONTAINER_NAME", "NONE");
            defDetails.put("CONTAINER_ID", "NONE");
            defDetails.put("CONTAINER_SERVER_NAME", "Java_virtual_machine");
            defDetails.put("CONTAINER_IP", ContainerDetector.getInstance().getHostName());
            defDetails.put("CONTAINER_PORT", "0000");
            defDetails.put("CONTAINER_SCHEME", "http");
            defDetails.put("CONTAINER_VERSION", "NONE");
            defDetails.put("CONTAINER_HOST_NAME", "NONE");
            defDetails.put("CONTAINER_REQUESTED_IP", ContainerDetector.getInstance().getHostName());
            defDetails.put("CONTAINER_REQUESTED_PORT", "0000");
            defDetails.put("POD_NAME", "NONE");
            defDetails.put("POD_NAME_SPACE", "NONE");
            defDetails.put("POD_IP", ContainerDetector.getInstance().getHostName());
            defDetails.put("CONTAINER_PID", ContainerDetector.getInstance().getProcessId());
            discoveryDetails.putAll(defDetails);
            startupDiscoveryDetails.putAll(defDetails);
        } catch (DiscoveryException e) {
            // Ignore
        }
    }

    /**
     * Returns the live table rather than a copy, so any change made by a caller is seen by every
     * other reader.
     */
    public static Hashtable getDiscoveryDetails() {
        return discoveryDetails;
    }

    public static Hashtable getStartupDiscoveryDetails() {
        return startupDiscoveryDetails;
    }

    /**
     * Null keys or values are dropped silently, since Hashtable rejects nulls. Only the startup
     * table is written.
     */
    static void putDiscoveryDetail(String key, String value) {
        if (key != null && value != null) {
            startupDiscoveryDetails.put(key, value);
        }
    }

    /**
     * Reads from the startup table, not discoveryDetails, and returns "" for an absent key so
     * callers never need a null check.
     */
    public static String getDiscoveryValue(String key) {
        String val = (String) startupDiscoveryDetails.get(key);
        return val != null ? val : "";
    }

    /**
     * Writes the summary twice. It always goes to standard output through logMessage, and also
     * through the logger at warn level with an "INFO :" header whenever warn is enabled. Only the
     * key sets of system properties and environment variables are written, never their values.
     * Cgroup entries appear only when a container was found.
     */
    static void logDiscoveryDetails() {
        ContainerDetector container = ContainerDetector.getInstance();
        Properties props = PropsManager.getSystemProperties();
        Map env = PropsManager.getSystemEnv();
        ArrayList cgroupDetails = container.getCgroupEntries();

        logMessage("INFO", "PID of this JAVA Process\t\t: " + container.getProcessId());
        logMessage("INFO", "Log Path           \t\t: " + LogPaths.getInstance().getLogSubfolderDir());
        logMessage("INFO", "Collector IP & Port \t\t: " + OffloadConfig.getCollectorAgentIp() + ":" + OffloadConfig.getCollectorAgentPort());
        logMessage("INFO", "System Properties   \t\t: " + (props != null ? props.keySet() : null));
        logMessage("INFO", "System Environment Variables\t: " + (env != null ? env.keySet() : null));

        if (container.isContainerFound()) {
            logMessage("INFO", "C-Group Details\t\t\t: " + cgroupDetails);
        }

        if (Log.logger.isWarnEnabled()) {
            String header = "INFO :";
            Log.logger.warn("{} {} PID of this JAVA Process       : {}", header, LOG_PREFIX, container.getProcessId());
            Log.logger.warn("{} {} Current JVM GUID               : {}", header, LOG_PREFIX, PropsManager.getComponentGuid());
            Log.logger.warn("{} {} Current Node ID                : {}", header, LOG_PREFIX, OffloadConfig.getNodeId());
            Log.logger.warn("{} {} On-Memory config write enabled : {}", header, LOG_PREFIX, OffloadConfig.isDiskWriteEnabled());
            Log.logger.warn("{} {} Is this Linux Container        : {}", header, LOG_PREFIX, container.isContainerFound());
            Log.logger.warn("{} {} Is JVM running on DOCKER       : {}", header, LOG_PREFIX, container.getContainerType().isDocker());
            Log.logger.warn("{} {} Is JVM running on CRIO         : {}", header, LOG_PREFIX, container.getContainerType().isCrio());
            Log.logger.warn("{} {} Acme BTM Log Folder Path         : {}", header, LOG_PREFIX, LogPaths.getInstance().getLogSubfolderDir());
            Log.logger.warn("{} {} Log Clean-Up code              : {}", header, LOG_PREFIX, LogFileManager.getInstance().getCleanUpCode());
            Log.logger.warn("{} {} Tier | Group Names assigned as : {}", header, LOG_PREFIX, OffloadConfig.getTierName());
            Log.logger.warn("{} {} Application | Service Names assigned as : {}", header, LOG_PREFIX, OffloadConfig.getApplicationName());

            if (container.isContainerFound()) {
                Log.logger.warn("{} {} C-Group Details   : {} ", header, LOG_PREFIX, cgroupDetails);
            }
            Log.logger.warn("{} {}  System Properties   : {} ", header, LOG_PREFIX, props != null ? props.keySet() : null);
            Log.logger.warn("{} {}  System Environment Variables   : {} ", header, LOG_PREFIX, env != null ? env.keySet() : null);
        }
    }

    /**
     * A null or empty prefix becomes "INFO". A null message prints nothing, and each line starts
     * with the current Date's toString.
     */
    static void logMessage(String preFix, String message) {
        if (preFix == null || preFix.length() == 0) {
            preFix = "INFO";
        }

        if (message != null) {
            System.out.println((new Date()) + " " + preFix + "  [Acme BTM] - " + message);
        }
    }

    static void grantFilePermission(String path) {
        try {
            // The path is passed to runShellCommand as a separate argument and referenced as "$1"
            // in the command string rather than concatenated into it. Failures are logged and
            // never propagate.
            String cmd = "chmod -R 777 \"$1\"";
            ArrayList outPut = CommonUtils.runShellCommand(cmd, path);
            Log.logger.info("Granting full file permission to [{}], cmd : {} & output : {}", path, cmd, outPut);
        } catch (Exception e) {
            Log.logger.warn("Unable to change file permission : {}", path, e);
        }
    }

    /**
     * Acts only when manual discovery is on. It adds the DISCOVERED marker at most once, only when
     * the table lacks it, startup discovery is enabled, and either a container was found or ports
     * are known. For example, no container but ports present with startup discovery enabled still
     * sets the marker. The class-name properties are merged into the startup table on every
     * manual-discovery call, overwriting entries with the same keys.
     */
    public static void storeClassNameDiscoveryDetails() {
        try {
            DiscoveryResult discoveryResult = DiscoveryResult.getInstance();
            boolean result = false;
            if (discoveryResult.getManualDiscovery()) {
                Hashtable containerProperties = discoveryResult.buildContainerProperties();
                boolean availableContainerPort = discoveryResult.hasPorts();
                Hashtable existingStartupDiscoveryDetails = getStartupDiscoveryDetails();
                //This condition is to avoid NPE.
                if (existingStartupDiscoveryDetails != null && !existingStartupDiscoveryDetails.containsKey("DISCOVERED")) {
                    result = ContainerDetector.getInstance().isContainerFound();
                    if (OffloadConfig.isContainerStartupDiscovery() && result) {
                        containerProperties.put("DISCOVERED", "DISCOVERED");
                    } else if (OffloadConfig.isContainerStartupDiscovery() && availableContainerPort) {
                        containerProperties.put("DISCOVERED", "DISCOVERED");
                    }
                }
                getStartupDiscoveryDetails().putAll(containerProperties);
                Log.logger.debug("Startup Discovery Details updated with 'ClassName Discovery Details', updated details - {}", getStartupDiscoveryDetails());
            }
        } catch (Exception exp) {
            Log.logger.warn("Unable to store class name discovered data to startup discovery details : ", exp);
        }
    }
}
