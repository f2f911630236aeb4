package com.eg.btm;

import java.util.Date;
import java.util.Timer;

//manages Snapshots and also makes sure that Agent is alive
public class SnapshotScheduler {

  static Timer timer;
  static SnapshotTask snapshotTask;

  // if agent does not respond this many times we switch off BTM for now.
  //------ Logic -------
  //---  After eG Agent failed for MAX_UNREAD_AGTNA times, makes BTM as Disabled State & Resets Pattern Registry
  //---  After eG Agent failed for MAX_UNREAD_LOSTCONN times, a warning is logged while BTM is enabled
  static int numUnreadSnapshots = 3;
  private static boolean agentReachable = false;
  private static Date agentUnreachableSince;
  private static final int SNAPSHOT_PERIOD = 30000;
  private static boolean thresholdsInitialized = false;
  private static int MAX_UNREAD_LOSTCONN = 5;
  private static int MAX_UNREAD_AGTNA = 10;

  static {
    try {
      // Logs once, then the fields are overwritten, so the class starts reachable with no
      // unreachable-since date.
      markAgentUnreachable();
      agentReachable = true;   //means enabled state.
      agentUnreachableSince = null;
    } catch (SnapshotException e) {
      //ignore
    }
  }

  public static void checkAgent() {
    try {
      if (isAgentReachable()) {
        // Counts ticks since the last resetAgentState. At MAX_UNREAD_AGTNA, BTM is disabled and
        // patterns are reset; between LOSTCONN and AGTNA only a warning is logged.
        numUnreadSnapshots++;
        if (numUnreadSnapshots >= MAX_UNREAD_AGTNA) {
          markAgentUnreachable();
          PropsManager.setBtmEnabled(false);
          Log.logger.warn("!!! AGENT NOT REACHABLE. SWITCHING OFF MONITORING !!!");
          PatternRegistry.resetAll();
        } else if (PropsManager.isBtmEnabled()
          && numUnreadSnapshots >= MAX_UNREAD_LOSTCONN) {   // it is just a warning to say that we have not got agent for a few snapshots.
          // Example with a measure period under 30 s: thresholds are 5 and 8. At n=5, elapsed is
          // 150000, so 240000 - 150000 = 90000 ms remain.
          long elapsedTimeInMS = numUnreadSnapshots * SNAPSHOT_PERIOD;
          long elapsedTimeForNextReport = (MAX_UNREAD_AGTNA *
            SNAPSHOT_PERIOD)
            - elapsedTimeInMS;
          Log.logger.warn("*** Looks like the eG agent is running slow & if it continues , after {} millisecond BTM Monitoring will be switched OFF !!!", elapsedTimeForNextReport);
        }
      } else {
        // While unreachable the counter stops; only this warning repeats each tick.
        Log.logger.warn("eG Agent is not reachable from {}", agentUnreachableSince);
      }
    } catch (SnapshotException e) {
      // ignore
    }

  }

  /**
   * srvrInterval is compared directly with SNAPSHOT_PERIOD, so it must be in the same unit.
   * Integer division: 90000 gives a base of 3 with thresholds 8 and 13; 45000 gives 1, 6 and 11.
   */
  private static void updateThresholds(long srvrInterval) {
    //if server interval is same as snapshot period, 3 unread snapshots means, eG server haven't responded for 3 intervals.
    if (srvrInterval >= SNAPSHOT_PERIOD) {
      numUnreadSnapshots = (int) (srvrInterval / SNAPSHOT_PERIOD);
      MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 5;
      MAX_UNREAD_AGTNA = numUnreadSnapshots + 10;
    } else {//If our measure period is 10sec that means
      //our snapshot period is still 30 sec.
      // even if we don't have data for 3 snapshots, that is fine.
      numUnreadSnapshots = 3;
      MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 2;
      MAX_UNREAD_AGTNA = numUnreadSnapshots + 5;
    }

    if (thresholdsInitialized) {
      Log.logger.info(" Since measure period has changed , following shapshot attributes are reassigned!!!");
    } else {
      Log.logger.info("Initialized the following shapshot attributes !!!");
      thresholdsInitialized = true;
    }
    Log.logger.info(" numUnreadSnapshots   : {} ", numUnreadSnapshots);
    Log.logger.info(" MAX_UNREAD_LOSTCONN  : {} ", MAX_UNREAD_LOSTCONN);
    Log.logger.info(" MAX_UNREAD_AGTNA     : {}", MAX_UNREAD_AGTNA);
  }

  public static void resetAgentState() {
    try {
      PropsManager.setBtmEnabled(true);
      // The count restarts at zero here, while updateThresholds sets it to its base value instead.
      numUnreadSnapshots = 0;
      markAgentReachable();
    } catch (SnapshotException newExp) {
      //ignore
    }
  }

  public static void scheduleSnapshotTaker() {
    try {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      if (snapshotTask != null) {
        snapshotTask.cancel();
        snapshotTask = null;
      }
      timer = new Timer("SnapshotTaker" /*name*/, true /*is daemon*/);
      snapshotTask = new SnapshotTask();
      // First run after 60 s, then every 30 s. The earlier timer and task are cancelled first so
      // only one runs.
      timer.schedule(snapshotTask, 60000, SNAPSHOT_PERIOD);
      Log.logger.info("Scheduled snapshot timer with a period of \"" + SNAPSHOT_PERIOD + "\" milliseconds.");

      // Also overwrites numUnreadSnapshots with the base value, so the count after scheduling
      // starts there, not at zero.
      updateThresholds(PropsManager.getMeasurePeriod());
    } catch (Exception e) {
      Log.logger.error("Exception in scheduleSnapshotTaker {} ", e);
    }
  }

  static void cancelSnapshotTaker() {
    try {
      timer.cancel();
      snapshotTask.cancel();
      Log.logger.info("Snapshot taker stopped.");
    } catch (SnapshotException e) {
      //ignore
    }
  }

  private static void markAgentReachable() {
    try {
      Log.logger.info("*** Agent is Reachable ***");
      agentReachable = true;
      agentUnreachableSince = null;
    } catch (SnapshotException e) {
      //ignore
    }

  }

  private static void markAgentUnreachable() {
    try {
      Log.logger.info("*** Agent is NOT reachable***");
      agentReachable = false;
      agentUnreachableSince = new Date();
    } catch (SnapshotException e) {
      //ignore
    }

  }

  public static boolean isAgentReachable() {
    return agentReachable;
  }

  public static long getSnapshotPeriod() {
    return SNAPSHOT_PERIOD;
  }
}
