package com.eg.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Entry point named by the jar manifest (Premain-Class, Agent-Class). Appends the agent jar to the bootstrap class
 * loader search, so that instrumented JDK classes reach RootTracer, and then starts the agent in the bootstrap copy
 * of this class, where JavaAgent and the classes that ask for it are defined.
 */
public class Agent {

	private static JavaAgent javaAgent;

	public static void premain(String agentArgs, Instrumentation inst) {
		launch(inst, false);
	}

	public static void agentmain(String agentArgs, Instrumentation inst) {
		launch(inst, true);
	}

	private static void launch(Instrumentation inst, boolean isVmAttach) {
		boolean appended = false;
		ArrayList<String> jarDetails = new ArrayList<String>();
		try {
			JarFile jar = new JarFile(new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
			Attributes attributes = jar.getManifest().getMainAttributes();
			jarDetails.add(attributes.getValue("Implementation-Version"));
			jarDetails.add(attributes.getValue("Build-Date"));
			inst.appendToBootstrapClassLoaderSearch(jar);
			appended = true;
		} catch (Exception e) {
			System.out.println("eG BTM: unable to add the agent jar to the bootstrap class path: " + e);
		}
		try {
			Class<?> bootAgent = appended ? Class.forName(Agent.class.getName(), true, null) : Agent.class;
			bootAgent.getMethod("start", Instrumentation.class, boolean.class, boolean.class, ArrayList.class)
					.invoke(null, inst, appended, isVmAttach, jarDetails);
		} catch (Exception e) {
			System.out.println("eG BTM: unable to start the agent: " + e);
		}
	}

	public static synchronized void start(Instrumentation inst, boolean appended, boolean isVmAttach, ArrayList<String> jarDetails) {
		if (javaAgent != null) {
			if (javaAgent.isFailureDuoToLevel()) {
				javaAgent.doRetryProcess();
			}
			return;
		}
		JavaVersion version = JavaVersion.getJavaVersion();
		boolean isJRE5 = version == JavaVersion.JAVA_5;
		boolean isJRE6plus = version != JavaVersion.JAVA_5 && version != JavaVersion.BELOW_5;
		javaAgent = new JavaAgent(inst, isJRE5, isJRE6plus, appended, !isVmAttach, isVmAttach, jarDetails);
	}

	public static Object getJavaAgentObject() {
		return javaAgent;
	}
}
