/*
 * Starts the agent inside the target JVM and can later retransform classes that are already
 * loaded. The constructor stores the JVM and attach flags and runs initialize at once. initialize
 * registers a component GUID, then starts the BTM server, logs the environment, runs discovery and
 * creates the InstrumentationTransformer, in that order, but only when isJRE5 or appendSuccess is
 * set. The retransform methods select loaded, modifiable classes by internal name and pass them to
 * Instrumentation one at a time. The retry and failure checks rely on the transformer field set
 * during initialize.
 */
package com.eg.agent;

import com.eg.btm.AgentStatus;
import com.eg.btm.BtmServerStarter;
import com.eg.btm.Log;
import com.eg.btm.PropsManager;
import com.eg.jtm.discovery.DiscoveryConfig;
import com.eg.jtm.discovery.DiscoveryHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * 
 * Installs the class file transformer and provides methods to retransform already loaded classes.
 * 
 */
public class JavaAgent {

	private Instrumentation instrumentation;
	private boolean isJRE5             =  false;
	private boolean isJRE6andAbove   	 =  false;
	private boolean appendSuccess      =  false;
	private boolean isVmAttach	     =  false;
	/**
	 * Stays null if the transformer could not be created, and while it is null isFailureDuoToLevel
	 * returns false and doRetryProcess does nothing.
	 */
	private InstrumentationTransformer egClassFileTransformer = null;
	/**
	 * logSystemProperties logs entry 0 as the version and entry 1 as the build date, and only when
	 * both are present.
	 */
	private ArrayList jarDetails;
	public static final String EG_COMPONENT_GUID = "eG_Component_GUID";

	public JavaAgent(Instrumentation instrumentation ,boolean isJRE5, boolean isJREOnwards,boolean appnd_result,boolean vm_attach_or_premain,boolean isVmAttach,ArrayList<String> jarDetails) 
	{
		this.instrumentation = instrumentation;
		this.isJRE5          = isJRE5;
		this.isJRE6andAbove  = isJREOnwards;
		this.appendSuccess   = appnd_result;
		this.isVmAttach	     = isVmAttach;
		this.jarDetails      = jarDetails;
		initialize();
	}

	/**
	 *  Where does the instrumentation start.
	 */
	private void initialize() 
	{
		// A component GUID given as a system property is registered with the agent status
		String componentGUID = System.getProperty(EG_COMPONENT_GUID);
		if (componentGUID != null) {
			AgentStatus aStatus = AgentStatus.getInstance();
			aStatus.update(true, componentGUID);
		}
		
		// The assignment also happens when the property is absent, which leaves propsDir null.
		PropsManager.propsDir = System.getProperty("EG_BTM_HOME");
	
		// Nothing below starts unless one of these two flags is true; otherwise only a notice goes
		// to standard output.
		if (isJRE5 || appendSuccess) {
			if (BtmServerStarter.start()) {
				logSystemProperties();
				startDiscoveryProcess();
				try {
					egClassFileTransformer  = new InstrumentationTransformer(this.instrumentation,isJRE6andAbove,true,isVmAttach);
										
				} catch (Throwable e) {
					printOutLog("ERROR","Problem occured while creating instance of \"EgClassFileTransformer\" " + stackTraceString(e));
					// Shuts down the server started above, and egClassFileTransformer stays null.
					BtmServerStarter.stop();
					if(egClassFileTransformer!=null){
						try {
							boolean isRemoved=instrumentation.removeTransformer(egClassFileTransformer);
							printOutLog("INFO", "Is Transformer Removed Successfully?"+" :"+isRemoved);
						}
						catch(Exception ex){
							
						}
					}
				}
				
		}
		 else {
			 printOutLog("INFO","Problem occured StartServer.startThread() method.");
			 BtmServerStarter.stop();
		}
		}
		 else {
			 printOutLog("INFO","eG Business Transaction Monitor not started either JRE is below 1.5 (or) BTM jar file is failed to add BootstrapClassLoader");
		}

	}
	
	private void startDiscoveryProcess()
	{
		
		try{
		 	
			  DiscoveryConfig dcfg = DiscoveryConfig.getInstance();
              dcfg.loadDiscoveryFlags();
              dcfg.loadInstanceSettingsFromEnv();
              dcfg.logState();
              // If discovery is disabled but server details are present, manual discovery is
              // forced. Otherwise a GUID equal to NONE in any case, or one containing DISCOVER_ME,
              // starts auto discovery, and any other GUID skips it. A null GUID would throw
              // NullPointerException here, which the catch logs.
              if(!dcfg.isDiscoveryEnabled() && dcfg.hasServerInfo())  
              {
            	dcfg.forceManualDiscovery();
              }
              else if(PropsManager.getComponentGuid().equalsIgnoreCase("NONE") || PropsManager.getComponentGuid().indexOf("DISCOVER_ME") > -1)
              {
            	DiscoveryHelper disHelper = new DiscoveryHelper();
				disHelper.start();
              }
              else
	          {
	              printOutLog("INFO", "Found valid GUID - " + PropsManager.getComponentGuid() + " discarding auto discovery process.!!!");
	          }
			
	}catch(Exception e) {
		
		printOutLog("ERROR", "Exception occured while doing auto discovery " + e.getMessage());
	}
		
	}
	/**
	 * Prints the full stack trace into a string. It returns null if that fails, and printOutLog
	 * then appends the text null.
	 */
	private String stackTraceString(Throwable thr) {
		try{
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			thr.printStackTrace(printWriter);
			return result.toString();
		}catch (Exception e) {
			printOutLog("ERROR","Exception occured while converting stacktrace " + e.getMessage());
		}
		return null;
	}

	private void logSystemProperties() 
	{
		// Nothing is logged unless the info level is enabled, which skips the property and
		// argument walks.
		if (Log.log.isInfoEnabled()) {
			if (jarDetails!=null && jarDetails.size()>=2){
			Log.log.info("\n**************** Java BTM Properties Begin********************");
			Log.log.info("Java BTM version used by the application is : {}", jarDetails.get(0));
			Log.log.info("Java BTM jar built on : {}", jarDetails.get(1));
			Log.log.info(" **************** Java BTM Properties End********************\n");
			}
			Properties p = System.getProperties();
			Iterator<Object> it = p.keySet().iterator();
			Log.log.info(" **************** System Properties Begin********************");
			while (it.hasNext()) {
				// Only property names are logged, never their values.
				String key = (String) it.next();
				Log.log.info("{}", key);
			}
			
			Log.log.info(" **************** System Properties End ********************");
			
			List<String> argsList = null;
    		try {
    			// getInputArguments returns the JVM options, not the main-method arguments. If the
    			// call throws, argsList stays null and that section is skipped.
    			argsList = ManagementFactory.getRuntimeMXBean().getInputArguments();
    		} catch (Exception ex) {
    			Log.log.error("Exception while getting VM Arguments from RuntimeMXBean", ex);
    		}
    		
    		if (argsList != null) {
    			
    			int size = argsList.size();
    			
    			Log.log.info(" **************** VM Arguments Begin ********************");
    			
    			for (int i=0;i<size;i++) {
    				String argHolder = argsList.get(i);
    				Log.log.info("[ {} ] = {}", i, argHolder);
    			}
    			
    			Log.log.info(" **************** VM Arguments End ********************");
    			
    		}
		}

	}
	
	/**
	 * Writes to standard output with a timestamp. A null or empty level becomes INFO, and a null
	 * message prints nothing.
	 */
	private static void printOutLog(String level, String message) {
		if (level == null || level.length()==0){
			level = "INFO";
		}
		if (message != null) {
			System.out.println(new Date() + " " + level
					+ "  [eG BTM] - " + message);
		}
	}
	
	/**
	 * Class names use dots, so they are turned into slash form before the lookup, and classNames
	 * must hold internal names. For example, java.lang.Thread is looked up as java/lang/Thread.
	 */
	private boolean isRetransformRequired(String className,ArrayList<String> classNames){
		boolean isRetransFormRequired = false;
		if(classNames.contains(className.replace('.', '/'))){
			isRetransFormRequired = true;
		}
		return isRetransFormRequired;
	}
	
	/**
	 * Retransforms one class per call with a 20 ms pause before each, so 50 classes take at least
	 * one second. A failure on one class is recorded by name without stopping the loop. An empty
	 * list only logs the starting messages.
	 */
	public void startRetransformProcess(ArrayList<Class<?>> classFilters) {
		Log.log.info("[JavaAgent] - R  E  T  R  A  N  S  F  O  R  M  Starting now !!!");
		try {
			Log.log.info("[JavaAgent] - Retransform the Following classes only : {}",classFilters);
			if(classFilters.size()>0){
				int nRetransfCount=0;
				ArrayList<String> nUnableToRetransFormList = new ArrayList<String>();
			for (int i = 0; i < classFilters.size(); i++) {
				Class<?>[] sInput = new Class<?>[1];
				sInput[0] = (Class<?>) classFilters.get(i);
					try {
						Thread.sleep(20);
						Log.log.info("[JavaAgent] - Retransforming the Class - {} ",sInput[0].getName());
						instrumentation.retransformClasses(sInput);
						nRetransfCount++;
					} catch (Throwable e1) {
						Log.log.error("[JavaAgent] - Error while performing retransform {} ",e1);
						nUnableToRetransFormList.add(sInput[0].getName());
					}
				}
				if(nRetransfCount > 0) {
					Log.log.info("[JavaAgent] - Total no.of classes retransformed successfully : {}",nRetransfCount);
				}
				if(nUnableToRetransFormList.size() > 0) {
					Log.log.info("[JavaAgent] - Total no.of failed retransformed classes : {}",nUnableToRetransFormList.size());
					Log.log.info("[JavaAgent] - List of failed classes : {} ",nUnableToRetransFormList);
					
				}
			}
		} catch (Exception ex) {
			Log.log.error("[JavaAgent] - Error in Retransforming {} ",ex);
		}
	}
	
	public boolean isRetransFormSupported() {
		return instrumentation.isRetransformClassesSupported();
	}

	/**
	 * Does nothing if the JVM cannot retransform. Otherwise it collects the loaded classes that
	 * are modifiable and named in classNames. If the scan throws, the classes found before the
	 * failure are still retransformed.
	 */
	public void doRetransformClasses(ArrayList<String> classNames) {
		if (isRetransFormSupported()) {
			ArrayList<Class<?>> classToRetransform = new ArrayList<Class<?>>();
			try{
				Class<?>[] allclasses = instrumentation.getAllLoadedClasses();
				for (int i = 0; i < allclasses.length; i++) {
					if (instrumentation.isModifiableClass(allclasses[i])) {
						String className = allclasses[i].getName();
						int pos= 0;
						if(isRetransformRequired(className,classNames)) {
							Log.log.info("[JavaAgent] Retransform className  ==>" + className);
							classToRetransform.add(allclasses[i]);
						}
					}
				}
			}catch (Exception ex) {
				Log.log.error("[JavaAgent] Error in finding Retransform classes {} ",ex);
			}
			startRetransformProcess(classToRetransform);
		}
	}

	/**
	 * Returns true only when a transformer exists, the agent was attached to a running VM, and the
	 * transformer reports itself disabled. The ternary's condition groups the null check and the
	 * attach check.
	 */
	boolean isFailureDuoToLevel(){
		return egClassFileTransformer != null && isVmAttach ? egClassFileTransformer.isDisabled() : false;
	}
	
	/**
	 * Reruns transformer setup with the stored Instrumentation, under the same two conditions that
	 * isFailureDuoToLevel checks.
	 */
	void doRetryProcess(){
		if(egClassFileTransformer!=null  && isVmAttach){
			egClassFileTransformer.setupInstrumentation(instrumentation,isJRE6andAbove);
			}
	}
	
	Class<?>[] getAllLoadedClasses(){
		return instrumentation.getAllLoadedClasses();
	}
	
}
