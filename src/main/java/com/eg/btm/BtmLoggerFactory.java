/*
 * Caches one BtmLogger per name in a static concurrent map and returns its SLF4J logger.
 * reconfigure passes new properties to CommonGuidConfig when that config reports loaded, then
 * pushes them to every cached logger.
 */
package com.eg.btm;

import com.eg.org.slf4j.Logger;

import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class BtmLoggerFactory {

    private final static BtmLoggerFactory instance;
    private final static ConcurrentHashMap<String, BtmLogger> loggers;
    private final static String lock;

    static {
        BtmLoggerFactory tmp = null;
        try {
            tmp = new BtmLoggerFactory();
        } catch (FactoryInitException e) {
        }
        instance = tmp;
        loggers = new ConcurrentHashMap<String, BtmLogger>();
        lock = new String("sync");
    }

    private BtmLoggerFactory() {
    }

    public static BtmLoggerFactory getInstance(){
        return instance;
    }

    /**
     * The first call for a name constructs a BtmLogger, which may build its file appender; later
     * calls return the cached one.
     */
    public Logger getLogger(String name){
        if( loggers.containsKey(name)){
            return loggers.get(name).getLogger2();
        }
        synchronized (lock){
            BtmLogger log = new BtmLogger(name);
            loggers.put(name, log);
        }
        return loggers.get(name).getLogger2();
    }

    public void reconfigure(Properties prop) {
        CommonGuidConfig commonConfig = CommonGuidConfig.getInstance();
        if(commonConfig.isLoaded()){
            commonConfig.addLoggingProperties(prop);
        }

        // The map's key enumeration is weakly consistent, so a logger added during this loop may
        // or may not be reconfigured.
        Enumeration<String> keys = loggers.keys();
        while(keys.hasMoreElements()){
            String key = keys.nextElement();
            loggers.get(key).reconfigure(prop);
        }
    }
}
