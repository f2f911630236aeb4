/*
 * Decides once, when the class loads, whether the JVM runs inside a container and of which kind,
 * using the process's cgroup lines. The single instance first records the host name and process id
 * from the runtime name. Then, on Linux only, it reads /proc/self/cgroup, stores the lines and
 * scans them for runtime markers. All results go into one ServiceInfo store that the getters read
 * back, and containerFound records whether any line matched.
 */
package com.eg.btm;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

public class ContainerDetector {

  /**
   * Stays null if the constructor throws DetectorException, because the static block swallows it.
   */
  private static ContainerDetector INSTANCE = null;

  private static final String DOCKER = "docker";
  private static final String CRIO = "crio";
  private static final String ECS = "ecs";
  private static final String KUBEPODS_SLICE = "kubepods.slice";
  private static final String KUBEPODS = "kubepods";
  private static final String KUBEPODS_PATH = "kubepods";

  private static final String CGROUP_FILE = "/proc/self/cgroup";
  
  private boolean containerDetected = false;
  private boolean linux = false;
  private boolean containerFound = false;
  /**
   * Shared result store: url holds the host name, label holds the process id, items holds the
   * cgroup lines, level holds the container type and type holds the container id.
   */
  private final ServiceInfo processInfo = new ServiceInfo();
  
  static {
    try {
    	INSTANCE = new ContainerDetector();
    } catch (DetectorException ex) {
    }
  }
  
  private ContainerDetector() {
	// Any os.name that contains "linux", in any case, counts as Linux. On other systems only the
	// process details are loaded, and the container fields keep their defaults.
	linux = System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;
	loadProcessDetails();
	if (linux) {
		ArrayList<String> lines = readCgroupLines();
		processInfo.setItems(lines);
		containerDetected = detectContainerType();
	}
  }
  
  public static ContainerDetector getInstance() {
	  return INSTANCE;
  }
  
  public boolean isContainerFound() {
    return this.containerFound;
  }
  
  // 1. Read /proc/self/cgroup
  private final ArrayList<String> readCgroupLines() {

    ArrayList<String> entries = new ArrayList<String>();

    BufferedReader in = null;

    // Read failures are logged, not thrown, so the returned list holds only the lines read before
    // the failure and may be empty.
    try {
      in = new BufferedReader(new FileReader(CGROUP_FILE));
      String cgroup;
      while ((cgroup = in.readLine()) != null) {
        entries.add(cgroup);
      }
    } catch (FileNotFoundException io) {
      log("INFO", CGROUP_FILE + " file not found !!!");
      this.containerFound = false;
    } catch (Exception ex) {
      log("INFO", "Unable to read the file " + CGROUP_FILE + " due to " + ex.getMessage());
      this.containerFound = false;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception ex) {}
    }

    return entries;
  }

  /**
   * Re-scans the cgroup lines stored at construction without re-reading the file, and only while
   * nothing has matched. Callers learn the outcome through isContainerFound, because this method
   * returns false in every case.
   */
  final boolean refreshContainerType() {
    if (!this.containerFound) {
      detectContainerType();
    }
    return false;
  }

  final boolean isLinux() {
    return this.linux;
  }

  private final boolean detectContainerType() {
	  try{
	    boolean containerDetected = false;
	    if (this.processInfo.hasItems()) {
	      ArrayList<String> cgroups = this.processInfo.getItems();
	      if (cgroups != null && cgroups.size() > 0) {
	        ContainerType cType = null;
	        // The first line that classifies wins: its type is stored and the loop stops, so later
	        // lines never override it.
	        for (int i = 0; i < cgroups.size(); ++i) {
	          String key = cgroups.get(i);
	          if (key != null) {
	            cType = classifyContainer(key);
	            if (cType != null) {
	              containerDetected = true;
	              this.processInfo.setLevel(cType);
	              this.containerFound = true;
	              log("INFO", "Found type of container :" + cType);
	              break;
	            }
	          }
	        }
	      }
	    } else {
	      log("INFO", "Either file " + CGROUP_FILE + " not found (or) " + "No content from that file");
	    }
	    return containerDetected;
	  }catch(DetectorException ex){
		return false;  
	  }
  }

  /**
   * The tests run in order, so a line containing both docker and crio counts as docker, and a
   * kubepods marker upgrades the type only when it starts at index 2 or later. Example:
   * 11:cpu:/kubepods/pod1/docker-ab contains docker and has kubepods at index 8, so it gives
   * DOCKER_K8. Without kubepods, ECS_ENABLE_TASK_CPU_MEM_LIMIT set to false gives AWS_ECS.
   */
  private static ContainerType classifyContainer(String key) {
      ContainerType cType = null;
	  if (key.indexOf(DOCKER) > -1) {
		cType = ContainerType.DOCKER;
		if ((key.indexOf(KUBEPODS_SLICE) > 1) ||
			(key.indexOf(KUBEPODS) > 1)) {
		  cType = ContainerType.DOCKER_K8;
		} else {
		    try{
			  String keyValue = System.getenv("ECS_ENABLE_TASK_CPU_MEM_LIMIT");
			  if (keyValue != null && keyValue.equalsIgnoreCase("false"))
				cType = ContainerType.AWS_ECS;
		    } catch (Exception ex) {}
		}
	  } else if (key.indexOf(CRIO) > -1) {
      cType = ContainerType.CRIO;
      if ((key.indexOf(KUBEPODS_SLICE) > 1) ||
          (key.indexOf(KUBEPODS) > 1))
        cType = ContainerType.CRIO_K8;
	  } else if (key.indexOf(KUBEPODS) > -1) {
		cType = ContainerType.AWS_K8;
	  } else if (key.indexOf(ECS) > -1) {
		cType = ContainerType.AWS_ECS;
	  }
	  return cType;
  }

  private static void log(String level, String message) {
    // A null or empty level falls back to INFO, and a null message prints nothing.
    if (level == null || level.length() == 0) {
      level = "INFO";
    }
    if (message != null) {
      System.out.println(new Date() + " " + level + "  [Acme BTM] - " + message);
    }
  }

  /**
   * The runtime name is split at its first @: for 12345@build01, url becomes build01 and label
   * becomes 12345. When there is no @, or it sits at index 0, the local host name is looked up and
   * the whole name becomes the label.
   */
  private final void loadProcessDetails() {
	try {
      RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
      String runtimeName = runtime.getName();
      log("INFO", "Java Process Name - " + runtimeName);
      if (runtimeName != null && runtimeName.length() > 0) {
        int index = runtimeName.indexOf("@");
        if (index > 0) {
          String hostname = runtimeName.substring(index + 1);
          String processId = runtimeName.substring(0, index);
          this.processInfo.setUrl(hostname);
          this.processInfo.setLabel(processId);
        } else {
		  InetAddress localHost = InetAddress.getLocalHost();
          String hostName = localHost.getHostName();
		  String processName = runtimeName;
          this.processInfo.setUrl(hostName);
          this.processInfo.setLabel(processName);
        }
      }
    } catch (Exception ex) {
		log("WARN", "Exception while getting processDetails - " + ex.getMessage());
	}
  }
  
  public String getHostName() {
	try{
		return processInfo.getUrl();
	}catch(DetectorException ex){
		return null;
	}
  }

  final String getProcessId(){
	try{
      return this.processInfo.getLabel(); 
	}catch(DetectorException ex){
		return null;
	}
  }
  
  final ContainerType getContainerType(){
	try{
      return this.processInfo.getLevel(); 
	}catch(DetectorException ex){
		return null;
	}
  }
  
  final ArrayList<String> getCgroupEntries(){
	try{
      return this.processInfo.getItems(); 
	}catch(DetectorException ex){
		return null;
	}
  }

  final void setContainerId(String containerId){
	try{
      this.processInfo.setType(containerId); 
	}catch(DetectorException ex){
	}
  }
  
  final String getContainerId(){
	try{
      return this.processInfo.getType(); 
	}catch(DetectorException ex){
		return null;
	}
  } 
}
