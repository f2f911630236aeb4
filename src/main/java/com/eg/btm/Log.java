/*
 * Holds the logging entry points as static fields: three loggers fetched from BtmLoggerFactory
 * when the class loads, and several alias fields that point at them.
 */
package com.eg.btm;

import com.eg.org.slf4j.Logger;

public class Log
{
   
    /**
     * Does nothing; initialize only calls it.
     */
    public static void init()
    {
        
    }
    public static void initialize()
    {
        init();
    }
    /**
     * Set in the static block: every alias here except QueryLogger refers to btmLogger, and
     * QueryLogger refers to bindParamLogger.
     */
    public static Logger logger, agentLogger, AgentLogger, log, agent, config, Log, QueryLogger;
    public static boolean logHomeNone;
    public static boolean disabled;
    public static Logger btmLogger;
    public static Logger debugLogger;
    public static Logger bindParamLogger;
  
   static
    {
        try{
        btmLogger = BtmLoggerFactory.getInstance().getLogger("BTM_LOGGER");
        debugLogger = BtmLoggerFactory.getInstance().getLogger("DEBUG_LOGGER");
        bindParamLogger = BtmLoggerFactory.getInstance().getLogger("BINDPARAM_LOGGER");
        logger = agentLogger = AgentLogger = log = agent = config = Log = btmLogger;
        QueryLogger = bindParamLogger;
       } catch(StackCollector e) { }

    }

    public static boolean enabled = false;

}
