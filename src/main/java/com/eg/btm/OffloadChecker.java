/*
 * Singleton Runnable that probes the agent over a socket and reports each reply to OffloadConfig.
 * It sends a length-prefixed, serialized string holding the component GUID, with a ping token in
 * front for offload checks. It then reads objects until a String arrives and hands that string to
 * the matching OffloadConfig handler. DISCOVERY runs until an acknowledgement is received, and
 * OFFLOAD until this JVM is an offload agent. Either check stops after four rounds. Each round
 * tries the default port, then the configured port list, and rounds are 5 s apart.
 */
package com.eg.btm;

import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

public final class OffloadChecker implements Runnable {

  /**
   * With the counter starting at 1 and the loop running while it is at most 4, a check makes four
   * rounds at most.
   */
  private static final int MAX_ATTEMPTS = 4;

  private static final int MAX_RETRIES = 4;

  private CheckType checkType = CheckType.NONE;

  // 5 sec wait between attempts
  private final static long SLEEP_MS = 5000L;

  /**
   * Default agent port, taken from OffloadConfig when the singleton is created; setPort can
   * replace it later.
   */
  private int AGENT_PORT;

  private final static String PING_TOKEN = "OFFLOAD - PING";

  private static OffloadChecker instance;

  private OffloadChecker(int port) {
    AGENT_PORT = port;
  }

  public void setPort(int port) {
    try {
      AGENT_PORT = port;
    } catch (OffloadException2 e) {
      // ignore
    }
  }

  public void setCheckType(CheckType type) {
    try {
      this.checkType = type;
    } catch (OffloadException2 e) {
      // ignore
    }
  }

  public CheckType getCheckType() {
    return this.checkType;
  }

  /**
   * The port is read from OffloadConfig only once, when the instance is first built.
   */
  public static OffloadChecker getInstance() {
    if (instance == null) {
      synchronized (OffloadChecker.class) {
        if (instance == null) {
          instance = new OffloadChecker(OffloadConfig.getCollectorAgentPort());
        }
      }
    }
    return instance;
  }

  public void run() {
    int curentryCount = 1;
    ObjectOutputStream outStream = null;
    SocketConnector connector = new SocketConnector();
    String threadInfo = '[' + Thread.currentThread().getName() + "]";
    // The tag changes once a port-list scan starts and keeps its new value for the rest of the
    // run's log lines.
    String tag = "";
    //trying to find out the eG Agent IP:Port in Discovery mode
    if (checkType == CheckType.DISCOVERY) {
      tag = "[OFFLoad DiscoveryCheck]";
      try {
        Log.logger.info("{}- {} check started by {} !!! ", tag, CheckType.DISCOVERY, threadInfo);
        Log.logger.info("{}- {} Retry attempt - {} & Is this component is managed? {} ", tag, CheckType.DISCOVERY, curentryCount, OffloadConfig.isAckReceived());
        while (!OffloadConfig.isAckReceived() && curentryCount <= MAX_ATTEMPTS) {  // waiting for eG Agent response in discovery mode
          curentryCount++;
          try {
            // Returns true when the handler accepted the reply. The port list is scanned only when
            // this ping failed and no acknowledgement has arrived.
            boolean exitLoop = pingAgent(connector, outStream, AGENT_PORT, false, threadInfo, tag);
            if (!OffloadConfig.isAckReceived()) {
              // Default check (i.e checking eG Agent port [means AGENT_PORT].)failed. Going to scan over the registered eG Agent ports.
              if (exitLoop == false) {
                tag = "[OFFLoad DiscoveryAgentPortCheck]";
                checkAgentPorts(connector, outStream, false, threadInfo, tag);
              } else {
                Log.logger.trace("{} eG Agent responded to {}, So, Skipping the next eG Agent port list check !!!", tag, AGENT_PORT);
              }
            }
          } catch (Exception e) {
            // Any failure clears the acknowledgement, so the loop condition keeps retrying until
            // the round limit.
            OffloadConfig.resetAckReceived();
            Log.logger.warn("{} eG Agent is not reachable from this JVM {} ", tag, e.getMessage());
          } finally {
            // Sleeps 5 s between rounds only while no acknowledgement has arrived. Four failed
            // rounds therefore add about 20 s of sleep on top of the socket time.
            if (!OffloadConfig.isAckReceived()) {
              try {
                Thread.sleep(SLEEP_MS);
                Log.logger.debug("{} eG Java BTM trying on {} attempt to find eG Agent is reachable or not", tag, curentryCount);
              } catch (Exception e) {
              }
            }
          }
        }
      } catch (Exception e) {
        Log.logger.warn("{} Exception in the {} check due to {} ", tag, CheckType.DISCOVERY, e);
      }
      // Reset whether or not the agent answered, so the final status line reports NONE after
      // either check.
      checkType = CheckType.NONE;
    }
    //trying to find out the OFFLoad Port No in Offload mode
    else {
      if (checkType == CheckType.OFFLOAD) {
        tag = "[OFFLoad AgentCheck]";
        try {
          Log.logger.info("{}- {} check started by {} !!! ", tag, CheckType.OFFLOAD, threadInfo);
          Log.logger.info("{}- Is this Offload-Agent?  {} ", tag, OffloadConfig.isOffloadAgent());
          while (!OffloadConfig.isOffloadAgent() && curentryCount <= MAX_ATTEMPTS) {
            curentryCount++;
            try {
              boolean exitLoop = pingAgent(connector, outStream, AGENT_PORT, true, threadInfo, tag);
              // Leaves right after a successful ping on the default port, before any port-list
              // scan.
              if (OffloadConfig.isOffloadAgent()) {
                break;
              }
              //Default check failed. Going to scan over the registered eG Agent ports.
              if (exitLoop == false) {
                tag = "[OFFLoad AgentPortCheck]";
                checkAgentPorts(connector, outStream, true, threadInfo, tag);
              } else {
                Log.logger.trace("{} eG Agent responded to {}, So, Skipping the next eG Agent port list check !!!", tag, AGENT_PORT);
              }
            } catch (Exception e) {
              // An exception marks offload as failed; the round still sleeps, and the loop goes on
              // until the limit.
              OffloadConfig.markOffloadFailed();
              Log.logger.warn("{} eG Agent is not reachable from this JVM {} ", tag, e.getMessage());
            } finally {
              if (curentryCount == 3 && !OffloadConfig.isOffloadAgent()) {
              }

              if (!OffloadConfig.isOffloadAgent()) {
                try {
                  Thread.sleep(SLEEP_MS);
                  Log.logger.debug("{} eG Java BTM trying on {} attempt to find eG Agent is reachable or not", tag, curentryCount);
                } catch (Exception e) {
                }
              }
            }
          }
        } catch (Exception e) {
          Log.logger.warn("{} Exception in the {} check due to {} ", tag, CheckType.OFFLOAD, e);
        }
        checkType = CheckType.NONE;
      }
    }

    // For a type that is neither DISCOVERY nor OFFLOAD, nothing is attempted and that type is
    // logged unchanged.
    Log.logger.info("{} eG Java BTM Status Found as {} ", tag, checkType);
    return;
  }

  /**
   * Tries each port from getAgentPortOrder in list order and stops at the first one that answers.
   * It also stops early when the handler set the relevant flag, even though that ping returned
   * false. A null list means no scan.
   */
  private final void checkAgentPorts(SocketConnector connector, ObjectOutputStream outStream, boolean offLoadCheck, String threadInfo, String tag) {
    // Accordingly searching the eG Agent *Ports
    List portRange = OffloadConfig.getAgentPortOrder();
    if (portRange != null) {
      int portCount = portRange.size();
      for (int portcounter = 0; portcounter < portCount; portcounter++) {
        // Each entry is cast to String and parsed as a decimal int; a non-numeric entry throws,
        // and the caller's catch handles it.
        int offLoadPort = Integer.parseInt((String) portRange.get(portcounter));
        boolean exitloop = pingAgent(connector, outStream, offLoadPort, offLoadCheck, threadInfo, tag);
        if (exitloop == true) {
          Log.logger.info("{} eG Agent responded to {}, So, Skipping the next eG Agent port check !!!", tag, offLoadPort);
          // Replace the eG Agent port to localconfig if found [means DISCOVERY SUCCESS]
          if (checkType == CheckType.DISCOVERY) {
            // Only discovery saves the answering port in the config as the new agent port.
            OffloadConfig.putConfigEntry(ConfigKeys.AGENT_PORT_KEY, offLoadPort + "");
          }
          return;
        } else {
          if ((offLoadCheck == true && OffloadConfig.isOffloadAgent()) || (offLoadCheck == false && OffloadConfig.isAckReceived())) {
            return;
          }
        }
      }
    }
  }

  /**
   * Returns the handler's verdict and is false on any failure. The outStream parameter is
   * reassigned locally, so the caller's variable is never changed.
   */
  private final boolean pingAgent(SocketConnector connector, ObjectOutputStream outStream, int offLoadPort, boolean offLoadCheck, String threadInfo, String tag) {
    //eG Java BTM checking whether eG Agent IP & Port reachable or not
    boolean flag = false;
    ObjectInputStream input = null;
    try {
      connector.closeOutputStream(outStream, threadInfo);

      FlaggedSocket socketHolder = connector.connect(true, offLoadPort);
      // A null result from the first connect gets one more attempt on the same port.
      FlaggedSocket flaggedSock = (socketHolder == null) ? connector.connect(true, offLoadPort) : socketHolder;
      outStream = connector.wrapSocketOutput(flaggedSock, threadInfo, offLoadPort);

      if (outStream != null) {
        // sending PING to eG Agent to get the response for Discovery check to find out the eG Agent Server IP & Port.
        Object keyObj = new StringBuilder();
        byte[] b = null;
        String messageType = "DISCOVER message [DISCOVER_ME]";
        if (offLoadCheck) {
          ((StringBuilder) keyObj).append(PING_TOKEN).append(ConfigKeys.SEPARATOR);
          messageType = "PING message [" + PING_TOKEN + "]";
        }
        ((StringBuilder) keyObj).append(PropsManager.getComponentGuid());
        b = SerializationUtils.serialize(keyObj.toString());
        outStream.writeInt(b.length);
        outStream.write(b);
        outStream.flush();
        Log.logger.debug("{} Sent " + messageType + " to eG Agent {}:{}", tag, OffloadConfig.getCollectorAgentIp(), offLoadPort);

        // this statement makes us do blocking call to the agent.
        input = connector.openInputStream(flaggedSock, false, threadInfo);
        try {
          if (input != null) {
            Log.logger.debug("{} Trying to get reply from eG Agent {}:{}", tag, flaggedSock.getInetAddress(), flaggedSock.getLocalPort());
            // reading Offload message from eG Agent.
            Object obj = null;
            // Reads block until an object arrives; objects that are not Strings are logged and
            // skipped. A closed stream throws an IOException, which the handler below catches.
            while (true) {
              obj = input.readObject();
              Log.logger.debug("{} Got reply[{}] from eG Agent {}:{}", tag, obj.toString(), flaggedSock.getInetAddress(), flaggedSock.getLocalPort());
              if (obj instanceof String) {
                break;
              }
            }
            // Received the content from eG Agent
            String agtResponse = (String) obj;
            // Set the internal data structures if eG Agent is reachable
            if (offLoadCheck) {
              // The socket and port go to the handler with the reply, which decides whether the
              // check succeeded.
              flag = OffloadConfig.handleOffloadMessage(agtResponse, flaggedSock, offLoadPort, threadInfo);
            } else {
              flag = OffloadConfig.handleDiscoveryMessage(agtResponse, flaggedSock, threadInfo);
            }
          } else {
            // An input stream that could not be opened counts as failure for the check type in
            // use.
            if (offLoadCheck) {
              OffloadConfig.markOffloadFailed();
            } else {
              OffloadConfig.resetAckReceived();
            }
            Log.logger.debug("{} eG Java Agent is reachable but NO response ", tag);
          }
        } catch (IOException e) {
          // On an IOException the socket is closed here; other exceptions are only logged.
          try {
            closeSocket(flaggedSock);
            Log.logger.warn("{} IO Exception due to {} ", tag, e);
          } catch (Exception exception) {
          }
        } catch (Exception e) {
          Log.logger.error("{} Exception due to {} ", tag, e);
        }
      } else {
        Log.logger.info("{} Getting NULL Stream while pinging eG Agent.", tag);
      }
    } catch (Exception e) {
      Log.logger.error("{} Exception occured while doing OFFLoad / Discovery check ", tag, e);
    }
    return flag;
  }

  /**
   * Skips null or already-closed sockets and ignores any error from close.
   */
  private static void closeSocket(Socket socket) {
    try {
      if (socket != null && !socket.isClosed()) {
        socket.close();
      }
    } catch (Exception e) {
      // ignore 
    }
  }
}
