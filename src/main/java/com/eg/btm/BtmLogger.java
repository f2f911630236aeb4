/*
 * Wraps one SLF4J logger name and, when the EG_LOG_HOME system property is set, attaches a logback
 * asynchronous appender that writes to a size-rolled file under that directory. The constructor
 * derives a property-key prefix from the name. initialize then reads the shared properties through
 * BtmPropertiesLoader into a LogSettings and calls restartAppender, which stops any earlier async
 * appender and builds a new file appender chain. reconfigure compares incoming properties against
 * lastValues. It applies a new level at once and rebuilds the appender only when the count, size
 * or file name changed.
 */
package com.eg.btm;

import com.eg.ch.qos.logback.classic.AsyncAppender;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.ch.qos.logback.core.util.FileSize;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public class BtmLogger {
    private Logger logger = null;
    private String name = null;
    /**
     * True once startFileAppender has attached an appender chain. stopAsyncAppender clears it so
     * the next start builds a fresh chain instead of returning early.
     */
    private volatile boolean configured = false;
    /**
     * Prepended to every per-logger property key. It is empty for BTM_LOGGER; otherwise it is the
     * name up to and including its first underscore, e.g. "DEBUG_TRACE" gives "DEBUG_".
     */
    private String prefix = null;
    private boolean named = false;

    private static boolean homeSet = false;
    private static String logHome = "";

    /**
     * Raw strings last seen for each SETTING_KEYS entry, in the same index order, so reconfigure
     * can skip values that have not changed.
     */
    private final String[] lastValues = new String[4];
    private static final String[] SETTING_KEYS = {
            "LOG_LEVEL",
            "LOG_FILE_COUNT",
            "LOG_FILE_SIZE",
            "LOG_FILE_NAME"
    };

    /**
     * These two keys are read without the prefix, so every logger shares one queue size and one
     * discarding threshold.
     */
    private static final String QUEUE_SIZE_KEY = "QUEUE_SIZE";
    private static final String DISCARDING_THRESHOLD_KEY = "DISCARDING_THRESHOLD";

    private LogSettings settings = null;

    private AsyncAppender asyncAppender;

    /**
     * Keys are lowercase and lookups lowercase their input first, so "INFO" and "info" both
     * resolve to Level.INFO.
     */
    private static HashMap<String, Level> levelsByName = new HashMap<String, Level>();

    static {
        levelsByName.put("all", Level.ALL);
        levelsByName.put("off", Level.OFF);
        levelsByName.put("info", Level.INFO);
        levelsByName.put("warn", Level.WARN);
        levelsByName.put("debug", Level.DEBUG);
        levelsByName.put("trace", Level.TRACE);
        levelsByName.put("error", Level.ERROR);

        // Any non-empty value sets homeSet. The value "none" (any case) also sets Log.logHomeNone,
        // which makes initialize use defaults instead of reading properties.
        logHome = System.getProperty("EG_LOG_HOME");
        if (logHome != null && logHome.length() > 0) {
            if (logHome.equalsIgnoreCase("none")) {
                Log.logHomeNone = true;
            }
            homeSet = true;
        } else {
            homeSet = false;
        }
    }

    /**
     * With a null name, prefix stays null and initialize is never called.
     */
    public BtmLogger(String name) {
        this.name = name;
        this.logger = LoggerFactory.getLogger(this.name);
        settings = new LogSettings();
        if (null != name) {
            if (name.equals("BTM_LOGGER")) {
                this.named = false;
                this.prefix = "";
            } else {
                this.named = true;
                int indexOf = name.indexOf("_");
                // The check is > 0, so a name starting with an underscore, or with none at all,
                // keeps the whole name as prefix; e.g. "AUDIT" gives keys such as
                // "AUDITLOG_LEVEL".
                if (indexOf > 0) {
                    this.prefix = name.substring(0, indexOf + 1);
                } else {
                    this.prefix = name;
                }
            }
            this.initialize();
        }
    }

    /**
     * Does nothing when homeSet is false, so no file appender is ever attached for this logger.
     */
    private final void initialize() {
        try {
            if (this.homeSet) {
                if (Log.logHomeNone) {
                    System.out.println("EG_LOG_HOMEis None. Applying default logging properties " +
                            "for the logger " + this.name);
                    this.applyDefaults();
                } else {
                    // Properties load on first use and stay null when EG_BTM_HOME is unset or the
                    // file cannot be read, which leads to the defaults branch.
                    Properties properties = BtmPropertiesLoader.getInstance().getProperties();
                    if (null != properties) {
                        this.loadSettings(properties);
                        // Runs after loadSettings so the rebuilt chain uses the settings just
                        // loaded.
                        this.restartAppender();
                    } else {
                        System.out.println("Properties are null. Applying default logging properties " +
                                "for the logger " + this.name);
                        this.applyDefaults();
                    }
                }
            }
        } catch (LoggingException e) {
        }
    }

    /**
     * Appenders are attached to the logback logger with the same name, so callers can keep this
     * object across appender restarts.
     */
    public Logger getLogger2() {
        return logger;
    }

    /**
     * If the level key is missing, the whole call is ignored, including any count, size or file
     * changes.
     */
    public void reconfigure(Properties properties) {
        String lvl = properties.getProperty(prefix + SETTING_KEYS[0]);
        if (null == lvl)
            return;
        if (null != lvl)
            applyLevelName(lvl);

        boolean changed = false;
        String count = properties.getProperty(prefix + SETTING_KEYS[1]);
        // Starting from the current settings means a missing or unchanged value keeps what the
        // running appender already uses.
        int maxHistory = settings.getMaxHistory();
        // e.g. count "7" when lastValues[1] is "5" sets maxHistory to 7 and marks a change;
        // receiving "7" again later does nothing.
        if (null != count && !count.equals(lastValues[1])) {
            changed = true;
            maxHistory = parseFileCount(count);
            lastValues[1] = count;
        }

        String size = properties.getProperty(prefix + SETTING_KEYS[2]);
        int maxSize = settings.getMaxFileSize();
        if (null != size && !size.equals(lastValues[2])) {
            changed = true;
            maxSize = parseFileSize(size);
            lastValues[2] = size;
        }

        String file = properties.getProperty(prefix + SETTING_KEYS[3]);
        String fileName = settings.getFileName();
        // A missing or blank file name never replaces the current file.
        if (null == file) {
            if (prefix.equalsIgnoreCase("DEBUG_")) {
            }
        } else if (null != file && (!file.equals(lastValues[3]) && file.trim().length() > 0)) {
            changed = true;
            fileName = file.trim();
            lastValues[3] = file;
        }

        // Only count, size or file changes rebuild the chain; a level-only change was already
        // applied in place by applyLevelName.
        if (changed) {
            configured = false;
            applySettings(maxHistory, maxSize, fileName);
        }
    }

    /**
     * The comparison is case-sensitive, so "INFO" followed by "info" applies the same level again.
     * Unknown names such as "verbose" fall back to WARN.
     */
    private final void applyLevelName(String name) {
        if (!name.equals(lastValues[0])) {
            lastValues[0] = name;
            Level level = BtmLogger.levelsByName.get(name.toLowerCase());
            if (null != level)
                applyLevel(level);
            else
                applyLevel(Level.WARN);
        }
    }

    /**
     * Called only from reconfigure. The level, queue size and threshold already held in settings
     * are kept.
     */
    private final void applySettings(int maxHistory, int maxSize, String fileName) {
        try {
            settings.setFileName(fileName);
            settings.setMaxHistory(maxHistory);
            settings.setMaxFileSize(maxSize);
            restartAppender();
        } catch (LoggingException e) {
        }
    }

    /**
     * A missing level key, or any exception while parsing, sends every setting to applyDefaults
     * instead.
     */
    private final void loadSettings(Properties properties) {
        try {
            String lvl = properties.getProperty(prefix + SETTING_KEYS[0]);
            if (null == lvl) {
                System.out.println("LOG_LEVEL" + " Properties not exists for the Logger " + this.name + ", Using Default Properties");
                applyDefaults();
                return;
            }
            String count = properties.getProperty(prefix + SETTING_KEYS[1]);
            String size = properties.getProperty(prefix + SETTING_KEYS[2]);
            String file = properties.getProperty(prefix + SETTING_KEYS[3]);

            lastValues[0] = lvl;
            lastValues[1] = count;
            lastValues[2] = size;
            lastValues[3] = file;

            Level level = BtmLogger.levelsByName.get(lvl.toLowerCase());
            this.settings.setLevel(level);

            //If File name is not exists for debug logger, set it to BTMDebug.log
            if (file == null && prefix.equals("DEBUG_"))
                file = "BTMDebug.log";

            // Named loggers fall back to prefix plus ".log", e.g. "AUDIT_" gives "AUDIT_.log";
            // BTM_LOGGER falls back to "BTMLog.log".
            if (file == null || file.trim().length() <= 0) {
                if (this.named) {
                    this.settings.setFileName(prefix + ".log");
                } else {
                    this.settings.setFileName("BTMLog.log");
                }
            } else {
                this.settings.setFileName(file);
            }

            int historyCount = parseFileCount(count);
            this.settings.setMaxHistory(historyCount);

            int maxFileSize = parseFileSize(size);
            this.settings.setMaxFileSize(maxFileSize);

            // Parsing falls back to 500 and 0 when a value is missing, non-numeric or not
            // positive.
            int queueSize = parseQueueSize(properties.getProperty(QUEUE_SIZE_KEY));
            this.settings.setQueueSize(queueSize);

            int discardingThreshold = parseDiscardingThreshold(properties.getProperty(DISCARDING_THRESHOLD_KEY));
            this.settings.setDiscardingThreshold(discardingThreshold);
        } catch (Exception e) {
            System.out.println("[EgLog:initLogProperties] - Logger -"
                    + this.name
                    + "- proceeds with default logging properties ");
            e.printStackTrace();
            applyDefaults();
        }
    }

    /**
     * Uses WARN, 10 MB and 5 archived files, then rebuilds the chain. Queue size and threshold
     * keep their current values, which are 500 and 0 on a fresh LogSettings.
     */
    private final void applyDefaults() {
        this.settings.setLevel(Level.WARN);
        this.settings.setMaxFileSize(10);
        this.settings.setMaxHistory(5);
        if (this.named) {
            // e.g. prefix "AUDIT_" becomes "audit.log".
            String s = this.prefix.toLowerCase();
            if (s.endsWith("_"))
                s = s.substring(0, s.length() - 1);
            this.settings.setFileName(s + ".log");
        } else {
            this.settings.setFileName("BTMLog.log");
        }
        this.restartAppender();
    }

    /**
     * Builds the chain only when homeSet is true and configured is false; otherwise it returns
     * without changes.
     */
    private final void startFileAppender() {
        try {
            if (homeSet) {
                String s = LogPaths.getInstance().resolveSubfolder();
                if (!configured) {
                    String s1 = logHome + File.separator + s + File.separator;
                    String fileName = s1 + File.separator + settings.getFileName();

                    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

                    RollingFileAppender fileAppender = new RollingFileAppender();
                    fileAppender.setContext(lc);
                    fileAppender.setFile(fileName);

                    FixedWindowRollingPolicy rollPolicy = new FixedWindowRollingPolicy();
                    rollPolicy.setContext(lc);
                    // Archives are named after the active file, e.g. "BTMLog.log-1.log" through
                    // "BTMLog.log-5.log" when maxHistory is 5.
                    rollPolicy.setFileNamePattern(s1 + File.separator + settings.getFileName() + "-%i.log");
                    rollPolicy.setMinIndex(1);
                    rollPolicy.setMaxIndex(settings.getMaxHistory());
                    rollPolicy.setParent(fileAppender);
                    rollPolicy.start();


                    SizeBasedTriggeringPolicy triggerPolicy = new SizeBasedTriggeringPolicy();
                    // The stored size is a count of megabytes, e.g. 10 becomes "10MB".
                    triggerPolicy.setMaxFileSize(FileSize.valueOf(settings.getMaxFileSize() + "MB"));
                    triggerPolicy.start();


                    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
                    encoder.setContext(lc);
                    encoder.setPattern("%date %-5level - %msg%n");
                    encoder.start();

                    fileAppender.setEncoder(encoder);
                    fileAppender.setRollingPolicy(rollPolicy);
                    fileAppender.setTriggeringPolicy(triggerPolicy);
                    fileAppender.start();

                    // The async appender queues events and hands them to the file appender, with
                    // queue size and discarding threshold taken from settings.
                    asyncAppender = new AsyncAppender();
                    asyncAppender.setContext(lc);
                    asyncAppender.setName(name);
                    asyncAppender.addAppender(fileAppender);
                    asyncAppender.setDiscardingThreshold(settings.getDiscardingThreshold());
                    asyncAppender.setQueueSize(settings.getQueueSize());
                    asyncAppender.start();

                    com.eg.ch.qos.logback.classic.Logger logger = lc.getLogger(name);
                    logger.addAppender(asyncAppender);
                    logger.setLevel(settings.getLevel());
                    // Additivity stays on, so events also reach the appenders of parent loggers.
                    logger.setAdditive(true);

                    configured = true;
                }
            }
        } catch (LoggingException e) {
        }
    }

    /**
     * Stopping first clears configured; without that, startFileAppender would return without
     * rebuilding.
     */
    private final void restartAppender() {
        try {
            stopAsyncAppender();
            startFileAppender();
        } catch (LoggingException e) {
        }
    }

    private final void stopAsyncAppender() {
        if (this.asyncAppender != null && this.asyncAppender.isStarted()) {
            this.asyncAppender.stop();
        }
        configured = false;
    }

    /**
     * Changes the level on the live logback logger without rebuilding appenders. The debug line
     * below is emitted only when the new level allows DEBUG.
     */
    private final void applyLevel(Level level) {
        try {
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
            com.eg.ch.qos.logback.classic.Logger logger = lc.getLogger(name);
            settings.setLevel(level);
            logger.setLevel(settings.getLevel());
            this.logger.debug("{} Log Level is  : {} ", name, level.toString());
        } catch (LoggingException e) {
        }
    }

    /**
     * Missing, blank, non-numeric or non-positive input yields 5; e.g. "12" gives 12, "0" gives 5,
     * and " 7 " gives 5 because the value is parsed without trimming.
     */
    private final int parseFileCount(String count) {
        int history = 5;
        if (count != null && count.trim().length() > 0) {
            try {
                int l = Integer.parseInt(count);
                if (l > 0) history = l;
            } catch (Exception e) {
            }
        }
        return history;
    }

    /**
     * Same rules as parseFileCount, with a default of 10 megabytes.
     */
    private final int parseFileSize(String size) {
        int maxSize = 10;
        if (size != null && size.trim().length() > 0) {
            try {
                int l = Integer.parseInt(size);
                if (l > 0) maxSize = l;
            } catch (Exception e) {
            }
        }
        return maxSize;
    }

    /**
     * Same rules, with a default queue size of 500.
     */
    private final int parseQueueSize(String size) {
        int queueSize = 500;
        if (size != null && size.trim().length() > 0) {
            try {
                int l = Integer.parseInt(size);
                if (l > 0) queueSize = l;
            } catch (Exception e) {
            }
        }
        return queueSize;
    }

    /**
     * Same rules, with a default of 0; negative values also give 0.
     */
    private final int parseDiscardingThreshold(String size) {
        int discardingThreshold = 0;
        if (size != null && size.trim().length() > 0) {
            try {
                int l = Integer.parseInt(size);
                if (l > 0) discardingThreshold = l;
            } catch (Exception e) {
            }
        }
        return discardingThreshold;
    }


}
