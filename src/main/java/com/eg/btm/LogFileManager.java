package com.eg.btm;

import java.io.File;

/**
 * Keeps the BTM log folder tidy: the log folders (AcmeBTM_*) of earlier runs under the logs directory are deleted,
 * the folder of this run stays. Asked for by TrackerTask (LOG_FILE_CLEAN_UP) and by a DELETE_BTM_LOG_FILES discovery.
 */
public final class LogFileManager {

	private static final LogFileManager instance = new LogFileManager();
	private volatile String logFilePath;
	private volatile int cleanUpCode = -1; // -1: never ran, otherwise the number of folders deleted last time

	private LogFileManager() {}

	public static LogFileManager getInstance() {
		return instance;
	}

	public String getLogFolder() {
		return LogPaths.getInstance().getLogsDir();
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public int getCleanUpCode() {
		return cleanUpCode;
	}

	public void deleteLogFiles() {
		cleanUpOldLogs();
	}

	public void cleanUpOldLogs() {
		File logsDir = new File(getLogFolder());
		File current = new File(LogPaths.getInstance().getLogSubfolderDir());
		File[] folders = logsDir.listFiles();
		int deleted = 0;
		if (folders != null) {
			for (File folder : folders) {
				if (folder.isDirectory() && folder.getName().startsWith("AcmeBTM_") && !folder.equals(current)) {
					if (delete(folder)) {
						deleted++;
					}
				}
			}
		}
		cleanUpCode = deleted;
		Log.logger.info("[eG BTM Log Folder Clean-up] {} old log folder(s) deleted under {}, current log file {}", deleted, logsDir, logFilePath);
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
