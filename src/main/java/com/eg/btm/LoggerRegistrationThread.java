/*
 * Runs once as a daemon thread that waits one minute and then registers logback's JMXConfigurator
 * for the current logger context in the platform MBean server, so logging can be managed over JMX.
 * Registration is skipped when the name is already registered, and every failure is logged as a
 * warning rather than thrown.
 */
package com.eg.btm;

import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.jmx.JMXConfigurator;
import com.eg.ch.qos.logback.classic.jmx.MBeanUtil;
import com.eg.org.slf4j.LoggerFactory;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class LoggerRegistrationThread extends Thread {

    public LoggerRegistrationThread() {
        setDaemon(true);
    }

    @Override
    public void run() {
        boolean isRunning = false;
        try {
            Thread.sleep(60 * 1000);
            // Set only after a full, uninterrupted sleep; an interrupt during the wait skips
            // registration entirely.
            isRunning = true;
        } catch (Exception e) {
        }
        if (isRunning) {
            try {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                ObjectName objectName = null;
                objectName = new ObjectName("com.eg.ch.qos.logback.classic.jmx:type=BTMLogging");
                if (!MBeanUtil.isRegistered(server, objectName)) {
                    // The cast requires the bound logger factory to be a logback LoggerContext;
                    // otherwise the exception reaches the final catch and is logged.
                    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
                    JMXConfigurator configurator = new JMXConfigurator(lc, server, objectName);
                    try {
                        server.registerMBean(configurator, objectName);
                        Log.logger.info("Loggers related to BTM are registered in MBeanServer successfully!!!");
                    } catch (Exception e) {
                         Log.logger.warn("*********** Failure in Logger Registration ************ {} " , e);
                    }
                }
            } catch (MalformedObjectNameException e) {
                 Log.logger.warn("*********** Failure in Logger Registration ************ {}" , e); 
            }catch (NullPointerException e) {
                Log.logger.warn("*********** Failure in Logger Registration ************ {} " , e); 
            }catch (Exception e) {
                Log.logger.warn("*********** Failure in Logger Registration ************ {}" , e);
            }
        }

    }
}
