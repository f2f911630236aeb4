/*
 * Builds log paths from the EG_LOG_HOME system property and a per-run subfolder under logs.
 * resolveSubfolder computes that subfolder once, caches it behind subfolderReady, and returns the
 * cached value on later calls. getLogSubfolderDir and getLogFilePath prefix it with the log home.
 * When eg.default.log.home is set, the subfolder is the bare logs directory; otherwise it also
 * carries a fixed prefix, the process id, the current time and the time zone.
 */
package com.eg.btm;

import java.io.File;
import java.util.TimeZone;

//Singleton Class consists all logging directory structures
public final class LogPaths {

	private static LogPaths instance;	
	private boolean subfolderReady = false;
	private String subfolder = null;	
	private static String logsDir;
	
	//Setting up the Logging Directory structures PATH
	static {		
		try {
		
			instance = new LogPaths();
			// Gives a value such as /logs/ on Unix; separators on both sides let it be
			// concatenated directly between the log home and a file or subfolder name.
			logsDir = File.separatorChar + "logs" + File.separatorChar;
		} catch (LogPathException e) {
		}
	}

	private LogPaths(){} //Singleton Constructor
	
	public static LogPaths getInstance() {
		return instance;
	}
	
	public boolean isSubfolderReady() {
		return subfolderReady;
	}
	
	public String getSubfolder() {
		return subfolder;
	}
	
	/**
	 * The cached value is reused only when it is non-empty; otherwise the name is computed again,
	 * with a new timestamp.
	 */
	public String resolveSubfolder() {
	
		if (subfolderReady){
			String tentativeName = subfolder;
			if(tentativeName != null && tentativeName.length() >0){
				return tentativeName;
			}
		}
		return computeSubfolder();
	}	
	
	// computing subfolder name for log path
	
	private final String computeSubfolder(){
		
		String parentFolder = logsDir;
		
		//When a default log home is set, the logs folder is used directly
        boolean isDefaultLogHome = isDefaultLogHomeSet();
        if(isDefaultLogHome){
        	subfolderReady = true;
        	subfolder = parentFolder;
        	return parentFolder;
        }
        
         
        // Style 0 is TimeZone.SHORT; only the first colon is removed, so for example GMT+05:30
        // becomes GMT+0530.
        String tz = TimeZone.getDefault().getDisplayName(false, 0 ); // short name of the standard (non-daylight) time zone
        int index = tz.indexOf(":");
        if(index > -1)
        {
        	tz = tz.substring(0,index) + tz.substring(index+1);	
        }
		 // current time is to ensure uniqueness.
		String rest = "_"+ System.currentTimeMillis() + "_" + tz ;
		String btmHome = "AcmeBTM_";
		
		try{				
	        ContainerDetector cd = ContainerDetector.getInstance(); 
	        boolean isDockerContainer = cd.isContainerFound();
			
			// Both branches build the same name, for example logsDir +
			// AcmeBTM_1234_<millis>_GMT+0530 + separator for process id 1234; when the id is null
			// or empty, the path stays at plain logsDir.
			if(isDockerContainer){
				String processId = cd.getProcessId();			
				if(processId != null && processId.length()>0){
					parentFolder = parentFolder + btmHome +processId + rest + File.separatorChar ;
				}
			}else {				
				String processId = cd.getProcessId();
				if(processId != null && processId.length()>0){
					parentFolder = parentFolder + btmHome + processId + rest + File.separatorChar ;
				}
			}
		}catch(Exception e){
			// Any failure in container detection leaves the subfolder as plain logsDir, and it is
			// still cached below.
			e.printStackTrace();
		}
		ContainerDiscovery.logMessage("INFO","Acme BTM Log Subfolder Name :"+parentFolder);
		subfolder = parentFolder;
		subfolderReady = true;		
		
		return parentFolder;
	}	

	final String getLogHome(){
		String logHome = null;
		try{
			logHome = System.getProperty("EG_LOG_HOME");
		}catch(LogPathException le){}
		return logHome;
	}
	
	public final String getLogSubfolderDir(){
		String subFolderDir = null;
		try{
			subFolderDir = getLogHome()+resolveSubfolder();
		}catch(LogPathException le){}
		return subFolderDir;
	}
	
	final String getLogFilePath(){
		String logFilePath = null;
		try{
			// The log file BTMLog.log sits directly inside the resolved subfolder.
			logFilePath = getLogHome()+resolveSubfolder()+"BTMLog.log";
		}
		catch(LogPathException le){}
		return logFilePath;
	}
	
	final String getLogsDir(){
		String logDir = null;
		try {
			logDir = getLogHome()+logsDir;
		} catch (LogPathException le) {}
		return logDir;
	}
	
	private final boolean isDefaultLogHomeSet(){

		// Any non-empty value counts as set; the value itself is never used.
		String defaultLogHome = System.getProperty("eg.default.log.home");
		if(defaultLogHome != null && defaultLogHome.length() >0) {
			return true;
		}
		return false;
	}
}
