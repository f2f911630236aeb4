/*
 * Daemon thread that hands a list of class names to the Java agent for retransformation, waiting
 * once for the agent if it is not yet available.
 */
package com.eg.agent;

import com.eg.btm.Log;

import java.util.ArrayList;

public class RetransformThread extends Thread{
	
	private ArrayList<String> classList=null;
	
	public RetransformThread(ArrayList<String> classList){
		this.classList = classList;
		setName("Agent Retransform Thread");
		setDaemon(true);
		// Starting in the constructor means building the object launches the thread, so the list
		// must be complete before construction.
		start();
	}
	
	@Override
	public void run(){
		Log.agent.info("Agent Retransform Thread started !!!");
		Log.agent.info("Agent Retransform Thread - classList :" + classList );
		
		JavaAgent javaAgent = (JavaAgent)Agent.getJavaAgentObject();
		
		if(javaAgent==null){
			// Agent may not be initialized yet; wait and retry once
			try {
				// A single 45-second wait precedes one more lookup; if the agent is still missing,
				// the thread ends.
				Thread.sleep(45000);
			} catch (Exception ex) {}

			javaAgent = (JavaAgent)Agent.getJavaAgentObject();
			if(javaAgent==null){
				Log.agent.warn("Object javaAgent is either null or invalid, Retransform not possible.");
				return;
			}
		}
		if (javaAgent.isRetransFormSupported() && (classList != null && classList.size() > 0)) {
			javaAgent.doRetransformClasses(classList);
		} else {
			Log.agent.warn("This JVM doesn't support Retransform of classes !!!");
		}
		
		Log.agent.info("Agent Retransform Thread finished !!!");
	}
	
}
