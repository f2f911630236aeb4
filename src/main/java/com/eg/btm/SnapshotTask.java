package com.eg.btm;

import java.util.TimerTask;

/**
 * Runs each snapshot period on the SnapshotTaker timer thread.
 */
class SnapshotTask extends TimerTask {

  public void run() {
    try {

      // The stats steps run only while BTM is enabled; the agent check below runs on every tick.
      if (PropsManager.isBtmEnabled()) {

        //1.swap primary stats
        PatternRegistry.swapPrimaryStats();
        //2.swap group stats
        PatternRegistry.swapGroupedStats();

        //3.remove inactive patterns
        PatternRegistry.removeInactivePatterns(SnapshotScheduler.getSnapshotPeriod());
      }

      //4. check whether the agent is still reachable
      SnapshotScheduler.checkAgent();

    } catch (Exception exp) {
      Log.logger.error("Exception in run method of SnapshotTaker Thread {} ", exp);

    }
  }
}
