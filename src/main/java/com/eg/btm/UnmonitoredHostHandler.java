/*
 * Reacts to an unmonitored-host reply, whatever the message text. It logs a block of
 * troubleshooting warnings. When the scheduler's current check type is switchable, it also
 * switches the type to OFFLOAD, disables flags through FlagSet and starts the scheduler on a new
 * daemon thread.
 */
package com.eg.btm;

class UnmonitoredHostHandler implements DiscoveryMessageHandler {

    /**
     * The message text is never read. The result is true whenever reportUnmonitored returns
     * normally.
     */
    public boolean handle(String msg)
    {
       try
	  {
        reportUnmonitored();
        return true;
   	  }catch(ParseFailureException pfe)
         {
           return false;
         }
    }

    private final void reportUnmonitored()
    {
      try
	 {
        // The whole guidance block, including the GUID and node id lookups, is skipped when warn
        // logging is off.
        if( Log.btmLogger.isWarnEnabled() )
        {
            Log.btmLogger.warn(" Acme BTM Profiler able to communicate with Acme Agent, Acme Agent replied this message : {} ","UNMONITORED HOST" );
            Log.btmLogger.warn("----------------------------------------------------------------------------------");
            Log.btmLogger.warn("             Suggestion(s) : Why Java BTM metrics are not reporting?              ");
            Log.btmLogger.warn("----------------------------------------------------------------------------------");
            Log.btmLogger.warn("  1. Verify this JVM (or) Server is monitored by Acme Manager.");
            Log.btmLogger.warn("  2. Verify Java BTM test(s) are enabled for this JVM.");
            Log.btmLogger.warn("  3. Verify this JVM is assigned with valid GUID {} & NODE ID {} by referring config.props file.",PropsManager.getComponentGuid(),OffloadConfig.getNodeId());
            Log.btmLogger.warn("  4. Not reporting Java BTM metrics due to recent restart of Acme Agent. Pls, wait until BTM Test(s) are initialized.");
            Log.btmLogger.warn("  5. Restarting Acme Agent may solve the issue.");
            Log.btmLogger.warn("----------------------------------------------------------------------------------");
        }

        final CheckScheduler scheduler = CheckScheduler.getInstance();
         if(scheduler.getCheckType().isSwitchable())
         {
           // The type is set and the flags disabled before start, so the scheduler already holds
           // OFFLOAD when its thread begins. As a daemon, the thread does not keep the JVM
           // running.
           scheduler.setCheckType( CheckType.OFFLOAD );
           FlagSet.getInstance().disableFlagsBCD();
           final String threadName = "AcmeInfinite OFFLoad Check";
           final Thread offloadCheckThread = new Thread(scheduler, threadName);
           offloadCheckThread.setDaemon(true);
           offloadCheckThread.start();
           Log.btmLogger.warn( " {} Started, when this JVM is not monitored by Acme Agent either OFFLoad or Non-OFFLoad mode",threadName);
          }

      }catch(ParseFailureException pfe)
          	 {
          	 }

  }
}
