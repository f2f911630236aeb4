/*
 * Moves items from a shared bounded queue to a collector agent over an object-stream socket. Each
 * pass of run checks the mode and port discovery, reconnects and opens the streams, then runs
 * either sendDiscoveryLoop or drainQueue and closes everything. Every payload goes through
 * sendWithRetries, which writes a length-prefixed serialized blob and lets readAgentResponse judge
 * the reply. The static sendFailed flag, shared by all instances, sends the next pass through the
 * port finder. pendingMethodInfo and pendingString keep the item in flight so a socket failure can
 * put it back on the queue.
 */
package com.eg.btm;

import com.eg.jvmmonitor.JVMMetricData;
import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Worker that sends queued BTM data and discovery details to the eG Agent over its offload port.
 * It manages the connection lifecycle, data transmission, and error handling (including retries and reconnections).
 */
public final class OffloadWorker implements Runnable {
    /**
     * Item currently being sent by sendMethodInfo. It is cleared only after a handled reply, and
     * drainQueue re-offers it to the queue when a SocketException ends the connection.
     */
    private MethodInfo pendingMethodInfo = null;
    /**
     * Same role as pendingMethodInfo, for the text message being sent by sendString.
     */
    private String pendingString = null;
    /**
     * Shared with the producers. Both inner loops take from it, and failed or fail-safe items are
     * offered back to it.
     */
    private BoundedQueue<Object> queue;
    /**
     * Static, so one worker's failure is seen by every OffloadWorker; while it is true, run keeps
     * calling retryOffloadPortFinder before it reconnects.
     */
    private static boolean sendFailed = false;
    /**
     * Read by run at the end of every pass and by both inner loops before each item, so
     * setRunning(false) takes effect at the next such check.
     */
    private boolean running = true;
    private static final long SEND_PAUSE_MS = 1000;
    /**
     * One-minute wait used by run while in push-to-agent mode or before port discovery is done.
     */
    private static final long IDLE_RETRY_MS = 60000;
    /**
     * Thirty-second wait used after starting the port finder, after each discovery send built from
     * a MethodInfo, on an empty take in the discovery loop, and after an acknowledged discovery
     * send during an OFFLOAD check.
     */
    private static final long DISCOVERY_RETRY_MS = 30000;
    /**
     * Short back-off in drainQueue when take returns null.
     */
    private static final long NULL_PAUSE_MS = 10;
    /**
     * Gap at the end of each pass of run that did not continue early.
     */
    private static final long RETRY_PAUSE_MS = 100;

    /**
     * Fifteen minutes; once this much time has passed since lastDiscoveryTransferTime,
     * resendDiscoveryIfDue clears the discovery acknowledgement flags.
     */
    private static final long DISCOVERY_RESEND_INTERVAL_MS = 900_000;
    /**
     * Construction time, measured against OffloadConfig.getDiscoveryMaxWaitTime to decide when the
     * startup discovery table is marked as discovered regardless.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Set at construction and moved only by resendDiscoveryIfDue, each time it clears the flags.
     */
    private long lastDiscoveryTransferTime = System.currentTimeMillis();
    /**
     * Static, so port-finder starts are serialized across workers; a caller that sees the lock
     * held returns instead of waiting.
     */
    private static final ReentrantLock portFinderLock = new ReentrantLock();

    /**
     * The queue is kept as given and is shared with whoever fills it.
     */
    public OffloadWorker(BoundedQueue<Object> queue) {
        this.queue = queue;
    }

    /**
     * The loops see the change only at their next condition check, so a sleeping or sending thread
     * finishes that step first.
     */
    public void setRunning(boolean running) {
        try {
            this.running = running;
        } catch (WorkerFailureException ignored) {
        }
    }

    /**
     * Runs until setRunning(false). Each early continue skips the 100 ms pause at the loop end but
     * still passes through the finally. The stream variables keep their last values across passes,
     * so the finally may close streams that are already closed, and closeStreams absorbs that.
     */
    public void run() {
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        FlaggedSocket socket = null;
        String gcLabel = "[" + Thread.currentThread().getName() + "]";
        SocketConnector sc = new SocketConnector();

        outer:
        do {
            try {
                Log.logger.debug("{} eG Java BTM able to send offload data? {} & Offload Infinite Agent Check Status : {} &  Offload Agent Check Status : {} , Worker Offload Check Status : {}, Offload Agent Check result : {}",
                        gcLabel,OffloadConfig.isDiscoveryDone(), CheckScheduler.getInstance().getCheckType(), OffloadChecker.getInstance().getCheckType(), sendFailed, OffloadConfig.isOffloadAgent());
                if (PropsManager.isPushToAgentMode()) { // pull mode: no offload agent answered the PING, nothing to send to
                    pause(IDLE_RETRY_MS);
                    continue outer;
                }
                // Nothing is sent without a discovered port. The finder is retried only while the
                // scheduler's check is active, and the worker then waits a full minute either way.
                if (!OffloadConfig.isDiscoveryDone()) {
                    if(CheckScheduler.getInstance().getCheckType().isActive()) {
                        Log.logger.trace(" {} trying to trigger Offload Agent Port Discovery", gcLabel);
                        retryOffloadPortFinder(gcLabel);
                    }
                    pause(IDLE_RETRY_MS);
                    continue outer;
                }
                // retryOffloadPortFinder clears sendFailed, so this loop usually runs once per
                // failure. Because the flag is static, another worker setting it again keeps this
                // worker here too.
                while (sendFailed) {
                    retryOffloadPortFinder(gcLabel);
                }
                socket = sc.connect(false, OffloadConfig.getCollectorAgentPort());
                // An unhandled socket marks the send failed and restarts the pass with no pause.
                // The next pass goes straight into the port finder retry, which waits 30 seconds.
                if (!socket.getHandled()) {
                    sendFailed = true;
                    continue outer;
                }
                sendFailed = false;
                // The input stream is opened only after the output stream. If either is null, both
                // inner loops end at once and the pass only closes and pauses.
                oos = sc.openOutputStream(socket, gcLabel);
                if (oos != null) {
                    ois = sc.openInputStream(socket, true, gcLabel);
                }
                // Label built from the thread name, remote address and local port. It is passed
                // down as threadLabel so every send and reply log names its connection.
                StringBuilder bk = new StringBuilder();
                bk.append(gcLabel).append("-").append(socket.getInetAddress()).append(":").append(socket.getLocalPort());
                String line = bk.toString();
                // Offload discovery mode sends only discovery maps; otherwise the queue is drained
                // as metrics and text.
                if (OffloadConfig.isOffloadDiscovery()) {
                    sendDiscoveryLoop(oos, ois, socket, line, gcLabel);
                } else {
                    drainQueue(oos, ois, socket, line, gcLabel);
                }
                closeStreams(ois, oos, socket);
                pause(SEND_PAUSE_MS);
            } catch (Exception e) {
                Log.logger.warn("{} Exception occured in the worker thread {}", gcLabel, e);
            } finally {
                closeStreams(ois, oos, socket);
            }
            pause(RETRY_PAUSE_MS);
        } while (running);
        Log.logger.warn("{} Worker destroyed!!!", gcLabel);
    }

    /*
        Sends queued metric and text messages until a send fails or the worker stops.
     */
    private final void drainQueue(ObjectOutputStream oos, ObjectInputStream ois, FlaggedSocket socket, String threadLabel, String threadName) {
        boolean failed = false;
        // Stops after any failure, a stop request, a missing stream or discovery becoming undone,
        // which returns control to run to close and reconnect.
        while ((!failed) && (running) && (oos != null && ois != null) && (OffloadConfig.isDiscoveryDone())) {
            try {
                Object o = queue.take();
                if (o != null) {
                    // A MetricFlusher receives this worker together with the open streams, and
                    // String items go through sendString. An item of any other type is taken and
                    // discarded.
                    if (o instanceof MetricFlusher) {
                        ((MetricFlusher) o).flushMetricData(this, o, ois, oos, threadLabel, socket);
                    } else if (o instanceof String) {
                        sendString((String) o, ois, oos, threadLabel, socket);
                    }
                } else {
                    pause(NULL_PAUSE_MS);
                }
            } catch (SocketException sex) {
                // The in-flight item is offered back so it is sent after the reconnect, and
                // sendFailed routes the next pass through the port finder. Clearing the pending
                // fields afterwards keeps a later failure from offering the same item twice.
                sendFailed = true;
                Log.logger.warn("{} Failed to send data to eG Agent due to SocketException: {} ", threadName, sex.getMessage());
                if (pendingMethodInfo != null) {
                    queue.offer(pendingMethodInfo);
                    Log.logger.warn(" Enqueued data which is failed to send. Current Queue size : {} ", queue.size());
                    Log.logger.trace(" Failed to send the Minfo for the GUID : {} ", pendingMethodInfo.getGuidString());
                }
                if (pendingString != null) {
                    queue.offer(pendingString);
                    Log.logger.warn(" Enqueued HeartBeat data[{}] which is failed to send. Current Queue size : {} ", pendingString, queue.size());
                }
                pendingMethodInfo = null;
                pendingString = null;
                failed = true;

            }  catch (NullPointerException ex) {
                // Ends this connection without setting sendFailed, so the next pass of run
                // reconnects without running the port finder.
                failed = true;
                Log.logger.warn("{}  Failed to send data to eG Agent due to NullPointerException: {}", threadName, ex.getMessage(), ex);
            } catch (Exception e) {
                // Ends the connection and, through sendFailed, sends the next pass through the
                // port finder.
                failed = true;
                sendFailed = true;
                Log.logger.warn("{} Failed to send data to eG Agent : {} ", threadName, e.getMessage());
            }
            // One-millisecond gap between items.
            pause(1);
        }
    }

    /*
        Stream discovery data.
     */
    private final void sendDiscoveryLoop(ObjectOutputStream oos, ObjectInputStream ois, FlaggedSocket socket, String threadLabel, String threadName) {
        boolean failed = false;
        // Last discovery map handed to a send; on a SocketException it is offered back so the
        // details survive the reconnect.
        HashMap previousDiscovery = null;
        while (!failed && running && oos != null && ois != null && OffloadConfig.isDiscoveryDone()) {
            try {
                Object o = queue.take();
                // In this mode only maps and MethodInfo items are used. Anything else taken from
                // the queue, including text queued by readAgentResponse, is dropped.
                if (o != null) {
                    // A queued map, such as one re-offered after a failure or for fail-safe
                    // resending, is sent again right away.
                    if (o instanceof HashMap) {
                        previousDiscovery = (HashMap) o;
                        flushDiscoveryData((HashMap) o, ois, oos, threadLabel, socket);
                    } else if (o instanceof MethodInfo) {
                        HashMap discovery = extractDiscoveryDetails(((MethodInfo) o).getProperties(), threadLabel);
                        previousDiscovery = discovery;
                        flushDiscoveryData(discovery, ois, oos, threadLabel, socket);
                        pause(DISCOVERY_RETRY_MS);
                    }

                } else {
                    // An empty take is the idle cycle. It waits 30 seconds and refreshes the
                    // stored class-name discovery details. It then either sends a freshly built
                    // map while discovery is not finalized or checks the 15-minute resend timer.
                    pause(DISCOVERY_RETRY_MS);
                    HashMap discoveryMap = new HashMap();
                    // Guarded so the getters run only when debug logging is on.
                    if (Log.logger.isDebugEnabled()) {
                        Log.logger.debug("resendDiscoveryData() : {}", OffloadConfig.isDiscoveryNotFinalized());
                        Log.logger.debug("isDiscoveryDetailsFinalized() : {}", FlagSet.getInstance().getFlagH());
                        Log.logger.debug("isAckReceivedForDiscovery - {}", FlagSet.getInstance().getFlagG());
                        Log.logger.debug("Request Discovery Details - {}", ContainerDiscovery.getDiscoveryDetails());
                        Log.logger.debug("Startup Discovery Details - {}", ContainerDiscovery.getStartupDiscoveryDetails());
                    }
                    resetDiscoveryState();
                    if (OffloadConfig.isDiscoveryNotFinalized()) {
                        long startFailSafeDiscovery = System.currentTimeMillis() - startTime;
                        // Fail-safe: once the worker has been alive for the maximum wait, the
                        // startup table gets a DISCOVERED marker, if the table exists and lacks
                        // it, so buildDiscoveryMap includes it. With a wait of 300000 ms, the
                        // first idle cycle after five minutes adds the marker.
                        if (startFailSafeDiscovery >= OffloadConfig.getDiscoveryMaxWaitTime()) {
                            Hashtable startUp = ContainerDiscovery.getStartupDiscoveryDetails();
                            if(startUp != null && (!startUp.containsKey("DISCOVERED"))){
                                startUp.put("DISCOVERED", "DISCOVERED");
                            }
                         }
                        // The map is rebuilt from the current discovery tables, sent, and kept for
                        // re-queueing in case the socket fails.
                        discoveryMap = buildDiscoveryMap(new HashMap());
                        previousDiscovery = discoveryMap;
                        flushDiscoveryData(discoveryMap, ois, oos, threadLabel, socket);
                    } else {
                        resendDiscoveryIfDue();
                    }
                }
            } catch (SocketException sex) {
                // Clearing the acknowledgement flags makes discovery count as unacknowledged after
                // the reconnect, and the last map is offered back for resending.
                failed = true;
                sendFailed = true;
                OffloadConfig.resetDiscoveryAckFlags();
                Log.logger.warn("{} Failed to send data to eG Agent : {} ", threadName, sex.getMessage());
                if (previousDiscovery != null) {
                    queue.offer(previousDiscovery);
                    Log.logger.warn(" Enqueued data which is failed to send. Current Queue size : {} ", queue.size());
                }
                previousDiscovery = null;
            } catch (NullPointerException ex) {
                // Ends the connection without setting sendFailed or touching the acknowledgement
                // flags.
                failed = true;
                Log.logger.warn("{}  Failed to send data to eG Agent : {}", threadName, ex.getMessage());
            } catch (Exception e) {
                failed = true;
                sendFailed = true;
                OffloadConfig.resetDiscoveryAckFlags();
                Log.logger.warn("{} Failed to send data to eG Agent : {} ", threadName, e.getMessage());
            }
            pause(1);
        }
    }

    /**
     * Starts the finder when allowed and waits 30 seconds for it, then clears sendFailed so run
     * may reconnect. If both the scheduler and the checker report an active check, offload is
     * marked failed.
     */
    private final void retryOffloadPortFinder(final String gcLabel) {
        startOffloadPortFinder(gcLabel);
        pause(DISCOVERY_RETRY_MS);
        sendFailed = false;
        if(CheckScheduler.getInstance().getCheckType().isActive() && OffloadChecker.getInstance().getCheckType().isActive()) {
            OffloadConfig.markOffloadFailed();
        }
    }

    /**
     * Delegates to ContainerDiscovery.storeClassNameDiscoveryDetails before each idle-cycle
     * decision.
     */
    private final void resetDiscoveryState() {
        ContainerDiscovery.storeClassNameDiscoveryDetails();
    }

    /**
     * Example: with lastDiscoveryTransferTime T, a call at T plus 900000 ms clears the flags and
     * moves the time to now, while a call one millisecond earlier does nothing. Errors are logged
     * and swallowed.
     */
    private final void resendDiscoveryIfDue() {
        try {
            Log.logger.debug("Last Discovery data transfer time: {}", lastDiscoveryTransferTime);
            long elapsedTime = System.currentTimeMillis() - lastDiscoveryTransferTime;
            if (elapsedTime >= DISCOVERY_RESEND_INTERVAL_MS) {
                OffloadConfig.resetDiscoveryAckFlags();
                lastDiscoveryTransferTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            Log.logger.warn("{} Exception occurred", e);
        }
    }

    /**
     * close the streams and the socket connection
     */
    private final void closeStreams(ObjectInputStream ois, ObjectOutputStream oos, FlaggedSocket socket) {
        // Each close sits in its own try, so a failing input-stream close still lets the output
        // stream and socket close; null arguments are skipped.
        try {
            if (ois != null) {
                ois.close();
            }
        } catch (Exception ignored) {}
        try {
            if (oos != null) {
                oos.close();
            }
        } catch (Exception ignored) {}
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Send a MethodInfo object to the collector agent, if present. No queue logic here.
     */
    final void sendMethodInfo(MethodInfo methodMetric, ObjectInputStream ois, ObjectOutputStream oos, String threadLabel, FlaggedSocket socket) throws Exception {
        try {
            if (methodMetric != null) {
                // Recorded before decorating and sending, so a SocketException thrown from the
                // send leaves it for drainQueue to re-offer. Up to two attempts are made, and it
                // is cleared only when a reply was handled.
                pendingMethodInfo = methodMetric;
                // The properties are added to the MethodInfo's own map, so they travel in the
                // serialized object.
                PropertyDecorator.getInstance().addAllProperties(methodMetric, true, true);
                if(sendWithRetries(methodMetric, 2, "BTM", ois, oos, threadLabel, socket)) {
                    pendingMethodInfo = null;
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Write JVM metrics to the stream -- no connect/disconnect decisions are made here.
     */
    public void sendJvmMetrics(JVMMetricData jvmMetrics, ObjectInputStream ois, ObjectOutputStream oos, String threadLabel, FlaggedSocket socket) throws Exception {
        try {
            // One attempt, with the result ignored. JVM metrics are not kept in a pending field,
            // so drainQueue has nothing to re-offer for them after a socket failure.
            sendWithRetries(jvmMetrics, 1, "JVM", ois, oos, threadLabel, socket);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Write a text message to the stream -- no connect/disconnect decisions are made here.
     */
    private final void sendString(String s, ObjectInputStream ois, ObjectOutputStream oos, String threadLabel, FlaggedSocket socket) throws Exception {
        try {
            // Recorded so a socket failure can re-offer the message. A copy of the string is sent
            // once, and the field is cleared only on a handled reply.
            pendingString = s;
            if(sendWithRetries(new String(s), 1, "Other", ois, oos, threadLabel, socket)) {
                pendingString = null;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Send the collected discovery details to the eG Agent and re-queue them for fail-safe resending.
     */
    private final void flushDiscoveryData(HashMap discoveryDetails, ObjectInputStream ois, ObjectOutputStream oos, String threadLabel, FlaggedSocket socket) throws Exception {
        HashMap discoveryInfo = null;
        try {
            // A null argument sends nothing and returns.
            if (discoveryDetails == null) {
                return;
            }
            // The map that is sent comes from buildDiscoveryMap, which reads the current startup
            // and request discovery tables.
            discoveryInfo = buildDiscoveryMap(discoveryDetails);
            Log.logger.debug(" discoveryInfo : {}", discoveryInfo);
            Log.logger.debug(" PropsManager.getJvmGUID() : {}", PropsManager.getComponentGuid());
            // Only a non-empty map is sent; an empty one is logged and skipped.
            if ((discoveryInfo == null) || (discoveryInfo.size() > 0)) {
                // Sending happens only while the component GUID starts with DISCOVER_ME; any other
                // GUID is logged and skipped.
                if (PropsManager.getComponentGuid().startsWith("DISCOVER_ME")) {
                    if (!discoveryInfo.containsKey("CONTAINER_NAME")) {
                        // The container id is added when the map lacks a container name, then the
                        // identity, application, tier, system property and environment entries.
                        discoveryInfo.put("CONTAINER_NAME", ContainerDetector.getInstance().getContainerId());
                    }
                    PropertyDecorator.getInstance().addSystemProperties(discoveryInfo, true);
                    // Two attempts, each writing the whole map and waiting for a reply.
                    boolean sent = sendWithRetries(discoveryInfo, 2, "BTM Discovery", ois, oos, threadLabel, socket);
                    // Re-queue rule: a map sent during an OFFLOAD check is re-offered after a
                    // 30-second sleep. A map not sent after both attempts is re-offered at once. A
                    // map sent during any other check type is not re-offered. An interrupt during
                    // the sleep surfaces in sendDiscoveryLoop and ends the connection.
                    boolean offload = false;
                    if(sent) {
                      if(discoveryInfo != null && CheckScheduler.getInstance().getCheckType() == CheckType.OFFLOAD) {
                          Thread.sleep(DISCOVERY_RETRY_MS);
                          offload = true;
                      }
                    } else if(discoveryInfo != null) {
                        offload = true;
                    }
                    if(offload) {
                        queue.offer(discoveryInfo);
                        Log.logger.info(" Enqueued data which is has Discovery Details for Fail-Safe. Current Queue size : {} ", queue.size());
                    }
                    discoveryInfo = null;
                    // Runs after every send attempt on this path, whether or not the map was
                    // re-queued.
                    startDiscoveryAgentChecker();
                } else {
                    Log.logger.warn("{} component managed, skipping flush discovery data..", PropsManager.getComponentGuid());
                }
            } else {
                Log.logger.warn("{} No Discovery details found, skipping flush discovery data..");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds a new map on each call; STARTUP_DISCOVERY_DETAILS holds the startup table when that
     * table carries DISCOVERED.
     */
    private final HashMap buildDiscoveryMap(HashMap discoveryDetails) {
        HashMap discoveryInfo = new HashMap();
        boolean isOnStartupDiscoveryDetailsFound = false;
        Hashtable startupDiscovery = ContainerDiscovery.getStartupDiscoveryDetails();
        if (startupDiscovery != null && startupDiscovery.containsKey("DISCOVERED")) {
            discoveryInfo.put("STARTUP_DISCOVERY_DETAILS", startupDiscovery);
            isOnStartupDiscoveryDetailsFound = true;
        }
        Log.logger.debug("is On Startup discovery details found for sending- {}", isOnStartupDiscoveryDetailsFound);
        //Request discovery details are added unless the ACK for the startup details was received and those details were found.
        if (!FlagSet.getInstance().getFlagG() || !isOnStartupDiscoveryDetailsFound) {
            Hashtable requestDiscovery = ContainerDiscovery.getDiscoveryDetails();
            if (requestDiscovery != null && requestDiscovery.containsKey("DISCOVERED")) {
                discoveryInfo.put("REQUEST_DISCOVERY_DETAILS", requestDiscovery);
            }
        }
        // If neither table qualified and no container was found, DO_HTTP_REQ is added with the
        // startup table, which may be null. For example, two tables without DISCOVERED and no
        // container give a one-entry map, which flushDiscoveryData still sends.
        if (discoveryInfo != null && discoveryInfo.size() <= 0
                && !ContainerDetector.getInstance().isContainerFound()) {
            discoveryInfo.put("DO_HTTP_REQ", startupDiscovery);
        }
        return discoveryInfo;
    }

    /*
        Starts the offload port finder thread unless the discovery flag is set,
        another caller holds the lock, or a check is already running.
    */
    static void startOffloadPortFinder(String gcLabel) {
        try {
            // When an offload agent is already known, no finder is started.
            if (OffloadConfig.isOffloadAgent())
                return;
            if (portFinderLock.isLocked()) {
                return;
            }
            portFinderLock.lock();
            String threadName = "eG_BTM_OffLoad_Port_Finder";
            CheckScheduler offLoadAgentChecker = CheckScheduler.getInstance();
            // Only a scheduler in state NONE is moved to OFFLOAD. FlagSet's disableFlagsBCD is
            // called, and the scheduler then runs on a new daemon thread, which does not keep the
            // JVM alive.
            if(offLoadAgentChecker.getCheckType() == CheckType.NONE) {
                offLoadAgentChecker.setCheckType(CheckType.OFFLOAD);
                FlagSet.getInstance().disableFlagsBCD();
                Thread t = new Thread(offLoadAgentChecker);
                t.setDaemon(true);
                t.setName(threadName);
                t.start();
                Log.logger.warn("Started the thread {} by {} , to find OffLoad BTM Port !!! ", threadName, gcLabel);
            }
            portFinderLock.unlock();
        } catch (WorkerFailureException ignored) {
        }
    }


    /**
     * Only when both the scheduler and the checker report an active check does it switch the
     * shared CheckScheduler to DISCOVERY. It then calls FlagSet's disableFlagsEFG and runs the
     * scheduler on a new daemon thread; exceptions are logged.
     */
    private final void startDiscoveryAgentChecker() {
        try {
             if(CheckScheduler.getInstance().getCheckType().isActive() && OffloadChecker.getInstance().getCheckType().isActive()) {
                 CheckScheduler discoveryAgentChecker = CheckScheduler.getInstance();
                 discoveryAgentChecker.setCheckType(CheckType.DISCOVERY);
                 FlagSet.getInstance().disableFlagsEFG();
                 Thread t = new Thread(discoveryAgentChecker);
                 t.setDaemon(true);
                 t.setName("Discovery_Offload_Agent_Checker");
                 t.start();
                 Log.logger.warn("[EG_EVENT_INFO]-Discovery: Infinite Offload Agent Checker started For Component ID fetching and validation");
             }
         } catch(Exception e) {
             Log.logger.warn("Exception while checking Offload Discovery Check ", e);
         }
    }

    /**
     * Extract the request discovery details when the properties carry a container name.
     */
    private final HashMap extractDiscoveryDetails(Map rootProperties, String threadLabel) {
        // Returns an empty map unless the properties contain CONTAINER_NAME and the request table
        // carries DISCOVERED. Any exception, such as one from null properties, is logged and the
        // map is returned as built so far.
        HashMap offLoadDiscoveryDetails = new HashMap();
        try {
            if (rootProperties.containsKey("CONTAINER_NAME")) {
                Hashtable hashTable = ContainerDiscovery.getDiscoveryDetails();
                if ((hashTable != null) && hashTable.containsKey("DISCOVERED")) {
                    offLoadDiscoveryDetails.put("REQUEST_DISCOVERY_DETAILS", hashTable);
                }
                Log.logger.trace(" {} Discovery details found on http request - {}", threadLabel, offLoadDiscoveryDetails);
            }
            Log.logger.info("{} OffLoadAgentInfiniteCheck.getInstance().getCheckStatus(): {}", threadLabel, CheckScheduler.getInstance().getCheckType() );
        } catch (Exception ex) {
            Log.logger.warn("{} Exception occurred while extracting discovery details from rootprops object: ", threadLabel, ex);
        }
        return offLoadDiscoveryDetails;
    }

    /**
     * Read and handle the response of the eG Agent to a send.
     *
     * @param ois inputstream represending the connection from eG Java BTM to eG
     *            Agent
     * @return true if the response was handled, false otherwise.
     */
    private final boolean readAgentResponse(FlaggedSocket socket, ObjectInputStream ois, String threadLabel) {
        boolean okay = false;
        // With no input stream, the offload is marked failed and false is returned without
        // reading.
        if (ois == null) {
            OffloadConfig.markOffloadFailed();
            Log.logger.debug("eG Agent OffLoad port is reachable but No Response !!!");
            return okay;
        }

        Log.logger.debug("{} Trying to get message from eG Agent ", threadLabel);
        try {
            // Blocks until an object arrives or the socket's read timeout expires.
            Object receivedMessage = ois.readObject();
            Log.logger.info("{} Got data from eG Agent : {}, JVM GUID : {}", threadLabel, receivedMessage.toString(), PropsManager.getComponentGuid());
            if (receivedMessage instanceof String) {
                // A plain string reply is judged entirely by OffloadConfig.handleOffloadMessage.
                return OffloadConfig.handleOffloadMessage((String) receivedMessage, socket, OffloadConfig.getCollectorAgentPort(), threadLabel);
            } else if (receivedMessage instanceof ArrayList) {
                StringBuilder sb = new StringBuilder();
                ArrayList alresp = (ArrayList) receivedMessage;
                for (int idx = 0; idx < alresp.size(); idx++) {
                    Object msg = alresp.get(idx);
                    if (msg == null) {
                        continue;
                    }
                    if (msg instanceof HashMap) {
                        HashMap btmup = (HashMap) msg;
                        if (btmup.size() <= 0) {
                            continue;
                        }
                        String[] hnames = HandlerRegistry.getInstance().getHandlerNames();
                        for (int loop = 0; loop < hnames.length; loop++) {
                            ConfigHandler ch = HandlerRegistry.getInstance().getHandler(hnames[loop]);
                            if (ch == null) {
                                continue;
                            }
                            StringBuilder response = ch.process(btmup);
                            if (response != null) {
                                sb.append(response);
                                okay = true;
                            }
                            if (ch.isCompleted()) {
                                break;
                            }
                        }
                    } else if (msg instanceof String) {
                        String btmupresp = (String) msg;
                        if (sb.length() > 0) {
                            StringBuilder builder = new StringBuilder();
                            // Example: one handler answering "r" queues "ACK4BTM_!;-;!" followed
                            // by the GUID, "!;-;!" and "r", which drainQueue later takes and sends
                            // as a text message.
                            builder.append("ACK4BTM_").append("!;-;!");
                            builder.append(PropsManager.getComponentGuid()).append("!;-;!");
                            builder.append(sb);
                            queue.offer(builder.toString());
                        }
                        return OffloadConfig.handleOffloadMessage(btmupresp, socket, OffloadConfig.getCollectorAgentPort(), threadLabel);
                    }
                }
            }
        } catch (EOFException eof) {
            // End of stream and read timeouts keep the socket open and return the result collected
            // so far.
            Log.logger.debug(" EOFException while reading data from BTM Agent.");
        } catch (SocketTimeoutException st) {
            Log.logger.debug(" Read Timed out while reading data from BTM clients.");
        } catch (IOException ex) {
            // Other read errors close the socket, so the next write on this connection fails and
            // the sending loop ends the connection.
            closeSocket(socket);
            Log.logger.error(" IO error while reading data from BTM clients. {} ", ex);
        } catch (Exception ex) {
            closeSocket(socket);
            Log.logger.error(" Error while reading data from BTM clients.{} ", ex);
        }
        return okay;
    }

    /**
     * InterruptedException is only logged, so interrupting the worker thread does not stop run;
     * only running does.
     */
    private final void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception x) {
            Log.logger.error(" Exception in Sleep method due to {}", x);
        }
    }

    /**
     * Closes only a socket that is not already closed; errors are dropped.
     */
    private static void closeSocket(Socket s) {
        try {
            if (s != null && !s.isClosed())
                s.close();
        } catch (Exception e) {
        }
    }

    /**
     * The data is serialized once. Each attempt then writes an int byte count, the bytes and a
     * flush, and reads one reply; a handled reply ends the loop. With maxAttempts 2 and an
     * unhandled first reply, the whole blob is written a second time, so the receiver can get it
     * twice. maxAttempts 0 writes nothing and returns false. Write errors propagate to the
     * caller's loop.
     */
    private final boolean sendWithRetries(Serializable data, int maxAttempts, String what, ObjectInputStream ois, ObjectOutputStream oos, String threadLabel, FlaggedSocket socket) throws Exception {
        boolean result = false;
        try {
            int retry = 1;
            byte[] blob = SerializationUtils.serialize(data);
            int size = blob.length;
            while (retry <= maxAttempts) {
                oos.writeInt(size);
                oos.write(blob);
                oos.flush();
                Log.logger.debug("{} Sending {} data, size of the byte is {}", threadLabel, what, size);
                result = readAgentResponse(socket, ois, threadLabel);
                if(result) {
                    break;
                }
                retry++;
            }
            return result;
        } catch (Exception e) {
            throw e;
        }
    }
}
