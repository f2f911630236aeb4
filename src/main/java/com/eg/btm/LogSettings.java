/*
 * Mutable holder for one BtmLogger's level, file name, archive count, file size, async queue size
 * and discarding threshold. BtmLogger fills it from properties or defaults, and startFileAppender
 * reads it when building the appender chain. Queue size and threshold start at 500 and 0; the
 * other fields stay null or zero until set.
 */
package com.eg.btm;

import com.eg.ch.qos.logback.classic.Level;

public class LogSettings {
    private String fileName;
    private Level level;
    /**
     * Number of archived files kept, used as the rolling policy's maximum index.
     */
    private int maxHistory;
    /**
     * Size in megabytes, turned into an "NMB" string when the triggering policy is built.
     */
    private int maxFileSize;
    private int queueSize = 500;
    private int discardingThreshold = 0;

    public LogSettings() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        try {
            this.fileName = fileName;
        } catch (SettingException e) {
        }
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        try {
            this.level = level;
        } catch (SettingException e) {
        }
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        try {
            this.maxHistory = maxHistory;
        } catch (SettingException e) {
        }
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(int maxFileSize) {
        try {
            this.maxFileSize = maxFileSize;
        } catch (SettingException e) {
        }
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        try {
            this.queueSize = queueSize;
        } catch (SettingException e) {
        }
    }

    public int getDiscardingThreshold() {
        return discardingThreshold;
    }

    public void setDiscardingThreshold(int discardingThreshold) {
        try {
            this.discardingThreshold = discardingThreshold;
        } catch (SettingException e) {
        }
    }

}
