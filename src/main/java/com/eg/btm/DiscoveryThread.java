/*
 * Runs one discovery task, chosen by DiscoveryType, on a daemon thread that starts as soon as it
 * is constructed. Container tasks refresh the container type once, then either store the Docker
 * host IP in config or gather id, IP and pod details into ContainerDiscovery's two tables; outside
 * a container they mark the JVM standalone. The other types submit the startup table after a 30
 * second wait, open up log folder permissions or delete log files. Callers learn the outcome only
 * by polling isFinished and isSucceeded.
 */
package com.eg.btm;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

public class DiscoveryThread extends Thread {
    /**
     * Set true by run once its task ends, including after interruption or a caught exception;
     * runDiscoveryWithRetries polls it from another thread.
     */
    private boolean finished = false;
    /**
     * True after a normal finish; an interruption during the final sleep leaves it true, while a
     * caught exception sets it false.
     */
    private boolean succeeded = false;
    /**
     * Shared by all instances, so once one container task has completed refreshContainerType,
     * later ones skip it.
     */
    private static boolean containerEnvChecked = false;

    private DiscoveryType discoveryType = DiscoveryType.NONE;

    private static final String LOG_PREFIX = "[CONTAINER DISCOVERY HELPER] ";

    public DiscoveryThread(DiscoveryType type) {
        String name = "Acme_BTM_" + type;
        super.setName(name);
        setDaemon(true);
        // discoveryType must be assigned before start() because run reads it on the new thread;
        // setDaemon likewise only works before start, and as a daemon the thread does not hold the
        // JVM open.
        discoveryType = type;
        start();
        Log.logger.info("{} Thread - {} initiated", LOG_PREFIX, name);
    }

    final boolean isFinished() {
        return finished;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * Submit Discovered details on startup
     */
    private final void submitStartupDiscovery() {
        // Skipped entirely unless offload discovery is on; run still reports success afterwards.
        if (!OffloadConfig.isOffloadDiscovery()) {
            return;
        }
        try {
            // Waiting for 30 seconds for class name discovery completion
            Thread.sleep(30000);
            ContainerDiscovery.storeClassNameDiscoveryDetails();
            Hashtable startupDiscoveryDetails = ContainerDiscovery.getStartupDiscoveryDetails();

            // The DISCOVERED marker comes from storeClassNameDiscoveryDetails; without it nothing
            // is enqueued.
            if (startupDiscoveryDetails != null && startupDiscoveryDetails.containsKey("DISCOVERED")) {
                HashMap data = new HashMap();
                // The live shared table goes into the map by reference, so later changes to it are
                // visible to whoever consumes the queue.
                data.put("STARTUP_DISCOVERY_DETAILS", startupDiscoveryDetails);
                ThreadPoolManager.getInstance().enqueue(data);
                Log.logger.info("{} Discovered details are submitted on the startup successfully !!!", LOG_PREFIX);
            } else {
                Log.logger.warn("{} Due to absence of discovered details, skipping startup discovery submission !!!", LOG_PREFIX);
            }
        } catch (Exception e) {
            Log.logger.warn("{} Exception during startup discovery submission due to {} ", LOG_PREFIX, e);
        }
    }

    /**
     * Store DOCKER Host IP address
     */
    private final void storeDockerHostIp() {
        try {
            // An empty result leaves config unchanged; a found IP is written under
            // AGENT_CONTAINER_IP, where startDiscovery may later overwrite it with the resolved
            // agent IP.
            String discoveredHostIp = ContainerDiscovery.discoverDockerHostIp();
            Log.logger.info("{} Found DOCKER Host IP Address {}", LOG_PREFIX, discoveredHostIp);

            if (discoveredHostIp != null && discoveredHostIp.length() > 0) {
                OffloadConfig.putConfigEntry("AGENT_CONTAINER_IP", discoveredHostIp);
                Log.logger.info("{} DOCKER Host IP Address Stored into config.props", LOG_PREFIX);
            }
        } catch (DiscoveryFailure d) {
        }
    }


    /**
     * Non-container task types (startup submission, log permission, log deletion) return early
     * with success and skip the container check. Every other type refreshes the container type if
     * needed and branches on whether a container was found.
     */
    @Override
    public void run() {
        // Start Startup Discovery only on demand
        if (discoveryType == DiscoveryType.SUBMIT_DISCOVERD_CONTAINER_DETAILS) {
            submitStartupDiscovery();
            succeeded = true;
            finished = true;
            return;
        } else if (discoveryType == DiscoveryType.GRANT_BTM_LOGS_FILE_ACCESS) {
            grantLogFilePermission();
            succeeded = true;
            finished = true;
            return;
        } else if (discoveryType == DiscoveryType.DELETE_BTM_LOG_FILES) {
            LogFileManager.getInstance().deleteLogFiles();
            succeeded = true;
            finished = true;
            return;
        }

        ContainerDetector container = ContainerDetector.getInstance();
        try {
            // Check the container environment only once
            if (!containerEnvChecked) {
                // The refresh happens before isContainerFound is read, so the task that performs
                // it sees up-to-date detection.
                container.refreshContainerType();
                containerEnvChecked = true;
            }

            boolean isContainer = container.isContainerFound();

            Log.logger.info("{} CONTAINER ENV check done? {}, Acme BTM Running on Linux CONTAINER? {},  CONTAINER Type - {} ",
                    LOG_PREFIX, containerEnvChecked, isContainer, container.getContainerType());

            // In a container, a host IP task does only the host IP step; outside one, every
            // container task type just marks IS_STANDALONE in the startup table.
            if (isContainer) {
                if (discoveryType == DiscoveryType.DISCOVER_CONTAINER_HOST_IP) {
                    // Store DOCKER host IP
                    storeDockerHostIp();
                } else if (discoveryType == DiscoveryType.DISCOVER_FULL_CONTAINER_DETAILS) {
                    boolean isK8S = container.getContainerType().isKubernetes();
                    ContainerDiscovery.logMessage("INFO", LOG_PREFIX + " Is this Linux Docker Container? " + isContainer + " & Is this POD? " + isK8S);

                    Log.logger.info("{} Acme BTM Running on POD based container? {}", LOG_PREFIX, isK8S);

                    // Initialize variables
                    String containerId = "NONE";
                    // The pod fields stay "NONE" outside Kubernetes; containerId is always
                    // overwritten by discoverContainerId, which returns "" rather than NONE when
                    // nothing is found.
                    String podName = "NONE";
                    String podNamespace = "NONE";

                    // Discover the CONTAINER Id
                    containerId = ContainerDiscovery.discoverContainerId();
                    // Discover the CONTAINER IP
                    String containerIp = ContainerDiscovery.discoverContainerIp();

                    if (isK8S) {
                        // Discover POD name
                        podName = ContainerDiscovery.readHostname();
                        if (podName != null && podName.length() > 0) {
                            // Trimming drops the newline that readFile appends, so "pod-a\n"
                            // becomes "pod-a".
                            podName = podName.trim();
                        }
                        // Discover POD Namespace
                        podNamespace = ContainerDiscovery.readNamespace();
                        if (podNamespace != null && podNamespace.length() > 0) {
                            podNamespace = podNamespace.trim();
                        }
                    }
                    // Store CONTAINER | Kubernetes details
                    storeContainerDetails(containerId, containerIp, podName, podNamespace, isK8S);
                }
            } else {
                // Store it as STANDALONE JVM
                ContainerDiscovery.putDiscoveryDetail("IS_STANDALONE", "true");
            }
            succeeded = true;
            finished = true;
            // This short sleep after marking success is a point where an interrupt from
            // runDiscoveryWithRetries surfaces as InterruptedException.
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            // Interruption ends the task as finished without touching succeeded, which keeps
            // whatever value it already had.
            finished = true;
        } catch (Exception e) {
            Log.logger.warn("CONTAINER Discovery Failure due to ", e);
            finished = true;
            succeeded = false;
        }
    }

    /**
     * Store Container Details
     *
     * @param containerId      - Id of the CONTAINER
     * @param containerIp      - IP of the CONTAINER
     * @param podName          - Server/POD name
     * @param podNamespace     - Namespace of the POD
     * @param isKubernetesPOD  - boolean flag to identify POD
     */
    private final void storeContainerDetails(String containerId, String containerIp, String podName, String podNamespace, boolean isKubernetesPOD) {
        // Build CONTAINER / POD specific details
        Hashtable ctrProp = new Hashtable();
        // Writes the same entries into both tables, overwriting the defaults; the container IP
        // doubles as the pod IP and the id doubles as the container name.
        ctrProp.put("IS_CONTAINER", "true");
        ctrProp.put("IS_KUBERNETES", isKubernetesPOD ? "true" : "false");
        ctrProp.put("CONTAINER_ID", containerId);
        ctrProp.put("CONTAINER_NAME", containerId);
        ctrProp.put("CONTAINER_IP", containerIp);
        ctrProp.put("POD_NAME", podName);
        ctrProp.put("POD_NAME_SPACE", podNamespace);
        ctrProp.put("POD_IP", containerIp);

        ContainerDiscovery.getDiscoveryDetails().putAll(ctrProp);
        ContainerDiscovery.getStartupDiscoveryDetails().putAll(ctrProp);
        if (Log.logger.isInfoEnabled()) {
            Log.logger.info("{} CONTAINER ID         : {}", LOG_PREFIX, containerId);
            Log.logger.info("{} CONTAINER IP\t\t\t: {}", LOG_PREFIX, containerIp);
            Log.logger.info("{} POD NAME\t\t\t\t: {}", LOG_PREFIX, podName);
            Log.logger.info("{} POD NAMESPACE\t\t: {}", LOG_PREFIX, podNamespace);
            Log.logger.info("{} Discovery Details\t: {}", LOG_PREFIX, ContainerDiscovery.getDiscoveryDetails());
        }

        // These lines also go to stdout, so they show even when info logging is off.
        ContainerDiscovery.logMessage("INFO", "CONTAINER ID\t\t: " + containerId);
        ContainerDiscovery.logMessage("INFO", "CONTAINER IP\t\t: " + containerIp);
        ContainerDiscovery.logMessage("INFO", "CONTAINER POD NAME\t: " + podName);
        ContainerDiscovery.logMessage("INFO", "CONTAINER POD NAMESPACE: " + podNamespace);
    }


    private final void grantLogFilePermission() {
        try {
            // Only an existing logs directory is opened up through
            // ContainerDiscovery.grantFilePermission; a missing one is noted at debug level. Any
            // exception is only logged, so run still reports success.
            String path = LogPaths.getInstance().getLogsDir();
            Log.logger.info("{} Granting permission for cleaning BTM log files to Acme Users/Groups {} ", LOG_PREFIX, path);
            File f = new File(path);

            if (f.exists()) {
                ContainerDiscovery.grantFilePermission(path);
            } else {
                Log.logger.debug("{} {} Does not exist, Skipping file permission granting process.", LOG_PREFIX, path);
            }
        } catch (Exception e) {
            Log.logger.warn("{} Exception during Granting permission for cleaning BTM log files ", LOG_PREFIX, e);
        }
    }
}
