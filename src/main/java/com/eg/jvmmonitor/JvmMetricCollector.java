/*
 * Collects JVM metrics for each configured entity on a daemon thread and queues the results for
 * offloading. The constructor parses the comma-separated JVM test list into a shared map of
 * next-run times and starts the thread only when that list is present, non-empty and not "none".
 * The thread first waits up to 30 minutes for the platform MBean server. It then loops every 10
 * seconds: when push-to-agent mode is off and discovery, metric collection and offload data
 * collection all allow it, each enabled and due entity is collected; otherwise it suspends and
 * rechecks, and stops if conditions do not recover. The config's running flag is set at start and
 * at every stop path.
 */
package com.eg.jvmmonitor;

import com.eg.btm.JvmMonitorConfig;
import com.eg.btm.Log;
import com.eg.btm.OffloadConfig;
import com.eg.btm.PropsManager;
import com.eg.btm.ThreadPoolManager;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public final class JvmMetricCollector implements Runnable {

	/**
	 * Static, so every instance shares it; keys are entity names and values are the epoch
	 * milliseconds when each entity is next due.
	 */
	private static ConcurrentHashMap<String,Long> nextRunTimes;

	private static boolean mbeanInitialized;

	private static final String LOG_TAG = "[eGJvmMetricCollectorThread]";

	private JvmMonitorConfig config = null;

	static{
		try{
			nextRunTimes = new ConcurrentHashMap<String,Long>();
			mbeanInitialized = false;
		}catch (CollectorException e) {
			;
		}

	}

	public JvmMetricCollector(String args) {
		config = JvmMonitorConfig.getInstance();
		config.setCollectorThreadRunning(true, "during Startup !!!");
		String jvmEntities = config.getJvmTests();
		// "none" matches case-insensitively; in that case, or when the list is null or empty, the
		// map is cleared and the running flag is reset.
		if( jvmEntities != null && ! jvmEntities.equalsIgnoreCase("none") && jvmEntities.length() > 0) {
			StringTokenizer entityTokens = new StringTokenizer( jvmEntities , ",");
			// Every entity gets the same first due time, now, so each one is collected on the
			// first collecting pass.
			long nextRunTime = System.currentTimeMillis();
			while (entityTokens.hasMoreTokens()) {
				String entityName = entityTokens.nextToken();
				nextRunTimes.put(entityName, nextRunTime);
			}
			startThread();
		}else{
			nextRunTimes.clear();
			config.setCollectorThreadRunning(false, "as no JVM_TESTS are set !!!");
		}
	}

	private final void startThread() {
		try {
			Thread th = new Thread(this);
			th.setName("eGJvmMetricCollectorThread");
			th.setDaemon(true);
			th.start();
			Log.logger.debug("{} started successfully !!!" , LOG_TAG);
		} catch (CollectorException ex) {
			;
		} 
	}

	public void run() {
		long waitStart = System.currentTimeMillis();
		long waitTimeLimit = 30 * 60 * 1000 ; // 30 * 60 * 1000 = 30 Min
		boolean shutdown = true;
		while(!mbeanInitialized) {
			// The inner loop always runs all 12 polls of 5 seconds each, so an outer pass takes
			// about 60 seconds and the flag is checked only after it.
			for(int i=0;i<12;i++){
				try{
					mbeanInitialized = JvmMonitorUtils.isMBeanServerAvailable();
				}catch (Exception e) {
					mbeanInitialized = false;
				}
				try{
					Thread.sleep(5 * 1000);
				}catch(Exception e){
					continue;
				}
			}
			Log.logger.debug("{} Is Platform MBeanServer initialized ? {}", LOG_TAG, mbeanInitialized);
			long waitEnd = System.currentTimeMillis();
			// 30 minutes is 1,800,000 ms, which allows roughly 30 outer passes before monitoring
			// is abandoned.
			if (waitEnd-waitStart >= waitTimeLimit){
				Log.logger.warn("{} Platform MBeanServer is not yet initialized from the last {} ms ", LOG_TAG, (waitEnd-waitStart));
				Log.logger.warn("{} SHUTTING DOWN JVM Monitoring !!!",LOG_TAG);
				config.setCollectorThreadRunning(false, "due to Platform MBeanServer not initialized !!!");
				return;
			}
		}
		Log.logger.debug("{} Platform MBeanServer initialized !!!", LOG_TAG);
		// deadLine becomes false only when suspendAndRecheck reports that the maximum suspend
		// period ran out.
		boolean deadLine = shutdown;
		long maxSuspentPeriod = 5 * 60 * 1000;   // 300000 = 5 Min
		long suspendStartTime = 0;
		while(deadLine){
			try {
				if(!PropsManager.isPushToAgentMode() && OffloadConfig.isDiscoveryDone() && (config.isMetricCollection() && OffloadConfig.isOffloadDataCollection())){
					collectDueEntities();
				}else{
					logModeWarning("S U S P E N D I N G !!!");
					Log.logger.debug("{} JVM monitoring suspending phase begins for a period of {} ms",LOG_TAG, maxSuspentPeriod);
					suspendStartTime = System.currentTimeMillis();
					// The recheck does not test offload data collection. When only that condition
					// fails, the method returns false after one 5-minute sleep and the main loop
					// tries again.
					deadLine = ! suspendAndRecheck(maxSuspentPeriod);
					if (!deadLine){
						long suspendEndTime = System.currentTimeMillis();
						logModeWarning("S T O P P I N G !!!");
						Log.logger.warn("{} JVM monitoring stopped after suspending {} ms!!!", LOG_TAG, (suspendEndTime-suspendStartTime));
						return;
					}
				}
			}catch (Throwable e) {
				Log.logger.warn("{} Exception occured while runnning the thread {}", LOG_TAG, e);
			}
			sleepQuietly(10 * 1000);
		}
		
	}
	
	/**
	 * Logs the first failing condition, tested in the same order as the gate in run, so the
	 * message names the cause that blocked collection.
	 */
	private final void logModeWarning(String suffix){
		try{
			if (PropsManager.isPushToAgentMode()){
				Log.logger.warn("{} eG BTM running on pull model in which JVM monitoring is not supported.So,{}.",LOG_TAG, suffix);
				return;
			}else if(!OffloadConfig.isDiscoveryDone()){
				Log.logger.warn("{} eG BTM running on push model & not able to send any metrics.So,{}.",LOG_TAG, suffix);
				return;
			}else if(!config.isMetricCollection()){
				Log.logger.warn("{} eG BTM running on push model & JAR mode is not enabled for JVM monitoring.So,{}.",LOG_TAG, suffix);
				return;
			}else if(!OffloadConfig.isOffloadDataCollection()){
				Log.logger.warn("{} eG BTM running on push model & not running under Data Collection Mode.So,{}.",LOG_TAG, suffix);
				return;
			}
		}catch (CollectorException e) {
			;
		}
	}
	
	/**
	 * Returns true, after clearing the running flag, only when all 12 sleeps (12 × 5 min = 1 hour
	 * with the caller's period) end without recovery. It returns false if a recheck succeeds or a
	 * CollectorException is thrown.
	 */
	private final boolean suspendAndRecheck(long time){
		try{
			int iteration = 0;
			int maxIteration = 12;
			for(;iteration<maxIteration;iteration++){
				sleepQuietly(time);
				Log.logger.trace("{} Attempting [{}] the feasiblity of JVM monitoring from suspend block.",LOG_TAG, (iteration+1));
				if (!PropsManager.isPushToAgentMode() && OffloadConfig.isDiscoveryDone() && config.isMetricCollection()){
					Log.logger.trace("{} Feasiblity of JVM monitoring is seems OK quiting from suspend block",LOG_TAG);
					break;
				}
			}
			// iteration reaches maxIteration only when the loop ran to the end without breaking.
			if(iteration == maxIteration){
				config.setCollectorThreadRunning(false, "due to Max Suspend Period Reached.!!!");
				return true;
			}
			return false;
		}catch (CollectorException e) {
			return false;
		}

	}

	/**
	 * The interrupt is swallowed and the flag is not restored, so an interrupt only cuts the
	 * current sleep short.
	 */
	private final void sleepQuietly(long time){
		try {
			Thread.sleep( time );
		} catch ( InterruptedException e ) {}
	}

	private final void collectDueEntities(){

		// The enumeration over ConcurrentHashMap keys tolerates isDue rewriting values during the
		// walk.
		Enumeration<String> entityNames = nextRunTimes.keys();
		int dataCollectingTimePercentage = OffloadConfig.getDataCollectingTimePercentage();
		Log.logger.trace("dataCollectingTimePercentage is : {} " , dataCollectingTimePercentage);
		while ( entityNames.hasMoreElements() ) {
			String gotEntity = entityNames.nextElement();
			if(config.isMetricEnabled(gotEntity) && isDue(gotEntity , dataCollectingTimePercentage)){
				collectEntity(gotEntity);
			}
		}
	}

	private final void collectEntity(String gotEntity){
		try{
			// getMetrics returns null for an unregistered name or when collection throws, which
			// leads to the warning branch.
			ArrayList result = JvmMetrics.getInstance().getMetrics(gotEntity);
			if(result != null && result.size() != 0){
				Log.logger.trace("{} JVM metrics collected for the entity : {}  Results : {}", LOG_TAG, gotEntity, result.size());
				Hashtable<String, ArrayList> resultSet = new Hashtable<String, ArrayList>();
				resultSet.put(gotEntity, result);
				Log.logger.debug("{} JVM metrics collected & added into Queue for the entity : {}",LOG_TAG,gotEntity);
				enqueue(resultSet);
			}else{
				Log.logger.warn("{} JVM metrics not collected for the entity :{}", LOG_TAG, gotEntity);
			}
			// Pauses 2.5 s after each due entity, whether or not anything was collected.
			sleepQuietly(2500);
		}catch (CollectorException e) {
			;
		}

	}

	private final void enqueue(Hashtable<String, ArrayList> resultSet){
		// The payload has two keys: "JvmGUID" with the component GUID, and "JVM" with a table from
		// the entity name to its result list.
		HashMap oMap = new HashMap();
		oMap.put("JvmGUID", PropsManager.getComponentGuid());
		oMap.put("JVM" , resultSet);
		JVMMetricData jvmData = new JVMMetricData();
		jvmData.setProperties(oMap);
		try{
			ThreadPoolManager pool = ThreadPoolManager.getInstance();
			pool.enqueue(jvmData);
			Log.logger.debug("{} JVM metrics added into the queue & current queue size is {}", LOG_TAG, pool.getQueueSize());
		}catch (Exception ex) {
			// On failure the batch is logged and dropped; it is not retried.
			Log.logger.error("{} JVM metrics not added into the queue due to {}", LOG_TAG, ex);
		}
	}

	private final boolean isDue(String gotEntity , int dataCollectingTimePercentage) {

		boolean isDue = false;
		// Only keys taken from the map reach this method, so the lookup finds a value; a stored
		// time of 0 or less is never due.
		long nextRunTime = nextRunTimes.get(gotEntity);
		if (nextRunTime > 0) {
			long currentTime = System.currentTimeMillis();
			if (currentTime >= nextRunTime) {
				long testFrequency = config.getMetricFrequency(gotEntity);
				// A frequency of 0 or less leaves the entity not due and its next-run time
				// unchanged, so it is checked again on each pass.
				if (testFrequency > 0) {
					isDue = true;
					try {
						// Integer division happens first. For example, frequency 60000 and
						// percentage 10 give 60000/100*10 = 6000, so the next run is at now +
						// 54000. Any frequency under 100 gives a reduction of 0.
						long nextRunTimeDec = testFrequency / 100l * dataCollectingTimePercentage;
						long delay = currentTime + testFrequency - nextRunTimeDec;
						Log.logger.trace("{} Scheduled next run period for Entity: {} TestFrequency: {} NextRunTime: {} ", LOG_TAG, gotEntity, testFrequency, new Date(delay));
						nextRunTimes.put(gotEntity, delay);
					} catch (Exception ex) {
						Log.logger.error("{} Exception while scheduling run period for the {} & exception is {}",LOG_TAG, gotEntity, ex);
					}
				}
			}
		}
		return isDue;
	}

}
